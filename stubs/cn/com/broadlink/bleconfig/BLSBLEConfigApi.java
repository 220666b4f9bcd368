/*
 * Stand-in for the Wi-Fi module SDK's Bluetooth config (the real SDK can't be had here), over the
 * devices of standin.World in "ble_config". Callbacks come on the stand-in's worker threads.
 *   startBleReceiveService: while it runs, each waiting device is reported once (state 1) to the
 *       callback set on BLEFastconHelper (again whenever that callback is replaced);
 *   startDeviceConfigWithInfo / ...Legacy (same behaviour, return at once): with an SSID and a
 *       password the waiting devices join the network and are reported with state 4 (mac as 12
 *       hex digits, token = key, type); onTimeout when the time is up, onStopped when
 *       stopDeviceConfig (0 if a config was running, else -1) ends it first.
 * Waits are capped at World.WAIT_CAP ms.
 */
package cn.com.broadlink.bleconfig;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.helper.BLEFastconHelper;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import java.util.HashSet;
import java.util.Set;

import standin.World;

public class BLSBLEConfigApi {

	private static final long REPORT_MS = 100, JOIN_MS = 300;
	private static long service;

	public static synchronized void startBleReceiveService() {
		long run = ++service;
		World w = World.current();
		Thread t = new Thread(() -> {
			Set<String> told = new HashSet<>();
			OnBLEConfigCallback last = null;
			try {
				while (running(run) && World.current() == w) {
					OnBLEConfigCallback cb = BLEFastconHelper.getInstance().getOnBLEConfigCallback();
					if (cb != last) {
						told.clear();
						last = cb;
					}
					for (World.Device d : w.withStatus("ble_config")) {
						if (cb != null && told.add(d.mac)) {
							cb.onConfigResult(new BLEConfigCallbackInfo(1, 0, hex12(d.mac), null, Integer.parseInt(d.type)));
						}
					}
					Thread.sleep(REPORT_MS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "stand-in BLE receive service");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void stopBleReceiveService() {
		service++;
	}

	public static int stopDeviceConfig() {
		return World.current().stopBleConfig() ? 0 : -1;
	}

	public static void startDeviceConfigWithInfo(BLEConfigInfo info, int timeout, OnBLEConfigCallback callback) {
		config(info, timeout, callback);
	}

	public static void startDeviceConfigWithInfoLegacy(BLEConfigInfo info, int timeout, OnBLEConfigCallback callback) {
		config(info, timeout, callback);
	}

	private static void config(BLEConfigInfo info, int timeout, OnBLEConfigCallback callback) {
		World w = World.current();
		long run = w.startBleConfig();
		long wait = Math.min(Math.max(timeout, 0), World.WAIT_CAP);
		long join = Math.min(JOIN_MS, wait);
		Thread t = new Thread(() -> {
			try {
				boolean going = w.waitBle(run, join);
				if (going && info.getSsid() != null && !info.getSsid().isEmpty()
						&& info.getPassword() != null && !info.getPassword().isEmpty()) {
					for (World.Device d : w.join("ble_config")) {
						callback.onConfigResult(new BLEConfigCallbackInfo(4, 0, hex12(d.mac), d.key, Integer.parseInt(d.type)));
					}
				}
				going = going && w.waitBle(run, wait - join);
				w.endBleConfig(run);
				if (going) {
					callback.onTimeout();
				} else {
					callback.onStopped();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "stand-in BLE config");
		t.setDaemon(true);
		t.start();
	}

	private static synchronized boolean running(long run) {
		return service == run;
	}

	private static String hex12(String mac) {
		return mac.replace(":", "");
	}
}
