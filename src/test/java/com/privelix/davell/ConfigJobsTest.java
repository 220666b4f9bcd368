/*
 * End-to-end tests of the add-device screens, each walking one flow with clicks, typing and
 * lifecycle steps, then checking which device came online, the toasts and dialogs, the next
 * activity started and the saved device list. setUp resets the simulated devices, empties the
 * saved list, grants location and Bluetooth permissions, turns Bluetooth on and puts the phone on
 * a network. The static helpers, which ConfigRulesTest also uses, read widgets, dialogs and
 * toasts, reach private fields of the screens by reflection, and wait while running the main
 * looper. Because the screens probe in the background, tests wait on polled conditions, and
 * tearDown advances the clock past the probe timers.
 */
package com.privelix.davell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.ap_config.APConfigActivity;
import com.privelix.davell.ap_config.APConfigActivity2;
import com.privelix.davell.ap_config.APConfigActivity3;
import com.privelix.davell.config.ChooseTypeActivity;
import com.privelix.davell.config.ConfigDeviceNewActivity;
import com.privelix.davell.config.ConfigTipOneActivity;
import com.privelix.davell.config.WiFiTipActivity;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.probe_device.ProbeDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.broadlink.smarthome.BLSmartHomeAPI;
import standin.World;

/**
 * Adding devices, one test per job, run as a user runs them against the
 * stand-ins: the phone on "HomeNet" (2.4 GHz), Bluetooth on, permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {

    /**
     * The Wi-Fi-joined, Bluetooth-waiting and AP-mode devices; tests check their online state and
     * the saved MAC list.
     */
    static final String WIFI_NEW = "02:5a:11:00:00:06", BLE_NEW = "02:5a:11:00:00:07", AP_DEV = "02:5a:11:00:00:08";

    @Before
    public void setUp() {
        TestSupport.freshWorld();
        // An empty list on file, so savedMacs reflects only what the test adds.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, new ArrayList<DeviceInfo>());
        MyApplication.isFirstIn = true;
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens can scan and use Bluetooth without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101a8c0; // 192.168.1.1
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        // 2437 MHz is a 2.4 GHz channel.
        wifi("HomeNet", 2437);
    }

    /** Runs the screens' 5 s probe timers, so their probe loops end with the test. */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    // ---- shared with ConfigRulesTest ----

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone on that network (null: on none). */
    static void wifi(String ssid, int mhz) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is quoted as the platform reports it; with null, UNKNOWN_SSID and network id -1
        // mean no connection.
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : "\"" + ssid + "\"");
        shadowOf(info).setNetworkId(ssid == null ? -1 : 3);
        shadowOf(info).setFrequency(mhz);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    static ScanResult scan(String ssid, int level, int mhz) {
        // The BSSID and capabilities are fixed; only the name, signal level and frequency vary.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2]", level, mhz);
    }

    static void idleWaitUntil(BooleanSupplier cond) {
        TestSupport.waitUntil(() -> {
            // Each poll advances the main looper's clock by 500 ms, so the screens' timers and
            // posted work run while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cond.getAsBoolean();
        });
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the runtime class itself, not
            // inherited ones; any lookup failure becomes an AssertionError that fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen's probe before config holds every device on the network. */
    static void waitForBaseline(Activity a) {
        // The count is taken once, at call time, and the wait ends when the screen's AmassList
        // holds that many entries.
        int online = World.current().withStatus("online").size();
        TestSupport.waitUntil(() -> ((List<?>) field(a, "AmassList")).size() == online);
    }

    /** Waits until the screen heard (state 1) of a device waiting for Bluetooth config. */
    static void waitForBleWaiting(Activity a, String flag) {
        // flag names a Boolean field of the screen, such as "isBleConfig".
        TestSupport.waitUntil(() -> (Boolean) field(a, flag));
    }

    /** The text of the dialog on top, "" when none shows. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? TestSupport.texts(d.getWindow().getDecorView()) : "";
    }

    static boolean dialogSays(int string) {
        // The resource string is trimmed, so leading or trailing spaces in it do not break the
        // match.
        return dialogText().contains(RuntimeEnvironment.getApplication().getString(string).trim());
    }

    static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles both androidx and platform AlertDialogs, then idles the looper so the button's
        // handler runs.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toastSays(int string) {
        // An exact match against the latest toast only.
        return RuntimeEnvironment.getApplication().getString(string).equals(ShadowToast.getTextOfLatestToast());
    }

    static List<String> savedMacs() {
        List<String> macs = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            ArrayList<DeviceInfo> saved = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
            for (DeviceInfo d : saved) {
                macs.add(d.getMac());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return macs;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean online(String mac) {
        return World.current().find(mac).online();
    }

    /** The AP-mode SDK, noting a request made on the main thread; noList drops a scan's list. */
    static class ApSdk extends BLSmartHomeAPI {
        /**
         * volatile because the SDK is called from worker threads while the test reads the flags.
         */
        volatile boolean onMain;
        volatile boolean noList;

        @Override
        public String deviceAPConfig(String cmd, String json) {
            // OR-ed in, so a single main-thread call keeps it true.
            onMain |= Looper.myLooper() == Looper.getMainLooper();
            // With noList set, only the list scan answers with status -1 instead of a list.
            return noList && "ScanAPList".equals(cmd) ? "{\"status\":-1,\"msg\":\"timeout\"}" : super.deviceAPConfig(cmd, json);
        }
    }

    static String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Gives "null" when nothing was started, so tests can assert that no activity started; an
        // intent without a component comes back as its string form.
        return next == null || next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName();
    }

    // ---- the jobs ----

    @Test
    public void addByWifi_savesTheDeviceThatJoined() {
        World.current().join("ble_config"); // nobody waits for Bluetooth: the Wi-Fi path
        // Saved first, so it stays first in the saved list.
        TestSupport.saveDevices(TestSupport.GENERAL);
        Activity a = Robolectric.buildActivity(com.privelix.davell.config.ConfigDeviceActivity.class).setup().get();
        assertEquals("HomeNet", text(a, R.id.ssid));
        type(a, R.id.password, "secret");
        // Waits for the probe before starting, so the newly joined device can be told apart from
        // those already online.
        waitForBaseline(a);
        click(a, R.id.btn_start);
        idleWaitUntil(() -> dialogSays(R.string.successfully_added));
        assertTrue(online(WIFI_NEW));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Arrays.asList(TestSupport.GENERAL, WIFI_NEW), savedMacs());
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows: the device saved earlier and the one just added.
        assertEquals(2, ((ListView) main.findViewById(R.id.device_list_view)).getAdapter().getCount());
    }

    @Test
    public void wizard_bluetooth_listsAddsAndFinishes() {
        ActivityController<ConfigDeviceNewActivity> c = Robolectric.buildActivity(ConfigDeviceNewActivity.class).setup();
        Activity a = c.get();
        waitForBleWaiting(a, "isBleConfig");
        click(a, R.id.btnNext); // step 3
        assertEquals("HomeNet", text(a, R.id.editText_ssid));
        type(a, R.id.editText_password, "secret");
        click(a, R.id.btnNext); // step 4
        idleWaitUntil(() -> a.findViewById(R.id.relativeLayout_success).getVisibility() == View.VISIBLE);
        ListView list = a.findViewById(R.id.listView_search);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(TestSupport.texts(row).contains(BLE_NEW));
        row.findViewById(R.id.imageView_search_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastSays(R.string.successfully_added));
        // Adding the same device again toasts been_added and saves it only once.
        row.findViewById(R.id.imageView_search_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastSays(R.string.been_added));
        click(a, R.id.btnNext); // finish
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList(BLE_NEW), savedMacs());
    }

    @Test
    public void chooseType_tip_wifiTip_reachConfig() {
        ChooseTypeActivity choose = Robolectric.buildActivity(ChooseTypeActivity.class).setup().get();
        GridView grid = choose.findViewById(R.id.grid_view);
        // Position 1 starts nothing, so startedClass gives "null".
        grid.performItemClick(null, 1, 1);
        assertEquals("null", startedClass(choose));
        grid.performItemClick(null, 0, 0);
        assertEquals(ConfigTipOneActivity.class.getName(), startedClass(choose));

        ConfigTipOneActivity tip = Robolectric.buildActivity(ConfigTipOneActivity.class).setup().get();
        click(tip, R.id.btn_sure);
        assertEquals(WiFiTipActivity.class.getName(), startedClass(tip));

        // 5180 MHz is a 5 GHz network, and both networks appear in the list.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(scan("Cafe", -40, 5180), scan("HomeNet", -60, 2437)));
        WiFiTipActivity wifiTip = Robolectric.buildActivity(WiFiTipActivity.class).setup().get();
        assertTrue(text(wifiTip, R.id.current_ssid).contains("HomeNet"));
        click(wifiTip, R.id.able_wifi);
        assertEquals(View.VISIBLE, wifiTip.findViewById(R.id.layout_wifi_bg).getVisibility());
        assertEquals(2, ((ListView) wifiTip.findViewById(R.id.wifi_list)).getAdapter().getCount());
        click(wifiTip, R.id.btn_sure);
        assertEquals(com.privelix.davell.config.ConfigDeviceActivity.class.getName(), startedClass(wifiTip));
    }

    @Test
    public void apMode_sendsTheNetworkAndReachesProbe() {
        ApSdk sdk = new ApSdk();
        MyApplication.ConfigNetwork = sdk;
        APConfigActivity one = Robolectric.buildActivity(APConfigActivity.class).setup().get();
        View nextButton = one.findViewById(R.id.ap_cofig);
        ControlAcJobsTest.touch(nextButton, 1, 1);   // Next waits for the box
        assertNull(shadowOf(one).getNextStartedActivity());
        ((android.widget.CheckBox) one.findViewById(R.id.show_button)).setChecked(true);
        ControlAcJobsTest.touch(nextButton, 1, 1);
        assertEquals(APConfigActivity2.class.getName(), startedClass(one));

        ActivityController<APConfigActivity2> c2 = Robolectric.buildActivity(APConfigActivity2.class).setup();
        click(c2.get(), R.id.ap_cofig); // to the phone's Wi-Fi settings
        wifi("BroadlinkProv", 2437);
        // The lifecycle round trip mimics coming back from Wi-Fi settings while joined to the
        // device's network.
        c2.pause().stop().restart().start().resume();
        TestSupport.settle(APConfigActivity2.class);
        ListView list = c2.get().findViewById(R.id.listview);
        // Three networks, and still three after the refresh.
        assertEquals(3, list.getAdapter().getCount());
        click(c2.get(), R.id.refresh);
        TestSupport.settle(APConfigActivity2.class);
        assertTrue(toastSays(R.string.refresh_successed));
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(c2.get()).getNextStartedActivity();
        // Tapping item 0 passes its SSID on to the next screen.
        assertEquals("HomeNet", next.getStringExtra("ssid"));

        ActivityController<APConfigActivity3> c3 = Robolectric.buildActivity(APConfigActivity3.class, next).setup();
        APConfigActivity3 three = c3.get();
        assertEquals("HomeNet", text(three, R.id.wifi_name));
        type(three, R.id.wifi_pas, "secret");
        click(three, R.id.ap_cofig);
        TestSupport.settle(APConfigActivity3.class);
        assertTrue(online(AP_DEV));
        assertFalse(sdk.onMain); // the scans and the send ran off the main thread
        clickDialog(DialogInterface.BUTTON_POSITIVE); // to the phone's Wi-Fi settings
        // Consumes the Wi-Fi settings intent, so the next startedClass sees the activity started
        // after resume.
        shadowOf(three).getNextStartedActivity();
        wifi("HomeNet", 2437);
        // Back on HomeNet, resuming moves on to the probe screen and finishes this one.
        c3.pause().stop().restart().start().resume();
        assertEquals(ProbeDeviceActivity.class.getName(), startedClass(three));
        assertTrue(three.isFinishing());
    }

    @Test
    public void olderAddScreen_easyConfigAndHelp() {
        // The unqualified ConfigDeviceActivity here is the one in com.privelix.davell, not the one
        // in the config package.
        Activity a = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        assertEquals("HomeNet", text(a, R.id.ssid));
        type(a, R.id.password, "secret");
        click(a, R.id.btn_start);
        idleWaitUntil(() -> toastSays(R.string.toast_probe_to_show_new_device));
        assertTrue(online(WIFI_NEW));
        // Once the config ends, the button reads "start" again.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start), text(a, R.id.btn_start));
        click(a, R.id.tv_help);
        assertTrue(dialogSays(R.string.config_device_help_info));
    }
}
