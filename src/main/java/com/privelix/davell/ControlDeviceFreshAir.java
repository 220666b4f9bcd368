/*
 * Drives the control screen for one fresh-air unit. The screen reads a block of Modbus holding
 * registers through openSdkPackaging.passThrough, decodes it into fields, and writes one register
 * whenever the user changes a setting. Each device call runs on a worker thread, builds or checks
 * the CRC, and posts a message code to myHandler or myHandler2, whose handlers update the views on
 * the main thread. MyApplication.ret holds the register reply and is shared with the rest of the
 * app: a successful write patches its bytes in place, and the next Refresh overwrites them before
 * initView decodes them again. ActionSheetSelect flags choose which option each selection sheet
 * highlights, and TimeScheduleFreshAir receives the timer switches for the schedule screen.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.ActionSheetSelect;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeScheduleFreshAir;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.view.Dialog.ActionSheetDialog;
import com.privelix.davell.view.Dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.privelix.davell.view.Dialog.ActionSheetDialog.SheetItemColor;
import com.privelix.davell.view.OnCallbackInterface;

import java.util.Calendar;

/**
 * Implements OnCallbackInterface so that a device picker can switch this screen to another entry
 * of MyApplication.DeviceList through callRefresh.
 */
public class ControlDeviceFreshAir extends Activity implements OnCallbackInterface {
    /**
     * Each read or write thread posts this code first, so the progress bar shows and the refresh
     * button hides for as long as the device call is in flight.
     */
    final int progress_msg = 0x1111;
    // Values decoded from the device registers
    private static int pv;
    private static int controlMode;
    private static int fanType;
    private static int adjHigh;
    private static int adjLow;
    /**
     * Signed 16-bit value that initView builds from ret[13] (high) and ret[14] (low). Values above
     * 32767 are turned negative.
     */
    private static int adj;
    private long fanFilterTimeHigh;
    private static int fanFilterTimeLow;
    /**
     * Filter time in hours, taken from ret[15] and ret[16], which is the register clearFilterTimer
     * writes to zero.
     */
    private long fanFilterTime;
    /**
     * Raw ret[17]. It selects which timer set disp_time_schedule shows, and the timer switch
     * resends it unchanged as the high byte of register 7.
     */
    private static int loopMode;
    /**
     * Raw ret[18]. The timer-switch click writes its opposite, so the device receives 1 when this
     * is 0 and 0 otherwise.
     */
    private static int loopEnable;
    private static int hour;
    private static int minute;
    private static int second;
    private static int week;
    /**
     * Each timer hour is stored unsigned with the enable flag still in bit 7. The shown hour
     * therefore includes it, for example 0x88 reads as 136.
     */
    private static int workdayTimerHour1;
    private static int workdayTimerMinute1;
    private static int workdayTimerHour2;
    private static int workdayTimerMinute2;
    private static int workdayTimerHour3;
    private static int workdayTimerMinute3;
    private static int workdayTimerHour4;
    private static int workdayTimerMinute4;
    private static int weekendTimerHour1;
    private static int weekendTimerMinute1;
    private static int weekendTimerHour2;
    private static int weekendTimerMinute2;
    private static int weekendTimerHour3;
    private static int weekendTimerMinute3;
    private static int weekendTimerHour4;
    private static int weekendTimerMinute4;
    private static int workdayTimer1Enable;
    private static int workdayTimer2Enable;
    private static int workdayTimer3Enable;
    private static int workdayTimer4Enable;
    private static int weekendTimer1Enable;
    private static int weekendTimer2Enable;
    private static int weekendTimer3Enable;
    private static int weekendTimer4Enable;
    /**
     * MAC that every passThrough call in this class targets. It is copied from MyApplication in
     * onCreate and replaced in callRefresh before Query runs.
     */
    public static String selectDeviceMac;

    private ImageView img_setting, img_timerOnOff, img_timer1, img_timer2, img_timer3, img_timer4;
    private ImageView img_power, img_speed, img_fanMode, img_time, img_fanLoopMode, img_fanFilter;
    private TextView txt_power, txt_speed, txt_setting, txt_time, txt_week, txt_roomTemp, txt_airQulity;
    private TextView txt_fanFilterTimeValue1, txt_fanFilterTimeValue2, txt_fanRunningTimeValue;
    private LinearLayout ll_power, ll_speed, ll_time, ll_fanMode, ll_fanLoopMode, ll_fanFilter;
    private LinearLayout ll_timerOnOff, ll_time_schedule, ll_set_temp, ll_airQulity, ll_fanRunningTime;
    private LinearLayout ll_clearFilterTime, ll_misc, ll_setting;
    private RelativeLayout mFinish, mRefresh;

    private ProgressBar progressbar;
    private TextView mTitle;
    /**
     * Bit 0 of ret[4], so always 0 or 1. Power clicks test it to decide whether to write 1 or 0.
     */
    private static int powerState;
    private static int airQuality;
    /**
     * These running flags are masked but not shifted, so each holds 0 or its mask value (2, 4, 8,
     * 0x10, 0x20), not 0 or 1.
     */
    private static int lowFanRunning;
    private static int midFanRunning;
    private static int highFanRunning;
    private static int isFanRunning;
    private static int airFilterRunning;
    private static int fanSpeed;
    private static int fanLoopMode;
    /**
     * Raw ret[8]. writeFanLoopMode resends it as the low byte of register 2 so that changing the
     * loop mode leaves it as it was.
     */
    private static int startStopCycle;
    private static int airFilterEnable;
    private static int freezeEnable;
    /**
     * Holds 0 or 0x10, the masked bit of ret[10]. writeAirFilter tests it for non-zero rather than
     * for 1.
     */
    private static int isFanModeAirFilterExchange;
    /**
     * Built like fanFilterTime from ret[39] and ret[40]. initView compares it with fanRunningTime
     * to decide whether to show the filter reminder.
     */
    private static long filterWarningTime;
    private static int fanRunningTime;
    private static int hardwareVersion;
    private static int softWareVersion;

    /*************************************************************************************
     * Message codes handled by the UI handler
     */
    final int clearFilterTime_suc_msg = 0x0101;
    /**
     * Codes carry the feature in the high byte (0x01 filter clear, 0x02 power, 0x04 speed and so
     * on) and the outcome in the low byte. They only go to myHandler, so they do not clash with
     * the literal 257 to 260 (0x0101 to 0x0104) that myHandler2 handles.
     */
    final int clearFilterTime_fail_msg = 0x0102;

    final int power_on_msg = 0x0201;
    final int power_off_msg = 0x0202;
    final int power_fail_msg = 0x0203;
    final int loopEnable_on_msg = 0x0301;
    final int loopEnable_off_msg = 0x0302;
    final int loopEnable_fail_msg = 0x0303;

    final int mini_wind_msg = 0x0401;
    final int middle_wind_msg = 0x0402;
    final int big_wind_msg = 0x0403;
    final int auto_wind_msg = 0x0404;
    final int wind_fail_msg = 0x0405;

    /**
     * refresh_msg1 means a read passed its CRC and triggers initView. refresh_msg3 means a read
     * failed and shows a toast. The refresh_msg2 case does nothing.
     */
    final int refresh_msg1 = 0x0501;
    final int refresh_msg2 = 0x0502;
    final int refresh_msg3 = 0x0503;

    final int airFilter_on_msg = 0x0601;
    final int airFilter_off_msg = 0x0602;
    final int airFilter_fail_msg = 0x0603;

    final int loopMode_15min_msg = 0x0701;
    final int loopMode_20min_msg = 0x0702;
    final int loopMode_30min_msg = 0x0703;
    final int loopMode_always_msg = 0x0704;
    final int loopMode_fail_msg = 0x0705;

    final int mode_ventilation_msg = 0x0801;
    final int mode_energy_msg = 0x0802;
    final int mode_fail_msg = 0x0803;

    final int time_msg1 = 0x0901;
    final int time_msg2 = 0x0902;
    final int time_msg3 = 0x0903;

    /**
     * The activity itself, used as the parent of the AlertDialogs that the click listeners and
     * handlers build.
     */
    private Context mContext;
    /**
     * Index of the selected device in MyApplication.DeviceList, set by initDeviceListBtn. It stays
     * 0 when no entry matches.
     */
    private int intButtonIndex = 0;

    /**
     * Written by every worker thread after each passThrough. myHandler2 reads it later on the main
     * thread, so the text it picks reflects whichever call stored a value last.
     */
    private int errorCode = 0;
    /**
     * Reply bytes of the most recent write. Each write thread replaces the array with its own.
     */
    public byte[] ret;


    /**
     * Order matters: findView must fill the view fields before setListener attaches listeners to
     * them. The first device read comes from onResume, which runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity. The whole process is then
        // killed, so the screen never runs with restored state.
        if (savedInstanceState != null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.control_device_fresh_air_layout);
        mContext = ControlDeviceFreshAir.this;
        // Copies the app-wide selection into the static field that the passThrough calls read.
        selectDeviceMac = MyApplication.selectDeviceMac;

        // Looks up every view first, because initDeviceListBtn, setListener and all later handler
        // messages use these fields.
        findView();
        initDeviceListBtn();
        setListener();

    }


    @Override
    protected void onResume() {

        // Re-reads the device every time the screen comes back, including from the schedule and
        // advanced-settings screens, so their changes show. The read runs on a worker thread.
        refreshInBackground();

        super.onResume();
    }

    /** Starts Refresh on a worker thread, as the screen's reads and re-reads after a write need. */
    private void refreshInBackground() {
        new Thread() { public void run() { Refresh(); } }.start();
    }

