/*
 * An Android screen that shows and controls one climate unit reached through BLNetwork
 * "passthrough" JSON requests carrying Modbus frames as hex text. Each user action runs on a
 * worker thread, which builds a frame, appends a CRC, sends it with requestDispatch and checks the
 * CRC of the reply. On success it updates the static fields and the shared register image
 * MyApplication.ret, then posts a what-code to myHandler, or to myHandler2 for read errors, so the
 * views change on the main thread. initView decodes MyApplication.ret into the static fields and
 * redraws everything. Most confirmed writes are followed by Refresh, which re-reads the device and
 * posts refresh_msg1 so that initView runs again. errorCode and isOff are shared between the
 * workers and the handlers, and the handlers must exist before any worker posts to them.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeSchedule;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.view.Dialog.ActionSheetDialog;
import com.privelix.davell.view.Dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.privelix.davell.view.OnCallbackInterface;
import com.privelix.davell.view.SeekArcAC;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import static com.privelix.davell.modbus.MyApplication.Modbus_CRC16;

/**
 * Implements OnCallbackInterface only through callRefresh, which switches the screen to another
 * device from MyApplication.DeviceList and queries it.
 */
public class ControlDeviceAC extends Activity implements OnCallbackInterface{

	/**
	 * Key names for the JSON request objects; every request below sets its api id and command
	 * through these two strings.
	 */
	private String api_id = "api_id";
	private String command = "command";
	/**
	 * Mac that every frame is addressed to; copied from MyApplication in onCreate and replaced in
	 * callRefresh when the user picks another device.
	 */
	public  static String selectDeviceMac;
	/**
	 * Shared network object from MyApplication; requestDispatch returns the JSON reply as a
	 * string, and every call to it here is made on a worker thread.
	 */
	private BLNetwork mBlNetwork;
	private Context context = this;
	private ImageButton mReturnButton;
	private ImageButton mRefreshButton;
	private ProgressBar progressbar;
	private SeekArcAC myArcView;
	/**
	 * Scratch buffer for the latest reply frame, reallocated by each write and by Refresh; unlike
	 * MyApplication.ret it belongs to this instance and can hold a reply whose CRC did not match.
	 */
	public byte[] ret;
	private Button btn_room;
	private TextView txt_set_temp,txt_set_temp0,txt_pv1,txt_mode,txt_time,txt_week;
	private ImageView img_power,img_mode,img_lock,img_speed;
	private LinearLayout ll_power, ll_max, ll_mode, ll_speed,ll_misc,ll_lock,ll_time,ll_setting;
	/**
	 * Decoded device values. They are static, so every thread here sees the same copies and they
	 * outlive this activity instance; initView refills them from MyApplication.ret, and the write
	 * paths change them after a confirmed reply.
	 */
	private static int power,controlMode,windSpeed,pv,sv,dif,adj;
	/**
	 * Timer period values; the hour fields are masked to 0..255 so that bit 7 survives as the
	 * active flag that disp_time_schedule tests and strips.
	 */
	private static int loop,openHour1,openMinute1,closeHour1,closeMinute1,openHour2,openMinute2,closeHour2,closeMinute2;
	private TextView txt_timer1,txt_timer2,txt_timer3,txt_timer4;
	private LinearLayout ll_time_schedule;
	private ImageView period_time1,period_time2,period_time3,period_time4;
	/**
	 * Setpoint text sizes in pixels, computed once the arc has a size; both are set to the same
	 * value and are 0 until the layout listener runs.
	 */
	private float txt_set_temp_on_TextSize, txt_set_temp_off_TextSize;
    Timer main_timer = null;
    InputCheck_TimerTask inputcheck_timertask;
    private ImageView img_temp_sub,img_temp_add;
    /**
     * Set once the device is found offline or reset, and initView then draws placeholders instead
     * of decoding MyApplication.ret. Query and Refresh clear it on a successful request, and the
     * state thread clears it when the status is not OFFLINE.
     */
    private boolean isOff;
    private TextView tv_title;
    /**
     * sh1 and sl1 serve as the arc's upper and lower setpoint bounds in every mode except 3, which
     * uses sh2 and sl2; hour, minute, second and week hold the device clock.
     */
    private static int fanMode,freMode,sh1,sl1,sh2,sl2,hour,minute,second,week;
    /**
     * lock is the upper nibble and lockState the lower nibble of register 0's high byte, and valve
     * is bit 4 of its low byte.
     */
    private static int lock,lockState,valve;
    /**
     * Both handlers are created in onCreate on the main thread, so any message a worker sends to
     * them is handled there. myHandler takes write results and myHandler2 takes read results and
     * errorCode dialogs.
     */
    Handler myHandler;
    Handler myHandler2;
    private ImageView img_valve;

    private class InputCheck_TimerTask extends TimerTask{
        /**
         * Meant to run on a Timer thread and pass a message to myHandler. obtainMessage with no
         * arguments leaves what at 0, which matches none of myHandler's cases and goes to default.
         */
        @Override
        public void run()
        {
            // 定义一个消息传过去
            Message msg = myHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("响应状态", 123);
            msg.setData(bundle);
            // 发送消息
            msg.sendToTarget();

        }
    }

	/**
	 * progress_msg shows the spinner and hides the refresh button while a request is in flight;
	 * every other myHandler case swaps them back.
	 */
	final int progress_msg = 0x1111;
    /**
     * The high byte names the action (01 power, 02 fan speed, 03 setpoint, 04 refresh, 05 key
     * lock, 06 mode, 07 clock), and the last low value in each group is its failure code. The raw
     * values 0x0101 to 0x0104 are also the case labels of myHandler2, which reads them
     * differently.
     */
    final int power_on_msg = 0x0101;
    final int power_off_msg= 0x0102;
    final int power_fail_msg = 0x0103;
    final int mini_wind_msg = 0x0201;
    final int middle_wind_msg = 0x0202;
    final int big_wind_msg = 0x0203;
    final int auto_wind_msg = 0x0204;
    final int wind_fail_msg = 0x0205;
    final int sv_msg1 = 0x0301;
    final int sv_msg2 = 0x0302;
    final int sv_msg3 = 0x0303;
    final int refresh_msg1 = 0x0401;
    final int refresh_msg2 = 0x0402;
    final int refresh_msg3 = 0x0403;
    final int remote_msg1 = 0x0501;
    final int remote_msg2 = 0x0502;
    final int remote_msg3 = 0x0503;
    final int mode_cool_msg = 0x0601;
    final int mode_heat_msg = 0x0602;
    final int mode_wind_msg = 0x0603;
    final int mode_fail_msg = 0x0604;
    final int time_msg1 = 0x0701;
    final int time_msg2 = 0x0702;
    final int time_msg3 = 0x0703;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A non-null saved state means the activity is being re-created, and in that case the
        // whole process ends itself at once instead of restoring.
        if (null!=savedInstanceState)
             android.os.Process.killProcess(android.os.Process.myPid());
		System.out.println("ControlDeviceAC onCreate");
		// The no-title feature has to be requested before setContentView adds the content, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_device_ac);
		// The network object and mac are set before findView because findView starts the state
		// request thread that uses both.
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		// findView must run before setListener, which attaches listeners to the views that
		// findView looks up.
		findView();
        initDeviceListBtn();
		setListener();


        inputcheck_timertask = new InputCheck_TimerTask();

