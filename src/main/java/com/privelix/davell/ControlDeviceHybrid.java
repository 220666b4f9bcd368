/*
 * Shows one device's state on an Android screen and controls it with Modbus frames, sent as hex
 * strings through openSdkPackaging.passThrough. A shared byte cache, MyApplication.ret, holds the
 * last read block. initView decodes that block into the public static fields and draws the dial,
 * icons and clock from them. Each button and dial gesture builds a write frame on a worker thread,
 * checks the reply with CRCCheck, updates the static fields, posts a message to myHandler on the
 * main thread, and most then start Refresh, which rereads the block and redraws through initView.
 * findView must run before setListener and initView, because both use the views it binds.
 */
package com.privelix.davell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.ToastUtils;
import com.privelix.davell.view.Dialog.ActionSheetDialog;
import com.privelix.davell.view.SeekArc;

import java.util.Calendar;

/**
 * Views belong to one instance of the screen, while the device fields below are static, so they
 * keep their values when a new instance of this activity is created.
 */
public class ControlDeviceHybrid extends AppCompatActivity {
        private Context mContext = this;
        private SeekArc myArcView;
        private ImageView img_power, img_mode, img_lock, img_type, img_speed, img_temp_add, img_temp_sub, img_valve, time_schedule;
        private TextView txt_set_temp, txt_mode, txt_time, txt_week, tv_title, TextSetTempFixed;
        LinearLayout ll_misc, ll_bottom, ll_all, ll_power, ll_mode, ll_setting, ll_lock, ll_time, ll_type, ll_speed;
        private ProgressBar progressbar;
        private RelativeLayout mFinish, mRefresh;

        /**
         * Device fields that initView decodes from MyApplication.ret. sv and pv count half
         * degrees, while svh and svl count whole degrees, so sv 45 means 22.5 and svl 5 sets the
         * floor at sv 10. The write paths also change these fields after a confirmed reply, so the
         * fields can run ahead of the cache until the next initView.
         */
        public static int remote, power, fnc, fnh, anl, valve, rtd_open, temp_manual, pv, sv, svh, svl;
        /**
         * loop is the active loop, and zero means manual mode. type and speed share one byte as
         * its high and low nibble.
         */
        public static int loop, sen, dhp, dif, sc, fre, poweron, dly, type, speed;
        /**
         * The saved loop, kept in the high nibble of byte 7; the mode toggle restores loop from it
         * when leaving manual mode.
         */
        public static int loop_backup;
        /**
         * The device clock, as last read or as last set by ll_time. rtc_week counts 1 for Monday
         * up to 7 for Sunday, matching the week labels below.
         */
        public static int rtc_hour, rtc_min, rtc_sec, rtc_week;
        /**
         * Eight hour and minute pairs, taken from bytes 23 to 38. timer_hour feeds the schedule
         * drawing.
         */
        public static byte[] timer_hour, timer_min;
        /**
         * Version bytes 47 and 48. hard_ver decides which advanced-settings screen a long press on
         * ll_setting opens.
         */
        public static int hard_ver, soft_ver;
        /**
         * Not read: CRCCheck and Refresh parse each reply into their own bytes, as several threads
         * may handle replies at once.
         */
        public byte[] ret;
        /**
         * Holds the code from the latest passThrough result of any worker thread. myHandler2 reads
         * it when it chooses the error text, so Refresh stores it before posting 0x0103 or 0x0104.
         */
        private int errorCode = 0;

