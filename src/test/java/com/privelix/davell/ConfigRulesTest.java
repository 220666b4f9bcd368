/*
 * Checks the add-device rules in DavellUtils directly, then drives the configuration screens
 * through Robolectric to cover the success, fail, cancel and refusal branches. Each test first
 * arranges the network: World.current() joins, key changes or wifi(...). It then builds a screen,
 * clicks, and waits on the main looper until the expected dialog, toast or panel appears. Setup,
 * teardown and helpers such as click, dialogSays, savedMacs and startedClass come from
 * ConfigJobsTest through its static import, so both test classes share one fixture and one way of
 * waiting.
 */
package com.privelix.davell;

import static com.privelix.davell.ConfigJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privelix.davell.ap_config.APConfigActivity2;
import com.privelix.davell.ap_config.APConfigActivity3;
import com.privelix.davell.config.ConfigDeviceActivity;
import com.privelix.davell.config.ConfigDeviceNewActivity;
import com.privelix.davell.config.WiFiTipActivity;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.tools.DavellUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.World;

/**
 * The rules and branches the add-device jobs rest on: new devices told by key, MACs given colons,
 * 2.4 / 5 GHz, the Wi-Fi scan ranking, and the fail, cancel and refusal paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /**
     * Built on the Robolectric application so the key and MAC rules can be called without opening
     * any screen.
     */
    private final DavellUtils utils = new DavellUtils(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // The fixture is run on a throwaway ConfigJobsTest instance, so only the state it sets
        // outside that instance carries over to these tests.
        new ConfigJobsTest().setUp();
    }

    @After
    public void tearDown() {
        new ConfigJobsTest().tearDown();
    }

    /**
     * Only MAC and key are set, the two fields the new-device rules read here.
     */
    private static DeviceInfo device(String mac, String key) {
        DeviceInfo d = new DeviceInfo();
        d.setMac(mac);
        d.setKey(key);
        return d;
    }

    /**
     * Keeps list order, so the assertion also checks the order in which new devices are returned.
     */
    private static List<String> macs(List<DeviceInfo> list) {
        List<String> out = new ArrayList<>();
        for (DeviceInfo d : list) {
            out.add(d.getMac());
        }
        return out;
    }

    /**
     * setup() runs create, start and resume, so the returned screen is ready for clicks.
     */
    private static Activity configScreen() {
        return Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
    }

    @Test
    public void newDevicesAreToldByKey() {
        ArrayList<DeviceInfo> before = new ArrayList<>(Arrays.asList(device("m1", "k1"), device("m2", "k2")));
        // "x" reuses key k2, so it is not new despite its unseen MAC. The repeated m2/k2 is not
        // new either. Only k3 and k4 are new, which gives m3 and m4.
        ArrayList<DeviceInfo> after = new ArrayList<>(Arrays.asList(device("m1", "k1"), device("x", "k2"),
                device("m3", "k3"), device("m2", "k2"), device("m4", "k4")));
        assertTrue(utils.isConfigSucced(after, before));
        // Swapped, every key in the second argument's list (k1, k2) is already in the first, so
        // nothing counts as new.
        assertFalse(utils.isConfigSucced(before, after));
        assertEquals(Arrays.asList("m3", "m4"), macs(utils.FindingNewDevices(after, before)));
        // With no new key the result is null, not an empty list.
        assertNull(utils.FindingNewDevices(new ArrayList<>(before), before));
    }

    @Test
    public void wifiConfig_joinedDeviceWithAKnownKey_isNotNew_addManually() {
        World.current().join("ble_config");
        // The device that joins carries a key the app already knows, so the key rule finds nothing
        // new even though a device did join.
        World.current().find(WIFI_NEW).key = World.current().find(TestSupport.GENERAL).key;
        Activity a = configScreen();
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        // Start is clicked only after this returns, so the comparison has a device list taken
        // before configuring.
        waitForBaseline(a);
        click(a, R.id.btn_start);
        idleWaitUntil(() -> dialogSays(R.string.add_error_add_manually));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the add-manually dialog moves on to ProbeDeviceActivity, and no
        // MAC is saved.
        assertEquals(ProbeDeviceActivity.class.getName(), startedClass(a));
        assertEquals(new ArrayList<>(), savedMacs());
    }

    @Test
    public void wifiConfig_noDeviceWaiting_failDialog_andUserCancel() {
        World.current().join("ble_config");
        // With both joins done before the screen opens, no device is left to appear, which leads
        // to the fail dialog.
        World.current().join("wifi_config");
        Activity a = configScreen();
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        waitForBaseline(a);
        click(a, R.id.btn_start);
        idleWaitUntil(() -> dialogSays(R.string.config_device_add_fail));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the fail dialog closes the configuration screen.
        assertTrue(a.isFinishing());

        Activity b = configScreen();
        ((EditText) b.findViewById(R.id.password)).setText("secret");
        click(b, R.id.btn_start);
        // The latest dialog here is the one shown by the start click; its cancle view is the
        // user's way out.
        TextView cancel = ShadowDialog.getLatestDialog().findViewById(R.id.cancle);
        cancel.performClick();
        idleWaitUntil(() -> toastSays(R.string.userCancels));
        // A user cancel only shows a toast and leaves the screen open, unlike the fail path above.
        assertFalse(b.isFinishing());
    }

    @Test
    public void bluetoothPath_savesTheMacWithColons() {
        // A colon goes after each pair of hex characters: the 12 characters 025A11000007 become
        // six pairs joined by colons.
        assertEquals("02:5A:11:00:00:07", utils.AddColon("025A11000007"));
        Activity a = configScreen();
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        waitForBleWaiting(a, "isBleConFig");
        click(a, R.id.btn_start);
        idleWaitUntil(() -> dialogSays(R.string.successfully_added));
        // The success dialog reports the count of devices added, one here.
        assertTrue(dialogText().contains("1"));
        assertTrue(online(BLE_NEW));
        // The saved list holds exactly the colon form of the Bluetooth device's MAC.
        assertEquals(Arrays.asList(BLE_NEW), savedMacs());
    }

    @Test
    public void passwordShown_andRememberedForNextTime() {
        ActivityController<ConfigDeviceActivity> c = Robolectric.buildActivity(ConfigDeviceActivity.class).setup();
        EditText pw = c.get().findViewById(R.id.password);
        pw.setText("secret");
        ((CheckBox) c.get().findViewById(R.id.pass_show)).setChecked(true);
        // Ticking pass_show switches the field to a visible text password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
        // The fully qualified name picks the ConfigDeviceActivity in this package, not the
        // imported one from the config package, and checks that it shows the password the same
        // way.
        Activity older = Robolectric.buildActivity(com.privelix.davell.ConfigDeviceActivity.class).setup().get();
        ((CheckBox) older.findViewById(R.id.pass_show)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) older.findViewById(R.id.password)).getInputType());
        ((CheckBox) c.get().findViewById(R.id.pass_remember)).setChecked(true);
        // Tearing the first screen down with remember ticked must store the password, because the
        // next screen is built from nothing and reads it back.
        c.pause().stop().destroy();
        Activity again = configScreen();
        assertEquals("secret", text(again, R.id.password));
        assertTrue(((CheckBox) again.findViewById(R.id.pass_remember)).isChecked());
    }

    @Test
    public void fiveGigahertz_isRefused() {
        // 5180 MHz lies in the 5 GHz band; the 2.4 GHz channels used elsewhere run from 2412 MHz
        // up.
        wifi("HomeNet-5G", 5180);
        Activity a = configScreen();
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        click(a, R.id.btn_start);
        assertTrue(dialogSays(R.string.wifi_err_tip)); // no progress dialog came after it

        Activity tip = Robolectric.buildActivity(WiFiTipActivity.class).setup().get();
        assertTrue(dialogSays(R.string.tip_wifi_is_5g));
        click(tip, R.id.btn_sure);
        // Confirming the 5 GHz tip starts no other screen.
        assertEquals("null", startedClass(tip));

        // No connected network at all, so the tip screen gives the no-Wi-Fi message when
        // confirmed.
        wifi(null, -1);
        Activity none = Robolectric.buildActivity(WiFiTipActivity.class).setup().get();
        click(none, R.id.btn_sure);
        assertTrue(dialogSays(R.string.tip_wifi_is_null));
        assertEquals("null", startedClass(none));
    }

    @Test
    public void wifiTip_ranksStrong24First_5GhzLast() {
        // Levels and frequencies are chosen so that strength and band disagree: Fast is strongest
        // but 5 GHz, and Odd has an impossible positive level.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(scan("Fast", -30, 5200), scan("Far", -90, 2412),
                scan("Near", -40, 2437), scan("Mid", -60, 2462), scan("Odd", 5, 2412)));
        Activity tip = Robolectric.buildActivity(WiFiTipActivity.class).setup().get();
        ListView list = tip.findViewById(R.id.wifi_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so the text read is what
            // it binds for that position.
            rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ssid)).getText()).append(' ');
        }
        // The 2.4 GHz networks come first, strongest to weakest (-40, -60, -90), then Fast at 5200
        // MHz despite its -30. Odd is not listed at all.
        assertEquals("Near Mid Far Fast ", rows.toString());
    }

    @Test
    public void apMode_emptyPassword_toast_andWrongNetwork_hint() {
        ActivityController<APConfigActivity2> c2 = Robolectric.buildActivity(APConfigActivity2.class).setup();
        click(c2.get(), R.id.ap_cofig);
        // Cycling back to resume while the phone is still on the home network leads to the
        // provisioning toast, and lin2 stays hidden.
        c2.pause().stop().restart().start().resume(); // still on HomeNet
        assertTrue(toastSays(R.string.broad_link_prov));
        assertEquals(View.GONE, c2.get().findViewById(R.id.lin2).getVisibility());
        ApSdk sdk = new ApSdk();
        sdk.noList = true; // the scan timed out
        // The screen's refresh uses MyApplication.ConfigNetwork, so the ApSdk set here decides the
        // scan result.
        MyApplication.ConfigNetwork = sdk;
        click(c2.get(), R.id.refresh);
        // Waits until the refresh work has finished, so the toast and the empty list can be
        // checked.
        TestSupport.settle(APConfigActivity2.class);
        assertTrue(toastSays(R.string.control_device_refresh_fail));
        assertEquals(0, ((ListView) c2.get().findViewById(R.id.listview)).getAdapter().getCount());

        // Extras give the screen the network name and type it would get from the step before.
        Activity three = Robolectric.buildActivity(APConfigActivity3.class,
                new android.content.Intent().putExtra("ssid", "HomeNet").putExtra("type", 4)).setup().get();
        click(three, R.id.ap_cofig);
        assertTrue(toastSays(R.string.enter_your_password));
        // Clicking with no password only warns; the AP device is left in ap_mode.
        assertEquals("ap_mode", World.current().find(AP_DEV).status);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void helpLinks_gdprOneShownInTheEu() {
        Activity a = configScreen();
        click(a, R.id.tv_help);
        assertTrue(dialogSays(R.string.config_device_help_info));
        // Under the German locale the second help link shows the GDPR text.
        click(a, R.id.tv_help2);
        assertTrue(dialogSays(R.string.config_device_gdpr_info));
    }

    @Test
    public void wizard_wifi_listsTheJoinedDevice_finishSavesIt() {
        World.current().join("ble_config");
        // BLE_NEW is saved in advance, so the only device that can count as new is WIFI_NEW.
        TestSupport.saveDevices(TestSupport.GENERAL, TestSupport.HYBRID, TestSupport.RF, TestSupport.AC,
                TestSupport.FRESH_AIR, BLE_NEW);
        Activity a = Robolectric.buildActivity(ConfigDeviceNewActivity.class).setup().get();
        boolean[] addedOffMain = {false};
        // The screen's searchDeviceList is replaced by name with a list that records the thread of
        // every add, so the test can see where the list shown on screen is changed.
        setField(a, "searchDeviceList", new ArrayList<DeviceInfo>() {
            @Override
            public boolean add(DeviceInfo d) {
                // |= keeps the flag set once any add runs off the main looper.
                addedOffMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                return super.add(d);
            }
        });
        // The first Next leaves the intro step; the second, with the password filled in, starts
        // configuring.
        click(a, R.id.btnNext);
        ((EditText) a.findViewById(R.id.editText_password)).setText("secret");
        click(a, R.id.btnNext);
        idleWaitUntil(() -> a.findViewById(R.id.relativeLayout_success).getVisibility() == View.VISIBLE);
        assertFalse(addedOffMain[0]); // the list the screen shows changes on the main thread only
        ListView list = a.findViewById(R.id.listView_search);
        // Exactly one row appears: previously saved devices are not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(TestSupport.texts(list.getAdapter().getView(0, null, list)).contains(WIFI_NEW));
        // Next on the success panel saves the new device and closes the wizard.
        click(a, R.id.btnNext);
        assertTrue(a.isFinishing());
        assertTrue(savedMacs().contains(WIFI_NEW));
    }

    @Test
    public void wizard_wifi_failPanel_countsDownThenTriesAgain() {
        World.current().join("ble_config");
        World.current().join("wifi_config");
        // Both new devices are already saved and both have joined, so the search finds nothing new
        // and the fail panel opens.
        TestSupport.saveDevices(TestSupport.GENERAL, TestSupport.HYBRID, TestSupport.RF, TestSupport.AC,
                TestSupport.FRESH_AIR, WIFI_NEW, BLE_NEW);
        Activity a = Robolectric.buildActivity(ConfigDeviceNewActivity.class).setup().get();
        click(a, R.id.btnNext);
        ((EditText) a.findViewById(R.id.editText_password)).setText("secret");
        click(a, R.id.btnNext);
        idleWaitUntil(() -> a.findViewById(R.id.relativeLayout_fail).getVisibility() == View.VISIBLE);
        String again = RuntimeEnvironment.getApplication().getString(R.string.searching_try_again);
        TextView tryAgain = a.findViewById(R.id.textView_try_again);
        // While counting down, the label carries a number in parentheses after the try-again text.
        assertTrue(tryAgain.getText().toString().startsWith(again + "("));
        // When the countdown ends the label drops the parentheses, and only then is it clicked.
        idleWaitUntil(() -> tryAgain.getText().toString().equals(again));
        tryAgain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Trying again returns to the configuring animation.
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLayout_config_animation).getVisibility());
    }

    @Test
    public void wizard_5GhzRefused_staysOnStep3() {
        wifi("HomeNet-5G", 5180);
        ActivityController<ConfigDeviceNewActivity> c = Robolectric.buildActivity(ConfigDeviceNewActivity.class).setup();
        Activity a = c.get();
        click(a, R.id.btnNext);
        click(a, R.id.btnNext);
        assertTrue(dialogSays(R.string.wifi_err_tip));
        // The refusal keeps the SSID field on screen, that is, the wizard does not move past step
        // 3.
        assertTrue(a.findViewById(R.id.editText_ssid) != null);
        // The collecting thread is captured before leaving so the test can check that it ends once
        // the screen is destroyed.
        Thread collecting = (Thread) field(a, "mMyThread");
        click(a, R.id.btn_return); // left before step 4
        c.pause().stop().destroy();
        // Polls because the thread stops on its own schedule, after destroy returns.
        TestSupport.waitUntil(() -> !collecting.isAlive());
    }

    @Test
    public void olderScreen_cancelWhileConfiguring() {
        World.current().join("wifi_config");
        Activity a = Robolectric.buildActivity(com.privelix.davell.ConfigDeviceActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.password)).setText("secret");
        click(a, R.id.btn_start);
        // Return is pressed mid-configuration; the screen finishes at once, and the fail toast
        // still arrives afterwards.
        click(a, R.id.btn_return);
        assertTrue(a.isFinishing());
        idleWaitUntil(() -> toastSays(R.string.config_device_add_fail));
    }
}
