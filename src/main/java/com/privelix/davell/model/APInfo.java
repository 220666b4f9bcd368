package com.privelix.davell.model;

/**
 * The network a device in AP mode is to join.
 */
public class APInfo {

	private String ssid;
	private String password;
	private int type;
	private int timeout;

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
