/*
 * Stand-in for the Wi-Fi module SDK's Bluetooth-config callback (the real SDK can't be had here).
 * Called on a worker thread of the stand-in, never on the main thread.
 */
package cn.com.broadlink.bleconfig.interfaces;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;

public interface OnBLEConfigCallback {

	void onConfigResult(BLEConfigCallbackInfo info);

	void onTimeout();

	void onStopped();
}
