/*
 * Checks the encodings and failure paths behind the settings and schedule screens, using
 * ScheduleJobsTest's open, valueDialog, complete and dialogTexts. After each edit a register is
 * read back with reg, and a refused value must leave a dialog and the register unchanged. offline
 * marks a device unreachable in World, so writes, Back saves and refreshes can be shown to toast,
 * revert, keep the screen open or show a failure dialog. Two tests put TestSupport.Faulty in
 * MyApplication.mBlNetwork to watch the writing thread or to fail one write.
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ22;
import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.AdvancedRulesTest.FAILED;
import static com.privelix.davell.TestSupport.back;
import static com.privelix.davell.TestSupport.click;
import static com.privelix.davell.ScheduleJobsTest.complete;
import static com.privelix.davell.ScheduleJobsTest.dialogTexts;
import static com.privelix.davell.TestSupport.load;
import static com.privelix.davell.ScheduleJobsTest.open;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.TestSupport.select;
import static com.privelix.davell.TestSupport.selected;
import static com.privelix.davell.TestSupport.settle;
import static com.privelix.davell.TestSupport.writeRegister;
import static com.privelix.davell.TestSupport.text;
import static com.privelix.davell.ScheduleJobsTest.valueDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeScheduleFreshAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.World;

/**
 * The rules the settings and schedule screens rest on: the frames each edit builds (signed tenths,
 * half degrees, packed bytes, hour enable bits, week patterns), the checks that refuse bad input,
 * and what the screens do when the device can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    @Before
    public void setUp() {
        TestSupport.freshWorld();
        TestSupport.realSpinners(true);
    }

    @After
    public void tearDown() {
        TestSupport.realSpinners(false);
    }

    /**
     * Sets only the status in World.current(); the open screen meets it on its next write or read.
     */
    private static void offline(String mac) {
        World.current().find(mac).status = "offline";
    }

    /**
     * Joins every dialog shown so far, not only the latest, so a hint under another dialog still
     * counts; ShadowDialog.reset() starts the list over.
     */
    private static String shownDialogs() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            all.append(dialogTexts(d));
        }
        return all.toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void acZonesRefuseUpperNotAboveLowerAndCorrectionIsTenths() {
        load(TestSupport.AC, READ22);
        AdvanceSettingAC a = open(AdvanceSettingAC.class);
        // The correction is signed tenths in register 3's low byte: two minus presses of a degree
        // each take 0 to -2.0°C, stored as 0xec (-20), with the high byte 0x01 kept.
        complete(valueDialog(a, R.id.txt_adj, -2));
        assertEquals("-2.0°C", text(a, R.id.txt_adj));
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(0x01ec, reg(TestSupport.AC, 3));
        select(a, R.id.spinner_loc, 2);
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(0x0201, reg(TestSupport.AC, 0)); // lock mode low nibble, power kept

        // The write is refused, so register 4 keeps 0x1e10, upper 30 and lower 16, and a dialog
        // says why.
        complete(valueDialog(a, R.id.txt_sl1, 14)); // lower limit 30 = upper limit 30
        TestSupport.settle(AdvanceSettingAC.class);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(refused).contains("Invalid settings"));
        assertTrue(dialogTexts(refused).contains("Each upper temperature limit must be higher than its lower limit."));
        assertEquals(0x1e10, reg(TestSupport.AC, 4));

        writeRegister(TestSupport.AC, 3, 0x01e7); // -2.5 in tenths
        // Refresh puts the device's 16°C back in view in place of the refused 30, and shows 0xe7
        // as -2°C.
        click(a, R.id.btn_refresh);
        TestSupport.waitUntil(() -> text(a, R.id.txt_adj).equals("-2°C"));
        assertEquals("16°C", text(a, R.id.txt_sl1));
    }

    @Test
    public void freshAirCorrectionIsSignedAndFanOutputsShareRegisters() {
        load(TestSupport.FRESH_AIR, READ23);
        // 0xfff1 is -15 as a signed 16-bit value. Here the whole register is tenths, so Refresh
        // shows -1.5°C, and five minus presses of 0.1 give -2.0, saved as 0xffec (-20).
        writeRegister(TestSupport.FRESH_AIR, 5, 0xfff1);
        AdvanceSettingFreshAir a = open(AdvanceSettingFreshAir.class);
        click(a, R.id.refresh);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertEquals("-1.5°C", text(a, R.id.txt_adj));

        complete(valueDialog(a, R.id.txt_adj, -5));
        assertEquals("-2.0°C", text(a, R.id.txt_adj));
        // The low and medium outputs share register 20, low in the high byte: 30 - 1 = 29 (0x1d)
        // sits beside medium's 60 (0x3c). High has register 21 alone, and 90 - 1 = 89 (0x59).
        complete(valueDialog(a, R.id.txt_lowSpeedFanOutputValue, -1));
        complete(valueDialog(a, R.id.txt_highSpeedFanOutputValue, -1));
        assertEquals("29 89", text(a, R.id.txt_lowSpeedFanOutputValue) + " " + text(a, R.id.txt_highSpeedFanOutputValue));
        back(a);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertEquals(0xffec, reg(TestSupport.FRESH_AIR, 5));
        assertEquals(0x1d3c, reg(TestSupport.FRESH_AIR, 20));
        assertEquals(0x0059, reg(TestSupport.FRESH_AIR, 21));
    }

    @Test
    public void scheduleWeekPatternSlotOffAndOutOfRangeHint() {
        writeRegister(TestSupport.GENERAL, 2, 0x1000); // schedule loop off, pattern 1
        writeRegister(TestSupport.GENERAL, 19, 0x0824); // slot 3 at 4.0 °C, below the 5 °C limit
        load(TestSupport.GENERAL, READ22);
        TimeScheduleSettingActivity a = open(TimeScheduleSettingActivity.class);

        // Tapping slot 3, stored below the lower limit, shows the out-of-range hint naming both
        // values.
        click(a, R.id.txt_sv3);
        String hint = shownDialogs();
        assertTrue(hint, hint.contains("Temperature out of range"));
        assertTrue(hint, hint.contains("The set temperature 4.0 °C is below the lower limit of 5 °C."));

        AlertDialog d = valueDialog(a, R.id.txt_sv2, 0);
        SeekBar bar = d.findViewById(R.id.seekBar1);
        // From progress 0, the bottom of the bar, one more minus press turns the slot off. The bar
        // is disabled, and slot 2 saves as 0.0°C, the zero low byte of 0x2c00.
        bar.setProgress(0);
        d.findViewById(R.id.img_temp_sub).performClick();
        assertFalse(bar.isEnabled());
        complete(d);
        assertEquals("0.0°C", text(a, R.id.txt_sv2));

        // Choice 1 shows txt_wordend, which choice 2 hides in ScheduleJobsTest, and on Back it
        // stores pattern 2 in register 2.
        select(a, R.id.spinner1, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_wordend).getVisibility());
        back(a);
        assertEquals(0x2000, reg(TestSupport.GENERAL, 2)); // pattern 2 in the high nibble only
        assertEquals(0x2c00, reg(TestSupport.GENERAL, 18));
    }

    @Test
    public void scheduleHourEnableBits() {
        load(TestSupport.AC, READ22);
        TimeScheduleSettingAcActivity ac = open(TimeScheduleSettingAcActivity.class);
        // Turning slot 3 off clears 0x80 from the hour byte, 0x91 to 0x11, with the 30 minutes
        // kept; turning it on again restores 0x911e. Each toggle is written at once.
        click(ac, R.id.mTogBtn3);
        TestSupport.settle(TimeScheduleSettingAcActivity.class);
        assertEquals(0x111e, reg(TestSupport.AC, 12));
        click(ac, R.id.mTogBtn3);
        TestSupport.settle(TimeScheduleSettingAcActivity.class);
        assertEquals(0x911e, reg(TestSupport.AC, 12));
        // 0x1605 is 22:05 without the flag, so slot 4's toggle reads off after Refresh, and
        // redrawing it must not put the flag back into register 13.
        writeRegister(TestSupport.AC, 13, 0x1605);
        click(ac, R.id.btn_refresh);
        TestSupport.waitUntil(() -> text(ac, R.id.txt_timer4).equals("22:05"));
        assertFalse(checked(ac, R.id.mTogBtn4));
        assertEquals(0x1605, reg(TestSupport.AC, 13));
        TestSupport.settle(TimeScheduleSettingAcActivity.class); // the toggles' writes after the redraw

        load(TestSupport.FRESH_AIR, READ23);
        TimeScheduleFreshAir.setSwitch(true);
        TimeScheduleFreshAir.setOpen1(true);
        TimeScheduleSettingFreshAir fa = open(TimeScheduleSettingFreshAir.class);
        // Choice 1 shows txt_weekend and choice 3 hides it. Slot 1 then turned off and Back leave
        // register 10 at 0x0700 (7:00 without the flag) and register 7 at 0x0301 (choice 3 with
        // the switch on).
        select(fa, R.id.spinner1, 1);
        assertEquals(View.VISIBLE, fa.findViewById(R.id.txt_weekend).getVisibility());
        select(fa, R.id.spinner1, 3);
        assertEquals(View.INVISIBLE, fa.findViewById(R.id.txt_weekend).getVisibility());
        click(fa, R.id.mTogBtn1);
        back(fa);
        assertEquals(0x0700, reg(TestSupport.FRESH_AIR, 10));
        assertEquals(0x0301, reg(TestSupport.FRESH_AIR, 7));
    }

    @Test
    public void acScheduleWritesOffTheMainThreadAndKeepsModeAndTimersOnResume() {
        // Faulty takes the place of MyApplication.mBlNetwork, and the writes from the spinner and
        // from pause/resume must leave its onMain field false.
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(TestSupport.AC, READ22);
        ActivityController<TimeScheduleSettingAcActivity> screen =
                Robolectric.buildActivity(TimeScheduleSettingAcActivity.class).setup();
        TimeScheduleSettingAcActivity ac = screen.get();
        settle(TimeScheduleSettingAcActivity.class);
        click(ac, R.id.btn_refresh); // the loop mode read back is the one shown
        select(ac, R.id.spinner1, 2);
        settle(TimeScheduleSettingAcActivity.class);
        assertEquals(0x0002, reg(TestSupport.AC, 9));

        // Pausing and resuming must keep loop choice 2 and slot 1's enabled 7:30 (0x871e), both on
        // screen and on the device.
        screen.pause().resume();
        settle(TimeScheduleSettingAcActivity.class);
        assertEquals(2, selected(ac, R.id.spinner1));
        assertEquals(0x0002, reg(TestSupport.AC, 9));
        assertTrue(checked(ac, R.id.mTogBtn1));
        assertEquals(0x871e, reg(TestSupport.AC, 10));
        assertFalse(sdk.onMain);
    }

    @Test
    public void scheduleTemperatureOf64DegreesOpensAgainInRange() {
        writeRegister(TestSupport.GENERAL, 4, 0x4605); // limits 5..70 °C
        load(TestSupport.GENERAL, READ22);
        TimeScheduleSettingActivity a = open(TimeScheduleSettingActivity.class);
        AlertDialog d = valueDialog(a, R.id.txt_sv1, 0);
        ((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(128 - 10);
        complete(d);
        assertEquals("64.0°C", text(a, R.id.txt_sv1));
        // Resetting drops the earlier dialogs, so the later checks see only the reopening.
        ShadowDialog.reset();
        String again = dialogTexts(valueDialog(a, R.id.txt_sv1, 0));
        assertTrue(again, again.contains("temperature: 64.0°C"));
        assertFalse(shownDialogs().contains("Temperature out of range"));
    }

    @Test
    public void freshAirRefreshTakesTheDeviceFlagsAndBackWaitsForTheLoopWrite() {
        TestSupport.Faulty sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
        load(TestSupport.FRESH_AIR, READ23);
        TimeScheduleFreshAir.setSwitch(true);
        TimeScheduleFreshAir.setOpen3(true);
        TimeScheduleSettingFreshAir fa = open(TimeScheduleSettingFreshAir.class);
        writeRegister(TestSupport.FRESH_AIR, 7, 0x0100); // loop off, and the third time not active
        writeRegister(TestSupport.FRESH_AIR, 12, 0x1214);
        // Refresh takes the loop switch and slot 3's flag from the device, both off, over the true
        // flags set before open.
        click(fa, R.id.refresh);
        assertFalse(checked(fa, R.id.mTogBtn_switch));
        assertFalse(checked(fa, R.id.mTogBtn3));

        sdk.only = "01060007"; // the loop write
        sdk.code = -1;
        // With that write failing, Back shows the save-failure dialog and the screen stays open,
        // while register 12 still holds 0x1214.
        back(fa);
        assertEquals(0x1214, reg(TestSupport.FRESH_AIR, 12));
        assertTrue(shownDialogs().contains("Could not save the settings to the device"));
        assertFalse(fa.isFinishing());
    }

    @Test
    public void writesToAnUnreachableDeviceToastAndRevert() {
        load(TestSupport.AC, READ22);
        AdvanceSettingAC a = open(AdvanceSettingAC.class);
        // Going offline after open lets the screen load normally; the failed write then toasts
        // FAILED and puts 30°C back in view.
        offline(TestSupport.AC);
        complete(valueDialog(a, R.id.txt_sh2, -1));
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals("30°C", text(a, R.id.txt_sh2));
        ShadowToast.reset();
        // A failed spinner write returns the selection to 0.
        select(a, R.id.spinner_loc, 1);
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Spinner) a.findViewById(R.id.spinner_loc)).getSelectedItemPosition());

        World.current().find(TestSupport.AC).status = "online";
        TimeScheduleSettingAcActivity s = open(TimeScheduleSettingAcActivity.class);
        offline(TestSupport.AC);
        ShadowToast.reset();
        // A failed toggle write leaves slot 1 checked.
        click(s, R.id.mTogBtn1);
        TestSupport.settle(TimeScheduleSettingAcActivity.class);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(checked(s, R.id.mTogBtn1));
    }

    @Test
    public void backSaveToAnUnreachableDevice() {
        load(TestSupport.FRESH_AIR, READ23);
        AdvanceSettingFreshAir adv = open(AdvanceSettingFreshAir.class);
        offline(TestSupport.FRESH_AIR);
        back(adv);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        // A failed Back save leaves a retry dialog and the screen open; the negative button gives
        // up and finishes the screen.
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(retry).contains("Could not save the settings to the device"));
        assertFalse(adv.isFinishing());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adv.isFinishing());

        TimeScheduleSettingFreshAir fa = open(TimeScheduleSettingFreshAir.class);
        // The fresh-air schedule, still offline, also stays open after Back.
        back(fa);
        assertFalse(fa.isFinishing());

        load(TestSupport.GENERAL, READ22);
        TimeScheduleSettingActivity ts = open(TimeScheduleSettingActivity.class);
        select(ts, R.id.spinner1, 2);
        offline(TestSupport.GENERAL);
        back(ts);
        // The general schedule's dialog carries FAILED. With the device online again, its positive
        // button retries, the screen finishes, and register 2 gets choice 2's 0x3300.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(again).contains(FAILED));
        assertFalse(ts.isFinishing());
        World.current().find(TestSupport.GENERAL).status = "online";
        complete(again);
        assertTrue(ts.isFinishing());
        assertEquals(0x3300, reg(TestSupport.GENERAL, 2));
    }

    @Test
    public void refreshOfAnUnreachableDeviceShowsQueryFailure() {
        load(TestSupport.AC, READ22);
        offline(TestSupport.AC);
        // Opened while already offline, each screen must answer Refresh with a dialog, about
        // settings for the advanced screens and about status for the schedules. A failed refresh
        // leaves the shown 7:30 alone.
        AdvanceSettingAC ac = open(AdvanceSettingAC.class);
        click(ac, R.id.btn_refresh);
        TestSupport.waitUntil(() -> shownDialogs().contains("Could not read the device settings"));
        TimeScheduleSettingAcActivity acs = open(TimeScheduleSettingAcActivity.class);
        click(acs, R.id.btn_refresh);
        TestSupport.waitUntil(() -> shownDialogs().contains("Could not read the device status"));
        assertEquals("7:30", text(acs, R.id.txt_timer1));
        TestSupport.settle(TimeScheduleSettingAcActivity.class);

        load(TestSupport.FRESH_AIR, READ23);
        offline(TestSupport.FRESH_AIR);
        ShadowDialog.reset();
        click(open(AdvanceSettingFreshAir.class), R.id.refresh);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertTrue(shownDialogs().contains("Could not read the device settings"));
        ShadowDialog.reset();
        click(open(TimeScheduleSettingFreshAir.class), R.id.refresh);
        assertTrue(shownDialogs().contains("Could not read the device status"));

        load(TestSupport.GENERAL, READ22);
        offline(TestSupport.GENERAL);
        ShadowDialog.reset();
        click(open(TimeScheduleSettingActivity.class), R.id.refresh);
        assertTrue(shownDialogs().contains("Could not read the device status"));
    }
}
