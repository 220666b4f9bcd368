/*
 * Displays and edits the state of the device selected in MyApplication by sending Modbus RTU
 * frames, as hex strings, through BLNetwork passthrough requests. Reads fill the shared byte cache
 * MyApplication.ret, and initView decodes that cache into static fields and the screen, so a read
 * must land in the cache before initView runs. Each control builds a frame on a worker thread,
 * checks the reply CRC, updates the matching static field and cache byte, and posts a code to
 * myHandler, which makes every view change on the main thread. Power, mode, clock and temperature
 * writes then start Refresh to re-read the device. myHandler2 reports read failures as dialogs or
 * an offline screen, and the device tabs switch devices through callRefresh.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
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
import com.privelix.davell.view.OnCallbackInterface;
import com.privelix.davell.view.SeekArc;
import com.privelix.davell.view.SyncHorizontalScrollView;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnCallbackInterface so that the tab strip set up in initDeviceListBtn can call
 * callRefresh with the index of the tab the user picked.
 */
public class ControlDeviceActivity extends Activity implements
		OnCallbackInterface {
	private Button btn_room;
	/**
	 * JSON key names for BLNetwork requests; every request built here uses these fields as keys
	 * rather than literals.
	 */
	private String api_id = "api_id";
	private ImageButton mReturnButton, mRefreshButton;
	private BLNetwork mBlNetwork;
	/**
	 * Used as the dialog context; it holds the activity itself, so AlertDialog.Builder receives an
	 * activity context.
	 */
	private Context context = this;
	private ProgressBar progressbar;
	private TextView txt_set_temp, txt_pv1,txt_set_temp0;
	InputCheck_TimerTask inputcheck_timertask;
	Timer main_timer = null;

	/**
	 * Sent first by Refresh and by every write, before any network call, so the spinner replaces
	 * the refresh button while the request blocks the worker.
	 */
	final int progress_msg = 0x1111;
	/**
	 * myHandler codes for the power action: 1 draws the off state, 2 the on state, 3 shows the
	 * failure toast. myHandler2 reuses these same values for read results, with its own meaning
	 * for each.
	 */
	final int power_msg1 = 0x101;
	final int power_msg2 = 0x102;
	final int power_msg3 = 0x103;
	/**
	 * Mode action codes on myHandler: 1 manual display, 2 automatic display, 3 failure toast.
	 */
	final int loop_msg1 = 0x201;
	final int loop_msg2 = 0x202;
	final int loop_msg3 = 0x203;
	/**
	 * Set-temperature codes: 1 only ends the spinner, because the listeners have already updated
	 * the label, and 3 shows a failure toast.
	 */
	final int sv_msg1 = 0x301;
	final int sv_msg2 = 0x302;
	final int sv_msg3 = 0x303;
	/**
	 * Read codes from Refresh: 1 redraws from the freshly filled cache, 3 ends the spinner and
	 * shows a failure toast.
	 */
	final int refresh_msg1 = 0x401;
	final int refresh_msg2 = 0x402;
	final int refresh_msg3 = 0x403;
	/**
	 * Key-lock action codes: 1 unlocked icon, 2 locked icon, 3 failure toast.
	 */
	final int remote_msg1 = 0x501;
	final int remote_msg2 = 0x502;
	final int remote_msg3 = 0x503;
	/**
	 * Codes for the toggle held in cache byte 15: 1 and 2 pick the two icons, 3 shows a failure
	 * toast.
	 */
	final int fre_msg1 = 0x601;
	final int fre_msg2 = 0x602;
	final int fre_msg3 = 0x603;
	/**
	 * Clock sync codes: 1 redraws the clock from rtc_hour, rtc_min and rtc_week, which the worker
	 * sets before sending it, and 3 shows a failure toast.
	 */
	final int time_msg1 = 0x701;
	final int time_msg2 = 0x702;
	final int time_msg3 = 0x703;
	private LinearLayout ll_misc,ll_power,ll_mode,ll_setting,ll_fre,ll_lock,ll_time;
	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there; workers never touch
	 * views directly but post these codes instead.
	 */
	Handler myHandler;
	private ImageView img_power,img_mode,img_fre,img_lock,img_temp_sub,img_temp_add,img_valve,time_schedule;
	private SeekArc myArcView;
	/**
	 * Mac of the device that every request targets; copied from MyApplication in onCreate and
	 * replaced in callRefresh when another tab is chosen.
	 */
	public static String selectDeviceMac;
	private TextView txt_mode, txt_week, txt_time, tv_title;
	private LinearLayout ll_device_list;
	/**
	 * errorCode holds the code of the most recent request from any worker; myHandler2 reads it
	 * later on the main thread, so a later request can overwrite it before the message is handled.
	 */
	private int intButtonIndex = 0, errorCode = 0;
	private SyncHorizontalScrollView syncHorizontalScrollView;
	LinkedList<Button> btns = new LinkedList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is being recreated from saved state, the whole process is ended, so
		// the screen never rebuilds from a bundle with an empty cache.
		if (savedInstanceState != null) {

			android.os.Process.killProcess(android.os.Process.myPid());
		}
		System.out.println("ControlDeviceActivity onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_device_layout5_lrf);
		// The BLNetwork instance and selected mac are shared through MyApplication;
		// requestDispatch on it is the only path to the device in this class.
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		// findView must run first, because initDeviceListBtn and setListener use the views it
		// looks up, and it also starts the online-state check.
		findView();
		initDeviceListBtn();
		setListener();
		inputcheck_timertask = new InputCheck_TimerTask();
		
        // Must exist before onResume starts Refresh, which posts to it; every case except progress
        // ends the spinner and restores the refresh button.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case progress_msg:
                        progressbar.setVisibility(View.VISIBLE);
                        mRefreshButton.setVisibility(View.GONE);
                    break;
                    
                    // Also sent by callRefresh on the main thread, so switching tabs shows the off
                    // images until the new device's read arrives.
                    case power_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_power.setImageResource(R.drawable.power2_off);   
                        img_valve.setImageResource(R.drawable.spark_gray);
                        break;

                    case power_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_power.setImageResource(R.drawable.btn_power);                        
                        img_valve.setImageResource(R.drawable.spark);
                        break;

                    // On failure the icons are left as they were, since the cached power value was
                    // not changed.
                    case power_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastPower = Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT);
                		toastPower.show();
                        break;

                    // The schedule bitmap depends on loop, which the worker changed just before
                    // posting, so it is redrawn with the manual or automatic colours.
                    case loop_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_mode.setImageResource(R.drawable.btn_hand);
                		txt_mode.setText(R.string.control_device_hand);
                        disp_time_schedule();
                        break;

                    case loop_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_mode.setImageResource(R.drawable.auto3);
                		txt_mode.setText(R.string.control_device_auto);
                        disp_time_schedule();
                        break;

                    case loop_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastLoop = Toast.makeText(ControlDeviceActivity.this, R.string.control_device_mode_fail, Toast.LENGTH_SHORT);
                		toastLoop.show();
                        break;

                    // The label was set by the listener that started the write and the arc already
                    // holds the value, so only the spinner is ended.
                    case sv_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        break;

                    case sv_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastSv = Toast.makeText(ControlDeviceActivity.this, R.string.control_device_sv_fail, Toast.LENGTH_SHORT);
                		toastSv.show();
                        break;

                    // Refresh has already copied the reply into MyApplication.ret, so initView
                    // here decodes the new values onto the screen.
                    case refresh_msg1:
                    	initView();
                        progressbar.setVisibility(View.GONE);
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        break;

                    case refresh_msg3:
                        progressbar.setVisibility(View.GONE);
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastRefresh = Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT);
                		toastRefresh.show();
                        break;

                    // The lock icon follows remote: remote_msg1 after it became 0, remote_msg2
                    // after it became 1.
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
                		Toast toastLock = Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_lock_fail), Toast.LENGTH_SHORT);
                		toastLock.show();
                        break;

                    // fre_msg1 follows fre becoming 0, fre_msg2 fre becoming 1, matching the icons
                    // initView picks for the same values.
                    case fre_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_fre.setImageResource(R.drawable.cool_valid); 
                        break;

                    case fre_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                        img_fre.setImageResource(R.drawable.cool_valid2);  
                        break;

                    case fre_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastFre = Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_fre_fail), Toast.LENGTH_SHORT);
                		toastFre.show();
                        break;

                    case time_msg1:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
            			// Pads only the minutes, so hour 7 and minute 5 show as 7:05, while the
            			// hour is never padded.
            			if (rtc_min < 10)
            				txt_time.setText(rtc_hour + ":0" + rtc_min);
            			else
            				txt_time.setText(rtc_hour + ":" + rtc_min);
            			// rtc_week runs from 1 for Monday to 7 for Sunday, the numbering the clock
            			// sync writes; any other value leaves the previous text.
            			switch (rtc_week) {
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
                		Toast toastTime = Toast.makeText(ControlDeviceActivity.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT);
                		toastTime.show();
                        break;

                    case time_msg2:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                    break;

                    case time_msg3:
                        progressbar.setVisibility(View.GONE);
                        mRefreshButton.setVisibility(View.VISIBLE);
                		Toast toastTime2 = Toast.makeText(ControlDeviceActivity.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT);
                		toastTime2.show();
                        break;
          
                }
            }
		};
		 // Receives the outcome of Query and of Refresh. power_msg1 shows the spinner, power_msg2
		 // redraws after a good Query, and the two failure codes turn errorCode into a message.
		 myHandler2 = new Handler() {
			@Override
			public void handleMessage(Message msg1) {
				switch (msg1.what) {
				case power_msg1:
					progressbar.setVisibility(View.VISIBLE);
					break;

				// Query has copied the whole reply into the cache, so initView draws the newly
				// selected device.
				case power_msg2:
					progressbar.setVisibility(View.GONE);
					initView();
					break;

				// Sent when the request code was 0 but the reply failed the CRC or length check;
				// errorCode is then 0, matches no branch, and the dialog shows the generic query
				// failure text.
				case power_msg3:
					progressbar.setVisibility(View.GONE);
					String message1 ;
					// Codes -3 and -7 switch the screen to its disabled, offline layout with a
					// status text instead of a dialog, and skip the dialog through the early
					// break; the others show a dialog.
					if(errorCode==-1){
						message1 = getString(R.string.probe_list_code_error_1);
				      }else if(errorCode==-2){
				    	  message1 = getString(R.string.probe_list_code_error_2);
				      }else if(errorCode==-3){
				    	  disable(R.string.new_off_line);
				    	  isOff = true;
				    	  initView();
				    	  break;
				      }else if(errorCode==-4){
				    	  message1 = getString(R.string.probe_list_code_error_4);
				      }else if(errorCode==-5){
				    	  message1 = getString(R.string.probe_list_code_error_5);
				      }else if(errorCode==-6){
				    	 message1 = getString(R.string.probe_list_code_error_6);
				      }else if(errorCode==-7){
				    	  disable(R.string.reset);
				    	  isOff = true;
				    	  initView();
				    	  break;
				      }else{
				    	  message1 = getString(R.string.control_device_query_fail);
				      }
					AlertDialog.Builder builder1 = new AlertDialog.Builder(context)
					.setTitle(R.string.hint);
					builder1.setMessage(message1);
					builder1.setPositiveButton(getString(R.string.yes), null);
					builder1.create().show();
					break;

				// Sent when the request itself returned a non-zero code; the branches are the same
				// as the case above, but here errorCode carries that code, so -1 to -7 pick
				// specific texts.
				case power_msg3 + 1:
					progressbar.setVisibility(View.GONE);
					String message;
					if(errorCode==-1){
						message = getString(R.string.probe_list_code_error_1);
				      }else if(errorCode==-2){
				    	  message = getString(R.string.probe_list_code_error_2);
				      }else if(errorCode==-3){
				    	  disable(R.string.new_off_line);
				    	  isOff = true;
				    	  initView();
				    	  break;
				      }else if(errorCode==-4){
				    	  message = getString(R.string.probe_list_code_error_4);
				      }else if(errorCode==-5){
				    	  message = getString(R.string.probe_list_code_error_5);
				      }else if(errorCode==-6){
				    	 message = getString(R.string.probe_list_code_error_6);
				      }else if(errorCode==-7){
				    	  disable(R.string.reset);
				    	  isOff = true;
				    	  initView();
				    	  break;
				      }else{
				    	  message = getString(R.string.control_device_query_fail);
				      }
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(R.string.hint);
					builder.setMessage(message);
					builder.setPositiveButton(getString(R.string.yes), null);
					builder.create().show();
					break;

				}

			}
		};

	}
	/**
	 * Created in onCreate after myHandler, so Refresh and Query can only post to it once onCreate
	 * has finished.
	 */
	Handler myHandler2;


	@Override
	protected void onResume() {
		System.out.println("ControlDeviceActivity onResume");
		// Runs on every resume, including the first one after onCreate. initView first redraws
		// from the cache, then Refresh re-reads the device on a worker thread.
		initView();		
		// Refresh blocks on requestDispatch, so it runs off the main thread and reports back only
		// through the handlers.
		new Thread() {
			public void run() {
				Refresh();
			}
		}.start();
		super.onResume();
	}

	/**
	 * Cache decoded by initView into the static fields below; temperatures pv, pv2 and sv are
	 * counted in half degrees, while svh and svl are whole degrees.
	 */
	private String command = "command";
	public byte[] ret;
	public static int pv, pv2, sv, svh, svl, remote, loop,loop_backup, power, valve,poweron,
			sen,osv,fre,sc,rtd_open,temp_manual,dif;
        /**
         * True while the device is treated as offline or reset; initView then draws fixed
         * placeholder values instead of decoding the cache. Written by worker threads and the main
         * thread.
         */
        private boolean isOff;
	/**
	 * Rebuilt on each online initView: eight hours, eight minutes and eight set values taken from
	 * consecutive cache bytes.
	 */
	public static byte[] sv3,timer_hour,timer_min;
	/**
	 * Clock fields from cache bytes 19 to 22, also overwritten by a successful clock sync before
	 * time_msg1 is posted.
	 */
	public static int rtc_week,rtc_hour,rtc_min,rtc_sec;
	/**
	 * Reads all 22 registers synchronously on the calling thread and, on a valid reply, copies
	 * them into MyApplication.ret. Every caller runs it on a worker thread.
	 */
	private void Refresh() {
		myHandler.sendEmptyMessage(progress_msg);
		JsonObject in = new JsonObject();
		JsonObject out = new JsonObject();
		// The passthrough request carries the frame as a hex string with format "string", and the
		// reply data comes back in the same hex form.
		in.addProperty(api_id, 9000);
		in.addProperty(command, "passthrough");
		in.addProperty("mac", selectDeviceMac);
		in.addProperty("format", "string");
		in.addProperty("data", "010300000016c404");
		String string = in.toString();
		// Blocks the calling worker until BLNetwork answers; the reply is a JSON object whose
		// "code" is 0 on success.
		String outString = mBlNetwork.requestDispatch(string);
		out =  new JsonParser().parse(outString).getAsJsonObject();
		int code = out.get("code").getAsInt();
		// Stored so myHandler2 can choose a message when the failure codes below are handled.
		errorCode = code;
		if (code == 0) {
			System.out.println("设备查询成功");
			isOff = false;
			String data = out.get("data").getAsString();
			System.out.println(data);
			// Two hex characters per byte, so "0103" becomes the bytes 0x01 and 0x03; an odd
			// trailing character is dropped by the integer division.
			byte[] ret = new byte[data.length() / 2];
			for (int i = 0; i < data.length() / 2; i++) {
				ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
						16);
			}
			// The CRC alone would accept a short exception reply, so the length check also
			// requires a full 49-byte reply before any byte is copied.
			if (hasValidCrc(ret, ret.length) && ret.length >= 49) {
				System.out.println("校验正确");	
				isOff = false;
				try {
					// The read request asks for 0x16 = 22 registers. A full reply therefore holds
					// 3 header bytes, 44 data bytes at indexes 3 to 46, and the CRC at 47 and 48,
					// and only the data bytes are copied. A shorter reply that still passes the
					// CRC, such as an exception reply, takes the failure path below.
					for (int i = 3; i <= 46; i++)
						MyApplication.ret[i]=ret[i];
				} catch (Exception e) {
					// If the cache is shorter than 47 bytes the out-of-range exception lands here
					// after a partial copy, and the success message below is still sent.
					e.printStackTrace();
				}    
				// Returns early so the failure message below is reached only when the reply was
				// rejected.
				myHandler.sendEmptyMessage(refresh_msg1);
				return;
			} else {
				System.out.println("设备查询失败");
				// CRC or length failure: errorCode is still 0 here, so myHandler2 shows the
				// generic query failure dialog.
				myHandler2.sendEmptyMessage(power_msg3);
			}
		} else {
			System.out.println("设备查询失败");	
			myHandler2.sendEmptyMessage(power_msg3+1);
								
		}
		// Both failure branches end here, so the spinner is always ended even when myHandler2
		// shows a dialog as well.
		myHandler.sendEmptyMessage(refresh_msg3);

	}

	private void findView() {
		mReturnButton = (ImageButton) findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);		
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);		
		txt_set_temp0 = (TextView) findViewById(R.id.txt_set_temp111);
		txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);	
		txt_pv1 = (TextView) findViewById(R.id.txt_set_temp1);		
		time_schedule =  (ImageView) findViewById(R.id.time_schedule);
		
		ll_misc = (LinearLayout) findViewById(R.id.ll_misc);
		ll_power = (LinearLayout) findViewById(R.id.ll_power);
		ll_mode = (LinearLayout) findViewById(R.id.ll_mode);
		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
		ll_fre = (LinearLayout) findViewById(R.id.ll_fre);
		ll_lock = (LinearLayout) findViewById(R.id.ll_lock);	
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		
		img_power = (ImageView) findViewById(R.id.img_power);
		img_mode = (ImageView) findViewById(R.id.img_mode);
		txt_mode = (TextView) findViewById(R.id.txt_mode);
		img_fre = (ImageView) findViewById(R.id.img_fre);
		img_lock = (ImageView) findViewById(R.id.img_lock);
		img_temp_sub = (ImageView) findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) findViewById(R.id.img_temp_add);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_week = (TextView) findViewById(R.id.txt_week);
		img_valve = (ImageView) findViewById(R.id.img_valve);

		tv_title = (TextView) findViewById(R.id.title);
		myArcView = (SeekArc) findViewById(R.id.myArcView);
		ll_device_list = (LinearLayout) findViewById(R.id.ll_device_list);
		syncHorizontalScrollView = (SyncHorizontalScrollView) findViewById(R.id.syncHorizontalScrollView);

		// Text sizes depend on the arc's laid-out size, which is unknown until the first layout
		// pass, so they are set from a global layout callback.
		ViewTreeObserver vto2 = myArcView.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions
				// use the deprecated method; removing the listener makes the sizing run once.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				} else {
					myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} 
				// The smaller of width and height is the square the arc fits in, and all three
				// text sizes scale from it.
				int width = myArcView.getWidth();
				int height = myArcView.getHeight();
				int square = Math.min(width, height);
				System.out.println("GlobalLayoutListener:" + width);
				System.out.println("GlobalLayoutListener:" + height);
				// The integer division runs before the float factor, so a 300-pixel square gives
				// (22*300)/200 = 33 and a size of 19.8 px.
				txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (22 * square) / 200 * 0.6f);
				
				txt_set_temp.getPaint();
				// With a CN locale the set temperature uses (66*square)/360*0.8, so a 300-pixel
				// square gives 55*0.8 = 44 px; otherwise (55*300)/380 = 43 in integer division
				// gives 34.4 px.
				if(getResources().getConfiguration().locale.getCountry().equals("CN")) {
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (66 * square) / 360 * 0.8f);
				}else {
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (55 * square) / 380 * 0.8f);
				}
				txt_pv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (22 * square) / 200 * 0.6f);
			}
		});
		
		// Asks for the device state on a worker thread. "OFFLINE" greys out the controls on the
		// main thread. Any other answer counts as online, including the empty string returned
		// when the reply has no status.
		new Thread() {
			public void run() {
				if (getStateDeviceByMac().equals("OFFLINE")) {
					runOnUiThread(new Runnable() {
						public void run() {
							disable(R.string.new_off_line);
							isOff = true;
							initView();
						}
					});
				} else
					isOff = false;
			}
		}.start();
		
	}

	/**
	 * Decodes MyApplication.ret into the static fields and draws every control from them; runs on
	 * the main thread from onResume, refresh_msg1, power_msg2 and the offline paths.
	 */
	private void initView() {
		// Offline or reset: fixed placeholder values are shown and the cache is not read.
		if(isOff){
			img_valve.setVisibility(View.GONE);
			txt_time.setText("00:00");
			txt_week.setText(R.string.week_mon);
			img_lock.setImageResource(R.drawable.off);	
			img_fre.setImageResource(R.drawable.cool_valid); 
			img_power.setImageResource(R.drawable.power2_off);   			
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_hand);
			progressbar.setVisibility(View.GONE);
			tv_title.setText(MyApplication.selectDeviceName);
        }else{

			// Read positions follow the write handlers, which treat bytes 3+2r and 4+2r as the
			// high and low bytes of register r: register 0 is bytes 3 and 4, register 1 is 5 and
			// 6, register 2 is 7 and 8.
			remote = MyApplication.ret[3];
			// Byte 4 packs flags: bit 0 power, bit 4 valve, bit 5 rtd_open, bit 6 temp_manual; so
			// 0x51 gives power 1, valve 1, rtd_open 0, temp_manual 1.
			power = (MyApplication.ret[4]) & 0x01;
			valve = ((MyApplication.ret[4]) >> 4) & 0x01;
			rtd_open = ((MyApplication.ret[4]) >> 5) & 0x01;
			temp_manual = ((MyApplication.ret[4]) >> 6) & 0x01;
			// Masked with 0xFF so temperatures read unsigned; without it a byte such as 0xC8 would
			// become -56 instead of 200.
			pv = MyApplication.ret[5] & 0xFF;
			sv = MyApplication.ret[6] & 0xFF;
			// The low nibble is the active mode and the high nibble the automatic mode to return
			// to, so 0x20 gives loop 0 and loop_backup 2.
			loop = MyApplication.ret[7] & 0xf;
			loop_backup = (MyApplication.ret[7]>>4)&0xf;
			// These bytes are taken as signed Java bytes, so values above 127 become negative.
			sen = MyApplication.ret[8];
			osv = MyApplication.ret[9];
			dif = MyApplication.ret[10];
			svh = MyApplication.ret[11];
			svl = MyApplication.ret[12];
			sc = MyApplication.ret[14];
			fre = MyApplication.ret[15];
			poweron = MyApplication.ret[16];
			pv2 = MyApplication.ret[18] & 0xFF;
			rtc_hour = MyApplication.ret[19];
			rtc_min = MyApplication.ret[20];
			rtc_sec = MyApplication.ret[21];
			rtc_week = MyApplication.ret[22];
			sv3 = new byte[8];
			timer_hour = new byte[8];
			timer_min = new byte[8];
			// Timer hours and minutes alternate from byte 23 to 38, and byte 39 to 46 then hold
			// eight set values, ending at the last data byte Refresh copies.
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
			sv3[0] = MyApplication.ret[39];
			sv3[1] = MyApplication.ret[40];
			sv3[2] = MyApplication.ret[41];
			sv3[3] = MyApplication.ret[42];
			sv3[4] = MyApplication.ret[43];
			sv3[5] = MyApplication.ret[44];
			sv3[6] = MyApplication.ret[45];
			sv3[7] = MyApplication.ret[46];
			progressbar.setVisibility(View.GONE);
			txt_pv1.setVisibility(View.GONE);		
			final String textTemp1,textTemp2;
			if (pv % 2 == 0)
				textTemp1 = getString(R.string.control_device_intemp) + pv / 2 + ".0"+getString(R.string.Centigrade);		
			else
				textTemp1 = getString(R.string.control_device_intemp) + pv / 2 + ".5"+getString(R.string.Centigrade);		
			if (pv2 % 2 == 0)
				textTemp2 = getString(R.string.control_device_outtemp) + pv2 / 2	+ ".0"+getString(R.string.Centigrade);				
			else
				textTemp2 = getString(R.string.control_device_outtemp) + pv2 / 2	+ ".5"+getString(R.string.Centigrade);								
			// sv is in half degrees and the limits in whole degrees, hence the factor 2; sv 0 is
			// accepted only when the limits themselves are in order.
			if ((((sv >= svl * 2) && (sv <= svh * 2)))||(sv==0&&svh>=svl)) {
				if (sv != 0) {
					// Example: svl 5, svh 35, sv 44 give an arc maximum of 60 and progress 34, so
					// progress 0 stands for 5.0 degrees.
					myArcView.setMax(( svh-svl) * 2);
					myArcView.setProgress(sv - svl * 2);
					myArcView.setEnabled(true);
	
				} else {// sv==0

					// sv 0 leaves the arc at its start and disabled; img_temp_add re-enables it at
					// the low limit.
					myArcView.setMax(( svh-svl) * 2);
					myArcView.setProgress( 0);
					myArcView.setEnabled(false);
				}

			} else {
				// Builds one message that lists each broken rule, such as sv 8 with svl 5, where 8
				// < 10 adds the below-limit text, then ends with the reset hint.
				String message = "";
				if(sv<svl*2)
					message += getString(R.string.remind_sv)+ sv/2f+ getString(R.string.remind_sv_svlerror) +svl+ getString(R.string.remind_sv_degree);
				if(sv>svh*2)
					message += getString(R.string.remind_sv)+ sv/2f+ getString(R.string.remind_sv_svherror)+ svh+ getString(R.string.remind_sv_degree);
				if(svh<svl)
					message += getString(R.string.remind_svh_error)+svh+ getString(R.string.remind_svh_svlerror)+ svl+ getString(R.string.remind_sv_degree);
				message += getString(R.string.remind_reset);
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.remind_title));
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();		
				// The fallback limits go only into the static fields, not the cache, so the arc
				// and the later setTemp offsets use svl 5 until the next read.
				svh = 99;
				svl = 5;
				myArcView.setMax(( svh-svl) * 2);
				myArcView.setProgress(sv  - svl * 2);
				myArcView.setEnabled(true);
			}
			// Power off greys out the other controls and puts the close text where the set
			// temperature would be.
			if (power == 0) {
				disable(R.string.close);
				img_power.setImageResource(R.drawable.power2_off);   				
			} else {
				enable();
				// Half-degree units shown with one decimal: sv 45 shows 22.5, sv 44 shows 22.0.
				if (sv % 2 == 0)
					txt_set_temp.setText(sv / 2 + ".0");
				else
					txt_set_temp.setText(sv / 2 + ".5");
				img_power.setImageResource(R.drawable.btn_power);
			}
			if (valve == 0)
				img_valve.setImageResource(R.drawable.spark_gray);  
			else
				img_valve.setImageResource(R.drawable.spark);  
			// A non-zero loop is automatic mode; temp_manual 1 keeps the manual icon but shows the
			// automatic-temperature text.
			if (loop == 0) {
				img_mode.setImageResource(R.drawable.btn_hand);
         		txt_mode.setText(R.string.control_device_hand);
			}else{
				if (temp_manual == 0) {
					img_mode.setImageResource(R.drawable.auto3);
					txt_mode.setText(R.string.control_device_auto);	
				}else{
					img_mode.setImageResource(R.drawable.btn_hand);
					txt_mode.setText(R.string.control_device_auto_temp);
				}
			}           
			if (fre == 0)
				img_fre.setImageResource(R.drawable.cool_valid);  
			else
				img_fre.setImageResource(R.drawable.cool_valid2);  	        
			if (remote == 0)
				img_lock.setImageResource(R.drawable.off);
			else
				img_lock.setImageResource(R.drawable.on);	
			if (rtc_min < 10)
				txt_time.setText(rtc_hour + ":0" + rtc_min);
			else
				txt_time.setText(rtc_hour + ":" + rtc_min);
			switch (rtc_week) {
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
			// Drawn after the fields are set, because the schedule uses loop and timer_hour.
			disp_time_schedule();
			tv_title.setText(MyApplication.selectDeviceName);
     
			final String in_textTemp,out_textTemp;
			final float in_progress_temp,out_progress_temp;

			// The text is built from half-degree units, e.g. pv 41 gives "20.5", while the arc
			// value stays in half degrees.
			if (pv % 2 == 0){
				in_textTemp = pv / 2 + ".0";
				in_progress_temp =  pv;
			
			}else{
				in_textTemp = pv / 2 + ".5";
				in_progress_temp =  pv;

			}

			if (pv2 % 2 == 0){
				out_textTemp = pv2/2 + ".0";
				out_progress_temp = pv2;
			
			}else{
				out_textTemp = pv2 / 2 + ".5";
				out_progress_temp = pv2;

			}
			// sen chooses which reading the arc shows; values other than 0, 1 and 2 leave the arc
			// reading unchanged.
			if (sen == 0) {
				txt_pv1.setVisibility(View.GONE);
				// The arc counts from the low limit, so the reading is offset by 2*svl to match
				// the progress scale; pv 44 with svl 5 gives 34.
				myArcView.setTemp(in_progress_temp-2*svl,in_textTemp);
			}	
			// With sen 1 the arc shows the outer reading pv2 when rtd_open is 1; otherwise it
			// shows 0 and the failure text is shown while power is on.
			if (sen == 1) {
				if(rtd_open==1){
					txt_pv1.setVisibility(View.GONE);
					myArcView.setTemp(out_progress_temp-2*svl,out_textTemp);				
				}else{				
					if(power==0)
						txt_pv1.setVisibility(View.GONE);
					else
						txt_pv1.setVisibility(View.VISIBLE);
					txt_pv1.setText(getString(R.string.control_device_out_fail));
					myArcView.setTemp(0,"0");
				}
			}	
			// With sen 2 the arc shows the inner reading and the line below shows the outer
			// reading, or the failure text when rtd_open is 0.
			if (sen == 2) {
				if(rtd_open==1){
					if(power==0)
						txt_pv1.setVisibility(View.GONE);
					else
						txt_pv1.setVisibility(View.VISIBLE);
					txt_pv1.setText(getString(R.string.control_device_outtemp)+out_textTemp+getString(R.string.Centigrade));					
					myArcView.setTemp(in_progress_temp-2*svl,in_textTemp);					
				}else{						
					if(power==0)
						txt_pv1.setVisibility(View.GONE);
					else
						txt_pv1.setVisibility(View.VISIBLE);
					txt_pv1.setText(getString(R.string.control_device_out_fail));
					myArcView.setTemp(in_progress_temp-2*svl,in_textTemp);
				}
			}
		}
	}

	/**
	 * Renders a 24-hour strip into a new bitmap the size of the time_schedule drawable and places
	 * it in the time_schedule view; needs timer_hour from an online initView whenever loop is
	 * non-zero.
	 */
	private void disp_time_schedule() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.time_schedule);
		Bitmap newb = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),Bitmap.Config.ARGB_8888);		
		Canvas canvasTemp = new Canvas(newb);
		canvasTemp.drawColor(Color.TRANSPARENT);
		Paint p = new Paint();
		p.setColor(Color.rgb(255, 142, 0));
		
		// The width is split into 47 equal slots; the even slots 0 to 46 give the 24 hours and the
		// odd slots stay empty as gaps.
		float ww = bmp.getWidth();
		float hh = bmp.getHeight();
		float y_top = 0;
		float y_bttom = hh/2;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		// one bar per hour on the even slots of the upper half
		for (int i = 0; i < 47; i++) {	
			if (i % 2 == 1) 
				continue;		
			// For a 470-pixel-wide image each slot is 10 pixels, so hour 3 (slot 6) spans 60 to
			// 70.
			float left = (ww / 47) * (i);
			float top = y_top;
			float right = (ww / 47) * (i + 1);
			float bottom = y_bttom;
			// Manual mode draws every hour as a grey outline, so no period is highlighted.
			if(loop==0){
				p.setColor(Color.rgb(0x99, 0x99, 0x99));
				p.setStyle(Paint.Style.STROKE);
			}else{
				// Hour i/2 is highlighted when it falls in [timer_hour[1], timer_hour[2]) or
				// [timer_hour[3], timer_hour[4]); with 6 and 9 the hours 6, 7 and 8 turn yellow.
				int cpg_hour = i / 2;
				if((cpg_hour>=timer_hour[1]) && (cpg_hour<timer_hour[2]))
					p.setColor(Color.rgb(0xff, 0xf5, 0x19));
				else if((cpg_hour>=timer_hour[3]) && (cpg_hour<timer_hour[4]))
					p.setColor(Color.rgb(0xff, 0xf5, 0x19));
				else
					p.setColor(Color.rgb(255, 142, 0));
				p.setStyle(Paint.Style.FILL);
			}
			 canvasTemp.drawRect(new RectF(left,top,right,bottom), p);
		}		 
		p.setColor(Color.rgb(255, 142, 0));
		p.setStyle(Paint.Style.FILL);
		// hour labels every third hour, dots for the others
		float circleRadius = hh / 8;
		p.setTextSize(hh/2);
		for (int i = 0; i < 47; i++) {
			if (i % 2 == 1) 
				continue;		
			// Slots 0, 6, 12 and so on carry the labels 0, 3, 6 up to 21; the others get a dot at
			// three quarters of the height.
			if (i % 6 == 0) {
				if(i<20){
					float x = (ww/ 47 ) * (i );
					float y = hh;
					canvasTemp.drawText(Integer.toString(i / 2), x, y, p);
				}else{
					// From slot 24 on the labels have two digits, and these labels start half a
					// slot further left than single-digit ones.
					float x = (float) ((ww/ 47 ) * (i-0.5 ));
					float y = hh;
					canvasTemp.drawText(Integer.toString(i / 2), x, y, p);
				}
			} else {
				// The dot is centred in its slot and sized by height, with radius hh/8.
				float circle_x = (float)((ww / 47) * (i + 
						0.5 ));
				float circle_y = (hh*3 )/4;
				canvasTemp.drawCircle(circle_x, circle_y, circleRadius, p);

			}
		}		
		time_schedule.setImageBitmap(newb);
	}

	/**
	 * Wires every control; each network action runs on a new worker thread and only reports
	 * through myHandler, so views are never touched off the main thread.
	 */
	public void setListener() {
		mReturnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Refresh sends its own progress and result messages, so this listener only starts the
		// thread.
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    new Thread() {  			      
				    public void run() {			      
				          Refresh();    						          				
					}  
			    }.start();    
			}	       
		});
		
		// Steps the set point down by half a degree without going below the low limit.
		img_temp_sub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int progress = myArcView.getProgress();
				// The arc starts at the low limit, so the set point in half degrees is progress
				// plus 2*svl.
				int temp = (progress+(svl*2));
				// At progress 0 the value is already svl*2 and stays unchanged, yet the write
				// below still goes out with the current value.
				if (temp > svl*2){
				    temp--;
				    myArcView.setProgress(progress - 1);
				}
			        
				if (power == 0){
					disable(R.string.close);
				}else {
					enable();
					if (temp % 2 == 0)
						txt_set_temp.setText(temp / 2 + ".0");
					else
						txt_set_temp.setText(temp / 2 + ".5");
					
				}
			
				// The thread reads the arc itself, so it must start after setProgress for the new
				// value to be sent.
				Set_Temp_Thread stt = new Set_Temp_Thread();
				stt.start();
			}	
		});
	
		// Steps the set point up by half a degree, at most to the high limit, and writes only when
		// it changed.
		img_temp_add.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {		
				int progress = -1;
				int temp = (progress + (svl * 2));
				// A disabled arc, left that way for sv 0, starts one step below the low limit with
				// progress -1, so the increment lands on svl*2 and progress 0; svl 5 shows 5.0.
				if (!myArcView.isEnabled()) { 
					myArcView.setEnabled(true);
					temp = (svl * 2 - 1);
				}else{		
				    progress = myArcView.getProgress();
					temp = (progress + (svl * 2));
				}
				// svh is in whole degrees, so the top set value is svh*2; with svh 35 the button
				// stops at 70, which is 35.0.
				if (temp < svh*2) {
					temp++;
					myArcView.setProgress(progress + 1);
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
						if (temp % 2 == 0)
							txt_set_temp.setText(temp / 2 + ".0");
						else
							txt_set_temp.setText(temp / 2 + ".5");
					}
				
					Set_Temp_Thread stt = new Set_Temp_Thread();
					stt.start();
				}
			}	
		});
		
		// Dragging only relabels the value; the write is sent once, when the finger lifts.
		myArcView.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekArc seekBar) {
				int progress = myArcView.getProgress();
				int temp = (progress+(svl*2));
			    if (power == 0){
					disable(R.string.close);
				}else {
					enable();
					if (temp % 2 == 0)
						txt_set_temp.setText(temp / 2 + ".0");
					else
						txt_set_temp.setText(temp / 2 + ".5");
				}
			    Set_Temp_Thread stt = new Set_Temp_Thread();
			    stt.start();
			}
			@Override
			public void onStartTrackingTouch(SeekArc seekBar) {
			}
			@Override
			public void onProgressChanged(SeekArc seekBar, int progress,
					boolean fromUser) {
				// Changes made in code through setProgress, such as initView or the buttons, do
				// not relabel the value here.
				if (fromUser) {
					int temp = (progress+(svl*2));
					if (power == 0){
						disable(R.string.close);
					}else {
						enable();
						if (temp % 2 == 0)
							txt_set_temp.setText(temp / 2 + ".0");
						else
							txt_set_temp.setText(temp / 2 + ".5");
					}
					
				}

			}
		});
		
		// Long presses open the schedule and the advanced settings screens; these two views use
		// long presses only.
		time_schedule.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
	               Intent intent = new Intent();
	               intent.setClass(ControlDeviceActivity.this, TimeScheduleSettingActivity.class);
	               startActivity(intent);	
				return true;
			}		
		});	
		
		// Toggles power by writing register 0 and keeps its other byte unchanged, then re-reads
		// the device.
		ll_power.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("电源按下");
				new Thread(){
					   public void run(){
					    	
					    	
					    	   myHandler.sendEmptyMessage(progress_msg);
					    	   // Modbus function 0x06 writes one register: slave 1, register from
					    	   // bytes 2 and 3, value from bytes 4 and 5; the frame is 8 bytes,
					    	   // and the array's extra 2 are never sent.
					    	   byte[] test = new byte[10];
								test[0] = ((byte) 0x01);
								test[1] = ((byte) 0x06);
								test[2] = ((byte) 0x00);
								test[3] = ((byte) 0x00);
								// The high byte of register 0 is the lock flag from byte 3 of the
								// cache, sent unchanged so only power changes.
								test[4] = ((byte) remote);
								if(power == 0)
									test[5] = ((byte) 0x01);
								else
									test[5] = ((byte) 0x00);
								// The CRC covers the first 6 bytes and goes low byte first, the
								// order hasValidCrc expects in replies.
								test[6] = ((byte) (MyApplication.Modbus_CRC16(test, 6) & 0xff));
								test[7] = ((byte) ((MyApplication.Modbus_CRC16(test, 6) >> 8) & 0xff));
								String data ="";
								// Each byte becomes two lowercase hex digits, zero-padded, so 0x06
								// gives "06" and the frame gives 16 characters.
								for(int i=0;i<8;i++){
									String temp = Integer.toHexString(test[i] & 0xff);
									if (temp.length() == 1)
										data += "0";
									data += temp;
								}
								JsonObject in = new JsonObject();
								JsonObject out = new JsonObject();
						
								in.addProperty(api_id, 9000);						
								in.addProperty(command, "passthrough");
								in.addProperty("mac", selectDeviceMac);
								in.addProperty("format", "string");
								System.out.println(data);
								in.addProperty("data", data);
        						String string = in.toString();
        						String outString = mBlNetwork.requestDispatch(string);
        						out =  new JsonParser().parse(outString).getAsJsonObject();
                				System.out.println(out.toString());
        						int code =  out.get("code").getAsInt();
        						errorCode = code;
        						if (code == 0) {
        							System.out.println("开关机成功");
        							data = out.get("data").getAsString();
        							byte[] ret = new byte[data.length() / 2];
        							for (int i = 0; i < data.length() / 2; i++) {
        								ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
        										16);
        							}
        							// Only the reply's CRC is checked; its content is not compared
        							// with what was sent.
        							if (hasValidCrc(ret, ret.length)) {
        								System.out.println("开关机,校验正确");		

                						if (power == 0) {					
                							power =1;
                							// The whole cache byte is replaced, so valve and the
                							// other flag bits in byte 4 read as 0 until the
                							// following Refresh overwrites the cache.
                							MyApplication.ret[4] =(byte)1;	
                							myHandler.sendEmptyMessage(power_msg2);
                						} else {
                							power =0;
                							MyApplication.ret[4] =(byte)0;	
                							myHandler.sendEmptyMessage(power_msg1);
                						       						
                						}
                						// The success message goes out first, then a separate read
                						// brings back the flags and every other value.
                						new Thread(){ 	    			    	
               			    	 		    public void run(){ 	    					    	    					    	    					    	    		
               			    	 			     Refresh(); 
               			    	 		    } 			    			     
           			    	            }.start();  

        								return;
        							}
        							System.out.println("开关机,校验失败");
        						}
        						System.out.println("开关机失败");				
        						// Reached on a non-zero code or a bad CRC; both leave power and
        						// the cache unchanged.
        						myHandler.sendEmptyMessage(power_msg3);
						     
					    }			     
	            }.start();   
			}		
		});
		
		// Switches between manual and automatic by rewriting register 2, leaving sen unchanged and
		// keeping loop_backup in the high nibble.
		ll_mode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("模式按下");
				new Thread(){
					   public void run(){
					    	
					    	
					    	   myHandler.sendEmptyMessage(progress_msg);
					    	   byte[] test = new byte[10];
								test[0] = ((byte) 0x01);
								test[1] = ((byte) 0x06);
								test[2] = ((byte) 0x00);
								test[3] = ((byte) 0x02);
								// From manual the low nibble becomes loop_backup; from automatic
								// it becomes 0, unless temp_manual is 1, where it stays at
								// loop_backup.
								if(loop == 0)
									test[4] = ((byte) loop_backup);
								else if(temp_manual == 0)
									test[4] = ((byte) 0);
								else
									test[4] = ((byte) loop_backup);
								// Example: loop_backup 2 from manual sends 0x22; from automatic
								// with temp_manual 0 it sends 0x20.
								test[4] = ((byte) (loop_backup<<4 | test[4]));
								// The low byte of register 2 is sen from cache byte 8, sent back
								// unchanged.
								test[5] = ((byte) sen);
								test[6] = ((byte) (MyApplication.Modbus_CRC16(test, 6) & 0xff));
								test[7] = ((byte) ((MyApplication.Modbus_CRC16(test, 6) >> 8) & 0xff));
								String data ="";
								for(int i=0;i<8;i++){
									String temp = Integer.toHexString(test[i] & 0xff);
									if (temp.length() == 1)
										data += "0";
									data += temp;
								}
								JsonObject in = new JsonObject();
								JsonObject out = new JsonObject();
						
								in.addProperty(api_id, 9000);						
								in.addProperty(command, "passthrough");
								in.addProperty("mac", selectDeviceMac);
								in.addProperty("format", "string");
								System.out.println(data);
								in.addProperty("data", data);
        						String string = in.toString();
        						String outString = mBlNetwork.requestDispatch(string);
        						out =  new JsonParser().parse(outString).getAsJsonObject();
                				System.out.println(out.toString());
        						int code =  out.get("code").getAsInt();
        						errorCode = code;
        						if (code == 0) {
        							System.out.println("模式切换成功");
        							data = out.get("data").getAsString();
        							byte[] ret = new byte[data.length() / 2];
        							for (int i = 0; i < data.length() / 2; i++) {
        								ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
        										16);
        							}
        							if (hasValidCrc(ret, ret.length)) {
        								System.out.println("模式切换,校验正确");		
                						// Applies the same rule to the cached byte 7 that the
                						// frame used, so initView and the schedule agree with the
                						// device before the re-read.
                						if (loop == 0) {					
            								loop =loop_backup;	
            								MyApplication.ret[7] = (byte) (loop_backup<<4 | loop);
                							myHandler.sendEmptyMessage(loop_msg2);
                						} else {
                							if(temp_manual == 0) {
                								loop = 0;
                								MyApplication.ret[7] = (byte) (loop_backup<<4 | loop);
                								myHandler.sendEmptyMessage(loop_msg1);
                							}else{
                								loop =loop_backup;	
                								MyApplication.ret[7] = (byte) (loop_backup<<4 | loop);
                								myHandler.sendEmptyMessage(loop_msg2);
                							}
                						}
                						new Thread(){ 	    			    	
               			    	 		    public void run(){ 	    					    	    					    	    					    	    		
               			    	 			     Refresh(); 
               			    	 		    } 			    			     
           			    	            }.start();  

        								return;
        							}
        							System.out.println("模式切换,校验失败");
        						}
        						System.out.println("模式切换失败");				
        						myHandler.sendEmptyMessage(loop_msg3);
						    }	  	
	                }.start();   
			}		
		});
		
		ll_setting.setOnLongClickListener(new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ControlDeviceActivity.this, AdvanceSettingActivity.class);
				startActivity(intent);
				return true;
			}		
		});

		
		// Toggles the lock flag, the high byte of register 0, and sends power back unchanged in
		// the low byte; unlike power, it starts no re-read afterwards.
		ll_lock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("键锁按下");
				new Thread(){
					   public void run(){
					    	
					    	
					    	   myHandler.sendEmptyMessage(progress_msg);
					    	   byte[] test = new byte[10];
								test[0] = ((byte) 0x01);
								test[1] = ((byte) 0x06);
								test[2] = ((byte) 0x00);
								test[3] = ((byte) 0x00);
								if(remote == 0)
									test[4] = ((byte) 0x01);
								else		
									test[4] = ((byte) 0x00);
								// Without sending power back, the same write would switch the
								// device off.
								test[5] = ((byte) power);
								test[6] = ((byte) (MyApplication.Modbus_CRC16(test, 6) & 0xff));
								test[7] = ((byte) ((MyApplication.Modbus_CRC16(test, 6) >> 8) & 0xff));
								String data ="";
								for(int i=0;i<8;i++){
									String temp = Integer.toHexString(test[i] & 0xff);
									if (temp.length() == 1)
										data += "0";
									data += temp;
								}
								JsonObject in = new JsonObject();
								JsonObject out = new JsonObject();
						
								in.addProperty(api_id, 9000);						
								in.addProperty(command, "passthrough");
								in.addProperty("mac", selectDeviceMac);
								in.addProperty("format", "string");
								System.out.println(data);
								in.addProperty("data", data);
        						String string = in.toString();
        						String outString = mBlNetwork.requestDispatch(string);
        						out =  new JsonParser().parse(outString).getAsJsonObject();
                				System.out.println(out.toString());
        						int code =  out.get("code").getAsInt();
        						errorCode = code;
        						if (code == 0) {
        							System.out.println("键盘锁设置成功");
        							data = out.get("data").getAsString();
        							byte[] ret = new byte[data.length() / 2];
        							for (int i = 0; i < data.length() / 2; i++) {
        								ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
        										16);
        							}
        							if (hasValidCrc(ret, ret.length)) {
        								System.out.println("键盘锁设置,校验正确");	
                						if (remote == 0) {					
                							remote =1;
                							// Byte 3 of the cache holds the high byte of register
                							// 0, the one just written.
                							MyApplication.ret[3] =(byte)1;
                							myHandler.sendEmptyMessage(remote_msg2);
                						} else {
                							remote =0;
                							MyApplication.ret[3] =(byte)0;
                							myHandler.sendEmptyMessage(remote_msg1);
                						}
               					 
        								return;
        							}
        							System.out.println("键盘锁设置,校验失败");
        						}
        						System.out.println("键盘锁设置失败");				
        						myHandler.sendEmptyMessage(remote_msg3);
						     
					    }		     
	            }.start();   
			}		
		});
		
		// Toggles fre, the high byte of register 6 (cache byte 15), and keeps poweron from byte 16
		// in the low byte; no re-read follows.
		ll_fre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("键锁按下");
				new Thread(){
					   public void run(){
					    	
					    	
					    	   myHandler.sendEmptyMessage(progress_msg);
					    	   byte[] test = new byte[10];
								test[0] = ((byte) 0x01);
								test[1] = ((byte) 0x06);
								test[2] = ((byte) 0x00);
								test[3] = ((byte) 0x06);
								if(fre == 0)
									test[4] = ((byte) 0x01);
								else		
									test[4] = ((byte) 0x00);
								// poweron is sent back as it is, so only the high byte of register
								// 6 changes.
								test[5] = ((byte) poweron);
								test[6] = ((byte) (MyApplication.Modbus_CRC16(test, 6) & 0xff));
								test[7] = ((byte) ((MyApplication.Modbus_CRC16(test, 6) >> 8) & 0xff));
								String data ="";
								for(int i=0;i<8;i++){
									String temp = Integer.toHexString(test[i] & 0xff);
									if (temp.length() == 1)
										data += "0";
									data += temp;
								}
								JsonObject in = new JsonObject();
								JsonObject out = new JsonObject();
						
								in.addProperty(api_id, 9000);						
								in.addProperty(command, "passthrough");
								in.addProperty("mac", selectDeviceMac);
								in.addProperty("format", "string");
								System.out.println(data);
								in.addProperty("data", data);
        						String string = in.toString();
        						String outString = mBlNetwork.requestDispatch(string);
        						out =  new JsonParser().parse(outString).getAsJsonObject();
                				System.out.println(out.toString());
        						int code =  out.get("code").getAsInt();
        						errorCode = code;
        						if (code == 0) {
        							System.out.println("防冻设置成功");
        							data = out.get("data").getAsString();
        							byte[] ret = new byte[data.length() / 2];
        							for (int i = 0; i < data.length() / 2; i++) {
        								ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
        										16);
        							}
        							if (hasValidCrc(ret, ret.length)) {
        								System.out.println("防冻设置,校验正确");		
               							if (fre == 0) {					
                							fre =1;
                							MyApplication.ret[15] =(byte)1;	
                							myHandler.sendEmptyMessage(fre_msg2);
                						} else {
                							fre =0;
                							MyApplication.ret[15] =(byte)0;	
                							myHandler.sendEmptyMessage(fre_msg1);
                						}
               					
        								return;
        							}
        							System.out.println("防冻设置,校验失败");
        						}
        						System.out.println("防冻设置失败");				
        						myHandler.sendEmptyMessage(fre_msg3);
						     
					    }		     
	            }.start();   
			}		
		});
		
		// Writes the phone's local clock to the device's clock registers and shows it once the
		// reply passes the CRC.
		ll_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("时钟同步按下");
				new Thread(){
					   public void run(){ 	    	
					 
							myHandler.sendEmptyMessage(progress_msg);
							// Modbus function 0x10 writes several registers: start register 8,
							// count 2, 4 data bytes, then the CRC, 13 bytes in all; registers 8
							// and 9 are cache bytes 19 to 22.
							byte[] test = new byte[13];
								test[0] = ((byte) 0x01);
								test[1] = ((byte) 0x10);
								test[2] = ((byte) 0x00);
								test[3] = ((byte) 0x08);
								test[4] = ((byte) 0x00);
								test[5] = ((byte) 0x02);
								test[6] = ((byte) 0x04);
								// t supplies the hour, minute and second; the formatted string
								// only goes to the log.
								Time t = new Time(); 
				                t.setToNow(); 
				                String time = (t.year + "年 " +(t.month+1) + "月 " +t.monthDay + 
				                        "日 " + t.hour + "h " + t.minute + "m " + t.second + ""); 
				                         
				                System.out.println("msg:"+time); 
				                	Calendar calendar = Calendar.getInstance();				                	
				                	// Calendar counts Sunday as 1 up to Saturday as 7, and the
				                	// device counts Monday as 1 up to Sunday as 7, so Sunday
				                	// becomes 7 and each other day moves down by one.
				                	int weekday = calendar.get(Calendar.DAY_OF_WEEK);
				                	if(weekday<2)
				                		weekday = 7;
				                	else 
				                		weekday--;

								test[7] = ((byte) t.hour);  //hour
							  	test[8] = ((byte) t.minute);
								test[9] = ((byte) t.second);
							  	test[10] = ((byte) weekday);		
								// The CRC covers bytes 0 to 10 and fills the last two, low byte
								// first.
								test[11] = ((byte) (MyApplication.Modbus_CRC16(test, 11) & 0xff));
								test[12] = ((byte) ((MyApplication.Modbus_CRC16(test, 11) >> 8) & 0xff));
								String data ="";
								for(int i=0;i<13;i++){
									String temp = Integer.toHexString(test[i] & 0xff);
									if (temp.length() == 1)
										data = data + "0";
									data = data + temp;
								}
								JsonObject in = new JsonObject();
								JsonObject out = new JsonObject();
						
								in.addProperty(api_id, 9000);						
								in.addProperty(command, "passthrough");
								in.addProperty("mac", selectDeviceMac);
								in.addProperty("format", "string");
								System.out.println(data);
								in.addProperty("data", data);
        						String string = in.toString();
        						String outString = mBlNetwork.requestDispatch(string);
        						out =  new JsonParser().parse(outString).getAsJsonObject();
                				System.out.println(out.toString());
        						int code =  out.get("code").getAsInt();
        						errorCode = code;
        						if (code == 0) {
        							System.out.println("时钟同步成功");
        							data = out.get("data").getAsString();
        							byte[] ret = new byte[data.length() / 2];
        							for (int i = 0; i < data.length() / 2; i++) {
        								ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
        										16);
        							}
        							if (hasValidCrc(ret, ret.length)) {
        								System.out.println("时钟同步,校验正确");	
        				                // The fields are set before time_msg1 is posted because
        				                // that case draws the clock from them.
        				                rtc_hour = t.hour;
        								rtc_min = t.minute;
        								rtc_sec = t.second;
        								rtc_week = weekday;
        								myHandler.sendEmptyMessage(time_msg1);
        						    	new Thread(){ 	    			    	
    			    	 		        public void run(){ 	    					    	    					    	    					    	    		
    			    	 			        Refresh(); 
    			    	 		        } 			    			     
    		    	                }.start();  
	        					     
        								return;
        							}
        							System.out.println("时钟同步,校验失败");
        						}
        						System.out.println("时钟同步失败");				
        						myHandler.sendEmptyMessage(time_msg3);
						     
					    }
	                }.start();    
			}		
		});

	}

	/**
	 * Fills the tab strip with device names and selects the tab of the current mac; nothing is set
	 * up when the shared device list is null.
	 */
	private void initDeviceListBtn() {
		if (MyApplication.deviceArrayList != null) {
			String[] tabTitle = new String[MyApplication.deviceArrayList.size()];
			for (int i = 0; i < MyApplication.deviceArrayList.size(); i++) {
				tabTitle[i] = MyApplication.deviceArrayList.get(i).getName();
				// The loop does not stop at a match, so with duplicate macs the last one wins, and
				// with no match the index stays at its prior value.
				if (MyApplication.deviceArrayList.get(i).getMac().equals(selectDeviceMac)) {
					intButtonIndex = i;
				}
			}
			// Visible tab count is the device count capped at 3; an empty list also leaves 3.
			int count = 3;
			if (MyApplication.deviceArrayList.size() == 1) {
				count = 1;
			}else if(MyApplication.deviceArrayList.size() == 2) {
				count = 2;
			}
			ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
			// Passes this activity as the callback, which is how tab changes reach callRefresh.
			syncHorizontalScrollView.setSomeParam(mViewPager, null, null,
					tabTitle, count, this, ControlDeviceActivity.this,
					intButtonIndex);
		}
	}

	/**
	 * Called when a tab is chosen: switches the shared selection to that device and reads it
	 * through Query, whose result reaches myHandler2.
	 */
	@Override
	public void callRefresh(int position) {
		myHandler.sendEmptyMessage(power_msg1);
		// MyApplication and the static field are both updated, so later requests from every
		// listener target the new device.
		MyApplication.selectDeviceMac = MyApplication.deviceArrayList.get(position).getMac();
		MyApplication.selectDeviceName = MyApplication.deviceArrayList.get(position).getName();
		selectDeviceMac = MyApplication.selectDeviceMac;
		tv_title.setText(MyApplication.selectDeviceName);
		// Query blocks on the network, so it runs on a worker; until it answers, the screen keeps
		// the previous device's values.
		new Thread() {
			public void run() {
				Query();
			}
		}.start();
	}
	
	/**
	 * Performs the same read as Refresh, but copies the whole valid reply into MyApplication.ret
	 * from byte 0 and reports through myHandler2.
	 */
	private void Query() {
     
        JsonObject in = new JsonObject();
        JsonObject out = new JsonObject();
        in.addProperty(api_id, 9000);
        in.addProperty(command, "passthrough");
        in.addProperty("mac", selectDeviceMac);
        in.addProperty("format", "string");
        in.addProperty("data", "010300000016c404");
        String string = in.toString();
        String outString = mBlNetwork.requestDispatch(string);
        out =  new JsonParser().parse(outString).getAsJsonObject();
        System.out.println(out.toString());
		int code = out.get("code").getAsInt();
		// The reply's "msg" text is only logged; errorCode alone drives myHandler2.
		String msg = out.get("msg").getAsString();
        System.out.println(code);
        System.out.println(msg);
        errorCode = code;
        if (code == 0) {
        	System.out.println("设备查询成功");
			isOff = false;
    		String data = out.get("data").getAsString();
    		System.out.println(data);
    		System.out.println(data.length());

				// The reply is checked in its own array and copied into the cache only when its
				// CRC holds and it is a full read (49 bytes) that fits the cache.
				byte[] reply = new byte[data.length() / 2];
				if (data.length() / 2 <= MyApplication.ret.length) {
					for (int i = 0; i < data.length() / 2; i++) {
						reply[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
								16);
					}
				}
		
    		System.out.println(MyApplication.ret.length);
    		if (hasValidCrc(reply, reply.length) && reply.length >= 49 && reply.length <= MyApplication.ret.length) {
    			System.out.println("校验正确");
    			// Unlike Refresh, bytes 0 to 48 are copied, header and CRC included; initView
    			// reads only bytes 3 to 46.
    			System.arraycopy(reply, 0, MyApplication.ret, 0, reply.length);
            	myHandler2.sendEmptyMessage(power_msg2);			        		    			        	
    			isOff = false;
    			return;
    		}else{
    			System.out.println("设备查询失败");
    			myHandler2.sendEmptyMessage(power_msg3);
    		}
        }else{
        	System.out.println("设备查询失败");	
        	myHandler2.sendEmptyMessage(power_msg3+1);		
        }	
	}
	
	/**
	 * Computes the Modbus CRC over all but the last two bytes and compares it with those two, low
	 * byte first; for a 49-byte reply the CRC covers bytes 0 to 46, with 47 low and 48 high.
	 */
	private static boolean hasValidCrc(byte[] buf, int len) {
		// A buffer shorter than 2 bytes cannot hold a CRC, and len beyond the array would read
		// past it, so both return false.
		if (len < 2 || len > buf.length)
			return false;
		int crc = MyApplication.Modbus_CRC16(buf, len - 2);
		int uchCRCHi = buf[len - 1] & 0xff;
		int uchCRCLo = buf[len - 2] & 0xff;
		return crc == (uchCRCHi << 8 | uchCRCLo);
	}

	/**
	 * Greys out the controls and shows the given text in place of the set temperature.
	 */
	private void disable(int resId){
		txt_set_temp.setText(resId);
		txt_set_temp0.setVisibility(View.GONE);
		// ll_power is not in this list, so power can still be switched on while everything else is
		// disabled.
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_fre.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
		myArcView.setEnabled(false);
		img_valve.setVisibility(View.GONE);
		time_schedule.setEnabled(false);
	}
	
	/**
	 * The inverse of disable for the same views; it does not change the set temperature text,
	 * which callers set afterwards.
	 */
	private void enable(){
		ll_misc.setEnabled(true);
		txt_set_temp0.setVisibility(View.VISIBLE);
		ll_mode.setEnabled(true);
		ll_setting.setEnabled(true);
		ll_fre.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
		img_temp_add.setEnabled(true);
		myArcView.setEnabled(true);
		img_valve.setVisibility(View.VISIBLE);
		time_schedule.setEnabled(true);
	}
	
	/**
	 * Asks BLNetwork for the device state and returns the "status" string, or an empty string when
	 * the reply has none.
	 */
	private String getStateDeviceByMac() {
		JsonObject in = new JsonObject();
		JsonObject out = new JsonObject();
		in.addProperty(api_id, 16);
		in.addProperty(command, "device_state");
		in.addProperty("mac", selectDeviceMac);
		String string = in.toString();
		String outString = mBlNetwork.requestDispatch(string);
		out =  new JsonParser().parse(outString).getAsJsonObject();
		String status = "";
		if (out.get("status") != null) {
			status = out.get("status").getAsString();
		}
		return status;
	}
	
    private class InputCheck_TimerTask extends TimerTask {
        public void run(){
            Message msg = myHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("响应状态", 0x7b);
            msg.setData(bundle);
            msg.sendToTarget();
         }
	 }
	 
    /**
     * Writes the arc's current set point to register 1 and re-reads the device on success; started
     * anew for each change.
     */
    private class Set_Temp_Thread extends Thread {		           			    	   						
		public void run() {
			myHandler.sendEmptyMessage(progress_msg);
            int temp = 0;
            // A disabled arc, for sv 0 or power off, sends 0 as the set value.
            if(myArcView.isEnabled()){
				int progress = myArcView.getProgress();
				temp = (progress+(svl*2));
            }
           
			// Function 0x06 to register 1: the high byte goes as 0 and the low byte carries the
			// set value in half degrees.
			byte[] test = new byte[10];
			test[0] = ((byte) 0x01);
			test[1] = ((byte) 0x06);
			test[2] = ((byte) 0x00);
			test[3] = ((byte) 0x01);
			test[4] = ((byte) 0x00);
			// Example: progress 34 with svl 5 gives 44, which is 22.0 degrees, sent as the byte
			// 0x2c.
			test[5] = ((byte) temp);
			test[6] = ((byte) (MyApplication.Modbus_CRC16(test, 6) & 0xff));
			test[7] = ((byte) ((MyApplication.Modbus_CRC16(test, 6) >> 8) & 0xff));
			String data ="";
			for(int i=0;i<8;i++){
				String temps = Integer.toHexString(test[i] & 0xff);
				if (temps.length() == 1)
					data = data + "0";
				data = data + temps;
			}
			JsonObject in = new JsonObject();
			JsonObject out = new JsonObject();
	
			in.addProperty(api_id, 9000);						
			in.addProperty(command, "passthrough");
			in.addProperty("mac", selectDeviceMac);
			in.addProperty("format", "string");
			System.out.println(data);
			in.addProperty("data", data);
			String string = in.toString();
			String outString = mBlNetwork.requestDispatch(string);
			out =  new JsonParser().parse(outString).getAsJsonObject();
			System.out.println(out.toString());
			int code =  out.get("code").getAsInt();
			errorCode = code;
			if (code == 0) {
				System.out.println("设置温度成功");
				data = out.get("data").getAsString();
				byte[] ret = new byte[data.length() / 2];
				for (int i = 0; i < data.length() / 2; i++) {
					ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2),
							16);
				}
				if (hasValidCrc(ret, ret.length)) {
					System.out.println("设置温度响应,校验正确");		
					// Cache byte 6 is the low byte of register 1, which initView reads as sv.
					MyApplication.ret[6] =(byte)temp;
					sv = temp;
					myHandler.sendEmptyMessage(sv_msg1);  
				    new Thread() {  	 	    			    	
        	 		    public void run() {		    					    	    					    	    					    	    		
        	 			     Refresh();    						          				
        			    	}     			    			     
          	        }.start();	
					return;
				}
				System.out.println("设置温度响应,校验失败");
			}
			System.out.println("设置温度失败");				
			// On failure the arc and label keep the value the user chose, and sv stays unchanged
			// until the next read redraws them.
			myHandler.sendEmptyMessage(sv_msg3); 
			
			}
         }

		
}
