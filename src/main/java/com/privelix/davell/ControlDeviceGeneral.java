/*
 * Shows and controls one device from a block of register bytes cached in MyApplication.ret.
 * initView unpacks those bytes into the static fields and draws the screen, and Refresh reads a
 * fresh block through openSdkPackaging.passThrough on a worker thread. Each control builds a write
 * with DavellUtils on its own thread and checks the reply with CRCCheck; on success it updates the
 * matching field and ret byte, then posts a message code. myHandler applies those codes to the
 * views on the main thread, and myHandler2 turns query failures into a dialog or a disabled screen
 * based on errorCode. Writes other than the remote and fre toggles then chain a Refresh.
 */
package com.privelix.davell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.privelix.davell.tools.CurrentTime;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.ToastUtils;
import com.privelix.davell.view.SeekArc;

/**
 * 首页
 */

@SuppressWarnings("deprecation")
public class ControlDeviceGeneral extends AppCompatActivity {

	/**
	 * The activity itself, used as the context for dialogs, toasts, DavellUtils and the schedule
	 * bitmap.
	 */
	private Context mContext = ControlDeviceGeneral.this;
	private RelativeLayout mFinish, mRefresh;
	private TextView tv_title;
	private ProgressBar progressbar;
	/**
	 * Built in onCreate with this activity. Here it builds write frames and clock frames, formats
	 * the weekday text, draws the schedule bitmap and opens the advanced settings.
	 */
	DavellUtils davellUtils;

	public byte[] ret;
	/**
	 * Copied from MyApplication in onCreate, before onResume starts the first Refresh; every
	 * passThrough call in this class sends to this address.
	 */
	public static String selectDeviceMac;
	private SeekArc myArcView;
	private ImageView img_power, img_mode, img_fre, img_lock, img_temp_add, img_temp_sub, img_valve;
	private TextView txt_set_temp, txt_mode, txt_time, txt_week, TextSetTempFixed, outTemp;
	private ImageView time_schedule;

	private LinearLayout ll_misc, ll_power, ll_mode, ll_setting, ll_fre, ll_lock, ll_time;

	/*以下变量直接与从机modbus寄存器绑定，数据直接来自从机*/
	public static int remote;//键盘锁
	/**
	 * These statics are refilled from MyApplication.ret on each initView and changed in place by
	 * the write threads after a checked reply. Being public and static, they keep their last
	 * values after this screen closes.
	 */
	public static int power;//开关机
	public static int valve;//阀门动作?
	public static int rtd_open;//rtd是否打开
	public static int temp_manual;//手自动
	public static int pv;//进水温度
	public static int pv2;//出水温度
	public static int sv;//目标温度
	public static int loop; //工作模式
	public static int loop_backup;//工作模式备份
	public static int sen;//测温方式
	public static int osv;//校准温度
	public static int dif;//温差
	public static int svh;//设置温度上限
	public static int svl;//设置温度下限
	public static int sc;//采样周期
	public static int fre;//防冻
	public static int poweron;//防冻温度
	public static int rtc_hour;//小时
	public static int rtc_min;//分钟
	public static int rtc_sec;//秒
	public static int rtc_week;//星期
	/**
	 * Eight bytes taken from every second ret byte, 23 through 37, in initView. They are passed
	 * with loop to disp_time_schedule.
	 */
	public static byte[] timer_hour;
	public static int hard_ver;//硬件版本号
	public static int soft_ver;//软件版本号


	/**
	 * Written by whichever worker thread last got a passThrough reply. myHandler2 reads it when it
	 * handles a message, not when the message was sent.
	 */
	private int errorCode = 0;//错误码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		setContentView(R.layout.control_device_general);


		selectDeviceMac = MyApplication.selectDeviceMac;
		davellUtils = new DavellUtils(mContext);

