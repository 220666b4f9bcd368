/*
 * Keeps twelve process-wide selection flags for fan mode, loop mode, filter and speed choices,
 * each starting false and written through its matching static setter or directly, since the fields
 * are public. Nothing ties the flags within a group together, so setting one speed flag leaves the
 * other speed flags unchanged, and a caller that wants a single selection must clear the others
 * itself. No instance is needed, and every caller reads and writes the same shared values.
 */
package com.privelix.davell.modbus;

public class ActionSheetSelect {
	public static boolean fanMode1_select = false;
	public static boolean fanMode2_select = false;
	public static boolean fanLoopMode1_select = false;
	public static boolean fanLoopMode2_select = false;
	public static boolean fanLoopMode3_select = false;
	public static boolean fanLoopMode4_select = false;
	public static boolean fanFilter1_select = false;
	public static boolean fanFilter2_select = false;
	public static boolean fanSpeed1_select = false;
	public static boolean fanSpeed2_select = false;
	public static boolean fanSpeed3_select = false;
	public static boolean fanSpeed4_select = false;

	public static void setFanMode1(boolean flag) {
		fanMode1_select = flag;
	}

	public static void setFanMode2(boolean flag) {
		fanMode2_select = flag;
	}

	public static void setFanLoopMode1(boolean flag) {
		fanLoopMode1_select = flag;
	}

	public static void setFanLoopMode2(boolean flag) {
		fanLoopMode2_select = flag;
	}

	public static void setFanLoopMode3(boolean flag) {
		fanLoopMode3_select = flag;
	}

	public static void setFanLoopMode4(boolean flag) {
		fanLoopMode4_select = flag;
	}

	public static void setFanFilter1(boolean flag) {
		fanFilter1_select = flag;
	}

	public static void setFanFilter2(boolean flag) {
		fanFilter2_select = flag;
	}

	public static void setFanSpeed1(boolean flag) {
		fanSpeed1_select = flag;
	}

	public static void setFanSpeed2(boolean flag) {
		fanSpeed2_select = flag;
	}

	public static void setFanSpeed3(boolean flag) {
		fanSpeed3_select = flag;
	}

	public static void setFanSpeed4(boolean flag) {
		fanSpeed4_select = flag;
	}
}
