/*
 * Holds one device as the probe list reports it, with public fields and matching getters and
 * setters. The saved home and history lists store it by Java serialization.
 */
package com.privelix.davell;

import java.io.Serializable;

/**
 * A device as the SDK's probe list describes it; saved lists hold it serialized.
 */
public class DeviceInfo implements Serializable {

	/**
	 * Pinned so that device lists already written by FileManager still deserialize. Changing it
	 * makes reading those saved files fail.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Gson fills these from the probe reply by field name, so renaming a field leaves that value
	 * at its default.
	 */
	public String mac;
	public String name;
	public String key;
	public String type;
	public int lock;
	public int password;
	public int id;
	public int subdevice;

	public DeviceInfo() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getPassword() {
		return password;
	}

	public void setPassword(int password) {
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSubdevice() {
		return subdevice;
	}

	public void setSubdevice(int subdevice) {
		this.subdevice = subdevice;
	}
}
