/*
 * Shows and edits one device's advanced parameter bytes, then writes them back through BLNetwork
 * as a hex-encoded Modbus frame. onCreate copies the bytes at offsets 7-12 and 14-16 of
 * MyApplication.ret into fields. initView shows them in three spinners and five text views, and
 * setting_temp opens a seekbar dialog that edits the one byte chosen by txt_no. Refresh re-reads
 * the bytes from the device. Synchronize, run on a worker thread from the back key or return
 * button, sends them, checks the reply CRC, copies them into MyApplication.ret and finishes; both
 * network methods post every screen change through runOnUiThread.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;

public class AdvanceSettingActivity extends Activity {
	private BLNetwork mBlNetwork;
	private ImageButton mReturnButton, mRefreshButton;
	/**
	 * Set from MyApplication on each onCreate and sent as the "mac" entry of every request.
	 */
	static String selectDeviceMac;
	/**
	 * JSON key names for the api id and command entries of each request.
	 */
	private String api_id = "api_id";
	private String command = "command";
	private Spinner spinner_sen, spinner_fre, spinner_poweron;
	/**
	 * Device bytes at reply offsets 7-12 and 14-16. loop_misc has no control here and is written
	 * back unchanged. sc counts half degrees, so sc = 3 shows as 1.5.
	 */
	private byte loop_misc, sen, osv, dif, svh, svl, sc, fre, poweron;
	/**
	 * Value being edited in the dialog, in the field's own units; for sc it stays in half degrees
	 * and is halved only for display.
	 */
	int set_temp;
	/**
	 * Label prefix for the dialog text, chosen by the text view click that opened the dialog.
	 */
	String set_temps;
	private TextView txt_dif, txt_osv, txt_svh, txt_svl, txt_sc;
	private ImageView img_temp_add, img_temp_sub;
	private SeekBar seekbar1;
	/**
	 * Selects the field the dialog edits (0 OSV, 1 dif, 2 SVH, 3 SVL, 4 SC); must be set before
	 * setting_temp runs.
	 */
	int txt_no;
	TextView txt_set_temp;
	/**
	 * Last decoded reply from Refresh or Synchronize, kept apart from MyApplication.ret.
	 */
	private byte[] ret;
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("AdvanceSettingActivity onCreate");
		if (savedInstanceState != null) {
			Process.killProcess(Process.myPid()); // 被系统回收后重新创建时，直接结束进程
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advance_setting);
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		// MyApplication.ret must already hold a reply at least 17 bytes long. Offset 13 is not
		// read because Synchronize rebuilds it from the sign of sc.
		loop_misc = MyApplication.ret[7];
		sen = MyApplication.ret[8];
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		sc = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		findView();
		setListener();
	}

	@Override
	protected void onStart() {
		System.out.println("AdvanceSettingActivity onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.out.println("AdvanceSettingActivity onResume");
		// Rebuilding the adapters and texts on each resume makes the controls show the current
		// field values.
		initView();
		super.onResume();
	}

	// 物理按键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key skips the default back handling, so the screen closes
		// only when Synchronize succeeds or the user picks cancel in its failure dialog.
		boolean backState = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			// The write blocks on the network, so it runs off the main thread; its screen changes
			// go through runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					Synchronize();
				}
			}.start();
			break;
		default:
			backState = super.onKeyDown(keyCode, event);
			return backState;
		}

		return backState;
	}

	// 用来保存当前Activity的状态
	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("AdvanceSettingActivity onSaveInstanceState");
		// Only the eight editable bytes are saved; loop_misc is not.
		outState.putByte("sen", sen);
		outState.putByte("osv", osv);
		outState.putByte("dif", dif);
		outState.putByte("svh", svh);
		outState.putByte("svl", svl);
		outState.putByte("sc", sc);
		outState.putByte("fre", fre);
		outState.putByte("poweron", poweron);
		super.onSaveInstanceState(outState);
	}

	//用来在Activity被系统强制杀死然后重新创建的时候，用来恢复当前对应的状态
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.out.println("AdvanceSettingActivity onRestoreInstanceState");
		// Reads back the same eight keys that onSaveInstanceState wrote.
		sen = savedInstanceState.getByte("sen");
		osv = savedInstanceState.getByte("osv");
		dif = savedInstanceState.getByte("dif");
		svh = savedInstanceState.getByte("svh");
		svl = savedInstanceState.getByte("svl");
		sc = savedInstanceState.getByte("sc");
		fre = savedInstanceState.getByte("fre");
		poweron = savedInstanceState.getByte("poweron");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void findView() {
		mReturnButton = (ImageButton) findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		spinner_sen = (Spinner) findViewById(R.id.spinner_sen);
		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
		txt_osv = (TextView) findViewById(R.id.txt_osv);
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_sc = (TextView) findViewById(R.id.txt_sc);
	}

	private void initView() {
		// Spinner 控件 选择样式设置开始
		String[] str_sen = new String[] { getString(R.string.advance_setting_sen1),
				getString(R.string.advance_setting_sen2), getString(R.string.advance_setting_sen3) };
		ArrayAdapter<String> arrayadapter_sen = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, // 自定义列表
				str_sen);
		arrayadapter_sen.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_sen.setAdapter(arrayadapter_sen);
		// Each byte is used directly as the item index: sen 0-2, and fre and poweron 0-1, in the
		// order of their string arrays.
		spinner_sen.setSelection(sen);
		String[] str_fre = new String[] { getString(R.string.advance_setting_fre1),
				getString(R.string.advance_setting_fre2), };
		ArrayAdapter<String> arrayadapter_fre = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, str_fre);
		arrayadapter_fre.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(arrayadapter_fre);
		spinner_fre.setSelection(fre);

		String[] str_poweron = new String[] { getString(R.string.advance_setting_poweron1),
				getString(R.string.advance_setting_poweron2), };
		ArrayAdapter<String> arrayadapter_poweron = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, str_poweron);
		arrayadapter_poweron.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(arrayadapter_poweron);
		spinner_poweron.setSelection(poweron);
		// Spinner 控件 选择样式设置结束
		txt_osv.setText(osv + getString(R.string.Centigrade));
		txt_dif.setText(dif + getString(R.string.Centigrade));
		txt_svh.setText(svh + getString(R.string.Centigrade));
		txt_svl.setText(svl + getString(R.string.Centigrade));
		// sc is in half degrees, so 5 shows as 2.5; the other four fields are whole degrees.
		txt_sc.setText(sc / 2f + getString(R.string.Centigrade));

	}

	private void setting_temp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.advance_setting_title));
		final LinearLayout layout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp2 = (TextView) layout.findViewById(R.id.txt_pv);
		// 功能 控制增减
		seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

		// Each case maps the field to seekbar progress with a fixed offset. OSV, SVH and SVL use
		// value - 5 with max 94 (5..99), dif uses value - 1 with max 8 (1..9), and sc uses value +
		// 10 with max 20 (-10..10 half degrees, -5.0..5.0 degrees). The listeners below apply the
		// same offsets in reverse.
		switch (txt_no) { //0=OSV1 1=dif1 2=SVH 3=SVL 4=SC

		case 0:
			set_temp = osv;
			seekbar1.setMax(94);
			seekbar1.setProgress(set_temp - 5);
			break;
		case 1:
			set_temp = dif;
			seekbar1.setMax(8);
			seekbar1.setProgress(dif - 1);
			break;
		case 2:
			set_temp = svh;
			seekbar1.setMax(94);
			seekbar1.setProgress(svh - 5);
			break;
		case 3:
			set_temp = svl;
			seekbar1.setMax(94);
			seekbar1.setProgress(svl - 5);
			break;
		case 4:
			set_temp = sc;
			seekbar1.setMax(20);
			seekbar1.setProgress(sc + 10);
			break;

		}
		// Only sc (txt_no 4) is halved for display.
		if (txt_no < 4) {
			txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
		} else
			txt_set_temp2.setText(set_temps + (set_temp / 2f) + getString(R.string.Centigrade));
		builder.setView(layout);
		// The field value appears on both sides of each test, so each test reduces to progress >
		// 0. At progress 0 the value is clamped to the bottom of that field's range (5, 1 or -10)
		// and the bar stays at 0.
		img_temp_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = seekbar1.getProgress();
				switch (txt_no) {

				case 0:
					set_temp = osv + progress;
					if (set_temp > osv) {
						set_temp--;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 1:
					set_temp = dif + progress;
					if (set_temp > dif) {
						set_temp--;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 2:
					set_temp = svh + progress;
					if (set_temp > svh) {
						set_temp--;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = svl + progress;
					if (set_temp > svl) {
						set_temp--;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 4:
					set_temp = 2 * sc + progress;
					if (set_temp > 2 * sc) {
						set_temp--;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = -10;
						seekbar1.setProgress(0);
					}
					// A negative odd value gives a remainder of -1, not 1, so the test is against
					// 0. Odd values are shown as set_temp / 2f, so -1 shows as -0.5, not 0.5.
					if (set_temp % 2 == 0) { // 判断能否不能被2整除，余数不为0表明不能被2整除
						txt_set_temp2.setText(set_temps + (set_temp / 2) + ".0" + getString(R.string.Centigrade));
					} else
						txt_set_temp2.setText(set_temps + (set_temp / 2f) + getString(R.string.Centigrade));

					break;
				}
			}
		});
		// Each case turns the current progress back into a value with the onProgressChanged offset
		// and steps up only while below the top of the range. For example, OSV at progress 94
		// gives 99, so nothing changes.
		img_temp_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress;
				switch (txt_no) {

				case 0:
					progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					}
					break;
				case 1:
					progress = seekbar1.getProgress();
					set_temp = progress + 1;
					if (set_temp < 9) {
						set_temp++;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					}
					break;
				case 2:
					progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					}
					break;
				case 3:
					progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp++;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					}
					break;
				case 4:
					progress = seekbar1.getProgress();
					set_temp = progress - 10;
					// Stops at 10 half degrees (5.0). For example, progress 13 gives 3, which
					// becomes 4 and shows as 2.0 through the even branch.
					if (set_temp < 10) {
						set_temp++;
						seekbar1.setProgress(progress + 1);
						if (set_temp % 2 == 0) { // 判断能否不能被2整除，余数不为0表明不能被2整除
							txt_set_temp2.setText(set_temps + (set_temp / 2) + ".0" + getString(R.string.Centigrade));
						} else
							txt_set_temp2.setText(set_temps + (set_temp / 2f)
									+ getString(R.string.Centigrade));

					}
					break;
				}
			}

		});
		// Recomputes set_temp from the bar position with the inverse of each offset above. For sc,
		// progress 7 gives -3, shown as -1.5.
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (txt_no) {
				case 0:
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 1:
					set_temp = progress + 1;
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 2:
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + (set_temp) + getString(R.string.Centigrade));
					break;
				case 4:
					set_temp = progress - 10;
					txt_set_temp2.setText(set_temps + (set_temp / 2f) + getString(R.string.Centigrade));
					break;
				}

			}
		});
		// 保存按钮

		builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temps = "";
				switch (txt_no) {
				case 0:
					osv = (byte) set_temp;
					temps = set_temp + "";
					break;
				case 1:
					dif = (byte) set_temp;
					temps = set_temp + "";
					break;
				case 2:
					svh = (byte) set_temp;
					temps = set_temp + "";
					break;
				case 3:
					svl = (byte) set_temp;
					temps = set_temp + "";
					break;
				case 4:
					sc = (byte) set_temp;
					temps = set_temp / 2f + "";
					break;
				}
				temps += getString(R.string.Centigrade);
				// txt_set_temp is the view picked by the click listener that opened this dialog.
				txt_set_temp.setText(temps);
			}
		});

		builder.create().show();
	}

	// 从设备读取参数
	private void Refresh() {
		// Runs on a worker thread because requestDispatch blocks; view changes are posted with
		// runOnUiThread.
		JsonObject in = new JsonObject();
		JsonObject out;

		// The request entries match those Synchronize sends; only data differs.
		in.addProperty(api_id, 9000);
		in.addProperty(command, "passthrough");

		// 输入设备mac
		in.addProperty("mac", selectDeviceMac);

		// 码格式: string/hex
		in.addProperty("format", "string");

		in.addProperty("data", "010300000016c404");

		String in_string = in.toString();
		String outString = mBlNetwork.requestDispatch(in_string);

		// 解析返回的json字符串
		out = new JsonParser().parse(outString).getAsJsonObject();
		int code = out.get("code").getAsInt();
		if (code == 0) {
			System.out.println("设备查询成功");
			String data = out.get("data").getAsString();
			// Two hex digits become one byte: "0a" gives 10 and "ff" gives (byte) -1. An odd
			// trailing digit is dropped by the integer division.
			ret = new byte[data.length() / 2];
			for (int i = 0; i < data.length() / 2; i++) {
				ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			}
			// 进行CRC校验
			int crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);
			int uchCRCHi = ret[ret.length - 1] & 0xff;
			int uchCRCLo = ret[ret.length - 2] & 0xff;

			// The reply uses the same offsets as MyApplication.ret, so a shorter one, such as a
			// Modbus exception reply, counts as a failed read.
			if (ret.length > 16 && crc == (uchCRCHi << 8 | uchCRCLo)) {
				System.out.println("校验正确");
				// Same offsets that onCreate reads from MyApplication.ret, but the shared array is
				// not updated here; only Synchronize writes it.
				loop_misc = ret[7];
				sen = ret[8];
				osv = ret[9];
				dif = ret[10];
				svh = ret[11];
				svl = ret[12];
				sc = ret[14];
				fre = ret[15];
				poweron = ret[16];
				runOnUiThread(() -> initView());
			} else {
				System.out.println("设备查询失败");
				runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.advance_setting_query_fail));
				builder.setPositiveButton(getString(R.string.advance_setting_ok), null);
				builder.create().show();
				});
			}

		} else {
			System.out.println("设备查询失败");
			runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.advance_setting_query_fail));
			builder.setPositiveButton(getString(R.string.advance_setting_ok), null);
			builder.create().show();
			});
		}
	}

	// 同步
	private void Synchronize() {
		// The write goes ahead only if svh is strictly greater than svl, so equal values (30 and
		// 30, for example) are refused as well.
		if (svh > svl) {
			// 19 bytes: a fixed seven-byte header, the ten parameter bytes at offsets 7-16
			// matching the reply layout, then the CRC low byte and high byte.
			byte test[] = new byte[19];
			test[0] = 0x01;
			test[1] = 0x10;
			test[2] = 0x00;
			test[3] = 0x02;
			test[4] = 0x00;
			test[5] = 0x05;
			test[6] = 0x0a;
			test[7] = loop_misc;
			test[8] = sen;
			test[9] = osv;
			test[10] = dif;
			test[11] = svh;
			test[12] = svl;
			// Offsets 13 and 14 hold sc as a 16-bit signed value, so a negative sc gets 0xff above
			// it. For example, sc = -4 is sent as ff fc and sc = 6 as 00 06.
			if (sc >= 0) {
				test[13] = 0x00;
			} else
				test[13] = (byte) 0xff;
			test[14] = sc;
			test[15] = fre;
			test[16] = poweron;
			// CRC over bytes 0-16, stored low byte first, the same order the reply check reads it.
			test[17] = (byte) (MyApplication.Modbus_CRC16(test, 17) & 0xff);
			test[18] = (byte) (MyApplication.Modbus_CRC16(test, 17) >> 8 & 0xff);
			String data = "";
			for (int i = 0; i < 19; i++) {
				// Masking with 0xff gives the unsigned value, so -4 becomes "fc" and not a
				// sign-extended string. One-digit results get a leading 0 ("a" becomes "0a"), so
				// the string has 38 hex characters.
				String temp = Integer.toHexString(test[i] & 0xff);
				if (temp.length() == 1)
					data += "0";
				data += temp;
			}

			System.out.println(data);
			JsonObject in = new JsonObject();
			JsonObject out;

			in.addProperty(api_id, 9000);
			in.addProperty(command, "passthrough");

			// 输入设备mac
			in.addProperty("mac", selectDeviceMac);

			// 码格式: string/hex
			in.addProperty("format", "string");

			in.addProperty("data", data);

			String in_string = in.toString();
			String outString = mBlNetwork.requestDispatch(in_string);

			// 解析返回的json字符串
			out = new JsonParser().parse(outString).getAsJsonObject();
			System.out.println(out.toString());
			int code = out.get("code").getAsInt();
			if (code == 0) {
				System.out.println("参数写入成功");
				String data1 = out.get("data").getAsString();
				ret = new byte[data1.length() / 2];
				for (int i = 0; i < data1.length() / 2; i++) {
					ret[i] = (byte) Integer.parseInt(data1.substring(i * 2, i * 2 + 2), 16);
				}
				// 进行CRC校验
				int crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);
				int uchCRCHi = ret[ret.length - 1] & 0xff;
				int uchCRCLo = ret[ret.length - 2] & 0xff;
				// Only a reply with code 0 and a matching CRC lets the values reach
				// MyApplication.ret, where other code reading the shared array sees them. The sign
				// byte at 13 is recomputed exactly as in the frame.
				if (crc == (uchCRCHi << 8 | uchCRCLo)) {
					System.out.println("校验正确");
					MyApplication.ret[7] = loop_misc;
					MyApplication.ret[8] = sen;
					MyApplication.ret[9] = osv;
					MyApplication.ret[10] = dif;
					MyApplication.ret[11] = svh;
					MyApplication.ret[12] = svl;
					if (sc >= 0) {
						MyApplication.ret[13] = 0x00;
					} else
						MyApplication.ret[13] = (byte) 0xff;
					MyApplication.ret[14] = sc;
					MyApplication.ret[15] = fre;
					MyApplication.ret[16] = poweron;
					// Finishing here is what completes the back or return action.
					runOnUiThread(() -> finish());
				} else {
					System.out.println("参数写入失败");
					System.out.println("参数写入失败");
					runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(getString(R.string.advance_setting_retry_title));
					builder.setPositiveButton(getString(R.string.advance_setting_retry),new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
						
					});
					// Cancel closes the screen without updating MyApplication.ret, so the edits
					// never reach the shared state.
					builder.setNegativeButton(getString(R.string.advance_setting_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AdvanceSettingActivity.this.finish();
								}
							});
					builder.create().show();
					});
				}
			} else {
				System.out.println("参数写入失败");
				runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.advance_setting_retry_title));
				builder.setPositiveButton(getString(R.string.advance_setting_retry),new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
					
				});
				builder.setNegativeButton(getString(R.string.advance_setting_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								AdvanceSettingActivity.this.finish();
							}
						});
				builder.create().show();
				});
			}

		} else {
			// Nothing is sent in this case; the user must change SVH or SVL and press back or
			// return again.
			runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.advance_setting_parameter_error));
			builder.setMessage(getString(R.string.advance_setting_message));
			builder.setPositiveButton(getString(R.string.advance_setting_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
			});
		}
	}

	private void setListener() {
		// The return button starts the same threaded Synchronize as the back key.
		mReturnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						Synchronize();
					}
				}.start();
			}
		});
		// Reloads the bytes from the device, which overwrites any edits not yet written.
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new Thread() {
					@Override
					public void run() {
						Refresh();
					}
				}.start();
			}
		});
		// 传感器监听器
		spinner_sen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The list position becomes the byte sent to the device, the reverse of
				// setSelection in initView.
				sen = (byte) position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// 温度频率监听器
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fre = (byte) position;
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// 上电状态监听器
		spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				poweron = (byte) position;
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Each text view click sets txt_no, the view the saved value returns to and the label
		// prefix, then opens the dialog; setting_temp reads all three.
		txt_osv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 0;
				txt_set_temp = (TextView) findViewById(R.id.txt_osv);
				set_temps = getString(R.string.advance_setting_settemp);
				setting_temp();
			}
		});
		txt_dif.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 1;
				txt_set_temp = (TextView) findViewById(R.id.txt_dif);
				set_temps = getString(R.string.advance_setting_settemp1);
				setting_temp();
			}
		});
		txt_svh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 2;
				txt_set_temp = (TextView) findViewById(R.id.txt_svh);
				set_temps = getString(R.string.advance_setting_settemp2);
				setting_temp();
			}
		});
		txt_svl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 3;
				txt_set_temp = (TextView) findViewById(R.id.txt_svl);
				set_temps = getString(R.string.advance_setting_settemp3);
				setting_temp();
			}
		});
		txt_sc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txt_no = 4;
				txt_set_temp = (TextView) findViewById(R.id.txt_sc);
				set_temps = getString(R.string.advance_setting_settemp4);
				setting_temp();
			}
		});
	}
}
