/*
 * Robolectric tests that open the general, hybrid and older tabbed control screens on registers
 * loaded with READ23. Each test presses every control in turn and checks both the register the
 * device now holds and the screen's new state. Every action goes through a helper that calls
 * settle, which waits for the worker threads of the screen class last opened (held in the static
 * workers field) and then runs what they posted, so assertions can follow straight after a click.
 * commonControls and clockAndRefresh run the same power, mode, set-temperature, dial, lock and
 * clock checks for each screen, taking the per-kind register values as arguments.
 * ControlGeneralRulesTest reuses open, start, settle and str.
 */
package com.privelix.davell;

import static com.privelix.davell.TestSupport.READ23;
import static com.privelix.davell.TestSupport.load;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.TestSupport.writeRegister;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each control screen opened as the home screen opens it, its state read, then
 * each control clicked in turn: the register the device now holds and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlGeneralJobsTest {

    /**
     * Static so that the static settle, which other classes also call, knows which screen's
     * workers to wait for. start sets it.
     */
    private static Class<?> workers;
    /**
     * The activity under test. click, text, img and sheet all read their views from it.
     */
    private Activity screen;

    @Before
    public void setUp() {
        TestSupport.freshWorld();
    }

    @Test
    public void generalShowsStateAndEachControlWritesItsRegister() {
        screen = open(ControlDeviceGeneral.class, TestSupport.GENERAL);
        assertEquals("Living room", text(R.id.title));
        // Set temperatures are kept in half degrees, so 45 shows as 22.5.
        assertEquals("22.5", text(R.id.txt_set_temp));
        assertEquals(str(R.string.control_device_auto), text(R.id.txt_mode));
        assertEquals("14:30", text(R.id.txt_time));
        assertEquals(str(R.string.week_wed), text(R.id.txt_week));
        assertEquals(R.drawable.btn_power, img(R.id.img_power));
        assertEquals(R.drawable.off, img(R.id.img_lock));
        assertEquals(R.drawable.cool_valid, img(R.id.img_fre));

        // Power off leaves register 0 at 0x0000, the mode key writes 0x1000 to register 2, the set
        // value is 45 half degrees and the dial range is 60.
        commonControls(TestSupport.GENERAL, 0x0000, 0x1000, 45, 60);
        // Clicking ll_fre writes 0x0100 to register 6 and changes the image to cool_valid2.
        click(R.id.ll_fre);
        assertEquals(0x0100, reg(TestSupport.GENERAL, 6));
        assertEquals(R.drawable.cool_valid2, img(R.id.img_fre));
        clockAndRefresh(TestSupport.GENERAL, R.id.refresh);

        assertStarts(R.id.time_schedule, TimeScheduleSettingActivity.class);
        assertStarts(R.id.ll_setting, AdvanceSettingGeneral.class);
    }

    @Test
    public void hybridAddsTypeAndFanSpeed() {
        screen = open(ControlDeviceHybrid.class, TestSupport.HYBRID);
        assertEquals("Kitchen", text(R.id.title));
        assertEquals("22.0", text(R.id.txt_set_temp));
        assertEquals(str(R.string.control_device_hand), text(R.id.txt_mode));
        assertEquals("9:05", text(R.id.txt_time));
        assertEquals(R.drawable.wind_middle, img(R.id.img_speed));
        assertEquals(R.drawable.type_cold, img(R.id.img_type));

        // On the hybrid, power off leaves 0x0012: the other flag bits in the low byte stay.
        commonControls(TestSupport.HYBRID, 0x0012, 0x1100, 44, 44);

        sheet(R.id.ll_type, 2); // heating: type 3, speed 2 kept, dly 3 kept
        assertEquals(0x0332, reg(TestSupport.HYBRID, 7));
        assertEquals(R.drawable.type_hot, img(R.id.img_type));
        sheet(R.id.ll_speed, 3); // high
        // Only the low nibble changes, from 0x0332 to 0x0333.
        assertEquals(0x0333, reg(TestSupport.HYBRID, 7));
        assertEquals(R.drawable.wind_high, img(R.id.img_speed));
        clockAndRefresh(TestSupport.HYBRID, R.id.refresh);

        assertStarts(R.id.time_schedule, TimeScheduleSettingActivity.class);
        assertStarts(R.id.ll_setting, AdvanceSettingHybrid.class);
    }

    @Test
    public void olderScreenSwitchesDeviceByTab() {
        // Both devices are saved and added, and the screen then shows one tab for each in saved
        // order.
        ArrayList<DeviceInfo> saved = TestSupport.saveDevices(TestSupport.GENERAL, TestSupport.HYBRID);
        for (DeviceInfo d : saved) {
            openSdkPackaging.addDevice(d);
        }
        MyApplication.DeviceList = saved; // as MainActivity.onResume sets both
        MyApplication.deviceArrayList = saved;
        screen = open(ControlDeviceActivity.class, TestSupport.GENERAL);
        assertEquals("Living room", text(R.id.title));
        assertEquals("22.5", text(R.id.txt_set_temp));
        assertEquals(str(R.string.control_device_auto), text(R.id.txt_mode));

        // The scroll view's first child holds the tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.syncHorizontalScrollView)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Kitchen", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // Switching re-reads the newly selected device on a worker, so the test settles before
        // checking.
        settle();
        assertEquals(TestSupport.HYBRID, MyApplication.selectDeviceMac);
        assertEquals("Kitchen", text(R.id.title));
        assertEquals("22.0", text(R.id.txt_set_temp));
        assertEquals(str(R.string.control_device_hand), text(R.id.txt_mode));

        // the controls now write the Kitchen device; the other keeps its registers
        commonControls(TestSupport.HYBRID, 0x0000, 0x1100, 44, 44);
        // This toggle acts on the Kitchen device's register 6, giving 0x0001 and cool_valid.
        click(R.id.ll_fre);
        assertEquals(0x0001, reg(TestSupport.HYBRID, 6));
        assertEquals(R.drawable.cool_valid, img(R.id.img_fre));
        clockAndRefresh(TestSupport.HYBRID, R.id.btn_refresh);
        // The Living room device keeps the registers it was loaded with.
        assertEquals(0x0031, reg(TestSupport.GENERAL, 0));
        assertEquals(0x2b2d, reg(TestSupport.GENERAL, 1));

        assertStarts(R.id.time_schedule, TimeScheduleSettingActivity.class);
        assertStarts(R.id.ll_setting, AdvanceSettingActivity.class);
    }

    /**
     * Power off / on (register 0 low byte), manual/auto (register 2), set temperature -, +, dial
     * (register 1), keypad lock (register 0 high byte, the low byte as the power write left it).
     */
    private void commonControls(String mac, int powerOff, int modeWritten, int sv, int max) {
        // The first click turns power off, and the set-temperature text shows the close string
        // instead of a value.
        click(R.id.ll_power);
        assertEquals(powerOff, reg(mac, 0));
        assertEquals(R.drawable.power2_off, img(R.id.img_power));
        assertEquals(str(R.string.close), text(R.id.txt_set_temp));
        click(R.id.ll_power);
        // The second click sets bit 0 again and leaves the other bits as they were.
        assertEquals(powerOff | 1, reg(mac, 0));
        assertEquals(R.drawable.btn_power, img(R.id.img_power));

        // Kept so the second mode click can be checked as a toggle back.
        String before = text(R.id.txt_mode);
        click(R.id.ll_mode);
        assertEquals(modeWritten, reg(mac, 2));
        // Bits 0x0f00 of register 2 pick the label: 0x1000 & 0x0f00 = 0 gives manual, and 0x1100
        // gives 0x0100, which is auto.
        assertEquals((modeWritten & 0x0f00) == 0 ? str(R.string.control_device_hand) : str(R.string.control_device_auto),
                text(R.id.txt_mode));
        click(R.id.ll_mode);
        assertEquals(before, text(R.id.txt_mode));

        click(R.id.img_temp_sub);
        // Each step is one half degree in the low byte of register 1, so 45 goes to 44 and shows
        // 22.0.
        assertEquals(sv - 1, reg(mac, 1) & 0xff);
        assertEquals(temp(sv - 1), text(R.id.txt_set_temp));
        click(R.id.img_temp_add);
        assertEquals(sv, reg(mac, 1) & 0xff);
        assertEquals(temp(sv), text(R.id.txt_set_temp));

        // dial touched straight above its centre: half the range above the lower limit
        View arc = screen.findViewById(R.id.myArcView);
        float x = arc.getWidth() / 2f;
        // The touch point sits 0.4 times the shorter side above the centre, straight up on the
        // arc.
        float y = arc.getHeight() / 2f - Math.min(arc.getWidth(), arc.getHeight()) * 0.4f;
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The dial's write runs on a worker, so the test settles before reading register 1.
        settle();
        int svl = reg(mac, 4) & 0xff;
        // svl comes from the low byte of register 4 in whole degrees, so the expected value is
        // svl*2 plus half the range. For example, svl 5 with max 60 gives 10 + 30 = 40, shown as
        // 20.0.
        assertEquals(svl * 2 + max / 2, reg(mac, 1) & 0xff);
        assertEquals(temp(svl * 2 + max / 2), text(R.id.txt_set_temp));

        click(R.id.ll_lock);
        // The lock bit 0x0100 joins the power value that the second power click left.
        assertEquals(0x0100 | powerOff | 1, reg(mac, 0)); // the power byte's other flags kept
        assertEquals(R.drawable.on, img(R.id.img_lock));
    }

    /** Clock sync: FC10 from register 8 (hour, minute, second, weekday); refresh shows a change. */
    private void clockAndRefresh(String mac, int refresh) {
        // Clicking the time row writes the phone's time, starting at register 8.
        click(R.id.ll_time);
        Time now = new Time(); // the phone's clock as the app reads it (the host's clock)
        now.setToNow();
        int clock = reg(mac, 8);
        // Register 8 holds the hour in its high byte and the minute in its low byte.
        int minutes = (clock >> 8) * 60 + (clock & 0xff);
        // Allows one minute between the write and the check. The % 1439 turns the 1439-minute gap
        // between 23:59 and 0:00 into 0.
        assertTrue(Math.abs(now.hour * 60 + now.minute - minutes) % 1439 <= 1);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 through Saturday as 7, while the register holds Monday 1
        // through Sunday 7. So Sunday maps to 7 and every other day to day - 1.
        assertEquals(day == Calendar.SUNDAY ? 7 : day - 1, reg(mac, 9) & 0xff);
        assertEquals(str(R.string.control_device_time_suc), ShadowToast.getTextOfLatestToast());
        // Minutes are zero-padded and hours are not, so 9 and 5 show as 9:05.
        assertEquals((clock >> 8) + ":" + String.format("%02d", clock & 0xff), text(R.id.txt_time));

        // 50 half degrees is written straight to the device, so the refresh read must show 25.0.
        writeRegister(mac, 1, 50); // set on the device itself
        click(refresh);
        assertEquals("25.0", text(R.id.txt_set_temp));
    }

    static <T extends Activity> T open(Class<T> type, String mac) {
        // Loads the device registers for mac from READ23 before the screen opens and reads them.
        load(mac, READ23);
        return start(type);
    }

    static <T extends Activity> T start(Class<T> type) {
        // Set before the build so settle waits on this screen. setup runs create, start and
        // resume, and settle lets the opening read land.
        workers = type;
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    /** Waits until the screen's worker threads are done, then runs what they posted. */
    static void settle() {
        TestSupport.settle(workers);
    }

    /**
     * Opens the control's bottom sheet and clicks the list child at item. Child 0 is the title, so
     * items count from 1.
     */
    private void sheet(int control, int item) {
        click(control);
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup list = (ViewGroup) sheet.getChildAt(0);
        list.getChildAt(item).performClick(); // child 0 is the title
        settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Long-clicks the view and checks the class of the next activity the screen started.
     */
    private void assertStarts(int id, Class<?> next) {
        screen.findViewById(id).performLongClick();
        assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int img(int id) {
        // Returns the resource id the shown drawable was created from, so tests can compare
        // against R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Turns half degrees into text: 45 gives 22.5 and 44 gives 22.0.
     */
    static String temp(int halfDegrees) {
        return halfDegrees / 2 + (halfDegrees % 2 == 0 ? ".0" : ".5");
    }
}
