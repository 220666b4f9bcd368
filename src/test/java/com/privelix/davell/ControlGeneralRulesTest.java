/*
 * Robolectric tests for the rules behind the general, hybrid and older tabbed control screens: how
 * RF and hybrid registers are decoded, which mode and set-temperature frames go out, where svl and
 * svh stop the set value, and how each error reply is shown. Screens open through
 * ControlGeneralJobsTest.open, which loads READ23 registers and records the class for settle. This
 * class's own click and sheet helpers settle after each action, so no polling is needed. A
 * TestSupport.Faulty installed as MyApplication.mBlNetwork records each sent frame and, through
 * its badCrc, code and only fields, makes chosen replies fail. errorPaths runs one offline, reset,
 * other-code and bad-CRC sequence on each of the three screens.
 */
package com.privelix.davell;

import static com.privelix.davell.ControlGeneralJobsTest.open;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.ControlGeneralJobsTest.settle;
import static com.privelix.davell.ControlGeneralJobsTest.str;
import static com.privelix.davell.TestSupport.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.view.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.World;

/**
 * The rules the general, hybrid and older control screens rest on: how each kind's registers are
 * shown, the frames sent, the set-temperature limits svl..svh, and the error paths (offline, reset,
 * other codes, bad CRC).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlGeneralRulesTest {

    /**
     * A new instance for each test. Tests flip its fields to force a given error and read sent for
     * the frames.
     */
    private TestSupport.Faulty sdk;
    /**
     * The screen the helpers act on. errorPaths replaces it unless given null.
     */
    private Activity screen;

    @Before
    public void setUp() {
        TestSupport.freshWorld();
        sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
    }

    @Test
    public void generalScreenDecodesAnRfDeviceAndRoutesByHardType() {
        // Hard type 128 also decides that the settings long-click opens AdvanceSettingRF.
        screen = open(ControlDeviceGeneral.class, TestSupport.RF);   // hard type 128
        assertEquals(R.drawable.on, img(R.id.img_lock));              // register 0 high byte 0x11
        assertEquals(str(R.string.control_device_auto), text(R.id.txt_mode));
        assertEquals(R.drawable.spark_gray, img(R.id.img_valve));     // flags 0x21: power, rtd open
        assertEquals("21.0", text(R.id.txt_set_temp));
        // sen 2 with the external sensor open: its reading (register 7 low byte, 0x30) shown below
        assertEquals(View.VISIBLE, screen.findViewById(R.id.out_temp).getVisibility());
        // The external reading 0x30 is 48 half degrees, shown as 24.0 with the Centigrade label.
        assertEquals(str(R.string.control_device_outtemp) + "24.0" + str(R.string.Centigrade), text(R.id.out_temp));
        screen.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingRF.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Low byte 0x20 drops the power bit from flags 0x21.
        writeRegister(TestSupport.RF, 0, 0x1120);                    // powered off on the device
        click(R.id.refresh);
        assertEquals(str(R.string.close), text(R.id.txt_set_temp));
        assertEquals(View.GONE, screen.findViewById(R.id.out_temp).getVisibility());
        // Power off disables the mode row and the dial as well as hiding the outside reading.
        assertFalse(screen.findViewById(R.id.ll_mode).isEnabled());
        assertFalse(((SeekArc) screen.findViewById(R.id.myArcView)).isEnabled());
    }

    @Test
    public void hybridDecodesTypeSpeedAndTemporaryAutoAndWritesRegister7() {
        writeRegister(TestSupport.HYBRID, 0, 0x0041);   // power, temp_manual
        writeRegister(TestSupport.HYBRID, 2, 0x2200);   // loop 2, backup 2
        writeRegister(TestSupport.HYBRID, 7, 0x0521);   // dly 5, type 2 (cold), speed 1
        screen = open(ControlDeviceHybrid.class, TestSupport.HYBRID);
        // temp_manual with power on gives the temporary-auto label, while the mode image stays on
        // manual.
        assertEquals(str(R.string.control_device_auto_temp), text(R.id.txt_mode));
        assertEquals(R.drawable.btn_hand, img(R.id.img_mode));
        assertEquals(R.drawable.type_cold, img(R.id.img_type));
        assertEquals(R.drawable.wind_low, img(R.id.img_speed));

        // temporary auto: the mode key writes the backup loop again, with sen kept
        sdk.sent.clear();
        click(R.id.ll_mode);
        // The write goes to register 2 with high byte 0x22, the backup loop, so register 2 stays
        // at 0x2200.
        assertEquals("0106000222", sdk.sent.get(0).substring(0, 10));
        assertEquals(0x2200, reg(TestSupport.HYBRID, 2));

        sheet(R.id.ll_speed, 4);                         // 4th item: auto
        // Only the speed nibble changes: 0x0521 becomes 0x0524.
        assertEquals(0x0524, reg(TestSupport.HYBRID, 7));
        assertEquals(R.drawable.wind_auto, img(R.id.img_speed));
        sheet(R.id.ll_type, 3);                          // 3rd item: floor heating, no fan speed
        // Floor heating writes 4 into both the type and the speed nibbles of register 7, giving
        // 0x0544, and hides the speed row.
        assertEquals(0x0544, reg(TestSupport.HYBRID, 7));
        assertEquals(R.drawable.type_floor_heating, img(R.id.img_type));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_speed).getVisibility());
    }

    @Test
    public void manualAutoShowsTheModeWrittenWhenTheRereadFails() {
        // Frames starting 0103, the Modbus read, get code -100. Each mode write lands, but the
        // re-read after it fails.
        sdk.only = "0103";
        sdk.code = -100;
        screen = open(ControlDeviceGeneral.class, TestSupport.GENERAL); // auto, backup loop 1
        click(R.id.ll_mode);
        assertEquals(0x1000, reg(TestSupport.GENERAL, 2));
        // With the re-read failed, the label follows the value written: 0x1000 is manual.
        assertEquals(str(R.string.control_device_hand), text(R.id.txt_mode));
        click(R.id.ll_mode);
        assertEquals(0x1100, reg(TestSupport.GENERAL, 2));
        assertEquals(str(R.string.control_device_auto), text(R.id.txt_mode));

        screen = open(ControlDeviceHybrid.class, TestSupport.HYBRID);   // manual, backup loop 1
        click(R.id.ll_mode);
        // The hybrid starts in manual, so one click writes 0x1100 and shows auto.
        assertEquals(0x1100, reg(TestSupport.HYBRID, 2));
        assertEquals(str(R.string.control_device_auto), text(R.id.txt_mode));
    }

    /** Opening a screen or coming back to it reads the device on a worker, not on the main thread. */
    @Test
    public void screensReadTheDeviceOffTheMainThread() {
        open(ControlDeviceGeneral.class, TestSupport.GENERAL);
        // onMain stays false after each screen's opening read.
        assertFalse(sdk.onMain);
        open(ControlDeviceHybrid.class, TestSupport.HYBRID);
        assertFalse(sdk.onMain);

        for (DeviceInfo d : TestSupport.saveDevices(TestSupport.GENERAL)) {
            openSdkPackaging.addDevice(d);
        }
        TestSupport.load(TestSupport.GENERAL, TestSupport.READ22);
        sdk.sent.clear();
        sdk.onMain = false;                              // the test itself added the device
        Robolectric.buildActivity(ControlDeviceActivity.class).setup();
        TestSupport.settle(ControlDeviceActivity.class);
        assertFalse(sdk.onMain);
        // The tabbed screen sent exactly one frame on opening, the READ22 read.
        assertEquals(Collections.singletonList(TestSupport.READ22), sdk.sent); // opening reads once
    }

    @Test
    public void setTemperatureStaysWithinSvlSvh() {
        // 70 half degrees is 35.0, already at svh 35.
        writeRegister(TestSupport.GENERAL, 1, 70);       // svh 35 -> 70 half degrees
        screen = open(ControlDeviceGeneral.class, TestSupport.GENERAL);
        sdk.sent.clear();
        screen.findViewById(R.id.img_temp_add).performClick();
        settle();
        // At svh, plus sends nothing at all, unlike the lower limit below.
        assertTrue(sdk.sent.isEmpty());                  // nothing written above svh
        assertEquals("35.0", text(R.id.txt_set_temp));

        // 10 half degrees is 5.0, equal to svl 5.
        writeRegister(TestSupport.GENERAL, 1, 10);       // svl 5
        click(R.id.refresh);
        sdk.sent.clear();
        click(R.id.img_temp_sub);
        // Minus at svl writes svl*2 = 10 = 0x000a to register 1 again.
        assertEquals("01060001000a", sdk.sent.get(0).substring(0, 12)); // svl*2 written again
        assertEquals("5.0", text(R.id.txt_set_temp));

        // A read value of 80 is 40.0, above svh, and raises the reminder dialog naming both
        // numbers.
        writeRegister(TestSupport.GENERAL, 1, 80);       // 40.0 above svh 35
        click(R.id.refresh);
        assertEquals(str(R.string.remind_sv) + "40.0" + str(R.string.remind_sv_svherror) + "35"
                + str(R.string.remind_sv_degree) + str(R.string.remind_reset), message());
        // With svl 5 the dial max is (99 - 5) * 2 = 188, and the text keeps 40.0 even though it
        // lies above svh.
        assertEquals((99 - 5) * 2, ((SeekArc) screen.findViewById(R.id.myArcView)).getMax());
        assertEquals("40.0", text(R.id.txt_set_temp));
    }

    @Test
    public void generalErrorPathsAsTheScreenShowsThem() {
        errorPaths(ControlDeviceGeneral.class, R.id.refresh);
    }

    @Test
    public void hybridErrorPathsAsTheScreenShowsThem() {
        errorPaths(ControlDeviceHybrid.class, R.id.refresh);
        // After the shared sequence, a bad CRC on the type write gives the type failure toast.
        sdk.badCrc = true;
        sheet(R.id.ll_type, 1);
        assertEquals(str(R.string.control_device_type_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderScreenErrorPathsAsTheScreenShowsThem() {
        for (DeviceInfo d : TestSupport.saveDevices(TestSupport.GENERAL)) {
            openSdkPackaging.addDevice(d);
        }
        TestSupport.load(TestSupport.GENERAL, TestSupport.READ23);
        // Marked offline after loading and before start, so the tabbed screen's first read already
        // finds it offline.
        World.current().find(TestSupport.GENERAL).status = "offline";
        screen = ControlGeneralJobsTest.start(ControlDeviceActivity.class);
        assertEquals(str(R.string.new_off_line), text(R.id.txt_set_temp));
        assertFalse(screen.findViewById(R.id.ll_mode).isEnabled());
        World.current().find(TestSupport.GENERAL).status = "online";
        click(R.id.btn_refresh);
        assertEquals("22.5", text(R.id.txt_set_temp));
        // null keeps this screen instead of opening a hybrid one.
        errorPaths(null, R.id.btn_refresh);
    }

    /** Offline -3, reset -7, another code, a reply with a bad CRC; then a good read again. */
    private void errorPaths(Class<? extends Activity> type, int refresh) {
        // With null the current screen is used, which is how the tabbed screen shares this
        // sequence.
        if (type != null) {
            screen = open(type, TestSupport.HYBRID);
        }
        // Saved so the good read at the end can be checked against the first value.
        String shown = text(R.id.txt_set_temp);
        World.current().find(TestSupport.HYBRID).status = "offline";
        // Both devices go offline, since the screen in use may show either one.
        World.current().find(TestSupport.GENERAL).status = "offline";
        click(refresh);
        assertEquals(str(R.string.new_off_line), text(R.id.txt_set_temp));
        assertFalse(screen.findViewById(R.id.ll_mode).isEnabled());
        // A failed refresh both shows offline and raises a toast.
        assertEquals(str(R.string.control_device_refresh_fail), ShadowToast.getTextOfLatestToast());
        click(R.id.ll_power);
        assertEquals(str(R.string.control_device_poweron_fail), ShadowToast.getTextOfLatestToast());
        World.current().find(TestSupport.HYBRID).status = "online";
        World.current().find(TestSupport.GENERAL).status = "online";

        // -7 shows the reset string and -4 shows its own error dialog.
        sdk.code = -7;
        click(refresh);
        assertEquals(str(R.string.reset), text(R.id.txt_set_temp));
        sdk.code = -4;
        click(refresh);
        assertEquals(str(R.string.probe_list_code_error_4), message());
        sdk.code = null;
        sdk.badCrc = true;
        click(refresh);
        assertEquals(str(R.string.control_device_query_fail), message());
        // With bad CRC still on, the lock write fails with a toast rather than a dialog.
        click(R.id.ll_lock);
        assertEquals(str(R.string.control_device_lock_fail), ShadowToast.getTextOfLatestToast());
        sdk.badCrc = false;
        click(refresh);
        // A good read restores the first value and re-enables the mode row.
        assertEquals(shown, text(R.id.txt_set_temp));
        assertTrue(screen.findViewById(R.id.ll_mode).isEnabled());
    }

    private void sheet(int control, int item) {
        // Opens the control's sheet dialog, then clicks list child item. settle waits for the
        // write that follows.
        click(control);
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(item).performClick(); // child 0 is the title
        settle();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // String.valueOf turns a null message text into the string "null" rather than throwing.
        return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every click settles before returning, so the next assertion sees the posted result.
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int img(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
