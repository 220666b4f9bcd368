/*
 * Holds four shared static on/off flags for two open and close schedule slots, all starting false;
 * each setter overwrites only its own flag.
 */
package com.privelix.davell.modbus;

public class TimeSchedule {
	public static boolean isOn_open1 = false;
	public static boolean isOn_close1 = false;
	public static boolean isOn_open2 = false;
	public static boolean isOn_close2 = false;

	public static void setOpen1(boolean flag) {
		isOn_open1 = flag;
	}

	public static void setClose1(boolean flag) {
		isOn_close1 = flag;
	}

	public static void setOpen2(boolean flag) {
		isOn_open2 = flag;
	}

	public static void setClose2(boolean flag) {
		isOn_close2 = flag;
	}
}
