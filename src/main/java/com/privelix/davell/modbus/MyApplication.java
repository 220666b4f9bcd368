package com.privelix.davell.modbus;

import android.app.Application;

import com.privelix.davell.DeviceInfo;
import com.privelix.davell.data.FileManager;

import java.util.ArrayList;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

/**
 * State shared by the screens: the SDK handles, the saved devices, the selected device and the
 * registers of its last read.
 */
public class MyApplication extends Application {

	public static BLNetwork mBlNetwork;
	public static BLSmartHomeAPI ConfigNetwork;

	/**
	 * The last read reply: address, function, count, 26 registers at most, CRC.
	 */
	public static byte[] ret = new byte[57];

	public static ArrayList<DeviceInfo> DeviceList = new ArrayList<>();
	public static ArrayList<DeviceInfo> deviceArrayList = new ArrayList<>();
	public static DeviceInfo selectedDevice;
	public static String selectDeviceMac;
	public static String selectDeviceName;

	public static boolean isFirstIn = true;
	public static boolean isConfigDeviceActivityClose = false;

	public static int MODBUS_RETRY_COUNT = 3;
	public static int MODBUS_RETRY_SLEEP = 200;

	@Override
	public void onCreate() {
		super.onCreate();
		FileManager.dir = getFilesDir();
	}

	/**
	 * Modbus RTU CRC-16 of the first len bytes; sent low byte first.
	 */
	public static int Modbus_CRC16(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc;
	}
}
