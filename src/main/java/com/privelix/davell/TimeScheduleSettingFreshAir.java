/*
 * Lets the user edit a device's loop mode, loop switch and eight timers (four workday, four
 * weekend), then writes them to the device as Modbus frames sent through BLNetwork passthrough
 * requests. Values start from the shared register cache MyApplication.ret and are held in static
 * fields while the screen is open. initView draws those fields on screen. Refresh reads every
 * register back and reloads the fields. Synchronize, run by the finish button and the back key,
 * writes the eight timers and, only if that write is confirmed, calls writeLoop for the mode and
 * enable, finishing the activity when both succeed. Per-timer enable flags are kept through
 * TimeScheduleFreshAir and travel as bit 7 of each hour byte.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeScheduleFreshAir;

public class TimeScheduleSettingFreshAir extends Activity 
{
	private RelativeLayout mFinish;
	private RelativeLayout mRefresh;
	
	AlertDialog.Builder builder;

	private static final String COLON = ":";
	private Spinner spinner;
	/**
	 * Spinner labels filled in onCreate. The selected position, not the label, is the loop mode
	 * that writeLoop sends, and onItemSelected compares labels against entries 0 to 3.
	 */
	private String[] loop_mode;
	
	/**
	 * Static, so these values are shared by every instance of this activity and are reloaded from
	 * the cache by onCreate and Refresh. loopMode is a spinner position read from cache byte 17.
	 * loopEnable is cache byte 18 and is set to 1 or 0 by the switch toggle.
	 */
	private static  int	loopMode= 0;
	private static  int	loopEnable= 0;
	
	/**
	 * Hour and minute of timer 1 for each day type. Hours keep only the low five bits of the
	 * device hour byte (0 to 31), because bit 7 of that byte is the enable flag, which is tracked
	 * through TimeScheduleFreshAir instead. Minutes hold the whole minute byte.
	 */
	private static  int	weekendTimerHour1= 0;
	private static  int	weekendTimerMinute1= 0;
	private static  int	workdayTimerHour1= 0;
	private static  int	workdayTimerMinute1= 0;
	private static  int workdayTimer1Enable = 0;
	private static  int weekendTimer1Enable = 0;
	
	private static  int workdayTimerHour2= 0;
	private static  int workdayTimerMinute2= 0;
	private static  int weekendTimerHour2= 0;
	private static  int weekendTimerMinute2= 0;
	private static  int workdayTimer2Enable = 0;
	private static  int weekendTimer2Enable = 0;

	private static  int workdayTimerHour3= 0;
	private static  int workdayTimerMinute3= 0;
	private static  int weekendTimerHour3= 0;
	private static  int weekendTimerMinute3= 0;
	private static  int workdayTimer3Enable = 0;
	private static  int weekendTimer3Enable = 0;

	private static  int workdayTimerHour4= 0;
	private static  int workdayTimerMinute4= 0;
	private static  int weekendTimerHour4= 0;
	private static  int weekendTimerMinute4= 0;
	private static  int workdayTimer4Enable = 0;
	private static  int weekendTimer4Enable = 0;

	
	/**
	 * Time labels in slot order. Labels 1 to 4 show workday timers 1 to 4 and labels 5 to 8 show
	 * weekend timers 1 to 4, matching flags open1 to open8.
	 */
	private TextView txt_timer1;
	private TextView txt_timer2;
	private TextView txt_timer3;
	private TextView txt_timer4;
	private TextView txt_timer5;
	private TextView txt_timer6;
	private TextView txt_timer7;
	private TextView txt_timer8;
	
	
	/**
	 * mTogBtn_switch drives loopEnable. The other eight are bound to flags open1 to open8 in the
	 * order listed, so mTogBtn_workdayEntry1 is slot 1 and mTogBtn_weekendOutOf2 is slot 8.
	 */
	ToggleButton mTogBtn_switch;
	ToggleButton mTogBtn_workdayEntry1;
	ToggleButton mTogBtn_workdayOutOf1;
	ToggleButton mTogBtn_workdayEntry2;
	ToggleButton mTogBtn_workdayOutOf2;
	ToggleButton mTogBtn_weekendEntry1;
	ToggleButton mTogBtn_weekendOutOf1;
	ToggleButton mTogBtn_weekendEntry2;
	ToggleButton mTogBtn_weekendOutOf2;
	
	int txt_no;
	String set_temps;
	int  set_temp;
	/**
	 * Label that the open time picker writes into. Each label's click handler sets this before
	 * showing its dialog, because the callback runs later.
	 */
	TextView txt_timer;
	
	/**
	 * MAC of the target device, copied from MyApplication in onCreate. Every request in this class
	 * carries it under the key mac.
	 */
	static String selectDeviceMac;
	private BLNetwork mBlNetwork;
	/**
	 * JSON keys for the BLNetwork request and reply. A reply whose code is 0 counts as delivered,
	 * and its CRC is then checked separately.
	 */
	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";
	
	private Context context = this;
	/**
	 * Bytes of the latest decoded reply. Refresh, writeLoop and Synchronize each replace it, and
	 * it is separate from the shared cache MyApplication.ret.
	 */
	private byte [] ret;
	/**
	 * Builds the screen from the shared register cache. MyApplication.ret must already be at least
	 * 39 bytes long, because index 38 is read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// When the system recreates this activity with saved state, the whole process is killed
		// instead of restoring from the bundle.
		if (savedInstanceState != null)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_schedule_setting_fresh_air);
		
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac =  MyApplication.selectDeviceMac;
		
		// Cache layout: a register reply carries its data from byte 3, two bytes per register.
		// Register 7 therefore sits at bytes 17 and 18, and registers 10 to 17 sit at bytes 23 to
		// 38, the same registers that writeLoop and Synchronize write.
		loopMode =  MyApplication.ret[17];
		loopEnable =  MyApplication.ret[18];
		System.out.println("=====loopMode=====" + loopMode);
		System.out.println("=====loopEnable=====" + loopEnable);
		
		// Masking with 0x1F drops the enable bit from the hour byte; for example, byte 0x8E gives
		// hour 14.
		workdayTimerHour1 =  MyApplication.ret[23]&0x1F;
		// Minutes are taken whole, with no mask.
		workdayTimerMinute1  =  MyApplication.ret[24];
		workdayTimerHour2 =  MyApplication.ret[25]&0x1F;
		workdayTimerMinute2  =  MyApplication.ret[26];
		workdayTimerHour3 =  MyApplication.ret[27]&0x1F;
		workdayTimerMinute3  =  MyApplication.ret[28];
		workdayTimerHour4 =  MyApplication.ret[29]&0x1F;
		workdayTimerMinute4  =  MyApplication.ret[30];
		
		weekendTimerHour1 =  MyApplication.ret[31]&0x1F;
		weekendTimerMinute1  =  MyApplication.ret[32];
		weekendTimerHour2 =  MyApplication.ret[33]&0x1F;
		weekendTimerMinute2  =  MyApplication.ret[34];
		weekendTimerHour3 =  MyApplication.ret[35]&0x1F;
		weekendTimerMinute3  =  MyApplication.ret[36];
		weekendTimerHour4 =  MyApplication.ret[37]&0x1F;
		weekendTimerMinute4  =  MyApplication.ret[38];
		
		workdayTimer1Enable = workdayTimerHour1>>7;
		workdayTimer2Enable = workdayTimerHour2>>7;
		workdayTimer3Enable = workdayTimerHour3>>7;
		workdayTimer4Enable = workdayTimerHour4>>7;
		
		weekendTimer1Enable = weekendTimerHour1>>7;
		weekendTimer2Enable = weekendTimerHour2>>7;
		weekendTimer3Enable = weekendTimerHour3>>7;
		weekendTimer4Enable = weekendTimerHour4>>7;
		
		// Views are looked up first, because the adapter setup and setListener both use them.
		findView();
		
		/*****初始化下拉菜单****/
		try {
			// Four modes. The device receives the position, 0 to 3, not the text.
			loop_mode = new String[] { "当天", "12345+67", "123456+7", "1234567" }; 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, loop_mode);
			if (!adapter.isEmpty()){
				adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
				spinner.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setListener();

	}

	/**
	 * Redraws from the static fields on every resume. This first happens after setListener has
	 * run, so each setChecked in initView that changes a toggle fires its listener, which writes
	 * the same flag back and, for the switch, sets loopEnable from isOn_switch.
	 */
	@Override
	protected void onResume() 
	{
		initView();
		super.onResume();
	}

	/**
	 * Back does not simply leave. It runs Synchronize and consumes the key, so the activity closes
	 * only when both writes are confirmed. Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			Synchronize();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Binds the view fields. It must run before initView, setListener and the spinner setup, which
	 * all dereference them.
	 */
	private void findView() 
	{	
		mFinish = (RelativeLayout)findViewById(R.id.finish);
		mRefresh = (RelativeLayout)findViewById(R.id.refresh);
		spinner = (Spinner) findViewById(R.id.spinner1);
		
		txt_timer1 =  (TextView) findViewById(R.id.txt_timer1);
		txt_timer2 =  (TextView) findViewById(R.id.txt_timer2);		
		txt_timer3 =  (TextView) findViewById(R.id.txt_timer3);
		txt_timer4 =  (TextView) findViewById(R.id.txt_timer4);	
		txt_timer5 =  (TextView) findViewById(R.id.txt_timer5);
		txt_timer6 =  (TextView) findViewById(R.id.txt_timer6);
		txt_timer7 =  (TextView) findViewById(R.id.txt_timer7);
		txt_timer8 =  (TextView) findViewById(R.id.txt_timer8);
		
		mTogBtn_switch = (ToggleButton) findViewById(R.id.mTogBtn_switch);
		mTogBtn_workdayEntry1 = (ToggleButton) findViewById(R.id.mTogBtn1);
		mTogBtn_workdayOutOf1 = (ToggleButton) findViewById(R.id.mTogBtn2);
		mTogBtn_workdayEntry2 = (ToggleButton) findViewById(R.id.mTogBtn3);
		mTogBtn_workdayOutOf2 = (ToggleButton) findViewById(R.id.mTogBtn4);
		mTogBtn_weekendEntry1 = (ToggleButton) findViewById(R.id.mTogBtn5);
		mTogBtn_weekendOutOf1 = (ToggleButton) findViewById(R.id.mTogBtn6);
		mTogBtn_weekendEntry2 = (ToggleButton) findViewById(R.id.mTogBtn7);
		mTogBtn_weekendOutOf2 = (ToggleButton) findViewById(R.id.mTogBtn8);
	}
	
	/**
	 * Shows the current field values without any device traffic. It sets the spinner position from
	 * loopMode, builds eight labels as hour, colon and two-digit minute, and sets the toggles from
	 * the TimeScheduleFreshAir flags. For example, hour 7 and minute 5 give 7:05; hours are not
	 * padded.
	 */
	private void initView() 
	{
		try{
			// The selection call is wrapped so that an exception from it only prints a stack trace
			// and the rest of the view is still drawn.
			spinner.setSelection(loopMode);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if(TimeScheduleFreshAir.isOn_switch){
			TimeScheduleFreshAir.setSwitch(true);
		}else{
			TimeScheduleFreshAir.setSwitch(false);
		}
		String timePointHour = new String();
		String timePointMinute = new String();

        timePointMinute = Integer.toString(workdayTimerMinute1);
        
		// Single-digit minutes get a leading zero, so 9 is shown as 09.
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		// The 0xFF mask keeps only the low byte of the hour. Hours read through the 0x1F mask or
		// chosen in the picker already fit within it.
		if(TimeScheduleFreshAir.isOn_open1){
			workdayTimerHour1 = 0x0000FF & workdayTimerHour1;
			TimeScheduleFreshAir.setOpen1(true);
		}else{
			TimeScheduleFreshAir.setOpen1(false);
		}
		
        timePointHour = Integer.toString(workdayTimerHour1);
		String 	timePoint1 = timePointHour + COLON + timePointMinute;
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(workdayTimerMinute2);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		if(TimeScheduleFreshAir.isOn_open2){
			workdayTimerHour2 = 0x0000FF & workdayTimerHour2;
			TimeScheduleFreshAir.setOpen2(true);
		}else{
			TimeScheduleFreshAir.setOpen2(false);
		}

		timePointHour = Integer.toString(workdayTimerHour2);
		String 	timePoint2 = timePointHour +COLON + timePointMinute;	
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(workdayTimerMinute3);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		if(TimeScheduleFreshAir.isOn_open3){
			workdayTimerHour3 = 0x0000FF & workdayTimerHour3;
			TimeScheduleFreshAir.setOpen3(true);
		}else{
			TimeScheduleFreshAir.setOpen3(false);
		}
		timePointHour = Integer.toString(workdayTimerHour3);
		String 	timePoint3 = timePointHour + COLON + timePointMinute;	
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(workdayTimerMinute4);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		if(TimeScheduleFreshAir.isOn_open4){
			workdayTimerHour4 = 0x0000FF & workdayTimerHour4;
			TimeScheduleFreshAir.setOpen4(true);
		}else{
			TimeScheduleFreshAir.setOpen4(false);
		}
		timePointHour = Integer.toString(workdayTimerHour4);
		String 	timePoint4 = timePointHour + COLON + timePointMinute;	
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(weekendTimerMinute1);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;

		if(TimeScheduleFreshAir.isOn_open5){
			weekendTimerHour1 = 0x0000FF & weekendTimerHour1;
			TimeScheduleFreshAir.setOpen5(true);
		}else{
			TimeScheduleFreshAir.setOpen5(false);
		}
		
		timePointHour = Integer.toString(weekendTimerHour1);
		String 	timePoint5 = timePointHour + COLON + timePointMinute;
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(weekendTimerMinute2);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		if(TimeScheduleFreshAir.isOn_open6){
			weekendTimerHour2 = 0x0000FF & weekendTimerHour2;
			TimeScheduleFreshAir.setOpen6(true);
		}else{
			TimeScheduleFreshAir.setOpen6(false);
		}
		timePointHour = Integer.toString(weekendTimerHour2);
		String 	timePoint6 = timePointHour + COLON + timePointMinute;
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(weekendTimerMinute3);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		if(TimeScheduleFreshAir.isOn_open7){
			weekendTimerHour3 = 0x0000FF & weekendTimerHour3;
			TimeScheduleFreshAir.setOpen7(true);
		}else{
			TimeScheduleFreshAir.setOpen7(false);
		}
		timePointHour = Integer.toString(weekendTimerHour3);
		String 	timePoint7 = timePointHour + COLON + timePointMinute;	
		
		timePointHour = new String();
		timePointMinute = new String();
		timePointMinute = Integer.toString(weekendTimerMinute4);
		if(timePointMinute.length() == 1)
			timePointMinute = "0" + timePointMinute;
		
		if(TimeScheduleFreshAir.isOn_open8){
			weekendTimerHour4 = 0x0000FF & weekendTimerHour4;
			TimeScheduleFreshAir.setOpen8(true);
		}else{
			TimeScheduleFreshAir.setOpen8(false);
		}
		timePointHour = Integer.toString(weekendTimerHour4);
		String 	timePoint8 = timePointHour + COLON + timePointMinute;	
				
		// Labels 1 to 4 show workday values and labels 5 to 8 show weekend values, in the same
		// slot order as the frame built by Synchronize.
		txt_timer1.setText(timePoint1);
		txt_timer2.setText(timePoint2);
		txt_timer3.setText(timePoint3);
		txt_timer4.setText(timePoint4);
		
		txt_timer5.setText(timePoint5);
		txt_timer6.setText(timePoint6);
		txt_timer7.setText(timePoint7);
		txt_timer8.setText(timePoint8);
		
		// These calls come after the texts are set. Each fires its toggle listener only where the
		// checked state actually changes.
		mTogBtn_switch.setChecked(TimeScheduleFreshAir.isOn_switch);
		mTogBtn_workdayEntry1.setChecked(TimeScheduleFreshAir.isOn_open1);
		mTogBtn_workdayOutOf1.setChecked(TimeScheduleFreshAir.isOn_open2);
		mTogBtn_workdayEntry2.setChecked(TimeScheduleFreshAir.isOn_open3);
		mTogBtn_workdayOutOf2.setChecked(TimeScheduleFreshAir.isOn_open4);
		mTogBtn_weekendEntry1.setChecked(TimeScheduleFreshAir.isOn_open5);
		mTogBtn_weekendOutOf1.setChecked(TimeScheduleFreshAir.isOn_open6);
		mTogBtn_weekendEntry2.setChecked(TimeScheduleFreshAir.isOn_open7);
		mTogBtn_weekendOutOf2.setChecked(TimeScheduleFreshAir.isOn_open8);
		
		System.out.println("time refresh");
	}
	//刷新
	private void Refresh()
	{
		// Sends a fixed read frame. When the reply has code 0 and a matching CRC, it copies the
		// reply into the cache, reloads every field and flag, and redraws; otherwise it shows the
		// query-failed dialog. requestDispatch is called directly here, and its returned string is
		// parsed as the reply.
		JsonObject json = new JsonObject();
		JsonObject data = new JsonObject();
		// api_id 9000 with command passthrough forwards the data string to the device as hex. The
		// reply's data field is read back as hex below.
		json.addProperty(api_id, 9000);
		json.addProperty(command, "passthrough");
		json.addProperty("mac", selectDeviceMac);
		json.addProperty("format", "string");
		// Fixed request frame with its CRC already appended.
		json.addProperty("data", "01030000001705c4");			
		String sendStr = json.toString();
		String receiveStr = mBlNetwork.requestDispatch(sendStr);
		JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(receiveStr);
        JsonObject receiveJson = el.getAsJsonObject();
        if (receiveJson.get(CODE).getAsInt() == 0) 
        {
        	System.out.println("设备查询成功");
        	String dataValue = receiveJson.get("data").getAsString();
    		// Two hex characters make each byte: "0A" gives 10, and "C4" gives the signed byte
    		// -60.
    		ret = new byte[dataValue.length()/2];
    		for(int i=0;i<dataValue.length()/2;i++)
    		{
    			ret[i]=(byte) Integer.parseInt(dataValue.substring(i*2, i*2+2), 16);
    		}
    		
    		// The frame CRC is in the last two bytes, low byte first, and is computed over all
    		// bytes before them. For example, trailing bytes 0x34 0x12 are compared against
    		// 0x1234.
    		if((MyApplication.Modbus_CRC16(ret,ret.length-2)) == (((ret[ret.length-1]<<8)&0xFF00)|(ret[ret.length-2]&0x00FF)))    			
    		{
    			 System.out.println("校验正确");
    			 // On a good reply the registers go into the shared cache, the fields are reloaded
    			 // from it and the view is redrawn.
    			 System.arraycopy(ret, 3, MyApplication.ret, 3, Math.min(44, ret.length - 5));
    			 // The copy above skips three header bytes and two CRC bytes. A 51-byte reply
    			 // gives 46, capped at 44, filling cache bytes 3 to 46; a 30-byte reply fills
    			 // bytes 3 to 27 and leaves the rest of the cache as it was.
    			 loopMode =  MyApplication.ret[17];
    			 loopEnable =  MyApplication.ret[18];

    			 // Hours and minutes are reloaded the same way as in onCreate, dropping the enable
    			 // bit from each hour.
    			 workdayTimerHour1 =  MyApplication.ret[23]&0x1F;
    			 workdayTimerMinute1	= MyApplication.ret[24];
    			 workdayTimerHour2 =  MyApplication.ret[25]&0x1F;
    			 workdayTimerMinute2	= MyApplication.ret[26];
    			 workdayTimerHour3 =  MyApplication.ret[27]&0x1F;
    			 workdayTimerMinute3	= MyApplication.ret[28];
    			 workdayTimerHour4 =  MyApplication.ret[29]&0x1F;
    			 workdayTimerMinute4	= MyApplication.ret[30];
    			 weekendTimerHour1 =  MyApplication.ret[31]&0x1F;
    			 weekendTimerMinute1	= MyApplication.ret[32];
    			 weekendTimerHour2 =  MyApplication.ret[33]&0x1F;
    			 weekendTimerMinute2	= MyApplication.ret[34];
    			 weekendTimerHour3 =  MyApplication.ret[35]&0x1F;
    			 weekendTimerMinute3	= MyApplication.ret[36];
    			 weekendTimerHour4 =  MyApplication.ret[37]&0x1F;
    			 weekendTimerMinute4	= MyApplication.ret[38];
    			 
    			 workdayTimer1Enable = workdayTimerHour1>>7;
		 		 workdayTimer2Enable = workdayTimerHour2>>7;
		 		 workdayTimer3Enable = workdayTimerHour3>>7;
		 		 workdayTimer4Enable = workdayTimerHour4>>7;
		 		 
		 		 weekendTimer1Enable = weekendTimerHour1>>7;
		 		 weekendTimer2Enable = weekendTimerHour2>>7;
		 		 weekendTimer3Enable = weekendTimerHour3>>7;
		 		 weekendTimer4Enable = weekendTimerHour4>>7;
    			 // The toggles show these flags, so they are taken from the fresh loop enable and
    			 // hour bits too, as the control screen takes them.
    			 TimeScheduleFreshAir.setSwitch(loopEnable == 1);
    			 TimeScheduleFreshAir.setOpen1((MyApplication.ret[23] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen2((MyApplication.ret[25] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen3((MyApplication.ret[27] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen4((MyApplication.ret[29] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen5((MyApplication.ret[31] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen6((MyApplication.ret[33] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen7((MyApplication.ret[35] & 0x80) != 0);
    			 TimeScheduleFreshAir.setOpen8((MyApplication.ret[37] & 0x80) != 0);
    			 // initView runs after the flags are set, so the toggles and labels reflect the
    			 // reply just read.
    			 initView();
				 return;
    		}
    		else
    		{
    			 System.out.println("设备查询失败");
    			// The dialog only informs the user. Nothing is retried, and the fields and cache
    			// keep their earlier values.
    			AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.control_device_query_fail);
				builder.setPositiveButton(this.getString(R.string.yes), null);
				builder.create().show();

    			return;
    		}
        }
        else 
        {
        	System.out.println("设备查询失败");
        	AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.control_device_query_fail);
			builder.setPositiveButton(this.getString(R.string.yes), null);
			builder.create().show();
        	return;
        }
	}
	
	/**
	 * Sends the loop mode and enable as one register write and tells whether the device confirmed
	 * it. If the reply is missing or bad, it offers a dialog whose cancel button closes the screen.
	 */
	private boolean writeLoop()
	{
		
		// Modbus write-single-register frame: device address 1, function 0x06, register 0x0007,
		// then the value with the mode in the high byte and the enable in the low byte, then the
		// CRC.
		byte[] sf = new byte[8];
		sf[0] = (byte) 0x01;
		sf[1] = (byte) 0x06;
		sf[2] = (byte) (0>>8&0x00FF);
		sf[3] = (byte) 0x07;
		// For an ArrayAdapter, getSelectedItemId returns the selected position, so the mode sent
		// is 0 to 3.
		sf[4] = (byte) (spinner.getSelectedItemId()&0x00FF);
		sf[5] = (byte) (loopEnable&0x00FF);		
		// CRC over the six bytes before it, sent low byte first as Modbus frames place it.
		sf[6] = (byte) (MyApplication.Modbus_CRC16(sf, 6)&0x00FF);
		sf[7] = (byte) (MyApplication.Modbus_CRC16(sf, 6)>>8&0x00FF);
		
		String senddataStr = "";
		// Each byte becomes two lowercase hex digits: 0x06 gives 06 and 0xC4 gives c4. The & 0xFF
		// keeps a negative byte from turning into eight hex digits.
		for(int i=0;i<8;i++)
		{
			String hex = Integer.toHexString(sf[i] & 0xFF);
			if (hex.length() == 1) 
			{
				hex = '0' + hex;
			}
			senddataStr = senddataStr + hex;
			
		}
		System.out.println(senddataStr);
		JsonObject json = new JsonObject();
		JsonObject data = new JsonObject();
		json.addProperty(api_id, 9000);
		json.addProperty(command, "passthrough");
		json.addProperty("mac", selectDeviceMac);
		json.addProperty("format", "string");
		json.addProperty("data", senddataStr);			
		String sendStr = json.toString();
		String receiveStr = mBlNetwork.requestDispatch(sendStr);
		JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(receiveStr);
        JsonObject receiveJson = el.getAsJsonObject();
        System.out.println(receiveJson.toString());
        
        // Success needs both code 0 and a matching CRC. Either failure falls through to the dialog
        // below.
        if (receiveJson.get(CODE).getAsInt() == 0) 
        {
        	System.out.println("参数写入成功");
        	String dataValue = receiveJson.get("data").getAsString();
    		ret = new byte[dataValue.length()/2];
    		for(int i=0;i<dataValue.length()/2;i++)
    		{
    			ret[i]=(byte) Integer.parseInt(dataValue.substring(i*2, i*2+2), 16);
    		}
    		
    		if((MyApplication.Modbus_CRC16(ret,ret.length-2)) == (((ret[ret.length-1]<<8)&0xFF00)|(ret[ret.length-2]&0x00FF)))
    		{
    			System.out.println("校验正确");
    			// The cache is updated from the bytes that were sent, not from the reply, so the
    			// next time this screen opens it shows what was written.
    			MyApplication.ret[17] =sf[4];
    			MyApplication.ret[18] =sf[5];
    			return true;
    		}
    	    else
    		{
    		   System.out.println("参数写入失败");
    		}
        }
        System.out.println("参数写入失败");
        // show does not block, so false is returned at once while the dialog is still visible. Its
        // positive button only dismisses the dialog; the negative button finishes the activity
        // without writing again.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(this.getString(R.string.advance_setting_retry_title));
        builder.setPositiveButton(this.getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
        		
        	}
        });
        
        builder.setNegativeButton(this.getString(R.string.advance_setting_cancel), new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		finish();
        	}
        });	
        builder.create().show();
        return false;
	}
	//同步
	private void Synchronize()
	{
		// Modbus write-multiple-registers frame of 25 bytes: address 1, function 0x10, start
		// register 0x000A, count 8 and byte count 16, then eight hour-minute pairs in slot order,
		// then a CRC over the first 23 bytes.
		byte[] sf = new byte[25];
		sf[0] = (byte) 0x01;
		sf[1] = (byte) 0x10;
		sf[2] = (byte) (0>>8&0x00FF);
		sf[3] = (byte) 0x0a;
		sf[4] = (byte) (0>>8&0x00FF);
		sf[5] = (byte) (0x08&0x00FF);
		sf[6] = (byte) (0x10&0x00FF);
		
		// Bit 7 of each hour byte carries the slot's enable flag. Picker hours stay below 24, so
		// they never reach that bit. For example, hour 23 (0x17) enabled becomes 0x97, which reads
		// back as hour 23 through & 0x1F and as enabled through & 0x80.
		if(TimeScheduleFreshAir.isOn_open1){
			sf[7] = (byte) (workdayTimerHour1|0X80);
		}else{
			sf[7] = (byte) (workdayTimerHour1);
		}
		sf[8] = (byte) (workdayTimerMinute1);
				
		if(TimeScheduleFreshAir.isOn_open2){
			sf[9] = (byte) (workdayTimerHour2|0X80);
		}else{
			sf[9] = (byte) (workdayTimerHour2);
		}
		sf[10] = (byte) (workdayTimerMinute2);
		
		if(TimeScheduleFreshAir.isOn_open3){
			sf[11] = (byte) (workdayTimerHour3|0X80);
		}else{
			sf[11] = (byte) (workdayTimerHour3);
		}
		sf[12] = (byte) (workdayTimerMinute3);
		
		if(TimeScheduleFreshAir.isOn_open4){
			sf[13] = (byte) (workdayTimerHour4|0X80);
		}else{
			sf[13] = (byte) (workdayTimerHour4);
		}
		sf[14] = (byte) (workdayTimerMinute4);
		
		// Slots 5 to 8 carry the weekend timers and are sent whatever the spinner shows, even when
		// their block is hidden.
		if(TimeScheduleFreshAir.isOn_open5){
			sf[15] = (byte) (weekendTimerHour1|0X80);
		}else{
			sf[15] = (byte) (weekendTimerHour1);
		}
		sf[16] = (byte) (weekendTimerMinute1);
		
		if(TimeScheduleFreshAir.isOn_open6){
			sf[17] = (byte) (weekendTimerHour2|0X80);
		}else{
			sf[17] = (byte) (weekendTimerHour2);
		}
		sf[18] = (byte) (weekendTimerMinute2);
		
		if(TimeScheduleFreshAir.isOn_open7){
			sf[19] = (byte) (weekendTimerHour3|0X80);
		}else{
			sf[19] = (byte) (weekendTimerHour3);
		}
		sf[20] = (byte) (weekendTimerMinute3);
		
		if(TimeScheduleFreshAir.isOn_open8){
			sf[21] = (byte) (weekendTimerHour4|0x80);
		}else{
			sf[21] = (byte) (weekendTimerHour4);
		}		
		sf[22] = (byte) (weekendTimerMinute4);
		
		// CRC bytes go low first, then high, the same order that the reply check in Refresh
		// expects.
		sf[23] = (byte) (MyApplication.Modbus_CRC16(sf, 23)&0x00FF);
		sf[24] = (byte) (MyApplication.Modbus_CRC16(sf, 23)>>8&0x00FF);

		String senddataStr = "";
		for(int i=0;i<25;i++)
		{
			String hex = Integer.toHexString(sf[i] & 0xFF);
			if (hex.length() == 1) 
			{
				hex = '0' + hex;
			}
			senddataStr = senddataStr + hex;
		}
		System.out.println(senddataStr);
		JsonObject json = new JsonObject();
		JsonObject data = new JsonObject();
		json.addProperty(api_id, 9000);
		json.addProperty(command, "passthrough");
		json.addProperty("mac", selectDeviceMac);
		json.addProperty("format", "string");
		json.addProperty("data", senddataStr);			
		String sendStr = json.toString();
		String receiveStr = mBlNetwork.requestDispatch(sendStr);
		JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(receiveStr);
        JsonObject receiveJson = el.getAsJsonObject();
        System.out.println(receiveJson.toString());
        
        // Same acceptance rule as writeLoop. On a failed reply only a log line is printed. No
        // dialog is shown, and the activity stays open with the edits still in the fields.
        if (receiveJson.get(CODE).getAsInt() == 0) 
        {
        	System.out.println("参数写入成功");
        	String dataValue = receiveJson.get("data").getAsString();
    		ret = new byte[dataValue.length()/2];
    		for(int i=0;i<dataValue.length()/2;i++)
    		{
    			ret[i]=(byte) Integer.parseInt(dataValue.substring(i*2, i*2+2), 16);
    		}
    		
    		if((MyApplication.Modbus_CRC16(ret,ret.length-2)) == (((ret[ret.length-1]<<8)&0xFF00)|(ret[ret.length-2]&0x00FF)))
    		{
    			System.out.println("校验正确");
    			// Cache bytes 23 to 38 take the sent timer bytes, enable bits included, so the
    			// next onCreate reads them back with the same masks.
    			MyApplication.ret[23] =sf[7];
    			MyApplication.ret[24] =sf[8];
    			MyApplication.ret[25] =sf[9];
    			MyApplication.ret[26] =sf[10];
    			MyApplication.ret[27] =sf[11];
    			MyApplication.ret[28] =sf[12];
    			MyApplication.ret[29] =sf[13];
    			MyApplication.ret[30] =sf[14];
    			
    			MyApplication.ret[31] =sf[15];
    			MyApplication.ret[32] =sf[16];
    			MyApplication.ret[33] =sf[17];
    			MyApplication.ret[34] =sf[18];
    			MyApplication.ret[35] =sf[19];
    			MyApplication.ret[36] =sf[20];
    			MyApplication.ret[37] =sf[21];
    			MyApplication.ret[38] =sf[22];
    			// The loop mode and enable are written only after the schedule write is confirmed.
    			// If either write fails, the activity stays open.
    			if (writeLoop())
    				this.finish();
    			return;
    		}
    	    else
    		{
    		   System.out.println("参数写入失败");
    		}
        }
        System.out.println("参数写入失败");
	}
	
	/**
	 * Wires the buttons, spinner, time labels and toggles. These handlers only change fields and
	 * TimeScheduleFreshAir flags, and nothing reaches the device until Synchronize or Refresh
	 * runs.
	 */
	private void setListener() 
	{
		mFinish.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Same path as the back key: write the timers, then the loop settings, and close
				// only if both succeed.
				Synchronize();
			}
		});
		
		mRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Reloads from the device and overwrites any edits that have not been
				// synchronized.
				Refresh();
			}
		});
		
		/*********下拉菜单事件处理*******/
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
									   int position, long id) 
			{	
				// Modes 0 and 3 hide the weekend block, and INVISIBLE keeps its space in the
				// layout. Modes 1 and 2 show it. The mode itself is stored only when writeLoop
				// reads the selection.
				LinearLayout timeLayout =(LinearLayout) findViewById(R.id.txt_weekend);					   		   
				String source = adapterView.getItemAtPosition(position).toString();
				if (source.equalsIgnoreCase(loop_mode[0]) || source.equalsIgnoreCase(loop_mode[3])) {
					timeLayout.setVisibility(View.INVISIBLE);
				} else if (source.equalsIgnoreCase(loop_mode[1]) || source.equalsIgnoreCase(loop_mode[2])) {				
					timeLayout.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		txt_timer1.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) {
				// txt_timer is set here because the dialog callback writes to it later. Here it
				// refers to the same view as txt_timer1.
				txt_timer = (TextView) findViewById(R.id.txt_timer1);
				// Opens a 24-hour picker at the slot's current hour and minute. Choosing a time
				// updates the fields and redraws the label, with no device write.
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								// The picker gives an hour of 0 to 23, which fits within the five
								// bits the device hour byte keeps.
								workdayTimerHour1 = hourOfDay;
								workdayTimerMinute1 = minute;

								String timePointHour = Integer.toString(workdayTimerHour1) + COLON;
								String timePointMinute = Integer.toString(workdayTimerMinute1);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, workdayTimerHour1, workdayTimerMinute1, true).show();
			}
		});
		
		txt_timer2.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) {
				// Same flow as slot 1, for workday timer 2.
				txt_timer = (TextView) findViewById(R.id.txt_timer2);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								workdayTimerHour2 = hourOfDay;
								workdayTimerMinute2 = minute;

								String timePointHour = Integer.toString(workdayTimerHour2) + COLON;
								String timePointMinute = Integer.toString(workdayTimerMinute2);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, workdayTimerHour2, workdayTimerMinute2, true).show();
			}
		});
		
		txt_timer3.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Same flow, for workday timer 3.
				txt_timer = (TextView) findViewById(R.id.txt_timer3);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								workdayTimerHour3 = hourOfDay;
								workdayTimerMinute3 = minute;

								String timePointHour = Integer.toString(workdayTimerHour3) + COLON;
								String timePointMinute = Integer.toString(workdayTimerMinute3);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, workdayTimerHour3, workdayTimerMinute3, true).show();
			}
		});
		
		txt_timer4.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Same flow, for workday timer 4, the last workday pair in the frame.
				txt_timer = (TextView) findViewById(R.id.txt_timer4);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								workdayTimerHour4 = hourOfDay;
								workdayTimerMinute4 = minute;

								String timePointHour = Integer.toString(workdayTimerHour4) + COLON;
								String timePointMinute = Integer.toString(workdayTimerMinute4);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, workdayTimerHour4, workdayTimerMinute4, true).show();
			}
		});
		
		txt_timer5.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Slots 5 to 8 edit the weekend fields, the ones whose labels the spinner can
				// hide.
				txt_timer = (TextView) findViewById(R.id.txt_timer5);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								weekendTimerHour1 = hourOfDay;
								weekendTimerMinute1 = minute;

								String timePointHour = Integer.toString(weekendTimerHour1) + COLON;
								String timePointMinute = Integer.toString(weekendTimerMinute1);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, weekendTimerHour1, weekendTimerMinute1, true).show();
			}
		});
		
		txt_timer6.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Same flow, for weekend timer 2.
				txt_timer = (TextView) findViewById(R.id.txt_timer6);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								weekendTimerHour2 = hourOfDay;
								weekendTimerMinute2 = minute;

								String timePointHour = Integer.toString(weekendTimerHour2) + COLON;
								String timePointMinute = Integer.toString(weekendTimerMinute2);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, weekendTimerHour2, weekendTimerMinute2, true).show();
			}
		});	
		
		txt_timer7.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Same flow, for weekend timer 3.
				txt_timer = (TextView) findViewById(R.id.txt_timer7);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								weekendTimerHour3 = hourOfDay;
								weekendTimerMinute3 = minute;

								String timePointHour = Integer.toString(weekendTimerHour3) + COLON;
								String timePointMinute = Integer.toString(weekendTimerMinute3);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, weekendTimerHour3, weekendTimerMinute3, true).show();
			}
		});
		
		txt_timer8.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View st) 
			{
				// Same flow, for weekend timer 4, the last hour-minute pair in the Synchronize
				// frame.
				txt_timer = (TextView) findViewById(R.id.txt_timer8);
				new TimePickerDialog(
						TimeScheduleSettingFreshAir.this,
						new TimePickerDialog.OnTimeSetListener() 
						{
							public void onTimeSet(TimePicker view, int hourOfDay,int minute)
							{
								weekendTimerHour4 = hourOfDay;
								weekendTimerMinute4 = minute;

								String timePointHour = Integer.toString(weekendTimerHour4) + COLON;
								String timePointMinute = Integer.toString(weekendTimerMinute4);
								if(timePointMinute.length() == 1)
									timePointMinute = "0" + timePointMinute;
								String timePoint = timePointHour + timePointMinute;
								txt_timer.setText(timePoint);
							}
						}, weekendTimerHour4, weekendTimerMinute4, true).show();
			}
		});
		
		
		/*****时控设置开关操作*****/
		mTogBtn_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// loopEnable is what writeLoop sends as the low byte of register 7. This listener
				// also fires when initView changes the toggle's state.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setSwitch(true);
					loopEnable = 1;
				} 
				else 
				{
					TimeScheduleFreshAir.setSwitch(false);
					loopEnable = 0;
				}
			}
		});
		
		mTogBtn_workdayEntry1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Only the flag changes here. Synchronize folds it into bit 7 of the slot's hour
				// byte when it builds the frame.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen1(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen1(false);
				}
			}
		});
		
		mTogBtn_workdayOutOf1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 2, which becomes bit 7 of frame byte 9.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen2(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen2(false);
				}
			}
		});
		
		mTogBtn_workdayEntry2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 3, which becomes bit 7 of frame byte 11.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen3(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen3(false);
				}
			}
		});
		
		mTogBtn_workdayOutOf2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 4, the last workday flag, which becomes bit 7 of frame byte 13.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen4(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen4(false);
				}
			}
		});
		
		mTogBtn_weekendEntry1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 5, the first weekend flag, which becomes bit 7 of frame byte 15.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen5(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen5(false);
				}
			}
		});
		
		mTogBtn_weekendOutOf1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 6, which becomes bit 7 of frame byte 17.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen6(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen6(false);
				}
			}
		});
		
		mTogBtn_weekendEntry2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 7, which becomes bit 7 of frame byte 19.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen7(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen7(false);
				}
			}
		});
		
		mTogBtn_weekendOutOf2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Slot 8, the fourth weekend timer, which becomes bit 7 of frame byte 21.
				if (isChecked) 
				{
					TimeScheduleFreshAir.setOpen8(true);
				} 
				else 
				{
					TimeScheduleFreshAir.setOpen8(false);
				}
			}
		});
	}
}