    /**
     * Runs on a worker thread. It reads the register block, checks the CRC, and copies the payload
     * into MyApplication.ret. It then posts refresh_msg1 on success, or myHandler2 259/260 plus
     * refresh_msg3 on failure.
     */
    private void Refresh() {
        // Shows the progress bar before the blocking pass-through call starts.
        myHandler.sendEmptyMessage(progress_msg);
        // Modbus read of the device's holding registers
        JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");

        // Stored in the field so that myHandler2 can map a non-zero code to its error text.
        errorCode = result.get("code").getAsInt();
        if (errorCode == 0) {
            String ret_data = result.get("data").getAsString();

            // Two hex characters per byte: "0a" becomes 10 and "c4" becomes 0xC4. An odd trailing
            // character is dropped by the integer division.
            // A local array, so a write thread running at the same time keeps its own reply.
            byte[] ret = new byte[ret_data.length()/2];

            for(int i = 0; i< ret_data.length()/2; i++){
                ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
            }
            // The CRC is sent low byte first
            int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
            // Combines the last two reply bytes, high byte last. For example, a reply ending 0x34
            // 0x12 gives 0x1234, which must equal the CRC computed over every byte before them.
            int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

            // Only a reply whose CRC matches is copied. On a mismatch, MyApplication.ret keeps the
            // previous read and the screen is not redrawn.
            if(crc == iCheck_CRC){
                System.out.println("\u6821\u9a8c\u6b63\u786e");
                // Copies reply positions 3 to 46 to the same positions in MyApplication.ret and
                // skips the first three bytes (address, function and byte count in a Modbus
                // reply). On a shorter reply the first missing index throws, the break keeps the
                // bytes copied so far, and the rest remain from the previous read.
                for(int i=3;i<=46;i++){
                    try {
                        MyApplication.ret[i] = ret[i];
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Posts refresh_msg1 so initView decodes the new bytes on the main thread. The
                // return skips the failure toast below.
                myHandler.sendEmptyMessage(refresh_msg1);
                return;

            }else{
                System.out.println("\u8bbe\u5907\u67e5\u8be2\u5931\u8d25");
                // On this path errorCode is still 0, so message 259 falls through to the generic
                // query-failure text in myHandler2.
                myHandler2.sendEmptyMessage(259);
            }
        }else{
            System.out.println("\u8bbe\u5907\u67e5\u8be2\u5931\u8d25");
            // A non-zero code reaches 260, which maps -1 to -7 to their own texts. For -3 and -7
            // it redraws the screen in its disabled state.
            myHandler2.sendEmptyMessage(260);
        }
        // Both failure paths also post refresh_msg3, which hides the progress bar and shows a
        // refresh-failed toast in addition to myHandler2's dialog.
        myHandler.sendEmptyMessage(refresh_msg3);
    }

    /**
     * Binds the layout ids to fields. Every other method assumes these fields are non-null, so
     * this must run right after setContentView.
     */
    private void findView() {

        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.refresh);
        mTitle = (TextView) findViewById(R.id.title);
        progressbar = (ProgressBar) findViewById(R.id.progressBar1);
        ll_misc = (LinearLayout) findViewById(R.id.ll_misc);
        ll_set_temp = (LinearLayout) findViewById(R.id.ll_set_temp);
        ll_airQulity = (LinearLayout) findViewById(R.id.ll_airQulity);
        ll_fanRunningTime = (LinearLayout) findViewById(R.id.ll_fanRunningTime);
        ll_clearFilterTime = (LinearLayout) findViewById(R.id.ll_fanFilterTime);
        txt_fanFilterTimeValue1 = (TextView) findViewById(R.id.txt_fanFilterTimeValue1);
        txt_fanFilterTimeValue2 = (TextView) findViewById(R.id.txt_fanFilterTimeValue2);

        ll_time = (LinearLayout) findViewById(R.id.ll_time);
        img_time = (ImageView) findViewById(R.id.img_time);
        ll_power = (LinearLayout) findViewById(R.id.ll_power);
        img_power = (ImageView) findViewById(R.id.img_power);
        txt_power = (TextView) findViewById(R.id.txt_power);
        ll_speed = (LinearLayout) findViewById(R.id.ll_speed);
        img_speed = (ImageView) findViewById(R.id.img_speed);
        txt_speed = (TextView) findViewById(R.id.txt_speed);
        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        txt_setting = (TextView) findViewById(R.id.txt_setting);

        ll_time_schedule = (LinearLayout) findViewById(R.id.ll_time_schedule);
        ll_timerOnOff = (LinearLayout) findViewById(R.id.ll_timerOnOff);
        img_timerOnOff = (ImageView) findViewById(R.id.img_timerOnOff);
        img_timer1 = (ImageView) findViewById(R.id.img_timer1);
        img_timer2 = (ImageView) findViewById(R.id.img_timer2);
        img_timer3 = (ImageView) findViewById(R.id.img_timer3);
        img_timer4 = (ImageView) findViewById(R.id.img_timer4);
        ll_fanMode = (LinearLayout) findViewById(R.id.ll_fanMode);
        img_fanMode = (ImageView) findViewById(R.id.img_fanMode);
        ll_fanLoopMode = (LinearLayout) findViewById(R.id.ll_fanLoopMode);
        img_fanLoopMode = (ImageView) findViewById(R.id.img_fanLoopMode);
        ll_fanFilter = (LinearLayout) findViewById(R.id.ll_fanFilter);
        img_fanFilter = (ImageView) findViewById(R.id.img_fanFilter);
        img_time = (ImageView) findViewById(R.id.img_time);
        txt_time = (TextView) findViewById(R.id.txt_time);
        txt_week = (TextView) findViewById(R.id.txt_week);
        txt_airQulity = (TextView) findViewById(R.id.txt_airQulity);
        txt_roomTemp = (TextView) findViewById(R.id.txt_roomTemp);
        txt_fanRunningTimeValue = (TextView) findViewById(R.id.txt_fanRunningTimeValue);

    }

    /**
     * Must run on the main thread because it touches views. It decodes MyApplication.ret into the
     * static fields, then redraws every control and updates the ActionSheetSelect and
     * TimeScheduleFreshAir flags to match. It is called for refresh_msg1, for 258, and for the -3
     * and -7 error codes.
     */
    private void initView() {
        // Masked to 0 to 255 so the air-quality switch below sees values such as 4 rather than a
        // negative byte.
        airQuality = (MyApplication.ret[3] & 0xFF);
        // Register 0 low byte (ret[4]) is a bit field: bit 0 is power, and bits 1 to 5 are the
        // running flags below.
        powerState = MyApplication.ret[4] & 0x01;
        lowFanRunning = MyApplication.ret[4] & 0x02;
        midFanRunning = MyApplication.ret[4] & 0x04;
        highFanRunning = MyApplication.ret[4] & 0x08;
        isFanRunning = MyApplication.ret[4] & 0x10;
        airFilterRunning = MyApplication.ret[4] & 0x20;
        // Read as signed bytes without masking, so a byte of 0x80 or more becomes negative and
        // falls to the defaults of the switches below.
        controlMode = MyApplication.ret[5];
        fanSpeed = MyApplication.ret[6];
        // Only the low two bits are kept, so fanLoopMode is always 0 to 3.
        fanLoopMode = MyApplication.ret[7] & 0x03;
        startStopCycle = MyApplication.ret[8];
        airFilterEnable = MyApplication.ret[9];
        // Bit 0 and bit 4 of ret[10] are kept separately so that writeAirFilter can rebuild the
        // same low byte when it writes register 3.
        freezeEnable = MyApplication.ret[10] & 0x01;
        isFanModeAirFilterExchange = MyApplication.ret[10] & 0x10;
        pv = MyApplication.ret[11];
        fanType = MyApplication.ret[12];
        adjHigh = MyApplication.ret[13];
        adjLow = MyApplication.ret[14];
        // For example, adjHigh 0x01 and adjLow 0x2C give 256 + 44 = 300.
        adj = (adjHigh << 8) + adjLow;
        // Reinterprets the 16-bit value as signed. For example, 0xFF38 (65336) becomes -(65536 -
        // 65336) = -200.
        if (adj > 32767) {
            adj = -(65536 - adj);
        }
        fanFilterTimeHigh = MyApplication.ret[15];
        fanFilterTimeLow = MyApplication.ret[16];
        // Only the low byte is masked. For example, 0x01 and 0xF4 give 256 + 244 = 500 hours.
        fanFilterTime = (fanFilterTimeHigh << 8) + (fanFilterTimeLow & 0xFF);
        loopMode = MyApplication.ret[17];
        loopEnable = MyApplication.ret[18];
        hour = MyApplication.ret[19];
        minute = MyApplication.ret[20];
        second = MyApplication.ret[21];
        week = MyApplication.ret[22];
        // Hours are masked unsigned so that bit 7 survives as the enable flag tested below, while
        // minutes stay signed bytes.
        workdayTimerHour1 = MyApplication.ret[23] & 0xFF;
        workdayTimerMinute1 = MyApplication.ret[24];
        workdayTimerHour2 = MyApplication.ret[25] & 0xFF;
        workdayTimerMinute2 = MyApplication.ret[26];
        workdayTimerHour3 = MyApplication.ret[27] & 0xFF;
        workdayTimerMinute3 = MyApplication.ret[28];
        workdayTimerHour4 = MyApplication.ret[29] & 0xFF;
        workdayTimerMinute4 = MyApplication.ret[30];
        weekendTimerHour1 = MyApplication.ret[31] & 0xFF;
        weekendTimerMinute1 = MyApplication.ret[32];
        weekendTimerHour2 = MyApplication.ret[33] & 0xFF;
        weekendTimerMinute2 = MyApplication.ret[34];
        weekendTimerHour3 = MyApplication.ret[35] & 0xFF;
        weekendTimerMinute3 = MyApplication.ret[36];
        weekendTimerHour4 = MyApplication.ret[37] & 0xFF;
        weekendTimerMinute4 = MyApplication.ret[38];

        // The top bit of each timer hour byte is its enable flag
        workdayTimer1Enable = workdayTimerHour1 >> 7;
        // The hours were masked to 0 to 255, so shifting right by 7 leaves exactly 0 or 1. For
        // example, 0x88 gives 1 and 0x08 gives 0.
        workdayTimer2Enable = workdayTimerHour2 >> 7;
        workdayTimer3Enable = workdayTimerHour3 >> 7;
        workdayTimer4Enable = workdayTimerHour4 >> 7;
        weekendTimer1Enable = weekendTimerHour1 >> 7;
        weekendTimer2Enable = weekendTimerHour2 >> 7;
        weekendTimer3Enable = weekendTimerHour3 >> 7;
        weekendTimer4Enable = weekendTimerHour4 >> 7;

        // High byte shifted 8 plus the unsigned low byte. For example, 0x03 and 0xE8 give 768 +
        // 232 = 1000.
        filterWarningTime = ((long) MyApplication.ret[39] << 8) + (MyApplication.ret[40] & 0xFF);
        // Only the single byte at ret[42] is used, so the value shown is at most 127.
        fanRunningTime = MyApplication.ret[42];
        hardwareVersion = MyApplication.ret[46];
        softWareVersion = MyApplication.ret[47];

        // The progress bar is hidden here, not only in the handler, because the myHandler2 paths
        // call initView without hiding it afterward.
        progressbar.setVisibility(View.GONE);

        mTitle.setText(MyApplication.selectDeviceName);
        // The raw value counts half degrees. For example, pv 45 shows 22.5 and pv -10 shows -5.0.
        txt_roomTemp.setText(pv / 2.0f + getString(R.string.Centigrade));
        txt_fanFilterTimeValue1.setText(fanFilterTime + getString(R.string.hour));
        txt_fanFilterTimeValue2.setText(filterWarningTime + getString(R.string.hour));
        txt_fanRunningTimeValue.setText(fanRunningTime + getString(R.string.minute));

        // Checked on every decode, so the reminder dialog appears again after each refresh for as
        // long as the condition holds.
        if (fanRunningTime > filterWarningTime) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint)
                    .setMessage("\u8bf7\u60a8\u66f4\u6362\u6ee4\u7f51\uff0c\u8c22\u8c22\uff01");
            builder.setPositiveButton(getString(R.string.yes), null);
            builder.create().show();
        }
        // Pads only the minute. For example, hour 9 and minute 5 display as "9:05", and hour 14
        // and minute 30 as "14:30".
        if (minute < 10) {
            txt_time.setText(hour + ":0" + minute);

        } else {
            txt_time.setText(hour + ":" + minute);

        }
        // Device weekdays run 1 for Monday to 7 for Sunday, matching what writeSecondAndWeek
        // sends. Any other value leaves the previous text.
        switch (week) {
            case 1:
                txt_week.setText(R.string.week_mon);
                break;
            case 2:
                txt_week.setText(R.string.week_tue);
                break;
            case 3:
                txt_week.setText(R.string.week_wed);
                break;
            case 4:
                txt_week.setText(R.string.week_thu);
                break;
            case 5:
                txt_week.setText(R.string.week_fri);
                break;
            case 6:
                txt_week.setText(R.string.week_sat);
                break;
            case 7:
                txt_week.setText(R.string.week_sun);
                break;
        }