        // Each result case hides the spinner, restores the refresh button that progress_msg hid,
        // and then applies its own change.
        myHandler= new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what) {
                    case progress_msg:
                        progressbar.setVisibility(View.VISIBLE);
                        mRefreshButton.setVisibility(View.GONE);
                        break;
                    // power_on_msg and power_off_msg only swap the icon; the full redraw comes
                    // from the Refresh that the power listener starts right after posting them.
                    case power_on_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_power.setImageResource(R.drawable.btn_power);
                        break;
                    case power_off_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_power.setImageResource(R.drawable.power2_off);
                        break;
                    // Reached when the request code is non-zero or the reply's CRC does not match;
                    // the local power state is left as it was.
                    case power_fail_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(ControlDeviceAC.this, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT).show();
                        break;
                    // The re-read runs on a worker thread; its refresh_msg1 redraws the screen from
                    // the register image after the new speed icon is set.
                    case mini_wind_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_speed.setImageResource(R.drawable.mini_wind);
                        break;
                    case middle_wind_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_speed.setImageResource(R.drawable.middle_wind);
                        break;
                    case big_wind_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_speed.setImageResource(R.drawable.big_wind);
                        break;
                    case auto_wind_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_speed.setImageResource(R.drawable.auto_wind);
                        break;
                    // No Refresh is started on failure, so the speed icon keeps the last confirmed
                    // value.
                    case wind_fail_msg:
                        mRefreshButton.setVisibility(View.VISIBLE);
                        progressbar.setVisibility(View.GONE);
                        Toast.makeText(ControlDeviceAC.this, R.string.control_device_speed_fail, Toast.LENGTH_SHORT).show();
                        break;
                    // sv_msg1 only restores the toolbar; the click handler has already shown the
                    // new setpoint, and Set_Temp_Thread follows it with a Refresh.
                    case sv_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        break;
                    case sv_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(ControlDeviceAC.this, R.string.control_device_sv_fail, Toast.LENGTH_SHORT).show();
                        break;
                    // Refresh posts this only after copying a CRC-checked reply into
                    // MyApplication.ret, so initView redraws from fresh data.
                    case refresh_msg1:
                        initView();
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        break;
                    case refresh_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(context, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT).show();
                        break;
                    // remote_msg1 means the lock was just cleared (off icon) and remote_msg2 that
                    // it was just set; the lock listener chooses between them after a confirmed
                    // reply.
                    case remote_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_lock.setImageResource(R.drawable.off);
                        break;
                    case remote_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_lock.setImageResource(R.drawable.on);
                        break;
                    case remote_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(context, getString(R.string.control_device_lock_fail), Toast.LENGTH_SHORT).show();
                        break;
                    // Mode changes set the icon at once and re-read the device in the background,
                    // and initView then takes the arc limits from the pair for the new mode
                    // (sh2/sl2 for mode 3).
                    case mode_cool_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_mode.setImageResource(R.drawable.cool);
                        break;
                    case mode_heat_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_mode.setImageResource(R.drawable.heat);
                        break;
                    case mode_wind_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        refreshInBackground();
                        img_mode.setImageResource(R.drawable.wind);
                        break;
                    case mode_fail_msg:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(context, getString(R.string.control_device_mode_fail), Toast.LENGTH_SHORT).show();
                        break;
                    // Shows the clock just sent, taken from the static hour, minute and week set
                    // by the time listener. Only the minute is zero-padded, so 9 h 5 min reads
                    // 9:05.
                    case time_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        if(minute<10)
                            txt_time.setText(hour+":0"+minute);
                        else
                            txt_time.setText(hour+":"+minute);
                        // week runs from 1 for Monday to 7 for Sunday; any other value leaves the
                        // previous text on screen.
                        switch(week)
                        {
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
                        Toast.makeText(ControlDeviceAC.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT).show();
                        break;
                    case time_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        break;
                    case time_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        Toast.makeText(ControlDeviceAC.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };

        // Handles the read path: 0x0101 shows the spinner, 0x0102 redraws after a verified query,
        // and 0x0103 and 0x0104 turn errorCode into a message.
        myHandler2= new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what) {
                    case 0x0101:
                        progressbar.setVisibility(View.VISIBLE);
                        break;
                    // Query reaches this case by posting power_off_msg, which has the same value
                    // 0x0102.
                    case 0x0102:
                        progressbar.setVisibility(View.GONE);
                        initView();
                        break;
                    // Query and Refresh post power_fail_msg, whose value is 0x0103, when the
                    // reply's CRC does not match. errorCode then still holds 0 from the successful
                    // request, so the last branch picks the generic query-failure text.
                    case 0x0103:
                        progressbar.setVisibility(View.GONE);
                        String msg_fail = null;
                        // Codes -3 and -7 show no dialog. The screen is disabled with the offline
                        // or reset label, isOff is set so initView draws placeholders, and the
                        // break leaves the switch before the dialog code.
                        if(errorCode==-1){
                            msg_fail = getString(R.string.probe_list_code_error_1);
                        }else
                        if(errorCode==-2){
                            msg_fail = getString(R.string.probe_list_code_error_2);
                        }else
                        if(errorCode==-3){
                            disable(R.string.new_off_line);
                            isOff = true;
                            initView();
                            break;
                        }else
                        if(errorCode==-4){
                            msg_fail = getString(R.string.probe_list_code_error_4);
                        }else
                        if(errorCode==-5){
                            msg_fail = getString(R.string.probe_list_code_error_5);
                        }else
                        if(errorCode==-6){
                            msg_fail = getString(R.string.probe_list_code_error_6);
                        }else if(errorCode==-7){
                            disable(R.string.reset);
                            isOff = true;
                            initView();
                            break;
                        }else {
                            msg_fail = getString(R.string.control_device_query_fail);
                        }
                        // The dialog has one confirm button with no listener, so tapping it only
                        // closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle(R.string.hint)
                                .setMessage(msg_fail);
                        builder.setPositiveButton(getString(R.string.yes), null);
                        builder.create().show();
                        break;
                    // Maps the same codes in the same way as 0x0103. Query and Refresh post it
                    // when the request code is non-zero, and the state thread posts it after
                    // forcing errorCode to -3.
                    case 0x0104:
                        progressbar.setVisibility(View.GONE);
                        String msg_fail2 = null;
                        if(errorCode==-1){
                            msg_fail2 = getString(R.string.probe_list_code_error_1);
                        }else if(errorCode==-2){
                            msg_fail2 = getString(R.string.probe_list_code_error_2);
                        }else if(errorCode==-3){
                            disable(R.string.new_off_line);
                            isOff = true;
                            initView();
                            break;
                        }else if(errorCode==-4){
                            msg_fail2 = getString(R.string.probe_list_code_error_4);
                        }else if(errorCode==-5){
                            msg_fail2 = getString(R.string.probe_list_code_error_5);
                        }else if(errorCode==-6){
                            msg_fail2 = getString(R.string.probe_list_code_error_6);
                        }else if(errorCode==-7){
                            disable(R.string.reset);
                            isOff = true;
                            initView();
                            break;
                        }else{
                            msg_fail2 = getString(R.string.control_device_query_fail);
                        }
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context)
                                .setTitle(R.string.hint)
                                .setMessage(msg_fail2);
                        builder2.setPositiveButton(getString(R.string.yes), null);
                        builder2.create().show();
                        break;
                    default:
                        break;
                }
            }
        };
	}

	@Override
	protected void onResume() {
		System.out.println("ControlDeviceAC onResume");
		// Runs on every resume, so the screen is drawn from MyApplication.ret as it stands at that
		// moment. On the first resume the layout listener has not run yet, so the sizes that
		// enable or disable apply are still 0 until onGlobalLayout sets them.
		initView(); /*将数组数据更新到界面上*/
		super.onResume();
	}

	private void findView(){
		mReturnButton = (ImageButton) findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		progressbar = (ProgressBar)findViewById(R.id.progressBar1);
		txt_set_temp0 = (TextView)findViewById(R.id.txt_set_temp111);
		txt_set_temp = (TextView)findViewById(R.id.txt_set_temp);
		txt_pv1 = (TextView)findViewById(R.id.txt_set_temp1);
		txt_timer1 = (TextView)findViewById(R.id.txt_period_time1);
		txt_timer2 = (TextView)findViewById(R.id.txt_period_time2);
		txt_timer3 = (TextView)findViewById(R.id.txt_period_time3);
		txt_timer4 = (TextView)findViewById(R.id.txt_period_time4);
		period_time1 = (ImageView)findViewById(R.id.period_time1);
		period_time2 = (ImageView)findViewById(R.id.period_time2);
		period_time3 = (ImageView)findViewById(R.id.period_time3);
		period_time4 = (ImageView)findViewById(R.id.period_time4);
		ll_time_schedule = (LinearLayout) findViewById(R.id.ll_time_schedule);
		ll_max = (LinearLayout) findViewById(R.id.control_max);
		ll_misc = (LinearLayout) findViewById(R.id.ll_misc);
		ll_power = (LinearLayout) findViewById(R.id.ll_power);
		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
		ll_mode= (LinearLayout) findViewById(R.id.ll_mode);
		ll_speed= (LinearLayout) findViewById(R.id.ll_speed);
		ll_lock= (LinearLayout) findViewById(R.id.ll_lock);
		ll_time= (LinearLayout) findViewById(R.id.ll_time);
		img_power = (ImageView) findViewById(R.id.img_power);
		img_mode = (ImageView) findViewById(R.id.img_mode);
		img_lock = (ImageView) findViewById(R.id.img_lock);
		txt_mode = (TextView) findViewById(R.id.txt_mode);
		img_speed = (ImageView) findViewById(R.id.img_speed);
		img_temp_sub = (ImageView) findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) findViewById(R.id.img_temp_add);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_week = (TextView) findViewById(R.id.txt_week);
		img_valve = (ImageView) findViewById(R.id.img_valve);

		tv_title = (TextView) findViewById(R.id.title);
		myArcView=(SeekArcAC)findViewById(R.id.myArcView);
		// The arc has no size until its first layout pass, so the text sizes are computed in a
		// layout listener that removes itself after one call.
		myArcView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// 移除监听器，尽早返回，避免重复调用，节省资源
				myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
				int mWidth = myArcView.getWidth();
				int mHeight = myArcView.getHeight();
				// Sizes scale with the shorter side, and the integer division happens before the
				// float factor. A 400 px side gives 400*15/200 = 30, times 0.9 = 27 px for the
				// small label.
				int mWidthHeight = Math.min(mWidth, mHeight);
				System.out.println("GlobalLayoutListener:" + mWidth);
				System.out.println("GlobalLayoutListener:" + mHeight);
				txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidthHeight * 15/ 200 *0.9f);
				txt_set_temp.getPaint();
				// Same scaling for the setpoint text: 400*66/360 = 73, times 0.8 = 58.4 px. The on
				// and off sizes are the same value.
				txt_set_temp_off_TextSize = mWidthHeight * 66 / 360 *0.8f;
				txt_set_temp_on_TextSize = txt_set_temp_off_TextSize;

				// Applied here as well because enable or disable may already have set the size
				// while these fields were still 0.
				if(power==0) txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_set_temp_off_TextSize);
				else  txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_set_temp_on_TextSize);
				// With a 400 px side: 400*22/200 = 44, times 0.6 = 26.4 px.
				txt_pv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWidthHeight * 22 / 200 *0.6f);

			}
		});

        // Any status other than "OFFLINE" counts as online, including "OFFLINE" returned as the
        // fallback when the state request fails. The state is asked on a worker thread; offline
        // goes to myHandler2's offline case (code -3), posted once onCreate has made the handlers.
        new Thread() {
            public void run() {
                if(getStateDeviceByMac().equals("OFFLINE")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            errorCode = -3;
                            myHandler2.sendEmptyMessage(0x0104);
                        }
                    });
                }else{
                    // The online path changes only isOff; nothing is redrawn until a later
                    // initView.
                    isOff = false;
                }
            }
        }.start();
	}

	/**
	 * Decodes the register image in MyApplication.ret into the static fields and redraws every
	 * control. It touches views, so its callers (onResume and the two handlers) all run on the
	 * main thread.
	 */
	private void initView() {
	    // Offline or reset: every control shows a fixed placeholder, and the method returns before
	    // reading MyApplication.ret, so the last image of an absent device is never decoded.
	    if(isOff){
            img_power.setImageResource(R.drawable.power2_off);
            img_valve.setVisibility(View.GONE);
            img_mode.setImageResource(R.drawable.wind);
            img_speed.setImageResource(R.drawable.mini_wind);
            img_lock.setImageResource(R.drawable.off);
            txt_timer1.setText("00:00");
            txt_timer2.setText("00:00");
            txt_timer3.setText("00:00");
            txt_timer4.setText("00:00");
            txt_time.setText("00:00");
            txt_week.setText(R.string.week_mon);
            progressbar.setVisibility(View.GONE);

            txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_set_temp_off_TextSize);
            return;
        }
		// After three header bytes, register n of the read reply sits in ret[3+2n] (high byte) and
		// ret[4+2n] (low byte). The write frames below use the same numbering; for example,
		// register 0's high byte is lock<<4 | lockState, as the lock and power listeners write it.
		lockState = (byte) (MyApplication.ret[3] & 0x0f);
		lock = (byte) (MyApplication.ret[3] >> 4);
		// Power is bit 0 and the valve flag is bit 4 of register 0's low byte, so 0x11 means
		// powered with the valve open.
		power = (byte) (MyApplication.ret[4] & 0x01);
		valve = (byte) ((MyApplication.ret[4] >> 4) & 0x01);
		controlMode = MyApplication.ret[5];
		windSpeed = MyApplication.ret[6];
		pv = MyApplication.ret[7];
		sv = MyApplication.ret[8];
		dif = MyApplication.ret[9];
		adj = (byte) (MyApplication.ret[10]>127?-((256-MyApplication.ret[10])/10):(MyApplication.ret[10]/10));
		sh1 = MyApplication.ret[11];
		sl1 = MyApplication.ret[12];
		sh2 = MyApplication.ret[13];
		sl2 = MyApplication.ret[14];
		fanMode = MyApplication.ret[15];
		freMode = MyApplication.ret[16];
        hour = MyApplication.ret[17];
        minute = MyApplication.ret[18];
        second = MyApplication.ret[19];
        week = MyApplication.ret[20];
		loop = MyApplication.ret[22];
		// Masking with 0xFF turns a byte such as 0x88 into 136 rather than -120, so
		// disp_time_schedule can test the active flag with a plain >= 128.
		openHour1 = MyApplication.ret[23] & 0xFF;
		openMinute1 = MyApplication.ret[24];
		closeHour1 = MyApplication.ret[25]& 0xFF;
		closeMinute1 = MyApplication.ret[26];
		openHour2 = MyApplication.ret[27]& 0xFF;
		openMinute2 = MyApplication.ret[28];
		closeHour2 = MyApplication.ret[29]& 0xFF;
		closeMinute2 = MyApplication.ret[30];

		progressbar.setVisibility(View.GONE);

		tv_title.setText(MyApplication.selectDeviceName);

		String sPV = pv +"";
		float fPV  = (float)pv;

		// Mode 3 takes its range from sh2/sl2 and the other modes from sh1/sl1. The arc holds the
		// setpoint as an offset from the lower limit, so limits 16..30 with sv 24 give max 14 and
		// progress 8.
		if(controlMode == 3){
			int max = sh2;
			int min = sl2;
			if(sv>=min&&sv<=max){
				myArcView.setMax(max - min);
				myArcView.setProgress(sv - min);
				myArcView.setEnabled(true);
				
			}else {
				// When sv is out of range or the limits are crossed, the warning lists each broken
				// rule and the arc falls back to a 0..30 scale offset by 10, so sv 35 shows as
				// progress 25.
				String message = "";
				if(min>=max){
					message = getString(R.string.remind_svh_error)+max+getString(R.string.remind_svh_svlerror)+min+getString(R.string.remind_sv_degree);
				}
				if(sv<min){
					message = message+getString(R.string.remind_sv)+sv+getString(R.string.remind_sv_svlerror)+min+getString(R.string.remind_sv_degree);
				}
				if(sv>max){
					message = message+getString(R.string.remind_sv)+sv+getString(R.string.remind_sv_svherror)+max+getString(R.string.remind_sv_degree);
				}
				message = message+getString(R.string.remind_reset);
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.remind_title));
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();
				myArcView.setMax(30);
				myArcView.setProgress(sv - 10);
				myArcView.setEnabled(true);
			}
			
			// The measured temperature is also drawn as an offset from the lower limit, with 0
			// used when it is below that limit, while the label keeps the raw reading.
			if(fPV >= min){
				myArcView.setTemp(fPV - min,sPV);
			}else {
				myArcView.setTemp(0,sPV);
			}
		}else {
			// Same range handling as the mode 3 branch, using the sh1/sl1 pair.
			int max = sh1;
			int min = sl1;

			if(sv>=min&&sv<=max){
				myArcView.setMax(max - min);
				myArcView.setProgress(sv - min);
				myArcView.setEnabled(true);

			}else {

				String message = "";
				if(min>=max){
					message = getString(R.string.remind_svh_error)+max+getString(R.string.remind_svh_svlerror)+min+getString(R.string.remind_sv_degree);
				}
				if(sv<min){
					message = message+getString(R.string.remind_sv)+sv+getString(R.string.remind_sv_svlerror)+min+getString(R.string.remind_sv_degree);
				}
				if(sv>max){
					message = message+getString(R.string.remind_sv)+sv+getString(R.string.remind_sv_svherror)+max+getString(R.string.remind_sv_degree);
				}
				message = message+getString(R.string.remind_reset);
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.remind_title));
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();
				myArcView.setMax(30);
				myArcView.setProgress(sv - 10);
				myArcView.setEnabled(true);
			}

			if(fPV >= min){
				myArcView.setTemp(fPV - min, sPV);
			}else {
				myArcView.setTemp(0,sPV);
			}
		}

		// Runs after the raw hour bytes have just been re-read above, which disp_time_schedule
		// relies on because it strips their flag bit in place.
		disp_time_schedule();

		if(lock==0) img_lock.setImageResource(R.drawable.off);
		else img_lock.setImageResource(R.drawable.on);

		// Power off disables the controls and replaces the setpoint with the closed label; power
		// on enables them and shows sv.
		if (power == 0){
			disable(R.string.close);
			img_power.setImageResource(R.drawable.power2_off);
		}else {
			enable();
            txt_set_temp.setText(sv+"");
			img_power.setImageResource(R.drawable.btn_power);
		}

		if (valve == 1){
            img_valve.setImageResource(R.drawable.valve);
            img_valve.setVisibility(View.VISIBLE);
        }else{
            img_valve.setVisibility(View.GONE);
        }

		// Mode codes 1, 2 and 3 show fan, cool and heat; any other code shows cool.
		switch (controlMode) {
		case 1:
			img_mode.setImageResource(R.drawable.wind);
			break;
		case 2:
			img_mode.setImageResource(R.drawable.cool);
			break;
		case 3:
			img_mode.setImageResource(R.drawable.heat);
			break;
		default:
			img_mode.setImageResource(R.drawable.cool);
			break;
		}
		// Speeds 1 to 4 show low, middle, high and auto; any other value shows auto.
		switch (windSpeed) {
		case 1:
			img_speed.setImageResource(R.drawable.mini_wind);
			break;
		case 2:
			img_speed.setImageResource(R.drawable.middle_wind);
			break;
		case 3:
			img_speed.setImageResource(R.drawable.big_wind);
			break;
		case 4:
			img_speed.setImageResource(R.drawable.auto_wind);
			break;
			default:
				img_speed.setImageResource(R.drawable.auto_wind);
				break;
		}

        // Same H:MM format as time_msg1: only the minute is padded.
        if(minute<10)
            txt_time.setText(hour+":0"+minute);
        else
            txt_time.setText(hour+":"+minute);
		switch(week)
		{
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

		// The top panel is coloured only while the valve is open: blue for modes up to 2, orange
		// for mode 3 and above, and the closed colour otherwise.
		if(valve==1){
			if(controlMode<=2){
				ll_max.setBackgroundColor(Color.rgb(00,128,255));
			}else {
				ll_max.setBackgroundColor(Color.rgb(244, 128, 19));
			}
		}else {
			ll_max.setBackgroundColor(getResources().getColor(R.color.control_close));
		}
	}

	/**
	 * Formats the two open/close timer pairs as H:MM, strips the active flag from each hour and
	 * stores it in TimeSchedule, and dims inactive periods to alpha 0.234375. It changes the
	 * static hour fields in place, so a second call without a new initView would see every flag
	 * already cleared.
	 */
	private void disp_time_schedule()
	{
		String s_time1_h = "", s_time1_m = "";
		String s_time2_h = "", s_time2_m = "";
		String s_time3_h = "", s_time3_m = "";
		String s_time4_h = "", s_time4_m = "";
		String s_time1 = null;
		String s_time2 = null;
		String s_time3 = null;
		String s_time4 = null;

		// Minutes are padded to two digits and hours are not, so an hour byte of 0x88 with minute
		// 5 shows 8:05 at full opacity.
		s_time1_m = Integer.toString(openMinute1);
		if(s_time1_m.length() == 1)
			s_time1_m = "0" + s_time1_m;

		// the high bit of the hour byte marks the period as active
		if (openHour1 >= 128)
		{
			openHour1 = openHour1 - 128;
			TimeSchedule.setOpen1(true);
		}
		else
			TimeSchedule.setOpen1(false);

		s_time1_h = Integer.toString(openHour1);
		s_time1 = s_time1_h + ":"+ s_time1_m;


		// Reads back the flag that setOpen1 just stored.
		if (TimeSchedule.isOn_open1)
		{
			period_time1.setAlpha(1.0f);
			txt_timer1.setAlpha(1.0f);
		}
		else
		{
			period_time1.setAlpha(0.234375f);
			txt_timer1.setAlpha(0.234375f);
		}

		txt_timer1.setText(s_time1);

		// The first close time follows the same steps, using closeHour1 and setClose1.
		s_time2_m = Integer.toString(closeMinute1);
		if(s_time2_m.length() == 1)
			s_time2_m = "0" + s_time2_m;

		if (closeHour1 >= 128)
		{
			closeHour1 = closeHour1 - 128;
			TimeSchedule.setClose1(true);
		}
		else
			TimeSchedule.setClose1(false);

		s_time2_h = Integer.toString(closeHour1);
		s_time2 = s_time2_h + ":"+ s_time2_m;

		if (TimeSchedule.isOn_close1)
		{
			period_time2.setAlpha(1.0f);
			txt_timer2.setAlpha(1.0f);
		}
		else
		{
			period_time2.setAlpha(0.234375f);
			txt_timer2.setAlpha(0.234375f);
		}

		txt_timer2.setText(s_time2);

		// The second pair repeats the same steps with openHour2/closeHour2 and the matching
		// TimeSchedule setters.
		s_time3_m = Integer.toString(openMinute2);
		if(s_time3_m.length() == 1)
			s_time3_m = "0" + s_time3_m;

		if (openHour2 >= 128)
		{
			openHour2 = openHour2 - 128;
			TimeSchedule.setOpen2(true);
		}
		else
			TimeSchedule.setOpen2(false);

		s_time3_h = Integer.toString(openHour2);
		s_time3 = s_time3_h + ":"+ s_time3_m;

		if (TimeSchedule.isOn_open2)
		{
			period_time3.setAlpha(1.0f);
			txt_timer3.setAlpha(1.0f);
		}
		else
		{
			period_time3.setAlpha(0.234375f);
			txt_timer3.setAlpha(0.234375f);
		}

		txt_timer3.setText(s_time3);

		s_time4_m = Integer.toString(closeMinute2);
		if(s_time4_m.length() == 1)
			s_time4_m = "0" + s_time4_m;

		if (closeHour2 >= 128)
		{
			closeHour2 = closeHour2 - 128;
			TimeSchedule.setClose2(true);
		}
		else
			TimeSchedule.setClose2(false);

		s_time4_h = Integer.toString(closeHour2);
		s_time4 = s_time4_h + ":"+ s_time4_m;

		if (TimeSchedule.isOn_close2)
		{
			period_time4.setAlpha(1.0f);
			txt_timer4.setAlpha(1.0f);
		}
		else
		{
			period_time4.setAlpha(0.234375f);
			txt_timer4.setAlpha(0.234375f);
		}

		txt_timer4.setText(s_time4);
	}

	public void setListener(){
		mReturnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Refresh makes a blocking network call, so the button starts it on a new thread; each tap
		// starts its own thread.
		mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						Refresh();
					}
				}.start();
			}
		});

		// Turns arc progress back into a setpoint by adding the lower limit for the mode. At the
		// limit it disables the arc instead of stepping lower, so sl1 16 with progress 0 stays at
		// 16.
		img_temp_sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 				int myprogress = myArcView.getProgress();
				int svf = myprogress;
				if(controlMode==3){
					svf = svf+sl2;
				}else {
					svf = svf+sl1;
				}
				if(myArcView.isEnabled()){
					if(svf>(controlMode==3?sl2:sl1)){
						svf--;
						myArcView.setProgress(myprogress - 1);
					}else {
						svf = controlMode==3?sl2:sl1;
						myArcView.setProgress(myprogress);
						myArcView.setEnabled(false);
					}
				}

				// With power off, only the closed label is shown and the setpoint text is not
				// updated.
				if(power==0){
					disable(R.string.close);
				}else {
					enable();
					txt_set_temp.setText(""+svf);
				}
				// The write is sent even when the arc is disabled; Set_Temp_Thread reads the arc
				// progress again itself.
				new Set_Temp_Thread().start();
			}
		});

		// Mirrors the minus button with sh1 or sh2 as the upper bound. Here the whole step,
		// including the write, is skipped while the arc is disabled.
		img_temp_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int max = 0;
				int min = 0;
				if(controlMode==3){
					max = sh2;
					min = sl2;
				}else {
					max = sh1;
					min = sl1;
				}
				int myprogress = myArcView.getProgress();
				if(myArcView.isEnabled()){
					int svf = myprogress +min;
					// Limits 16..30 with progress 13 give 29, which steps to 30; at progress 14
					// the value stays 30 and the arc is disabled.
					if(svf<max){
						svf++;
						myArcView.setProgress(myprogress + 1);
					}else {
						myArcView.setProgress(myprogress);
						myArcView.setEnabled(false);
					}
					if(power==0){
						disable(R.string.close);
					}else {
						enable();
						txt_set_temp.setText(""+svf);
					}
					new Set_Temp_Thread().start();
				}
			}
		});

		// Dragging only updates the text; the setpoint write is sent once, when the touch ends.
		myArcView.setOnSeekArcChangeListener(new SeekArcAC.OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArcAC seekArc) {
				int myprogress = myArcView.getProgress();
				int svf = myprogress;
				if(controlMode==3){
					svf = svf+sl2;
				}else {
					svf = svf+sl1;
				}
				if(power==0){
					disable(R.string.close);
				}else{
					enable();
					txt_set_temp.setText(""+svf);
				}
				new Set_Temp_Thread().start();
			}

			@Override
			public void onStartTrackingTouch(SeekArcAC seekArc) {
			}

			@Override
			public void onProgressChanged(SeekArcAC seekarc, int progress, boolean fromTouch) {
				// Only changes flagged as coming from touch update the text here.
				if(fromTouch){
					int svf = progress;
					if(controlMode==3){
						svf = svf + sl2;
					}else {
						svf = svf + sl1;
					}

					if(power==0){
						disable(R.string.close);
					}else{
						enable();
						txt_set_temp.setText(""+svf);
					}
				}
			}
		});

		// A long press opens the time schedule screen; returning true stops the short-click
		// handler from also firing.
		ll_time_schedule.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ControlDeviceAC.this, TimeScheduleSettingAcActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// A short tap only shows the long_click_to_time_period prompt through CustomDialog.
		ll_time_schedule.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				String s1 = getString(R.string.long_click_to_time_period);
				String s2 = getString(R.string.prompt);

				new CustomDialog(context).createCountdown(s2, s1, 6);
			}
		});

		// Toggles power by writing register 0 with function 0x06. The high byte keeps both lock
		// nibbles and the low byte is the opposite of the current power state.
		ll_power.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					public void run() {

						// Sent from the worker thread; myHandler shows the spinner on the main
						// thread.
						myHandler.sendEmptyMessage(progress_msg);
						byte[] data = new byte[10];
						data[0] = 0x01;
						data[1] = 0x06;
						data[2] = 0x00;
						data[3] = 0x00;
						data[4] = (byte) (lock<<4 | lockState);
						if(power==0){
							data[5] = 0x01;
						}else {
							data[5] = 0x00;
						}
						// Modbus CRC over the first six bytes, stored low byte first. Only the
						// first eight bytes of the array are encoded and sent.
						data[6] =  (byte) ((Modbus_CRC16(data, 6) ) & 0xFF);
						data[7] =  (byte) ((Modbus_CRC16(data, 6) >> 8) & 0xFF);
						
						String s = "";
						// Each byte becomes two lower-case hex digits, so 0x06 becomes 06 and the
						// eight-byte frame becomes a 16-character string.
						for (int i = 0; i < 8; i++) {
							String ss = Integer.toHexString(data[i] & 0xFF);
							if (ss.length() == 1) {
								s += "0";
							}
							s += ss;
						}

						// Passthrough request with api id 9000; the device's reply frame comes
						// back hex-encoded in the data field.
						JsonObject paramObject = new JsonObject();
						JsonObject jsonObject = new JsonObject();
						paramObject.addProperty(api_id, 9000);
						paramObject.addProperty(command, "passthrough");
						paramObject.addProperty("mac", selectDeviceMac);
						paramObject.addProperty("format", "string");
						System.out.println(s);
						paramObject.addProperty("data", s);

						String str = paramObject.toString();
						String result = mBlNetwork.requestDispatch(str);
						// The code field decides whether the request went through, and it is also
						// stored in errorCode.
						jsonObject = new JsonParser().parse(result).getAsJsonObject();
						System.out.println(jsonObject.toString());
						int code = jsonObject.get("code").getAsInt();
						errorCode = code;
						if (code == 0) {
							System.out.println("开关机成功");
							String s1 = jsonObject.get("data").getAsString();

							// Decodes the hex reply into ret two characters at a time, so the
							// string length sets the array size.
							ret = new byte[s1.length()/2];
							for (int i = 0; i < (s1.length() / 2); i++) {
								ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
							}
							// CRC check: compute over all but the last two bytes and compare with
							// those two bytes read low first, so a reply ending 34 12 carries
							// 0x1234. a is zero only when they match.
							int a1 = Modbus_CRC16(ret, ret.length-2);
							int a2 = (ret[ret.length-1]&0xFF);
							int a3 =(ret[ret.length-2]&0xFF);
							int a = a1 - (a2<<8|a3);

							if ( a == 0) {
								System.out.println("开关机,校验正确");
								// Only the power byte of MyApplication.ret[4] is set, to 0x01 or
								// 0x00; the Refresh started next reloads the full image.
								if(power == 0){
									power = 1;
									MyApplication.ret[4] = 0x01;
									myHandler.sendEmptyMessage(power_on_msg);

								}else {
									power = 0;
									MyApplication.ret[4] = 0x00;
									myHandler.sendEmptyMessage(power_off_msg);
								}
								new Thread(){
									public void run() {
										Refresh();
									}
								}.start();
								// Returning here skips the failure message below; a non-zero code
								// or a CRC mismatch both fall through to power_fail_msg.
								return;
							}else {
								System.out.println("开关机,校验失败");
							}
						}
						System.out.println("开关机失败");
						myHandler.sendEmptyMessage(power_fail_msg);
					}
				}.start();

			}
		});

		// In mode 1 three speeds are offered, and auto is added for the other modes. Each item
		// passes the sheet's which value straight to speed.
		ll_speed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("风速按下");
				if(controlMode==1) {
					new ActionSheetDialog(ControlDeviceAC.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
							.setTitle(getString(R.string.control_device_wind_title))
							.addSheetItem(getString(R.string.control_device_wind_low), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_wind_middle), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_wind_high), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									}).show();
				}else {
					new ActionSheetDialog(ControlDeviceAC.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
							.setTitle(getString(R.string.control_device_wind_title))
							.addSheetItem(getString(R.string.control_device_wind_low), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_wind_middle), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_wind_high), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_wind_auto), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											speed(which);
										}
									}).show();
				}
			}
		});

		ll_mode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With auto speed (4) only cool and heat are offered, sent as the fixed codes 2
				// and 3. Otherwise the three items pass the sheet's which value, and mode maps 1,
				// 2 and 3 to fan, cool and heat.
				if(windSpeed ==4){
					new ActionSheetDialog(ControlDeviceAC.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
							.setTitle(getString(R.string.control_device_mode_title))
							.addSheetItem(getString(R.string.control_device_mode_cool), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											mode(2);
										}
									})
							.addSheetItem(getString(R.string.control_device_mode_heat), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											mode(3);
										}
									}).show();
				}else {
					new ActionSheetDialog(ControlDeviceAC.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
							.setTitle(getString(R.string.control_device_mode_title))
							.addSheetItem(getString(R.string.control_device_mode_ventilation), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											mode(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_mode_cool), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											mode(which);
										}
									})
							.addSheetItem(getString(R.string.control_device_mode_heat), ActionSheetDialog.SheetItemColor.Blue,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											mode(which);
										}
									}).show();
				}
			}
		});


        // A long press opens the advanced settings screen, and the short tap below only shows a
        // prompt.
        ll_setting.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(ControlDeviceAC.this, AdvanceSettingAC.class);
                startActivity(intent);
                return true;
            }
        });

        ll_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s1 = getString(R.string.long_click_to_advanced);
				String s2 = getString(R.string.prompt);

				new CustomDialog(context).createCountdown(s2, s1, 6);
			}
		});

        // Flips the upper nibble of register 0's high byte between 1 and 0, keeping lockState in
        // the lower nibble and the current power in the low byte.
        ll_lock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("键锁按下");
				new Thread() {
					public void run() {

						myHandler.sendEmptyMessage(progress_msg);
						byte[] data = new byte[10];
						data[0] = 0x01;
						data[1] = 0x06;
						data[2] = 0x00;
						data[3] = 0x00;
						if(lock==0){
							data[4] = (byte) (0x01<<4 | lockState);
						}else {
							data[4] = (byte) (0x00<<4 | lockState);
						}
						data[5] = (byte) power;
						data[6] =  (byte) ((Modbus_CRC16(data, 6) ) & 0xFF);
						data[7] =  (byte) ((Modbus_CRC16(data, 6) >> 8) & 0xFF);

						String s = "";
						for (int i = 0; i < 8; i++) {
							String ss = Integer.toHexString(data[i] & 0xFF);
							if (ss.length() == 1) {
								s += "0";
							}
							s += ss;
						}

						JsonObject paramObject = new JsonObject();
						JsonObject jsonObject = new JsonObject();
						paramObject.addProperty(api_id, 9000);
						paramObject.addProperty(command, "passthrough");
						paramObject.addProperty("mac", selectDeviceMac);
						paramObject.addProperty("format", "string");
						System.out.println(s);
						paramObject.addProperty("data", s);

						String str = paramObject.toString();
						String result = mBlNetwork.requestDispatch(str);
						jsonObject = new JsonParser().parse(result).getAsJsonObject();
						System.out.println(jsonObject.toString());
						int code = jsonObject.get("code").getAsInt();
						// A later error dialog from myHandler2 would read this code.
						errorCode = code;
						if (code == 0) {
							System.out.println("键盘锁设置成功");
							String s1 = jsonObject.get("data").getAsString();

							ret = new byte[s1.length()/2];
							for (int i = 0; i < (s1.length() / 2); i++) {
								ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
							}
							int a1 = Modbus_CRC16(ret, ret.length-2);
							int a2 = (ret[ret.length-1]&0xFF);
							int a3 =(ret[ret.length-2]&0xFF);
							int a = a1 - (a2<<8|a3);

							if ( a == 0) {
								System.out.println("键盘锁设置,校验正确");
								if(lock==0){
									lock = 1;
									myHandler.sendEmptyMessage(remote_msg2);
								}else {
									lock = 0;
									myHandler.sendEmptyMessage(remote_msg1);
								}
								// MyApplication.ret[3] takes the byte just written, so the next
								// initView shows the new lock without a re-read; no Refresh
								// follows this write.
								MyApplication.ret[3] = data[4];
								return;
							}else {
								System.out.println("键盘锁设置,校验失败");
							}
						}
						System.out.println("键盘锁设置失败");
						myHandler.sendEmptyMessage(remote_msg3);
					}
				}.start();
			}
		});

        // Writes the phone's time with function 0x10: start register 7, two registers, four data
        // bytes for hour, minute, second and weekday. These fill ret[17] to ret[20] in later
        // reads.
        ll_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("时钟同步按下");
				new Thread() {
					public void run() {

						myHandler.sendEmptyMessage(progress_msg);
						byte[] data = new byte[13];
						data[0] = 0x01;
						data[1] = 0x10;
						data[2] = 0x00;
						data[3] = 0x07;
						data[4] = (byte) 0x00;
						data[5] = (byte) 0x02;
						data[6] = (byte) 0x04;

                        Time t=new Time();
                        t.setToNow(); // 取得系统时间。
                        int year = t.year;
                        int month = t.month;
                        int day = t.monthDay;
                        // These locals hide the static hour, minute and second, which is why the
                        // success path names the statics through ControlDeviceAC.
                        int hour = t.hour;
                        int minute = t.minute;
                        int second = t.second;
                        String msg = year+"年 "+(month+1)+"月 "+day+"日 "+hour+"h "+minute+"m "+second;
                        System.out.println("msg:"+msg);
                        int dayForWeek = 0;
                        Calendar c = Calendar.getInstance();
                        // Wednesday is 4 in Calendar and becomes 3; Sunday is 1 and becomes 7.
                        dayForWeek = c.get(Calendar.DAY_OF_WEEK);
						// convert Sunday-first numbering to Monday = 1 ... Sunday = 7
						if(dayForWeek>=2){
							dayForWeek--;
						}else {
							dayForWeek = 7;
						}

						// Hour runs 0..23 as Time gives it, so every data byte fits without sign
						// issues.
						data[7] = (byte)t.hour;		// 时
						data[8] = (byte)t.minute;		// 分
						data[9] = (byte)t.second;		// 秒
						data[10] = (byte)dayForWeek;  		// 星期

						// CRC over the eleven header and data bytes, low byte first, giving a
						// 13-byte frame of 26 hex characters.
						data[11] =  (byte) ((Modbus_CRC16(data, 11) ) & 0xFF);
						data[12] =  (byte) ((Modbus_CRC16(data, 11) >> 8) & 0xFF);

						String s = "";
						for (int i = 0; i < 13; i++) {
							String ss = Integer.toHexString(data[i] & 0xFF);
							if (ss.length() == 1) {
								s += "0";
							}
							s += ss;
						}

						JsonObject paramObject = new JsonObject();
						JsonObject jsonObject = new JsonObject();
						paramObject.addProperty(api_id, 9000);
						paramObject.addProperty(command, "passthrough");
						paramObject.addProperty("mac", selectDeviceMac);
						paramObject.addProperty("format", "string");
						System.out.println(s);
						paramObject.addProperty("data", s);

						String str = paramObject.toString();
						String result = mBlNetwork.requestDispatch(str);
						jsonObject = new JsonParser().parse(result).getAsJsonObject();
						System.out.println(jsonObject.toString());
						int code = jsonObject.get("code").getAsInt();
						errorCode = code;
						if (code == 0) {
							System.out.println("时钟同步成功");
							String s1 = jsonObject.get("data").getAsString();

							ret = new byte[s1.length()/2];
							for (int i = 0; i < (s1.length() / 2); i++) {
								ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
							}
							int a1 = Modbus_CRC16(ret, ret.length-2);
							int a2 = (ret[ret.length-1]&0xFF);
							int a3 =(ret[ret.length-2]&0xFF);
							int a = a1 - (a2<<8|a3);

							if ( a == 0) {
								System.out.println("时钟同步,校验正确");
								// Setting the statics before time_msg1 is posted lets the handler
								// show the clock at once, before the follow-up Refresh replaces it
								// with the device's own values.
								ControlDeviceAC.hour	 = t.hour;
								ControlDeviceAC.minute = t.minute;
								ControlDeviceAC.second = t.second;
								week = dayForWeek;
								myHandler.sendEmptyMessage(time_msg1);

								new Thread(){
									public void run() {
										Refresh();
									}
								}.start();
								return;

							}else {
								System.out.println("时钟同步,校验失败");
							}
						}
						System.out.println("时钟同步失败");
						myHandler.sendEmptyMessage(time_msg3);
					}
				}.start();
			}
		});
	}

	/**
	 * Finds where the selected mac sits in MyApplication.DeviceList and keeps that position in
	 * intButtonIndex. If no entry matches, the index keeps its previous value (0 at start), and
	 * nothing happens when the list is null.
	 */
	private void initDeviceListBtn() {
		if (MyApplication.DeviceList != null) {
			String items[] = new String[MyApplication.DeviceList.size()];
			for (int i = 0; i < MyApplication.DeviceList.size(); i++) {
				items[i] = MyApplication.DeviceList.get(i).getName();
				if(MyApplication.DeviceList.get(i).getMac().equals(selectDeviceMac))
					intButtonIndex = i;
			}
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.ic_launcher);
			ImageView img2 = new ImageView(this);
			img2.setImageResource(R.drawable.ic_launcher);

		}
	}

	@Override
	public void callRefresh(int i) {
		// Posted first so the toolbar is restored and the power icon set while the new device is
		// queried; i must be a valid index into DeviceList.
		myHandler.sendEmptyMessage(power_on_msg);
		MyApplication.selectDeviceMac = MyApplication.DeviceList.get(i).getMac();
		MyApplication.selectDeviceName = MyApplication.DeviceList.get(i).getName();
		selectDeviceMac = MyApplication.selectDeviceMac;
		new Thread() {
			public void run() {
				Query();
			}
		}.start();
	}

	/**
	 * Last request code, written by worker threads and read by myHandler2 to choose its message; 0
	 * means the request itself succeeded.
	 */
	private int errorCode = 0;
	/**
	 * Reads the selected device and redraws through myHandler2 rather than myHandler, so errors
	 * come up as dialogs.
	 */
	private void Query()
	{
		JsonObject paramObject = new JsonObject();
		JsonObject jsonObject = new JsonObject();
		paramObject.addProperty(api_id, 9000);
		paramObject.addProperty(command, "passthrough");
		paramObject.addProperty("mac", selectDeviceMac);
		paramObject.addProperty("format", "string");
		// Same fixed read frame that Refresh sends.
		paramObject.addProperty("data", "010300000016c404");


		String str = paramObject.toString();
		String result = mBlNetwork.requestDispatch(str);
		jsonObject = new JsonParser().parse(result).getAsJsonObject();
		System.out.println(jsonObject.toString());
		int code = jsonObject.get("code").getAsInt();
		String msg = jsonObject.get("msg").getAsString();
		System.out.println(code);
		System.out.println(msg);

		errorCode = code;
		if (code == 0) {
			System.out.println("设备查询成功");
			isOff = false;
			String s = jsonObject.get("data").getAsString();
			System.out.println(s);
			System.out.println(s.length());

			// The bytes go straight into MyApplication.ret before the CRC is checked, so the
			// shared array must be at least as long as the reply.
			for (int i = 0; i < (s.length() / 2); i++) {
				MyApplication.ret[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
			}
			System.out.println(MyApplication.ret.length);
			// Same CRC comparison as the writes, with the reply length taken from the hex string
			// instead of an array length.
			int a = (MyApplication.Modbus_CRC16(MyApplication.ret, s.length() / 2 - 2)-((MyApplication.ret[s.length()/2-1]&0xFF)<<8|(MyApplication.ret[s.length()/2-2]&0xFF)));
			if ( a  == 0) {
				System.out.println("校验正确");
				// power_off_msg has the value 0x0102, which is myHandler2's redraw case.
				myHandler2.sendEmptyMessage(power_off_msg);
				isOff = false;
			} else {
				System.out.println("设备查询失败");
				myHandler2.sendEmptyMessage(power_fail_msg);
			}

		} else {
			System.out.println("设备查询失败");
			// A non-zero request code goes to 0x0104, where -3 and -7 switch the screen to offline
			// or reset.
			myHandler2.sendEmptyMessage(0x0104);
		}
	}

	/** Starts Refresh on a worker thread, as the handler's re-reads after a write need. */
	private void refreshInBackground() {
		new Thread() { public void run() { Refresh(); } }.start();
	}

	/**
	 * Re-reads the device. Must run off the main thread. On success it posts refresh_msg1 to
	 * redraw.
	 */
	private void Refresh() {

		// The spinner is shown first, and every path ends by posting refresh_msg1 or refresh_msg3,
		// which hide it again.
		myHandler.sendEmptyMessage(progress_msg);
		JsonObject paramObject = new JsonObject();
		JsonObject jsonObject = new JsonObject();
		paramObject.addProperty(api_id, 9000);
		paramObject.addProperty(command, "passthrough");
		paramObject.addProperty("mac", selectDeviceMac);
		paramObject.addProperty("format", "string");
		paramObject.addProperty("data", "010300000016c404");

		String str = paramObject.toString();
		String result = mBlNetwork.requestDispatch(str);
		jsonObject = new JsonParser().parse(result).getAsJsonObject();
		int code = jsonObject.get("code").getAsInt();

		errorCode = code;
		if (code == 0) {
			System.out.println("设备查询成功");
			isOff = false;
			String s = jsonObject.get("data").getAsString();
			System.out.println(s);

			// The reply is staged in ret so that MyApplication.ret is only touched once the CRC
			// matches.
			ret = new byte[s.length() / 2];
			for (int i = 0; i < (s.length() / 2); i++) {
				ret[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
			}

			int a = (Modbus_CRC16(ret, ret.length-2)-((ret[ret.length-1]&0xFF)<<8|(ret[ret.length-2]&0xFF)));

			if (a  == 0) {
				System.out.println("校验正确");
				// Copies bytes 3 through 46 and leaves the three header bytes as they are. The
				// loop stops at the first index past the end of either array, so a short reply
				// copies only what it holds.
				for(int i=3;i<=46;i++)
				{
					try {
						MyApplication.ret[i] = ret[i];
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				myHandler.sendEmptyMessage(refresh_msg1);
				return;
			} else {
				System.out.println("设备查询失败");
				// A CRC mismatch shows the generic dialog through myHandler2, and then
				// refresh_msg3 adds a toast.
				myHandler2.sendEmptyMessage(power_fail_msg);
			}

		} else {
			System.out.println("设备查询失败");
			myHandler2.sendEmptyMessage(0x0104);
		}
		myHandler.sendEmptyMessage(refresh_msg3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// Back closes this screen directly and consumes the key.
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Greys out every control except the power panel and the toolbar buttons, so the device can
	 * still be switched on or re-read, and shows resid where the setpoint goes.
	 */
	private void disable(int resid){
		txt_set_temp.setText(resid);
		txt_pv1.setText("");
		ll_misc.setEnabled(false);
		ll_speed.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
		myArcView.setEnabled(false);
		ll_time_schedule.setEnabled(false);
		txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_set_temp_off_TextSize);
	}

	/**
	 * Reverses disable and puts the set-temperature caption back under the setpoint; the caller
	 * sets the setpoint text itself.
	 */
	private void enable(){
		txt_pv1.setText(getString(R.string.control_device_settemp));
		ll_misc.setEnabled(true);
		ll_speed.setEnabled(true);
		ll_setting.setEnabled(true);

		ll_mode.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
		img_temp_add.setEnabled(true);
		myArcView.setEnabled(true);
		ll_time_schedule.setEnabled(true);
		txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_set_temp_on_TextSize);
	}

	/**
	 * Writes register 1 with the current mode in the high byte and the new speed in the low byte.
	 * On a confirmed reply it updates windSpeed and MyApplication.ret[6] and posts the matching
	 * icon message, whose handler starts a Refresh.
	 */
	private void speed(final int _windSpeed) {
		new Thread(){
			@Override
			public void run() {

				myHandler.sendEmptyMessage(progress_msg);
				byte[] data = new byte[10];
				data[0] = 0x01;
				data[1] = 0x06;
				data[2] = 0x00;
				data[3] = 0x01;
				data[4] = (byte) controlMode;
				data[5] = (byte) _windSpeed ;
				data[6] =  (byte) ((Modbus_CRC16(data, 6) ) & 0xFF);
				data[7] =  (byte) ((Modbus_CRC16(data, 6) >> 8) & 0xFF);

				String s = "";
				for (int i = 0; i < 8; i++) {
					String ss = Integer.toHexString(data[i] & 0xFF);
					if (ss.length() == 1) {
						s += "0";
					}
					s += ss;
				}

				JsonObject paramObject = new JsonObject();
				JsonObject jsonObject = new JsonObject();
				paramObject.addProperty(api_id, 9000);
				paramObject.addProperty(command, "passthrough");
				paramObject.addProperty("mac", selectDeviceMac);
				paramObject.addProperty("format", "string");
				System.out.println(s);
				paramObject.addProperty("data", s);

				String str = paramObject.toString();
				String result = mBlNetwork.requestDispatch(str);
				jsonObject = new JsonParser().parse(result).getAsJsonObject();
				System.out.println(jsonObject.toString());
				int code = jsonObject.get("code").getAsInt();
				errorCode = code;
				if (code == 0) {
					System.out.println("风速切换成功");
					String s1 = jsonObject.get("data").getAsString();

					ret = new byte[s1.length()/2];
					for (int i = 0; i < (s1.length() / 2); i++) {
						ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
					}
					int a1 = Modbus_CRC16(ret, ret.length-2);
					int a2 = (ret[ret.length-1]&0xFF);
					int a3 =(ret[ret.length-2]&0xFF);
					int a = a1 - (a2<<8|a3);

					if ( a == 0) {
						System.out.println("风速切换,校验正确");
						// A which value outside 1..4 still sends the frame but changes nothing
						// locally and posts no message.
						switch (_windSpeed) {
							case 1:
								windSpeed = 1;
								MyApplication.ret[6] = (byte)1;
								myHandler.sendEmptyMessage(mini_wind_msg);
								break;
							case 2:
								windSpeed = 2;
								MyApplication.ret[6] = (byte)2;
								myHandler.sendEmptyMessage(middle_wind_msg);
								break;
							case 3:
								windSpeed = 3;
								MyApplication.ret[6] = (byte)3;
								myHandler.sendEmptyMessage(big_wind_msg);
								break;
							case 4:
								windSpeed = 4;
								MyApplication.ret[6] = (byte)4;
								myHandler.sendEmptyMessage(auto_wind_msg);
								break;
							default:
								break;
						}
						return;
					}else {
						System.out.println("风速切换,校验失败");
					}
				}
				System.out.println("风速切换失败");
				myHandler.sendEmptyMessage(wind_fail_msg);
			}
		}.start();
	}

	/**
	 * Writes register 1 with the new mode in the high byte and the current speed in the low byte;
	 * on a confirmed reply it updates controlMode and MyApplication.ret[5].
	 */
	private void mode(final int _controlMode) {
		new Thread(){
			@Override
			public void run() {

				myHandler.sendEmptyMessage(progress_msg);
				byte[] data = new byte[10];
				data[0] = 0x01;
				data[1] = 0x06;
				data[2] = 0x00;
				data[3] = 0x01;
				data[4] = (byte) _controlMode;
				data[5] = (byte) windSpeed ;
				data[6] =  (byte) ((Modbus_CRC16(data, 6) ) & 0xFF);
				data[7] =  (byte) ((Modbus_CRC16(data, 6) >> 8) & 0xFF);

				String s = "";
				for (int i = 0; i < 8; i++) {
					String ss = Integer.toHexString(data[i] & 0xFF);
					if (ss.length() == 1) {
						s += "0";
					}
					s += ss;
				}

				JsonObject paramObject = new JsonObject();
				JsonObject jsonObject = new JsonObject();
				paramObject.addProperty(api_id, 9000);
				paramObject.addProperty(command, "passthrough");
				paramObject.addProperty("mac", selectDeviceMac);
				paramObject.addProperty("format", "string");
				System.out.println(s);
				paramObject.addProperty("data", s);

				String str = paramObject.toString();
				String result = mBlNetwork.requestDispatch(str);
				jsonObject = new JsonParser().parse(result).getAsJsonObject();
				System.out.println(jsonObject.toString());
				int code = jsonObject.get("code").getAsInt();
				errorCode = code;
				if (code == 0) {
					System.out.println("模式设定成功");
					String s1 = jsonObject.get("data").getAsString();

					ret = new byte[s1.length()/2];
					for (int i = 0; i < (s1.length() / 2); i++) {
						ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
					}
					int a1 = Modbus_CRC16(ret, ret.length-2);
					int a2 = (ret[ret.length-1]&0xFF);
					int a3 =(ret[ret.length-2]&0xFF);
					int a = a1 - (a2<<8|a3);

					if ( a == 0) {
						System.out.println("模式设置,校验正确");
						// Each handled mode posts a message whose handler re-reads the device, so
						// the arc limits switch to the new mode's pair.
						switch (_controlMode) {
							case 1:
								controlMode = 1;
								MyApplication.ret[5] = (byte)1;
								myHandler.sendEmptyMessage(mode_wind_msg);
								break;
							case 2:
								controlMode = 2;
								MyApplication.ret[5] = (byte)2;
								myHandler.sendEmptyMessage(mode_cool_msg);
								break;
							case 3:
								controlMode = 3;
								MyApplication.ret[5] = (byte)3;
								myHandler.sendEmptyMessage(mode_heat_msg);
								break;
								default:break;

						}
						return;
					}else {
						System.out.println("模式设置,校验失败");
					}
				}
				System.out.println("模式设置失败");
				myHandler.sendEmptyMessage(mode_fail_msg);
			}
		}.start();

	}

    /**
     * Asks for the device's connection state with api id 16. It returns the status string, or
     * OFFLINE when the field is missing or any step throws.
     */
    private String getStateDeviceByMac() {
        try{
            JsonObject paramObject = new JsonObject();
            JsonObject jsonObject = new JsonObject();
            paramObject.addProperty(api_id, 16);
            paramObject.addProperty(command, "device_state");
            paramObject.addProperty("mac", selectDeviceMac);
            String str = paramObject.toString();
            String result = mBlNetwork.requestDispatch(str);
            jsonObject = new JsonParser().parse(result).getAsJsonObject();
            if (jsonObject.get("status")!=null) {
                return jsonObject.get("status").getAsString();
            }
            return "OFFLINE";
        }catch (Exception e){
            Log.e("getStateDeviceByMac", e.getMessage());
        }
        return "OFFLINE";
    }

    /**
     * Position of the selected device in DeviceList, set by initDeviceListBtn.
     */
    private int intButtonIndex = 0;
    LinkedList<Button> btns = new LinkedList<>();

    /**
     * Writes the setpoint to register 0x0002: the arc progress plus the lower limit, also while the
     * arc is disabled (at a limit or with power off).
     */
    private class Set_Temp_Thread extends  Thread{
        /**
         * Rebuilds the setpoint from the arc the same way the listeners do: sl1 16 plus progress 8
         * sends 24 as the low byte 0x18, with the high byte 0.
         */
        public void run() {

            myHandler.sendEmptyMessage(progress_msg);
            int myprogress = myArcView.getProgress();
            int svf = myprogress;
            if(controlMode==3){
                svf = svf+sl2;
            }else {
                svf = svf+sl1;
            }
            byte[] data = new byte[10];
            data[0] = 0x01;
            data[1] = 0x06;
            data[2] = 0x00;
            data[3] = 0x02;
            data[4] = (byte) 0;
            data[5] = (byte) svf ;
            data[6] =  (byte) ((Modbus_CRC16(data, 6) ) & 0xFF);
            data[7] =  (byte) ((Modbus_CRC16(data, 6) >> 8) & 0xFF);

            String s = "";
            for (int i = 0; i < 8; i++) {
                String ss = Integer.toHexString(data[i] & 0xFF);
                if (ss.length() == 1) {
                    s += "0";
                }
                s += ss;
            }

            JsonObject paramObject = new JsonObject();
            JsonObject jsonObject = new JsonObject();
            paramObject.addProperty(api_id, 9000);
            paramObject.addProperty(command, "passthrough");
            paramObject.addProperty("mac", selectDeviceMac);
            paramObject.addProperty("format", "string");
            System.out.println(s);
            paramObject.addProperty("data", s);

            String str = paramObject.toString();
            String result = mBlNetwork.requestDispatch(str);
            jsonObject = new JsonParser().parse(result).getAsJsonObject();
            System.out.println(jsonObject.toString());
            int code = jsonObject.get("code").getAsInt();
            errorCode = code;
            if (code == 0) {
                System.out.println("设置温度成功");
                String s1 = jsonObject.get("data").getAsString();

                ret = new byte[s1.length()/2];
                for (int i = 0; i < (s1.length() / 2); i++) {
                    ret[i] = (byte) Integer.parseInt(s1.substring(i * 2, i * 2 + 2), 16);
                }
                int a1 = Modbus_CRC16(ret, ret.length-2);
                int a2 = (ret[ret.length-1]&0xFF);
                int a3 =(ret[ret.length-2]&0xFF);
                int a = a1 - (a2<<8|a3);

                if ( a == 0) {
                    System.out.println("设置温度响应,校验正确");
                    // sv takes the byte actually sent, so the local setpoint matches the device
                    // before the follow-up Refresh reloads everything.
                    sv = data[5];
                    myHandler.sendEmptyMessage(sv_msg1);
                    new Thread(){
                        public void run() {
                            Refresh();
                        }
                    }.start();
                    return;
                }else {
                    System.out.println("设置温度响应,校验失败");
                }
            }
            System.out.println("设置温度失败");
            // Reached on a non-zero code or a CRC mismatch; the arc and text keep the user's value
            // until the next redraw.
            myHandler.sendEmptyMessage(sv_msg3);
        }
    }
}
