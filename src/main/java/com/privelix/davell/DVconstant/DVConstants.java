package com.privelix.davell.DVconstant;

public class DVConstants {

	/**
	 * Keys of the SDK's JSON replies.
	 */
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String DATA = "data";

	/**
	 * Bundle key of the handler messages.
	 */
	public static final String KEY = "key";

	/**
	 * File of the saved devices shown at home.
	 */
	public static final String DEVICE_KEY = "device_list";

	/**
	 * File of every device probed so far.
	 */
	public static final String HISTORY_KEY = "find_device_list";
}
