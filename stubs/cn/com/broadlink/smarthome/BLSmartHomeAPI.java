/*
 * Stand-in for the Wi-Fi module SDK's smart-home API (the real SDK can't be had here): AP-mode
 * config of the stand-in device in "ap_mode" (standin.World, shared with BLNetwork).
 *   deviceAPConfig("ScanAPList", {timeout}) -> {status, msg, list: [{ssid, type}]} the networks
 *       the device sees (status -3 and an empty list when no device is in AP mode);
 *   deviceAPConfig("APConfig", {<any key>: {ssid, password, type, timeout}}) -> {status, msg}:
 *       0 when the SSID is one it sees and a password is given; the device then joins the network.
 */
package cn.com.broadlink.smarthome;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import standin.World;

public class BLSmartHomeAPI {

	public static BLSmartHomeAPI getInstanceBLNetwork(Context context) {
		return new BLSmartHomeAPI();
	}

	public String deviceAPConfig(String cmd, String json) {
		World w = World.current();
		List<World.Device> ap = w.withStatus("ap_mode");
		JsonObject out = new JsonObject();
		if ("ScanAPList".equals(cmd)) {
			JsonArray list = new JsonArray();
			for (World.Device d : ap) {
				list.addAll(d.networks);
			}
			status(out, ap.isEmpty() ? -3 : 0, ap.isEmpty() ? "no device in AP mode" : "success");
			out.add("list", list);
		} else if ("APConfig".equals(cmd)) {
			JsonObject info = apInfo(JsonParser.parseString(json).getAsJsonObject());
			String ssid = info == null || !info.has("ssid") ? "" : info.get("ssid").getAsString();
			String password = info == null || !info.has("password") ? "" : info.get("password").getAsString();
			World.Device d = null;
			for (World.Device x : ap) {
				for (JsonElement n : x.networks) {
					if (!ssid.isEmpty() && ssid.equals(n.getAsJsonObject().get("ssid").getAsString())) {
						d = x;
					}
				}
			}
			if (d == null || password.isEmpty()) {
				status(out, -1, d == null ? "no device in AP mode sees that network" : "password needed");
			} else {
				d.status = "online";
				status(out, 0, "success");
			}
		} else {
			status(out, -1, "unknown command " + cmd);
		}
		return out.toString();
	}

	/** The object holding the SSID: the body itself or the first object inside it that has one. */
	private static JsonObject apInfo(JsonObject o) {
		if (o.has("ssid")) {
			return o;
		}
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("ssid")) {
				return e.getValue().getAsJsonObject();
			}
		}
		return null;
	}

	private static void status(JsonObject out, int status, String msg) {
		out.addProperty("status", status);
		out.addProperty("msg", msg);
	}
}
