/*
 * Shows a device's advanced settings and writes changes back to it. initUI decodes the cached
 * register bytes in MyApplication.ret into byte fields and fills five two-choice spinners and six
 * value labels from them. Each spinner change, and each value confirmed in the dialog that
 * setting_temp builds, becomes an 8-byte Modbus RTU write-single-register frame. That frame is
 * hex-encoded and sent through openSdkPackaging.passThrough on a new thread. Only a reply that
 * echoes the frame and carries a matching CRC updates the cached field; the thread then posts to
 * myHandler, which refreshes the widget on the UI thread, and any other outcome posts setFail.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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

@SuppressWarnings("unused")
public class AdvanceSettingHybrid extends Activity {
	/**
	 * Assigned in a field initializer, so it is the Activity itself; the handler's Toast and the
	 * dialog builder use it.
	 */
	private Context mContext = this;
	private RelativeLayout mfinish;
	private Spinner spinner_fnc, spinner_fnh, spinner_anl,spinner_fre ,spinner_poweron;
	private SeekBar seekbar1;
	private TextView txt_dhp, txt_dif, txt_svh, txt_svl, txt_adj,txt_dly;
	private ImageView img_temp_sub, img_temp_add;
	/**
	 * Message code for any unconfirmed write; handleMessage answers it with a retry Toast.
	 */
	public static final int setFail = 0;
	/**
	 * State shared between the label click listeners, setting_temp and its dialog listeners:
	 * set_temps is the dialog text prefix, set_temp is the value being edited in device units, and
	 * txt_no picks the setting (2 svh, 3 svl, 4 adj, 5 dhp, 6 dly, 7 dif).
	 */
	TextView txt_set_temp;
	String set_temps;
	int set_temp, txt_no;
	/**
	 * Decoded bytes of the latest reply, overwritten by whichever write thread finishes; it is
	 * only read within the thread that filled it.
	 */
	private byte[] ret;
	/**
	 * Cached device bytes. Every write resends the partner byte of its register from here, so
	 * these must hold the confirmed values: fre and poweron share register 6, the flag bits power
	 * to temp_manual share one byte with remote, and svh/svl, dhp/dif and dly/others are also
	 * pairs.
	 */
	private byte remote, power, fnc, fnh, anl, valve, rtd_open, temp_manual,dhp,dif,svh,svl,adj,fre,poweron,dly,others;
	/**
	 * Static copy of the selected device address, set in onCreate and used by every passThrough
	 * call.
	 */
	static String selectDeviceMac;
	/**
	 * Each flag drops the first onItemSelected call of its spinner, which reports the selection
	 * made in initUI rather than a user choice; without it the screen would write the current
	 * value back on opening.
	 */
	boolean isInitFre = true;
	boolean	isInitPon = true;
	boolean isInitFnc = true;
	boolean isInitFnh = true;
	boolean isInitAnl = true;
	/**
	 * Built in a field initializer on the main thread, so handleMessage runs on the UI thread.
	 * Worker threads post codes 2 fre, 3 poweron, 6 fnc, 7 fnh and 800 anl with a "position"
	 * extra, code 5 for a numeric setting, and 0 for failure.
	 */
	Handler myHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case AdvanceSettingHybrid.setFail:
				Toast.makeText(
						mContext,
						getResources().getString(
								R.string.advance_setting_retry_title2),
						Toast.LENGTH_SHORT).show();// 再試一次
				break;
			// Written as a leading-zero literal, which Java reads as octal; 02 to 07 equal their
			// decimal values.
			case 02:
				spinner_fre
						.setSelection(msg.getData().getInt("position"));
				break;
			case 03:
				spinner_poweron
						.setSelection(msg.getData().getInt("position"));
				break;
			case 05: // arg1: the setting written
        // arg1 is the txt_no that was written; the worker has already stored the new value in the
        // matching field, so each branch just re-renders it.
        switch (msg.arg1) {
				case 2:
					txt_svh.setText(""+svh+" "+getString(R.string.Centigrade));
					break;
				case 3:
					txt_svl.setText(""+svl+" "+getString(R.string.Centigrade));
					break;
				case 4:
					// adj is kept in half-degree steps: a stored -3 shows as -1.5.
					txt_adj.setText((float)adj/2+" "+getString(R.string.Centigrade));
					break;
				case 5:
					txt_dhp.setText(""+dhp+" "+getString(R.string.Centigrade));
					break;
				case 6:
					txt_dly.setText(""+dly+" "+getString(R.string.sec));
					break;
				case 7:
					// dif is also in half degrees: 5 shows as 2.5.
					txt_dif.setText((float)dif/2+" "+getString(R.string.Centigrade));
					break;
				default:
					break;
				}
				break;
			case 06: //FNC
				spinner_fnc.setSelection(msg.getData().getInt("position"));
				break;
			case 07:
				spinner_fnh.setSelection(msg.getData().getInt("position"));
				break;
			case 800:
				spinner_anl.setSelection(msg.getData().getInt("position"));
				break;
			}
		};
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advance_setting_hybrid);
		selectDeviceMac = MyApplication.selectDeviceMac;
		// Views must be bound before initUI fills them, and listeners are attached last so the
		// init flags meet the initial selections.
		findViewMethod();
		initUI();
		setListener();
	}

	private void findViewMethod() {

		mfinish = (RelativeLayout) findViewById(R.id.finish);
		spinner_fnc = (Spinner) findViewById(R.id.spinner_fnc);
		spinner_fnh = (Spinner) findViewById(R.id.spinner_fnh);
		spinner_anl = (Spinner) findViewById(R.id.spinner_anl);
		txt_dhp = (TextView) findViewById(R.id.txt_dhp);
		txt_dif= (TextView) findViewById(R.id.txt_dif2);
		txt_svh= (TextView) findViewById(R.id.txt_svh);
		txt_svl= (TextView) findViewById(R.id.txt_svl);
		txt_adj= (TextView) findViewById(R.id.txt_adj);
		spinner_fre= (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron= (Spinner) findViewById(R.id.spinner_poweron);
		txt_dly= (TextView) findViewById(R.id.txt_dly);
	}

	private void initUI() {

		// Needs at least 19 cached bytes. Byte 3 is remote and the low seven bits of byte 4 are
		// flags: for example 0x0B gives power 1, fnc 1, fnh 0 and anl 1, with bits 4 to 6 giving
		// valve, rtd_open and temp_manual.
		remote = MyApplication.ret[3];
		power = (byte) (MyApplication.ret[4] & 0x01);
		fnc = (byte) ((MyApplication.ret[4] >> 1) & 0x01);
		fnh = (byte) ((MyApplication.ret[4] >> 2) & 0x01);
		anl = (byte) ((MyApplication.ret[4] >> 3) & 0x01);
		valve = (byte) ((MyApplication.ret[4] >> 4) & 0x01);
		rtd_open = (byte) ((MyApplication.ret[4] >> 5) & 0x01);
		temp_manual = (byte) ((MyApplication.ret[4] >> 6) & 0x01);
		dhp=MyApplication.ret[9];
		dif=MyApplication.ret[10];
		svh=MyApplication.ret[11];
		svl=MyApplication.ret[12];
		adj=MyApplication.ret[14];
		// fre and poweron are used directly as spinner positions, so only 0 or 1 match the two
		// entries.
		fre=MyApplication.ret[15];
		poweron=MyApplication.ret[16];
		dly=MyApplication.ret[17];
		others=MyApplication.ret[18];
		
		//set first spinner
		String advance_setting_fre1 = getString(R.string.advance_setting_fre1);
		String advance_setting_fre2 = getString(R.string.advance_setting_fre2);
		String advance_setting_fnc1 = getString(R.string.advance_setting_fnc1);
		String advance_setting_fnc2 = getString(R.string.advance_setting_fnc2);
		String advance_setting_fnh1 = getString(R.string.advance_setting_fnh1);
		String advance_setting_fnh2 = getString(R.string.advance_setting_fnh2);
		// datas1 also backs the fnc, fnh and anl spinners; in each, position 0 or 1 is the bit
		// value itself.
		String[] datas1 = { advance_setting_fre1, advance_setting_fre2};
		
		ArrayAdapter<String> spn1 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, datas1);
		spn1.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(spn1);
		// This selection, and the ones below, produces the first callback that the init flags
		// drop.
		spinner_fre.setSelection(fre);
		//set two spinner
		String advance_setting_poweron1 = getString(R.string.advance_setting_poweron1);
		String advance_setting_poweron2 = getString(R.string.advance_setting_poweron2);
		String[] datas2 = { advance_setting_poweron1, advance_setting_poweron2};
		ArrayAdapter<String> spn2 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, datas2);
		spn2.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(spn2);
		spinner_poweron.setSelection(poweron);
		// set three spinner
		ArrayAdapter<String> spn3 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, datas1);
		spn3.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fnc.setAdapter(spn3);
		spinner_fnc.setSelection(fnc);
		
		ArrayAdapter<String> spn4 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, datas1);
		spn4.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fnh.setAdapter(spn4);
		spinner_fnh.setSelection(fnh);
		
		ArrayAdapter<String> spn5 = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, datas1);
		spn5.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_anl.setAdapter(spn5);
		spinner_anl.setSelection(anl);
		
		// text setting
		txt_svh.setText(""+svh+" "+getString(R.string.Centigrade));
		txt_svl.setText(""+svl+" "+getString(R.string.Centigrade));
		txt_adj.setText((float)adj/2+" "+getString(R.string.Centigrade));
		// 偶數
		double difs =0;
		if(dif%2==0){
			difs = (double) (dif/2);
		}else{
			difs =  (double) (dif/2)+0.5;
		}
		txt_dif.setText(difs+" "+getString(R.string.Centigrade));
		txt_dhp.setText(""+dhp+" "+getString(R.string.Centigrade));
		
		txt_dly.setText(""+dly+" "+getString(R.string.sec));
		
	}

	private void setListener() {

		mfinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// spinner fre
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				// Swallows the initial callback once; every later change is sent to the device.
				if(isInitFre){
					isInitFre=false;
					return;
				}
				// The network round trip runs on its own thread, and all widget updates go back
				// through myHandler.
				new Thread() {
					@Override
					public void run() {
						// Only the first 8 bytes are used: unit address 1, function 6 (write
						// single register), register 0x0006, high byte = new fre, low byte =
						// cached poweron, then the CRC.
						byte[] data = new byte[10];
						data[0] = 1;// soket開頭
						data[1] = 6;// rtu index
						data[2] = 0;// set address h
						data[3] = 6;// set address l
						data[4] = (byte) position;// data item
						data[5] = poweron;// data item
						// The CRC covers bytes 0 to 5 and goes out low byte first, as Modbus RTU
						// requires.
						data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
						data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
						String msg = "";
						// Hex-encodes the 8 bytes as two lower-case digits each, padding single
						// digits (0x06 becomes "06"), which gives a 16-character string.
						for (int x = 0; x < 8; x++) {
							String s1 = Integer.toHexString(data[x] & 0xFF);
							if (s1.length() == 1) {
								msg += "0";
							}
							msg += s1;
						}
						JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
						// Only code 0 is handled as a delivered reply; any other code falls
						// through to the failure message at the end.
						if(result.get("code").getAsInt() == 0){
							String reply = result.get("data").getAsString();
							// Decodes hex pairs back to bytes; an odd trailing character would be
							// skipped.
							ret = new byte[reply.length() / 2];
							for (int x = 0; x < reply.length() / 2; x++) {
								ret[x] = (byte) Integer.parseInt(
										reply.substring(x * 2, (x * 2) + 2), 16);
							}
							// check the reply: the frame written, echoed with its crc
							if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
								// The cache changes only after confirmation, so a later poweron
								// write carries the confirmed fre.
								fre = (byte) position;
								Message message = new Message();
								
								message.what = 02;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								myHandler.sendMessage(message);
								// Returning skips the failure message below.
								return;
							}else{
								myHandler
								.sendEmptyMessage(AdvanceSettingHybrid.setFail);
						
							}
						}
						
						// Reached whenever the write was not confirmed.
						myHandler
								.sendEmptyMessage(AdvanceSettingHybrid.setFail);
					}
				}.start();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// poweron
				spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							final int position, long id) {
						if(isInitPon){
							isInitPon=false;
							return;
						}
						new Thread() {
							@Override
							public void run() {
								// Same register 6 frame as for fre, but the high byte is the
								// cached fre and the low byte is the new poweron position.
								byte[] data = new byte[10];
								data[0] = 1;// soket開頭
								data[1] = 6;// rtu index
								data[2] = 0;// set address h
								data[3] = 6;// set address l
								data[4] = fre;// data item
								data[5] = (byte) position;// data item
								data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
								data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
								String msg = "";
								for (int x = 0; x < 8; x++) {
									String s1 = Integer.toHexString(data[x] & 0xFF);
									if (s1.length() == 1) {
										msg += "0";
									}
									msg += s1;
								}
								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
								if(result.get("code").getAsInt() == 0){
									String reply = result.get("data").getAsString();
									ret = new byte[reply.length() / 2];
									for (int x = 0; x < reply.length() / 2; x++) {
										ret[x] = (byte) Integer.parseInt(
												reply.substring(x * 2, (x * 2) + 2), 16);
									}
									// check the reply: the frame written, echoed with its crc
									if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
										// Stored so the next fre write keeps this poweron value.
										poweron = (byte) position;
										Message message = new Message();
										
										message.what = 03;
										Bundle bundle = new Bundle();
										bundle.putInt("position", position);
										message.setData(bundle);
										myHandler.sendMessage(message);
										return;
									}else{
										myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);
								
									}
								}

								
								myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);

							}
						}.start();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
				//fnc Function option
				spinner_fnc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							final int position, long id) {
						if(isInitFnc){
							isInitFnc=false;
							return;
						}
						new Thread() {
							@Override
							public void run() {
								// Writes register 0: the high byte is the cached remote and the
								// low byte rebuilds all the flag bits from the cache, with the new
								// position in bit 1.
								byte[] data = new byte[10];
								data[0] = 1;// soket開頭
								data[1] = 6;// rtu index
								data[2] = 0;// set address h
								data[3] = 0;// set address l
								data[4] = remote;// data item remote
								// Example: power 1, position 1 and all other flags 0 give 0x03.
								data[5] = (byte) (power|position<<1|fnh<<2|anl<<3|valve<<4|rtd_open<<5|temp_manual<<6);// data item
								data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
								data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
								String msg = "";
								for (int x = 0; x < 8; x++) {
									String s1 = Integer.toHexString(data[x] & 0xFF);
									if (s1.length() == 1) {
										msg += "0";
									}
									msg += s1;
								}
								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
								if(result.get("code").getAsInt() == 0){
									String reply = result.get("data").getAsString();
									ret = new byte[reply.length() / 2];
									for (int x = 0; x < reply.length() / 2; x++) {
										ret[x] = (byte) Integer.parseInt(
												reply.substring(x * 2, (x * 2) + 2), 16);
									}
									// check the reply: the frame written, echoed with its crc
									if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
										// Updated only after the echo check, because the fnh and
										// anl writes rebuild this bit from the cache.
										fnc = (byte) position;
										Message message = new Message();
										
										message.what = 06;
										Bundle bundle = new Bundle();
										bundle.putInt("position", position);
										message.setData(bundle);
										myHandler.sendMessage(message);
										return;
									}else{
										myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);
								
									}
								}

								myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);

							}
						}.start();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
				//set fnh spinner
				spinner_fnh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							final int position, long id) {
						if(isInitFnh){
							isInitFnh=false;
							return;
						}
						new Thread() {
							@Override
							public void run() {
								byte[] data = new byte[10];
								data[0] = 1;// soket開頭
								data[1] = 6;// rtu index
								data[2] = 0;// set address h
								data[3] = 0;// set address l
								data[4] = remote;// data item remote
								// Same register 0 frame as for fnc, with the new position in bit 2
								// and cached fnc in bit 1.
								data[5] = (byte) (power|fnc<<1|position<<2|anl<<3|valve<<4|rtd_open<<5|temp_manual<<6);// data item
								data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
								data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
								String msg = "";
								for (int x = 0; x < 8; x++) {
									String s1 = Integer.toHexString(data[x] & 0xFF);
									if (s1.length() == 1) {
										msg += "0";
									}
									msg += s1;
								}
								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
								if(result.get("code").getAsInt() == 0){
									String reply = result.get("data").getAsString();
									ret = new byte[reply.length() / 2];
									for (int x = 0; x < reply.length() / 2; x++) {
										ret[x] = (byte) Integer.parseInt(
												reply.substring(x * 2, (x * 2) + 2), 16);
									}
									// check the reply: the frame written, echoed with its crc
									if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
										fnh = (byte) position;
										Message message = new Message();
										
										message.what = 07;
										Bundle bundle = new Bundle();
										bundle.putInt("position", position);
										message.setData(bundle);
										myHandler.sendMessage(message);
										return;
									}else{
										myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);
								
									}
								}

								myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);

							}
						}.start();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
				//set anl spinner
				spinner_anl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							final int position, long id) {
						if(isInitAnl){
							isInitAnl=false;
							return;
						}
						new Thread() {
							@Override
							public void run() {
								byte[] data = new byte[10];
								data[0] = 1;// soket開頭
								data[1] = 6;// rtu index
								data[2] = 0;// set address h
								data[3] = 0;// set address l
								data[4] = remote;// data item remote
								// Same frame again, with the new position in bit 3.
								data[5] = (byte) (power|fnc<<1|fnh<<2|position<<3|valve<<4|rtd_open<<5|temp_manual<<6);// data item
								data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
								data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
								String msg = "";
								for (int x = 0; x < 8; x++) {
									String s1 = Integer.toHexString(data[x] & 0xFF);
									if (s1.length() == 1) {
										msg += "0";
									}
									msg += s1;
								}
								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
								if(result.get("code").getAsInt() == 0){
									String reply = result.get("data").getAsString();
									ret = new byte[reply.length() / 2];
									for (int x = 0; x < reply.length() / 2; x++) {
										ret[x] = (byte) Integer.parseInt(
												reply.substring(x * 2, (x * 2) + 2), 16);
									}
									// check the reply: the frame written, echoed with its crc
									if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
										// Confirmed anl bit cached for later flag writes.
										anl = (byte) position;
										Message message = new Message();
										
										message.what = 800;
										Bundle bundle = new Bundle();
										bundle.putInt("position", position);
										message.setData(bundle);
										myHandler.sendMessage(message);
										
										return;
									}
										// Posts failure for a reply that fails the echo or CRC
										// check; the end of run posts it as well.
										myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);
								
								}

								

								myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);

							}
						}.start();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
					
				});
				
				//setting temp listener
				
				txt_svh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each label sets txt_no, which drives the seek bar mapping, the register
						// written and the handler branch; set_temps is the prompt shown before the
						// value.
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
				txt_adj.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						txt_no = 4;
						txt_set_temp = (TextView) findViewById(R.id.txt_adj);
						set_temps = getString(R.string.advance_setting_settemp4);
						setting_temp();
					}
				});
				txt_dhp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						txt_no = 5;
						txt_set_temp = (TextView) findViewById(R.id.txt_dhp);
						set_temps = getString(R.string.advance_setting_settemp5);
						setting_temp();
					}
				});
				txt_dly.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						txt_no = 6;
						txt_set_temp = (TextView) findViewById(R.id.txt_dly);
						set_temps = getString(R.string.advance_setting_settemp6);
						setting_temp();
					}
				});
				txt_dif.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						txt_no = 7;
						txt_set_temp = (TextView) findViewById(R.id.txt_dif2);
						set_temps = getString(R.string.advance_setting_dif_text);
						setting_temp();
					}
				});
		
	}
	

	
	/**
	 * Builds the value editor for the current txt_no. The seek bar runs from 0 and maps to device
	 * units by offset: svh and svl are progress+5 (5 to 99), adj is progress-10 (-10 to 10 half
	 * degrees), dhp is progress+1 (1 to 5), dly is progress (0 to 99), and dif is progress+1 (1 to
	 * 9 half degrees).
	 */
	private void setting_temp() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(getString(R.string.advance_setting_title));
		LayoutInflater factory = getLayoutInflater();
		LinearLayout layout = (LinearLayout) factory.inflate(
				R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp2 = (TextView) layout
				.findViewById(R.id.txt_pv);
		// These fields are rebound for every dialog opened, so the listeners below always act on
		// the current dialog.
		seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

		// Puts the bar at the cached value through the inverse of the mapping: for example adj -4
		// gives progress 6, and svh 25 gives progress 20.
		switch (txt_no) {
		case 2:
			set_temp = svh;
			seekbar1.setMax(94);
			seekbar1.setProgress(svh-5);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 3:
			set_temp = svl;
			seekbar1.setMax(94);
			seekbar1.setProgress(svl-5);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 4:
			set_temp = adj;
			seekbar1.setMax(20);
			seekbar1.setProgress(adj+10);
			txt_set_temp2.setText(set_temps+(float)set_temp/2+ getString(R.string.Centigrade));
			break;
		case 5:
			set_temp = dhp;
			seekbar1.setMax(4);//5-1
			seekbar1.setProgress(dhp-1);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
			break;
		case 6:
			set_temp = dly;
			seekbar1.setMax(99);
			seekbar1.setProgress(dly);
			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.sec));
			break;
		case 7:
			set_temp =dif;
			seekbar1.setMax(8);
			seekbar1.setProgress(dif-1);
			txt_set_temp2.setText(set_temps+(float)set_temp/2+getString(R.string.Centigrade));
		default:
			break;

		}

		dialog.setView(layout);
		// Steps the bar down by one. A setProgress that changes the value also fires
		// onProgressChanged below, which recomputes set_temp from the new progress and rewrites
		// the text, so that mapping decides the final value.
		img_temp_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = seekbar1.getProgress();
				switch (txt_no) {
				case 2:
					set_temp = progress + svh;
					if (set_temp > svh) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						// At progress 0 the bar does not move and no change callback fires, so the
						// value is pinned to the mapping's minimum for progress 0.
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = progress + svl;
					if (set_temp > svl) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 4:
					// Example: progress 6 moves the bar to 5, and onProgressChanged then sets
					// set_temp to 5-10 = -5, shown as -2.5.
					set_temp = progress + adj*2;
					if (set_temp > adj*2) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = -10;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (float)set_temp/2   + getString(R.string.Centigrade));
					break;
				case 5:
					set_temp = progress + dhp;
					if (set_temp > dhp) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 6:
					set_temp = progress + dly;
					if (set_temp > dly) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 0;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.sec));
					break;
				case 7:
					// Example: progress 3 gives 4, the bar moves to 2, and the value settles at 3,
					// shown as 1.5.
					set_temp = progress + 1 ;
					if (set_temp > 1) {
						set_temp -= 1;
						seekbar1.setProgress(progress - 1);
					} else {
						set_temp = 1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps + (float)set_temp/2+getString(R.string.Centigrade));
				break;
				default:
					break;
				}

			}
		});

		// Steps the bar up by one until the mapped value reaches the range maximum. For svh,
		// progress 93 maps to 98, so the bar moves to 94 and the value becomes 99; at 94 the value
		// is 99 and nothing changes.
		img_temp_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (txt_no) {
				case 2:
					int progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					}
					break;
				case 3:
					progress = seekbar1.getProgress();
					set_temp = progress + 5;
					if (set_temp < 99) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					}
					break;
				case 4:
					progress = seekbar1.getProgress();
					set_temp = progress - 10;
					// The adj ceiling is 10 half degrees, which matches setMax(20) minus 10.
					if (set_temp < 10) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + (float)set_temp/2+ getString(R.string.Centigrade));
					}
					break;
				case 5:
					progress = seekbar1.getProgress();
					set_temp = progress + 1;
					if (set_temp < 5) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					}
					break;
				case 6:
					progress = seekbar1.getProgress();
					set_temp = progress ;
					if (set_temp < 99) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
						txt_set_temp2.setText(set_temps + set_temp+getString(R.string.sec));
					}
					break;
				case 7:
					progress = seekbar1.getProgress();
					set_temp = progress + 1;
					// dif stops at 9, which matches setMax(8) plus 1.
					if (set_temp < 9) {
						set_temp += 1;
						seekbar1.setProgress(progress + 1);
					}
					txt_set_temp2.setText(set_temps + (float)set_temp/2+getString(R.string.Centigrade));
					
				default:
					break;
				}
			}
		});

		// Holds the progress-to-value mapping for both drags and button presses, since setProgress
		// calls also reach onProgressChanged.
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
				case 2:
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = progress + 5;
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 4:
					set_temp = progress - 10;
					txt_set_temp2.setText(set_temps + (float)set_temp/2
							+ getString(R.string.Centigrade));
					break;
				case 5:
					set_temp = progress + 1;
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.Centigrade));
					break;
				case 6:
					set_temp = progress ;
					txt_set_temp2.setText(set_temps + set_temp+getString(R.string.sec));
					break;
				case 7:
					set_temp = progress + 1;
					txt_set_temp2.setText(set_temps + (float) set_temp/2+ getString(R.string.Centigrade));
				default:
					break;
				}
			}
		});
		// Confirming starts the device write on a new thread; the dialog closes as soon as the
		// button is pressed.
		dialog.setPositiveButton(
				getString(R.string.advance_setting_complete),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int index) {
						// The write keeps the setting and value confirmed here, whatever dialog opens next.
						final int txt_no = AdvanceSettingHybrid.this.txt_no, set_temp = AdvanceSettingHybrid.this.set_temp;
						new Thread() {
							@Override
							public void run() {
								byte[] data = new byte[10];
								data[0] = 1;// soket開頭
								data[1] = 6;// rtu index
								data[2] = 0;// set address h

								// Picks the register for the setting and resends its cached
								// partner byte: register 4 holds svh high and svl low, register 5
								// holds adj low with high byte 0, register 3 holds dhp high and
								// dif low, and register 7 holds dly high and others low.
								switch (txt_no) {// RTU
								case 2:
									data[3] = 4;
									data[4] = (byte) set_temp;// data item
									data[5] = svl;// data item
									break;
								case 3:
									data[3] = 4;
									data[4] = svh;// data item
									data[5] = (byte) set_temp;// data item
									break;
								case 4:
									data[3] = 5;
									data[4] = 0;// data item
									// A negative adj is sent as its two's-complement byte, so -4
									// goes out as 0xFC.
									data[5] = (byte) set_temp;// data item
									break;
								case 5:
									data[3] = 3;
									data[4] = (byte) set_temp;// data item
									data[5] = dif;// data item
									break;
								case 6:
									data[3] = 7;
									data[4] = (byte) set_temp;// data item
									data[5] = others;// data item
									break;
								case 7:
									data[3] = 3;
									data[4] = dhp;// data item
									data[5] = (byte) set_temp;// data item
								}
								data[6] = (byte) (MyApplication.Modbus_CRC16(data, 6) & 0xFF);// CRC L
								data[7] = (byte) (MyApplication.Modbus_CRC16(data, 6) >> 8 & 0xFF);// CRC H
								String msg = "";
								for (int x = 0; x < 8; x++) {
									String s1 = Integer.toHexString(data[x] & 0xFF);
									if (s1.length() == 1) {
										msg += "0";
									}
									msg += s1;
								}
								JsonObject result = openSdkPackaging.passThrough(selectDeviceMac, msg);
								if(result.get("code").getAsInt() == 0){
									String reply = result.get("data").getAsString();
									ret = new byte[reply.length() / 2];
									for (int x = 0; x < reply.length() / 2; x++) {
										ret[x] = (byte) Integer.parseInt(
												reply.substring(x * 2, (x * 2) + 2), 16);
									}
									// check the reply: the frame written, echoed with its crc
									if (reply.equalsIgnoreCase(msg) && MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0x00ff) << 8) | (ret[ret.length - 2] & 0x00ff))) {
										// Stores the confirmed value so later writes to the same
										// register resend it as the partner byte.
										switch (txt_no) {
										case 2:
											svh = (byte) set_temp;
											break;
										case 3:
										    svl = (byte) set_temp;
											break;
										case 4:
											adj = (byte) set_temp;
											break;
										case 5:
											dhp = (byte) set_temp;
											break;
										case 6:
											dly = (byte) set_temp;
											break;
										case 7:
											dif = (byte) set_temp;
											break;
										default:
											break;

										}

										// Code 5 with arg1 = txt_no sends the handler to the
										// branch that re-renders this setting's label.
										myHandler.obtainMessage(05, txt_no, 0).sendToTarget();
										return;
									}else{
										myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);
								
									}
								}

								
								myHandler
										.sendEmptyMessage(AdvanceSettingHybrid.setFail);

							}
						}.start();

					}
				});

		// The dialog's listeners share set_temp and txt_no with this Activity, so each label click
		// starts a fresh editor.
		dialog.create().show();
	}

	
}
