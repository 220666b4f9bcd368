/*
 * Holds shared static flags for a fresh-air schedule: one switch flag, eight numbered open flags
 * and an exchange flag, all false until set. Each setter writes only its own field, and the fields
 * are public, so any code can also read or change them directly.
 */
package com.privelix.davell.modbus;

public class TimeScheduleFreshAir {
	/**
	 * Setting the switch flag to false does not clear any of the open flags or the exchange flag.
	 */
	public static boolean isOn_switch = false;
	public static boolean isOn_open1 = false;
	public static boolean isOn_open2 = false;
	public static boolean isOn_open3 = false;
	public static boolean isOn_open4 = false;
	public static boolean isOn_open5 = false;
	public static boolean isOn_open6 = false;
	public static boolean isOn_open7 = false;
	public static boolean isOn_open8 = false;
	public static boolean isOn_exchange = false;

	public static void setSwitch(boolean flag) {
		isOn_switch = flag;
	}

	public static void setOpen1(boolean flag) {
		isOn_open1 = flag;
	}

	public static void setOpen2(boolean flag) {
		isOn_open2 = flag;
	}

	public static void setOpen3(boolean flag) {
		isOn_open3 = flag;
	}

	public static void setOpen4(boolean flag) {
		isOn_open4 = flag;
	}

	public static void setOpen5(boolean flag) {
		isOn_open5 = flag;
	}

	public static void setOpen6(boolean flag) {
		isOn_open6 = flag;
	}

	public static void setOpen7(boolean flag) {
		isOn_open7 = flag;
	}

	public static void setOpen8(boolean flag) {
		isOn_open8 = flag;
	}

	public static void setExchange(boolean flag) {
		isOn_exchange = flag;
	}
}