        // Besides the icon, the ActionSheetSelect flags set here make the ll_fanMode sheet show
        // the current mode in red the next time it opens. Unknown modes are treated as mode 1.
        switch (controlMode) {
            case 1:
                img_fanMode.setImageResource(R.drawable.control_ventilationmode_selector);
                ActionSheetSelect.setFanMode1(true);
                ActionSheetSelect.setFanMode2(false);
                break;
            case 2:
                img_fanMode.setImageResource(R.drawable.control_energymode_selector);
                ActionSheetSelect.setFanMode2(true);
                ActionSheetSelect.setFanMode1(false);
                break;
            default:
                img_fanMode.setImageResource(R.drawable.control_ventilationmode_selector);
                ActionSheetSelect.setFanMode1(true);
                ActionSheetSelect.setFanMode2(false);
                break;
        }
        // The four flags are set so that exactly one loop-mode item is highlighted in the
        // ll_fanLoopMode sheet.
        switch (fanLoopMode) {
            case 0:
                img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                ActionSheetSelect.setFanLoopMode1(true);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 1:
                img_fanLoopMode.setImageResource(R.drawable.control_open20minutes_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(true);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 2:
                img_fanLoopMode.setImageResource(R.drawable.control_open30minutes_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(true);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 3:
                img_fanLoopMode.setImageResource(R.drawable.control_ison_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(true);
                break;
            default:
                img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                ActionSheetSelect.setFanLoopMode1(true);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
        }
        // Alpha 100 greys the icon while alpha 255 shows it fully. Any value other than 0 is drawn
        // and flagged like 1.
        switch (airFilterEnable) {
            case 0:
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(100);
                ActionSheetSelect.setFanFilter1(false);
                ActionSheetSelect.setFanFilter2(true);
                break;
            case 1:
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(255);
                ActionSheetSelect.setFanFilter1(true);
                ActionSheetSelect.setFanFilter2(false);
                break;
            default:
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(255);
                ActionSheetSelect.setFanFilter1(true);
                ActionSheetSelect.setFanFilter2(false);
                break;
        }
        // This dims the timer switch icon the same way disp_time_schedule does for 0 and 1. Here
        // any non-zero value counts as on.
        if (loopEnable == 0) {
            img_timerOnOff.setColorFilter(0);
            img_timerOnOff.setAlpha(100);

        } else {

            img_timerOnOff.setColorFilter(0);
            img_timerOnOff.setAlpha(255);
        }
        // Fan speeds outside 1 to 4 leave the icon, the label and the speed flags as they were
        // before.
        switch (fanSpeed) {
            case 1:
                img_speed.setImageResource(R.drawable.control_miniwind_selector);
                txt_speed.setText("\u4f4e\u98ce");
                ActionSheetSelect.setFanSpeed1(true);
                ActionSheetSelect.setFanSpeed2(false);
                ActionSheetSelect.setFanSpeed3(false);
                ActionSheetSelect.setFanSpeed4(false);
                break;
            case 2:
                img_speed.setImageResource(R.drawable.control_middlewind_selector);
                txt_speed.setText("\u4e2d\u98ce");
                ActionSheetSelect.setFanSpeed1(false);
                ActionSheetSelect.setFanSpeed2(true);
                ActionSheetSelect.setFanSpeed3(false);
                ActionSheetSelect.setFanSpeed4(false);
                break;
            case 3:
                img_speed.setImageResource(R.drawable.control_bigwind_selector);
                txt_speed.setText("\u9ad8\u98ce");
                ActionSheetSelect.setFanSpeed1(false);
                ActionSheetSelect.setFanSpeed2(false);
                ActionSheetSelect.setFanSpeed3(true);
                ActionSheetSelect.setFanSpeed4(false);
                break;
            case 4:
                img_speed.setImageResource(R.drawable.control_autowind_selector);
                txt_speed.setText("\u81ea\u52a8\u98ce");
                ActionSheetSelect.setFanSpeed1(false);
                ActionSheetSelect.setFanSpeed2(false);
                ActionSheetSelect.setFanSpeed3(false);
                ActionSheetSelect.setFanSpeed4(true);
                break;
        }
        // Runs after loopEnable is drawn above, so for values 0 and 1 the same alpha is applied
        // again and the result is the same.
        disp_time_schedule();
        // A device that reports power off is drawn disabled with the close text in the
        // room-temperature slot. disable leaves ll_power clickable, so the unit can still be
        // switched back on.
        if (powerState == 0) {

            disable(R.string.close);
            img_power.setColorFilter(0);
            img_power.setAlpha(100);
        } else {
            enable();
            img_power.setColorFilter(0);
            img_power.setAlpha(255);

        }
        // Levels 1 to 4 map to the four labels, and any other value shows the first label.
        String tag = null;
        switch (airQuality) {
            case 1:
                tag = getString(R.string.great);
                break;
            case 2:
                tag = getString(R.string.good);
                break;
            case 3:
                tag = getString(R.string.average);
                break;
            case 4:
                tag = getString(R.string.bad);
                break;
            default:
                tag = getString(R.string.great);
                break;
        }
        txt_airQulity.setText(tag);
        // This must come after enable(), which makes these two rows visible. When ret[3] is 0 they
        // are hidden again regardless of power state.
        if (MyApplication.ret[3] == 0) {
            ll_set_temp.setVisibility(View.INVISIBLE);
            ll_airQulity.setVisibility(View.INVISIBLE);
        } else {
            ll_set_temp.setVisibility(View.VISIBLE);
            ll_airQulity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses which timer set the four shared icons img_timer1 to img_timer4 show today. The
     * switches for all eight timers are always passed to TimeScheduleFreshAir, while the icon
     * alpha comes only from the chosen set.
     */
    private void disp_time_schedule() {
        boolean monTurn = false;
        boolean tueTurn = false;
        boolean wedTurn = false;
        boolean thuTurn = false;
        boolean friTurn = false;
        boolean sunTurn = false;
        boolean monToFriTurn = false;
        boolean satToSunTurn = false;
        // Values other than 0 and 1 leave the TimeScheduleFreshAir switch unchanged.
        switch (loopEnable) {
            case 0:
                TimeScheduleFreshAir.setSwitch(false);
                img_timerOnOff.setColorFilter(0);
                img_timerOnOff.setAlpha(100);
                break;
            case 1:
                TimeScheduleFreshAir.setSwitch(true);
                img_timerOnOff.setColorFilter(0);
                img_timerOnOff.setAlpha(255);
                break;

        }
        // Decide whether the workday or the weekend timers are shown today
        switch (loopMode) {
            // Mode 0 always shows the workday timers, and mode 3 does the same through the per-day
            // flags. Values outside 0 to 3 set no flag, so the icons keep their previous alpha.
            case 0:
                monToFriTurn = true;
                break;
            case 1:
                // Mode 1 splits by day. For example, week 6 or 7 selects the weekend timers and
                // week 3 selects the workday timers.
                if (week == 6 || week == 7) {
                    satToSunTurn = true;

                } else {
                    monToFriTurn = true;
                }
                break;
            case 2:
                // Mode 2 uses the weekend timers only on Sunday (7) and the workday timers on
                // every other day.
                if (week == 7) {
                    sunTurn = true;
                } else {
                    monTurn = true;
                    tueTurn = true;
                    wedTurn = true;
                    thuTurn = true;
                    friTurn = true;
                }
                break;
            case 3:
                monTurn = true;
                tueTurn = true;
                wedTurn = true;
                thuTurn = true;
                friTurn = true;
                break;
        }
        // tueTurn to friTurn are only ever set together with monTurn, so each workday condition is
        // true exactly when monToFriTurn or monTurn is set.
        switch (workdayTimer1Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen1(false);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen1(true);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(255);
                }
                break;
        }
        switch (workdayTimer2Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen2(false);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen2(true);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(255);
                }
                break;
        }
        switch (workdayTimer3Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen3(false);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen3(true);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(255);
                }
                break;
        }
        switch (workdayTimer4Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen4(false);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen4(true);
                if(monToFriTurn || monTurn || tueTurn || wedTurn || thuTurn|| friTurn){
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(255);
                }
                break;
        }
        // Weekend timers
        switch (weekendTimer1Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen5(false);
                // The weekend icons are drawn only when satToSunTurn or sunTurn is set. Otherwise
                // only TimeScheduleFreshAir.setOpen5 to setOpen8 change.
                if(satToSunTurn || sunTurn){
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen5(true);
                if(satToSunTurn || sunTurn){
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer2Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen6(false);
                if(satToSunTurn || sunTurn){
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen6(true);
                if(satToSunTurn || sunTurn){
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer3Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen7(false);
                if(satToSunTurn || sunTurn){
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen7(true);
                if(satToSunTurn || sunTurn){
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer4Enable) {
            case 0:
                TimeScheduleFreshAir.setOpen8(false);
                if(satToSunTurn || sunTurn){
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(100);
                }
                break;
            case 1:
                TimeScheduleFreshAir.setOpen8(true);
                if(satToSunTurn || sunTurn){
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(255);
                }
                break;
        }
    }

    /**
     * Attaches every click and long-click handler. Writes run on their own worker thread, while
     * the selection sheets only pick a value and call one of the write helpers below.
     */
    public void setListener() {

        //-----------------------------------
        mFinish.setOnClickListener(new View.OnClickListener() {
            // Closes this screen without touching the device.
            public void onClick(View v) {
                ControlDeviceFreshAir.this.finish();
            }
        });
        //-----------------------------------
        // Refresh
        //-----------------------------------
        mRefresh.setOnClickListener(new View.OnClickListener() {
            // Does the same as refreshInBackground: a manual re-read on a worker thread.
            public void onClick(View v) {
                new Thread() {
                    public void run() {

                        Refresh();

                    }
                }.start();
            }
        });
        //-----------------------------------
        // Clear the filter time
        //-----------------------------------
        ll_clearFilterTime.setOnClickListener(new LinearLayout.OnClickListener() {
            // Asks for confirmation first. Only the positive button calls clearFilterTimer, and
            // the negative button just closes the dialog.
            public void onClick(View v) {
                System.out.println("\u6e05\u7a7a\u6ee4\u7f51\u65f6\u95f4\u6309\u4e0b");
                new AlertDialog.Builder(mContext).setTitle(R.string.hint)
                        .setMessage(getString(R.string.control_device_clear_filter_suc)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        clearFilterTimer();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create().show();

            }

        });
        //-----------------------------------
        // Clock synchronisation
        ll_time.setOnClickListener(new LinearLayout.OnClickListener() {
            // Synchronises the device clock in two writes. This thread writes hour and minute to
            // register 8, and on success writeSecondAndWeek writes second and weekday to register
            // 9.
            public void onClick(View v) {
                System.out.println("\u65f6\u949f\u540c\u6b65\u6309\u4e0b");
                //-----------------------------------
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(progress_msg);
                        // Write frame: address 0x01, function 0x06 (Modbus write single register),
                        // register 0x0008, value bytes 4 and 5, then the CRC low byte first.
                        byte[] write_bytes = new byte[8];

                        write_bytes[0] = (byte) 0x01;
                        write_bytes[1] = (byte) 0x06;
                        write_bytes[2] = (byte) 0x00;
                        write_bytes[3] = (byte) 0x08;

                        // Time.setToNow gives the phone's local time. Year, month and day are only
                        // logged, and hour and minute are written.
                        Time t=new Time();
                        t.setToNow();
                        int year = t.year;
                        int month = t.month;
                        int date = t.monthDay;
                        int hour = t.hour; 							// 0-23
                        int minute = t.minute;
                        int second = t.second;
                        String strDate = year + "\u5e74 "+ (month+1) + "\u6708 "+ date + "\u65e5 "+ hour + "h "+ minute + "m "+ second  ;

                        System.out.println("msg:"+ strDate);
                        Calendar calendar=Calendar.getInstance();
                        int week=calendar.get(Calendar.DAY_OF_WEEK);
                        write_bytes[4] = (byte) hour;
                        write_bytes[5] = (byte) minute;
                        // The CRC covers the first six bytes and is computed again for the high
                        // byte. Low byte first matches how the reply CRC is read back.
                        write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                        write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                        String msg = "";
                        // Hex-encodes the frame two characters per byte. toHexString(6) gives "6",
                        // which is padded to "06", and 0xC4 gives "c4", so the eight bytes always
                        // become sixteen characters.
                        for(int i = 0; i<write_bytes.length; i++){
                            int temp = write_bytes[i]&0xff;
                            String tempHex = Integer.toHexString(temp);
                            if (tempHex.length()==1){
                                msg += "0";
                            }
                            msg += tempHex ;
                        }
                        JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                        errorCode = result.get("code").getAsInt();


                        if (errorCode == 0) {
                            System.out.println("\u65f6\u949f\u540c\u6b65\u6210\u529f");
                            String ret_data = result.get("data").getAsString();

                            // Replaces the shared ret field with this reply. Another write thread
                            // running at the same time may replace it again.
                            ret = new byte[ret_data.length()/2];

                            for(int i = 0; i< ret_data.length()/2; i++){
                                ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                            }
                            int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                            int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                            if(crc == iCheck_CRC){
                                System.out.println("\u65f6\u949f\u540c\u6b65,\u6821\u9a8c\u6b63\u786e");
                                // Mirrors register 8 into its reply position. Register n sits at
                                // MyApplication.ret[3 + 2n] (high byte) and [4 + 2n] (low byte),
                                // so register 8 maps to 19 and 20.
                                MyApplication.ret[19] = write_bytes[4];
                                MyApplication.ret[20] = write_bytes[5];
                                // writeSecondAndWeek starts its own thread and returns at once, so
                                // the Refresh started below may read the device before the
                                // register 9 write completes.
                                writeSecondAndWeek();
                                // time_msg1 draws the static hour, minute and week from the last
                                // decode, not the values just written. Those arrive with the
                                // refresh that follows.
                                myHandler.sendEmptyMessage(time_msg1);
                                new Thread(){
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            }
                            System.out.println("\u65f6\u949f\u540c\u6b65,\u6821\u9a8c\u5931\u8d25");
                        }
                        System.out.println("\u65f6\u949f\u540c\u6b65\u5931\u8d25");
                        // Reached for a non-zero code and for a CRC mismatch alike, and both get
                        // the same time-sync failure toast.
                        myHandler.sendEmptyMessage(time_msg3);
                    };
                }.start();

            }
        });
        //-----------------------------------
        // Control mode
        //-----------------------------------
        ll_fanMode.setOnClickListener(new LinearLayout.OnClickListener() {
            // The item whose ActionSheetSelect flag is set is drawn red, so the sheet highlights
            // the mode that initView last decoded.
            public void onClick(View v) {
                System.out.println("\u63a7\u5236\u6a21\u5f0f\u6309\u4e0b");
                SheetItemColor red1 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanMode1_select) {
                    red1 = SheetItemColor.Red;
                }
                SheetItemColor red2 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanMode2_select) {
                    red2 = SheetItemColor.Red;
                }
                new ActionSheetDialog(ControlDeviceFreshAir.this).builder().setCancelable(true)
                        .setCanceledOnTouchOutside(true).setTitle("\u63a7\u5236\u6a21\u5f0f")
                        .addSheetItem("\u901a\u98ce\u6a21\u5f0f", red1, new OnSheetItemClickListener() {

                            @Override
                            public void onClick(int which) {
                                // Passes the sheet's item index straight through. writeControlMode
                                // only updates state and posts a message for 1 or 2, so any other
                                // index leaves the progress bar showing after a successful write.
                                writeControlMode(which);
                                // The flags change right away, before the write finishes, and
                                // initView sets them again from the device after the next
                                // successful read.
                                ActionSheetSelect.setFanMode1(true);
                                ActionSheetSelect.setFanMode2(false);
                            }
                        }).addSheetItem("\u8282\u80fd\u6a21\u5f0f", red2, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        writeControlMode(which);
                        ActionSheetSelect.setFanMode2(true);
                        ActionSheetSelect.setFanMode1(false);
                    }
                }).show();
            }
        });
        //-----------------------------------
        // Fan on period
        //-----------------------------------
        ll_fanLoopMode.setOnClickListener(new LinearLayout.OnClickListener() {
            // Items map to explicit codes 0 to 3, the same values initView reads back from the low
            // two bits of ret[7].
            public void onClick(View v) {
                System.out.println("\u98ce\u673a\u5f00\u5468\u671f\u6309\u4e0b");
                SheetItemColor red3 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanLoopMode1_select) {
                    red3 = SheetItemColor.Red;
                }
                SheetItemColor red4 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanLoopMode2_select) {
                    red4 = SheetItemColor.Red;
                }
                SheetItemColor red5 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanLoopMode3_select) {
                    red5 = SheetItemColor.Red;
                }
                SheetItemColor red6 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanLoopMode4_select) {
                    red6 = SheetItemColor.Red;
                }
                new ActionSheetDialog(ControlDeviceFreshAir.this).builder().setCancelable(true)
                        .setCanceledOnTouchOutside(true).setTitle("\u98ce\u673a\u5f00\u5468\u671f")
                        .addSheetItem("15\u5206\u949f", red3, new OnSheetItemClickListener() {

                            @Override
                            public void onClick(int which) {
                                // Each choice writes its code and moves the highlight to that item
                                // at once. A later successful refresh makes the flags match the
                                // device again.
                                writeFanLoopMode(0);
                                ActionSheetSelect.setFanLoopMode1(true);
                                ActionSheetSelect.setFanLoopMode2(false);
                                ActionSheetSelect.setFanLoopMode3(false);
                                ActionSheetSelect.setFanLoopMode4(false);
                            }
                        }).addSheetItem("20\u5206\u949f", red4, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(1);
                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(true);
                        ActionSheetSelect.setFanLoopMode3(false);
                        ActionSheetSelect.setFanLoopMode4(false);
                    }
                }).addSheetItem("30\u5206\u949f", red5, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(2);
                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(false);
                        ActionSheetSelect.setFanLoopMode3(true);
                        ActionSheetSelect.setFanLoopMode4(false);
                    }
                }).addSheetItem("\u5e38\u5f00", red6, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(3);
                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(false);
                        ActionSheetSelect.setFanLoopMode3(false);
                        ActionSheetSelect.setFanLoopMode4(true);
                    }
                }).show();
            }
        });
        //-----------------------------------
        // Air purification
        //-----------------------------------
        ll_fanFilter.setOnClickListener(new LinearLayout.OnClickListener() {
            // Offers on and off. Each item writes the enable value through writeAirFilter.
            public void onClick(View v) {
                System.out.println("\u7a7a\u6c14\u51c0\u5316\u529f\u80fd\u6309\u4e0b");
                SheetItemColor red7 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanFilter1_select) {
                    red7 = SheetItemColor.Red;
                }
                SheetItemColor red8 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanFilter2_select) {
                    red8 = SheetItemColor.Red;
                }
                new ActionSheetDialog(ControlDeviceFreshAir.this).builder().setCancelable(true)
                        .setCanceledOnTouchOutside(true).setTitle("\u7a7a\u6c14\u51c0\u5316\u529f\u80fd")
                        .addSheetItem("\u5f00\u542f", red7, new OnSheetItemClickListener() {

                            @Override
                            public void onClick(int which) {
                                // The flags set here last only until the refresh started after a
                                // successful write, when initView sets them from ret[9].
                                writeAirFilter(1);
                                ActionSheetSelect.setFanFilter1(false);
                                ActionSheetSelect.setFanFilter2(true);
                            }
                        }).addSheetItem("\u5173\u95ed", red8, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        writeAirFilter(0);
                        ActionSheetSelect.setFanFilter1(true);
                        ActionSheetSelect.setFanFilter2(false);
                    }
                }).show();
            }
        });
        //-----------------------------------
        // Timer switch
        //-----------------------------------
        ll_timerOnOff.setOnClickListener(new LinearLayout.OnClickListener() {
            // Toggles the timer enable without opening a sheet. The value written is the opposite
            // of the last decoded loopEnable.
            public void onClick(View v) {
                System.out.println("\u5b9a\u65f6\u5668\u5f00\u5173\u6309\u4e0b");
                //-----------------------------------
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(progress_msg);
                        byte[] write_bytes = new byte[8];
                        write_bytes[0] = (byte) 0x01;
                        write_bytes[1] = (byte) 0x06;
                        write_bytes[2] = (byte) 0x00;
                        write_bytes[3] = (byte) 0x07;
                        // Register 7 carries loopMode in the high byte and the enable in the low
                        // byte. loopMode is resent so that only the enable changes.
                        write_bytes[4] = (byte) (loopMode&0xFF);
                        if (loopEnable == 0) {
                            write_bytes[5] = (byte) 0x01;
                        } else {
                            write_bytes[5] = (byte) 0x00;
                        }
                        write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                        write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);


                        String msg = "";
                        for(int i = 0; i<write_bytes.length; i++){
                            int temp = write_bytes[i]&0xff;
                            String tempHex = Integer.toHexString(temp);
                            if (tempHex.length()==1){
                                msg += "0";
                            }
                            msg += tempHex ;
                        }
                        System.out.println(msg);
                        JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                        errorCode = result.get("code").getAsInt();

                        if (errorCode == 0) {
                            System.out.println("\u5b9a\u65f6\u5668\u5f00\u5173\u6210\u529f");
                            String ret_data = result.get("data").getAsString();

                            ret = new byte[ret_data.length()/2];

                            for(int i = 0; i< ret_data.length()/2; i++){
                                ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                            }
                            int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                            int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                            if(crc == iCheck_CRC){
                                System.out.println("\u5b9a\u65f6\u5668\u5f00\u5173,\u6821\u9a8c\u6b63\u786e");

                                // Flips the static state and mirrors register 7 into ret[17] and
                                // ret[18]. Both this thread and the posted message's handler start
                                // a re-read, so a successful toggle triggers two reads.
                                if(loopEnable == 0 ){
                                    loopEnable = 1;
                                    MyApplication.ret[17] =(write_bytes[4]);
                                    MyApplication.ret[18] = 0x01;
                                    myHandler.sendEmptyMessage(loopEnable_off_msg);
                                }else{
                                    loopEnable = 0;
                                    MyApplication.ret[17] =(write_bytes[4]);
                                    MyApplication.ret[18] = 0x00;
                                    myHandler.sendEmptyMessage(loopEnable_on_msg);
                                }
                                new Thread(){
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            }
                            System.out.println("\u5b9a\u65f6\u5668\u5f00\u5173,\u6821\u9a8c\u5931\u8d25");
                        }
                        System.out.println("\u5b9a\u65f6\u5668\u5f00\u5173\u5931\u8d25");
                        myHandler.sendEmptyMessage(loopEnable_fail_msg);
                    };
                }.start();

            }
        });
        //-----------------------------------
        // Timer settings
        //-----------------------------------
        ll_time_schedule.setOnLongClickListener(new LinearLayout.OnLongClickListener() {
            // Only a long press opens the schedule screen. Returning true consumes the press, and
            // onResume re-reads the device when the user comes back.
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ControlDeviceFreshAir.this, TimeScheduleSettingFreshAir.class);
                ControlDeviceFreshAir.this.startActivity(intent);
                return true;
            }
        });
        //-----------------------------------
        // Power on/off
        //-----------------------------------
        ll_power.setOnClickListener(new LinearLayout.OnClickListener() {
            // Toggles power. The value written is the opposite of the last decoded powerState.
            public void onClick(View v) {
                System.out.println("\u7535\u6e90\u6309\u4e0b");
                //-----------------------------------
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(progress_msg);
                        byte[] write_bytes = new byte[8];
                        write_bytes[0] = (byte) 0x01;
                        write_bytes[1] = (byte) 0x06;
                        write_bytes[2] = (byte) 0x00;
                        write_bytes[3] = (byte) 0x00;
                        // Register 0 holds the air-quality byte high and the power bit low. The
                        // last decoded airQuality is resent so that only the power byte changes.
                        write_bytes[4] = (byte) (airQuality&0xFF);
                        if (powerState == 0) {
                            write_bytes[5] = (byte) 0x01;
                        } else {
                            write_bytes[5] = (byte) 0x00;
                        }
                        write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                        write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);


                        String msg = "";
                        for(int i = 0; i<write_bytes.length; i++){
                            int temp = write_bytes[i]&0xff;
                            String tempHex = Integer.toHexString(temp);
                            if (tempHex.length()==1){
                                msg += "0";
                            }
                            msg += tempHex ;
                        }
                        JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                        errorCode = result.get("code").getAsInt();

                        if (errorCode == 0) {
                            System.out.println("\u5f00\u5173\u673a\u6210\u529f");
                            String ret_data = result.get("data").getAsString();

                            ret = new byte[ret_data.length()/2];

                            for(int i = 0; i< ret_data.length()/2; i++){
                                ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                            }
                            int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                            int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                            if(crc == iCheck_CRC){
                                System.out.println("\u5f00\u5173\u673a,\u6821\u9a8c\u6b63\u786e");
                                if(powerState == 0 ){
                                    powerState = 1;
                                    MyApplication.ret[3] =(write_bytes[4]);
                                    // Writing 0x01 or 0x00 replaces the whole byte, so the running
                                    // bits in ret[4] read as clear until the refresh below
                                    // replaces them.
                                    MyApplication.ret[4] = 0x01;
                                    myHandler.sendEmptyMessage(power_on_msg);
                                }else{
                                    powerState = 0;
                                    MyApplication.ret[3] =(write_bytes[4]);
                                    MyApplication.ret[4] = 0x00;
                                    myHandler.sendEmptyMessage(power_off_msg);
                                }
                                new Thread(){
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            }
                            System.out.println("\u5f00\u5173\u673a,\u6821\u9a8c\u5931\u8d25");
                        }
                        System.out.println("\u5f00\u5173\u673a\u5931\u8d25");
                        myHandler.sendEmptyMessage(power_fail_msg);
                    };
                }.start();
            }
        });
        //-----------------------------------
        // Fan speed
        //-----------------------------------
        ll_speed.setOnClickListener(new LinearLayout.OnClickListener() {
            // The current speed is highlighted in red. Which items appear depends on fanType from
            // ret[12].
            public void onClick(View v) {
                System.out.println("\u98ce\u901f\u6309\u4e0b");
                SheetItemColor red1 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanSpeed1_select) {
                    red1 = SheetItemColor.Red;
                }
                SheetItemColor red2 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanSpeed2_select) {
                    red2 = SheetItemColor.Red;
                }
                SheetItemColor red3 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanSpeed3_select) {
                    red3 = SheetItemColor.Red;
                }
                SheetItemColor red4 = SheetItemColor.Blue;
                if (ActionSheetSelect.fanSpeed4_select) {
                    red4 = SheetItemColor.Red;
                }
                // fanType 0 offers no middle speed. The three items write the explicit codes 1, 3
                // and 4, so their sheet indexes are not used.
                if(fanType == 0){
                    // Fans without a middle speed
                    new ActionSheetDialog(ControlDeviceFreshAir.this).builder().setCancelable(true)
                            .setCanceledOnTouchOutside(true).setTitle("\u98ce\u901f")
                            .addSheetItem("\u4f4e\u98ce", red1, new OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    writeSpeed(1);
                                    ActionSheetSelect.setFanSpeed1(true);
                                    ActionSheetSelect.setFanSpeed2(false);
                                    ActionSheetSelect.setFanSpeed3(false);
                                    ActionSheetSelect.setFanSpeed4(false);
                                }
                            }).addSheetItem("\u9ad8\u98ce", red3, new OnSheetItemClickListener() {

                        @Override
                        public void onClick(int which) {
                            writeSpeed(3);
                            ActionSheetSelect.setFanSpeed1(false);
                            ActionSheetSelect.setFanSpeed2(false);
                            ActionSheetSelect.setFanSpeed3(true);
                            ActionSheetSelect.setFanSpeed4(false);
                        }
                    }).addSheetItem("\u81ea\u52a8\u98ce", red4, new OnSheetItemClickListener() {

                        @Override
                        public void onClick(int which) {
                            writeSpeed(4);

                            ActionSheetSelect.setFanSpeed1(false);
                            ActionSheetSelect.setFanSpeed2(false);
                            ActionSheetSelect.setFanSpeed3(false);
                            ActionSheetSelect.setFanSpeed4(true);
                        }
                    }).show();
                }else{
                    // The four-item sheet passes each item's index to writeSpeed, so the item
                    // order must line up with the codes 1 to 4 that writeSpeed's switch handles.
                    new ActionSheetDialog(ControlDeviceFreshAir.this).builder().setCancelable(true)
                            .setCanceledOnTouchOutside(true).setTitle("\u98ce\u901f")
                            .addSheetItem("\u4f4e\u98ce", red1, new OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    writeSpeed(which);
                                    ActionSheetSelect.setFanSpeed1(true);
                                    ActionSheetSelect.setFanSpeed2(false);
                                    ActionSheetSelect.setFanSpeed3(false);
                                    ActionSheetSelect.setFanSpeed4(false);
                                }
                            }).addSheetItem("\u4e2d\u98ce", red2, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);
                            ActionSheetSelect.setFanSpeed2(true);
                            ActionSheetSelect.setFanSpeed3(false);
                            ActionSheetSelect.setFanSpeed4(false);
                        }
                    }).addSheetItem("\u9ad8\u98ce", red3, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);
                            ActionSheetSelect.setFanSpeed2(false);
                            ActionSheetSelect.setFanSpeed3(true);
                            ActionSheetSelect.setFanSpeed4(false);
                        }
                    }).addSheetItem("\u81ea\u52a8\u98ce", red4, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);
                            ActionSheetSelect.setFanSpeed2(false);
                            ActionSheetSelect.setFanSpeed3(false);
                            ActionSheetSelect.setFanSpeed4(true);
                        }
                    }).show();
                }
            }
        });
        //-----------------------------------
        // Advanced settings
        //-----------------------------------
        ll_setting.setOnLongClickListener(new LinearLayout.OnLongClickListener() {
            // Only a long press opens the advanced settings. onResume re-reads the device when
            // that screen returns.
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ControlDeviceFreshAir.this, AdvanceSettingFreshAir.class);
                ControlDeviceFreshAir.this.startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Looks for the selected MAC in the device list. With duplicate MACs the last match wins, and
     * a null list leaves intButtonIndex at 0.
     */
    private void initDeviceListBtn() {
        if(MyApplication.DeviceList != null){
            String[] deviceList = new String[MyApplication.DeviceList.size()];
            for (int i = 0; i < MyApplication.DeviceList.size(); i++) {
                deviceList[i] = MyApplication.DeviceList.get(i).getName();
                if (MyApplication.DeviceList.get(i).getMac().equals(selectDeviceMac)) {
                    intButtonIndex = i;
                }
            }
        }
    }
    /**
     * Runs on the caller's thread. buttonIndex must be a valid index into
     * MyApplication.DeviceList. The selection is updated before the thread starts, so Query
     * already uses the new MAC.
     */
    @Override
    public void callRefresh(final int buttonIndex) {
        myHandler2.sendEmptyMessage(257);
        Log.e("callRefresh", "callRefresh");
        MyApplication.selectDeviceMac = MyApplication.DeviceList.get(buttonIndex).getMac();
        MyApplication.selectDeviceName = MyApplication.DeviceList.get(buttonIndex).getName();
        selectDeviceMac = MyApplication.selectDeviceMac;
        new Thread(){
            public void run() {
                Query();
            }
        }.start();
    }

    /**
     * Unlike Refresh, this parses the whole reply, header included, straight into
     * MyApplication.ret from index 0. Byte positions still match what initView expects, and the
     * bytes are written even when the CRC check then fails.
     */
    private void Query() {
        JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");

        errorCode = result.get("code").getAsInt();
        if (errorCode == 0) {
            String ret_data = result.get("data").getAsString();

            for(int i = 0; i< ret_data.length()/2; i++){
                MyApplication.ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
            }
            // The CRC length comes from the reply's hex length rather than the array size, so only
            // the bytes just parsed are checked.
            int crc = MyApplication.Modbus_CRC16(MyApplication.ret, ret_data.length()/2-2);
            int iCheck_CRC = ((MyApplication.ret[ret_data.length()/2-1]&0xFF)<<8 | MyApplication.ret[ret_data.length()/2-2]&0xFF);

            if(crc == iCheck_CRC){
                System.out.println("\u6821\u9a8c\u6b63\u786e");
                // Message 258 makes myHandler2 hide the progress bar and run initView on the new
                // bytes.
                myHandler2.sendEmptyMessage(258);
            }else{
                System.out.println("\u8bbe\u5907\u67e5\u8be2\u5931\u8d25");
                myHandler2.sendEmptyMessage(259);
            }
        }else{
            System.out.println("\u8bbe\u5907\u67e5\u8be2\u5931\u8d25");
            myHandler2.sendEmptyMessage(260);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes the screen. Auto-repeat events of a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created as a field initializer on the main thread, so handleMessage runs there and may touch
     * views even though every sender is a worker thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case progress_msg: {
                    progressbar.setVisibility(View.VISIBLE);
                    mRefresh.setVisibility(View.GONE);
                    break;
                }
                // Hides both the progress bar and the refresh button. The worker has already
                // started its own Refresh, and refreshInBackground starts another, whose messages
                // bring the refresh button back.
                case clearFilterTime_suc_msg: {
                    mRefresh.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    refreshInBackground();
                    break;
                }
                case clearFilterTime_fail_msg: {
                    mRefresh.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    Toast.makeText(ControlDeviceFreshAir.this, R.string.control_device_clear_filter_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // A read succeeded: redraws everything from MyApplication.ret, then restores the
                // refresh button.
                case refresh_msg1: {
                    initView();
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;
                }
                case refresh_msg2: {
                    break;
                }
                // Shown after any read failure, in addition to the dialog myHandler2 may show for
                // the same failure.
                case refresh_msg3: {
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_refresh_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Updates only the power icon. The rest of the screen is redrawn by the Refresh
                // the power thread started.
                case power_on_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);

                    img_power.setColorFilter(0);
                    img_power.setAlpha(255);
                    break;
                }
                case power_off_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_power.setColorFilter(0);
                    img_power.setAlpha(100);
                    break;
                }
                case power_fail_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_poweron_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The icon changes at once, and the re-read started here redraws everything from
                // the device shortly after.
                case loopEnable_on_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_timerOnOff.setColorFilter(0);
                    img_timerOnOff.setAlpha(255);
                    break;
                }
                case loopEnable_off_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_timerOnOff.setColorFilter(0);
                    img_timerOnOff.setAlpha(100);
                    break;
                }
                case loopEnable_fail_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_loopenable_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The icon and label change at once as feedback. refreshInBackground then redraws
                // them from the device's actual speed.
                case mini_wind_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_speed.setImageResource(R.drawable.control_miniwind_selector);
                    txt_speed.setText("\u4f4e\u98ce");
                    break;
                }
                case middle_wind_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_speed.setImageResource(R.drawable.control_middlewind_selector);
                    txt_speed.setText("\u4e2d\u98ce");
                    break;
                }
                case big_wind_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_speed.setImageResource(R.drawable.control_bigwind_selector);
                    txt_speed.setText("\u9ad8\u98ce");
                    break;
                }
                case auto_wind_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_speed.setImageResource(R.drawable.control_autowind_selector);
                    txt_speed.setText("\u81ea\u52a8\u98ce");
                    break;
                }
                case wind_fail_msg: {

                    mRefresh.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    Toast.makeText(ControlDeviceFreshAir.this, R.string.control_device_speed_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both filter results only re-read the device. The filter icon is set by initView
                // from ret[9], not here.
                case airFilter_on_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    break;
                }
                case airFilter_off_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    break;
                }
                case airFilter_fail_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_mode_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                }
                // Shows the chosen loop-mode icon at once while the re-read started here confirms
                // it.
                case loopMode_15min_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);

                    refreshInBackground();

                    img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                    break;
                }
                case loopMode_20min_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_fanLoopMode.setImageResource(R.drawable.control_open20minutes_selector);
                    break;
                }
                case loopMode_30min_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_fanLoopMode.setImageResource(R.drawable.control_open30minutes_selector);
                    break;
                }
                case loopMode_always_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_fanLoopMode.setImageResource(R.drawable.control_ison_selector);
                    break;
                }
                case loopMode_fail_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_mode_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Mode results use their own drawables until the re-read, after which initView
                // draws the selector drawables again.
                case mode_ventilation_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_fanMode.setImageResource(R.drawable.ventilation_mode);

                    break;
                }
                case mode_energy_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();

                    img_fanMode.setImageResource(R.drawable.energy_mode);

                    break;
                }
                case mode_fail_msg: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, getString(R.string.control_device_mode_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                }
                // Posted after each of the two clock writes, so a full sync shows the success
                // toast twice. The time it draws comes from the static fields of the last decode.
                case time_msg1: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    if (minute < 10) {
                        txt_time.setText(hour + ":0" + minute);

                    } else {
                        txt_time.setText(hour + ":" + minute);

                    }
                    switch (week) {
                        case 1:
                            txt_week.setText(R.string.week_mon);
                            break;
                        case 2:
                            txt_week.setText(R.string.week_tue);
                            break;
                        case 3:
                            txt_week.setText(R.string.week_wed);
                            break;
                        case 4:
                            txt_week.setText(R.string.week_thu);
                            break;
                        case 5:
                            txt_week.setText(R.string.week_fri);
                            break;
                        case 6:
                            txt_week.setText(R.string.week_sat);
                            break;
                        case 7:
                            txt_week.setText(R.string.week_sun);
                            break;
                    }

                    Toast.makeText(ControlDeviceFreshAir.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                case time_msg2: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);

                    break;
                }
                // Either clock write failing lands here, so a failed second write still follows a
                // success toast from the first.
                case time_msg3: {

                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceFreshAir.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }

            }
        }
    };

    /**
     * Handles the query results: 257 shows progress, 258 redraws after a good read, 259 reports a
     * CRC mismatch and 260 a non-zero pass-through code. The error text comes from the shared
     * errorCode field.
     */
    Handler myHandler2 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257: {
                    progressbar.setVisibility(View.VISIBLE);
                    break;
                }
                case 258: {
                    progressbar.setVisibility(View.GONE);
                    initView();
                    break;
                }
                // After a CRC mismatch errorCode is 0, so this case normally takes the final else
                // and shows the generic query-failure text.
                case 259: {
                    progressbar.setVisibility(View.GONE);
                    String error = "";
                    // Codes -3 and -7 call initView(), then disable() with their status text. They
                    // leave the case before the dialog is built. Every other code shows a dialog
                    // with the matching text.
                    if (errorCode == -1) {
                        error = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        error = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        error = getString(R.string.new_off_line);
                        initView();
                        disable(R.string.new_off_line);
                        break;
                    } else if (errorCode == -4) {
                        error = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        error = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        error = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        error = getString(R.string.reset);
                        initView();
                        disable(R.string.reset);
                        break;
                    } else {
                        error = getString(R.string.control_device_query_fail);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.hint).setMessage(error);
                    builder.setPositiveButton(getString(R.string.yes), null);
                    builder.create().show();

                    break;
                }
                // Same mapping as 259. A non-zero code such as -4 shows its own text in a dialog,
                // while -3 and -7 redraw the old data in the disabled state instead.
                case 260: {
                    progressbar.setVisibility(View.GONE);
                    String error = "";
                    if (errorCode == -1) {
                        error = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        error = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        error = getString(R.string.new_off_line);
                        initView();
                        disable(R.string.new_off_line);
                        break;
                    } else if (errorCode == -4) {
                        error = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        error = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        error = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        error = getString(R.string.reset);
                        initView();
                        disable(R.string.reset);
                        break;
                    } else {
                        error = getString(R.string.control_device_query_fail);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.hint).setMessage(error);
                    builder.setPositiveButton(getString(R.string.yes), null);
                    builder.create().show();

                    break;
                }
            }
        }
    };

    /**
     * Shows the status text in the room-temperature slot at 62sp and disables the mode, loop,
     * speed, filter, setting, clock and schedule controls. ll_power, ll_timerOnOff and the refresh
     * button stay active.
     */
    private void disable(int textResId) {
        txt_roomTemp.setText(textResId);
        txt_roomTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 62f);
        ll_fanMode.setEnabled(false);
        ll_fanLoopMode.setEnabled(false);
        ll_speed.setEnabled(false);
        ll_fanFilter.setEnabled(false);
        ll_setting.setEnabled(false);
        ll_set_temp.setVisibility(View.GONE);
        ll_airQulity.setVisibility(View.GONE);
        ll_fanRunningTime.setVisibility(View.GONE);
        ll_clearFilterTime.setVisibility(View.GONE);
        ll_time.setEnabled(false);
        ll_time_schedule.setEnabled(false);
    }

    /**
     * Restores the 32sp size but not the text. initView has already written the temperature text
     * before it calls this.
     */
    private void enable() {
        txt_roomTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
        ll_fanMode.setEnabled(true);
        ll_fanLoopMode.setEnabled(true);
        ll_speed.setEnabled(true);
        ll_fanFilter.setEnabled(true);
        ll_setting.setEnabled(true);
        ll_set_temp.setVisibility(View.VISIBLE);
        ll_airQulity.setVisibility(View.VISIBLE);
        ll_fanRunningTime.setVisibility(View.VISIBLE);
        ll_clearFilterTime.setVisibility(View.VISIBLE);
        ll_time.setEnabled(true);
        ll_time_schedule.setEnabled(true);
    }

    /**
     * Writes 0 to register 6, the pair that initView decodes as fanFilterTime from ret[15] and
     * ret[16]. It runs on its own thread and re-reads on success.
     */
    private void clearFilterTimer() {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                // The array has ten bytes, but the CRC covers the first six and only the first
                // eight are encoded, so the frame sent is the same eight bytes as in the other
                // writes.
                byte[] write_bytes = new byte[10];
                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x06;
                write_bytes[4] = 0x00;
                write_bytes[5] = 0x00;
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, 6))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, 6))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length-2; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }

                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    // Nothing is mirrored into MyApplication.ret here. The new filter time only
                    // appears after the re-read.
                    if(crc == iCheck_CRC){
                        System.out.println("\u5f00\u5173\u673a,\u6821\u9a8c\u6b63\u786e");
                        myHandler.sendEmptyMessage(clearFilterTime_suc_msg);
                        new Thread(){
                            public void run() {
                                Refresh();
                            }
                        }.start();
                        return;
                    }
                    System.out.println("\u6e05\u7a7a\u6ee4\u7f51\u65f6\u95f4\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u6e05\u7a7a\u6ee4\u7f51\u65f6\u95f4\u5931\u8d25");
                myHandler.sendEmptyMessage(clearFilterTime_fail_msg);

            }
        }.start();
    }
    /**
     * Register 1 holds the control mode in the high byte and the fan speed in the low byte. The
     * current controlMode is resent so that only the speed changes.
     */
    private void writeSpeed(final int _fanSpeed) {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                byte[] write_bytes = new byte[8];
                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x01;
                write_bytes[4] = (byte) (controlMode);
                write_bytes[5] =  (byte) (_fanSpeed );
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }

                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    System.out.println("\u98ce\u901f\u5207\u6362\u6210\u529f");
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    if(crc == iCheck_CRC){
                        System.out.println("\u98ce\u901f\u5207\u6362,\u6821\u9a8c\u6b63\u786e");

                        // Mirrors register 1 into ret[5] and ret[6]. A speed outside 1 to 4 is
                        // still written, but no message is posted, so the progress bar stays until
                        // another message hides it.
                        switch (_fanSpeed) {
                            case 1:
                                fanSpeed = 0x01;
                                MyApplication.ret[5] = write_bytes[4];
                                MyApplication.ret[6] = 0x01;
                                myHandler.sendEmptyMessage(mini_wind_msg);
                                break;
                            case 2:
                                fanSpeed = 0x02;
                                MyApplication.ret[5] = write_bytes[4];
                                MyApplication.ret[6] = 0x02;
                                myHandler.sendEmptyMessage(middle_wind_msg);
                                break;
                            case 3:
                                fanSpeed = 0x03;
                                MyApplication.ret[5] = write_bytes[4];
                                MyApplication.ret[6] = 0x03;

                                myHandler.sendEmptyMessage(big_wind_msg);
                                break;
                            case 4:

                                fanSpeed = 0x04;
                                MyApplication.ret[5] = write_bytes[4];
                                MyApplication.ret[6] = 0x04;
                                myHandler.sendEmptyMessage(auto_wind_msg);

                                break;
                        }
                        return;
                    }
                    System.out.println("\u98ce\u901f\u5207\u6362,\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u98ce\u901f\u5207\u6362\u5931\u8d25");
                myHandler.sendEmptyMessage(wind_fail_msg);
            }; }.start();
    }

    /**
     * Writes the same register 1 as writeSpeed, this time keeping the last decoded fanSpeed in the
     * low byte so that only the mode changes.
     */
    private void writeControlMode(final int _controlMode) {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                byte[] write_bytes = new byte[8];
                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x01;
                write_bytes[4] =  (byte) (_controlMode&0xFF);
                write_bytes[5] = (byte) (fanSpeed&0xFF);
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }

                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    System.out.println("\u6a21\u5f0f\u8bbe\u5b9a\u6210\u529f");
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    if(crc == iCheck_CRC){
                        System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u6b63\u786e");

                        // Re-sets the same two value bytes, so the mirror below copies exactly
                        // what was sent.
                        write_bytes[4] =  (byte) (_controlMode&0xFF);
                        write_bytes[5] = (byte) (fanSpeed&0xFF);
                        // Only modes 1 and 2 update state and post a message. Another value
                        // returns silently after a good CRC.
                        switch (_controlMode) {
                            case 1:
                                controlMode = 0x01;
                                MyApplication.ret[5] = 0x01;
                                MyApplication.ret[6] = write_bytes[5];
                                myHandler.sendEmptyMessage(mode_ventilation_msg);
                                break;
                            case 2:
                                controlMode = 0x02;
                                MyApplication.ret[5] = 0x02;
                                MyApplication.ret[6] = write_bytes[5];
                                myHandler.sendEmptyMessage(mode_energy_msg);
                                break;
                        }
                        return;
                    }
                    System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u6a21\u5f0f\u8bbe\u7f6e\u5931\u8d25");
                myHandler.sendEmptyMessage(mode_fail_msg);
            }; }.start();
    }

    /**
     * Writes register 2 with the loop mode high and the unchanged startStopCycle low. On success
     * it mirrors them into ret[7] and ret[8].
     */
    private void writeFanLoopMode(final int _fanLoopMode) {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                byte[] write_bytes = new byte[8];
                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x02;
                write_bytes[4] =  (byte) (_fanLoopMode);
                write_bytes[5] = (byte) (startStopCycle&0xFF);
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }

                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    System.out.println("\u6a21\u5f0f\u8bbe\u5b9a\u6210\u529f");
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    if(crc == iCheck_CRC){
                        System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u6b63\u786e");

                        switch (_fanLoopMode) {
                            case 0:
                                fanLoopMode = 0;
                                MyApplication.ret[7] = 0;
                                MyApplication.ret[8] = write_bytes[5];
                                myHandler.sendEmptyMessage(loopMode_15min_msg);
                                break;
                            case 1:
                                fanLoopMode = 1;
                                MyApplication.ret[7] = 1;
                                MyApplication.ret[8] = write_bytes[5];
                                myHandler.sendEmptyMessage(loopMode_20min_msg);
                                break;
                            case 2:
                                fanLoopMode = 2;
                                MyApplication.ret[7] = 2;
                                MyApplication.ret[8] = write_bytes[5];
                                myHandler.sendEmptyMessage(loopMode_30min_msg);
                                break;
                            case 3:
                                fanLoopMode = 3;
                                MyApplication.ret[7] = 3;
                                MyApplication.ret[8] = write_bytes[5];
                                myHandler.sendEmptyMessage(loopMode_always_msg);
                                break;
                        }
                        return;
                    }
                    System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u6a21\u5f0f\u8bbe\u7f6e\u5931\u8d25");
                myHandler.sendEmptyMessage(loopMode_fail_msg);
            }; }.start();
    }
    /**
     * Writes register 3: the enable in the high byte, and a low byte rebuilt from freezeEnable and
     * the exchange bit so that those settings are resent unchanged.
     */
    private void writeAirFilter(final int _airFilterEnable) {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                byte[] write_bytes = new byte[8];
                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x03;
                write_bytes[4] =  (byte) (_airFilterEnable&0xFF);
                System.out.println("=====freezeEnable======" + freezeEnable);
                System.out.println("=====isFanModeAirFilterExchange======" + isFanModeAirFilterExchange);
                // isFanModeAirFilterExchange holds the masked 0x10 bit
                write_bytes[5] = (byte) (freezeEnable | (isFanModeAirFilterExchange != 0 ? 0x10:0));
                // For example, freezeEnable 1 with the exchange bit set gives a low byte of 0x11,
                // and with both clear it gives 0x00.
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }

                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    System.out.println("\u6a21\u5f0f\u8bbe\u5b9a\u6210\u529f");
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    if(crc == iCheck_CRC){
                        System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u6b63\u786e");

                        // Only ret[9] is mirrored. ret[10] already matches, because its bits were
                        // resent unchanged.
                        switch (_airFilterEnable) {
                            case 0:
                                airFilterEnable = 0;
                                MyApplication.ret[9] = 0;
                                myHandler.sendEmptyMessage(airFilter_on_msg);
                                break;
                            case 1:
                                airFilterEnable = 1;
                                MyApplication.ret[9] = 1;
                                myHandler.sendEmptyMessage(airFilter_off_msg);
                                break;
                        }
                        return;
                    }
                    System.out.println("\u6a21\u5f0f\u8bbe\u7f6e,\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u6a21\u5f0f\u8bbe\u7f6e\u5931\u8d25");
                myHandler.sendEmptyMessage(airFilter_fail_msg);
            }; }.start();
    }
    /**
     * Second half of the clock sync, started from the hour-and-minute thread. It writes the second
     * and the Monday-first weekday to register 9 and mirrors them into ret[21] and ret[22].
     */
    private  void writeSecondAndWeek(){
        System.out.println("\u79d2\u548c\u661f\u671f\u6309\u4e0b");
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(progress_msg);
                byte[] write_bytes = new byte[8];

                write_bytes[0] = (byte) 0x01;
                write_bytes[1] = (byte) 0x06;
                write_bytes[2] = (byte) 0x00;
                write_bytes[3] = (byte) 0x09;

                Time t=new Time();
                t.setToNow();
                int year = t.year;
                int month = t.month;
                int date = t.monthDay;
                int hour = t.hour; 							// 0-23
                int minute = t.minute;
                int second = t.second;
                String strDate = year + "\u5e74 "+ (month+1) + "\u6708 "+ date + "\u65e5 "+ hour + "h "+ minute + "m "+ second  ;

                System.out.println("msg:"+ strDate);

                // Convert Calendar's Sunday-first week to 1 = Monday ... 7 = Sunday
                Calendar calendar=Calendar.getInstance();
                int week=calendar.get(Calendar.DAY_OF_WEEK);
                // For example, Sunday (1) becomes 7, Monday (2) becomes 1 and Saturday (7) becomes
                // 6, matching the 1-to-7 weekday mapping in initView.
                if(week >=2){
                    week = week -1;
                }else{
                    week = 7;
                }
                // Seconds 0 to 59 and weekdays 1 to 7 both fit in one byte without sign issues.
                write_bytes[4] =  (byte) second;
                write_bytes[5] =  (byte) week;
                write_bytes[6] = (byte) ((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))&0xFF);
                write_bytes[7] = (byte) (((MyApplication.Modbus_CRC16(write_bytes, write_bytes.length-2))>>8)&0xFF);

                String msg = "";
                for(int i = 0; i<write_bytes.length; i++){
                    int temp = write_bytes[i]&0xff;
                    String tempHex = Integer.toHexString(temp);
                    if (tempHex.length()==1){
                        msg += "0";
                    }
                    msg += tempHex ;
                }
                JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);

                errorCode = result.get("code").getAsInt();


                if (errorCode == 0) {
                    System.out.println("\u65f6\u949f\u540c\u6b65\u6210\u529f");
                    String ret_data = result.get("data").getAsString();

                    ret = new byte[ret_data.length()/2];

                    for(int i = 0; i< ret_data.length()/2; i++){
                        ret[i] = (byte) Integer.parseInt(ret_data.substring(i*2, i*2+2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
                    int iCheck_CRC = ((ret[ret.length-1]&0xFF)<<8 | ret[ret.length-2]&0xFF);

                    if(crc == iCheck_CRC){
                        System.out.println("\u65f6\u949f\u540c\u6b65,\u6821\u9a8c\u6b63\u786e");
                        // No re-read starts here. The screen shows these values after the refresh
                        // started by the hour-and-minute thread or the next manual one.
                        MyApplication.ret[21] = write_bytes[4];
                        MyApplication.ret[22] = write_bytes[5];
                        myHandler.sendEmptyMessage(time_msg1);
                        return;
                    }
                    System.out.println("\u65f6\u949f\u540c\u6b65,\u6821\u9a8c\u5931\u8d25");
                }
                System.out.println("\u65f6\u949f\u540c\u6b65\u5931\u8d25");
                myHandler.sendEmptyMessage(time_msg3);

            }; }.start();



    }
}
