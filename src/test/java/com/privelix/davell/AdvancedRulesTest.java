/*
 * Robolectric tests that drive the advanced-settings screens against simulated devices. Each test
 * loads a device's registers, opens a screen and changes a spinner or a dialog value. It then
 * checks the device register, the cached reply bytes in MyApplication.ret, the shown text and any
 * toast or dialog. Failures come from taking the device off the network, or from swapping the
 * static MyApplication.mBlNetwork for a Faulty SDK with badCrc set or for an SDK that blocks on
 * latches. Because that SDK field and ret are static, each test swaps the SDK itself, and setUp
 * rebuilds the devices through freshWorld.
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.TestSupport.READ26;
import static com.privelix.davell.TestSupport.back;
import static com.privelix.davell.AdvancedJobsTest.bar;
import static com.privelix.davell.AdvancedJobsTest.complete;
import static com.privelix.davell.AdvancedJobsTest.dialog;
import static com.privelix.davell.TestSupport.load;
import static com.privelix.davell.AdvancedJobsTest.open;
import static com.privelix.davell.TestSupport.writeRegister;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.TestSupport.select;
import static com.privelix.davell.TestSupport.selected;
import static com.privelix.davell.AdvancedJobsTest.shown;
import static com.privelix.davell.AdvancedJobsTest.step;
import static com.privelix.davell.TestSupport.text;
import static com.privelix.davell.TestSupport.GENERAL;
import static com.privelix.davell.TestSupport.HYBRID;
import static com.privelix.davell.TestSupport.RF;
import static com.privelix.davell.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privelix.davell.modbus.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.World;

/**
 * The rules the advanced-settings jobs rest on: the frame each write builds (the register's other
 * byte kept), signed and half-degree values, the svh > svl check, retries and their failure
 * toasts with a device off the network, and refresh parsing and its failure.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedRulesTest {

    /**
     * Every failed write is expected to show exactly this text, and toastFailed polls for it.
     */
    static final String FAILED = "Setting failed. Please try again.";

    @Before
    public void setUp() {
        TestSupport.freshWorld();
        // Switched on for every test here and switched back off in tearDown.
        TestSupport.realSpinners(true);
    }

    @Test
    public void hybridWritesWithASpoiledReplyFailAndKeepTheValueShown() {
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(HYBRID, READ23);
        AdvanceSettingHybrid a = open(AdvanceSettingHybrid.class);
        // Set only after the screen has opened, so the screen's first read succeeds and only the
        // later writes get spoiled replies.
        sdk.badCrc = true;
        select(a, R.id.spinner_fre, 0);
        toastFailed();

        // Cleared so the next toastFailed cannot be met by the toast that is already showing.
        ShadowToast.reset();
        AlertDialog d = dialog(a, R.id.txt_dly);
        step(d, 1);
        complete(d);
        toastFailed();
        TestSupport.settle(AdvanceSettingHybrid.class);
        // The failed write leaves the value that was read, 3 s, on screen.
        assertEquals("3 s", text(a, R.id.txt_dly));
    }

    @Test
    public void rfConfirmedValueKeepsItsSettingWhenAnotherDialogOpensDuringTheWrite() throws Exception {
        // sending trips once the passthrough write reaches the SDK, and answer holds that write
        // until the second dialog has opened.
        java.util.concurrent.CountDownLatch sending = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        MyApplication.mBlNetwork = new TestSupport.Faulty() {
            @Override
            public String requestDispatch(String json) {
                if (json.contains("passthrough")) {
                    sending.countDown();
                    try {
                        answer.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.requestDispatch(json);
            }
        };
        load(RF, READ23);
        AdvanceSettingRF a = open(AdvanceSettingRF.class);
        AlertDialog d = dialog(a, R.id.txt_svh);
        step(d, 1);
        complete(d);
        assertTrue(sending.await(5, java.util.concurrent.TimeUnit.SECONDS));
        a.findViewById(R.id.txt_svl).performClick();   // the next dialog opens while the write waits
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        TestSupport.settle(AdvanceSettingRF.class);
        // Register 4 holds svh in its high byte and svl in its low byte, so 0x1f05 is 31 and 5;
        // the late reply redraws only svh.
        assertEquals("31 °C", text(a, R.id.txt_svh));
        assertEquals("5 °C", text(a, R.id.txt_svl));
        assertEquals(0x1f05, reg(RF, 4));
    }

    @Test
    public void rfLoraWritesWithASpoiledReplyFailAndRollBack() {
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(RF, READ23);
        AdvanceSettingRFLora a = open(AdvanceSettingRFLora.class);
        sdk.badCrc = true;
        select(a, R.id.spinner_loc, 2);
        toastFailed();
        ShadowToast.reset();
        select(a, R.id.spinner_fre, 1);
        toastFailed();
        ShadowToast.reset();
        select(a, R.id.spinner_poweron, 0);
        toastFailed();
        TestSupport.settle(AdvanceSettingRFLora.class);
        // Each spinner is rolled back to the index read from the device.
        assertEquals(1, selected(a, R.id.spinner_loc));
        assertEquals(0, selected(a, R.id.spinner_fre));
        assertEquals(1, selected(a, R.id.spinner_poweron));
        // ret holds a read reply with a 3-byte header, so register n's high byte sits at 3 + 2n
        // and its low byte at 4 + 2n. Index 3 is register 0's high byte, 15 and 16 are register
        // 6's two bytes, and 11 is register 4's high byte (svh, 30).
        assertEquals(0x11, MyApplication.ret[3]);
        assertEquals(0, MyApplication.ret[15]);
        assertEquals(1, MyApplication.ret[16]);

        AlertDialog d = dialog(a, R.id.txt_svh);
        step(d, 1);
        ShadowToast.reset();
        complete(d);
        toastFailed();
        TestSupport.settle(AdvanceSettingRFLora.class);
        assertEquals("30 °C", text(a, R.id.txt_svh));
        assertEquals(30, MyApplication.ret[11]);
    }

    @After
    public void tearDown() {
        TestSupport.realSpinners(false);
    }

    static void network(String mac, boolean on) {
        // "wifi_config" takes the device off the network, and "online" brings it back.
        World.current().find(mac).status = on ? "online" : "wifi_config";
    }

    static AlertDialog latest() {
        // Cast to the platform AlertDialog; the one check that expects an androidx dialog reads it
        // through ShadowDialog instead.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void toastFailed() {
        // Polls until the latest toast is the failure text; callers reset ShadowToast between
        // expected failures.
        waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusesSvhNotAboveSvlAndSavesNegativeCalibrationSignExtended() {
        load(GENERAL, READ23);
        AdvanceSettingActivity a = open(AdvanceSettingActivity.class);
        AlertDialog d = dialog(a, R.id.txt_svl);
        bar(d, 30);
        complete(d);
        // Leaving with this svl is refused: the invalid-settings dialog shows, the screen stays
        // open and register 4 keeps the 0x2305 that was read.
        a.findViewById(R.id.btn_return).performClick();
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals("Invalid settings", shadowOf(latest()).getTitle().toString());
        assertEquals("Each upper temperature limit must be higher than its lower limit.",
                shadowOf(latest()).getMessage().toString());
        assertFalse(a.isFinishing());
        assertEquals(0x2305, reg(GENERAL, 4));

        d = dialog(a, R.id.txt_svl);
        // svl goes back to 0 so that the later save passes the check.
        bar(d, 0);
        complete(d);
        d = dialog(a, R.id.txt_sc);
        // The calibration moves in half degrees: one step down gives -0.5, a second -1.0, one up
        // -0.5 and one down -1.0 again.
        step(d, -1);
        assertEquals("Temperature calibration: -0.5°C", shown(d));
        step(d, -1);
        step(d, 1);
        assertEquals("+ shows the sign too", "Temperature calibration: -0.5°C", shown(d));
        step(d, -1);
        assertEquals("Temperature calibration: -1.0°C", shown(d));
        complete(d);
        assertEquals("-1.0°C", text(a, R.id.txt_sc));
        back(a);
        TestSupport.settle(AdvanceSettingActivity.class);
        // -1.0 °C is -2 half degrees, saved as the 16-bit two's complement 0xfffe, so the sign
        // carries into the high byte (ret[13] = 0xff, ret[14] = 0xfe).
        assertEquals(0xfffe, reg(GENERAL, 5));
        assertEquals((byte) 0xff, MyApplication.ret[13]);
        assertEquals((byte) 0xfe, MyApplication.ret[14]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineRefreshAndSaveShowTheirDialogs() {
        load(GENERAL, READ23);
        AdvanceSettingActivity a = open(AdvanceSettingActivity.class);
        network(GENERAL, false);
        a.findViewById(R.id.btn_refresh).performClick();
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals("Could not read the device settings", shadowOf(latest()).getTitle().toString());

        AlertDialog d = dialog(a, R.id.txt_osv);
        step(d, 1);
        complete(d);
        back(a);
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals("Could not save the settings to the device", shadowOf(latest()).getTitle().toString());
        // The positive button retries and keeps the screen, while the negative one below leaves
        // it; ret[9], register 3's high byte, stays 45 because the osv edit is dropped.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("retry stays", a.isFinishing());
        back(a);
        TestSupport.settle(AdvanceSettingActivity.class);
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("cancel leaves", a.isFinishing());
        assertEquals("the edit is dropped", 45, MyApplication.ret[9]);
    }

    @Test
    public void generalFramesKeepTheRegisterPartnerAndFailuresToast() {
        load(GENERAL, READ23);
        AdvanceSettingGeneral a = open(AdvanceSettingGeneral.class);
        select(a, R.id.spinner_sen, 2);
        // Index 2 goes into register 2's low byte, and the high byte 0x11 read from the device is
        // kept.
        waitUntil(() -> reg(GENERAL, 2) == 0x1102);

        AlertDialog d = dialog(a, R.id.txt_dif);
        step(d, 2);
        complete(d);
        // Register 3 holds osv in its high byte (0x2d = 45) and dif in its low byte, so two steps
        // up from 1 give 0x2d03.
        waitUntil(() -> reg(GENERAL, 3) == 0x2d03);
        d = dialog(a, R.id.txt_adj);
        bar(d, 7);
        assertEquals("Temperature calibration: -1.5°C", shown(d));
        complete(d);
        waitUntil(() -> text(a, R.id.txt_adj).equals("-1.5 °C"));
        // On this screen -1.5 °C is -3 half degrees, written as the single byte 0xfd with a high
        // byte of 0 rather than sign-extended.
        assertEquals("half degrees, high byte 0", 0x00fd, reg(GENERAL, 5));

        network(GENERAL, false);
        d = dialog(a, R.id.txt_osv);
        step(d, -1);
        complete(d);
        toastFailed();
        // The failed offline write leaves 45 °C on screen.
        assertEquals("45 °C", text(a, R.id.txt_osv));
    }

    @Test
    public void sen3RetriesUntilTheDeviceAnswersAndRollsBackWhenItNeverDoes() throws Exception {
        load(GENERAL, READ26);
        AdvanceSettingGeneralSen3 a = open(AdvanceSettingGeneralSen3.class);
        network(GENERAL, false);
        // Offline, the write fails after its retries, so the spinner returns to 0 and both
        // register 2's low byte and ret[8] stay 0.
        select(a, R.id.spinner_sen, 3);
        toastFailed();
        waitUntil(() -> selected(a, R.id.spinner_sen) == 0);
        assertEquals(0x1100, reg(GENERAL, 2));
        assertEquals(0, MyApplication.ret[8]);

        ShadowToast.reset();
        select(a, R.id.spinner_fre, 1);
        // Half the retry sleep passes before the device comes back, so a later retry reaches it
        // and writes fre 1 into register 6's high byte (0x0100).
        Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP / 2);
        network(GENERAL, true);
        waitUntil(() -> reg(GENERAL, 6) == 0x0100);
        TestSupport.settle(a.getClass());   // the reply handled too
        assertEquals(1, MyApplication.ret[15]);

        AlertDialog d = dialog(a, R.id.txt_sce);
        // Three steps down is -3 half degrees (-1.5 °C); register 24 gets 0x00fd and ret[52], its
        // low byte, holds -3.
        step(d, -3);
        assertEquals("External sensor calibration: -1.5°C", shown(d));
        complete(d);
        waitUntil(() -> text(a, R.id.txt_sce).equals("-1.5 °C"));
        assertEquals(0x00fd, reg(GENERAL, 24));
        assertEquals(-3, MyApplication.ret[52]);
        d = dialog(a, R.id.txt_dfi);
        step(d, 1);
        complete(d);
        // dfi sits in register 23's high byte: 2 + 1 = 3 gives 0x0300.
        waitUntil(() -> reg(GENERAL, 23) == 0x0300);
        TestSupport.settle(a.getClass());   // the reply handled too
        // No toast shows, because every write succeeded once the device was back.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sen3RefreshFailsOfflineThenReadsAgainAndStillWrites() {
        load(GENERAL, READ26);
        AdvanceSettingGeneralSen3 a = open(AdvanceSettingGeneralSen3.class);
        network(GENERAL, false);
        a.findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> latest() != null && latest().isShowing());
        assertEquals("Could not read the device status", shadowOf(latest()).getTitle().toString());
        // After the failure dialog, the refresh button comes back and the progress bar is hidden.
        waitUntil(() -> a.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());

        network(GENERAL, true);
        // 0xfc is -4 half degrees, shown as -2.0 °C; 0x0401 puts dfi 4 in register 23's high byte
        // and opt 1 in its low byte.
        writeRegister(GENERAL, 24, 0x00fc);
        writeRegister(GENERAL, 23, 0x0401);
        a.findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> text(a, R.id.txt_sce).equals("-2.0 °C"));
        assertEquals("4°C", text(a, R.id.txt_dfi));
        assertEquals(1, selected(a, R.id.spinner_opt));
        select(a, R.id.spinner_poweron, 1);
        // poweron index 1 goes into register 6's low byte.
        waitUntil(() -> reg(GENERAL, 6) == 0x0001);
    }

    @Test
    public void hybridFramesKeepTheOtherBitsAndBytes() {
        load(HYBRID, READ23);
        AdvanceSettingHybrid a = open(AdvanceSettingHybrid.class);
        select(a, R.id.spinner_anl, 1);
        waitUntil(() -> reg(HYBRID, 0) == 0x001b);
        select(a, R.id.spinner_fnh, 1);
        // fnh index 1 adds bit 0x04 to register 0 (0x1b to 0x1f) and keeps the bits that anl set.
        waitUntil(() -> reg(HYBRID, 0) == 0x001f);

        AlertDialog d = dialog(a, R.id.txt_dhp);
        step(d, 5);
        assertEquals("Auxiliary heating differential: 5°C", shown(d));
        complete(d);
        // dhp 5 goes into register 3's high byte, and the low byte 1 is kept.
        waitUntil(() -> reg(HYBRID, 3) == 0x0501);
        d = dialog(a, R.id.txt_dly);
        step(d, 1);
        complete(d);
        waitUntil(() -> text(a, R.id.txt_dly).equals("4 s"));
        // dly 4 goes into register 7's high byte, and the low byte 0x22 is kept.
        assertEquals(0x0422, reg(HYBRID, 7));

        network(HYBRID, false);
        select(a, R.id.spinner_poweron, 0);
        toastFailed();
        // The failed offline write leaves register 6 at 0x0101.
        assertEquals(0x0101, reg(HYBRID, 6));
    }

    @Test
    public void rfFramesPackLockModeAndSignedCalibration() {
        load(RF, READ23);
        AdvanceSettingRF a = open(AdvanceSettingRF.class);
        select(a, R.id.spinner_poweron, 0);
        waitUntil(() -> reg(RF, 6) == 0x0000);
        select(a, R.id.spinner_loc, 0);
        waitUntil(() -> reg(RF, 0) == 0x0101);

        AlertDialog d = dialog(a, R.id.txt_svl);
        step(d, 1);
        complete(d);
        // svl goes one step up, from 5 to 6, in register 4's low byte, and svh 30 (0x1e) is kept.
        waitUntil(() -> reg(RF, 4) == 0x1e06);
        d = dialog(a, R.id.txt_adj);
        bar(d, 4);
        complete(d);
        waitUntil(() -> text(a, R.id.txt_adj).equals("-3.0 °C"));
        // -3.0 °C is -6 half degrees, written as 0xfa with a high byte of 0.
        assertEquals(0x00fa, reg(RF, 5));

        network(RF, false);
        select(a, R.id.spinner_fre, 1);
        toastFailed();
    }

    @Test
    public void rfLoraRetriesRollBackAndRefreshFailureShowsItsHint() {
        load(RF, READ23);
        AdvanceSettingRFLora a = open(AdvanceSettingRFLora.class);
        select(a, R.id.spinner_loc, 2);
        // On the LoRa screen, location index 2 writes 0x21 into register 0's high byte and keeps
        // its low byte 1; ret[3] follows once the reply is handled.
        waitUntil(() -> reg(RF, 0) == 0x2101);
        TestSupport.settle(a.getClass());   // the reply handled too
        assertEquals(0x21, MyApplication.ret[3]);

        network(RF, false);
        select(a, R.id.spinner_loc, 0);
        toastFailed();
        // Offline, the rollback restores index 2 and ret[3] stays 0x21.
        waitUntil(() -> selected(a, R.id.spinner_loc) == 2);
        assertEquals(0x21, MyApplication.ret[3]);
        AlertDialog d = dialog(a, R.id.txt_svh);
        step(d, 1);
        ShadowToast.reset();
        complete(d);
        toastFailed();
        assertEquals("30 °C", text(a, R.id.txt_svh));

        a.findViewById(R.id.btn_refresh).performClick();
        // This screen reports a refresh failure in an androidx dialog whose message is the hint,
        // so the dialog is read through ShadowDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("Could not read the device status",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        waitUntil(() -> a.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);

        network(RF, true);
        // The high byte 5 is 5 half degrees, shown as 2.5 °C; one step down writes 0x0430, keeping
        // the low byte 0x30, and ret[17] becomes 4.
        writeRegister(RF, 7, 0x0530);
        a.findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> text(a, R.id.txt_dif).equals("2.5 °C"));
        d = dialog(a, R.id.txt_dif);
        step(d, -1);
        complete(d);
        waitUntil(() -> reg(RF, 7) == 0x0430);
        TestSupport.settle(a.getClass());   // the reply handled too
        assertEquals(4, MyApplication.ret[17]);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshTakesAShortExceptionReplyAsAFailedRead() {
        load(GENERAL, READ23);
        // A Modbus exception reply: function 0x83 and exception code 2, then the CRC-16 of the
        // first three bytes, appended low byte first in the hex string.
        byte[] refused = {1, (byte) 0x83, 2, 0, 0};
        int crc = MyApplication.Modbus_CRC16(refused, 3);
        String reply = String.format("018302%02x%02x", crc & 0xff, crc >> 8 & 0xff);
        boolean[] onMain = {false};
        MyApplication.mBlNetwork = new cn.com.broadlink.blnetwork.BLNetwork() {
            @Override
            public String requestDispatch(String json) {
                // Records whether any request ran on the main thread.
                onMain[0] |= Looper.myLooper() == Looper.getMainLooper();
                return "{\"code\":0,\"data\":\"" + reply + "\"}";
            }
        };
        AdvanceSettingActivity a = open(AdvanceSettingActivity.class);
        a.findViewById(R.id.btn_refresh).performClick();
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals("Could not read the device settings", shadowOf(latest()).getTitle().toString());
        // The 5-byte frame counts as a failed read, so osv keeps the 45 °C read earlier.
        assertEquals("45°C", text(a, R.id.txt_osv));
        assertFalse("no request on the main thread", onMain[0]);
    }

    @Test
    public void acWritesOffTheMainThreadAndTheLockKeepsTheRefreshedPower() {
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(TestSupport.AC, TestSupport.READ22);
        AdvanceSettingAC a = open(AdvanceSettingAC.class);
        select(a, R.id.spinner_fan, 1);
        // fan index 1 goes into register 6's high byte.
        waitUntil(() -> reg(TestSupport.AC, 6) == 0x0100);
        AlertDialog d = dialog(a, R.id.txt_sl1);
        step(d, 2);
        complete(d);
        // sl1 goes up two steps, to 0x12, in register 4's low byte, and the high byte 0x1e is
        // kept.
        waitUntil(() -> reg(TestSupport.AC, 4) == 0x1e12);
        assertFalse("no request on the main thread", sdk.onMain);

        writeRegister(TestSupport.AC, 0, 0x0010);   // switched off at the device
        a.findViewById(R.id.btn_refresh).performClick();
        select(a, R.id.spinner_loc, 2);
        // The lock write must be built from the refreshed register 0: lock 2 in the high byte and
        // the switched-off low byte, not the power read when the screen opened.
        waitUntil(() -> reg(TestSupport.AC, 0) >> 8 == 0x02);
        assertEquals("power stays off", 0x0200, reg(TestSupport.AC, 0));
    }

    @Test
    public void freshAirStaysOpenWhenAFollowingWriteFails() {
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(TestSupport.FRESH_AIR, READ23);
        AdvanceSettingFreshAir a = open(AdvanceSettingFreshAir.class);
        sdk.only = "01060012";   // the filter-time write
        sdk.badCrc = true;
        // Leaving saves the settings; with that write spoiled, the save-failed dialog shows and
        // the screen stays open.
        back(a);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertFalse(a.isFinishing());
        assertEquals("Could not save the settings to the device", shadowOf(latest()).getTitle().toString());
        assertFalse("no request on the main thread", sdk.onMain);
    }

    @Test
    public void generalChecksTheReplyAndRedrawsTheFieldItWrote() throws Exception {
        load(GENERAL, READ23);
        AdvanceSettingGeneral a = open(AdvanceSettingGeneral.class);
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        // Set after the screen opened, so the first read still succeeds.
        sdk.badCrc = true;
        select(a, R.id.spinner_sen, 2);
        toastFailed();
        AlertDialog d = dialog(a, R.id.txt_osv);
        step(d, 1);
        ShadowToast.reset();
        complete(d);
        toastFailed();
        TestSupport.settle(AdvanceSettingGeneral.class);
        assertEquals("45 °C", text(a, R.id.txt_osv));

        java.util.concurrent.CountDownLatch reply = new java.util.concurrent.CountDownLatch(1);
        // Holds each request until the latch opens, so a second field's dialog can open while the
        // osv write waits.
        MyApplication.mBlNetwork = new cn.com.broadlink.blnetwork.BLNetwork() {
            @Override
            public String requestDispatch(String json) {
                try {
                    reply.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.requestDispatch(json);
            }
        };
        d = dialog(a, R.id.txt_osv);
        step(d, 2);
        complete(d);
        a.findViewById(R.id.txt_dif).performClick();   // another field's dialog before the write returns
        shadowOf(Looper.getMainLooper()).idle();
        reply.countDown();
        TestSupport.settle(AdvanceSettingGeneral.class);
        // 0x2f01 is osv 47 in the high byte and dif 1 in the low byte; the reply redraws osv only,
        // and opening the dif dialog leaves dif's text alone.
        assertEquals(0x2f01, reg(GENERAL, 3));
        assertEquals("47 °C", text(a, R.id.txt_osv));
        assertEquals("1 °C", text(a, R.id.txt_dif));
    }

    @Test
    public void sen3ChecksEachWriteReplyAndRefreshKeepsDfiAndOpt() {
        writeRegister(GENERAL, 22, 0x0101);   // a standard version: refresh reads 23 registers
        load(GENERAL, READ26);
        AdvanceSettingGeneralSen3 a = open(AdvanceSettingGeneralSen3.class);
        // Puts osv 48 in register 3's high byte; the refresh shows it and keeps dfi 2 and opt 0.
        writeRegister(GENERAL, 3, 0x3001);
        a.findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> text(a, R.id.txt_osv).equals("48 °C"));
        assertEquals("2°C", text(a, R.id.txt_dfi));
        assertEquals(0, selected(a, R.id.spinner_opt));

        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        sdk.badCrc = true;
        // Each row is a spinner, the index to try, and the ret index that must keep its old value:
        // 8 is register 2's low byte, 15 and 16 are register 6's bytes, and 50 is register 23's
        // low byte.
        int[][] spinners = {{R.id.spinner_sen, 3, 8}, {R.id.spinner_fre, 1, 15}, {R.id.spinner_poweron, 1, 16},
                {R.id.spinner_opt, 1, 50}};
        for (int[] s : spinners) {
            ShadowToast.reset();
            int was = selected(a, s[0]);
            select(a, s[0], s[1]);
            toastFailed();
            // The spinner rolls back to the index it had before the failed write.
            waitUntil(() -> selected(a, s[0]) == was);
            assertEquals(was, MyApplication.ret[s[2]]);
        }
        ShadowToast.reset();
        AlertDialog d = dialog(a, R.id.txt_dfi);
        step(d, 1);
        complete(d);
        toastFailed();
        TestSupport.settle(AdvanceSettingGeneralSen3.class);
        assertEquals("2°C", text(a, R.id.txt_dfi));
        // ret[49], register 23's high byte, still holds dfi 2.
        assertEquals(2, MyApplication.ret[49]);
    }
}
