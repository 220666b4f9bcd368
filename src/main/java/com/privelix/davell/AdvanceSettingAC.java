/*
 * Shows and edits a block of device settings kept in the shared MyApplication.ret cache: dif,
 * fanMode, freMode, lockState/lock, the four zone temperatures sh1/sl1/sh2/sl2 and adj. initData
 * copies cache bytes into byte fields, and initView draws the spinners and labels from those
 * fields. User edits change a field, then start a worker thread that sends a Modbus frame through
 * the BLNetwork passthrough call. A CRC-checked reply copies the fields back into the cache, while
 * a last failed retry reloads them from the cache and shows a toast. refresh rereads the whole
 * block from the device, and two main-looper handlers carry progress-bar and toast updates onto
 * the UI thread.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;

public class AdvanceSettingAC extends Activity {

	private ImageButton	mReturnButton;
	private ImageButton	mRefreshButton;
	private ProgressBar progressbar;
	/**
	 * Both are copied from MyApplication in onCreate; every request sent from this screen goes
	 * through mBlNetwork to the device selectDeviceMac names.
	 */
	private BLNetwork mBlNetwork;
	static String selectDeviceMac;
	/**
	 * These hold the JSON key names "api_id" and "command", not values; each request adds them
	 * with 9000 and "passthrough".
	 */
	private String api_id = "api_id";
	private String command = "command";
	/**
	 * Holds the last decoded reply frame; refresh, writeLock and writeAdvanceData each replace it
	 * with a new array before checking its CRC.
	 */
	private byte[] ret;
	private Context context = this;
	private Spinner spinner_dif;  //分层设置
	private Spinner spinner_fanMode; //回风模式
	private Spinner spinner_freMode; //辅热模式
	private Spinner spinner_lockState;  //键盘锁定方式
	/**
	 * Each flag swallows the first onItemSelected after initView, because Spinner reports a
	 * selection set in code through the same callback and that would write back values that were
	 * just read.
	 */
	private boolean isInitDif = true;
	private boolean isInitFan = true;
	private boolean isInitFre = true;
	private boolean isInitLoc = true;
	private TextView txt_adj;
	private TextView txt_sh1;
	private TextView txt_sl1;
	private TextView txt_sh2;
	private TextView txt_sl2;
	/**
	 * Selects which row the temperature dialog edits: 0 sh1, 1 sl1, 2 sh2, 3 sl2, 4 adj; the
	 * dialog, its SeekBar listener and its OK button all switch on it.
	 */
	int txt_no;
	/**
	 * The row label that was tapped; the dialog's OK button writes the new value into it, while
	 * the dialog shows its own label through a local of the same name.
	 */
	TextView txt_set_temp;
	/**
	 * The value being edited in the dialog: first the current field value, then updated from each
	 * SeekBar change, and stored into the field only when OK is pressed.
	 */
	int set_temp;
	String set_temps;
	/**
	 * Working copies of cache bytes 9 to 16; cache byte 3+2r is the high byte of register r and
	 * 4+2r its low byte, so these are registers 3 to 6.
	 */
	private byte dif;   //分层设置
	private byte adj;   //环温校正	 
	private byte sh1;	//上温区1开机温度	 
	private byte sl1;	//下温区1开停温度	 
	private byte sh2;	//上温区2开机温度	 
	private byte sl2;	//下温区2开停温度	 
	private byte fanMode;	//回风模式	 
	private byte freMode;	//辅热模式		 
    /**
     * Both are packed into cache byte 3, lockState in the low nibble and lock in the high nibble.
     */
    private byte lockState = 0;     //键盘锁定方式
    private byte lock = 0;//键盘锁使能	
	/**
	 * Read from bit 0 of cache byte 4 and sent back as the low byte of register 0 by writeLock;
	 * nothing on this screen changes it.
	 */
	private byte power;  //开关机状态		
    private SeekBar seekbar1;
	private ImageView img_temp_add;
	private ImageView img_temp_sub;
	/**
	 * initData must run before setListener and initView, since both rely on the byte fields; the
	 * views are filled in onResume rather than here.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (savedInstanceState!=null){
        	android.os.Process.killProcess(android.os.Process.myPid());//由系统重建时结束进程
        }
        System.out.println("AdvanceSettingAC onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advance_setting_ac);
		mBlNetwork =  MyApplication.mBlNetwork;
		selectDeviceMac =  MyApplication.selectDeviceMac ;
        initData();//初始化数据
		findView();//绑定id
		try {
			setListener();//设置监听
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		System.out.println("AdvanceSettingAC onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.out.println("AdvanceSettingAC onResume");
        // Calling initView on every resume redraws the screen from the fields and resets the
        // isInit flags before the spinners fire their selection callbacks.
        initView();//初始化UI
		super.onResume();
	}
    //返回键结束当前页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  // The back key closes only this activity and consumes the event; other keys go to the
	  // default handling.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
		 finish();
		 return true;
	  }

	  return super.onKeyDown(keyCode, event);
	}

	//绑定id
	private void findView(){
		 
		mReturnButton = (ImageButton) this.findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton) this.findViewById(R.id.btn_refresh);
		progressbar = (ProgressBar) this.findViewById(R.id.progressBar1);	
		spinner_dif = (Spinner) this.findViewById(R.id.spinner_dif);
		spinner_fanMode = (Spinner) this.findViewById(R.id.spinner_fan);
		spinner_freMode = (Spinner) this.findViewById(R.id.spinner_fre);
		spinner_lockState = (Spinner) this.findViewById(R.id.spinner_loc);
		
		txt_sh1 =  (TextView) this.findViewById(R.id.txt_sh1);
		txt_sl1 =  (TextView) this.findViewById(R.id.txt_sl1);
		txt_sh2 =  (TextView) this.findViewById(R.id.txt_sh2);
		txt_sl2 =  (TextView) this.findViewById(R.id.txt_sl2);
		txt_adj =  (TextView) this.findViewById(R.id.txt_adj);
		
	}
	//初始化数据
	private void initData() {
		// Splits cache byte 3 into two nibbles; for 0x12, lockState is 2 and lock is 1.
		lockState =(byte)(MyApplication.ret[3]&0x0F);			
		lock = (byte)(MyApplication.ret[3]>>4);	
		power = (byte)(MyApplication.ret[4]&0x01);			 
		dif = MyApplication.ret[9];			 
		// The cache keeps adj times ten, and integer division truncates toward zero: 30 gives 3
		// and 25 gives 2.
		adj    = (byte)(MyApplication.ret[10]/10);		 
		sh1 = MyApplication.ret[11];			 
		sl1 = MyApplication.ret[12];			 
		sh2 = MyApplication.ret[13];			 
		sl2 = MyApplication.ret[14];			 
		fanMode = MyApplication.ret[15];			 
		freMode = MyApplication.ret[16];		 
	}
	//更新数据
	private void setData() {
		// Inverse of initData for the same bytes; lockState 2 and lock 1 pack to 0x12, and adj 3
		// is stored as 30.
		MyApplication.ret[3] =(byte)(lockState | (lock << 4));
		MyApplication.ret[9] = dif;
		MyApplication.ret[10] = (byte)(adj*10);
		MyApplication.ret[11] = sh1;
		MyApplication.ret[12] = sl1;
		MyApplication.ret[13] = sh2;
		MyApplication.ret[14] = sl2;
		MyApplication.ret[15] = fanMode;
		MyApplication.ret[16] = freMode;

	 
	}
	//初始化UI
		private void initView() {
			// Each spinner gets a new adapter and selection below, so all four flags are reset to
			// skip the callback that follows.
			isInitDif = isInitFan = isInitFre = isInitLoc = true;
			//分层设置
			String[] mItems = { getString(R.string.advance_setting_dif1),getString(R.string.advance_setting_dif2) };
			ArrayAdapter<String> adapt = new ArrayAdapter<String>(AdvanceSettingAC.this,R.layout.simple_spinner_item, mItems);
			adapt.setDropDownViewResource(R.layout.simple_spinner_item2);
			spinner_dif.setAdapter(adapt);
			// The stored byte is used directly as the item index, so dif is expected to be 0 or 1
			// for this two-item list.
			spinner_dif.setSelection(dif);
			//回风方式
			String[] mItems3 = {getString(R.string.advance_setting_fan1), getString(R.string.advance_setting_fan2)};
			ArrayAdapter<String> adapt3 = new ArrayAdapter<String>(AdvanceSettingAC.this,R.layout.simple_spinner_item, mItems3);
			adapt3.setDropDownViewResource(R.layout.simple_spinner_item2);
			spinner_fanMode.setAdapter(adapt3);
			spinner_fanMode.setSelection(fanMode);
			//辅热模式
			String[] mItems4 = {getString(R.string.advance_setting_fre1),getString(R.string.advance_setting_fre2) };
			ArrayAdapter<String> adapt4 = new ArrayAdapter<String>(AdvanceSettingAC.this,R.layout.simple_spinner_item, mItems4);
			adapt4.setDropDownViewResource(R.layout.simple_spinner_item2);
			spinner_freMode.setAdapter(adapt4);
			spinner_freMode.setSelection(freMode);
			//锁定方式
			String[] mItms = {getString(R.string.advance_setting_loc1),getString(R.string.advance_setting_loc2),  getString(R.string.advance_setting_loc3)};
			ArrayAdapter<String> adap = new ArrayAdapter<String>(AdvanceSettingAC.this,R.layout.simple_spinner_item, mItms);
			adap.setDropDownViewResource(R.layout.simple_spinner_item2);
			spinner_lockState.setAdapter(adap);
			// This list has three items, so lockState is used as an index from 0 to 2.
			spinner_lockState.setSelection(lockState);
			//各区数据显示			
			txt_sh1.setText((int)sh1+  getString(R.string.Centigrade));
			txt_sl1.setText((int)sl1+  getString(R.string.Centigrade));
			txt_sh2.setText((int)sh2+  getString(R.string.Centigrade));
			txt_sl2.setText((int)sl2+  getString(R.string.Centigrade));
			txt_adj.setText((int)adj+ getString(R.string.Centigrade));
			
		}
	/**
	 * Builds a dialog for the row picked by txt_no, with a SeekBar and minus/plus buttons; the
	 * choice is applied only when the OK button is pressed.
	 */
	private void setting_temp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AdvanceSettingAC.this);
		builder.setTitle(getString(R.string.advance_setting_title));
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.sv_alertdialog2, null);
		// This local shadows the field of the same name; it is the label inside the dialog,
		// whereas the field is the row on the main screen.
		final TextView txt_set_temp =  (TextView) layout.findViewById(R.id.txt_pv);		
		seekbar1 =  (SeekBar) layout.findViewById(R.id.seekBar1);
		img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);
		// Zone temperatures map to progress value minus 10 on a 0..30 bar, covering 10 to 40; for
		// sh1 = 25 the bar starts at 15.
		switch (txt_no) {
		 
		case 0:
			set_temp = sh1;  
			seekbar1.setMax(30);
			seekbar1.setProgress(sh1-10);
			break;
		case 1:
			set_temp = sl1;  
			seekbar1.setMax(30);
			seekbar1.setProgress(sl1-10);
			break;	
		case 2:
			set_temp = sh2;  
			seekbar1.setMax(30);
			seekbar1.setProgress(sh2-10);
			break;
		case 3:
			set_temp = sl2;  
			seekbar1.setMax(30);
			seekbar1.setProgress(sl2-10);
			break;
		case 4:
			// adj maps to progress plus 5 on a 0..10 bar, covering -5 to 5; adj -2 starts the bar
			// at 3.
			set_temp = adj;    
			seekbar1.setMax(10);
			seekbar1.setProgress(adj+5);
			break;
		}
		// The listener is attached only after setProgress, so this sets the starting text that
		// onProgressChanged would otherwise provide.
		txt_set_temp.setText(set_temps+ set_temp
				+ getString(R.string.Centigrade));// 设置默认值
		
		builder.setView(layout);//加载UI布局 	
		//温度减操作
		img_temp_sub.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                //获得当前进度值
				int temp = seekbar1.getProgress();
				// The minus button stops at 0, so it never goes below the lowest value of the
				// range.
				if(seekbar1.getProgress() > 0)
				{
					//令温度值减1
					seekbar1.setProgress(temp -1);
				}
			}
		});
		//温度加操作
		img_temp_add.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
                //获得当前进度值
				int temp = seekbar1.getProgress();
				
				// The plus button stops at the bar's maximum, 30 for temperatures or 10 for adj.
				if(seekbar1.getProgress() < seekbar1.getMax())
				{
					//令温度值加1
					seekbar1.setProgress(temp +1);
				}
			}
		});
		//SeekBar监听器
		seekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// 拖动条停止拖动的时候调用
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			// 拖动条开始拖动的时候调用
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// 拖动条进度改变的时候调用
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Reverses the mapping used when the dialog opened: rows 0 to 3 add 10, so
				// progress 15 shows 25.
				switch(txt_no){					 
				case 0:  
					set_temp = progress+10;  
		        	 txt_set_temp.setText(set_temps+ set_temp
		 					+ getString(R.string.Centigrade));// 显示当前的温度
					break;
				case 1:
					set_temp = progress+10;  
		        	 txt_set_temp.setText(set_temps+ set_temp
		 					+ getString(R.string.Centigrade));// 显示当前的温度
					break;
				case 2:
					set_temp = progress+10;  
		        	 txt_set_temp.setText(set_temps+ set_temp
		 					+ getString(R.string.Centigrade));// 显示当前的温度
					break;
				case 3:
					set_temp = progress+10;  
		        	 txt_set_temp.setText(set_temps+ set_temp
		 					+ getString(R.string.Centigrade));// 显示当前的温度
					break;
				case 4:	
					// For adj, progress 3 gives -2.
					set_temp = progress-5;  
		        	 txt_set_temp.setText(set_temps+ set_temp
		 					+ getString(R.string.Centigrade));// 显示当前的温度
					break;
				}
			}
		});
		// Only OK changes anything: it stores set_temp into the chosen field, updates the row
		// label and starts the write; closing the dialog any other way leaves the fields
		// unchanged.
		builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String string = "";
					    switch(txt_no){
						case 0:
							sh1 = (byte) set_temp;
							string =set_temp+"";
							break;
						case 1:
							sl1 = (byte) set_temp;
							string =set_temp+"";	
							break;
						case 2:
							sh2 = (byte) set_temp;
							string =set_temp+"";
							break;
						case 3:
							sl2 = (byte) set_temp;
							string =set_temp+"";
						    break;
						case 4:
							adj = (byte) set_temp;							
							// The adj row is shown in float form, so 3 appears as "3.0" until
							// initView redraws it as "3".
							string =(float) set_temp+"";
						    break;
						}
						 string =  string+getString(R.string.Centigrade);
						AdvanceSettingAC.this.txt_set_temp.setText(string);
						// The write, with its network calls and retry sleeps, runs off the main
						// thread; its UI changes go through runOnUiThread and myHandler.
						writeAdvanceDataInBackground();
					}
				});
			
		builder.create().show();
	}
    //刷新按钮线程
	private void refresh() {
		// Runs on a worker thread started from the refresh button; the handler switches the
		// progress bar on the main thread.
		handlerRefreshProcess.sendEmptyMessage(1);  //开启进度条
		try {
		
		JsonObject jsonRequest = new JsonObject();
        JsonObject jsonData = new JsonObject();
        jsonRequest.addProperty(api_id, 9000);
        jsonRequest.addProperty(command, "passthrough");
        jsonRequest.addProperty("mac", selectDeviceMac );
        jsonRequest.addProperty("format", "string");
        // A fixed, prebuilt query frame sent as a hex string; its reply must hold at least 47
        // bytes to be accepted below.
        jsonRequest.addProperty("data", "010300000016c404");
        String baseCode = jsonRequest.toString();
        // Blocks until the device answers; the reply is JSON with an integer "code" and, on
        // success, a hex "data" string.
        String json = mBlNetwork.requestDispatch(baseCode);
 
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonRoot = jsonParser.parse(json).getAsJsonObject();
        
        int code  = jsonRoot.get("code").getAsInt();
     
        if (code == 0) {

			  System.out.println("设备查询成功");
			   String datas=  jsonRoot.get("data").getAsString();
 
				// Each pair of hex digits becomes one byte, so "0103" becomes 0x01, 0x03; an odd
				// final digit is dropped.
				ret=new byte[datas.length()/2];
				for(int i=0;i<datas.length()/2;i++){
					ret[i]=(byte) Integer.parseInt( datas.substring(i*2, i*2+2) ,16);
				}
				
			   //判断数据的正确性 
			   int crc=MyApplication.Modbus_CRC16(ret,ret.length-2);
			   // The received CRC is read low byte first from the last two bytes and compared with
			   // a CRC computed over all bytes before them.
			   int crc_yes= ((ret[ret.length-1]&0xff)<<8)|(ret[ret.length-2]&0xff);
					// A shorter reply, such as a Modbus exception reply, counts as a failed read.
					if( crc==crc_yes && ret.length > 46){
						System.out.println("校验正确");		
					 
						try{
							// Copies exactly the 44 data bytes; cache byte 3+2r is the high byte
							// of register r and 4+2r its low byte.
							for (int i=3;i<=46;i++){
						  MyApplication.ret[i] = ret[i];
     
							}
						} catch (Exception e) {
							e.printStackTrace();
							  
						} 
						// These steps match initData, rebuilding the fields from the newly copied
						// cache.
						lockState =(byte)(MyApplication.ret[3]&0x0F);			
						lock = (byte)(MyApplication.ret[3]>>4);	
						dif = MyApplication.ret[9];			 
						adj    = (byte)(MyApplication.ret[10]/10);		 
						power = (byte)(MyApplication.ret[4]&0x01);
						sh1 = MyApplication.ret[11];			 
						sl1 = MyApplication.ret[12];			 
						sh2 = MyApplication.ret[13];			 
						sl2 = MyApplication.ret[14];			 
						fanMode = MyApplication.ret[15];			 
						freMode = MyApplication.ret[16];	
						
						handlerRefreshProcess.sendEmptyMessage(0);//关闭进度条
						// initView touches views, so it is posted to the UI thread; the flags are
						// set again so the redraw writes nothing back.
						AdvanceSettingAC.this.runOnUiThread(() -> {
							isInitDif = true;
							isInitFan = true;
							isInitLoc = true;
							isInitFre = true;
							initView();//更新UI
							});
						 
					}else{
						 // A reply with a bad CRC or one that is too short hides the progress bar
						 // and shows a failure dialog on the UI thread.
						 handlerRefreshProcess.sendEmptyMessage(0);  
						  System.out.println("设备查询失败");
						  AdvanceSettingAC.this.runOnUiThread(() -> {
				                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.advance_setting_query_fail));
				                builder.setPositiveButton(getString(R.string.advance_setting_ok),null);    //设置按钮，并设置按钮事件                      
				                builder.create().show();    //创建一个dialog并且显示它
							});
					}
				  			
			} else {
				  handlerRefreshProcess.sendEmptyMessage(0); 
				   System.out.println("设备查询失败");
				   AdvanceSettingAC.this.runOnUiThread(() -> {
		                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.advance_setting_query_fail));
		                builder.setPositiveButton(getString(R.string.advance_setting_ok), null);    //设置按钮，并设置按钮事件   
		                builder.create().show();    //创建一个dialog并且显示它
					});
			}
		}catch(Exception e){
			 // Any exception, such as a parse error or a missing key, only hides the progress bar,
			 // and no dialog is shown.
			 handlerRefreshProcess.sendEmptyMessage(0);
			 
		}
	}
	//写键盘锁定
	private void writeLock(){
		//参数设定模式
		int retry = MyApplication.MODBUS_RETRY_COUNT;
		// Tries up to MODBUS_RETRY_COUNT times; each attempt that does not return sleeps
		// MODBUS_RETRY_SLEEP before the next, including after the last one.
		while (retry > 0) {
			retry--;
		try{
			//2.发送参数设定帧
			  byte temp[]=new byte[19];
		       temp[0]=0x01;
		       // Modbus function 0x06 writes one register, here register 0x0000, which maps to
		       // cache bytes 3 and 4.
		       temp[1]=0x06;
		       temp[2]=0x00;
		       temp[3]=0x00;
		   	   temp[4]=lockState;//开机锁定方式
			   // The high byte packs lockState and lock just as setData does, and the low byte
			   // resends the stored power bit.
			   temp[4] |=(lock << 4); //键盘锁使能
		       temp[5]=power;//开关机状态
		       // The Modbus CRC goes low byte first, computed over the six bytes before it.
		       temp[6]= (byte)(MyApplication.Modbus_CRC16(temp, 6)&0xff);
		       temp[7]= (byte)(MyApplication.Modbus_CRC16(temp, 6)>>8&0xff);
		     //转换为十六进制字符串
		       String tem="";
				// Each byte becomes two lower-case hex digits, with 0x06 written as "06" and 0xC4
				// as "c4".
				for(int i=0;i<8;i++){
					 String tem1=Integer.toHexString( temp[i]&0xff);
					 if(tem1.length()==1){
						 tem+="0";
					 }
					 tem+=tem1;		 			
				}
				System.out.println(tem);
		       
		       	JsonObject jsonRequest = new JsonObject();
				JsonObject jsonData = new JsonObject();
				jsonRequest.addProperty(api_id, 9000);
				jsonRequest.addProperty(command, "passthrough");
				jsonRequest.addProperty("mac", selectDeviceMac);
				jsonRequest.addProperty("format", "string");
				jsonRequest.addProperty("data",tem );

				String baseCode = jsonRequest.toString();
				String json = mBlNetwork.requestDispatch(baseCode);
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonRoot = jsonParser.parse(json).getAsJsonObject();
				System.out.println(jsonRoot.toString());
				int code = jsonRoot.get("code").getAsInt();  			
	     
		      // A nonzero code counts as a failed attempt; the reply data is checked only when the
		      // code is 0.
		      if (code == 0) {
		 			
					 System.out.println("参数写入成功");
					 //校验发送结果正确性   	                         
						   String datas=  jsonRoot.get("data").getAsString();
			 
							ret=new byte[datas.length()/2];
							for(int i=0;i<datas.length()/2;i++){
								ret[i]=(byte) Integer.parseInt( datas.substring(i*2, i*2+2) ,16);
							}
							
						   //判断数据的正确性 
						   int crc=MyApplication.Modbus_CRC16(ret,ret.length-2);
						   int crc_yes= ((ret[ret.length-1]&0xff)<<8)|(ret[ret.length-2]&0xff);
								// Only a matching CRC updates cache byte 3; the fields already
								// hold the new lockState.
								if( crc==crc_yes){
									System.out.println("校验正确");
									MyApplication.ret[3] = (byte)(lockState | (lock << 4));
									return ;
								}else{
									System.out.println("参数写入失败");
									// Only the last attempt restores the fields and spinner from
									// the cache and shows the failure toast.
									if(retry==0){
										AdvanceSettingAC.this.runOnUiThread(new Runnable() {
											  @Override
												public void run() {
												  isInitLoc = true;
												  initData();
												initView();
												 											
											  }
											}); 
										 myHandler.sendEmptyMessage(setFail);
									}
									
								}
					 				
				} else {
					 System.out.println("参数写入失败");
					 if(retry==0){
							AdvanceSettingAC.this.runOnUiThread(new Runnable() {
								  @Override
									public void run() {
									  isInitLoc = true;
									initData();
									initView();
								
								  }
								}); 
							myHandler.sendEmptyMessage(setFail);
							}
				}	
			   
		   	}catch(Exception e){
		   		// Exceptions count as failed attempts, with the same restore on the last one.
		   		if(retry==0){
					AdvanceSettingAC.this.runOnUiThread(new Runnable() {
						  @Override
							public void run() {
							  isInitLoc = true;
							initData();
							initView();
						
						  }
						}); 
				  myHandler.sendEmptyMessage(setFail);
		   		}
		   		
		   	 }		     	
		
		// Runs on the worker thread, so this pause does not block the UI.
		try {Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);} catch (InterruptedException e) {}		
		     } 
	
	}
	/** Starts writeAdvanceData on a worker thread, as its network calls and retry sleeps block. */
	private void writeAdvanceDataInBackground() {
		// Each call starts a new thread, so writes started in quick succession may overlap.
		new Thread(){
			public void run() {
				writeAdvanceData();
			};
		}.start();
	}

		//写入高级设置参数
	private void writeAdvanceData() {
		  // The write is sent only if each upper value is strictly greater than its lower one;
		  // otherwise a dialog explains the error and nothing is sent.
		  if(sh1>sl1&&sh2>sl2){//判断逻辑关系
		//参数设定模式
				int retry = MyApplication.MODBUS_RETRY_COUNT;
				while (retry > 0) {
					retry--;
				try{
					//2.发送参数设定帧
					  byte temp[]=new byte[19];
				       temp[0]=0x01;
				       // Modbus function 0x10 writes multiple registers: four registers from
				       // 0x0003, eight data bytes, matching cache bytes 9 to 16 that setData
				       // updates.
				       temp[1]=0x10;
				       temp[2]=0x00;
				       temp[3]=0x03;//起始寄存器地址
				   	   temp[4]=0x00;//寄存器数量
				   	   temp[5]=0x04;//寄存器数量
				   	   temp[6]=0x08;//字节数
				   	   // For an ArrayAdapter the item id equals the position, so these bytes match
				   	   // the index chosen in the spinner.
				   	   temp[7]=(byte) spinner_dif.getSelectedItemId();//分层设置
				   	   // adj is sent times ten, so 3 goes on the wire as 30, the scale initData
				   	   // divides out.
				   	   temp[8]=(byte)(adj*10) ;
				   	   temp[9]=sh1;//上温区1开机温度
				   	   temp[10]=sl1;//下温区1开停温度
				   	   temp[11]=sh2;//上温区2开机温度
				   	   temp[12]=sl2;//下温区2开停温度
				   	   temp[13]=(byte)spinner_fanMode.getSelectedItemId();//回风模式
				   	   temp[14]=(byte) spinner_freMode.getSelectedItemId();//辅热模式	
				       // CRC over the fifteen header and data bytes, low byte first.
				       temp[15]= (byte)(MyApplication.Modbus_CRC16(temp, 15)&0xff);
				       temp[16]= (byte)(MyApplication.Modbus_CRC16(temp, 15)>>8&0xff);
				     //转换为十六进制字符串
				       String tem="";
						// Sends the 17 bytes of header, data and CRC; the last two slots of the
						// array stay unused.
						for(int i=0;i<17;i++){
							 String tem1=Integer.toHexString( temp[i]&0xff);
							 if(tem1.length()==1){
								 tem+="0";
							 }
							 tem+=tem1;		 			
						}
						System.out.println(tem);
				       
				       	JsonObject jsonRequest = new JsonObject();
						JsonObject jsonData = new JsonObject();
						jsonRequest.addProperty(api_id, 9000);
						jsonRequest.addProperty(command, "passthrough");
						jsonRequest.addProperty("mac", selectDeviceMac);
						jsonRequest.addProperty("format", "string");
						jsonRequest.addProperty("data",tem );

						String baseCode = jsonRequest.toString();
						String json = mBlNetwork.requestDispatch(baseCode);
						JsonParser jsonParser = new JsonParser();
						JsonObject jsonRoot = jsonParser.parse(json).getAsJsonObject();
						System.out.println(jsonRoot.toString());
						int code = jsonRoot.get("code").getAsInt();  			
			     
				      if (code == 0) {
				 			
							 System.out.println("参数写入成功");
							 //校验发送结果正确性   	                         
								   String datas=  jsonRoot.get("data").getAsString();
					 
									ret=new byte[datas.length()/2];
									for(int i=0;i<datas.length()/2;i++){
										ret[i]=(byte) Integer.parseInt( datas.substring(i*2, i*2+2) ,16);
									}
									
								   //判断数据的正确性 
								   int crc=MyApplication.Modbus_CRC16(ret,ret.length-2);
								   int crc_yes= ((ret[ret.length-1]&0xff)<<8)|(ret[ret.length-2]&0xff);
										if( crc==crc_yes){
											System.out.println("校验正确");											 	
											// The cache is updated only after a matching CRC, so
											// it keeps holding the values last confirmed by the
											// device.
											setData();
											return ;
										}else{
											System.out.println("参数写入失败");
											// After the last failure, initData reloads every field
											// from the cache, undoing the unconfirmed edit before
											// initView redraws the screen.
											if(retry==0){
												AdvanceSettingAC.this.runOnUiThread(new Runnable() {
													  @Override
														public void run() {

														  myHandler.sendEmptyMessage(setFail);
														initData();
														initView();
														 											
													  }
													}); 
												 
											}
											
										}							 				
						} else {
							 
							 	// A nonzero code also counts as a failed attempt, handled the same
							 	// way.
							 	if(retry==0){
									AdvanceSettingAC.this.runOnUiThread(new Runnable() {
										  @Override
											public void run() {

											  myHandler.sendEmptyMessage(setFail);
											initData();
											initView();
										
										  }
										}); 
								 	}							 
						}			   
				   	}catch(Exception e){
				   		if(retry==0){
							AdvanceSettingAC.this.runOnUiThread(new Runnable() {
								  @Override
									public void run() {
									
									  myHandler.sendEmptyMessage(setFail);
									initData();
									initView();
								
								  }
								}); 
				   		 
				   		}
						
				   	 }		     	
				
				// Same pause between attempts as in writeLock.
				try {Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);} catch (InterruptedException e) {}
				     } 
	
		 }else{
			 // This branch runs on a worker thread, so the dialog is built on the UI thread; the
			 // fields keep the rejected values while the screen still shows them.
			 AdvanceSettingAC.this.runOnUiThread(() -> {
			 AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.advance_setting_parameter_error));
		        builder.setMessage(getString(R.string.advance_setting_message)); 
		        builder.setPositiveButton(getString(R.string.advance_setting_ok),new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
 				
					}
				});    //设置按钮，并设置按钮事件	                        
		        builder.create().show();    //创建一个dialog并且显示它
			 
			 });
		 }
		      	
 		
	}
	 /**
     * 设置View的Listener
     */
    private void setListener() {
		//返回按钮监听器
    	mReturnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			
			}
		});
    	//刷新按钮监听器
    	mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// refresh blocks on the network, so it runs off the main thread.
				new Thread(){
					 public void run() {
						 refresh();
						
					 };
				 }.start();	
			}
		});
     
    	//分层设置监听器
    	spinner_dif.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				 if (isInitDif) {
			            isInitDif = false;
			            return;
			        }
					dif = (byte)position;
					// dif is set first, but writeAdvanceData sends the spinner's selected id; both
					// give the same index.
					writeAdvanceDataInBackground();
					
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		
		//回风模式监听器
    	spinner_fanMode.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				 if (isInitFan) {
			            isInitFan = false;
			            return;
			        }
				fanMode = (byte)position;
				writeAdvanceDataInBackground();
				
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		
		 //辅热模式监听器
    	spinner_freMode.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				 if (isInitFre) {
			            isInitFre = false;
			            return;
			        }
				freMode = (byte)position;
				
				writeAdvanceDataInBackground();
				 
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		
		  //键盘锁定方式监听器
    	spinner_lockState.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				 if (isInitLoc) {
			            isInitLoc = false;
			            return;
			        }
					lockState = (byte)position;
					// Lock changes use the single-register write rather than the block write used
					// by the other spinners.
					new Thread(){
						 public void run() {
							 writeLock();
						 };
					 }.start();
					
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	
    	//各区数据点击监听
    	txt_sh1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // txt_no and set_temps must be set before setting_temp, which reads both.
				 txt_no = 0;  
				 // Looks up the same row view that was tapped, so the OK button updates this
				 // label.
				 txt_set_temp =  (TextView) findViewById(R.id.txt_sh1);
				 set_temps = getString(R.string.advance_setting_sh1_text);
				 setting_temp();
			}
		});  
    	txt_sl1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 txt_no = 1;  
				 txt_set_temp =  (TextView) findViewById(R.id.txt_sl1);
				 set_temps = getString(R.string.advance_setting_sl1_text);
				 setting_temp();
			}
		});  
    	txt_sh2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 txt_no = 2;  
				 txt_set_temp =  (TextView) findViewById(R.id.txt_sh2);
				 set_temps = getString(R.string.advance_setting_sh2_text);
				 setting_temp();
			}
		});  
    	txt_sl2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 txt_no = 3;  
				 txt_set_temp =  (TextView) findViewById(R.id.txt_sl2);
				 set_temps = getString(R.string.advance_setting_sl2_text);
				 setting_temp();
			}
		});  
    	txt_adj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 txt_no = 4;
				 txt_set_temp =  (TextView) findViewById(R.id.txt_adj);
				 set_temps = getString(R.string.advance_setting_adj_text);
				 setting_temp();
			}
		});  
	}
 
    
  //刷新进度条的显示与隐藏
 	private Handler handlerRefreshProcess = new Handler(Looper.getMainLooper()) {
 		@Override  
         public void handleMessage(Message msg) { 
 			super.handleMessage(msg);
 			//msg.what 对应sendEmptyMessage()方法参数
 			//判断msg选择要执行的代码
 			switch(msg.what){
 			case 0:
 				progressbar.setVisibility(View.GONE);
 				mRefreshButton .setVisibility(View.VISIBLE);
 				break; 
 				
 			case 1:
 				progressbar.setVisibility(View.VISIBLE);
 				mRefreshButton .setVisibility(View.GONE);
 				break;  
 				
 			}
 			
 		}
 	};
 	/**
 	 * The message code used with myHandler for a write that failed after all retries.
 	 */
 	public static final int setFail = 0;
 	private Context mContext = this;
 	
 	/**
 	 * Built on the main looper so worker threads can post the failure toast.
 	 */
 	Handler myHandler = new Handler(Looper.getMainLooper()) {
     	@Override  
         public void handleMessage(Message msg) {   
 			switch(msg.what){
 			 
 			case setFail:	
 				Toast.makeText(mContext, AdvanceSettingAC.this.getResources().getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();	
 				 break;
 			}
				}
			};
    
	 
}
