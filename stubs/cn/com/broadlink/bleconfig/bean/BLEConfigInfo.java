/*
 * Stand-in for the Wi-Fi module SDK's Bluetooth-config request (the real SDK can't be had here):
 * the network a device waiting for Bluetooth config is to join.
 */
package cn.com.broadlink.bleconfig.bean;

public class BLEConfigInfo {

	private final String ssid, password;

	/** extra: not used by the stand-in (the app passes ""). */
	public BLEConfigInfo(String ssid, String password, String extra) {
		this.ssid = ssid;
		this.password = password;
	}

	public String getSsid() {
		return ssid;
	}

	public String getPassword() {
		return password;
	}
}
