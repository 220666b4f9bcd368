/*
 * Stand-in for the Wi-Fi module SDK's Bluetooth-config report (the real SDK can't be had here).
 * state 1: a device waits for Bluetooth config; state 4: a device was configured (mac as 12 hex
 * digits, token = its key, type = its device type).
 */
package cn.com.broadlink.bleconfig.bean;

public class BLEConfigCallbackInfo {

	private final int state, errCode, type;
	private final String mac, token;

	public BLEConfigCallbackInfo(int state, int errCode, String mac, String token, int type) {
		this.state = state;
		this.errCode = errCode;
		this.mac = mac;
		this.token = token;
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getMac() {
		return mac;
	}

	public String getToken() {
		return token;
	}

	public int getType() {
		return type;
	}
}
