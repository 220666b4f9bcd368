/*
 * Stand-in for the Wi-Fi module SDK's Bluetooth helper (the real SDK can't be had here): holds the
 * callback the BLE receive service (BLSBLEConfigApi.startBleReceiveService) reports to.
 */
package cn.com.broadlink.bleconfig.helper;

import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

public class BLEFastconHelper {

	private static final BLEFastconHelper INSTANCE = new BLEFastconHelper();

	private volatile OnBLEConfigCallback callback;

	public static BLEFastconHelper getInstance() {
		return INSTANCE;
	}

	public void setOnBLEConfigCallback(OnBLEConfigCallback callback) {
		this.callback = callback;
	}

	public OnBLEConfigCallback getOnBLEConfigCallback() {
		return callback;
	}
}
