package com.privelix.davell;

import static com.privelix.davell.HomeSupport.dialog;
import static com.privelix.davell.HomeSupport.image;
import static com.privelix.davell.HomeSupport.message;
import static com.privelix.davell.HomeSupport.row;
import static com.privelix.davell.HomeSupport.rowShowing;
import static com.privelix.davell.HomeSupport.text;
import static com.privelix.davell.TestSupport.writeRegister;
import static com.privelix.davell.TestSupport.AC;
import static com.privelix.davell.TestSupport.FRESH_AIR;
import static com.privelix.davell.TestSupport.GENERAL;
import static com.privelix.davell.TestSupport.HYBRID;
import static com.privelix.davell.TestSupport.RF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import cn.com.broadlink.blnetwork.BLNetwork;

/**
 * The rules the home and probe screens rest on: how a read reply becomes a home row, which control
 * screen a hard type opens, the CRC check, state icons, error messages, and how probed devices are
 * merged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HomeRulesTest {

    /** The tests after these get the SDK whole again, not one that changes replies. */
    @After
    public void plainSdk() {
        TestSupport.freshWorld();
    }

    /**
     * Set temperature is ret[6] in half degrees; room temperature by mode ret[8] and bit 5 of
     * ret[4]: mode 0 shows ret[5]; mode 1 shows ret[18] with the bit set, else keeps "--"; mode 2
     * shows ret[5] with the bit set, else ret[18], a zero as "0°C"; other modes keep "--".
     * Power is bit 0 of ret[4]. Each case sets registers 0, 1, 2 and 7, then home is shown again.
     */
    @Test
    public void replyDecoding() {
        int[][] cases = {
            // reg 0, reg 1, reg 2, reg 7
            {0x0001, 0x2b2d, 0x0000, 0x0030}, {0x0020, 0x2c2c, 0x0000, 0x0030},
            {0x0021, 0x2a2d, 0x0001, 0x0031}, {0x0001, 0x2a2e, 0x0001, 0x0031},
            {0x0021, 0x2b2f, 0x0002, 0x0031}, {0x0021, 0x0030, 0x0002, 0x0031},
            {0x0001, 0x2b31, 0x0002, 0x0031}, {0x0001, 0x2b32, 0x0002, 0x0000},
            {0x0021, 0x2b33, 0x0003, 0x0031},
        };
        String[][] shown = {
            // set, room, power
            {"22.5°C", "21.5°C", "on"}, {"22.0°C", "22.0°C", "off"},
            {"22.5°C", "24.5°C", "on"}, {"23.0°C", "--°C", "on"},
            {"23.5°C", "21.5°C", "on"}, {"24.0°C", "0°C", "on"},
            {"24.5°C", "24.5°C", "on"}, {"25.0°C", "0°C", "on"},
            {"25.5°C", "--°C", "on"},
        };
        HomeSupport.seed(GENERAL);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < cases.length; i++) {
            writeRegister(GENERAL, 0, cases[i][0]);
            writeRegister(GENERAL, 1, cases[i][1]);
            writeRegister(GENERAL, 2, cases[i][2]);
            writeRegister(GENERAL, 7, cases[i][3]);
            controller.pause().resume();
            View row = rowShowing(controller.get(), GENERAL, R.id.set_temp, shown[i][0]);
            assertEquals("case " + i, shown[i][1], text(row, R.id.room_temp));
            assertEquals("case " + i, shown[i][2].equals("on") ? R.drawable.power_on : R.drawable.power_off,
                    image(row, R.id.power));
        }
    }

    /** ret[47]: 0-15 and 128-143 general, 64-79 hybrid, anything else general; only the low byte counts. */
    @Test
    public void hardTypeRouting() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        DavellUtils utils = new DavellUtils(activity);
        int[] hybrid = {64, 65, 79, (byte) 0x40, 0x141};
        int[] general = {0, 15, 16, 63, 80, 127, 128, (byte) 143, (byte) 144, (byte) 255, 0x102};
        for (int hard : hybrid) {
            utils.SwitchUI(hard);
            assertEquals("hard " + hard, ControlDeviceHybrid.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        for (int hard : general) {
            utils.SwitchUI(hard);
            assertEquals("hard " + hard, ControlDeviceGeneral.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // the living room reports hard type 79 now: a tap opens the hybrid screen
        HomeSupport.seed(GENERAL);
        writeRegister(GENERAL, 22, 0x4f00);
        MainActivity home = HomeSupport.home();
        assertEquals("Hybrid", text(row(home, GENERAL), R.id.device_type));
        HomeSupport.open(home, 0);
        assertEquals(ControlDeviceHybrid.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
    }

    /**
     * The SDK as the app sees it, with the device's read replies changed on the way: what a
     * damaged or cut frame, or a device reset since it was added, looks like.
     */
    private static void replies(UnaryOperator<JsonObject> change) {
        MyApplication.mBlNetwork = new BLNetwork() {
            @Override
            public String requestDispatch(String json) {
                String out = super.requestDispatch(json);
                return json.contains("passthrough") ? change.apply(JsonParser.parseString(out).getAsJsonObject()).toString() : out;
            }
        };
    }

    private static JsonObject data(JsonObject reply, String data) {
        reply.addProperty(DVConstants.DATA, data);
        return reply;
    }

    /** A read reply whose CRC doesn't match, or that is too short, opens nothing: "query failed". */
    @Test
    public void crcCheck() {
        HomeSupport.seed(GENERAL);
        replies(r -> {
            String d = r.get(DVConstants.DATA).getAsString();
            // the CRC's high byte is off by one
            return data(r, d.substring(0, d.length() - 2) + String.format("%02x", (Integer.parseInt(d.substring(d.length() - 2), 16) + 1) & 0xff));
        });
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSupport.open(home, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.control_device_query_fail), message(dialog()));
        assertEquals("--°C", text(row(home, GENERAL), R.id.set_temp));

        // a reply cut after 40 bytes, its CRC right for what is left
        replies(r -> {
            byte[] cut = new byte[40];
            String d = r.get(DVConstants.DATA).getAsString();
            for (int i = 0; i < 38; i++) {
                cut[i] = (byte) Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
            }
            int crc = MyApplication.Modbus_CRC16(cut, 38);
            cut[38] = (byte) crc;
            cut[39] = (byte) (crc >> 8);
            StringBuilder hex = new StringBuilder();
            for (byte b : cut) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return data(r, hex.toString());
        });
        dialog().dismiss();
        HomeSupport.open(home, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.control_device_query_fail), message(dialog()));

        // the same device, its replies whole
        replies(r -> r);
        dialog().dismiss();
        HomeSupport.open(home, 0);
        assertEquals(ControlDeviceGeneral.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
    }

    /** The state icon follows getDeviceState; a device that says -7 (reset) shows s_remote2. */
    @Test
    public void stateIcons() {
        DavellUtils utils = new DavellUtils(Robolectric.buildActivity(SettingActivity.class).get());
        assertEquals(R.drawable.s_init, utils.getStateDrawable("NOT_INIT"));
        assertEquals(R.drawable.s_local, utils.getStateDrawable("LOCAL"));
        assertEquals(R.drawable.s_remote, utils.getStateDrawable("REMOTE"));
        assertEquals(R.drawable.s_off_line, utils.getStateDrawable("OFFLINE"));
        assertEquals(R.drawable.s_off_line, utils.getStateDrawable(""));

        HomeSupport.seed(GENERAL, HYBRID);
        standin.World.current().find(HYBRID).status = "offline";
        MainActivity home = HomeSupport.home();
        assertEquals(R.drawable.s_local, image(row(home, GENERAL), R.id.device_state));
        assertEquals(R.drawable.s_off_line, image(row(home, HYBRID), R.id.device_state));

        replies(r -> {
            r.addProperty(DVConstants.CODE, -7);
            return r;
        });
        home = HomeSupport.home();
        assertEquals(R.drawable.s_remote2, image(row(home, GENERAL), R.id.device_state));
    }

    /** -1..-7 have their own messages (-3 offline, -7 reset); any other code says "query failed". */
    @Test
    public void errorCodeMessages() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).get();
        DavellUtils utils = new DavellUtils(activity);
        int[] own = {R.string.probe_list_code_error_1, R.string.probe_list_code_error_2, R.string.probe_list_code_error_3,
            R.string.probe_list_code_error_4, R.string.probe_list_code_error_5, R.string.probe_list_code_error_6,
            R.string.probe_list_code_error_7};
        for (int i = 0; i < own.length; i++) {
            assertEquals(activity.getString(own[i]), utils.SwitchErrorCode(-1 - i));
        }
        for (int code : new int[] {0, -8, -100, 1}) {
            assertEquals(activity.getString(R.string.control_device_query_fail), utils.SwitchErrorCode(code));
        }

        // a tap on a device that says it was reset
        HomeSupport.seed(GENERAL);
        replies(r -> {
            r.addProperty(DVConstants.CODE, -7);
            return r;
        });
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSupport.open(home, 0);
        assertEquals(home.getString(R.string.probe_list_code_error_7), message(dialog()));
        // and one whose read times out
        replies(r -> {
            r.addProperty(DVConstants.CODE, -100);
            return r;
        });
        dialog().dismiss();
        HomeSupport.open(home, 0);
        assertEquals(home.getString(R.string.control_device_query_fail), message(dialog()));
    }

    private static DeviceInfo device(String mac, String name) {
        DeviceInfo device = new DeviceInfo();
        device.setMac(mac);
        device.setName(name);
        device.setLock(1);
        return device;
    }

    private static List<String> names(String key) throws Exception {
        List<String> names = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<DeviceInfo> list = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key);
        for (DeviceInfo device : list) {
            names.add(device.getName());
        }
        return names;
    }

    /** The fresh-air unit away, and a history from before: it and the kitchen, by old names. */
    private static void oldHistory() {
        HomeSupport.seed();
        standin.World.current().find(FRESH_AIR).status = "offline";
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY,
                new ArrayList<>(Arrays.asList(device(FRESH_AIR, "Old air"), device(HYBRID, "Old kitchen"))));
    }

    /** The old history merged with the probe: fresh names for what answered, new MACs after. */
    private static void assertMergedHistory() throws Exception {
        assertEquals(Arrays.asList(FRESH_AIR, HYBRID, GENERAL, RF, AC), HomeSupport.savedMacs(DVConstants.HISTORY_KEY));
        assertEquals(Arrays.asList("Old air", "Kitchen", "Living room", "Bathroom floor", "Office AC"),
                names(DVConstants.HISTORY_KEY));
    }

    /**
     * Home merges the probe by MAC: a known device takes the probed name, key, lock...; a new MAC
     * joins the history only; a device not probed stays as it was.
     */
    @Test
    public void homeProbeMerge() throws Exception {
        oldHistory();
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY,
                new ArrayList<>(Arrays.asList(device(GENERAL, "Old living room"), device(FRESH_AIR, "Old air"))));
        MainActivity home = HomeSupport.home();

        assertEquals(Arrays.asList(GENERAL, FRESH_AIR), HomeSupport.shownMacs(home));
        assertEquals("Living room", text(row(home, GENERAL), R.id.device_name));
        assertEquals(View.GONE, row(home, GENERAL).findViewById(R.id.device_lock).getVisibility());
        assertEquals(Arrays.asList("Living room", "Old air"), names(DVConstants.DEVICE_KEY));
        assertMergedHistory();
    }

    /** The probe screen merges the same way, and the shared device list only takes new names. */
    @Test
    public void probeScreenMerge() throws Exception {
        oldHistory();
        DeviceInfo shared = device(RF, "Old bathroom");
        MyApplication.deviceArrayList = new ArrayList<>(Arrays.asList(shared));

        ProbeDeviceActivity screen = Robolectric.buildActivity(ProbeDeviceActivity.class).setup().get();
        TestSupport.settle(ProbeDeviceActivity.class);
        assertMergedHistory();
        assertEquals(5, ((android.widget.ListView) screen.findViewById(R.id.device_list_view)).getAdapter().getCount());
        assertEquals("Bathroom floor", shared.getName());
        assertEquals(1, shared.getLock());
    }

    /**
     * The probe screen asks the SDK off the main thread, on entry and on refresh; a probe that
     * fails (an error reply, no list) leaves the history shown as it was.
     */
    @Test
    public void probeScreenFailure() throws Exception {
        oldHistory();
        boolean[] fails = {true};
        TestSupport.Faulty sdk = new TestSupport.Faulty() {
            @Override
            public String requestDispatch(String json) {
                String out = super.requestDispatch(json);
                return fails[0] && json.contains("probe_list") ? "{\"code\":-100,\"msg\":\"timeout\"}" : out;
            }
        };
        MyApplication.mBlNetwork = sdk;
        ProbeDeviceActivity screen = Robolectric.buildActivity(ProbeDeviceActivity.class).setup().get();
        TestSupport.settle(ProbeDeviceActivity.class);
        assertEquals(2, ((android.widget.ListView) screen.findViewById(R.id.device_list_view)).getAdapter().getCount());
        assertEquals(Arrays.asList(FRESH_AIR, HYBRID), HomeSupport.savedMacs(DVConstants.HISTORY_KEY));

        fails[0] = false;
        screen.findViewById(R.id.btn_refresh).performClick();
        TestSupport.settle(ProbeDeviceActivity.class);
        assertMergedHistory();
        assertFalse(sdk.onMain);
    }

    /** A list dialog given a message too shows the message under its title and its entries, which can be picked. */
    @Test
    public void itemsWithMessage() {
        HomeSupport.seed();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] picked = {-1};
        new CustomDialog(home).createItems("Edit", "Living room", new String[] {"Rename", "Delete"}, which -> picked[0] = which);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) dialog();
        assertTrue(TestSupport.texts(menu.getWindow().getDecorView()).contains("Living room"));
        assertTrue(menu.getListView().isShown());
        menu.getListView().performItemClick(null, 1, 1);
        assertEquals(1, picked[0]);
    }
}
