/*
 * Opens each advanced-settings screen under Robolectric on a device loaded with a 23- or
 * 26-register read. It checks the labels against register bytes, that spinner picks and value
 * dialogs reach the device registers, that refresh shows registers changed behind the screen, and
 * that Back or the finish button closes the screen. In this test, only AdvanceSettingActivity
 * holds edits until Back; each other screen writes a change as it happens. Register n sits in
 * MyApplication.ret at byte 3+2n (high) and 4+2n (low), after the address, function and count
 * bytes.
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.TestSupport.READ26;
import static com.privelix.davell.TestSupport.back;
import static com.privelix.davell.TestSupport.load;
import static com.privelix.davell.TestSupport.realSpinners;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.TestSupport.select;
import static com.privelix.davell.TestSupport.selected;
import static com.privelix.davell.TestSupport.text;
import static com.privelix.davell.TestSupport.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privelix.davell.modbus.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Each advanced-settings screen opened on the registers the control screen leaves in
 * MyApplication.ret, its values shown, a spinner change and a value dialog written to the
 * stand-in device, refresh, and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedJobsTest {

    @Before
    public void setUp() {
        // Each test starts from a newly reset world, so device registers and MyApplication state
        // from earlier tests do not leak in.
        TestSupport.freshWorld();
        realSpinners(true);
    }

    @After
    public void tearDown() {
        // Undoes the realSpinners switch made in setUp.
        realSpinners(false);
    }

    static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume. The 50 ms of main-looper time
        // then lets work posted during startup fill the labels before the asserts.
        T a = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    /** Opens the value dialog of a label: the dialog, its text shown. */
    static AlertDialog dialog(Activity a, int label) {
        // Without settling, the click could land while an earlier write is still being handled.
        TestSupport.settle(a.getClass());   // taps as a user does: after the last write is done
        a.findViewById(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent AlertDialog, which is the one the click just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String shown(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.txt_pv)).getText().toString();
    }

    /** Presses - (negative steps) or + in the dialog. */
    static void step(AlertDialog d, int steps) {
        // Uses the minus button for negative steps and the plus button for positive ones; 0
        // presses nothing.
        View b = d.findViewById(steps < 0 ? R.id.img_temp_sub : R.id.img_temp_add);
        for (int i = 0; i < Math.abs(steps); i++) {
            b.performClick();
        }
    }

    static void bar(AlertDialog d, int progress) {
        ((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(progress);
    }

    static void complete(AlertDialog d) {
        // The main looper is idled after the press so the label update and any write it posts have
        // run before the caller checks.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsLocallyAndBackSavesOneWrite() {
        load(TestSupport.GENERAL, READ23);
        AdvanceSettingActivity a = open(AdvanceSettingActivity.class);
        // Read from register 4 of READ23: high byte 0x23 is 35 and low byte 0x05 is 5, as the svh
        // and svl labels show.
        assertEquals("45°C", text(a, R.id.txt_osv));
        assertEquals("35°C", text(a, R.id.txt_svh));
        assertEquals("5°C", text(a, R.id.txt_svl));
        assertEquals("0.0°C", text(a, R.id.txt_sc));

        // Changes the device register behind the screen: high byte 0x28 is 40, which refresh must
        // read back into txt_osv.
        writeRegister(TestSupport.GENERAL, 3, 0x2801);
        a.findViewById(R.id.btn_refresh).performClick();
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals("40°C", text(a, R.id.txt_osv));

        select(a, R.id.spinner_fre, 1);
        AlertDialog d = dialog(a, R.id.txt_svl);
        step(d, 1);
        assertEquals("Minimum set temperature: 6°C", shown(d));
        complete(d);
        assertEquals("6°C", text(a, R.id.txt_svl));
        // Register 4 still holds 0x2305, so neither the spinner pick nor the dialog has written
        // anything yet.
        assertEquals("edited locally only", 0x2305, reg(TestSupport.GENERAL, 4));

        back(a);
        TestSupport.settle(AdvanceSettingActivity.class);
        assertEquals(0x1100, reg(TestSupport.GENERAL, 2));
        assertEquals(0x2801, reg(TestSupport.GENERAL, 3));
        // Back wrote the edited value: the low byte of register 4 went from 5 to 6.
        assertEquals(0x2306, reg(TestSupport.GENERAL, 4));
        assertEquals(0x0000, reg(TestSupport.GENERAL, 5));
        assertEquals(0x0100, reg(TestSupport.GENERAL, 6));
        // Byte 12 is the low byte of register 4 (3 + 2×4 + 1), so the saved read was updated along
        // with the device.
        assertEquals(6, MyApplication.ret[12]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void generalWritesEachChange() {
        load(TestSupport.GENERAL, READ23);
        AdvanceSettingGeneral a = open(AdvanceSettingGeneral.class);
        assertEquals("45 °C", text(a, R.id.txt_osv));
        assertEquals("1 °C", text(a, R.id.txt_dif));
        assertEquals("0.0 °C", text(a, R.id.txt_adj));
        assertEquals(0, selected(a, R.id.spinner_poweron));

        select(a, R.id.spinner_poweron, 1);
        // The power-on pick lands in the low byte of register 6.
        TestSupport.waitUntil(() -> reg(TestSupport.GENERAL, 6) == 0x0001);

        AlertDialog d = dialog(a, R.id.txt_svh);
        assertEquals("Maximum set temperature: 35°C", shown(d));
        step(d, 1);
        complete(d);
        TestSupport.waitUntil(() -> text(a, R.id.txt_svh).equals("36 °C"));
        // The high byte 0x24 is 36, the maximum set after one plus step from 35.
        assertEquals(0x2405, reg(TestSupport.GENERAL, 4));

        // The finish button closes this screen without going through Back.
        a.findViewById(R.id.finish).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sen3WritesOptionsAndRefreshesAll26Registers() {
        load(TestSupport.GENERAL, READ26);
        AdvanceSettingGeneralSen3 a = open(AdvanceSettingGeneralSen3.class);
        assertEquals("2°C", text(a, R.id.txt_dfi));
        assertEquals("0.0 °C", text(a, R.id.txt_sce));
        assertEquals("5", text(a, R.id.txtBacklight));
        assertEquals(0, selected(a, R.id.spinner_opt));

        select(a, R.id.spinner_opt, 1);
        TestSupport.waitUntil(() -> reg(TestSupport.GENERAL, 23) == 0x0201);
        TestSupport.settle(a.getClass());   // the reply handled too
        // Byte 50 is the low byte of register 23 (3 + 2×23 + 1), matching the 0x0201 written for
        // the option pick.
        assertEquals(1, MyApplication.ret[50]);

        AlertDialog d = dialog(a, R.id.txtBacklight);
        step(d, 1);
        complete(d);
        TestSupport.waitUntil(() -> text(a, R.id.txtBacklight).equals("6"));
        assertEquals(0x0006, reg(TestSupport.GENERAL, 25));

        writeRegister(TestSupport.GENERAL, 3, 0x3002);
        writeRegister(TestSupport.GENERAL, 25, 0x0009);
        a.findViewById(R.id.btn_refresh).performClick();
        // Register 25 is the last of the 26, so seeing 9 here shows that refresh read all of them,
        // not only 23.
        TestSupport.waitUntil(() -> text(a, R.id.txtBacklight).equals("9"));
        // 0x30 is 48 and the low byte 0x02 is 2, both taken from the new register 3.
        assertEquals("48 °C", text(a, R.id.txt_osv));
        assertEquals("2 °C", text(a, R.id.txt_dif));

        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void hybridWritesBitsAndValues() {
        load(TestSupport.HYBRID, READ23);
        AdvanceSettingHybrid a = open(AdvanceSettingHybrid.class);
        assertEquals(1, selected(a, R.id.spinner_fnc));
        assertEquals(0, selected(a, R.id.spinner_fnh));
        assertEquals("0.5 °C", text(a, R.id.txt_dif2));
        assertEquals("2 °C", text(a, R.id.txt_dhp));
        assertEquals("3 s", text(a, R.id.txt_dly));

        select(a, R.id.spinner_fnc, 0);
        // Changing spinner_fnc from 1 to 0 rewrites register 0 to 0x0011.
        TestSupport.waitUntil(() -> reg(TestSupport.HYBRID, 0) == 0x0011);

        AlertDialog d = dialog(a, R.id.txt_dif2);
        step(d, 1);
        complete(d);
        TestSupport.waitUntil(() -> text(a, R.id.txt_dif2).equals("1.0 °C"));
        // The differential moved one step, from 0.5 to 1.0 °C, and register 3 now reads 0x0202.
        assertEquals(0x0202, reg(TestSupport.HYBRID, 3));
    }

    @Test
    public void rfWritesLockModeAndDifferential() {
        load(TestSupport.RF, READ23);
        AdvanceSettingRF a = open(AdvanceSettingRF.class);
        assertEquals(1, selected(a, R.id.spinner_loc));
        assertEquals("30 °C", text(a, R.id.txt_svh));
        assertEquals("1.0 °C", text(a, R.id.txt_dif));

        select(a, R.id.spinner_loc, 2);
        // Only the high byte of register 0 is checked; the lock mode pick 2 must make it 0x21.
        TestSupport.waitUntil(() -> reg(TestSupport.RF, 0) >> 8 == 0x21);

        AlertDialog d = dialog(a, R.id.txt_dif);
        step(d, 1);
        complete(d);
        TestSupport.waitUntil(() -> text(a, R.id.txt_dif).equals("1.5 °C"));
        // One plus step moved the differential from 1.0 to 1.5 °C, and register 7 now reads
        // 0x0330.
        assertEquals(0x0330, reg(TestSupport.RF, 7));
    }

    @Test
    public void rfLoraWritesAndRefreshes() {
        load(TestSupport.RF, READ23);
        AdvanceSettingRFLora a = open(AdvanceSettingRFLora.class);
        assertEquals("5 °C", text(a, R.id.txt_svl));
        assertEquals(1, selected(a, R.id.spinner_poweron));

        select(a, R.id.spinner_fre, 1);
        TestSupport.waitUntil(() -> reg(TestSupport.RF, 6) == 0x0101);
        TestSupport.settle(a.getClass());   // the reply handled too
        // Byte 15 is the high byte of register 6 (3 + 2×6), where the pick written as 0x0101
        // lands.
        assertEquals(1, MyApplication.ret[15]);

        AlertDialog d = dialog(a, R.id.txt_adj);
        step(d, -1);
        assertEquals("Temperature calibration: -0.5°C", shown(d));
        complete(d);
        TestSupport.waitUntil(() -> text(a, R.id.txt_adj).equals("-0.5 °C"));
        // One minus step from 0.0 gives -0.5 °C, stored as the low byte 0xFF, which is -1 as a
        // signed byte.
        assertEquals(0x00ff, reg(TestSupport.RF, 5));

        writeRegister(TestSupport.RF, 4, 0x2008);
        a.findViewById(R.id.btn_refresh).performClick();
        // 0x08 is the new minimum of 8 and 0x20 is 32, the maximum asserted next.
        TestSupport.waitUntil(() -> text(a, R.id.txt_svl).equals("8 °C"));
        assertEquals("32 °C", text(a, R.id.txt_svh));
        // The screen stays open after the refresh and closes only on Back.
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }
}
