/*
 * Robolectric tests that open the AC and fresh-air control screens on seeded device registers,
 * then check what the screens show and which Modbus frames they send. Each test starts from
 * TestSupport.freshWorld with a TestSupport.Faulty installed as MyApplication.mBlNetwork, so every
 * screen call goes through it. Its sent list records each frame as a hex string. Its badCrc, code
 * and only fields make replies fail part-way through a test. Screen work finishes on worker
 * threads, so assertions after a click either poll with waitUntil or first call TestSupport.settle
 * for the screen class.
 */
package com.privelix.davell;

import static com.privelix.davell.ControlAcJobsTest.click;
import static com.privelix.davell.ControlAcJobsTest.image;
import static com.privelix.davell.ControlAcJobsTest.message;
import static com.privelix.davell.ControlAcJobsTest.open;
import static com.privelix.davell.TestSupport.reg;
import static com.privelix.davell.ControlAcJobsTest.sheet;
import static com.privelix.davell.TestSupport.text;
import static com.privelix.davell.TestSupport.writeRegister;
import static com.privelix.davell.TestSupport.AC;
import static com.privelix.davell.TestSupport.FRESH_AIR;
import static com.privelix.davell.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.view.SeekArcAC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Controller;
import standin.World;

/**
 * The rules the AC and fresh-air control screens rest on: how each kind's registers are shown,
 * the frames the controls send, the set-temperature limits, and the error paths (offline, reset,
 * other codes, bad CRC).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlAcRulesTest {

    /**
     * Replaced before each test. Tests flip its fields to force errors, read sent for the frames,
     * and read onMain to see whether any device call ran on the main thread.
     */
    private TestSupport.Faulty sdk;

    @Before
    public void setUp() {
        TestSupport.freshWorld();
        // A new instance for each test, so error switches and recorded frames never carry over
        // from the test before.
        sdk = new TestSupport.Faulty();
        MyApplication.mBlNetwork = sdk;
    }

    @Test
    public void acDecodesModeLimitsScheduleValveAndLock() {
        writeRegister(AC, 0, 0x1001);   // locked, on, valve closed
        writeRegister(AC, 1, 0x0302);   // heat, middle speed
        // High byte 0x1a is room 26 and low byte 0x05 is set 5.
        writeRegister(AC, 2, 0x1a05);   // room 26, set 5: below the heat pair's lower limit 10
        writeRegister(AC, 10, 0x071e);  // first on-time 7:30 not active
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");
        // Opening with set 5 raises a dialog that names the set value 5 and the heat pair's lower
        // limit 10.
        assertEquals(ac.getString(R.string.remind_sv) + 5 + ac.getString(R.string.remind_sv_svlerror) + 10
                + ac.getString(R.string.remind_sv_degree) + ac.getString(R.string.remind_reset), message());
        assertEquals(R.drawable.heat, image(ac, R.id.img_mode));
        assertEquals(R.drawable.middle_wind, image(ac, R.id.img_speed));
        assertEquals(R.drawable.on, image(ac, R.id.img_lock));
        assertEquals(View.GONE, ac.findViewById(R.id.img_valve).getVisibility());
        assertEquals("7:30", text(ac, R.id.txt_period_time1));
        // The inactive first on-time is dimmed, while the second stays fully opaque.
        assertEquals(0.234375f, ac.findViewById(R.id.txt_period_time1).getAlpha(), 0);
        assertEquals(1f, ac.findViewById(R.id.txt_period_time2).getAlpha(), 0);

        // 0x18 is 24. The dial runs from 10 to 30, so its max is 30 - 10 = 20 and its progress is
        // 24 - 10 = 14.
        writeRegister(AC, 2, 0x1a18);   // set 24 within 10..30: the dial runs over 20 degrees
        click(ac, R.id.btn_refresh);
        SeekArcAC dial = ac.findViewById(R.id.myArcView);
        // Refresh reads on a worker, so this polls until the new set value reaches the text.
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("24"));
        assertEquals(20, dial.getMax());
        assertEquals(14, dial.getProgress());
    }

    @Test
    public void acSetTemperatureSendsOneValidFrameAndStopsAtTheLimits() {
        writeRegister(AC, 2, 0x1a1e);   // set 30 = upper limit of the cool pair 16..30
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");
        // Cleared after opening, so sent.get(0) is the frame from the plus click and not the
        // opening read.
        sdk.sent.clear();
        click(ac, R.id.img_temp_add);
        waitUntil(() -> !sdk.sent.isEmpty());
        String frame = sdk.sent.get(0);
        // Slave 01, function 06 (write single register), register 0002, value 0x001e = 30. At the
        // upper limit, plus sends 30 again rather than 31.
        assertEquals("01060002001e", frame.substring(0, 12));
        // 16 hex digits are 8 bytes: the six above plus two CRC bytes.
        assertEquals(16, frame.length());
        int crc = Controller.crc16(new byte[] {1, 6, 0, 2, 0, 0x1e}, 6);
        // The CRC over those six bytes goes out low byte first, the Modbus RTU order.
        assertEquals(String.format("%02x%02x", crc & 0xff, crc >> 8), frame.substring(12));
        // The second frame is the re-read after the write. Both the register and the text stay at
        // 30.
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("30") && sdk.sent.size() >= 2);
        assertEquals(30, reg(AC, 2));

        writeRegister(AC, 2, 0x1a10);   // set 16 = lower limit
        click(ac, R.id.btn_refresh);
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("16"));
        sdk.sent.clear();
        click(ac, R.id.img_temp_sub);
        waitUntil(() -> sdk.sent.size() >= 2 && text(ac, R.id.txt_set_temp).equals("16"));
        // At the lower limit, minus sends 0x0010 = 16, not 15.
        assertEquals("010600020010", sdk.sent.get(0).substring(0, 12));
        assertEquals(16, reg(AC, 2));
    }

    @Test
    public void acErrorPathsAsTheScreenShowsThem() {
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");
        // Replies now fail the CRC check. A write shows the set-value failure toast and a read
        // shows the query failure dialog.
        sdk.badCrc = true;
        click(ac, R.id.img_temp_add);
        waitUntil(() -> ac.getString(R.string.control_device_sv_fail).equals(ShadowToast.getTextOfLatestToast()));
        click(ac, R.id.btn_refresh);
        waitUntil(() -> ac.getString(R.string.control_device_query_fail).equals(message()));
        sdk.badCrc = false;

        // Offline shows in the set-temperature text, disables the mode row and raises a refresh
        // toast. A power click then fails with its own toast.
        World.current().find(AC).status = "offline";
        click(ac, R.id.btn_refresh);
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("Offline"));
        assertFalse(ac.findViewById(R.id.ll_mode).isEnabled());
        assertEquals(ac.getString(R.string.control_device_refresh_fail), ShadowToast.getTextOfLatestToast());
        click(ac, R.id.ll_power);
        waitUntil(() -> ac.getString(R.string.control_device_poweron_fail).equals(ShadowToast.getTextOfLatestToast()));

        World.current().find(AC).status = "online";
        // Code -7 shows Reset in place of the set value and -4 shows its own error dialog.
        // Clearing the code brings back the reading 25.
        sdk.code = -7;
        click(ac, R.id.btn_refresh);
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("Reset"));
        sdk.code = -4;
        click(ac, R.id.btn_refresh);
        waitUntil(() -> ac.getString(R.string.probe_list_code_error_4).equals(message()));
        sdk.code = null;
        click(ac, R.id.btn_refresh);
        waitUntil(() -> text(ac, R.id.txt_set_temp).equals("25"));
    }

    @Test
    public void acAsksTheDeviceOffTheMainThread() {
        // The device is marked added and offline before opening, so the opening read sees an
        // offline device.
        World.current().added.add(AC);   // added to the SDK, as the home screen does
        World.current().find(AC).status = "offline";
        Activity off = open(ControlDeviceAC.class, AC, "Office AC");
        // The opening read ran off the main thread even though the device is offline.
        assertFalse(sdk.onMain);
        assertEquals("Offline", text(off, R.id.txt_set_temp));
        assertFalse(off.findViewById(R.id.ll_mode).isEnabled());

        World.current().find(AC).status = "online";
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");
        click(ac, R.id.ll_speed);
        // Picks item 1 of the speed sheet. The low byte of register 1 becomes 1 and the image
        // turns to mini_wind.
        sheet(1);
        waitUntil(() -> (reg(AC, 1) & 0xff) == 1 && image(ac, R.id.img_speed) == R.drawable.mini_wind);
        // Waits for every worker of the screen before checking onMain, so a late call is counted
        // too.
        TestSupport.settle(ControlDeviceAC.class);
        assertFalse(sdk.onMain);
    }

    @Test
    public void acSetTemperatureWithPowerOffSendsTheDialValue() {
        Activity ac = open(ControlDeviceAC.class, AC, "Office AC");   // set 24
        // Limits the -4 code to READ22 frames, so the power write at the next click still lands.
        sdk.only = TestSupport.READ22;   // the re-read after the power write fails: the controls stay enabled
        sdk.code = -4;
        click(ac, R.id.ll_power);
        // Register 0 drops to 0x0000, which is power off.
        waitUntil(() -> reg(AC, 0) == 0x0000);
        TestSupport.settle(ControlDeviceAC.class);   // the failed re-read sent too
        sdk.sent.clear();
        click(ac, R.id.img_temp_sub);
        waitUntil(() -> !sdk.sent.isEmpty());
        // With power off, minus still starts from the dial value 24 and sends 0x0017 = 23.
        assertEquals("010600020017", sdk.sent.get(0).substring(0, 12));
        assertEquals(23, reg(AC, 2));
    }

    @Test
    public void freshAirReadsOffTheMainThread() {
        Activity fa = open(ControlDeviceFreshAir.class, FRESH_AIR, "Fresh air");
        // The fresh-air screen's opening read ran off the main thread.
        assertFalse(sdk.onMain);
        click(fa, R.id.ll_speed);   // low, middle, high, auto
        sheet(1);
        // Item 1 writes 1 into the low byte of register 1 and selects the mini-wind image.
        waitUntil(() -> (reg(FRESH_AIR, 1) & 0xff) == 1 && image(fa, R.id.img_speed) == R.drawable.control_miniwind_selector);
        TestSupport.settle(ControlDeviceFreshAir.class);
        assertFalse(sdk.onMain);
    }

    @Test
    public void freshAirDecodesFanTypeAirQualityAndWeekendTimers() {
        writeRegister(FRESH_AIR, 0, 0x0015);   // air quality byte 0
        writeRegister(FRESH_AIR, 4, 0x2c00);   // fan type 0: no middle speed
        writeRegister(FRESH_AIR, 7, 0x0101);   // timers: weekend set on Sat / Sun, on
        writeRegister(FRESH_AIR, 9, 0x0006);   // Saturday
        Activity fa = open(ControlDeviceFreshAir.class, FRESH_AIR, "Fresh air");
        // Air-quality byte 0 makes the row INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, fa.findViewById(R.id.ll_airQulity).getVisibility());
        // Register 9 value 6 shows as Sat.
        assertEquals("Sat", text(fa, R.id.txt_week));
        // weekend timer 2 is off, workday timer 2 on
        assertEquals(100, fa.<ImageView>findViewById(R.id.img_timer2).getImageAlpha());
        // Image alpha 100 marks a timer off and 255 marks one on.
        assertEquals(255, fa.<ImageView>findViewById(R.id.img_timer1).getImageAlpha());

        click(fa, R.id.ll_speed);   // low, high, auto
        sheet(2);
        // With no middle speed, item 2 is high. Register 1 becomes 0x0103 and the big-wind image
        // shows.
        waitUntil(() -> reg(FRESH_AIR, 1) == 0x0103 && image(fa, R.id.img_speed) == R.drawable.control_bigwind_selector);
    }

    @Test
    public void freshAirErrorPathsAsTheScreenShowsThem() {
        Activity fa = open(ControlDeviceFreshAir.class, FRESH_AIR, "Fresh air");
        // Offline shows in the room-temperature text rather than the set value, and disables the
        // fan-mode row.
        World.current().find(FRESH_AIR).status = "offline";
        click(fa, R.id.refresh);
        waitUntil(() -> text(fa, R.id.txt_roomTemp).equals("Offline"));
        assertFalse(fa.findViewById(R.id.ll_fanMode).isEnabled());
        click(fa, R.id.ll_power);
        waitUntil(() -> fa.getString(R.string.control_device_poweron_fail).equals(ShadowToast.getTextOfLatestToast()));

        World.current().find(FRESH_AIR).status = "online";
        // This follows the same code sequence as the AC screen but with -5 and its own dialog.
        // After the bad CRC is cleared, a good read shows 22.0°C with the degree sign.
        sdk.code = -7;
        click(fa, R.id.refresh);
        waitUntil(() -> text(fa, R.id.txt_roomTemp).equals("Reset"));
        sdk.code = -5;
        click(fa, R.id.refresh);
        waitUntil(() -> fa.getString(R.string.probe_list_code_error_5).equals(message()));
        sdk.code = null;
        sdk.badCrc = true;
        click(fa, R.id.refresh);
        waitUntil(() -> fa.getString(R.string.control_device_query_fail).equals(message()));
        sdk.badCrc = false;
        click(fa, R.id.refresh);
        waitUntil(() -> text(fa, R.id.txt_roomTemp).equals("22.0\u00b0C"));
    }
}
