/*
 * Shows and edits a device's advanced settings: three choice lists and five temperature values,
 * loaded from bytes of MyApplication.ret when the screen opens. Each edit starts a worker thread
 * that builds a command with DavellUtils.CreatData and sends it to the device at selectDeviceMac
 * through openSdkPackaging.passThrough. A write is accepted only when the reply code is 0 and the
 * returned data echoes the command and passes CRCCheck. On success the worker stores the new value
 * in the matching byte field and posts to myHandler, which updates the screen on the UI thread; a
 * nonzero code or a mismatch posts setFail, which shows a toast. Temperatures are picked in a
 * dialog built by setting_temp, whose seek bar and minus and plus buttons share the fields txt_no
 * and set_temp.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.privelix.davell.tools.DavellUtils;

public class AdvanceSettingGeneral extends Activity {

	private Context mContext = AdvanceSettingGeneral.this;
	private RelativeLayout mfinish;
	private Spinner spinner_sen;
	private Spinner spinner_fre;
	private Spinner spinner_poweron;
	private TextView txt_osv,txt_dif,txt_svh,txt_svl,txt_adj;
	/**
	 * Each flag swallows the first selection callback of its spinner, so the selection set in
	 * initUI, which Android reports through the same listener, does not send a write to the
	 * device.
	 */
	boolean isInitSen = true;
	boolean isInitFre = true;
	boolean isInitPon = true;
	private byte ret[];
	public static final int setFail = 0;
	private SeekBar seekbar1;
	private ImageView img_temp_sub,img_temp_add;
	/**
	 * Which temperature the open dialog edits: 0 osv, 1 dif, 2 svh, 3 svl, 4 adj. The text-view
	 * clicks set it before calling setting_temp, and every switch in the dialog and its confirm
	 * button reads it.
	 */
	int txt_no;
	/**
	 * Value shown in the dialog, in the raw units sent to the device; for adj these are half
	 * degrees, so 3 shows as 1.5.
	 */
	int set_temp;
	String set_temps;
    TextView txt_set_temp;
	/**
	 * Local copies of the device's setting bytes. initUI loads them, and a worker overwrites one
	 * only after the device echoes the write. Writes that pack two values (fre with poweron, osv
	 * with dif, svh with svl) take the partner value from here.
	 */
	private byte loop_misc,sen,osv,dif,svh,svl,adj,fre,poweron;
	private DavellUtils davellUtils;
	/**
	 * Copied from MyApplication in onCreate; every worker thread addresses its passThrough call
	 * with it.
	 */
	static String selectDeviceMac;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_general);
		davellUtils = new DavellUtils(mContext);
		selectDeviceMac = MyApplication.selectDeviceMac;
		// Views must be looked up before initUI fills them, and initUI sets the spinner selections
		// before setListener attaches the listeners.
		findViewMethod();
		initUI();
		setListener();
	}

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * it runs messages on the UI thread; the worker threads post here instead of touching views.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted for a nonzero reply code or a reply that fails the echo or CRC test; only a
			// toast follows, and the byte field keeps its old value.
			case setFail:
				Toast.makeText(mContext, getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
				break;
			// Cases 1 to 3 reselect the position a worker just confirmed: 1 for sen, 2 for fre, 3
			// for poweron.
			case 1:
				Bundle bundle1=msg.getData();
				spinner_sen.setSelection(bundle1.getInt("position"));
				break;
			case 2:
				Bundle bundle2=msg.getData();
				spinner_fre.setSelection(bundle2.getInt("position"));
				break;
			case 3:
				Bundle bundle3=msg.getData();
				spinner_poweron.setSelection(bundle3.getInt("position"));
				break;
			case 5:
				// Only the field the worker wrote (arg1, its txt_no) is redrawn, using the value
				// it stored after a confirmed write.
				switch (msg.arg1) {
				case 0:
					txt_osv.setText(osv+" "+getString(R.string.Centigrade));
					break;
				case 1:
					txt_dif.setText(dif+" "+getString(R.string.Centigrade));
					break;
				case 2:
					txt_svh.setText(svh+" "+getString(R.string.Centigrade));
					break;
				case 3:
					txt_svl.setText(svl+" "+getString(R.string.Centigrade));
					break;
				case 4:
					txt_adj.setText(adj/2.0f+" "+getString(R.string.Centigrade));
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void initUI() {
		// Fixed offsets into the reply stored in MyApplication.ret; offset 13 is not read, and the
		// array needs at least 17 bytes or this throws.
		loop_misc = MyApplication.ret[7];
		sen = MyApplication.ret[8];
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		adj = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		
		String SenArr[] = {getString(R.string.advance_setting_sen1),getString(R.string.advance_setting_sen2),
				getString(R.string.advance_setting_sen3)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,R.layout.simple_spinner_item,SenArr);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_sen.setAdapter(adapter);
        // The stored byte is used directly as the list index: 0..2 for sen here, 0..1 for fre and
        // poweron below.
        spinner_sen.setSelection(sen);
        
		txt_osv.setText(osv+" "+getString(R.string.Centigrade));
		txt_dif.setText(dif+" "+getString(R.string.Centigrade));
		txt_svh.setText(svh+" "+getString(R.string.Centigrade));
		txt_svl.setText(svl+" "+getString(R.string.Centigrade));
		// adj is held in half degrees: a byte of -7 shows as -3.5.
		txt_adj.setText(adj/2.0f+" "+getString(R.string.Centigrade));
		
		String FreArr[] = {getString(R.string.advance_setting_fre1),getString(R.string.advance_setting_fre2)};
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,FreArr);
        adapter1.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_fre.setAdapter(adapter1);
        spinner_fre.setSelection(fre);
        
		String PoweronArr[] = {getString(R.string.advance_setting_poweron1),getString(R.string.advance_setting_poweron2)};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,PoweronArr);
        adapter2.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_poweron.setAdapter(adapter2);
        spinner_poweron.setSelection(poweron);
	}
	
	private void findViewMethod() {
		mfinish = (RelativeLayout) findViewById(R.id.finish);
		spinner_sen = (Spinner) findViewById(R.id.spinner_sen);
		txt_osv = (TextView) findViewById(R.id.txt_osv);
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_adj = (TextView) findViewById(R.id.txt_adj);
		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
	}

	private void setListener() {
		mfinish.setOnClickListener((View v)->{finish();});
		spinner_sen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,final int position, long id) {
				if (isInitSen) {
			         isInitSen = false;
			         return;
			     }
				new Thread(){
					@Override
					public void run() {
						// Command code 2 carries loop_misc unchanged as the first value and the
						// chosen index as the second.
						String str = davellUtils.CreatData(6, 2, loop_misc,position);
						JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, str);
						int code = reply.get("code").getAsInt();
						if (code == 0) {
							// A write counts only when the device echoes the exact command, with
							// hex case ignored, and the echo's CRC checks; sen changes only then.
							if(reply.get("data").getAsString().equalsIgnoreCase(str) && CRCCheck(reply.get("data").getAsString())) {
								sen = (byte) position;
								Message message = new Message();
								message.what = 1;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								myHandler.sendMessage(message);
								return;
							}else{
								myHandler.sendEmptyMessage(setFail);
								return;
							}
						}
						// Reached when the reply code is nonzero.
						myHandler.sendEmptyMessage(setFail);
					}
				}.start();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,final int position, long id) {
				if (isInitFre) {
			         isInitFre = false;
			         return;
			     }
				new Thread(){
					@Override
					public void run() {
						// fre and poweron travel together under command code 6, so this write
						// resends the current poweron field and the poweron listener resends fre;
						// both fields must hold the device's values for either write to leave the
						// other unchanged.
						String str = davellUtils.CreatData(6, 6, position,poweron);
						JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, str);
						int code = reply.get("code").getAsInt();
						if (code == 0) {
							if(reply.get("data").getAsString().equalsIgnoreCase(str) && CRCCheck(reply.get("data").getAsString())) {
								fre = (byte) position;
								Message message = new Message();
								message.what = 2;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								myHandler.sendMessage(message);
								return;
							}else{
								myHandler.sendEmptyMessage(setFail);
								return;
							}
						}
						myHandler.sendEmptyMessage(setFail);
					}
				}.start();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,final int position, long id) {
				if (isInitPon) {
			         isInitPon = false;
			         return;
			     }
				new Thread(){
					@Override
					public void run() {
						String str = davellUtils.CreatData(6, 6, fre, position);
						JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, str);
						int code = reply.get("code").getAsInt();
						if (code == 0) {
							if(reply.get("data").getAsString().equalsIgnoreCase(str) && CRCCheck(reply.get("data").getAsString())) {
								poweron = (byte) position;
								Message message = new Message();
								message.what = 3;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								myHandler.sendMessage(message);
								return;
							}else{
								myHandler.sendEmptyMessage(setFail);
								return;
							}
						}
						myHandler.sendEmptyMessage(setFail);
					}
				}.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Each text view sets the field index and the dialog label prefix before opening the
		// shared dialog; txt_no must be set before setting_temp, which switches on it.
		txt_osv.setOnClickListener((View v)->{
			txt_no = 0;
			txt_set_temp = (TextView) findViewById(R.id.txt_osv);
			set_temps = getString(R.string.advance_setting_settemp);
			setting_temp();
		});
		txt_dif.setOnClickListener((View v)->{txt_no = 1;
		txt_set_temp = (TextView) findViewById(R.id.txt_dif);
		set_temps = getString(R.string.advance_setting_settemp1);
		setting_temp();});
		txt_svh.setOnClickListener((View v)->{txt_no = 2;
		txt_set_temp = (TextView) findViewById(R.id.txt_svh);
		set_temps = getString(R.string.advance_setting_settemp2);
		setting_temp();});
		txt_svl.setOnClickListener((View v)->{txt_no = 3;
		txt_set_temp = (TextView) findViewById(R.id.txt_svl);
		set_temps = getString(R.string.advance_setting_settemp3);
		setting_temp();});
		txt_adj.setOnClickListener((View v)->{txt_no = 4;
		txt_set_temp = (TextView) findViewById(R.id.txt_adj);
		set_temps = getString(R.string.advance_setting_settemp4);
		setting_temp();});
	}
	
	private void setting_temp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.advance_setting_title));
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
    	final TextView txt_set_temp2 = (TextView) layout.findViewById(R.id.txt_pv);
    	seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);
    	// Seek bar progress is an offset from each field's minimum: osv, svh and svl map progress
    	// 0..94 to 5..99, dif maps 0..8 to 1..9, and adj maps 0..20 to -10..10 half degrees.
    	switch (txt_no) {
		case 0:
			set_temp = osv;
			// Example: an osv of 20 gives progress 15.
			seekbar1.setMax(94);
	    	seekbar1.setProgress(set_temp-5);
			break;
		case 1:
			set_temp = dif;
			seekbar1.setMax(8);
	    	seekbar1.setProgress(dif-1);
			break;
		case 2:
			set_temp = svh;
			seekbar1.setMax(94);
	    	seekbar1.setProgress(svh-5);
			break;
		case 3:
			set_temp = svl;
			seekbar1.setMax(94);
	    	seekbar1.setProgress(svl-5);
			break;
		case 4:
			set_temp = adj;
			seekbar1.setMax(20);
	    	// Example: an adj of -4 (shown as -2.0) gives progress 6.
	    	seekbar1.setProgress(adj+10);
			break;
		default:
			break;
		}
    	if(txt_no<4) {
    		txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
    	}else if(txt_no==4){
    		txt_set_temp2.setText(set_temps+set_temp/2.0f+getString(R.string.Centigrade));
    	}
    	builder.setView(layout);
    	img_temp_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sums below only test whether progress is above zero. setProgress(progress-1)
				// then calls onProgressChanged on this thread, which rewrites set_temp from the
				// new progress before the label is set. Example: osv 20 and progress 15 give 35 >
				// 20; progress becomes 14, the listener sets set_temp to 19, and the label shows
				// 19.
				int progress = seekbar1.getProgress();
				switch (txt_no) {
				case 0:
					set_temp = osv+progress;
					if (set_temp > osv) {
						set_temp = set_temp-1;
						seekbar1.setProgress(progress-1);
					}else {
						// At progress 0 the value is pinned to the minimum; setProgress(0) changes
						// nothing, so no callback fires and set_temp is set here.
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 1:
					set_temp = dif+progress;
					if (set_temp > dif) {
						set_temp = set_temp-1;
						seekbar1.setProgress(progress-1);
					}else {
						set_temp = 1;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 2:
					set_temp = svh+progress;
					if (set_temp > svh) {
						set_temp = set_temp-1;
						seekbar1.setProgress(progress-1);
					}else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = svl+progress;
					if (set_temp > svl) {
						set_temp = set_temp-1;
						seekbar1.setProgress(progress-1);
					}else {
						set_temp = 5;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 4:
					// The floor for adj is -10 half degrees, shown as -5.0, reached at progress 0.
					set_temp = adj*2+progress;
					if (set_temp > adj*2) {
						set_temp = set_temp-1;
						seekbar1.setProgress(progress-1);
					}else {
						set_temp = -10;
						seekbar1.setProgress(0);
					}
					txt_set_temp2.setText(set_temps+set_temp/2.0f+getString(R.string.Centigrade));
					break;
				default:
					break;
				}
			}
    	});
    	img_temp_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekbar1.getProgress();
				switch (txt_no) {
				case 0:
					// Steps up only while the value is below the top of its range, so at progress
					// 94 (99 degrees) the click does nothing; setProgress again fires
					// onProgressChanged, which sets set_temp to the same value.
					set_temp = progress+5;
					if (set_temp < 99) {
						set_temp = set_temp+1;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				case 1:
					set_temp = progress+1;
					if (set_temp < 9) {
						set_temp = set_temp+1;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				case 2:
					set_temp = progress+5;
					if (set_temp < 99) {
						set_temp = set_temp+1;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				case 3:
					set_temp = progress+5;
					if (set_temp < 99) {
						set_temp = set_temp+1;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					}
					break;
				case 4:
					// The top is 10 half degrees (shown as 5.0), at progress 20.
					set_temp = progress-10;
					if (set_temp < 10) {
						set_temp = set_temp+1;
						seekbar1.setProgress(progress+1);
						txt_set_temp2.setText(set_temps+set_temp/2.0f+getString(R.string.Centigrade));
					}
					break;
				default:
					break;
				}
			}
		});
    	// Attached after the initial setProgress, so opening the dialog leaves set_temp equal to
    	// the stored field even when that value lies outside the bar's range; moving the bar then
    	// recomputes it from progress.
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
					set_temp = progress+5;
	    			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 1:
					set_temp = progress+1;
	    			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 2:
					set_temp = progress+5;
	    			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 3:
					set_temp = progress+5;
	    			txt_set_temp2.setText(set_temps+set_temp+getString(R.string.Centigrade));
					break;
				case 4:
					set_temp = progress-10;
	    			txt_set_temp2.setText(set_temps+set_temp/2.0f+getString(R.string.Centigrade));
					break;
				default:
					break;
				}
    		}
    	});
    	builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The field and value confirmed here; another dialog opened meanwhile changes
				// the fields txt_no and set_temp, not these.
				final int txt_no = AdvanceSettingGeneral.this.txt_no, set_temp = AdvanceSettingGeneral.this.set_temp;
				new Thread(){
					@Override
					public void run() {
						byte firstValue=0,secondValue=0;
						int code=0;
						switch (txt_no) {
						// Codes 3 and 4 each write a pair of values, so the untouched partner
						// comes from its current field: code 3 sends osv then dif, and code 4
						// sends svh then svl.
						case 0:
							firstValue = (byte) set_temp;
							secondValue = dif;
							code=3;
							break;
						case 1:
							firstValue = osv;
							secondValue = (byte) set_temp;
							code=3;
							break;
						case 2:
							firstValue = (byte) set_temp;
							secondValue = svl;
							code=4;
							break;
						case 3:
							firstValue = svh;
							secondValue = (byte) set_temp;
							code=4;
							break;
						case 4:
							// Code 5 sends a zero first byte and adj in half degrees as the
							// second; the cast keeps -10..10 unchanged.
							firstValue = 0;
							secondValue = (byte) set_temp;
							code=5;
							break;
						default:
							break;
						}
						String str = davellUtils.CreatData(6, code, firstValue, secondValue);
						JsonObject reply = openSdkPackaging.passThrough(selectDeviceMac, str);
						int code2 = reply.get("code").getAsInt();
						if (code2 == 0) {
							if(reply.get("data").getAsString().equalsIgnoreCase(str) && CRCCheck(reply.get("data").getAsString())) {
								switch (txt_no) {
								case 0:
									// The field is updated on this worker thread before the
									// message is posted, so the handler reads the new value when
									// it redraws.
									osv = (byte) set_temp;
									break;
								case 1:
									dif = (byte) set_temp;
									break;
								case 2:
									svh = (byte) set_temp;
									break;
								case 3:
									svl = (byte) set_temp;
									break;
								case 4:
									adj = (byte) set_temp;
									break;
								default:
									break;
								}
								// arg1 carries the copied txt_no, which tells case 5 which label
								// to redraw.
								myHandler.obtainMessage(5, txt_no, 0).sendToTarget();
								return;
							}else{
								myHandler.sendEmptyMessage(setFail);
								return;
							}
						}
						// Reached when the reply code is nonzero.
						myHandler.sendEmptyMessage(setFail);
					}
				}.start();
			}
		});
    	// The positive button also closes the dialog, as AlertDialog buttons do, and the write
    	// then runs in the background; the on-screen label changes only when message 5 arrives.
    	builder.create().show();
	}
	
	
	/**
	 * Parses str as hex byte pairs and compares the Modbus CRC-16 of all but the last two bytes
	 * with those two bytes. Callers pass the device's reply. It needs an even-length hex string of
	 * at least two bytes; with fewer, ret.length-2 is negative and the indexing throws, and an odd
	 * trailing character is dropped.
	 */
	public boolean CRCCheck(String str) {
		boolean b = true;
		byte[] ret = new byte[str.length()/2];
		for (int i = 0; i < str.length()/2; i++) {
			ret[i] = (byte) Integer.parseInt(str.substring(i*2, i*2+2), 16);
		}
		int crc=MyApplication.Modbus_CRC16(ret, ret.length-2);
		// The last two bytes hold the CRC low byte first: trailing bytes 0x34 0x12 give 0x1234.
		int receivedCrc = (ret[ret.length-1] & 0xff) << 8 | (ret[ret.length-2] & 0xff); //获取到高8位与低8位结合
		if(crc==receivedCrc) {
			b = true;
		}else {
			b = false;
		}
		return b;
	}
		
}
