/*
 * Stand-in for the Wi-Fi module SDK's network object (the real SDK can't be had here): JSON
 * requests in, JSON replies out, answered by the stand-in devices of standin.World.
 *
 * A fresh world: every getInstanceBLNetwork(...) call loads a new one from stubs/devices.json
 * (the app calls it once per start; a test calls it to start clean). BLSmartHomeAPI and
 * cn.com.broadlink.bleconfig share that same world.
 *
 * Requests {api_id, command, ...} -> replies {code, msg, ...}:
 *   1     network_init                                     -> {}
 *   11    probe_list                                       -> {list: [{mac,name,key,type,lock,password,id,subdevice}]}
 *   12    device_add {mac,name,key,type,lock,password,id,subdevice} -> {}
 *   13    device_update {mac, name, lock}                  -> {} (kept by the device)
 *   14    device_firmware {mac}                            -> {version}
 *   16    device_state {mac}                               -> {status: NOT_INIT (not added) | LOCAL | OFFLINE}
 *   9000  passthrough {mac, format:"string", data: hex}    -> {data: hex reply}
 *   10000 easyconfig {ssid, password, broadlinkv2, timeout, dst} blocks until the devices waiting
 *         for Wi-Fi config joined, or (none waiting) its timeout, capped at World.WAIT_CAP
 *   10001 cancel_easyconfig                                -> {} (the running easyconfig ends with -2)
 * Codes: 0 ok, -1 bad request, -2 cancelled, -3 device not on the network, -100 timeout (no answer).
 */
package cn.com.broadlink.blnetwork;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.World;

public class BLNetwork {

	private static final long JOIN_MS = 300;

	public static BLNetwork getInstanceBLNetwork(String filesDir, Context context) {
		World.load();
		return new BLNetwork();
	}

	public String requestDispatch(String json) {
		try {
			JsonObject in = JsonParser.parseString(json).getAsJsonObject();
			return answer(in.get("api_id").getAsInt(), in.get("command").getAsString(), in).toString();
		} catch (RuntimeException e) {
			return reply(-1, "bad request: " + e.getMessage()).toString();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return reply(-2, "interrupted").toString();
		}
	}

	private JsonObject answer(int api, String command, JsonObject in) throws InterruptedException {
		World w = World.current();
		String mac = text(in, "mac");
		World.Device d = w.find(mac);
		switch (api + " " + command) {
		case "1 network_init":
			return reply(0, "success");
		case "11 probe_list":
			JsonArray list = new JsonArray();
			synchronized (w) {
				for (World.Device x : w.devices) {
					if (x.online()) {
						list.add(x.info());
					}
				}
			}
			JsonObject probe = reply(0, "success");
			probe.add("list", list);
			return probe;
		case "12 device_add":
			if (mac == null) {
				return reply(-1, "mac needed");
			}
			synchronized (w) {
				w.added.add(mac.toLowerCase());
			}
			return reply(0, "success");
		case "16 device_state":
			JsonObject state = reply(0, "success");
			boolean added;
			synchronized (w) {
				added = mac != null && w.added.contains(mac.toLowerCase());
			}
			state.addProperty("status", !added ? "NOT_INIT" : d != null && d.online() ? "LOCAL" : "OFFLINE");
			return state;
		case "13 device_update":
			if (d == null || !d.online()) {
				return offline();
			}
			synchronized (w) {
				d.name = in.has("name") ? in.get("name").getAsString() : d.name;
				d.lock = in.has("lock") ? in.get("lock").getAsInt() : d.lock;
			}
			return reply(0, "success");
		case "14 device_firmware":
			if (d == null || !d.online()) {
				return offline();
			}
			JsonObject firmware = reply(0, "success");
			firmware.addProperty("version", d.firmware);
			return firmware;
		case "9000 passthrough":
			return passthrough(d, in);
		case "10000 easyconfig":
			return easyconfig(w, in);
		case "10001 cancel_easyconfig":
			w.cancelEasyConfig();
			return reply(0, "success");
		default:
			return reply(-1, "unknown request " + api + " " + command);
		}
	}

	private JsonObject passthrough(World.Device d, JsonObject in) {
		String hex = text(in, "data");
		if (!"string".equals(text(in, "format")) || hex == null || !hex.matches("([0-9a-fA-F]{2})+")) {
			return reply(-1, "data must be hex text");
		}
		if (d == null || !d.online()) {
			return offline();
		}
		byte[] frame = new byte[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] answer = d.controller.answer(frame);
		if (answer == null) {
			return reply(-100, "timeout: the device did not answer");
		}
		StringBuilder out = new StringBuilder();
		for (byte b : answer) {
			out.append(String.format("%02x", b & 0xff));
		}
		JsonObject r = reply(0, "success");
		r.addProperty("data", out.toString());
		return r;
	}

	private JsonObject easyconfig(World w, JsonObject in) throws InterruptedException {
		String ssid = text(in, "ssid");
		String password = text(in, "password");
		if (ssid == null || ssid.isEmpty() || password == null || password.isEmpty()) {
			return reply(-1, "ssid and password needed");
		}
		long timeout = in.has("timeout") ? in.get("timeout").getAsLong() * 1000 : World.WAIT_CAP;
		long wait = Math.min(timeout, World.WAIT_CAP);
		long run = w.startEasyConfig();
		if (!w.waitEasy(run, Math.min(JOIN_MS, wait))) {
			return reply(-2, "easyconfig cancelled");
		}
		if (!w.join("wifi_config").isEmpty()) {
			return reply(0, "success");
		}
		if (!w.waitEasy(run, wait - Math.min(JOIN_MS, wait))) {
			return reply(-2, "easyconfig cancelled");
		}
		return reply(-100, "timeout: no device configured");
	}

	private static String text(JsonObject in, String name) {
		JsonElement e = in.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject offline() {
		return reply(-3, "device not on the network");
	}

	private static JsonObject reply(int code, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("code", code);
		r.addProperty("msg", msg);
		return r;
	}
}
