/*
 * Shows and edits a thermostat's advanced settings by exchanging Modbus frames, as hex strings,
 * through openSdkPackaging.passThrough with the device whose MAC is copied from MyApplication.
 * initUI unpacks a register snapshot held in MyApplication.ret into byte fields, spinners and text
 * views. A spinner change, or confirming the temperature dialog, starts a thread that builds a
 * function-6 frame and sends it with retries. An echoed reply with a valid CRC updates both the
 * field and MyApplication.ret, then a message to myHandler refreshes the view. refresh re-reads
 * the registers into MyApplication.ret and reruns initUI. Each isInit flag must be true before any
 * programmatic setSelection so the resulting callback is not sent as a write.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.CustomDialog;

/**
 * The byte fields below mirror device registers and are the source for the unchanged half of each
 * two-byte register write, so they must hold the last confirmed values; writer threads update them
 * off the UI thread.
 */
public class AdvanceSettingRFLora extends Activity {
	
	/** Modbus 通訊失敗 */
	public static final int setFail	= 0;	
	/**
	 * The activity itself serves as the Context for the dialog, the toasts and CustomDialog.
	 */
	private Context mContext = AdvanceSettingRFLora.this;
	/** Modbus 回傳訊息 */
	private byte[] ret;
	/** finish */
	private RelativeLayout mfinish;
	/** 控制設備mac */
	static String selectDeviceMac;
	/** 遙控器 */
	private byte remote;
    /** 按键锁定模式 */
	private byte keylockMode;
	/** 开机画面 */
	private byte powerothers;
	/** 机板与感温线修正值 */
	private byte adj;
	/** RF frequency配置 */
	private byte fre;
	/** 上电启动 */
	private byte poweron;
	/** 回差 */
	private byte rdif;
	/** 地板表面温度 */
	private byte FloorTemp;
	/** 预设模式 */
	private byte svh;
	/** 预设模式 */
	private byte svl;
	/** 锁定方式 */
	private Spinner spinner_loc;
	/** RF frequency */
	private Spinner spinner_fre;
	/** 上电启动 */
	private Spinner spinner_poweron;
	/** 回差 */
	private TextView txt_dif;
	/** 预设模式 */
	private TextView txt_svh;
	/** 预设模式 */
	private TextView txt_svl;
	/** 修正值 */
	private TextView txt_adj;
	
	private ProgressBar progressbar;
	private ImageButton btnRefresh;
	
