/*
 * Lets the user change a device's advanced settings as Modbus single-register writes (function 6,
 * slave address 1) sent through openSdkPackaging.passThrough. onCreate copies the last status
 * frame cached in MyApplication.ret into byte fields, then fills three spinners and four
 * temperature labels from them before attaching listeners. A spinner change, or a confirmed
 * temperature dialog, builds an 8-byte frame on a worker thread, sends it hex-encoded, and accepts
 * the write only when the reply echoes the request with a matching CRC. On success the worker
 * updates the byte field and posts to myHandler, which changes the view on the UI thread. The
 * fields hold the confirmed device state, and later writes reuse them for the other half of a
 * shared register.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;

public class AdvanceSettingRF extends Activity {
	private Context mContext = this;
	private RelativeLayout mfinish;
	TextView txt_set_temp; // 被点击的温度控件
	private SeekBar seekbar1; // 进度条
	private ImageView img_temp_sub, img_temp_add;
	/**
	 * Value being edited in the temperature dialog, in the units of the matching field: whole
	 * degrees for svh and svl, half degrees for adj and rdif. The dialog's buttons, its seek bar
	 * listener and its confirm handler all read and write it.
	 */
	int set_temp;
	/**
	 * Prefix placed before the value in the dialog's label; each text-view click sets it before
	 * opening the dialog.
	 */
	String set_temps;
	// 选择连接的设备地址
	static String selectDeviceMac;
	private Spinner spinner_loc, spinner_fre, spinner_poweron;
	private TextView txt_dif, txt_svh, txt_svl, txt_adj;
	/**
	 * Last confirmed device values, first read from MyApplication.ret and replaced only after a
	 * write is echoed back. Each register carries two of them, so writing one setting resends the
	 * stored value of the other unchanged.
	 */
	private byte remote, keylockMode, powerothers, svh, svl, rdif, adj, fre,
			poweron, FloorTemp;
	/**
	 * Reply bytes of the most recent write, assigned by whichever worker thread finished last;
	 * they are used only for that write's CRC check.
	 */
	private byte[] ret;
	/**
	 * A spinner reports its first selection to its listener after the adapter is set, so each
	 * spinner's first callback is swallowed and the selection made in initUI sends no write.
	 */
	boolean isInitLoc = true, isInitFre = true, isInitPon = true;
	/**
	 * Selects the setting the dialog edits: 0 svh, 1 svl, 2 adj, 3 rdif; every switch on it below
	 * uses this mapping.
	 */
	int txt_no;
	public static final int setFail = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_rf);
		// Copied once here, so every write from this screen goes to the device that was selected
		// when it opened.
		selectDeviceMac = MyApplication.selectDeviceMac;

		// findViewMethod must run first because initUI and setListener use the views it looks up;
		// initUI also sets the spinner selections before any listener exists.
		findViewMethod();
		initUI();
		setListener();
	}

	// 寻找控件
	private void findViewMethod() {
		mfinish = (RelativeLayout) findViewById(R.id.finish);
		spinner_loc = (Spinner) findViewById(R.id.spinner_loc);
		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_adj = (TextView) findViewById(R.id.txt_adj);
	}

	// 初始化UI
	private void initUI() {
		// Byte 3 packs remote in bit 0 and the lock mode in the high nibble; for example 0x21
		// gives remote 1 and keylockMode 2. The loc spinner's write rebuilds the byte in the same
		// way.
		remote = (byte) (MyApplication.ret[3] & 0x01);
		// The nibble becomes a spinner index below, so it is expected to be 0 to 2, one per lock
		// option.
		keylockMode = (byte) ((MyApplication.ret[3] >> 4) & 0xFF);
		powerothers = (byte) (MyApplication.ret[4] & 0x01);
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		// adj is signed and counts half degrees, as does rdif; svh and svl are whole degrees.
		adj = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		rdif = MyApplication.ret[17];
		Log.e("rdif", "rdif" + rdif);
		FloorTemp = MyApplication.ret[18];
		String[] loc = { getString(R.string.advance_setting_loc1),
				getString(R.string.advance_setting_loc2),
				getString(R.string.advance_setting_loc3) };
		ArrayAdapter<String> locadapters = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, loc);
		locadapters
				.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_loc.setAdapter(locadapters);
		spinner_loc.setSelection(keylockMode);

		String[] fre = { getString(R.string.advance_setting_fre1),
				getString(R.string.advance_setting_fre2) };
		ArrayAdapter<String> freadapters = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, fre);
		freadapters
				.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(freadapters);
		// this. is needed because the local array fre hides the field; the field's value 0 or 1
		// picks the option.
		spinner_fre.setSelection((int) this.fre);

		String[] poweron = {
				getString(R.string.advance_setting_poweron1),
				getString(R.string.advance_setting_poweron2) };
		ArrayAdapter<String> ponadapters = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, poweron);
		ponadapters
				.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(ponadapters);
		// As with fre, the local array hides the field, so the stored 0 or 1 is read through this.
		spinner_poweron.setSelection((int) this.poweron);

		txt_svh.setText(svh + " " + getString(R.string.Centigrade));
		txt_svl.setText(svl + " " + getString(R.string.Centigrade));
		// Half-degree values are halved for display, e.g. adj -3 shows -1.5 and rdif 4 shows 2.0.
		txt_adj.setText((adj / 2.0f) + " " + getString(R.string.Centigrade));
		txt_dif.setText(rdif / 2.0f + " " + getString(R.string.Centigrade));
	}

	// 设置监听
	private void setListener() {
		// 关闭页面
		mfinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		spinner_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, final int position, long id) {
				if (isInitLoc) {
					isInitLoc = false;
				} else {
					new Thread() {
						@Override
						public void run() {
							// Frame: slave 1, function 6, register 0x0000, high byte with the lock
							// mode in its high nibble and the stored remote bit, low byte
							// powerothers, then the CRC. Only the first 8 of the 10 bytes are
							// encoded.
							byte[] data = new byte[10];
							data[0] = 1;
							data[1] = 6;
							data[2] = 00;
							data[3] = 00;
							// E.g. position 2 with remote 1 gives 0x21, the same layout that
							// initUI reads.
							data[4] = (byte) ((position << 4) | remote);
							data[5] = powerothers;
							// The CRC covers bytes 0 to 5 and is stored low byte first, the order
							// in which Modbus RTU frames carry it.
							int crc = MyApplication.Modbus_CRC16(data, 6);
							data[6] = (byte) (crc & 0xFF);
							data[7] = (byte) ((crc >> 8) & 0xFF);
							String dataResult1 = "";
							// Each byte becomes two lowercase hex digits, zero padded (6 gives
							// "06", 0xFD gives "fd"), so the 8 bytes give a 16-character string.
							for (int i = 0; i < 8; i++) {
								String str = Integer
										.toHexString(data[i] & 0xFF);
								if (str.length() == 1) {
									dataResult1 += "0"
											+ str;
								} else {
									dataResult1 += str;
								}
							}
							// Runs on this worker thread; the result's code must be 0 before its
							// data field is read, and any other code counts as failure.
							JsonObject result = openSdkPackaging
									.passThrough(
											selectDeviceMac,
											dataResult1);
							int code = result.get("code").getAsInt();
							if (code == 0) {
								String reply = result.get("data").getAsString();
								// ret is rebuilt from reply, and its last two bytes, low
								// byte first, are compared with the CRC of the rest.
								ret = new byte[reply
										.length() / 2];
								for (int i = 0; i < reply
										.length() / 2; i++) {
									ret[i] = (byte) Integer
											.parseInt(
													reply.substring(
															i * 2,
															i * 2 + 2),
													16);
								}
								// A function 6 reply echoes the request, so the reply must equal
								// the sent frame (ignoring case) as well as carry a valid CRC.
								if (reply.equalsIgnoreCase(dataResult1) && MyApplication
										.Modbus_CRC16(
												ret,
												ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | ret[ret.length - 2] & 0xFF)) {
									// The field changes only on success, so after a failure it
									// keeps the last confirmed mode even though the spinner shows
									// the new choice.
									keylockMode = (byte) position;
									Message msg1 = new Message();
									msg1.what = 1;
									Bundle b = new Bundle();// 存放数据
									b.putInt("position", position);
									msg1.setData(b);
									// Views are changed only on the UI thread, through myHandler,
									// never from this worker.
									myHandler.sendMessage(msg1);
								} else {
									myHandler.sendEmptyMessage(setFail);
									myHandler.sendEmptyMessage(setFail);
								}
							} else {
								myHandler.sendEmptyMessage(setFail);
							}
						}
					}.start();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// fre and poweron share register 0x0006, with fre in the high byte and poweron in the low
		// byte, so each spinner sends the other's stored value.
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, final int position, long id) {
				if (isInitFre) {
					isInitFre = false;
				} else {
					new Thread() {
						@Override
						public void run() {
							byte[] data = new byte[10];
							data[0] = 1;
							data[1] = 6;
							data[2] = 00;
							data[3] = 06;
							// E.g. choosing option 1 while poweron is 0 sends 01 06 00 06 01 00,
							// followed by the CRC.
							data[4] = (byte) position;
							data[5] = poweron;
							int crc = MyApplication.Modbus_CRC16(data, 6);
							data[6] = (byte) (crc & 0xFF);
							data[7] = (byte) ((crc >> 8) & 0xFF);
							String dataResult1 = "";
							for (int i = 0; i < 8; i++) {
								String str = Integer
										.toHexString(data[i] & 0xFF);
								if (str.length() == 1) {
									dataResult1 += "0"
											+ str;
								} else {
									dataResult1 += str;
								}
							}
							JsonObject result = openSdkPackaging
									.passThrough(
											selectDeviceMac,
											dataResult1);
							int code = result.get("code").getAsInt();
							if (code == 0) {
								String reply = result.get("data").getAsString();
								ret = new byte[reply
										.length() / 2];
								for (int i = 0; i < reply
										.length() / 2; i++) {
									ret[i] = (byte) Integer
											.parseInt(
													reply.substring(
															i * 2,
															i * 2 + 2),
													16);
								}
								if (reply.equalsIgnoreCase(dataResult1) && MyApplication
										.Modbus_CRC16(
												ret,
												ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | ret[ret.length - 2] & 0xFF)) {
									// Updated only on success, so a later poweron write sends the
									// fre value the device last accepted.
									fre = (byte) position;
									Message msg1 = new Message();
									msg1.what = 2;
									Bundle b = new Bundle();// 存放数据
									b.putInt("position", position);
									msg1.setData(b);
									myHandler.sendMessage(msg1);
								} else {
									myHandler.sendEmptyMessage(setFail);
									myHandler.sendEmptyMessage(setFail);
								}
							} else {
								myHandler.sendEmptyMessage(setFail);
							}
						}
					}.start();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		spinner_poweron
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(
							AdapterView<?> adapterView, View view,
							final int position, long id) {
						if (isInitPon) {
							isInitPon = false;
						} else {
							new Thread() {
								@Override
								public void run() {
									byte[] data = new byte[10];
									data[0] = 1;
									data[1] = 6;
									data[2] = 00;
									data[3] = 06;
									// The stored fre keeps the high byte of register 0x0006 as
									// last confirmed.
									data[4] = fre;
									data[5] = (byte) position;
									int crc = MyApplication.Modbus_CRC16(
											data, 6);
									data[6] = (byte) (crc & 0xFF);
									data[7] = (byte) ((crc >> 8) & 0xFF);
									String dataResult1 = "";
									for (int i = 0; i < 8; i++) {
										String str = Integer
												.toHexString(data[i] & 0xFF);
										if (str.length() == 1) {
											dataResult1 += "0"
													+ str;
										} else {
											dataResult1 += str;
										}
									}
									JsonObject result = openSdkPackaging
											.passThrough(
													selectDeviceMac,
													dataResult1);
									int code = result.get("code").getAsInt();
									if (code == 0) {
										String reply = result.get("data").getAsString();
										ret = new byte[reply
												.length() / 2];
										for (int i = 0; i < reply
												.length() / 2; i++) {
											ret[i] = (byte) Integer
													.parseInt(
															reply.substring(
																	i * 2,
																	i * 2 + 2),
															16);
										}
										if (reply.equalsIgnoreCase(dataResult1) && MyApplication
												.Modbus_CRC16(
														ret,
														ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | ret[ret.length - 2] & 0xFF)) {
											poweron = (byte) position;
											Message msg1 = new Message();
											msg1.what = 3;
											Bundle b = new Bundle();// 存放数据
											b.putInt("position", position);
											msg1.setData(b);
											myHandler.sendMessage(msg1);
										} else {
											myHandler.sendEmptyMessage(setFail);
											myHandler.sendEmptyMessage(setFail);
										}
									} else {
										myHandler.sendEmptyMessage(setFail);
									}
								}
							}.start();
						}

					}

					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		txt_svh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				{
					// txt_no and set_temps are fields that the dialog reads, so they must be set
					// before setting_temp() runs.
					txt_no = 0;
					txt_set_temp = (TextView) findViewById(R.id.txt_svh);
					set_temps = getString(R.string.advance_setting_settemp2);
					setting_temp();
				}
			}
		});
		txt_svl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				{
					txt_no = 1;
					txt_set_temp = (TextView) findViewById(R.id.txt_svl);
					set_temps = getString(R.string.advance_setting_settemp3);
					setting_temp();
				}
			}
		});
		txt_adj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				{
					txt_no = 2;
					txt_set_temp = (TextView) findViewById(R.id.txt_adj);
					set_temps = getString(R.string.advance_setting_settemp4);
					setting_temp();
				}
			}
		});
		txt_dif.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				{
					txt_no = 3;
					txt_set_temp = (TextView) findViewById(R.id.txt_dif);
					set_temps = getString(R.string.advance_setting_settemp1);
					setting_temp();
				}
			}
		});
	}

	// 设置温度弹出窗口
	private void setting_temp() {
		// Builds and shows a dialog whose seek bar progress maps to the value of setting txt_no;
		// nothing is sent until the confirm button is pressed. Each call inflates a new layout and
		// reassigns seekbar1 and the two images, so the listeners act on the dialog just opened.
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.advance_setting_title));
		// 引入窗口配置文件
		final LinearLayout layout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp2 = (TextView) layout
				.findViewById(R.id.txt_pv);
		seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

		// Progress is offset so that it starts at 0. For svh and svl, value = progress + 5 (5 to
		// 99). For adj, value = progress - 10 (-10 to 10, i.e. -5.0 to 5.0 degrees). For rdif,
		// value = progress + 1 (1 to 9, i.e. 0.5 to 4.5 degrees).
		switch (txt_no) {
		case 0: {
			set_temp = svh;
			seekbar1.setMax(94);
			// E.g. svh 30 starts the bar at progress 25.
			seekbar1.setProgress(svh - 5);
		}
			break;
		case 1: {
			set_temp = svl;
			seekbar1.setMax(94);
			seekbar1.setProgress(svl - 5);
		}
			break;
		case 2: {
			set_temp = adj;
			seekbar1.setMax(20);
			// E.g. adj -3 starts the bar at progress 7.
			seekbar1.setProgress(adj + 10);
		}
			break;
		case 3: {
			set_temp = rdif;
			seekbar1.setMax(8);
			seekbar1.setProgress(rdif - 1);
		}
			break;
		}

		// Settings 0 and 1 are shown in whole degrees; 2 and 3 halve the stored value.
		if (txt_no < 2) {
			txt_set_temp2.setText(set_temps + set_temp
					+ getString(R.string.Centigrade));
		} else {
			txt_set_temp2.setText(set_temps + set_temp / 2.0f
					+ getString(R.string.Centigrade));
		}

		builder.setView(layout);

		// Steps the value down by one; at progress 0 it pins the value to the bottom of the range.
		img_temp_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekbar1.getProgress();
				switch (txt_no) {
				case 0: {
					// svh + progress exceeds svh exactly when progress is above 0, so this only
					// tests whether a step down is possible. setProgress then reports the new
					// progress to the seek bar listener below, which recomputes set_temp as
					// progress + 5.
					set_temp = svh + progress;
					if (set_temp > svh) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						// Progress 0 is the lowest position, whose value is 5.
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
				}
					break;
				case 1: {
					set_temp = svl + progress;
					if (set_temp > svl) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
				}
					break;
				case 2: {
					// adj * 2 + progress exceeds adj * 2 only when progress is above 0; at 0 the
					// value pins to -10, which is -5.0 degrees.
					set_temp = adj * 2 + progress;
					if (set_temp > adj * 2) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = -10;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
				}
					break;
				case 3: {
					// E.g. progress 3 (value 4) steps to progress 2 (value 3); progress 0 stays at
					// value 1, which is 0.5 degrees.
					set_temp = progress + 1;
					if (set_temp > 1) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 1;
						seekbar1.setProgress(00);
					}
					txt_set_temp2.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
				}
					break;
				}
			}
		});
		// Steps the value up by one while it is below the top of the range; at the top, cases 0 to
		// 2 leave the bar and the label unchanged.
		img_temp_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (txt_no) {
				case 0: {
					int progress = seekbar1.getProgress();
					// Progress 94 gives 99, the maximum, so no step is taken.
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}
				}
					break;
				case 1: {
					int progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp
								+ getString(R.string.Centigrade));
					}
				}
					break;
				case 2: {
					int progress = seekbar1.getProgress();
					// Progress 20 gives 10, the maximum of 5.0 degrees.
					set_temp = progress - 10;
					if (set_temp < 10) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp / 2.0f
								+ getString(R.string.Centigrade));
					}
				}
					break;
				case 3: {
					int progress = seekbar1.getProgress();
					// Here progress is advanced before the test. E.g. progress 2 becomes 3, and
					// set_temp goes from 3 to 4, matching value = progress + 1. At progress 8 the
					// value 9 is already the maximum, so the bar stays put and the label is
					// redrawn as 4.5.
					progress = progress + 1;
					set_temp = progress;
					if (set_temp < 9) {
						set_temp += 1;
						seekbar1.setProgress(progress);
					}
					txt_set_temp2.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
				}
					break;
				}
			}
		});

		// Recomputes set_temp from progress with the same offsets as the switch above, both for
		// drags and for setProgress calls from the buttons.
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				switch (txt_no) {
				case 0: {
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
				}
					break;
				case 1: {
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + set_temp
							+ getString(R.string.Centigrade));
				}
					break;
				case 2: {
					set_temp = progress - 10;
					txt_set_temp2.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
				}
					break;
				case 3: {
					set_temp = progress + 1;
					txt_set_temp2.setText(set_temps + set_temp / 2.0f
							+ getString(R.string.Centigrade));
				}
					break;
				}
			}
		});
		// 在AlertDialog2中按确定后的操作
		builder.setPositiveButton(
				getString(R.string.advance_setting_complete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The write keeps the setting and value confirmed here, whatever dialog
						// opens next.
						final int txt_no = AdvanceSettingRF.this.txt_no, set_temp = AdvanceSettingRF.this.set_temp;
						new Thread() {
							@Override
							public void run() {
								// Register and value by setting: 0x0004 holds svh high and svl
								// low; 0x0005 holds 0 then adj; 0x0007 holds rdif high and the
								// stored FloorTemp low.
								byte[] data = new byte[10];
								data[0] = 1;
								data[1] = 6;
								data[2] = 00;
								switch (txt_no) {
								case 0: {
									data[3] = 04;
									data[4] = (byte) set_temp;
									data[5] = svl;
								}
									break;
								case 1: {
									data[3] = 04;
									data[4] = svh;
									data[5] = (byte) set_temp;
								}
									break;
								case 2: {
									data[3] = 05;
									data[4] = 00;
									// adj may be negative and is sent as a two's-complement byte,
									// e.g. -3 becomes 0xFD.
									data[5] = (byte) set_temp;
								}
									break;
								case 3: {
									data[3] = 07;
									data[4] = (byte) set_temp;
									data[5] = FloorTemp;
								}
									break;
								}
								// The CRC placement, hex encoding and reply check are the same as
								// in the spinner writes.
								int crc = MyApplication.Modbus_CRC16(
										data, 6);
								data[6] = (byte) (crc & 0xFF);
								data[7] = (byte) ((crc >> 8) & 0xFF);
								String dataResult1 = "";
								for (int i = 0; i < 8; i++) {
									String str = Integer
											.toHexString(data[i] & 0xFF);
									if (str.length() == 1) {
										dataResult1 += "0"
												+ str;
									} else {
										dataResult1 += str;
									}
								}
								JsonObject result = openSdkPackaging
										.passThrough(
												selectDeviceMac,
												dataResult1);
								int code = result.get("code").getAsInt();
								if (code == 0) {
									String reply = result.get("data").getAsString();
									ret = new byte[reply
											.length() / 2];
									for (int i = 0; i < reply
											.length() / 2; i++) {
										ret[i] = (byte) Integer
												.parseInt(
														reply
																.substring(
																		i * 2,
																		i * 2 + 2),
														16);
									}
									if (reply.equalsIgnoreCase(dataResult1) && MyApplication
											.Modbus_CRC16(
													ret,
													ret.length - 2) == ((ret[ret.length - 1] & 0xFF) << 8 | ret[ret.length - 2] & 0xFF)) {
										// The field changes only when the echo and CRC match, so
										// the label refreshed by message 5 shows the value the
										// device accepted. svh and svl also supply the other half
										// of register 0x0004 in later writes.
										switch (txt_no) {
										case 0: {
											svh = (byte) set_temp;
										}
											break;
										case 1: {
											svl = (byte) set_temp;
										}
											break;
										case 2: {
											adj = (byte) set_temp;
										}
											break;
										case 3: {
											rdif = (byte) set_temp;
										}
											break;
										}
										myHandler.obtainMessage(5, txt_no, 0)
												.sendToTarget();
									} else {
										myHandler
												.sendEmptyMessage(setFail);
										myHandler
												.sendEmptyMessage(setFail);
									}
								} else {
									myHandler
											.sendEmptyMessage(setFail);
								}
							}
						}.start();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Created on the UI thread, so handleMessage runs there. setFail (0) shows the
	 * advance_setting_retry_title2 toast, 1 to 3 move the matching spinner, and 5 refreshes the
	 * label of the setting written, whose txt_no the message carries in arg1.
	 */
	Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case setFail:
				Toast.makeText(
						mContext,
						getResources().getString(
								R.string.advance_setting_retry_title2),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Sets the spinner to the position that was just written, so it agrees with the
				// confirmed field.
				spinner_loc.setSelection(msg.getData().getInt("position"));
				break;
			case 2:
				spinner_fre.setSelection(msg.getData().getInt("position"));
				break;
			case 3:
				spinner_poweron.setSelection(msg.getData().getInt(
						"position"));
				break;
			// The labels read the fields the worker set before it posted, formatted as in initUI.
			case 5: {
				switch (msg.arg1) {
				case 0: {
					txt_svh.setText(svh + " " + getString(R.string.Centigrade));
				}
					break;
				case 1: {
					txt_svl.setText(svl + " " + getString(R.string.Centigrade));
				}
					break;
				case 2: {
					txt_adj.setText((adj / 2.0f) + " "
							+ getString(R.string.Centigrade));
				}
					break;
				case 3: {
					txt_dif.setText(rdif / 2.0f + " "
							+ getString(R.string.Centigrade));
				}
					break;
				}
			}
				break;
			}
		}
	};
}