        /**
         * Address that every frame is sent to, copied from MyApplication in onCreate.
         */
        public static String selectDeviceMac;
        /**
         * Supplies the speed icon and the schedule bitmap; it is built in onCreate before any
         * drawing.
         */
        DavellUtils davellUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            // A non-null bundle means the system is recreating this activity after a restart; the
            // process is ended outright instead of restoring the screen, so nothing here reads
            // saved state.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        setContentView(R.layout.control_device_hybrid);
        selectDeviceMac = MyApplication.selectDeviceMac;
        davellUtils = new DavellUtils(mContext);
        // findView binds the view fields and must come before setListener, which attaches
        // listeners to those same views.
        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        initView();
        // initView first draws the cached bytes. Refresh then runs on a worker thread, as from
        // the refresh button and the write paths, and redraws through message 0x0401.
        new Thread() {
            public void run() {
                Refresh();
            }
        }.start();
        super.onResume();
    }

    /**
     * Reads the device block and hands the result to the main thread. Every caller starts it on a
     * new thread. Success posts 0x0401 and returns early. A CRC or length failure posts 0x0103 to
     * myHandler2, and a nonzero code posts 0x0104; both then reach the shared 0x0403.
     */
    private void Refresh() {
        // 0x1111 shows the progress bar and hides the refresh button until a result message
        // restores them.
        myHandler.sendEmptyMessage(0x1111);
        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        // errorCode goes into the field, not a local, because myHandler2 reads it after this
        // thread has moved on.
        errorCode = returnJsonObject.get("code").getAsInt();
        if (errorCode == 0) {
            String reply = returnJsonObject.get("data").getAsString();
            // Both tests must pass. reply.length() / 2 counts hex pairs, so 51 bytes need at least
            // 102 characters.
            if (CRCCheck(reply) == true && reply.length() / 2 >= 51) {
                try {
                    // Indices 3..48 are the data bytes after the three-byte read-response header,
                    // taken from this reply's own text. A full reply is 51 bytes with the CRC; a
                    // shorter one, such as an exception reply, goes to the failure path below.
                    for (int i = 3; i <= 48; i++)
                        MyApplication.ret[i] = (byte) Integer.parseInt(reply.substring(i * 2, i * 2 + 2), 16);
                } catch (Exception e) {
                    // If parsing fails part-way, the earlier bytes of the cache are already
                    // replaced and the later ones keep their old values, and 0x0401 is still
                    // posted below.
                    e.printStackTrace();
                }
                // initView runs from 0x0401 on the main thread, since views may only be changed
                // there.
                myHandler.sendEmptyMessage(0x0401);
                return;
            } else {
                System.out.println("设备查询失败");
                // A failure is reported through both handlers. myHandler2 shows the error detail,
                // and the 0x0403 below resets the progress bar and the refresh button.
                myHandler2.sendEmptyMessage(0x0103);
            }
        } else {
            // passThrough returned a nonzero code; myHandler2 turns it into a status text or a
            // dialog.
            System.out.println("设备查询失败");
            myHandler2.sendEmptyMessage(0x0104);
        }
        myHandler.sendEmptyMessage(0x0403);
    }

    /**
     * Binds every view field from the control_device_hybrid layout, so setContentView must already
     * have run.
     */
    private void findView() {
        ll_all = findViewById(R.id.ll_all);
        mFinish = findViewById(R.id.finish);
        mRefresh = findViewById(R.id.refresh);
        progressbar = findViewById(R.id.progressBar1);
        TextSetTempFixed = findViewById(R.id.txt_set_temp_fixed);
        txt_set_temp = findViewById(R.id.txt_set_temp);
        time_schedule = findViewById(R.id.time_schedule);
        ll_misc = findViewById(R.id.ll_misc);
        ll_power = findViewById(R.id.ll_power);
        ll_mode = findViewById(R.id.ll_mode);
        ll_setting = findViewById(R.id.ll_setting);
        ll_lock = findViewById(R.id.ll_lock);
        ll_time = findViewById(R.id.ll_time);
        ll_bottom = findViewById(R.id.ll_bottom);
        ll_type = findViewById(R.id.ll_type);
        ll_speed = findViewById(R.id.ll_speed);
        img_power = findViewById(R.id.img_power);
        img_mode = findViewById(R.id.img_mode);
        txt_mode = findViewById(R.id.txt_mode);
        img_lock = findViewById(R.id.img_lock);
        img_type = findViewById(R.id.img_type);
        img_speed = findViewById(R.id.img_speed);
        img_temp_sub = findViewById(R.id.img_temp_sub);
        img_temp_add = findViewById(R.id.img_temp_add);
        txt_time = findViewById(R.id.txt_time);
        txt_week = findViewById(R.id.txt_week);
        img_valve = findViewById(R.id.img_valve);
        tv_title = findViewById(R.id.title);

        myArcView = findViewById(R.id.myArcView);
        // Text sizes depend on the dial's measured size, which is known only after layout, so they
        // are set from a layout listener that removes itself on its first call.
        myArcView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //这一步必须要做,否则不断会进行回调
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int w = myArcView.getWidth();
                int h = myArcView.getHeight();
                // The smaller side sets the scale, so both texts fit a square dial; a 360 by 500
                // view gives width 360.
                int width = Math.min(w, h);
                System.out.println("GlobalLayoutListener:"+w);
                System.out.println("GlobalLayoutListener:"+h);
                // The integer division happens before the float factor: width 360 gives 360*22/200
                // = 39, then 39*0.6 = 23.4 px.
                TextSetTempFixed.setTextSize(TypedValue.COMPLEX_UNIT_PX,(width * 22 / 200) * 0.6f);
                txt_set_temp.getPaint();
                // The country CN gets a larger ratio. Width 360 gives 66*0.8 = 52.8 px there,
                // against 360*55/380 = 52 and 52*0.8 = 41.6 px elsewhere.
                if(getResources().getConfiguration().locale.getCountry().equals("CN")){
                    txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX,(width * 66 / 360) * 0.8f);
                }else {
                    txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX,(width * 55 / 380) * 0.8f);
                }
            }
        });
    }

    /**
     * Decodes the cached block into the static fields and redraws the whole screen from them. It
     * reads MyApplication.ret at fixed offsets, so a read reply must already sit at indices 3 to
     * 48. It runs on the main thread from onResume, from 0x0401, and from some error branches of
     * myHandler2.
     */
    private void initView() {
        // remote is the high byte of register 0, the byte that ll_lock writes; the low byte,
        // ret[4], holds the flag bits decoded below.
        remote = MyApplication.ret[3];
        // Bit 0 of ret[4] is power, and bits 1 to 6 are fnc, fnh, anl, valve, rtd_open and
        // temp_manual; ll_power rebuilds this byte from the same fields in the same order.
        power = MyApplication.ret[4] & 0x01;
        fnc = (MyApplication.ret[4] >> 1) & 0x01;
        fnh = (MyApplication.ret[4] >> 2) & 0x01;
        anl = (MyApplication.ret[4] >> 3) & 0x01;
        valve = (MyApplication.ret[4] >> 4) & 0x01;
        rtd_open = (MyApplication.ret[4] >> 5) & 0x01;
        temp_manual = (MyApplication.ret[4] >> 6) & 0x01;
        // pv and sv are masked to 0..255, so a value above 127 is not read as negative.
        pv = MyApplication.ret[5] & 0xff;
        sv = MyApplication.ret[6] & 0xff;
        // The low nibble is the active loop and the high nibble is the saved one: 0x30 gives loop
        // 0, meaning manual, with loop_backup 3.
        loop = MyApplication.ret[7] & 0x0f;
        loop_backup = (MyApplication.ret[7] >> 4) & 0x0f;
        sen = MyApplication.ret[8];
        dhp = MyApplication.ret[9];
        dif = MyApplication.ret[10];
        svh = MyApplication.ret[11];
        svl = MyApplication.ret[12];
        sc = MyApplication.ret[14];
        fre = MyApplication.ret[15];
        poweron = MyApplication.ret[16];
        dly = MyApplication.ret[17];
        // These are the low byte of register 7, which chooseType and chooseSpeed write; its high
        // byte, ret[17], is dly.
        type = MyApplication.ret[18] >> 4;
        speed = MyApplication.ret[18] & 0x0f;
        // The clock bytes are plain binary numbers. Registers 8 and 9, which ll_time writes, hold
        // these same four bytes, ret[19] to ret[22].
        rtc_hour = MyApplication.ret[19];
        rtc_min = MyApplication.ret[20];
        rtc_sec = MyApplication.ret[21];
        rtc_week = MyApplication.ret[22];
        // New arrays are made on each call; bytes 23 to 38 alternate hour and minute for eight
        // slots.
        timer_hour = new byte[8];
        timer_min = new byte[8];
        timer_hour[0] = MyApplication.ret[23];
        timer_min[0] = MyApplication.ret[24];
        timer_hour[1] = MyApplication.ret[25];
        timer_min[1] = MyApplication.ret[26];
        timer_hour[2] = MyApplication.ret[27];
        timer_min[2] = MyApplication.ret[28];
        timer_hour[3] = MyApplication.ret[29];
        timer_min[3] = MyApplication.ret[30];
        timer_hour[4] = MyApplication.ret[31];
        timer_min[4] = MyApplication.ret[32];
        timer_hour[5] = MyApplication.ret[33];
        timer_min[5] = MyApplication.ret[34];
        timer_hour[6] = MyApplication.ret[35];
        timer_min[6] = MyApplication.ret[36];
        timer_hour[7] = MyApplication.ret[37];
        timer_min[7] = MyApplication.ret[38];
        hard_ver = MyApplication.ret[47];
        soft_ver = MyApplication.ret[48];

        img_speed.setImageResource(davellUtils.switchSpeedImg(speed));

        switchTypeImg(type);
        // The progress bar is hidden here as well, because initView also runs straight from
        // onResume, before any message arrives.
        progressbar.setVisibility(View.GONE);

        // The dial is usable when sv lies within 2*svl..2*svh, or when sv is 0 and the limits are
        // in order. With svl 5 and svh 35 the dial has 60 steps, and sv 45 sits at progress 35.
        if ((sv>=(2*svl)&&sv<=(2*svh)) || (sv==0 && svh>=svl)) {
            if (sv!=0) {
                myArcView.setMax((svh - svl) * 2);
                myArcView.setProgress(sv - (2*svl));
                myArcView.setEnabled(true);
            }else {
                myArcView.setMax((svh - svl) * 2);
                myArcView.setProgress(0);
                myArcView.setEnabled(false);
            }
        } else {
            // For out-of-range data, the dialog lists each test that failed, and the dial falls
            // back to fixed limits.
            String remind = "";

            if(sv<(2*svl)){
                remind = remind + getString(R.string.remind_sv) + (sv / 2.0f)+getString(R.string.remind_sv_svlerror)+svl+ getString(R.string.remind_sv_degree);
            }
            if(sv>(2*svh)){
                remind = remind + getString(R.string.remind_sv) + (sv / 2.0f)+getString(R.string.remind_sv_svherror)+svh+getString(R.string.remind_sv_degree);
            }
            if(svh<svl){
                remind = remind + getString(R.string.remind_svh_error)+svh+getString(R.string.remind_svh_svlerror)+svl+getString(R.string.remind_sv_degree);
            }
            remind = remind+getString(R.string.remind_reset);
            new CustomDialog(mContext).createHint(getString(R.string.remind_title), remind);
            // These fallback limits overwrite the static fields, so the step buttons and the
            // writes use 5 to 99 degrees until the next initView; 99 and 5 give (99-5)*2 = 188
            // steps.
            svh = 99;
            svl = 5;
            myArcView.setMax((svh - svl) * 2);
            myArcView.setProgress(sv - (2*svl));
            myArcView.setEnabled(true);
        }

        // With power off, the close string replaces the temperature text. With power on, sv is
        // written in degrees with a half: sv 45 shows 22.5 and sv 44 shows 22.0.
        if (power == 0) {
            disable(R.string.close);
            img_power.setImageResource(R.drawable.power2_off);
        } else {
            enable();

            if(sv%2==0){
                txt_set_temp.setText((sv / 2)+".0");
            }else {
                txt_set_temp.setText((sv / 2)+".5");
            }
            img_power.setImageResource(R.drawable.btn_power);
        }

        if (valve == 0) {
            img_valve.setImageResource(R.drawable.spark_gray);
        } else {
            img_valve.setImageResource(R.drawable.spark);
        }

        // loop 0 is manual. Otherwise temp_manual picks between the plain auto label and the
        // auto-temperature label, which reuses the hand icon.
        if (loop == 0) {
            img_mode.setImageResource(R.drawable.btn_hand);
            txt_mode.setText(R.string.control_device_hand);
        } else {
            if (temp_manual == 0) {
                img_mode.setImageResource(R.drawable.auto3);
                txt_mode.setText(R.string.control_device_auto);
            } else {
                img_mode.setImageResource(R.drawable.btn_hand);
                txt_mode.setText(R.string.control_device_auto_temp);
            }
        }

        if (remote == 0) {
            img_lock.setImageResource(R.drawable.off);
        } else {
            img_lock.setImageResource(R.drawable.on);
        }

        // Only minutes are zero-padded: hour 7 and minute 5 show as 7:05, and 17 and 30 show as
        // 17:30.
        if(rtc_min<10){
            txt_time.setText(rtc_hour+":0"+rtc_min);
        }else {
            txt_time.setText(rtc_hour+":"+rtc_min);
        }
        // A week value outside 1 to 7 matches no case and leaves the previous label in place.
        switch (rtc_week) {
            case 0x01:
                txt_week.setText(R.string.week_mon);
                break;
            case 0x02:
                txt_week.setText(R.string.week_tue);
                break;
            case 0x03:
                txt_week.setText(R.string.week_wed);
                break;
            case 0x04:
                txt_week.setText(R.string.week_thu);
                break;
            case 0x05:
                txt_week.setText(R.string.week_fri);
                break;
            case 0x06:
                txt_week.setText(R.string.week_sat);
                break;
            case 0x07:
                txt_week.setText(R.string.week_sun);
                break;
        }
        // The schedule bitmap depends on loop, timer_hour and type together, so it is redrawn
        // here, after all three are decoded.
        time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, type));
        tv_title.setText(MyApplication.selectDeviceName);

        // pv counts half degrees like sv, so pv 45 gives 22.5. The dial receives pv shifted by
        // 2*svl, the same offset as its progress, so with svl 5 it gets 35.
        int i = pv%2;
        String tempFixed;
        int trueTemp;
        if(i==0){
            tempFixed = pv/2+".0";
            trueTemp = pv;
        }else {
            tempFixed = pv/2+".5";
            trueTemp = pv;
        }
        myArcView.setTemp(trueTemp-(2*svl), ""+tempFixed);
    }

    /**
     * Restyles the screen for a device type. Type 2 uses the cold background and a blue dial, and
     * types 3 to 5 use the warm set. Type 4 hides the fan-speed row. Any other value matches no
     * case and keeps the previous styling.
     */
    private void switchTypeImg(int type) {
        switch (type) {
            case 2:
                img_type.setImageResource(R.drawable.type_cold);
                ll_all.setBackgroundResource(R.drawable.control_device_bg2);
                ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg2);
                myArcView.setArcColor(getResources().getColor(R.color.cold_color));
                myArcView.setBlue(true);
                ll_speed.setVisibility(View.VISIBLE);
                break;
            case 3:
                img_type.setImageResource(R.drawable.type_hot);
                ll_all.setBackgroundResource(R.drawable.control_device_bg);
                ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
                myArcView.setArcColor(getResources().getColor(R.color.arc_color));
                myArcView.setBlue(false);
                ll_speed.setVisibility(View.VISIBLE);
                break;
            case 4:
                img_type.setImageResource(R.drawable.type_floor_heating);
                ll_all.setBackgroundResource(R.drawable.control_device_bg);
                ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
                myArcView.setArcColor(getResources().getColor(R.color.arc_color));
                myArcView.setBlue(false);
                ll_speed.setVisibility(View.GONE);
                break;
            case 5:
                img_type.setImageResource(R.drawable.type_hot_floor_heating);
                ll_all.setBackgroundResource(R.drawable.control_device_bg);
                ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
                myArcView.setArcColor(getResources().getColor(R.color.arc_color));
                myArcView.setBlue(false);
                ll_speed.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Attaches every control handler. Each write follows one pattern on a worker thread: post
     * 0x1111, build a frame, add the CRC low byte first, send it as lowercase hex, and after a
     * valid reply update the fields and post a success message. Any failure posts the matching
     * failure code instead.
     */
    public void setListener() {
        mFinish.setOnClickListener(view -> {
            finish();
        });
        // Each tap starts its own thread, so taps made while a read is pending start further reads
        // that run in parallel.
        mRefresh.setOnClickListener(view -> {
            new Thread() {
                public void run() {
                    Refresh();
                }
            }.start();
        });
        // Steps the set point down by half a degree, draws it at once, then writes it.
        img_temp_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dial's progress plus 2*svl is sv: progress 35 with svl 5 gives 45, and one
                // step down gives 44, shown as 22.0.
                int progress = myArcView.getProgress();
                int temp = progress + (svl * 2);
                // At the lower limit the dial does not move, but the write below still runs with
                // the current value.
                if (temp > (svl * 2)) {
                    temp = temp - 1;
                    myArcView.setProgress(progress-1);
                }

                if (power == 0) {
                    disable(R.string.close);
                } else {
                    enable();
                    if(temp%2==0){
                        txt_set_temp.setText((temp / 2)+".0");
                    }else {
                        txt_set_temp.setText((temp / 2)+".5");
                    }
                }

                // The worker reads the dial again instead of using temp, so the value sent is
                // whatever the dial shows when the thread runs.
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        // A disabled dial sends 0, the value that initView draws as an empty,
                        // disabled dial.
                        int tmp = 0x00;
                        if (myArcView.isEnabled()) {
                            int progress = myArcView.getProgress();
                            tmp = progress + (svl * 2);
                        }
                        byte[] cmd = new byte[10];
                        // Function 0x06 writes one register: the address, 0x0001, goes in bytes 2
                        // and 3 and the value in bytes 4 and 5, so the set point fills the low
                        // byte and the high byte is 0.
                        cmd[0] = 0x01;
                        cmd[1] = 0x06;
                        cmd[2] = 0x00;
                        cmd[3] = 0x01;
                        cmd[4] = 0x00;
                        cmd[5] = (byte) tmp;
                        // CRC over the six command bytes; eight bytes are sent
                        int crc = MyApplication.Modbus_CRC16(cmd, 6);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        // The CRC goes out low byte first, the same order CRCCheck expects in
                        // replies.
                        cmd[6] = crc_L;
                        cmd[7] = crc_H;
                        String str = "";
                        // Each byte becomes two lowercase hex digits, with a leading zero below
                        // 0x10, so 0x01 0x06 gives "0106".
                        for (int i = 0; i < 8; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            // Once a reply is valid, cache byte 6 and sv take the new value so a
                            // redraw shows it, and a fresh read then confirms it.
                            if (CRCCheck(reply) == true) {
                                MyApplication.ret[6] = (byte) tmp;
                                sv = tmp;
                                myHandler.sendEmptyMessage(0x0301);
                                new Thread() {
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            } else
                                System.out.println("设置温度响应,校验失败");
                        }
                        // Both a nonzero code and a failed CRC end here and post 0x0303.
                        System.out.println("设置温度失败");
                        myHandler.sendEmptyMessage(0x0303);
                    }
                }.start();
            }
        });

        // Steps the set point up by half a degree. If the dial was disabled, it starts from the
        // lower limit.
        img_temp_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a disabled dial, progress -1 and temp 2*svl-1 make the step below land on
                // progress 0 and temp 2*svl; with svl 5 that shows 5.0.
                int progress = -1;
                int temp = (svl * 2) - 1;
                if (myArcView.isEnabled()) {
                    progress = myArcView.getProgress();
                    temp = progress + (svl * 2);
                } else {
                    myArcView.setEnabled(true);
                }

                // At 2*svh nothing happens and no write is sent, unlike the down button, which
                // still writes at its limit.
                if (temp < (svh * 2)) {
                    myArcView.setProgress(progress + 1);
                    temp = temp + 1;

                    if (power == 0) {
                        disable(R.string.close);
                    } else {
                        enable();
                        if(temp%2==0){
                            txt_set_temp.setText((temp / 2)+".0");
                        }else {
                            txt_set_temp.setText((temp / 2)+".5");
                        }
                    }

                    // Sends the same register 0x0001 frame as the down button.
                    new Thread() {
                        public void run() {
                            myHandler.sendEmptyMessage(0x1111);
                            int tmp = 0x00;
                            if (myArcView.isEnabled()) {
                                int progress = myArcView.getProgress();
                                tmp = progress + (svl * 2);
                            }
                            byte[] cmd = new byte[10];
                            cmd[0] = 0x01;
                            cmd[1] = 0x06;
                            cmd[2] = 0x00;
                            cmd[3] = 0x01;
                            cmd[4] = 0x00;
                            cmd[5] = (byte) tmp;
                            int crc = MyApplication.Modbus_CRC16(cmd, 6);
                            byte crc_H = (byte) ((crc >> 8) & 0xFF);
                            byte crc_L = (byte) (crc & 0xFF);
                            cmd[6] = crc_L;
                            cmd[7] = crc_H;
                            String str = "";
                            for (int i = 0; i < 8; i++) {
                                int a = 0xFF & cmd[i];
                                String q = Integer.toHexString(a);
                                if (q.length() == 1) {
                                    str = str + "0";
                                }
                                str = str + q;
                            }
                            JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                            errorCode = returnJsonObject.get("code").getAsInt();
                            if (errorCode == 0) {
                                String reply = returnJsonObject.get("data").getAsString();
                                if (CRCCheck(reply) == true) {
                                    MyApplication.ret[6] = (byte) tmp;
                                    sv = tmp;
                                    myHandler.sendEmptyMessage(0x0301);
                                    new Thread() {
                                        public void run() {
                                            Refresh();
                                        }
                                    }.start();
                                    return;
                                } else
                                    System.out.println("设置温度响应,校验失败");
                            }
                            System.out.println("设置温度失败");
                            myHandler.sendEmptyMessage(0x0303);
                        }
                    }.start();
                }
            }
        });

        myArcView.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // Only the end of a drag writes to the device; during the drag, onProgressChanged
                // only updates the label.
                int progress = myArcView.getProgress();
                int temp = progress + (svl * 2);

                if (power == 0) {
                    disable(R.string.close);
                } else {
                    enable();
                    if(temp%2==0){
                        txt_set_temp.setText((temp / 2)+".0");
                    }else {
                        txt_set_temp.setText((temp / 2)+".5");
                    }
                }

                // Sends the same set-point write as the step buttons, with the value read from the
                // dial on this thread.
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        int tmp = 0x00;
                        if (myArcView.isEnabled()) {
                            int progress = myArcView.getProgress();
                            tmp = progress + (svl * 2);
                        }
                        byte[] cmd = new byte[10];
                        cmd[0] = 0x01;
                        cmd[1] = 0x06;
                        cmd[2] = 0x00;
                        cmd[3] = 0x01;
                        cmd[4] = 0x00;
                        cmd[5] = (byte) tmp;
                        int crc = MyApplication.Modbus_CRC16(cmd, 6);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        cmd[6] = crc_L;
                        cmd[7] = crc_H;
                        String str = "";
                        for (int i = 0; i < 8; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            if (CRCCheck(reply) == true) {
                                MyApplication.ret[6] = (byte) tmp;
                                sv = tmp;
                                myHandler.sendEmptyMessage(0x0301);
                                new Thread() {
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            } else
                                System.out.println("设置温度响应,校验失败");
                        }
                        System.out.println("设置温度失败");
                        myHandler.sendEmptyMessage(0x0303);
                    }
                }.start();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                // Only user drags change the label. setProgress calls from initView and the step
                // buttons leave the text to those callers.
                if (fromUser) {
                    int temp = i + (svl * 2);
                    if (power == 0) {
                        disable(R.string.close);
                    } else {
                        enable();

                        if(temp%2==0){
                            txt_set_temp.setText((temp / 2)+".0");
                        }else {
                            txt_set_temp.setText((temp / 2)+".5");
                        }
                    }
                }
            }
        });

        // The schedule editor opens on a long press, not a tap.
        time_schedule.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, TimeScheduleSettingActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // Toggles power by rewriting register 0. The lock byte and the flag bits stay as they are;
        // only bit 0 changes.
        ll_power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("电源按下");
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        byte[] cmd = new byte[10];
                        cmd[0] = 0x01;
                        cmd[1] = 0x06;
                        cmd[2] = 0x00;
                        cmd[3] = 0x00;
                        // The high byte carries the current lock state, so this write leaves the
                        // lock as it is.
                        cmd[4] = (byte) remote;
                        int addFnc = fnc << 1;
                        int addFnh = fnh << 2;
                        int addAnl = anl << 3;
                        int addValve = valve << 4;
                        int addRtd = rtd_open << 5;
                        int addManual = temp_manual << 6;
                        // Bit 0 is the inverse of the current power. With valve 1 and the other
                        // flags 0, the byte is 0x11 when powering on and 0x10 when powering off.
                        if (power == 0)
                            cmd[5] = (byte) ((0x00 | 0x01 | addFnc | addFnh | addAnl | addValve | addRtd | addManual));
                        else
                            cmd[5] = (byte) ((0x00 | 0x00 | addFnc | addFnh | addAnl | addValve | addRtd | addManual));

                        int crc = MyApplication.Modbus_CRC16(cmd, 6);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        cmd[6] = crc_L;
                        cmd[7] = crc_H;
                        String str = "";
                        for (int i = 0; i < 8; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            if (CRCCheck(reply) == true) {
                                // power and ret[4] flip only after a valid reply; the message then
                                // redraws the power and valve icons.
                                if (power == 0) {
                                    power = 1;
                                    MyApplication.ret[4] = (byte) ((0x00 | 0x01 | addFnc | addFnh | addAnl | addValve | addRtd | addManual));
                                    myHandler.sendEmptyMessage(0x0102);
                                } else {
                                    power = 0;
                                    MyApplication.ret[4] = (byte) ((0x00 | 0x00 | addFnc | addFnh | addAnl | addValve | addRtd | addManual));
                                    myHandler.sendEmptyMessage(0x0101);
                                }
                                // Controls are not enabled or disabled by the message; the reread
                                // reaches initView, which does that from the new power bit.
                                new Thread() {
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            }
                        }
                        System.out.println("开关机失败");
                        myHandler.sendEmptyMessage(0x0103);
                    }
                }.start();
            }
        });

        // Toggles between manual mode and the saved loop by rewriting register 2. The new loop
        // goes in the low nibble of the high byte, loop_backup stays in its high nibble, and sen
        // fills the low byte.
        ll_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("模式按下");
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        byte[] cmd = new byte[10];
                        cmd[0] = 0x01;
                        cmd[1] = 0x06;
                        cmd[2] = 0x00;
                        cmd[3] = 0x02;

                        // There are three cases. Manual goes to loop_backup, auto with temp_manual
                        // 0 goes to manual, and auto with temp_manual 1 also goes to loop_backup.
                        if (loop == 0)
                            cmd[4] = (byte) loop_backup;
                        else {
                            if (temp_manual == 0)
                                cmd[4] = 0x00;
                            else
                                cmd[4] = (byte) loop_backup;
                        }
                        // With loop_backup 3, a switch out of manual sends 0x33, and a switch into
                        // manual sends 0x30.
                        cmd[4] = (byte) (cmd[4] | (loop_backup << 4));
                        cmd[5] = (byte) sen;

                        int crc = MyApplication.Modbus_CRC16(cmd, 6);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        cmd[6] = crc_L;
                        cmd[7] = crc_H;
                        String str = "";
                        for (int i = 0; i < 8; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            if (CRCCheck(reply) == true) {
                                // Cache byte 7 is rebuilt the same way, so a redraw before the
                                // next read shows the new mode.
                                if (loop == 0) {
                                    loop = loop_backup;
                                    MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
                                    // 0x0202 always draws the plain auto label; the Refresh below
                                    // lets initView choose the label from temp_manual.
                                    myHandler.sendEmptyMessage(0x0202);
                                } else {
                                    if (temp_manual == 0) {
                                        loop = 0;
                                        MyApplication.ret[7] &= 0x00;
                                        MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
                                        myHandler.sendEmptyMessage(0x0201);
                                    } else {
                                        loop = loop_backup;
                                        MyApplication.ret[7] = (byte) (loop | (loop_backup << 4));
                                        myHandler.sendEmptyMessage(0x0202);
                                    }
                                }
                                new Thread() {
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            } else
                                System.out.println("模式切换,校验失败");
                        }
                        System.out.println("模式切换失败");
                        myHandler.sendEmptyMessage(0x0203);
                    }
                }.start();
            }
        });


        // Advanced settings open on a long press, and hard_ver masked to 0..255 picks the screen:
        // 0 to 15, 64 to 79 and 128 to 143 each map to one activity. Other values open nothing,
        // yet the press is still reported as handled.
        ll_setting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent =new Intent();
                if((hard_ver&0xff)>=0 && (hard_ver&0xff)<=15){
                    intent.setClass(mContext, AdvanceSettingGeneral.class);
                    startActivity(intent);
                }
                else if((hard_ver&0xff)>=64 && (hard_ver&0xff)<=79){
                    intent.setClass(mContext, AdvanceSettingHybrid.class);
                    startActivity(intent);
                }
                else if((hard_ver&0xff)>=128 && (hard_ver&0xff)<=143){
                    intent.setClass(mContext, AdvanceSettingRF.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        ll_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("键锁按下");
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        byte[] cmd = new byte[10];
                        cmd[0] = 0x01;
                        cmd[1] = 0x06;
                        cmd[2] = 0x00;
                        cmd[3] = 0x00;
                        // Flips the high byte of register 0 between 0 and 1; the low byte carries
                        // power and the other flags as ll_power writes them.
                        if (remote == 0x00)
                            cmd[4] = 0x01;
                        else
                            cmd[4] = 0x00;
                        // With power 1 and valve 1 and the other flags 0, this byte is 0x11.
                        cmd[5] = (byte) (power | fnc << 1 | fnh << 2 | anl << 3 | valve << 4 | rtd_open << 5 | temp_manual << 6);
                        int crc = MyApplication.Modbus_CRC16(cmd, 6);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        cmd[6] = crc_L;
                        cmd[7] = crc_H;
                        String str = "";
                        for (int i = 0; i < 8; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            if (CRCCheck(reply) == true) {
                                // remote and ret[3] change only after a valid reply.
                                if (remote == 0x00) {
                                    remote = 0x01;
                                    MyApplication.ret[3] = 0x01;
                                    myHandler.sendEmptyMessage(0x0502);
                                } else {
                                    remote = 0x00;
                                    MyApplication.ret[3] = 0x00;
                                    myHandler.sendEmptyMessage(0x0501);
                                }
                                // No Refresh follows a lock change. The icon is updated only
                                // through message 0x0502 or 0x0501.
                                return;
                            } else
                                System.out.println("键盘锁设置,校验失败");
                        }
                        System.out.println("键盘锁设置失败");
                        myHandler.sendEmptyMessage(0x0503);
                    }
                }.start();
            }
        });

        // Sets the device clock to the phone's local time with a single function 0x10 write.
        ll_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("时钟同步按下");
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(0x1111);
                        byte[] cmd = new byte[13];
                        // Function 0x10 writes several registers: start 0x0008, count 2, then 4
                        // data bytes. The frame is 7 header bytes, 4 data bytes and 2 CRC bytes,
                        // 13 in all.
                        cmd[0] = 0x01;
                        cmd[1] = 0x10;
                        cmd[2] = 0x00;
                        cmd[3] = 0x08;
                        cmd[4] = 0x00;
                        cmd[5] = 0x02;
                        cmd[6] = 0x04;
                        Time mTime = new Time();
                        mTime.setToNow();
                        // Time.month counts from 0, hence the +1; this string is only logged.
                        String mytime = "" + mTime.year + "年 " + (mTime.month + 1) + "月 " + mTime.monthDay + "日 " + mTime.hour + "h " + mTime.minute + "m " + mTime.second;
                        System.out.println("msg:" + mytime);
                        // Calendar counts Sunday as 1 through Saturday as 7. This maps it to
                        // Monday 1 through Sunday 7, so Monday, 2, becomes 1 and Sunday, 1,
                        // becomes 7.
                        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        if (week >= 2)
                            week = week - 1;
                        else
                            week = 7;
                        cmd[7] = (byte) mTime.hour;
                        cmd[8] = (byte) mTime.minute;
                        cmd[9] = (byte) mTime.second;
                        cmd[10] = (byte) week;
                        int len = cmd.length;
                        // len - 2 leaves out the two CRC slots, so the CRC covers bytes 0 to 10.
                        int crc = MyApplication.Modbus_CRC16(cmd, len - 2);
                        byte crc_H = (byte) ((crc >> 8) & 0xFF);
                        byte crc_L = (byte) (crc & 0xFF);
                        cmd[len - 2] = crc_L;
                        cmd[len - 1] = crc_H;
                        String str = "";
                        for (int i = 0; i < cmd.length; i++) {
                            int a = 0xFF & cmd[i];
                            String q = Integer.toHexString(a);
                            if (q.length() == 1) {
                                str = str + "0";
                            }
                            str = str + q;
                        }
                        JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                        errorCode = returnJsonObject.get("code").getAsInt();
                        if (errorCode == 0) {
                            String reply = returnJsonObject.get("data").getAsString();
                            if (CRCCheck(reply) == true) {
                                // The rtc fields take the phone's values before Refresh reads them
                                // again, so 0x0701 can redraw the clock at once.
                                rtc_hour = mTime.hour;
                                rtc_min = mTime.minute;
                                rtc_sec = mTime.second;
                                rtc_week = week;
                                myHandler.sendEmptyMessage(0x0701);
                                new Thread() {
                                    public void run() {
                                        Refresh();
                                    }
                                }.start();
                                return;
                            } else
                                System.out.println("时钟同步,校验失败");
                        }
                        System.out.println("时钟同步失败");
                        myHandler.sendEmptyMessage(0x0703);
                    }
                }.start();
            }
        });

        // Offers four device types; each item passes its index to chooseType.
        ll_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ActionSheetDialog(mContext).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .setTitle(getString(R.string.mode_selection))
                        .addSheetItem(getString(R.string.wind_disc_cooling_mode), ActionSheetDialog.SheetItemColor.Blue, R.drawable.type_cold,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        chooseType(which);
                                    }
                                }).addSheetItem(getString(R.string.wind_disk_heating_mode), ActionSheetDialog.SheetItemColor.Blue, R.drawable.type_hot,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseType(which);
                            }
                        }).addSheetItem(getString(R.string.floor_heating_type), ActionSheetDialog.SheetItemColor.Blue, R.drawable.type_floor_heating,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseType(which);
                            }
                        }).addSheetItem(getString(R.string.heating_mode_of_wind_disk_floor_heating), ActionSheetDialog.SheetItemColor.Blue, R.drawable.type_hot_floor_heating,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseType(which);
                            }
                        }).show();
            }
        });

        // Offers four fan speeds; each item passes its index to chooseSpeed.
        ll_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ActionSheetDialog(mContext).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .setTitle(getString(R.string.wind_speed))
                        .addSheetItem(getString(R.string.low_speed), ActionSheetDialog.SheetItemColor.Blue, R.drawable.wind_low,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        chooseSpeed(which);
                                    }
                                }).addSheetItem(getString(R.string.middle_speed), ActionSheetDialog.SheetItemColor.Blue, R.drawable.wind_middle,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseSpeed(which);
                            }
                        }).addSheetItem(getString(R.string.high_speed), ActionSheetDialog.SheetItemColor.Blue, R.drawable.wind_high,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseSpeed(which);
                            }
                        }).addSheetItem(getString(R.string.auto_speed), ActionSheetDialog.SheetItemColor.Blue, R.drawable.wind_auto,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                chooseSpeed(which);
                            }
                        }).show();
            }
        });
    }

    /**
     * Writes register 7 with dly in the high byte and the new type with the current speed in the
     * low byte. type becomes which + 1 before the write, so a failed write leaves the field
     * changed until the next initView. The same value goes to switchTypeImg, which styles types 2
     * to 5 only.
     */
    private void chooseType(final int which) {
        Log.e("which", "which=" + which);
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(0x1111);
                byte[] cmd = new byte[10];
                cmd[0] = 0x01;
                cmd[1] = 0x06;
                cmd[2] = 0x00;
                cmd[3] = 0x07;
                cmd[4] = (byte) dly;
                type = which + 1;
                // With type 3 and speed 2 the low byte is 0x32.
                cmd[5] = (byte) ((type << 4) | speed);
                int crc = MyApplication.Modbus_CRC16(cmd, 6);
                byte crc_H = (byte) ((crc >> 8) & 0xFF);
                byte crc_L = (byte) (crc & 0xFF);
                cmd[6] = crc_L;
                cmd[7] = crc_H;
                String str = "";
                for (int i = 0; i < 8; i++) {
                    int a = 0xFF & cmd[i];
                    String q = Integer.toHexString(a);
                    if (q.length() == 1) {
                        str = str + "0";
                    }
                    str = str + q;
                }
                JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                errorCode = returnJsonObject.get("code").getAsInt();
                if (errorCode == 0) {
                    String reply = returnJsonObject.get("data").getAsString();
                    if (CRCCheck(reply) == true) {
                        // arg1 carries the type to the main thread, where switchTypeImg restyles
                        // the screen.
                        Message msg = new Message();
                        msg.what = 0x0802;
                        msg.arg1 = type;
                        myHandler.sendMessage(msg);
                        new Thread() {
                            public void run() {
                                Refresh();
                            }
                        }.start();
                        return;
                    }
                }
                myHandler.sendEmptyMessage(0x0804);
            }
        }.start();
    }

    /**
     * Writes register 7 like chooseType but changes only the low nibble. speed is set to which
     * before the write, and no Refresh follows, so the icon changes only through message 0x0801.
     */
    private void chooseSpeed(final int which) {
        new Thread() {
            public void run() {
                myHandler.sendEmptyMessage(0x1111);
                byte[] cmd = new byte[10];
                cmd[0] = 0x01;
                cmd[1] = 0x06;
                cmd[2] = 0x00;
                cmd[3] = 0x07;
                cmd[4] = (byte) dly;
                speed = which;
                cmd[5] = (byte) ((type << 4) | speed);
                int crc = MyApplication.Modbus_CRC16(cmd, 6);
                byte crc_H = (byte) ((crc >> 8) & 0xFF);
                byte crc_L = (byte) (crc & 0xFF);
                cmd[6] = crc_L;
                cmd[7] = crc_H;
                String str = "";
                for (int i = 0; i < 8; i++) {
                    int a = 0xFF & cmd[i];
                    String q = Integer.toHexString(a);
                    if (q.length() == 1) {
                        str = str + "0";
                    }
                    str = str + q;
                }
                JsonObject returnJsonObject = openSdkPackaging.passThrough(selectDeviceMac, str);
                errorCode = returnJsonObject.get("code").getAsInt();
                if (errorCode == 0) {
                    String reply = returnJsonObject.get("data").getAsString();
                    if (CRCCheck(reply) == true) {
                        Message msg = new Message();
                        msg.what = 0x0801;
                        msg.arg1 = speed;
                        myHandler.sendMessage(msg);
                        return;
                    }
                }
                myHandler.sendEmptyMessage(0x0803);
            }
        }.start();
    }

    /**
     * Created as a field while the activity is built on the main thread, so it handles messages
     * there; worker threads post to it whenever views must change. Each result code hides the
     * progress bar and shows the refresh button again, undoing 0x1111.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x0401: // device query succeeded
                    // initView also hides the progress bar; the refresh button is shown again
                    // here.
                    initView();
                    progressbar.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;
                case 0x0403: // device query failed
                    progressbar.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    // A failed read keeps the previous drawing; only the toast reports the
                    // failure.
                    ToastUtils.showToast(mContext, getString(R.string.control_device_refresh_fail));
                    break;
                case 0x1111: // request in progress
                    progressbar.setVisibility(View.VISIBLE);
                    mRefresh.setVisibility(View.GONE);
                    break;
                case 0x0301: // set temperature succeeded
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;
                case 0x0303: // set temperature failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_sv_fail));
                    break;
                case 0x0502: // key lock on
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_lock.setImageResource(R.drawable.on);
                    break;
                case 0x0501: // key lock off
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_lock.setImageResource(R.drawable.off);
                    break;
                case 0x0503: // key lock failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_lock_fail));
                    break;
                case 0x0202: // auto mode
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_mode.setImageResource(R.drawable.auto3);
                    txt_mode.setText(R.string.control_device_auto);
                    // The schedule bitmap is redrawn with the loop value the worker has just set.
                    time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, type));
                    break;
                case 0x0201: // manual mode
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_mode.setImageResource(R.drawable.btn_hand);
                    txt_mode.setText(R.string.control_device_hand);
                    time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, type));
                    break;
                case 0x0203: // mode switch failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_mode_fail));
                    break;
                case 0x0102: // powered on
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_power.setImageResource(R.drawable.btn_power);
                    if (valve == 0) {
                        img_valve.setImageResource(R.drawable.spark_gray);
                    } else {
                        img_valve.setImageResource(R.drawable.spark);
                    }
                    break;
                case 0x0101: // powered off
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_power.setImageResource(R.drawable.power2_off);
                    // Powering off turns the valve icon gray whatever the valve bit holds.
                    img_valve.setImageResource(R.drawable.spark_gray);
                    break;
                case 0x0103: // power switch failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_poweron_fail));
                    break;
                case 0x0701: // clock synchronised
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    if(rtc_min<10){
                        txt_time.setText(rtc_hour + ":0" + rtc_min);
                    }else {
                        txt_time.setText(rtc_hour + ":" + rtc_min);
                    }
                    switch (rtc_week) {
                        case 0x01:
                            txt_week.setText(R.string.week_mon);
                            break;
                        case 0x02:
                            txt_week.setText(R.string.week_tue);
                            break;
                        case 0x03:
                            txt_week.setText(R.string.week_wed);
                            break;
                        case 0x04:
                            txt_week.setText(R.string.week_thu);
                            break;
                        case 0x05:
                            txt_week.setText(R.string.week_fri);
                            break;
                        case 0x06:
                            txt_week.setText(R.string.week_sat);
                            break;
                        case 0x07:
                            txt_week.setText(R.string.week_sun);
                            break;
                    }
                    ToastUtils.showToast(mContext, getString(R.string.control_device_time_suc));
                    break;
                // Restores only the progress bar and the refresh button, with no toast.
                case 0x0702:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;
                case 0x0703: // clock synchronisation failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_time_fail));
                    break;
                case 0x0802: // device type changed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    // This local type, like speed below, hides the static field; the static values
                    // were already set on the worker thread.
                    int type = msg.arg1;
                    switchTypeImg(type);
                    break;
                case 0x0804: // device type change failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_type_fail));
                    break;
                case 0x0801: // fan speed changed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    int speed = msg.arg1;
                    img_speed.setImageResource(davellUtils.switchSpeedImg(speed));
                    break;
                case 0x0803: // fan speed change failed
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(mContext, getString(R.string.control_device_speed_fail));
                    break;
            }
        }
    };

    /**
     * This handler reuses 0x0101..0x0103 with meanings of its own. Here 0x0103 means a failed query; in
     * myHandler it means a failed power switch.
     */
    Handler myHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x0101:
                    progressbar.setVisibility(View.VISIBLE);
                    break;
                case 0x0102:
                    progressbar.setVisibility(View.GONE);
                    initView();
                    break;
                case 0x0103: // query answer failed the CRC check
                    progressbar.setVisibility(View.GONE);
                    String msg_temp;
                    // errorCode is read when the message is handled, not when it was posted.
                    // Refresh posts 0x0103 only after a zero code, so the usual result here is the
                    // final else text.
                    if (errorCode == -1) {
                        msg_temp = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        msg_temp = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        initView();
                        disable(R.string.new_off_line);
                        return;
                    } else if (errorCode == -4) {
                        msg_temp = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        msg_temp = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        msg_temp = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        initView();
                        disable(R.string.reset);
                        return;
                    } else if (errorCode == -100) {
                        initView();
                        disable(R.string.time_out);
                        return;
                    } else
                        msg_temp = getString(R.string.control_device_query_fail);
                    new CustomDialog(mContext).createHint(getString(R.string.hint), msg_temp);
                    break;
                case 0x0104: // query returned an error code
                    progressbar.setVisibility(View.GONE);
                    String errorText;
                    // Uses the same mapping as 0x0103, except that -100 has no branch and falls to
                    // the general query-failure text.
                    if (errorCode == -1) {
                        errorText = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        errorText = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        initView();
                        disable(R.string.new_off_line);
                        return;
                    } else if (errorCode == -4) {
                        errorText = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        errorText = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        errorText = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        initView();
                        disable(R.string.reset);
                        return;
                    } else
                        errorText = getString(R.string.control_device_query_fail);
                    new CustomDialog(mContext).createHint(getString(R.string.hint), errorText);
                    break;
            }
        }
    };

    /**
     * Shows a status string in place of the temperature and disables the controls. ll_power,
     * mFinish and mRefresh are not in the list, so they stay usable.
     */
    private void disable(int resId) {
        txt_set_temp.setText(resId);
        TextSetTempFixed.setVisibility(View.GONE);
        ll_misc.setEnabled(false);
        ll_mode.setEnabled(false);
        ll_setting.setEnabled(false);
        ll_lock.setEnabled(false);
        ll_time.setEnabled(false);
        img_temp_sub.setEnabled(false);
        img_temp_add.setEnabled(false);
        myArcView.setEnabled(false);
        // The valve icon turns gray whatever the valve bit holds; enable restores it from valve.
        img_valve.setImageResource(R.drawable.spark_gray);
        time_schedule.setEnabled(false);
        ll_type.setEnabled(false);
        ll_speed.setEnabled(false);
    }

    /**
     * Reverses disable. It does not set the temperature text, so callers write that text after
     * calling it.
     */
    private void enable() {
        ll_misc.setEnabled(true);
        TextSetTempFixed.setVisibility(View.VISIBLE);
        ll_mode.setEnabled(true);
        ll_setting.setEnabled(true);
        ll_lock.setEnabled(true);
        ll_time.setEnabled(true);
        img_temp_sub.setEnabled(true);
        img_temp_add.setEnabled(true);
        myArcView.setEnabled(true);
        time_schedule.setEnabled(true);
        ll_type.setEnabled(true);
        ll_speed.setEnabled(true);
        if (valve == 0) {
            img_valve.setImageResource(R.drawable.spark_gray);
        } else {
            img_valve.setImageResource(R.drawable.spark);
        }
    }

    /**
     * Parses into a local array on every call, so threads checking replies at once do not share
     * bytes.
     */
    public boolean CRCCheck(String ret_str) {
        // Each byte comes from two hex digits; an odd trailing digit is dropped by the division,
        // and a non-hex pair throws NumberFormatException from parseInt, which this method does
        // not catch.
        byte[] ret = new byte[ret_str.length() / 2];
        boolean crc_ret = false;
        for (int i = 0; i < ret_str.length() / 2; i++) {
            ret[i] = (byte) Integer.parseInt(ret_str.substring(i * 2, i * 2 + 2), 16);
        }
        // The CRC covers every byte but the last two, and is compared with those two read low byte
        // first: a reply ending 0x12 0x34 is compared as 0x3412.
        int crc_data = MyApplication.Modbus_CRC16(ret, ret.length - 2);
        int crc_scr = ((ret[ret.length - 1] & 0xFF) << 8) | (ret[ret.length - 2] & 0xFF);
        if (crc_data == crc_scr)
            crc_ret = true;
        return crc_ret;
    }
}