	/**
	 * When a flag is true, the next onItemSelected of its spinner returns without writing. The
	 * flags start true to absorb the callback that follows the selection set in initUI, and are
	 * set true again before every programmatic reselection.
	 */
	boolean isInitLoc = true;
	boolean isInitFre = true;
	boolean isInitPon = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_setting_rf_lora);
		//取得Selecet Mac
		selectDeviceMac = MyApplication.selectDeviceMac;
		// findViewMethod must run before initUI, which writes into the views it looks up;
		// setListener runs last, and the spinner callback that still arrives after layout is
		// absorbed by the isInit flags.
		findViewMethod();
		initUI();
		setListener();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and returning true keeps the default key handling from also
		// running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void findViewMethod(){
		mfinish = (RelativeLayout) findViewById(R.id.finish);
		spinner_loc = (Spinner) findViewById(R.id.spinner_loc);
		spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
		spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
		txt_dif = (TextView) findViewById(R.id.txt_dif);
		txt_svh = (TextView) findViewById(R.id.txt_svh);
		txt_svl = (TextView) findViewById(R.id.txt_svl);
		txt_adj = (TextView) findViewById(R.id.txt_adj);
		btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
		progressbar = (ProgressBar)findViewById(R.id.progressBar1);
	}
	
	private void initUI(){
		// MyApplication.ret holds a read reply whose data starts at index 3, so register r has its
		// high byte at 3+2r and its low byte at 4+2r. For example, register 0 is 3/4, register 4
		// is 11/12, register 5 low is 14, register 6 is 15/16 and register 7 is 17/18; the writes
		// below use the same registers.
		remote = (byte) (MyApplication.ret[3] & 0x01);
        // The high nibble of register 0's high byte is the key-lock mode, used directly as the
        // index into the three-entry lock spinner.
        keylockMode = (byte) ((MyApplication.ret[3] >> 4) & 0xff);
        powerothers = (byte) (MyApplication.ret[4] & 0x01);
        svh = (MyApplication.ret[11]);
        svl = (MyApplication.ret[12]);
        adj = (MyApplication.ret[14]);
        fre = (MyApplication.ret[15]);
        poweron = (MyApplication.ret[16]);
        rdif = (MyApplication.ret[17]);
        // Logs the raw hysteresis byte at error level.
        Log.e("rdif","rdif"+rdif);
        FloorTemp = (MyApplication.ret[18]);
        
        /** 锁定方式 */    	
		String loc[] =  {getString(R.string.advance_setting_loc1), getString(R.string.advance_setting_loc2),getString(R.string.advance_setting_loc3)};
		ArrayAdapter<String> Adapter = new ArrayAdapter<String>(AdvanceSettingRFLora.this,R.layout.simple_spinner_item,loc);
		Adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_loc.setAdapter(Adapter);
		// setSelection uses the stored byte directly as the spinner index, so only the values 0 to
		// 2 match an entry.
		spinner_loc.setSelection(keylockMode);
		
        /** RF frequency */
		String fres[] =  {getString(R.string.advance_setting_fre1),getString(R.string.advance_setting_fre2)};
		ArrayAdapter<String> frecy = new ArrayAdapter<String>(AdvanceSettingRFLora.this,R.layout.simple_spinner_item,fres);
		frecy.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_fre.setAdapter(frecy);
		// fre and poweron are likewise used directly as indices into two-entry spinners, so only 0
		// or 1 match an entry.
		spinner_fre.setSelection(fre);
		
        /** 开机是否启动 */    	
		String pons[] =  {getString(R.string.advance_setting_poweron1), getString(R.string.advance_setting_poweron2)};
		ArrayAdapter<String> pon = new ArrayAdapter<String>(AdvanceSettingRFLora.this,R.layout.simple_spinner_item,pons);
		pon.setDropDownViewResource(R.layout.simple_spinner_item2);
		spinner_poweron.setAdapter(pon);
		spinner_poweron.setSelection(poweron);
		
		txt_svh.setText(svh+" "+this.getString(R.string.Centigrade));
		txt_svl.setText(svl+" "+this.getString(R.string.Centigrade));
		// adj and rdif are stored in half-degree steps and are divided by 2 for display. For
		// example, adj = -3 shows "-1.5" followed by the Centigrade string, while svh and svl are
		// shown as whole degrees.
		txt_adj.setText(adj/2f+" "+this.getString(R.string.Centigrade));
		txt_dif.setText(rdif/2f+" "+this.getString(R.string.Centigrade));
	}
	
	private void setListener(){
		/** 回上一頁 */
		mfinish.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/** 锁定方式 */
		spinner_loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		    	
		    	// This absorbs the callback caused by initUI or by a rollback, so that only a
		    	// user's choice sends a write.
		    	if(isInitLoc){
		    		isInitLoc = false;
		    		return;
		    	}
		    	
		    	// passThrough blocks on I/O, so each write runs on its own thread and reports back
		    	// through myHandler or runOnUiThread.
		    	Thread setRFLora = new Thread(){ 
        			public void run() {
        				// Tries up to MODBUS_RETRY_COUNT times with MODBUS_RETRY_SLEEP between
        				// tries. Success returns at once. Because retry is decremented first, retry
        				// is 0 only during the last try, so the rollback and failure toast happen
        				// once.
        				int retry=MyApplication.MODBUS_RETRY_COUNT;
        		    	while(retry>0)
        		    	{
        					retry--;	
        					try {
        						// Only the first 8 bytes are sent: slave id 1, function 6, a
        						// two-byte register address, two value bytes, then the CRC.
        						byte[] ss = new byte[10];
      							ss[0]=1;							//ID

      							ss[1]=6;							//FUN
      							ss[2]=0;							//STARTADDRESSH
      							ss[3]=0;							//STARTADDRESSL
      							// The chosen lock index goes into the high nibble and the remote
      							// bit is kept in bit 0. For example, remote 1 and position 2 give
      							// 0x21; the low value byte carries powerothers unchanged.
      							ss[4]=(byte) (remote|(byte) (position<<4));						//按键锁定
      							ss[5]=powerothers;						//开机画面

      							// The CRC covers the first six bytes and is stored low byte first.
      							// Modbus_CRC16 is called once for each byte.
      							ss[6]=(byte) (MyApplication.Modbus_CRC16(ss, 6) & 0xff);			   			//CRCL
      							ss[7]=(byte) ((MyApplication.Modbus_CRC16(ss, 6) >> 8) & 0xff);   					//CRCH
      					
      							String sendStr = "";
      							// Each byte becomes two lowercase hex digits, so 0x06 becomes "06"
      							// and the frame is a 16-character string.
      							for (int j = 0; j < 8; j++) {
										String str = Integer.toHexString(ss[j] & 0xFF);
										if (str.length() == 1) {
											sendStr += "0" + str;
										} else {
											sendStr += str;
										}
									}
      					
      							//呼叫API
      							JsonObject result=openSdkPackaging.passThrough(selectDeviceMac,sendStr);
      							//通訊成功
      							if(result.get("code").getAsInt() == 0)
      							{
      								//Modbus Data: the device's reply
      								String replyStr = result.get("data").getAsString();
      								// The reply is decoded into the shared ret field, which other
      								// writer threads and CRCCheck also overwrite.
      								ret = new byte[replyStr.length()/2];
				
      								for (int k = 0; k < (replyStr.length() / 2); k++) {
	  									ret[k] = (byte) Integer.parseInt(replyStr.substring((2 * k), (2 * k) + 2), 16);
	  								}
		
	  								//Modbus CRC16 Check, the reply echoing the frame written
	  								if(replyStr.equalsIgnoreCase(sendStr) && MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
	  								{
	  									// Success is recorded only after the device echoes the
	  									// exact frame and the CRC checks out. The snapshot byte is
	  									// rebuilt from remote and the new mode, so a later initUI
	  									// shows the written value.
	  									keylockMode = (byte) position;
					  					MyApplication.ret[3] = (byte) ((remote|(byte) (keylockMode<<4)));  
					  					Message message=new Message();
					  					// what = 1 tells myHandler to apply the position to the
					  					// lock spinner.
					  					message.what = 1;
						    			Bundle bundle=new Bundle();    		    			
						    			bundle.putInt("position", position); 	
						    			message.setData(bundle);	    			
						    			myHandler.sendMessage(message); 
						    			  			
	  					  				// Returning ends the thread at once and skips the retry
	  					  				// sleep.
	  					  				return; 									
	  								}
	  								else
	  								{
	  			    					// A mismatched echo or bad CRC is retried silently, and
	  			    					// only the last try reports the failure.
	  			    					if(retry == 0)
	  			    					{
	  			    		    			runOnUiThread(new Runnable() {
	  			    		                    @Override
	  			    		                    public void run() {
	  			    		                    	// The flag is set first so that the rollback's
	  			    		                    	// selection callback does not start another write;
	  			    		                    	// keylockMode still holds the last confirmed mode.
	  			    		                    	isInitLoc = true;
	  			    		                    	spinner_loc.setSelection(keylockMode);
	  			    		                    }
	  			    					    }); 
	  			    		    			myHandler.sendEmptyMessage(setFail);
	  			    					}
	  			    		    	}
      							}
      							else
      							{
      			    					if(retry == 0)
      			    					{
      			    		    			runOnUiThread(new Runnable() {
      			    		                    @Override
      			    		                    public void run() {
      			    		                    	isInitLoc = true;
      			    		                    	spinner_loc.setSelection(keylockMode);
      			    		                    }
      			    					    }); 
      			    		    			myHandler.sendEmptyMessage(setFail);
      			    					}
      							}
        					} catch (Exception e) { 
    	    					// Any exception, such as a missing "code" or "data" member or a
    	    					// reply too short to index, counts as one failed try.
    	    					if(retry == 0)
    	    					{
    	    		    			runOnUiThread(new Runnable() {
    	    		                    @Override
    	    		                    public void run() {
    	    		                    	isInitLoc = true;
    	    		                    	spinner_loc.setSelection(keylockMode);
    	    		                    }
    	    					    }); 
    	    		    			myHandler.sendEmptyMessage(setFail);
    	    					}
	  		    			}	 		
        			
	  						try {
	  							// The sleep runs after every failed try, including the last one,
	  							// before the loop ends.
	  							Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
	  						} catch (InterruptedException e) {
	  						}	        				
        		     	}  		    	
        			}
        		};
        		setRFLora.start();		

		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});
		
		/** RF frequency */
		spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		    	
		    	// Same absorption of programmatic selections as for the lock spinner.
		    	if(isInitFre){
		    		isInitFre = false;
		    		return;
		    	}
		    	
		    	Thread setRFLora = new Thread(){ 
        			public void run() {
        				int retry=MyApplication.MODBUS_RETRY_COUNT;
        		    	while(retry>0)
        		    	{
        					retry--;	
        					try {
        						byte[] ss = new byte[10];
      							ss[0]=1;							//ID

      							ss[1]=6;							//FUN
      							ss[2]=0;							//STARTADDRESSH
      							// Register 6 packs the frequency into the high byte and power-on
      							// into the low byte. Writing one value resends the other from its
      							// field so it is not changed.
      							ss[3]=6;							//STARTADDRESSL
      							ss[4]=(byte) (position);						//RF frequency
      							ss[5]=poweron;						//上电启动

      							ss[6]=(byte) (MyApplication.Modbus_CRC16(ss, 6) & 0xff);			   			//CRCL
      							ss[7]=(byte) ((MyApplication.Modbus_CRC16(ss, 6) >> 8) & 0xff);   					//CRCH
      					
      							String sendStr = "";
      							for (int j = 0; j < 8; j++) {
										String str = Integer.toHexString(ss[j] & 0xFF);
										if (str.length() == 1) {
											sendStr += "0" + str;
										} else {
											sendStr += str;
										}
									}
      					
      							//呼叫API
      							JsonObject result=openSdkPackaging.passThrough(selectDeviceMac,sendStr);
      							//通訊成功
      							if(result.get("code").getAsInt() == 0)
      							{
      								//Modbus Data: the device's reply
      								String replyStr = result.get("data").getAsString();
      								ret = new byte[replyStr.length()/2];
				
      								for (int k = 0; k < (replyStr.length() / 2); k++) {
	  									ret[k] = (byte) Integer.parseInt(replyStr.substring((2 * k), (2 * k) + 2), 16);
	  								}
		
	  								//Modbus CRC16 Check, the reply echoing the frame written
	  								if(replyStr.equalsIgnoreCase(sendStr) && MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
	  								{
	  									fre = (byte) position;
					  					// Index 15 is register 6's high byte in the snapshot, as
					  					// read in initUI.
					  					MyApplication.ret[15] = fre;  
					  					Message message=new Message();
					  					// what = 2 routes the confirmed position to the frequency
					  					// spinner.
					  					message.what = 2;
						    			Bundle bundle=new Bundle();    		    			
						    			bundle.putInt("position", position); 	
						    			message.setData(bundle);	    			
						    			myHandler.sendMessage(message); 
						    			  			
	  					  				return; 									
	  								}
	  								else
	  								{
	  			    					if(retry == 0)
	  			    					{
	  			    		    			runOnUiThread(new Runnable() {
	  			    		                    @Override
	  			    		                    public void run() {
	  			    		                    	isInitFre = true;
	  			    		                    	// The rollback restores the last confirmed
	  			    		                    	// frequency.
	  			    		                    	spinner_fre.setSelection(fre);
	  			    		                    }
	  			    					    }); 
	  			    		    			myHandler.sendEmptyMessage(setFail);
	  			    					}
	  			    		    	}
      							}
      							else
      							{
      			    					if(retry == 0)
      			    					{
      			    		    			runOnUiThread(new Runnable() {
      			    		                    @Override
      			    		                    public void run() {
      			    		                    	isInitFre = true;
      			    		                    	spinner_fre.setSelection(fre);
      			    		                    }
      			    					    }); 
      			    		    			myHandler.sendEmptyMessage(setFail);
      			    					}
      							}
        					} catch (Exception e) { 
    	    					if(retry == 0)
    	    					{
    	    		    			runOnUiThread(new Runnable() {
    	    		                    @Override
    	    		                    public void run() {
    	    		                    	isInitFre = true;
    	    		                    	spinner_fre.setSelection(fre);
    	    		                    }
    	    					    }); 
    	    		    			myHandler.sendEmptyMessage(setFail);
    	    					}
	  		    			}	 		
        			
	  						try {
	  							Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
	  						} catch (InterruptedException e) {
	  						}	        				
        		     	}  		    	
        			}
        		};
        		setRFLora.start();	

		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});
		
		/** 上電啟動 */
		spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long arg3) {		  
		    	
		    	// Same absorption of programmatic selections as for the other spinners.
		    	if(isInitPon){
		    		isInitPon = false;
		    		return;
		    	}
		    	
		    	Thread setRFLora = new Thread(){ 
        			public void run() {	
        				int retry=MyApplication.MODBUS_RETRY_COUNT;
        		    	while(retry>0)
        		    	{
        					retry--;
        					try {
        						byte[] ss = new byte[10];
  								ss[0]=1;							//ID
  				
  								ss[1]=6;							//FUN
  								ss[2]=0;							//STARTADDRESSH
  								ss[3]=6;							//STARTADDRESSL
  								// The frequency comes from the field so that only the power-on
  								// byte changes in register 6.
  								ss[4]=fre;						//RF frequency
  								ss[5]=(byte) (position);						//上电启动

  								ss[6]=(byte) (MyApplication.Modbus_CRC16(ss, 6) & 0xff);			   			//CRCL
  								ss[7]=(byte) ((MyApplication.Modbus_CRC16(ss, 6) >> 8) & 0xff);   					//CRCH
  				
  								String sendStr = "";
  								for (int j = 0; j < 8; j++) {
  									String str = Integer.toHexString(ss[j] & 0xFF);
  									if (str.length() == 1) {
  										sendStr += "0" + str;
  									} else {
  										sendStr += str;
  									}
  								}
  				
  								//呼叫API
  								JsonObject result=openSdkPackaging.passThrough(selectDeviceMac,sendStr);
  								//通訊成功
  								if(result.get("code").getAsInt() == 0)
  								{
  									//Modbus Data: the device's reply
  									String replyStr = result.get("data").getAsString();
  									ret = new byte[replyStr.length()/2];
			
  									for (int k = 0; k < (replyStr.length() / 2); k++) {
  										ret[k] = (byte) Integer.parseInt(replyStr.substring((2 * k), (2 * k) + 2), 16);
  									}
	
  									//Modbus CRC16 Check, the reply echoing the frame written
  									if(replyStr.equalsIgnoreCase(sendStr) && MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
  									{
  										poweron = (byte) position;
  										// Index 16 is register 6's low byte.
  										MyApplication.ret[16] = poweron;  
  										Message message=new Message();
  										// what = 3 routes the confirmed position to the power-on
  										// spinner.
  										message.what = 3;
  										Bundle bundle=new Bundle();    		    			
  										bundle.putInt("position", position); 	
  										message.setData(bundle);	    			
  										myHandler.sendMessage(message); 
  					  			
  										return; 									
  									}
  									else
  									{
  										if(retry == 0)
  			    	    					{
	  			    		    			runOnUiThread(new Runnable() {
	  			    		                    @Override
	  			    		                    public void run() {
	  			    		                    	isInitPon = true;
	  			    		                    	// The rollback restores the last confirmed power-on
	  			    		                    	// choice.
	  			    		                    	spinner_poweron.setSelection(poweron);
	  			    		                    }
	  			    					    });  
	  			    		    			myHandler.sendEmptyMessage(setFail);
  			    	    					}
  			    		    	}
  								}
  								else
  								{
  									if(retry == 0)
  			    	    					{
	    			    		    			runOnUiThread(new Runnable() {
	    			    		                    @Override
	    			    		                    public void run() {
	    			    		                    	isInitPon = true;
	    			    		                    	spinner_poweron.setSelection(poweron);
	    			    		                    }
    			    					    });   
	    			    		    			myHandler.sendEmptyMessage(setFail);
  			    	    					}
  								}
        					} catch (Exception e) { 
    	    					if(retry == 0)
    	    					{
    	    		    			runOnUiThread(new Runnable() {
    	    		                    @Override
    	    		                    public void run() {
    	    		                    	isInitPon = true;
    	    		                    	spinner_poweron.setSelection(poweron);
    	    		                    }
    	    					    }); 
    	    		    			myHandler.sendEmptyMessage(setFail);
    	    					}
	  		    			}	 		
        			
	  						try {
	  							Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
	  						} catch (InterruptedException e) {
	  						}	        				
        		     	}  		    	
        			}
        		};
        		setRFLora.start();	

		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});
		
		txt_svh.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// txt_no selects which value the dialog edits (0 svh, 1 svl, 2 adj, 3 rdif); it
				// and the label must be set before setting_temp, which reads both.
				txt_no = 0;
				txt_set_temp = (TextView) findViewById(R.id.txt_svh);
				set_temps = getString(R.string.advance_setting_settemp2);
				setting_temp();
			}
		});
		
		txt_svl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no = 1;
				txt_set_temp = (TextView) findViewById(R.id.txt_svl);
				set_temps = getString(R.string.advance_setting_settemp3);
				setting_temp();
			}
		});
		
		txt_adj.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				txt_no = 2;
				txt_set_temp = (TextView) findViewById(R.id.txt_adj);
				set_temps = getString(R.string.advance_setting_settemp4);
				setting_temp();
			}
		});
		
		txt_dif.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				txt_no = 3;
				txt_set_temp = (TextView) findViewById(R.id.txt_dif);
				set_temps = getString(R.string.advance_setting_settemp1);
				setting_temp();
			}
		});
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				Thread refresh = new Thread() {
					public void run() {
						refresh();
					};
				};
				refresh.start();
								
			}
		});
	}
	
	/** 温度设定 */
	TextView txt_set_temp;
	/**
	 * txt_no and set_temp are shared by the dialog's listeners: set_temp holds the value being
	 * edited, in the same raw units as the register (whole degrees for 0 and 1, half degrees for 2
	 * and 3).
	 */
	int txt_no;
	String set_temps;
	int set_temp;
	private SeekBar seekbar1;
	private ImageView img_temp_sub;
	private ImageView img_temp_add;
	/**
	 * Builds a dialog with a seek bar and minus/plus buttons for one value, and on confirm writes
	 * that value to the device on a background thread.
	 */
	private void setting_temp() {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle(this.getString(R.string.advance_setting_title));
		LinearLayout layout1 = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
		final TextView txt_set_temp2 = (TextView) layout1.findViewById(R.id.txt_pv);
		seekbar1 = (SeekBar) layout1.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout1.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout1.findViewById(R.id.img_temp_add);											
		// Each case maps the stored value onto a seek bar that starts at 0. Values 0 and 1 use 5
		// to 99 on progress 0 to 94, adj uses -10 to 10 on 0 to 20, and rdif uses 1 to 9 on 0 to
		// 8. For example, rdif = 4 gives progress 3.
		switch(txt_no){
		case 0:
			set_temp = svh;
			seekbar1.setMax(94);
			seekbar1.setProgress(svh-5);
			break;
		case 1:
			set_temp = svl;
			seekbar1.setMax(94);
			seekbar1.setProgress(svl-5);
			break;
		case 2:
			set_temp = adj;
			seekbar1.setMax(20);
			seekbar1.setProgress(adj+10);
			break;
		case 3:
			set_temp = rdif;	
			seekbar1.setMax(8);
			seekbar1.setProgress(rdif-1);
			break;
		default:
			break;
		}
		// The first two values are shown as whole degrees and the other two as half degrees,
		// matching the main screen.
		if(txt_no<2){
		txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
		}
		else{
		txt_set_temp2.setText(set_temps+set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
		}																		
		ad.setView(layout1);
		/*SeekBar画面*/
		img_temp_sub.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The minus button recomputes set_temp from the current progress, steps it down by
				// one when it is above the lower limit, and otherwise pins it at the limit with
				// progress 0.
				int progress = seekbar1.getProgress();
				
				switch(txt_no){
				case 0:
					set_temp = svh + progress;	
	          		 if(set_temp>svh){
	          			 set_temp--;
	          			 seekbar1.setProgress(progress-1);
	          		 } 
	          		 else{
		        		 set_temp = 05;
		        		 seekbar1.setProgress(0);  
	          		 }
	          		txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
					break;
				case 1:
					set_temp = svl + progress;	
	          		 if(set_temp>svl){
	          			 set_temp--;
	          			 seekbar1.setProgress(progress-1);
	          		 } 
	          		 else{
		        		 set_temp = 05;
		        		 seekbar1.setProgress(0);  
	          		 }
	          		txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
					break;
				case 2:					
					// For adj, progress 0 to 20 maps to -10 to 10. For example, progress 12 gives
					// 2, which steps to 1 and shows 0.5.
					set_temp = -20 + progress + 10;	
	          		 if(set_temp > (-20 + 10) ){
	          			 set_temp--;
	          			 seekbar1.setProgress(progress-1);
	          		 } 
	          		 else{
		        		 set_temp = -10;
		        		 seekbar1.setProgress(0);  
	          		 }
	          		txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));			
					break;
				case 3:
					// For rdif, progress 0 to 8 maps to 1 to 9, and the minimum stays at 1 (0.5
					// degrees).
					set_temp = 1 + progress;	
	          		 if(set_temp > 1 ){
	          			 set_temp--;
	          			 seekbar1.setProgress(progress-1);
	          		 } 
	          		 else{
		        		 set_temp = 1;
		        		 seekbar1.setProgress(0);  
	          		 }
	          		txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
					break;
				default:
					break;
				}
			}
			});
		
			img_temp_add.setOnClickListener(new View.OnClickListener() {			
				
				@Override
				public void onClick(View v) {
					// The plus button steps up by one until the upper limit.
					int progress = seekbar1.getProgress();
					
			        switch(txt_no){
					case 0:
						// For example, progress 94 gives 99, which is not below 99, so nothing
						// changes.
						set_temp = 05 + progress;	
		        		 if(set_temp < 99){
		        			 set_temp++;
		        			 seekbar1.setProgress(progress+1);  
		        			 txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
		        		 }
						break;
					case 1:
						set_temp = 05 + progress;	
		        		 if(set_temp < 99){
		        			 set_temp++;
		        			 seekbar1.setProgress(progress+1);  
		        			 txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
		        		 }
						break;
					case 2:					
						set_temp = -20 + progress + 10;	
		        		 if(set_temp < 10 ){
		        			 set_temp++;
		        			 seekbar1.setProgress(progress+1);  
		        			 txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
		        		 } 	
						break;
					case 3:
						set_temp = 1 + progress;	
		        		 // The upper limit for rdif is 9 (4.5 degrees); unlike the other cases,
		        		 // the text is rewritten even when nothing changes.
		        		 if(set_temp < 9 ){
		        			 set_temp++;
		        			 seekbar1.setProgress(progress+1);  
		        		 } 
		        		 txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
						break;
					default:
						break;
					}
				}
			});
			 
			 seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				 @Override
				 public void onStopTrackingTouch(SeekBar seekBar) {

				 }
				 @Override
				 public void onStartTrackingTouch(SeekBar seekBar) {

				 }
				 @Override
		         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {										
							switch(txt_no){
							case 0:
								set_temp = 05 + progress;							
								txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
								break;
							case 1:
								set_temp = 05 + progress;							
								txt_set_temp2.setText(set_temps+set_temp+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
								break;
							case 2:	
								set_temp = -20 + progress + 10;							
								txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
								break;
							case 3:
								set_temp = 1 + progress;							
								txt_set_temp2.setText(set_temps+(float)set_temp/2f+AdvanceSettingRFLora.this.getString(R.string.Centigrade));								
								break;
							default:
								break;
							}		
		         }
			 });
			
		ad.setPositiveButton(this.getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener()  
		{  
	  		@Override  
	  		public void onClick(DialogInterface dialog, int which) { 
	  			// The write keeps the setting and value confirmed here, whatever dialog opens next.
	  			final int txt_no = AdvanceSettingRFLora.this.txt_no, set_temp = AdvanceSettingRFLora.this.set_temp;
                Thread tempControl = new Thread(){ 

	            	public void run() {
	        			int retry=MyApplication.MODBUS_RETRY_COUNT;
	        	    	while(retry>0)
	        	    	{
	        				retry--;	
	        				try {
	        					byte[] ss = new byte[10];
	      						ss[0]=1;							//ID
	      						ss[1]=6;							//FUN
	      						ss[2]=0;							//STARTADDRESSH
	      				
	      						// Register 4 carries svh high and svl low, so writing one resends
	      						// the other from its field. adj goes into the low byte of register
	      						// 5 with a zero high byte, and rdif goes into the high byte of
	      						// register 7 with FloorTemp kept in the low byte.
	      						switch(txt_no){
	      							case 0: 
			    						ss[3]=4;							//STARTADDRESSL
			    						ss[4]=(byte)set_temp;
			    						ss[5]=svl;
		  					   	 		break;
	      							case 1:
			    						ss[3]=4;							//STARTADDRESSL
			    						ss[4]=svh;
			    						ss[5]=(byte)set_temp;
		  					        	break;
	      							case 2:
			    						ss[3]=5;							//STARTADDRESSL
			    						ss[4]=00;
			    						// A negative adj is sent as its two's-complement byte. For
			    						// example, -4 becomes 0xFC.
			    						ss[5]=(byte)set_temp;						//adj
		  					   	 		break;
	      							case 3:
	      								ss[3]=7;							//STARTADDRESSL
			    						ss[4]=(byte)set_temp;						//rdif
			    						ss[5]=FloorTemp;
	      								break;
		      						default:
		      							break;
	      						} 
	      						ss[6]=(byte) (MyApplication.Modbus_CRC16(ss, 6) & 0xff);			   			//CRCL
	      						ss[7]=(byte) ((MyApplication.Modbus_CRC16(ss, 6) >> 8) & 0xff);   					//CRCH
	      						
	      						String sendStr = "";
	      						for (int j = 0; j < 8; j++) {
	      							String str = Integer.toHexString(ss[j] & 0xFF);
	      							if (str.length() == 1) {
	      								sendStr += "0" + str;
	      							} else {
	      								sendStr += str;
	      							}
	      						}
	      						
	      						//呼叫API
	      						JsonObject result=openSdkPackaging.passThrough(selectDeviceMac,sendStr);
	      						//通訊成功
	      						if(result.get("code").getAsInt() == 0)
	      						{
	      							//Modbus Data: the device's reply
	      							String replyStr = result.get("data").getAsString();
	      							ret = new byte[replyStr.length()/2];
					
	      							for (int k = 0; k < (replyStr.length() / 2); k++) {
		  								ret[k] = (byte) Integer.parseInt(replyStr.substring((2 * k), (2 * k) + 2), 16);
		  							}
			
		  							//Modbus CRC16 Check, the reply echoing the frame written
		  							if(replyStr.equalsIgnoreCase(sendStr) && MyApplication.Modbus_CRC16(ret, ret.length-2)==((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff))
		  							{
		  	  							// Only the confirmed value is copied into its field and
		  	  							// into its snapshot index (11, 12, 14 or 17).
		  	  							switch(txt_no){
		  	  								case 0:
		  	  									svh = (byte) set_temp;
				  	  							MyApplication.ret[11] = svh;  	  									
		  	  									break;
		  	  								case 1:
		  	  									svl = (byte) set_temp;
				  	  							MyApplication.ret[12] = svl;  
		  	  									break;
		  	  								case 2:
		  	  									adj = (byte) set_temp;
				  	  							MyApplication.ret[14] = adj; 
		  	  									break;
		  	  								case 3:
		  	  									rdif = (byte) set_temp;
				  	  							MyApplication.ret[17] = rdif; 
		  	  									break;
		  	  								default:
		  	  									break;
	  	  								} 
		  	  							
				  				    	// arg1 carries the edited setting, so myHandler rewrites
				  				    	// only that text view.
				  				    	myHandler.obtainMessage(5, txt_no, 0).sendToTarget();    				    	 
		  							    return; 									
		  							}
		  							else
		  							{
		  								if(retry == 0)
				    					{
				    						// Failure only shows a toast; nothing needs rolling
				    						// back, because the main-screen text changes only on
				    						// success.
				    						myHandler.sendEmptyMessage(setFail);
				    					}
				    		    	}
	      						}
	      						else
	      						{
	      							if(retry == 0)
			    					{
	      								myHandler.sendEmptyMessage(setFail);
			    					}
	      						}
	        				} catch (Exception e) {
		    					if(retry == 0)
		    					{
		    						myHandler.sendEmptyMessage(setFail);
		    					}
		    				}
	        		  		
	        				try {
	        					Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
	        				} catch (InterruptedException e) {
	        				}
	        	       	 
	        		     }
		        		  		
	        		 }
		        }; 
		        tempControl.start(); 
		   }
	 	});
		
		// The dialog is shown without blocking; its write runs only if the positive button is
		// pressed.
		AlertDialog dialog = ad.create();
		dialog.show();
	}
	
	/** Modbus 重新取值刷新 */
    private void refresh(){
		
		// The progress bar is shown before the blocking read; the handler runs on the main looper,
		// so refresh can be called from a worker thread.
		handlerRefreshProcess.sendEmptyMessage(1);
		try
		{

			// A fixed read frame; its reply supplies the snapshot that initUI unpacks.
			JsonObject result=openSdkPackaging.passThrough(selectDeviceMac,"01030000001705c4");
			//通訊成功
			if(result.get("code").getAsInt() == 0){  
				
				String data = result.get("data").getAsString();
				
				//CRC檢查DATA是否正確
				Boolean boolcrc=CRCCheck(data);
				
				if(boolcrc){
					
					try
					{	
						// CRCCheck has already filled ret with the reply, and data bytes 3 to 46
						// are copied into the snapshot. A shorter reply throws partway through;
						// the exception is printed, the bytes copied so far are kept, and the
						// screen is still rebuilt.
						for (int m=3; m <= 46; m++){
							MyApplication.ret[m] = ret[m];
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();					
					}

					handlerRefreshProcess.sendEmptyMessage(0);
		 			// The flags are raised before initUI, because initUI calls setSelection on
		 			// each spinner and those callbacks must not send writes.
		 			runOnUiThread(()->{
						isInitLoc = true;
						isInitFre = true;
						isInitPon = true;
						initUI();
					});
		 			
				}else {
					// A reply that fails the CRC check leaves the snapshot untouched and shows the
					// query-failure hint.
					handlerRefreshProcess.sendEmptyMessage(0); 
					
					runOnUiThread(() -> new CustomDialog(mContext).createHint(null, getString(R.string.control_device_query_fail)));															 
				}
			}else {				
				handlerRefreshProcess.sendEmptyMessage(0); 
				
				runOnUiThread(() -> new CustomDialog(mContext).createHint(null, getString(R.string.control_device_query_fail)));				
			}
        
		}catch(Exception e){
			// Any other exception, such as a missing member or bad hex, only hides the progress
			// bar; no hint is shown.
			handlerRefreshProcess.sendEmptyMessage(0); 
	
		}	
    }
	
    /** 更新前先顯示讀取中 */
    private Handler handlerRefreshProcess = new Handler(Looper.getMainLooper()) {   		
    	// what 0 ends the loading state and what 1 starts it; the bar and the refresh button are
    	// always swapped so only one is visible.
    	public void handleMessage(Message msg) {   
    			super.handleMessage(msg); 
    			switch (msg.what) {
    			
    		 	 case 0:
    		 		 progressbar.setVisibility(View.GONE);
    			     btnRefresh.setVisibility(View.VISIBLE);
    		     	 break;
    			     
    		 	 case 1:
    		 		 progressbar.setVisibility(View.VISIBLE);  
    		 		 btnRefresh.setVisibility(View.GONE);
           	 		 break; 	
    				 
    			}   		
    	}   	  	   	
    };  
  
    
    /**
     * Decodes the hex reply into the shared ret field as a side effect, which refresh then copies
     * from. It returns whether the CRC over all but the last two bytes equals those two bytes.
     */
    public boolean CRCCheck(String data) {

		ret = new byte[data.length()/2];

		// Each pair of hex digits becomes one byte; a trailing odd character is dropped by the
		// length / 2 bound.
		for (int i = 0; i < (data.length() / 2); i++) {
			ret[i] = (byte) Integer.parseInt(data.substring((2 * i), (2 * i) + 2), 16);
		}

		int a =MyApplication.Modbus_CRC16(ret, ret.length-2);

		// The stored CRC is little-endian. For example, trailing bytes 0x34 0x12 give 0x1234.
		int b = ((ret[ret.length-1]&0xff)<<8|ret[ret.length-2]&0xff);


		if(a == b)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Modbus 通訊結果 */
	Handler myHandler=new Handler()
	{
		// Runs on the thread that created the activity, so the writer threads can update views
		// only through it or through runOnUiThread.
		public void handleMessage(Message msg)	{
			switch(msg.what)
	  		{	
		   		case setFail:
		   			// setFail is the shared failure code for every write.
		   			Toast.makeText(mContext, AdvanceSettingRFLora.this.getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
	   				break; 
	   			
	   			case 1:
	   				// Cases 1 to 3 apply a confirmed position to the matching spinner.
	   				spinner_loc.setSelection(msg.getData().getInt("position"));	
		    	 	break;
		    	 	
	   			case 2:
	   				spinner_fre.setSelection(msg.getData().getInt("position"));	
		    	 	break;
		    	 	
	   			case 3:
	   				spinner_poweron.setSelection(msg.getData().getInt("position"));
		     		break;
		    	
		     	case 5:
		     		/** 温度: arg1 is the txt_no written */			
					switch(msg.arg1){
						case 0: 
							txt_svh.setText(svh+" "+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
							break;
						case 1:
							txt_svl.setText(svl+" "+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
							break;
						case 2:
							txt_adj.setText((float)adj/2f+" "+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
							break;
						case 3:
							txt_dif.setText((float)rdif/2f+" "+AdvanceSettingRFLora.this.getString(R.string.Centigrade));
				  			break;
					default:
						break;
					} 
		     		break;
		    	 	
		     	default:
		     		break;
	  		}

		}
	};
		
}
