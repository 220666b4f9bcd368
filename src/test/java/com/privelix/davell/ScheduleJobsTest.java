/*
 * Runs one passing test per settings or schedule screen: the AC and fresh-air advanced settings,
 * and the general, AC and fresh-air schedules. Each test loads a device's read into
 * MyApplication.ret with load, opens the screen with open, checks what it shows, edits through
 * valueDialog, pickTime, clicks and spinner choices, and reads registers back with reg. The AC
 * screens write each edit at once. The others hold edits until Back, which the tests show by
 * checking that a register is unchanged before back().
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ22;
import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.TestSupport.back;
import static com.privelix.davell.TestSupport.click;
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
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.widget.ToggleButton;

import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeScheduleFreshAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;


/**
 * Each settings / schedule screen opened on MyApplication.ret as a real read of its
 * stand-in device leaves it, shown, edited (written to the device), refreshed, and saved on Back
 * where it saves there.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * realSpinners(true) is paired with the false in tearDown, which JUnit runs even when the test
     * fails.
     */
    @Before
    public void setUp() {
        TestSupport.freshWorld();
        realSpinners(true);
    }

    @After
    public void tearDown() {
        realSpinners(false);
    }

    /**
     * setup() takes the screen through create, start and resume, and TestSupport.settle then runs
     * for that class before any view is read.
     */
    static <T extends Activity> T open(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        TestSupport.settle(screen);
        return a;
    }

    /** The value dialog (sv_alertdialog2) of a row: presses - / + as given, then "complete". */
    static AlertDialog valueDialog(Activity a, int row, int steps) {
        click(a, row);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative steps press minus and positive steps press plus, |steps| times: -5 is five
        // minus presses, and 0 only opens the dialog so the test can work it by hand.
        for (int i = 0; i < Math.abs(steps); i++) {
            d.findViewById(steps < 0 ? R.id.img_temp_sub : R.id.img_temp_add).performClick();
        }
        return d;
    }

    static void complete(Dialog d) {
        d.findViewById(android.R.id.button1).performClick(); // positive, in either AlertDialog kind
        // Idling the main looper runs what the button posted, so the screen shows the new value by
        // the time complete returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's time picker, checks the time it starts on, sets another and waits for its write. */
    static void pickTime(Activity a, int row, String startsOn, int hour, int minute) {
        click(a, row);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog s = shadowOf(d);
        // Hour and minute are joined without padding, so a picker on 9:00 must be given "9:0" and
        // one on 7:30 "7:30".
        assertEquals(startsOn, s.getHourOfDay() + ":" + s.getMinute());
        d.updateTime(hour, minute);
        complete(d);
        // Settled for the screen's class so that the time's write is over before the caller checks
        // registers.
        TestSupport.settle(a.getClass());
    }

    static String dialogTexts(Dialog d) {
        return TestSupport.texts(d.getWindow().getDecorView());
    }

    @Test
    public void advanceSettingAcZonesWriteAndRefresh() {
        load(TestSupport.AC, READ22);
        AdvanceSettingAC a = open(AdvanceSettingAC.class);
        assertEquals("30°C 16°C 30°C 10°C 0°C", text(a, R.id.txt_sh1) + " " + text(a, R.id.txt_sl1) + " "
                + text(a, R.id.txt_sh2) + " " + text(a, R.id.txt_sl2) + " " + text(a, R.id.txt_adj));
        assertEquals(1, selected(a, R.id.spinner_dif));

        // Two plus presses take the cooling lower limit from 16°C to 18°C. Register 4 then holds
        // the upper limit 30 (0x1e) in its high byte and 18 (0x12) in its low byte.
        AlertDialog d = valueDialog(a, R.id.txt_sl1, 2);
        assertTrue(dialogTexts(d).contains("Cooling lower limit: 18°C"));
        complete(d);
        assertEquals("18°C", text(a, R.id.txt_sl1));
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(0x1e12, reg(TestSupport.AC, 4));
        select(a, R.id.spinner_fan, 1);
        TestSupport.settle(AdvanceSettingAC.class);
        assertEquals(0x0100, reg(TestSupport.AC, 6));

        // Register 5 is changed on the device alone, so only Refresh can show 0x20 = 32°C and 0x0c
        // = 12°C. The read is also kept in MyApplication.ret, where register n starts at byte 3 +
        // 2n, here bytes 13 and 14.
        writeRegister(TestSupport.AC, 5, 0x200c);
        click(a, R.id.btn_refresh);
        TestSupport.waitUntil(() -> text(a, R.id.txt_sh2).equals("32°C"));
        assertEquals("12°C", text(a, R.id.txt_sl2));
        assertEquals(0x200c, ((MyApplication.ret[13] & 0xff) << 8) | MyApplication.ret[14]);
    }

    @Test
    public void advanceSettingFreshAirSavesOnBack() {
        load(TestSupport.FRESH_AIR, READ23);
        AdvanceSettingFreshAir a = open(AdvanceSettingFreshAir.class);
        assertEquals("30 min|1000 h|0.0°C|30|60|90", text(a, R.id.txt_startStopCycle) + "|"
                + text(a, R.id.txt_filterWarningTime) + "|" + text(a, R.id.txt_adj) + "|"
                + text(a, R.id.txt_lowSpeedFanOutputValue) + "|" + text(a, R.id.txt_mediumSpeedFanOutputValue)
                + "|" + text(a, R.id.txt_highSpeedFanOutputValue));
        assertEquals(1, selected(a, R.id.spinner_freeze));
        assertFalse(((ToggleButton) a.findViewById(R.id.mTogBtn_isFanModeAirFilterExchange)).isChecked());

        // The high-speed output is set to 80 on the device; Refresh must show it, and the Back
        // save must keep it.
        writeRegister(TestSupport.FRESH_AIR, 21, 80);
        click(a, R.id.refresh);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertEquals("80", text(a, R.id.txt_highSpeedFanOutputValue));

        // One plus press adds 100 h, taking 1000 h to 1100 h, while register 18 still reads 0x03e8
        // (1000) until Back.
        complete(valueDialog(a, R.id.txt_filterWarningTime, 1));
        assertEquals("1100 h", text(a, R.id.txt_filterWarningTime));
        click(a, R.id.mTogBtn_isFanModeAirFilterExchange);
        select(a, R.id.spinner_fan, 0);
        assertEquals(0x03e8, reg(TestSupport.FRESH_AIR, 18)); // kept until Back

        back(a);
        TestSupport.settle(AdvanceSettingFreshAir.class);
        assertTrue(a.isFinishing());
        // Back has written the screen: 1100 h lands in register 18, and the refreshed 80 stays in
        // register 21.
        assertEquals(0x0111, reg(TestSupport.FRESH_AIR, 3));
        assertEquals(0x2c00, reg(TestSupport.FRESH_AIR, 4));
        assertEquals(1100, reg(TestSupport.FRESH_AIR, 18));
        assertEquals(80, reg(TestSupport.FRESH_AIR, 21));
    }

    @Test
    public void timeScheduleSlotsAndWeekSavedOnBack() {
        load(TestSupport.GENERAL, READ22);
        TimeScheduleSettingActivity a = open(TimeScheduleSettingActivity.class);
        assertEquals("6:00 22.0°C 22:00 18.0°C 23:00 17.0°C", text(a, R.id.txt_timer1) + " " + text(a, R.id.txt_sv1)
                + " " + text(a, R.id.txt_timer6) + " " + text(a, R.id.txt_sv2) + " " + text(a, R.id.txt_timer8)
                + " " + text(a, R.id.txt_sv8));
        assertEquals(0, selected(a, R.id.spinner1));

        // Register 10 is slot 1's time as an hour byte and a minute byte, so 0x051e reads 5:30
        // once Refresh runs.
        writeRegister(TestSupport.GENERAL, 10, 0x051e);
        click(a, R.id.refresh);
        assertEquals("5:30", text(a, R.id.txt_timer1));
        assertEquals(0x051e, MyApplication.ret[23] << 8 | MyApplication.ret[24]); // shown again on resume

        pickTime(a, R.id.txt_timer1, "5:30", 7, 15);
        assertEquals("7:15", text(a, R.id.txt_timer1));
        // One plus press is half a degree, taking 22.0°C to 22.5°C.
        complete(valueDialog(a, R.id.txt_sv1, 1));
        assertEquals("22.5°C", text(a, R.id.txt_sv1));
        select(a, R.id.spinner1, 2);
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.txt_wordend).getVisibility());
        assertEquals(0x1100, reg(TestSupport.GENERAL, 2)); // kept until Back

        back(a);
        assertTrue(a.isFinishing());
        // After Back, register 10 is 0x070f (7:15) and register 18 is 0x2d24, which is 45 and 36
        // half degrees for 22.5°C and 18.0°C. ret[7], byte 3 + 2 × 2, is the high byte of register
        // 2.
        assertEquals(0x3300, reg(TestSupport.GENERAL, 2));
        assertEquals(0x070f, reg(TestSupport.GENERAL, 10));
        assertEquals(0x2d24, reg(TestSupport.GENERAL, 18));
        assertEquals(0x33, MyApplication.ret[7]);
    }

    @Test
    public void acScheduleWritesEachEdit() {
        load(TestSupport.AC, READ22);
        TimeScheduleSettingAcActivity a = open(TimeScheduleSettingAcActivity.class);
        assertEquals("7:30 9:00 17:30 22:00", text(a, R.id.txt_timer1) + " " + text(a, R.id.txt_timer2) + " "
                + text(a, R.id.txt_timer3) + " " + text(a, R.id.txt_timer4));
        assertEquals(1, selected(a, R.id.spinner1));
        assertTrue(((ToggleButton) a.findViewById(R.id.mTogBtn4)).isChecked());

        // On this screen the hour byte carries the slot's enable flag in its top bit: 6:45 on is
        // 0x80 | 6 = 0x86 with 45 = 0x2d, and it is written at once.
        pickTime(a, R.id.txt_timer1, "7:30", 6, 45);
        assertEquals("6:45", text(a, R.id.txt_timer1));
        assertEquals(0x862d, reg(TestSupport.AC, 10));
        select(a, R.id.spinner1, 3);
        TestSupport.settle(TimeScheduleSettingAcActivity.class);
        assertEquals(0x0003, reg(TestSupport.AC, 9));

        // 0x8a05 is 10:05 enabled; loop choice 3, written to register 9 above, stays selected
        // through the refresh.
        writeRegister(TestSupport.AC, 11, 0x8a05);
        click(a, R.id.btn_refresh);
        TestSupport.waitUntil(() -> text(a, R.id.txt_timer2).equals("10:05"));
        assertEquals(3, selected(a, R.id.spinner1));
    }

    @Test
    public void freshAirScheduleRefreshAndSaveOnBack() {
        load(TestSupport.FRESH_AIR, READ23);
        // the flags the control screen sets from the hour bits and the loop enable
        boolean[] on = new boolean[8];
        // Byte 23 + 2i is the hour byte of register 10 + i, which is slot i + 1, and its 0x80 bit
        // is that slot's flag. ret[18] is the low byte of register 7, the loop switch.
        for (int i = 0; i < 8; i++) {
            on[i] = (MyApplication.ret[23 + 2 * i] & 0x80) != 0;
        }
        TimeScheduleFreshAir.setSwitch(MyApplication.ret[18] == 1);
        TimeScheduleFreshAir.setOpen1(on[0]);
        TimeScheduleFreshAir.setOpen2(on[1]);
        TimeScheduleFreshAir.setOpen3(on[2]);
        TimeScheduleFreshAir.setOpen4(on[3]);
        TimeScheduleFreshAir.setOpen5(on[4]);
        TimeScheduleFreshAir.setOpen6(on[5]);
        TimeScheduleFreshAir.setOpen7(on[6]);
        TimeScheduleFreshAir.setOpen8(on[7]);
        TimeScheduleSettingFreshAir a = open(TimeScheduleSettingFreshAir.class);
        assertEquals("7:00 9:00 17:00 22:00 8:00 12:00 18:00 23:00", text(a, R.id.txt_timer1) + " "
                + text(a, R.id.txt_timer2) + " " + text(a, R.id.txt_timer3) + " " + text(a, R.id.txt_timer4) + " "
                + text(a, R.id.txt_timer5) + " " + text(a, R.id.txt_timer6) + " " + text(a, R.id.txt_timer7) + " "
                + text(a, R.id.txt_timer8));
        assertTrue(((ToggleButton) a.findViewById(R.id.mTogBtn_switch)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.mTogBtn6)).isChecked());

        // 0x9214 is 18:20 enabled, and 0x0201 puts loop choice 2 in register 7's high byte with
        // the switch on in its low byte; Refresh shows both.
        writeRegister(TestSupport.FRESH_AIR, 12, 0x9214);
        writeRegister(TestSupport.FRESH_AIR, 7, 0x0201);
        click(a, R.id.refresh);
        assertEquals("18:20", text(a, R.id.txt_timer3));
        assertEquals(2, selected(a, R.id.spinner1));

        pickTime(a, R.id.txt_timer2, "9:0", 9, 30);
        click(a, R.id.mTogBtn6);
        click(a, R.id.mTogBtn_switch);
        select(a, R.id.spinner1, 3);
        assertEquals(0x8900, reg(TestSupport.FRESH_AIR, 11)); // kept until Back

        back(a);
        assertTrue(a.isFinishing());
        // Back writes everything: 9:30 enabled is 0x891e, slot 6 turned on is 0x8c00 (12:00 with
        // 0x80), and choice 3 with the switch turned off is 0x0300.
        assertEquals(0x891e, reg(TestSupport.FRESH_AIR, 11));
        assertEquals(0x9214, reg(TestSupport.FRESH_AIR, 12));
        assertEquals(0x8c00, reg(TestSupport.FRESH_AIR, 15));
        assertEquals(0x0300, reg(TestSupport.FRESH_AIR, 7));
    }
}
