package com.privelix.davell.openSdkPackaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DeviceInfo;
import com.privelix.davell.modbus.MyApplication;

import java.util.ArrayList;

import cn.com.broadlink.smarthome.BLSmartHomeAPI;

/**
 * Static facade over the module SDK: each call is one JSON request to
 * MyApplication.mBlNetwork.requestDispatch, built like the older screens build theirs. Every call
 * blocks until the SDK answers, so run them off the main thread where they may take long
 * (easyConfig). Replies always hold "code" and "msg"; a missing SDK answers code -1.
 */
public class openSdkPackaging {

	private static final String api_id = "api_id";
	private static final String command = "command";

	private static Context appContext;

	/**
	 * 初始化局域网: starts the SDK's network part.
	 */
	public static void NetworkInit(Context context) {
		appContext = context.getApplicationContext();
		dispatch(request(1, "network_init"));
	}

	/**
	 * 配网 API: gets the smart-home (AP config) object when nobody has yet.
	 */
	public static void InitBLSmartHomeAPI() {
		if (MyApplication.ConfigNetwork == null && appContext != null) {
			MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(appContext);
		}
	}

	/**
	 * Hands a saved device to the SDK; its state leaves "NOT_INIT" afterwards.
	 */
	public static void addDevice(DeviceInfo device) {
		if (device == null || device.getMac() == null) {
			return;
		}
		JsonObject in = request(12, "device_add");
		in.addProperty("mac", device.getMac());
		in.addProperty("name", device.getName());
		in.addProperty("key", device.getKey());
		in.addProperty("type", device.getType());
		in.addProperty("lock", device.getLock());
		in.addProperty("password", device.getPassword());
		in.addProperty("id", device.getId());
		in.addProperty("subdevice", device.getSubdevice());
		dispatch(in);
	}

	/**
	 * "NOT_INIT" until the device is added, then "LOCAL", "REMOTE" or e.g. "OFFLINE"; never null.
	 */
	public static String getDeviceState(String mac) {
		JsonObject in = request(16, "device_state");
		in.addProperty("mac", mac);
		JsonElement status = dispatch(in).get("status");
		return status == null || status.isJsonNull() ? "NOT_INIT" : status.getAsString();
	}

	/**
	 * Sends a Modbus frame as hex text: {code, msg, data} with data the hex reply when code is 0.
	 */
	public static JsonObject passThrough(String mac, String hexFrame) {
		JsonObject in = request(9000, "passthrough");
		in.addProperty("mac", mac);
		in.addProperty("format", "string");
		in.addProperty("data", hexFrame);
		return dispatch(in);
	}

	/**
	 * The devices on the LAN; empty when there are none or the probe fails.
	 */
	public static ArrayList<DeviceInfo> probeList() {
		JsonObject out = dispatch(request(11, "probe_list"));
		ArrayList<DeviceInfo> list = null;
		if (out.get(DVConstants.CODE).getAsInt() == 0 && out.has("list")) {
			list = new Gson().fromJson(out.get("list"), new TypeToken<ArrayList<DeviceInfo>>() {}.getType());
		}
		return list == null ? new ArrayList<>() : list;
	}

	/**
	 * Gives the device a new name and lock value, both kept by the device: {code, msg}.
	 */
	public static JsonObject ChangeNameOrLock(String mac, String name, int lock) {
		JsonObject in = request(13, "device_update");
		in.addProperty("mac", mac);
		in.addProperty("name", name);
		in.addProperty("lock", lock);
		return dispatch(in);
	}

	/**
	 * The firmware version, or the SDK's message when the device doesn't tell it.
	 */
	public static String getDeviceFirmware(String mac) {
		JsonObject in = request(14, "device_firmware");
		in.addProperty("mac", mac);
		JsonObject out = dispatch(in);
		return out.has("version") ? out.get("version").getAsString() : out.get(DVConstants.MSG).getAsString();
	}

	/**
	 * 一键配置: blocks until the devices waiting for Wi-Fi config are on the network or the time
	 * is up: {code, msg}.
	 */
	public static JsonObject easyConfig(String ssid, String password, String gateway, int version) {
		JsonObject in = request(10000, "easyconfig");
		in.addProperty("ssid", ssid);
		in.addProperty("password", password);
		in.addProperty("broadlinkv2", version);
		in.addProperty("timeout", 240);
		if (gateway != null) {
			in.addProperty("dst", gateway);
		}
		return dispatch(in);
	}

	/**
	 * 取消配置: ends a running easyConfig: {code, msg}.
	 */
	public static JsonObject CancelEasyConfig() {
		return dispatch(request(10001, "cancel_easyconfig"));
	}

	private static JsonObject request(int id, String name) {
		JsonObject in = new JsonObject();
		in.addProperty(api_id, id);
		in.addProperty(command, name);
		return in;
	}

	/**
	 * Never null: a missing SDK or an unreadable reply gives code -1.
	 */
	private static JsonObject dispatch(JsonObject in) {
		JsonObject out = null;
		if (MyApplication.mBlNetwork != null) {
			try {
				out = JsonParser.parseString(MyApplication.mBlNetwork.requestDispatch(in.toString())).getAsJsonObject();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (out == null || !out.has(DVConstants.CODE)) {
			out = new JsonObject();
			out.addProperty(DVConstants.CODE, -1);
			out.addProperty(DVConstants.MSG, MyApplication.mBlNetwork == null ? "SDK not initialised" : "unreadable reply");
		}
		if (!out.has(DVConstants.MSG)) {
			out.addProperty(DVConstants.MSG, "");
		}
		return out;
	}
}
