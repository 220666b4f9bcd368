/*
 * Stand-in, not app code: the devices behind the module SDK's stand-in (cn.com.broadlink.*), as
 * stubs/devices.json (classpath resource /devices.json) lists them. Each device is an HVAC
 * controller (standin.Controller) with a network status:
 *   "online"       on the LAN: probed, answers passthrough;
 *   "wifi_config"  waiting for Wi-Fi (easy) config: joins when an easyconfig runs;
 *   "ble_config"   waiting for Bluetooth config: reported by the BLE receive service, joins when a
 *                  BLE config runs;
 *   "ap_mode"      running its own access point: lists the networks it sees, joins one on APConfig.
 * A world lives in memory for the process; load() makes a fresh one from the file and makes it
 * current (BLNetwork.getInstanceBLNetwork calls it). The SDK stand-ins all use current().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class World {

	/** Longest a stand-in wait lasts (config runs, timeouts), in ms. */
	public static final long WAIT_CAP = 1000;

	public static class Device {
		public String mac, name, key, type, firmware;
		public volatile String status;
		public int lock, password, id, subdevice;
		public JsonArray networks; // Wi-Fi networks an AP-mode device sees: [{ssid, type}]
		public Controller controller;

		public boolean online() {
			return "online".equals(status);
		}

		public JsonObject info() {
			JsonObject o = new JsonObject();
			o.addProperty("mac", mac);
			o.addProperty("name", name);
			o.addProperty("key", key);
			o.addProperty("type", type);
			o.addProperty("lock", lock);
			o.addProperty("password", password);
			o.addProperty("id", id);
			o.addProperty("subdevice", subdevice);
			return o;
		}
	}

	private static volatile World current;

	public final List<Device> devices = new ArrayList<>();
	/** MACs the app has added to the SDK (device_add): the SDK side, not the devices'. */
	public final Set<String> added = new HashSet<>();
	private long easyRun, bleRun;
	private boolean bleGoing;

	public static synchronized World load() {
		if (current != null) {
			current.cancelAll();
		}
		World w = new World();
		try (InputStreamReader in = new InputStreamReader(World.class.getResourceAsStream("/devices.json"),
				StandardCharsets.UTF_8)) {
			for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("devices")) {
				JsonObject o = e.getAsJsonObject();
				Device d = new Device();
				d.mac = o.get("mac").getAsString().toLowerCase();
				d.name = o.get("name").getAsString();
				d.key = o.get("key").getAsString();
				d.type = o.get("type").getAsString();
				d.firmware = o.get("firmware").getAsString();
				d.status = o.get("status").getAsString();
				d.lock = o.get("lock").getAsInt();
				d.password = o.get("password").getAsInt();
				d.id = o.get("id").getAsInt();
				d.subdevice = o.get("subdevice").getAsInt();
				d.networks = o.has("networks") ? o.getAsJsonArray("networks") : new JsonArray();
				d.controller = new Controller(o.get("registers").getAsString());
				w.devices.add(d);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in devices: /devices.json unreadable", e);
		}
		current = w;
		return w;
	}

	/** The current world, loaded on first use. */
	public static World current() {
		World w = current;
		return w != null ? w : load();
	}

	public synchronized Device find(String mac) {
		for (Device d : devices) {
			if (d.mac.equalsIgnoreCase(mac == null ? "" : mac.trim())) {
				return d;
			}
		}
		return null;
	}

	public synchronized List<Device> withStatus(String status) {
		List<Device> list = new ArrayList<>();
		for (Device d : devices) {
			if (d.status.equals(status)) {
				list.add(d);
			}
		}
		return list;
	}

	/** Puts every device of that status onto the network; returns them. */
	public synchronized List<Device> join(String status) {
		List<Device> list = withStatus(status);
		for (Device d : list) {
			d.status = "online";
		}
		return list;
	}

	/* Config runs: starting one ends the one before; cancel ends it; a wait returns false once ended. */

	public synchronized long startEasyConfig() {
		notifyAll();
		return ++easyRun;
	}

	public synchronized void cancelEasyConfig() {
		easyRun++;
		notifyAll();
	}

	public synchronized long startBleConfig() {
		bleGoing = true;
		notifyAll();
		return ++bleRun;
	}

	public synchronized void endBleConfig(long run) {
		if (run == bleRun) {
			bleGoing = false;
		}
	}

	/** Ends the BLE run; true when one was going. */
	public synchronized boolean stopBleConfig() {
		boolean going = bleGoing;
		bleGoing = false;
		bleRun++;
		notifyAll();
		return going;
	}

	public synchronized boolean waitEasy(long run, long ms) throws InterruptedException {
		return waitRun(true, run, ms);
	}

	public synchronized boolean waitBle(long run, long ms) throws InterruptedException {
		return waitRun(false, run, ms);
	}

	private boolean waitRun(boolean easy, long run, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while ((easy ? easyRun : bleRun) == run) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return true;
			}
			wait(left);
		}
		return false;
	}

	private synchronized void cancelAll() {
		easyRun++;
		stopBleConfig();
	}
}
