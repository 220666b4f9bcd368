package com.privelix.davell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's Wi-Fi: the network it is on, its gateway and frequency, and the scan list.
 */
public class NetworkUtil {

	private final WifiManager mWifiManager;

	public NetworkUtil(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * The SSID without quotes, or null when not connected.
	 */
	public String getWIFISSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getNetworkId() == -1 || info.getSSID() == null
				|| info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		return info.getSSID().replace("\"", "");
	}

	public String getGateWay() {
		return Formatter.formatIpAddress(mWifiManager.getDhcpInfo().gateway);
	}

	/**
	 * In MHz; 0 when unknown.
	 */
	public int getWiFiFrequency() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? 0 : Math.max(info.getFrequency(), 0);
	}

	public boolean isWiFiOpen() {
		return mWifiManager.isWifiEnabled();
	}

	public List<ScanResult> getScanResult() {
		List<ScanResult> results = mWifiManager.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : results;
	}
}