		// findView must run before setListener, which attaches listeners to the views it looks up,
		// and before initView in onResume draws into them.
		findView();
		setListener();
	}

	@Override
	protected void onResume() {
		// The cached registers are drawn first, then Refresh reloads them from the device on a
		// worker thread.
		initView();
		new Thread() {
			public void run() {
				Refresh();
			}
		}.start();
		super.onResume();
	}


	private void Refresh() {//更新数据
		// Refresh runs on worker threads only, so every screen change goes through myHandler to
		// reach the main thread.
		myHandler.sendEmptyMessage(0x1111);
		// Only two keys of the returned JSON are read: "code", where 0 means the call went
		// through, and on that path "data", the reply as a hex string.
		JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
		errorCode = data.get("code").getAsInt();
		if (errorCode == 0) {
			String reply = data.get("data").getAsString();
			// CRCCheck alone accepts any reply whose last two bytes match. The length test also
			// demands at least 51 bytes (102 hex characters) before the copy below indexes up to
			// byte 48.
			if (CRCCheck(reply) && reply.length() / 2 >= 51) {

				try {//保存查询返回结果到全局数据区
					// Bytes 3 through 48 are the 23 registers of
					// this reply, taken from its own text; a full reply is 51 bytes with the CRC, and
					// a shorter one, such as an exception reply, goes to the failure path below.
					for (int i = 3; i <= 48; i++) {
						MyApplication.ret[i] = (byte) Integer.parseInt(reply.substring(i * 2, i * 2 + 2), 16);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// myHandler redraws everything through initView for 0x0401. The return skips the
				// 0x0403 failure message at the end.
				myHandler.sendEmptyMessage(0x0401);
				return;
			} else {
				System.out.println("设备查询失败");
				// On this path errorCode is still 0 when the message is sent, so unless another
				// thread changes it first, myHandler2 shows the generic query-failure dialog.
				myHandler2.sendEmptyMessage(0x0103);
			}
		} else {
			System.out.println("设备查询失败");
			myHandler2.sendEmptyMessage(0x0104);
		}

		// Reached only on failure, after the myHandler2 message, so the spinner stops and a toast
		// appears as well as the dialog or disabled screen.
		myHandler.sendEmptyMessage(0x0403);
	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.title);
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		mRefresh = (RelativeLayout) findViewById(R.id.refresh);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);

		TextSetTempFixed = (TextView) findViewById(R.id.txt_set_temp_fixed);
		txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);
		outTemp = (TextView) findViewById(R.id.out_temp);
		time_schedule = (ImageView) findViewById(R.id.time_schedule);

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
		myArcView = (SeekArc) findViewById(R.id.myArcView);


		// Sizes the temperature texts once, after the first layout, when the arc has real
		// dimensions. The listener removes itself first so later layouts do not resize again; the
		// older removal method is the only one before API 16.
		myArcView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				//获取当前myArcView的宽高参数
				int width = Math.min(myArcView.getWidth(), myArcView.getHeight());
				// Integer division runs before the float multiply. With width 400: 400*22/200 =
				// 44, then 44*0.6 = 26.4 px.
				TextSetTempFixed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 22 / 200) * 0.6f);//温度 小数点后
				// Tests the locale's country code, not its language. With width 400 the CN branch
				// gives 400*66/360 = 73, so 58.4 px; the other branch gives 400*55/380 = 57, so
				// 45.6 px.
				if (getResources().getConfiguration().locale.getCountry().equals("CN")) {//判断是否是中文
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 66 / 360) * 0.8f);//温度 整数部分
				} else {
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 55 / 380) * 0.8f);//温度 整数部分
				}

				outTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 22 / 200) * 0.6f);//出水温度 整个文本区域
			}
		});


	}

	private void initView() {
		// Reads only the cached bytes, so it draws whatever the last successful Refresh or write
		// stored and can run before any reply. remote takes the whole signed byte, so any nonzero
		// value shows the lock icon as on.
		remote = MyApplication.ret[3];
		// ret[4] packs flags: bit 0 is power, bit 4 valve, bit 5 rtd_open and bit 6 temp_manual.
		// For example, 0x51 gives power 1, valve 1, rtd_open 0 and temp_manual 1.
		power = 0x0001 & MyApplication.ret[4];
		valve = (MyApplication.ret[4] >> 4) & (0x0001);
		rtd_open = (MyApplication.ret[4] >> 5) & (0x0001);

		temp_manual = (MyApplication.ret[4] >> 6) & (0x0001);
		// pv and sv are masked to 0..255, while most other bytes keep Java's signed range, so 0xC8
		// reads as 200 here but as -56 in svh. Both count halves: pv 45 is shown as 22.5.
		pv = MyApplication.ret[5] & 0xff;
		sv = MyApplication.ret[6] & 0xff;

		// ret[7] holds two nibbles: 0x35 gives loop 5 and loop_backup 3. The mode write rebuilds
		// the byte as (loop_backup << 4) | loop.
		loop = MyApplication.ret[7] & 0x0f;
		loop_backup = (MyApplication.ret[7] >> 4) & 0x000f;
		sen = MyApplication.ret[8];
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		sc = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		pv2 = MyApplication.ret[18];
		rtc_hour = MyApplication.ret[19];
		rtc_min = MyApplication.ret[20];
		rtc_sec = MyApplication.ret[21];
		rtc_week = MyApplication.ret[22];

		// A new array is made on each call, so the schedule bitmap always gets the latest bytes.
		timer_hour = new byte[8];
		timer_hour[0] = MyApplication.ret[23];
		timer_hour[1] = MyApplication.ret[25];
		timer_hour[2] = MyApplication.ret[27];
		timer_hour[3] = MyApplication.ret[29];
		timer_hour[4] = MyApplication.ret[31];
		timer_hour[5] = MyApplication.ret[33];
		timer_hour[6] = MyApplication.ret[35];
		timer_hour[7] = MyApplication.ret[37];

		hard_ver = MyApplication.ret[47];
		soft_ver = MyApplication.ret[48];

		tv_title.setText(MyApplication.selectDeviceName);//给页面标题赋值

		myArcView.setArcColor(getResources().getColor(R.color.arc_color));
		myArcView.setBlue(false);
		progressbar.setVisibility(View.GONE);
		outTemp.setVisibility(View.GONE);

		// sv counts halves while svl and svh are whole units, hence the doubling. With svl 5, svh
		// 30 and sv 44 the check passes, the arc gets max 50 and progress 34, shown as 22.0. sv 0
		// with svh >= svl also passes, giving progress 0 and a disabled arc. The add button and
		// Set_Temp_Thread treat that as the zero state.
		if ((sv >= (svl * 2) && sv <= (svh * 2)) || (sv == 0 && svh >= svl)) {//判断setvalue是否在合理区间
			myArcView.setMax((svh - svl) * 2);//使温度范围为num*2,步进为0.5摄氏度
			myArcView.setProgress(sv != 0 ? (sv - (svl * 2)) : 0);//显示温度值
			myArcView.setEnabled(sv != 0);//关闭该进度条
		} else {
			// Builds one dialog text with a sentence for each failed check. Then the limits become
			// 99 and 5 in the static fields only; ret is untouched, so the next initView runs the
			// same check again.
			String remindText = "";
			if (sv < (svl * 2)) {
				remindText += getString(R.string.remind_sv) + sv * 1.0f / 2 + getString(R.string.remind_sv_svlerror) + svl + getString(R.string.remind_sv_degree);
			}
			if (sv > (svh * 2)) {
				remindText += getString(R.string.remind_sv) + sv * 1.0f / 2 + getString(R.string.remind_sv_svherror) + svh + getString(R.string.remind_sv_degree);
			}
			if (svh < svl) {
				remindText += getString(R.string.remind_svh_error) + svh + getString(R.string.remind_svh_svlerror) + svl + getString(R.string.remind_sv_degree);
			}
			remindText += getString(R.string.remind_reset);
			new CustomDialog(mContext).createHint(getString(R.string.remind_title), remindText);
			//给温度上下限赋初始值
			svh = 99;
			svl = 5;
			myArcView.setMax((svh - svl) * 2);//使温度范围为num*2,步进为0.5摄氏度
			myArcView.setProgress(sv - (svl * 2));//显示温度值
			myArcView.setEnabled(true);
		}


		// When power is 0, disable() shows a text in place of the temperature and disables the arc
		// and controls, overriding the setEnabled calls above. Otherwise sv is drawn as halves: sv
		// 45 shows "22.5".
		if (power == 0) {
			disable(R.string.close);
			img_power.setImageResource(R.drawable.power2_off);//关机
		} else {
			enable();
			txt_set_temp.setText(sv % 2 == 0 ? sv / 2 + ".0" : sv / 2 + ".5");
			img_power.setImageResource(R.drawable.btn_power);//开机
		}

		img_valve.setImageResource(valve == 0 ? R.drawable.spark_gray : R.drawable.spark);//阀门指示标致


		/*1-3状态:loop==0:手动模式；temp_manual==0:  非0:一周xx°;  0:一周*/
		img_mode.setImageResource((loop == 0 || temp_manual != 0) ? R.drawable.btn_hand : R.drawable.auto3);//模式指示标致
		/*1-3状态:loop==0:手动模式；temp_manual==0:  非0:一周xx°;  0:一周*/
		txt_mode.setText(loop == 0 ? R.string.control_device_hand : (temp_manual == 0 ? R.string.control_device_auto : R.string.control_device_auto_temp));

		img_fre.setImageResource(fre == 0 ? R.drawable.cool_valid : R.drawable.cool_valid2);//防冻图标
		img_lock.setImageResource(remote == 0 ? R.drawable.off : R.drawable.on);//键盘锁图标


		// Minutes are padded to two digits and hours are not: hour 7 and minute 5 give "7:05".
		txt_time.setText(rtc_min < 10 ? rtc_hour + ":0" + rtc_min : rtc_hour + ":" + rtc_min);//底部时间
		txt_week.setText(davellUtils.getWeek(rtc_week));//一周中的第几天

		// The bitmap depends on loop, which is why the mode result cases in myHandler redraw it.
		time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, 0));


		// Converting halves to text: an odd value ends in ".5" and an even one in ".0", so 45
		// gives "22.5" and 44 gives "22.0".
		String in_progress_temp = pv % 2 == 0 ? pv / 2 + ".0" : pv / 2 + ".5";//进水温度
		String out_progress_temp = pv2 % 2 == 0 ? pv2 / 2 + ".0" : pv2 / 2 + ".5";//出水温度
		Log.e("out_progress_temp", "out_progress_temp" + (float) pv2);
		Log.e("sen", "sen" + sen);
		// sen decides the arc reading. 0 uses pv. 1 uses pv2 only while rtd_open is 1. 2 puts pv
		// on the arc and pv2 in outTemp. Any other value leaves outTemp hidden from above and the
		// arc reading unchanged. setTemp gets the reading minus svl*2 so it sits on the same scale
		// as the progress.
		switch (sen) {
			case 0://仅进水
				outTemp.setVisibility(View.GONE);
				myArcView.setTemp(pv - svl * 2, in_progress_temp);
				break;
			case 1://仅出水
				if (rtd_open == 1) {
					outTemp.setVisibility(View.GONE);
					myArcView.setTemp(pv2 - svl * 2, out_progress_temp);
				} else {
					// With rtd_open 0 a failure text replaces the reading; it stays hidden while
					// power is 0, and the arc reading is zeroed.
					outTemp.setVisibility(power == 0 ? View.GONE : View.VISIBLE);
					outTemp.setText(getString(R.string.control_device_out_fail));
					myArcView.setTemp(0, "0");
				}
				break;
			case 2://进水出水
				if (rtd_open == 1) {
					outTemp.setVisibility(power == 0 ? View.GONE : View.VISIBLE);
					outTemp.setText(getString(R.string.control_device_outtemp) + out_progress_temp + getString(R.string.Centigrade));
					myArcView.setTemp(pv - svl * 2, in_progress_temp);
				} else {
					outTemp.setVisibility(power == 0 ? View.GONE : View.VISIBLE);
					outTemp.setText(getString(R.string.control_device_out_fail));
					myArcView.setTemp(pv - svl * 2, in_progress_temp);
				}
				break;
		}

	}

	public void setListener() {

		mFinish.setOnClickListener(v -> finish());
		// Each tap starts a new thread, so tapping during a running query starts a second query
		// alongside it.
		mRefresh.setOnClickListener(v -> new Thread() {
			public void run() {
				Refresh();
			}
		}.start());

		img_temp_sub.setOnClickListener(new View.OnClickListener() {//设置减
			@Override
			public void onClick(View v) {

				// Progress is offset from svl*2, so progress 0 means svl*2. With svl 5 and
				// progress 3, 13 becomes 12 and shows "6.0". At progress 0 nothing decrements, but
				// a write is still sent with the unchanged value.
				int temp = myArcView.getProgress();
				int temp_progress = svl * 2 + temp;
				if (temp_progress > svl * 2) {
					temp_progress--;
					myArcView.setProgress(temp - 1);
				}

				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
					txt_set_temp.setText(temp_progress % 2 == 0 ? temp_progress / 2 + ".0" : temp_progress / 2 + ".5");
				}
				// The thread reads the arc again on its own, rather than using temp_progress, and
				// sends 0 if the arc is disabled at that moment.
				new Set_Temp_Thread().start();//设置温度
			}
		});

		img_temp_add.setOnClickListener(new View.OnClickListener() {//设置加
			@Override
			public void onClick(View v) {

				// Starting one step below the bottom lets a disabled arc (sv 0) step to exactly
				// svl*2. With svl 5 this gives 9 and temp -1, then 10 and progress 0, shown as
				// "5.0". At svh*2 the test fails and nothing is sent.
				int temp_progress = svl * 2 - 1;
				int temp;
				if (myArcView.isEnabled()) {
					temp = myArcView.getProgress();
					temp_progress = svl * 2 + temp;
				} else {
					myArcView.setEnabled(true);
					temp = -1;
				}
				if (temp_progress < svh * 2) {
					temp_progress++;
					myArcView.setProgress(temp + 1);
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
						txt_set_temp.setText(temp_progress % 2 == 0 ? temp_progress / 2 + ".0" : temp_progress / 2 + ".5");
					}
					new Set_Temp_Thread().start();//设置温度
				}

			}
		});

		myArcView.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekArc seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekArc seekBar) {
				// A drag sends only its final position. onProgressChanged updates just the text
				// for user moves, so no write happens while the finger moves.
				int temp = myArcView.getProgress();
				int temp_progress = svl * 2 + temp;
				if (power == 0) {
					disable(R.string.close);
				} else {
					enable();
					txt_set_temp.setText(temp_progress % 2 == 0 ? temp_progress / 2 + ".0" : temp_progress / 2 + ".5");
				}
				new Set_Temp_Thread().start();//设置温度
			}

			@Override
			public void onProgressChanged(SeekArc seekBar, int progress, boolean fromUser) {
				if (fromUser == true) {
					int temp_progress = progress + svl * 2;
					if (power == 0) {
						disable(R.string.close);
					} else {
						enable();
						txt_set_temp.setText(temp_progress % 2 == 0 ? temp_progress / 2 + ".0" : temp_progress / 2 + ".5");
					}
				}
			}
		});
		time_schedule.setOnLongClickListener(view -> {
			startActivity(new Intent().setClass(mContext, TimeScheduleSettingActivity.class));
			return true;
		});


		ll_power.setOnClickListener(new View.OnClickListener() {//开关机
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						myHandler.sendEmptyMessage(0x1111);
						// power and remote go in one write with index 0. They are the same pair
						// that initView reads from ret[3] and ret[4], so remote is resent
						// unchanged while power is flipped.
						String datas = davellUtils.CreatData(6, 0, remote, (power == 0) ? 1 : 0);
						JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, datas);

						errorCode = data.get("code").getAsInt();
						if (errorCode == 0) {
							if (CRCCheck(data.get("data").getAsString())) {
								if (power == 0) {
									power = 1;
									// ret[4] is replaced by 0x01 or 0x00, so the other flag bits
									// in it read as 0 until the chained Refresh overwrites the
									// byte.
									MyApplication.ret[4] = 0x01;
									myHandler.sendEmptyMessage(0x0102);
								} else {
									power = 0;
									MyApplication.ret[4] = 0x00;
									myHandler.sendEmptyMessage(0x0101);
								}
								new Thread() {
									public void run() {
										Refresh();
									}
								}.start();
								return;
							}
							System.out.println("开关机,校验失败");
						}
						System.out.println("开关机失败");
						// Code 0x0103 on myHandler is the power failure toast; myHandler2 uses the
						// same code for a query failure, and the two Handlers keep them apart.
						myHandler.sendEmptyMessage(0x0103);
					}
				}.start();

			}
		});

		ll_mode.setOnClickListener(new View.OnClickListener() {//模式切换
			@Override
			public void onClick(View v) {
				System.out.println("模式按下");
				new Thread() {
					public void run() {
						myHandler.sendEmptyMessage(0x1111);
						// Worked example: with loop 0 and loop_backup 3, loop becomes 3 and the
						// byte sent is 0x33. With loop 3 and temp_manual 0, loop becomes 0 and
						// 0x30 is sent. loop is changed before the request; on failure, the next
						// initView reloads it from ret[7], which changes only on success.
						loop = (loop == 0 || temp_manual != 0) ? loop_backup : 0;//模式循环切换
						int temp = (loop_backup << 4) | loop;
						// The second value is sen, resent unchanged; index 2 pairs with ret[7] and
						// ret[8].
						String datas = davellUtils.CreatData(6, 2, temp, sen);

						JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, datas);

						errorCode = data.get("code").getAsInt();
						if (errorCode == 0) {
							if (CRCCheck(data.get("data").getAsString())) {
								// Chooses the icon message from the new loop. Non-zero loop posts
								// auto (0x0202); zero loop posts manual (0x0201) unless
								// temp_manual is set, in which case loop is set back to
								// loop_backup.
								if (loop != 0) {
									loop = loop_backup;
									MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
									myHandler.sendEmptyMessage(0x0202);
								} else {
									if (temp_manual == 0) {
										loop = 0;
										MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
										myHandler.sendEmptyMessage(0x0201);
									} else {
										loop = loop_backup;
										MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
										myHandler.sendEmptyMessage(0x0202);
									}
								}
								new Thread() {
									public void run() {
										Refresh();
									}
								}.start();
								return;
							}
							System.out.println("模式切换,校验失败");
						}
						System.out.println("模式切换失败");
						myHandler.sendEmptyMessage(0x0203);
					}
				}.start();

			}
		});


		ll_setting.setOnLongClickListener(view -> {
			// Long press only. It passes hard_ver from the last initView.
			davellUtils.SwitchAdvanceSettingUI(hard_ver);
			return true;
		});

		ll_lock.setOnClickListener(new View.OnClickListener() {//键盘锁设置
			@Override
			public void onClick(View v) {

				System.out.println("键锁按下");
				new Thread() {
					public void run() {
						myHandler.sendEmptyMessage(0x1111);

						// Same index 0 pair as the power write: remote is flipped and power is
						// resent unchanged.
						String data_temp = davellUtils.CreatData(6, 0, remote == 0 ? 1 : 0, power);//回写数据

						JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, data_temp);
						errorCode = data.get("code").getAsInt();
						if (errorCode == 0) {
							if (CRCCheck(data.get("data").getAsString())) {
								System.out.println("键盘锁设置,校验正确");
								if (remote == 0) {
									remote = 1;
									MyApplication.ret[3] = (byte) remote;
									myHandler.sendEmptyMessage(0x0502);
								} else {
									remote = 0;
									MyApplication.ret[3] = (byte) remote;
									myHandler.sendEmptyMessage(0x0501);
								}
								// No Refresh follows, so only the icon from 0x0501 or 0x0502
								// changes until the next reload.
								return;
							}
							System.out.println("键盘锁设置,校验失败");
						}
						System.out.println("键盘锁设置失败");
						myHandler.sendEmptyMessage(0x0503);

					}
				}.start();
			}
		});
		ll_fre.setOnClickListener(new View.OnClickListener() {//防冻设置
			@Override
			public void onClick(View v) {

				System.out.println("键锁按下");
				new Thread() {
					public void run() {
						myHandler.sendEmptyMessage(0x1111);

						// Index 6 pairs with ret[15] and ret[16]: fre is flipped and poweron is
						// resent unchanged.
						String data_temp = davellUtils.CreatData(6, 6, fre == 0 ? 1 : 0, poweron);//回写数据

						JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, data_temp);
						errorCode = data.get("code").getAsInt();
						if (errorCode == 0) {
							if (CRCCheck(data.get("data").getAsString())) {
								System.out.println("防冻设置,校验正确");
								if (fre == 0) {
									fre = 1;
									MyApplication.ret[15] = (byte) fre;
									myHandler.sendEmptyMessage(0x0602);
								} else {
									fre = 0;
									MyApplication.ret[15] = (byte) fre;
									myHandler.sendEmptyMessage(0x0601);
								}
								return;
							}
							System.out.println("防冻设置,校验失败");
						}
						System.out.println("防冻设置失败");
						myHandler.sendEmptyMessage(0x0603);

					}
				}.start();
			}
		});

		ll_time.setOnClickListener(new View.OnClickListener() {//时间同步
			@Override
			public void onClick(View v) {

				new Thread() {
					public void run() {
						myHandler.sendEmptyMessage(0x1111);

						String datas = davellUtils.CreatTimeData();
						// Created right after the frame is built. On success its fields fill the
						// rtc statics for the 0x0701 text, while the clock bytes in ret stay old
						// until the chained Refresh replaces them.
						CurrentTime currentTime = new CurrentTime();

						JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, datas);

						errorCode = data.get("code").getAsInt();
						if (errorCode == 0) {
							if (CRCCheck(data.get("data").getAsString())) {
								rtc_hour = currentTime.getHour();
								rtc_min = currentTime.getMinute();
								rtc_sec = currentTime.getSecond();
								rtc_week = currentTime.getWeek();
								myHandler.sendEmptyMessage(0x0701);
								new Thread() {
									public void run() {
										Refresh();
									}
								}.start();
								return;
							}
							System.out.println("时钟同步,校验失败");
						}
						System.out.println("时钟同步失败");
						myHandler.sendEmptyMessage(0x0703);

					}
				}.start();
			}
		});


	}

	private void disable(int resId) {
		// The temperature text becomes a string resource and the fixed part is hidden. enable()
		// does not restore the text, so every caller sets it after enable().
		txt_set_temp.setText(resId);
		TextSetTempFixed.setVisibility(View.GONE);
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_fre.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
		myArcView.setEnabled(false);
		img_valve.setImageResource(R.drawable.spark_gray);
		time_schedule.setEnabled(false);
	}

	private void enable() {
		ll_misc.setEnabled(true);
		TextSetTempFixed.setVisibility(View.VISIBLE);
		ll_mode.setEnabled(true);
		ll_setting.setEnabled(true);
		ll_fre.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
		img_temp_add.setEnabled(true);
		myArcView.setEnabled(true);
		time_schedule.setEnabled(true);
		// The valve icon is restored from valve, while disable always forces the gray one.
		img_valve.setImageResource(valve == 0 ? R.drawable.spark_gray : R.drawable.spark);//阀门指示标致
	}


	/**
	 * Sends the arc position as a write with index 1, whose second value pairs with ret[6]. A
	 * disabled arc sends 0, matching the sv 0 state that initView draws as a disabled arc. Only
	 * ret[6] and sv change locally on success.
	 */
	private class Set_Temp_Thread extends Thread {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(0x1111);
			int updat_temp = 0;
			if (myArcView.isEnabled()) {
				int temp = myArcView.getProgress();
				updat_temp = svl * 2 + temp;
			} else {
				updat_temp = 0;
			}

			String set_temp_temp = davellUtils.CreatData(6, 1, 0, updat_temp);
			JsonObject data = openSdkPackaging.passThrough(selectDeviceMac, set_temp_temp);

			errorCode = data.get("code").getAsInt();
			if (errorCode == 0) {
				if (CRCCheck(data.get("data").getAsString())) {
					MyApplication.ret[6] = (byte) updat_temp;
					sv = updat_temp;
					myHandler.sendEmptyMessage(0x0301);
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
			myHandler.sendEmptyMessage(0x0303);
		}
	}


	/**
	 * Both Handlers are created with the no-argument constructor during construction on the main
	 * thread, so they run on its Looper. All view changes from the worker threads go through them.
	 * Every case except 0x1111 hides the spinner and shows the refresh button again.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Each worker posts this first. A chained Refresh posts it again, keeping the
				// spinner visible through the reload.
				case 0x1111://开启动画
					progressbar.setVisibility(View.VISIBLE);
					mRefresh.setVisibility(View.GONE);
					break;
				case 0x0401://请求返回结果
					initView();
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					break;
				case 0x0403://查询失败,终止动画
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_refresh_fail));
					break;
				case 0x0101://关机
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_power.setImageResource(R.drawable.power2_off);//关机
					// Power off hides the valve icon entirely; power on shows it only if valve is
					// nonzero.
					img_valve.setVisibility(View.GONE);
					break;
				case 0x0102://开机
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_power.setImageResource(R.drawable.btn_power);//开机
					img_valve.setVisibility(valve == 0 ? View.GONE : View.VISIBLE);//阀门指示标致
					break;
				case 0x0103://开关机失败
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_poweron_fail));
					break;
				case 0x0201://手动模式
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_mode.setImageResource(R.drawable.btn_hand);
					txt_mode.setText(R.string.control_device_hand);
					time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, 0));
					break;
				case 0x0202://自动模式
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_mode.setImageResource(R.drawable.auto3);
					txt_mode.setText(R.string.control_device_auto);
					time_schedule.setImageBitmap(davellUtils.disp_time_schedule(mContext, loop, timer_hour, 0));
					break;
				case 0x0203://模式切换失败
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_mode_fail));
					break;

				case 0x0301://设置温度成功
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					break;
				case 0x0303:
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_sv_fail));
					break;

				case 0x0501://键锁解锁
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_lock.setImageResource(R.drawable.off);
					break;
				case 0x0502://键锁上锁
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_lock.setImageResource(R.drawable.on);
					break;
				case 0x0503://键锁设置失败
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_lock_fail));
					break;

				case 0x0601://防冻关闭
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_fre.setImageResource(R.drawable.cool_valid);
					break;
				case 0x0602://防冻开启
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					img_fre.setImageResource(R.drawable.cool_valid2);
					break;
				case 0x0603://防冻设置失败
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_fre_fail));
					break;

				case 0x0701://同步时间成功
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					txt_time.setText(rtc_min < 10 ? rtc_hour + ":0" + rtc_min : rtc_hour + ":" + rtc_min);//底部时间
					txt_week.setText(davellUtils.getWeek(rtc_week));//一周中的第几天
					ToastUtils.showToast(mContext, getString(R.string.control_device_time_suc));
					break;
				case 0x0703:
					progressbar.setVisibility(View.GONE);
					mRefresh.setVisibility(View.VISIBLE);
					ToastUtils.showToast(mContext, getString(R.string.control_device_time_fail));
					break;
			}
		}
	};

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
				case 0x0103://查询校验失败，返回错误请求
					progressbar.setVisibility(View.GONE);
					String fail_content;
					// errorCode is read at handling time. -3, -7 and -100 redraw through initView
					// and then disable the screen with a label; the return skips the dialog. Other
					// codes get a dialog.
					if (errorCode == -1) {
						fail_content = getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						fail_content = getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						initView();
						disable(R.string.new_off_line);
						return;
					} else if (errorCode == -4) {
						fail_content = getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						fail_content = getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						fail_content = getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						initView();
						disable(R.string.reset);
						return;
					} else if (errorCode == -100) {
						initView();
						disable(R.string.time_out);
						return;
					} else {
						fail_content = getString(R.string.control_device_query_fail);
					}
					new CustomDialog(mContext).createHint(getString(R.string.hint), fail_content);
					break;
				case 0x0104://获取状态失败，返回错误请求
					progressbar.setVisibility(View.GONE);
					String fail_content1;
					// Same mapping as 0x0103, except that -100 has no branch here and gets the
					// generic query-failure text.
					if (errorCode == -1) {
						fail_content1 = getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						fail_content1 = getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						initView();
						disable(R.string.new_off_line);
						return;
					} else if (errorCode == -4) {
						fail_content1 = getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						fail_content1 = getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						fail_content1 = getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						initView();
						disable(R.string.reset);
						return;
					} else {
						fail_content1 = getString(R.string.control_device_query_fail);
					}
					new CustomDialog(mContext).createHint(getString(R.string.hint), fail_content1);
					break;
			}
		}
	};

	/*-------------返回数据解析与CRC校验----------------*/
	public boolean CRCCheck(String return_result) {
		boolean sta = false;
		int strLength = return_result.length();
		// Each pair of hex characters becomes one byte, so "0A1F" yields {0x0A, 0x1F}; an odd
		// final character is dropped by the integer division. The bytes go into a local array, as
		// several threads may check replies at once.
		byte[] ret = new byte[strLength / 2];
		for (int i = 0; i < strLength / 2; i++) {
			ret[i] = (byte) Integer.parseInt(return_result.substring(i * 2, i * 2 + 2), 16);
		}
		int crc = 0;
		// The CRC is computed over every byte except the last two, which hold the received value
		// low byte first: a reply ending 0x12 0x34 gives 0x3412.
		crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);//查询返回结果校验
		int crcValue = ((ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8));

		if (crc == crcValue) {
			sta = true;
		}
		return sta;
	}

}
