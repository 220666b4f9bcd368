/*
 * Opens the AC and fresh-air control screens with their registers preloaded and checks the state
 * they show. Each control is then clicked, and the test waits until both the device register and
 * the screen agree on the new value. Several registers pack two fields into one 16-bit word, so
 * the expected values below are whole words, with one byte changing per click. The static helpers
 * at the end settle each screen's pending write and re-read before a tap.
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.TestSupport.load;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.TestSupport.text;
import static com.privelix.davell.TestSupport.writeRegister;
import static com.privelix.davell.TestSupport.AC;
import static com.privelix.davell.TestSupport.FRESH_AIR;
import static com.privelix.davell.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelix.davell.modbus.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The AC and fresh-air control screens, opened as MainActivity opens them, each
 * control clicked and the register it writes read back from the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlAcJobsTest {

    @Before
    public void setUp() {
        // Every test starts from a new world, so register values written by one test cannot leak
        // into the next.
        TestSupport.freshWorld();
    }

    @Test
    public void acShowsStateAndEachControlWritesItsRegister() {
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");
        assertEquals("Office AC", text(ac, R.id.title));
        assertEquals("24", text(ac, R.id.txt_set_temp));
        // Time and weekday come from the loaded registers, not from the phone clock.
        assertEquals("16:20 Thu", text(ac, R.id.txt_time) + " " + text(ac, R.id.txt_week));
        assertEquals("7:30 9:00 17:30 22:00", text(ac, R.id.txt_period_time1) + " " + text(ac, R.id.txt_period_time2)
                + " " + text(ac, R.id.txt_period_time3) + " " + text(ac, R.id.txt_period_time4));
        assertEquals(R.drawable.cool, image(ac, R.id.img_mode));
        assertEquals(R.drawable.auto_wind, image(ac, R.id.img_speed));

        click(ac, R.id.ll_power);
        // Power toggles only the lowest bit of register 0 (0x0001 to 0x0000), and while off the
        // setpoint reads OFF.
        waitUntil(() -> reg(AC, 0) == 0x0000 && text(ac, R.id.txt_set_temp).equals("OFF"));
        click(ac, R.id.ll_power);
        waitUntil(() -> reg(AC, 0) == 0x0001 && text(ac, R.id.txt_set_temp).equals("24"));

        click(ac, R.id.img_temp_add);
        // Plus and minus move the setpoint in register 2 by one degree: 24 to 25 and back.
        waitUntil(() -> reg(AC, 2) == 25 && text(ac, R.id.txt_set_temp).equals("25"));
        click(ac, R.id.img_temp_sub);
        waitUntil(() -> reg(AC, 2) == 24 && text(ac, R.id.txt_set_temp).equals("24"));
        TestSupport.settle(ControlDeviceAC.class);      // the re-read after the write has shown its values
        View dial = ac.findViewById(R.id.myArcView);   // 16..30 over 300 degrees: the top is 23
        // Center x, with y raised by 0.4 of the shorter side, hits the top of the dial; for a 400
        // by 400 view that is (200, 40).
        touch(dial, dial.getWidth() / 2f, dial.getHeight() / 2f - Math.min(dial.getWidth(), dial.getHeight()) * 0.4f);
        waitUntil(() -> reg(AC, 2) == 23 && text(ac, R.id.txt_set_temp).equals("23"));

        click(ac, R.id.ll_mode);   // auto speed: cool, heat
        sheet(2);
        // Register 1 keeps two fields: going from 0x0304 to 0x0301 changes only the low byte
        // (speed), and from 0x0301 to 0x0101 only the high byte (mode).
        waitUntil(() -> reg(AC, 1) == 0x0304 && image(ac, R.id.img_mode) == R.drawable.heat);
        click(ac, R.id.ll_speed);  // low, middle, high, auto
        sheet(1);
        waitUntil(() -> reg(AC, 1) == 0x0301 && image(ac, R.id.img_speed) == R.drawable.mini_wind);
        // The mode sheet changes with speed: after low speed it starts with ventilation, so item 1
        // is now ventilation.
        click(ac, R.id.ll_mode);   // ventilation, cool, heat
        sheet(1);
        waitUntil(() -> reg(AC, 1) == 0x0101 && image(ac, R.id.img_mode) == R.drawable.wind);

        click(ac, R.id.ll_lock);
        // Lock adds 0x1000 to register 0 and keeps the power bit: 0x0001 becomes 0x1001.
        waitUntil(() -> reg(AC, 0) == 0x1001 && image(ac, R.id.img_lock) == R.drawable.on);

        click(ac, R.id.ll_time);
        // Setting the time writes the phone's current time, so the expected values are built from
        // the registers and today rather than fixed.
        waitUntil(() -> (reg(AC, 8) & 0xff) == weekday() && text(ac, R.id.txt_time).equals(clock(reg(AC, 7))));

        click(ac, R.id.ll_time_schedule);
        // A short click only shows a hint; the long click below opens the screen.
        assertEquals(ac.getString(R.string.long_click_to_time_period), message());
        ac.findViewById(R.id.ll_time_schedule).performLongClick();
        assertEquals(TimeScheduleSettingAcActivity.class.getName(), next(ac));
        click(ac, R.id.ll_setting);
        assertEquals(ac.getString(R.string.long_click_to_advanced), message());
        ac.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingAC.class.getName(), next(ac));
    }

    @Test
    public void freshAirShowsStateAndEachControlWritesItsRegister() {
        writeRegister(FRESH_AIR, 18, 100);   // filter warning at 100 h, the fan has run 120
        Activity fa = open(ControlDeviceFreshAir.class, FRESH_AIR, "Fresh air");
        // The filter warning is already up when the screen opens, because the threshold set above
        // is below the run time.
        assertEquals("\u8bf7\u60a8\u66f4\u6362\u6ee4\u7f51\uff0c\u8c22\u8c22\uff01", message());
        assertEquals("Fresh air", text(fa, R.id.title));
        assertEquals("22.0\u00b0C Good", text(fa, R.id.txt_roomTemp) + " " + text(fa, R.id.txt_airQulity));
        assertEquals("120 h 100 h 120 min", text(fa, R.id.txt_fanFilterTimeValue1) + " "
                + text(fa, R.id.txt_fanFilterTimeValue2) + " " + text(fa, R.id.txt_fanRunningTimeValue));
        assertEquals("10:15 Tue", text(fa, R.id.txt_time) + " " + text(fa, R.id.txt_week));

        click(fa, R.id.ll_power);
        // Only the low bit changes (0x0201 to 0x0200); the high byte 0x02 is kept.
        waitUntil(() -> reg(FRESH_AIR, 0) == 0x0200 && text(fa, R.id.txt_roomTemp).equals("OFF"));
        click(fa, R.id.ll_power);
        waitUntil(() -> reg(FRESH_AIR, 0) == 0x0201 && text(fa, R.id.txt_roomTemp).equals("22.0\u00b0C"));

        click(fa, R.id.ll_fanMode);      // ventilation, energy saving
        sheet(2);
        waitUntil(() -> reg(FRESH_AIR, 1) == 0x0202 && image(fa, R.id.img_fanMode) == R.drawable.control_energymode_selector);
        click(fa, R.id.ll_speed);        // low, middle, high, auto
        sheet(3);
        // Speed changes only the low byte of register 1: 0x0202 becomes 0x0203.
        waitUntil(() -> reg(FRESH_AIR, 1) == 0x0203 && image(fa, R.id.img_speed) == R.drawable.control_bigwind_selector);
        click(fa, R.id.ll_fanLoopMode);  // 15, 20, 30 min, always
        sheet(4);
        waitUntil(() -> reg(FRESH_AIR, 2) == 0x031e && image(fa, R.id.img_fanLoopMode) == R.drawable.control_ison_selector);
        click(fa, R.id.ll_fanFilter);    // on, off
        sheet(2);
        // Turning the filter off dims its icon to alpha 100 rather than changing the drawable.
        waitUntil(() -> reg(FRESH_AIR, 3) == 0x0001 && fa.<ImageView>findViewById(R.id.img_fanFilter).getImageAlpha() == 100);
        click(fa, R.id.ll_timerOnOff);
        waitUntil(() -> reg(FRESH_AIR, 7) == 0x0000 && fa.<ImageView>findViewById(R.id.img_timerOnOff).getImageAlpha() == 100);

        click(fa, R.id.ll_fanFilterTime);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> reg(FRESH_AIR, 6) == 0 && text(fa, R.id.txt_fanFilterTimeValue1).equals("0 h"));

        click(fa, R.id.ll_time);
        // On this screen the clock sits in registers 8 and 9, one higher than on the AC.
        waitUntil(() -> (reg(FRESH_AIR, 9) & 0xff) == weekday() && text(fa, R.id.txt_time).equals(clock(reg(FRESH_AIR, 8))));

        fa.findViewById(R.id.ll_time_schedule).performLongClick();
        assertEquals(TimeScheduleSettingFreshAir.class.getName(), next(fa));
        fa.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingFreshAir.class.getName(), next(fa));
    }

    // --- shared with ControlAcRulesTest ---

    /**
     * Opens the screen as MainActivity does: device chosen, its registers read into MyApplication.ret;
     * waits for the reads the screen starts on opening.
     */
    static <T extends Activity> T open(Class<T> screen, String mac, String name) {
        // Registers are loaded before the screen is built, because the screen reads them while
        // opening.
        load(mac, READ23);
        // The screen title is taken from this name, as the first assertions check.
        MyApplication.selectDeviceName = name;
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Returns only after the reads the screen starts on opening have finished, so the shown
        // state can be asserted right away.
        TestSupport.settle(screen);
        return activity;
    }

    /** Taps as a user does: once the screen's last write and its re-read are done. */
    static void click(Activity a, int id) {
        // Settling first keeps a tap from landing while the previous write or its re-read is still
        // running.
        TestSupport.settle(a.getClass());
        TestSupport.click(a, id);
    }

    /** Taps item `which` (counted from 1 below the title) of the action sheet on show. */
    static void sheet(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The first child of the content view holds the title and the items as siblings, so which
        // is used as the child index directly.
        ViewGroup items = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        items.getChildAt(which).performClick();
        // Idling runs the click handlers posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int image(Activity a, int id) {
        // Gives the resource id the drawable was created from, so it can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The message of the dialog on show. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown.
        return d == null ? null : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    static String next(Activity a) {
        return TestSupport.nextStarted(a).getComponent().getClassName();
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make one tap; idling afterwards lets the
        // view's handlers run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today as the devices count weekdays: Monday 1 .. Sunday 7. */
    static int weekday() {
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7, so Monday (2) maps to 1, Saturday (7) to
        // 6, and Sunday (1) to 7.
        return d >= 2 ? d - 1 : 7;
    }

    /** A clock register (hour high, minute low) as the screens show it. */
    static String clock(int word) {
        // The minute is zero-padded and the hour is not: 0x071E gives 7:30 and 0x1005 gives 16:05.
        return (word >> 8) + ((word & 0xff) < 10 ? ":0" : ":") + (word & 0xff);
    }
}
