/*
 * Shows and edits a device's loop mode and two open/close timer pairs, which are held in the
 * shared register cache MyApplication.ret at indices 22 to 30. On each resume, initData copies
 * those bytes into fields and initView turns them into spinner, text and toggle state. initView
 * reads each hour's top bit as that timer's on/off flag in TimeSchedule. Every user edit starts
 * writePeriodData on a worker thread, which sends all five registers as one Modbus write through
 * BLNetwork passthrough and, on a checked reply, stores the sent bytes back into the cache.
 * Refresh re-reads the device on a worker thread and redraws on the UI thread, while
 * handlerRefreshProcess switches between the progress bar and the refresh button.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeSchedule;

/**
 * onCreate builds the views, the spinner adapter and the listeners once, and onResume then loads
 * and draws, so the listeners are already attached the first time initView sets the widgets.
 */
public class TimeScheduleSettingAcActivity extends Activity {
    private BLNetwork mBlNetwork;
    private ProgressBar progressbar;
    private ImageButton mReturnButton,mRefreshButton;
    private Context mContext = this;
    /**
     * Keys of the dispatch request and reply JSON; a reply whose CODE field is 0 counts as
     * success, and MSG is not read in this class.
     */
    private  String api_id= "api_id";
    private  String command = "command";
    private  String CODE = "code";
    private  String MSG = "msg";
    /**
     * Bytes decoded from the last read reply in Refresh; writePeriodData decodes its reply into a
     * local array of the same name instead.
     */
    private byte[] ret;
    private Context context = this;
    private Spinner spinner;
    /**
     * Spinner labels; the selected position is the loop-mode value sent in the write and stored at
     * cache index 22.
     */
    private String[] loop_mode;
    private TextView txt_timer1,txt_timer2,txt_timer3,txt_timer4;
    ToggleButton mTogBtn_open1,mTogBtn_close1,mTogBtn_open2,mTogBtn_close2;
    private static final  String COLON = ":";

    /**
     * Loop mode as last loaded from or written to the cache; initView selects this position in the
     * spinner.
     */
    private byte loop;
    /**
     * The timer fields are static, so all instances of this activity share them. After initData
     * they hold raw register bytes that still carry the flag bit; initView strips it, and the time
     * pickers store plain hours from 0 to 23.
     */
    private static int openHour1=0;
    private static int openMinute1=0;
    private static int closeHour1=0;
    private static int closeMinute1=0;
    private static int openHour2=0;
    private static int openMinute2=0;
    private static int closeHour2=0;
    private static int closeMinute2=0;
    /**
     * True while the next spinner callback comes from code rather than the user; onItemSelected
     * then clears it instead of writing. It starts true to absorb the selection made when the
     * spinner is first laid out.
     */
    private boolean isInitLoop = true;

    TextView txt_sv3;
    int set_temp;
    String set_temps;
    private byte svh,svl;

    /**
     * The timer text view whose picker is open; each timer click sets it, and the picker callback
     * writes the new time into it.
     */
    TextView txt_timer;
    AlertDialog.Builder builder;

    static String selectDeviceMac;
    int txt_no ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // a restored instance kills the app process
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // The platform requires window features to be requested before setContentView adds the
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_schedule_setting_ac);
        mBlNetwork = MyApplication.mBlNetwork;
        // Both requests in this class read the MAC from TimeScheduleSettingActivity's static
        // field, so it is set here from the application before any request can start.
        TimeScheduleSettingActivity.selectDeviceMac = MyApplication.selectDeviceMac;
        // initData only fills fields; findView must run before the adapter, the listeners and
        // initView touch the widgets.
        initData();
        findView();
        try {
            // Four labels, so spinner positions 0 to 3 are the loop values this screen can show
            // and send.
            loop_mode = new String[]{getString(R.string.run_one_time),"12345","123456","1234567"};
            ArrayAdapter<String> sourceList = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, loop_mode);
            if(!sourceList.isEmpty()){
                sourceList.setDropDownViewResource(R.layout.simple_spinner_item2);
                spinner.setAdapter(sourceList);}
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Listeners are attached after the adapter, so the spinner's first automatic selection
            // reaches onItemSelected while isInitLoop is still true.
            setListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initData and initView run on every resume, so the screen always shows the cached registers
     * with their on/off flags (initView strips the flags from the static hour fields).
     */
    @Override
    protected void onResume() {
        initData();
        initView();
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and reports the key as handled; any other key goes to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    /**
     * Hours are masked with 0xFF so the flag bit reads as a value of 128 or more; for example a
     * cached byte 0x88 gives 136, which initView splits into flag on and hour 8. Call it before
     * each initView, because initView changes these fields in place.
     */
    private void initData(){
        loop = (byte)(MyApplication.ret[22] & 0xFF);
        openHour1=(MyApplication.ret[23] & 0xFF);
        openMinute1=MyApplication.ret[24];
        closeHour1=(MyApplication.ret[25] & 0xFF);
        closeMinute1=MyApplication.ret[26];
        openHour2=(MyApplication.ret[27] & 0xFF);
        openMinute2=MyApplication.ret[28];
        closeHour2=(MyApplication.ret[29] & 0xFF);
        closeMinute2=(MyApplication.ret[30] & 0xFF);
    }

    private void findView(){
        mReturnButton = (ImageButton) findViewById(R.id.btn_return);
        mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        progressbar = (ProgressBar) findViewById(R.id.progressBar1);
        spinner = (Spinner) findViewById(R.id.spinner1);
        txt_timer1 = (TextView) findViewById(R.id.txt_timer1);
        txt_timer2 = (TextView) findViewById(R.id.txt_timer2);
        txt_timer3 = (TextView) findViewById(R.id.txt_timer3);
        txt_timer4 = (TextView) findViewById(R.id.txt_timer4);
        mTogBtn_open1=(ToggleButton) findViewById(R.id.mTogBtn1);
        mTogBtn_close1=(ToggleButton) findViewById(R.id.mTogBtn2);
        mTogBtn_open2=(ToggleButton) findViewById(R.id.mTogBtn3);
        mTogBtn_close2=(ToggleButton) findViewById(R.id.mTogBtn4);
    }

    /**
     * Draws the fields and records each timer's flag in TimeSchedule. It must run once per load,
     * because a second pass would see hours already below 128 and set every flag to false.
     */
    private void initView(){

        try {
            // Moving the spinner to a different position makes it call onItemSelected, which
            // writes unless isInitLoop is set.
            spinner.setSelection(loop);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tmp_openHour1 = new String();
        String tmp_openMinute1 = new String();
        //将分钟转换为两位字符串
        tmp_openMinute1 = Integer.toString(openMinute1);
        // Worked case for the first open time: raw hour 136 with minute 5 sets open1 on and shows
        // 8:05, while raw hour 8 with minute 5 sets it off and shows the same text.
        if(tmp_openMinute1.length()==1) {tmp_openMinute1 = "0"+tmp_openMinute1; }
        /*
         * 判断开启时间的真假（小时最高位为开关标志）
         */
        if(openHour1<128){
            TimeSchedule.setOpen1(false);
        }else{
            openHour1 = openHour1 -128;
            TimeSchedule.setOpen1(true);
        }
        //拼接 小时:分钟
        String show_openHour_OnTimer1= Integer.toString(openHour1)+":"+tmp_openMinute1 ;

        // Same decoding as the first open time, applied to the first close time and its close1
        // flag.
        String tmp_closeHour1 = new String();
        String tmp_closeMinute1 = new String();
        //将分钟转换为两位字符串
        tmp_closeMinute1 = Integer.toString(closeMinute1);
        if(tmp_closeMinute1.length()==1) {tmp_closeMinute1 = "0"+tmp_closeMinute1; }
        /*
         * 关闭时间的真假
         */
        if(closeHour1<128){
            TimeSchedule.setClose1(false);
        }else{
            closeHour1 = closeHour1 -128;
            TimeSchedule.setClose1(true);
        }
        //拼接 小时:分钟
        String show_openHour_OffTimer1= Integer.toString(closeHour1)+":"+tmp_closeMinute1 ;


        // Same decoding for the second open time and its open2 flag.
        String tmp_openHour2= new String();
        String tmp_openMinute2 = new String();
        //将分钟转换为两位字符串
        tmp_openMinute2= Integer.toString(openMinute2);
        if(tmp_openMinute2.length()==1) {tmp_openMinute2 = "0"+tmp_openMinute2; }
        /*
         * 开启时间的真假
         */
        if(openHour2<128){
            TimeSchedule.setOpen2(false);
        }else{
            openHour2 = openHour2 -128;
            TimeSchedule.setOpen2(true);
        }
        //拼接 小时:分钟
        String show_openHour_OnTimer2= Integer.toString(openHour2)+":"+tmp_openMinute2 ;

        // Same decoding for the second close time and its close2 flag.
        String tmp_closeHour2 = new String();
        String tmp_closeMinute2 = new String();
        //将分钟转换为两位字符串
        tmp_closeMinute2 = Integer.toString(closeMinute2);
        if(tmp_closeMinute2.length()==1) {tmp_closeMinute2 = "0"+tmp_closeMinute2; }
        /*
         * 关闭时间的真假
         */
        if(closeHour2<128){
            TimeSchedule.setClose2(false);
        }else{
            closeHour2 = closeHour2 -128;
            TimeSchedule.setClose2(true);
        }
        //拼接 小时:分钟
        String show_openHour_OffTimer2= Integer.toString(closeHour2)+":"+tmp_closeMinute2 ;

        // The text fields get the flag-free times; the toggles below show the flags just decoded.
        txt_timer1.setText(show_openHour_OnTimer1);
        txt_timer2.setText(show_openHour_OffTimer1);
        txt_timer3.setText(show_openHour_OnTimer2);
        txt_timer4.setText(show_openHour_OffTimer2);

        // setChecked calls a toggle's listener when the state changes, and every toggle listener
        // starts writePeriodDataInBackground, so a load that flips a toggle also sends a write of
        // the values just loaded.
        mTogBtn_open1.setChecked(TimeSchedule.isOn_open1);
        mTogBtn_close1.setChecked(TimeSchedule.isOn_close1);
        mTogBtn_open2.setChecked(TimeSchedule.isOn_open2);
        mTogBtn_close2.setChecked(TimeSchedule.isOn_close2);
        System.out.println("time refresh");
    }

    /**
     * Reads the device and reloads this screen from the reply. It blocks on the network, so the
     * refresh button starts it on a worker thread, and all view work goes through
     * handlerRefreshProcess or runOnUiThread.
     */
    private void Refresh(){
        // Message 1 shows the progress bar and hides the refresh button; each exit path below
        // sends 0 to undo it.
        handlerRefreshProcess.sendEmptyMessage(1);
        try {
            JsonObject obj, parm;
            obj = new JsonObject();
            //调用产品dispatch接口
            parm = new JsonObject();
            // The request names the passthrough command, the selected MAC and string format, and
            // carries a fixed request in data as hex text, sent unchanged.
            obj.addProperty(api_id, 9000);
            obj.addProperty(command, "passthrough");
            obj.addProperty("mac", TimeScheduleSettingActivity.selectDeviceMac);
            obj.addProperty("format", "string");
            obj.addProperty("data", "010300000016c404");
            String dispdata = obj.toString();
            dispdata = mBlNetwork.requestDispatch(dispdata);
            // A malformed reply throws here and lands in the outer catch, which only hides the
            // progress bar.
            JsonObject jsonObj = new JsonParser().parse(dispdata).getAsJsonObject();

            if (jsonObj.get(CODE).getAsInt() == 0) {
                System.out.println("设备查询成功");
                /*
                 * 将返回的十六进制字符串转换为字节数组
                 */
                String sub = jsonObj.get("data").getAsString();
                // Each pair of hex digits becomes one byte; for example "1f" gives 31. A trailing
                // odd digit is dropped by the integer division.
                ret = new byte[sub.length()/2];
                for(int i=0; i<sub.length()/2; i++){
                    ret[i] = (byte)Integer.parseInt(sub.substring(i*2, i*2+2), 16);
                }
                // The CRC covers every byte except the last two, which hold the received CRC low
                // byte first, so a reply ending in 0x34, 0x12 matches a computed value of 0x1234.
                int crc= MyApplication.Modbus_CRC16(ret, ret.length-2);
                if(crc == ((ret[ret.length-1] & 0xff)<<8 | (ret[ret.length-2] & 0xff))) {
                    System.out.println("校验正确");
                    try {
                        // Indices 3 to 46 are copied to the same positions, so cache offsets match
                        // reply offsets. A reply shorter than 47 bytes throws part way through,
                        // keeps what was copied, and the reload below still runs.
                        for (int i = 3; i <= 46; i++) {
                            MyApplication.ret[i] = ret[i];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same reload as initData, done here on the worker thread from the freshly
                    // updated cache.
                    loop = (byte)(MyApplication.ret[22] & 0xFF);
                    openHour1=(MyApplication.ret[23] & 0xFF);
                    openMinute1=MyApplication.ret[24];
                    closeHour1=(MyApplication.ret[25] & 0xFF);
                    closeMinute1=MyApplication.ret[26];
                    openHour2=(MyApplication.ret[27] & 0xFF);
                    openMinute2=MyApplication.ret[28];
                    closeHour2=(MyApplication.ret[29] & 0xFF);
                    closeMinute2=MyApplication.ret[30];
                    // The progress bar is hidden before the redraw is posted.
                    handlerRefreshProcess.sendEmptyMessage(0);
                    // initView touches views, so it is posted to the UI thread after the progress
                    // bar is hidden. The spinner tells its listener only when initView moves it, so
                    // only then is there a callback whose write is to be skipped.
                    runOnUiThread(() -> {
                        isInitLoop = spinner.getSelectedItemPosition() != loop; //避免 设备设置页使用了 onItemSelected ，需要设置 loop 时 不执行
                        initView();

                    });
                } else {
                    // A reply whose CRC does not match leaves the cache and the screen unchanged
                    // and shows a query-failed dialog on the UI thread.
                    System.out.println("设备查询失败");
                    handlerRefreshProcess.sendEmptyMessage(0);
                    runOnUiThread(() -> {
                        AlertDialog.Builder build = new AlertDialog.Builder(context)
                                .setTitle(R.string.control_device_query_fail);
                        build.setPositiveButton(getString(R.string.yes), null);
                        build.create().show();
                    });
                }
            }else {
                // A non-zero code gets the same dialog, also with the cache left unchanged.
                System.out.println("设备查询失败");
                handlerRefreshProcess.sendEmptyMessage(0);
                runOnUiThread(() -> {
                    AlertDialog.Builder build = new AlertDialog.Builder(context)
                            .setTitle(R.string.control_device_query_fail);
                    build.setPositiveButton(getString(R.string.yes), null);
                    build.create().show();
                });
            }
        }catch (Exception e){
            // Any exception, including a parse failure, only restores the refresh button; no
            // dialog is shown.
            handlerRefreshProcess.sendEmptyMessage(0);
        }
    }

    /** Starts writePeriodData on a worker thread; the writes still go one at a time. */
    private void writePeriodDataInBackground() {
        // Each call starts a new thread. Because writePeriodData is synchronized, later threads
        // wait, and each one then sends the values that are current when it gets the lock.
        new Thread() { @Override public void run() { writePeriodData(); } }.start();
    }

    /**
     * Writes the loop mode and all four timers as five registers starting at 0x0009. On a verified
     * reply it updates the cache; if every attempt fails, the screen reverts to the cached values.
     * It blocks on the network, so callers run it on a worker thread, one write at a time.
     */
    private synchronized void writePeriodData(){

        // Each attempt rebuilds the frame from the current fields. The counter is decremented
        // first, so a value of zero in the failure branches marks the final attempt.
        int modbusRetryCount = MyApplication.MODBUS_RETRY_COUNT;
        while (modbusRetryCount > 0) {
            modbusRetryCount--;
            try {
                JsonObject obj, parm;
                // Frame of 19 bytes: address, function, start register 0x0009, register count 5,
                // byte count 10, ten data bytes for the five registers, then two CRC bytes.
                byte[] mCommandData = new byte[19];
                /*
                 *  Modbus
                 */
                mCommandData[0] = 0x01;            //设备地址
                mCommandData[1] = 0x10;            //功能码：写多个寄存器
                mCommandData[2] = (byte) 0b00000000;    //寄存器地址高位
                mCommandData[3] = (byte) 0b00001001;    //寄存器地址低位
                mCommandData[4] = (byte) 0b00000000;    //寄存器数量高位
                mCommandData[5] = (byte) 0b00000101;    //寄存器数量低位
                mCommandData[6] = (byte) 0b00001010;    //字节数
                mCommandData[7] = 0x00;
                // First register: high byte 0 and low byte the spinner position, for example 2
                // when the third label is selected.
                mCommandData[8] = (byte)spinner.getSelectedItemId();

                /*
                 *开启时间
                 * */
                if(TimeSchedule.isOn_open1){
                    // An enabled timer sets bit 7 on the hour, so hour 8 goes out as 0x88; the
                    // minute is sent as it is.
                    mCommandData[9] = (byte)((byte)openHour1 | (byte)(1<<7));
                    mCommandData[10] = (byte)openMinute1;
                }else{
                    // A disabled timer keeps only the low five bits, since 0xff>>3 is 0x1F, so
                    // hour 23 goes out as 23 and any flag bit is cleared.
                    mCommandData[9] = (byte)((byte)openHour1 & (byte)(0xff>>3));
                    mCommandData[10] = (byte)openMinute1;
                }

                /*
                 *关闭时间
                 * */
                if(TimeSchedule.isOn_close1){
                    mCommandData[11] = (byte)((byte)closeHour1 | (byte)(1<<7));
                    mCommandData[12] = (byte)closeMinute1;
                }else{
                    mCommandData[11] = (byte)((byte)closeHour1 & (byte)(0xff>>3));
                    mCommandData[12] = (byte) closeMinute1;
                }
                /*
                 *开启时间
                 * */
                if(TimeSchedule.isOn_open2){
                    mCommandData[13] = (byte)((byte)openHour2 | (byte)(1<<7));
                    mCommandData[14] = (byte)openMinute2;
                }else{
                    mCommandData[13] = (byte)((byte)openHour2 & (byte)(0xff>>3));
                    mCommandData[14] = (byte)openMinute2;
                }

                /*
                 *关闭时间
                 * */
                if(TimeSchedule.isOn_close2){
                    mCommandData[15] = (byte)((byte)closeHour2 | (byte)(1<<7));
                    mCommandData[16] = (byte)closeMinute2;
                }else{
                    mCommandData[15] = (byte)((byte)closeHour2 & (byte)(0xff>>3));
                    mCommandData[16] = (byte) closeMinute2;
                }
                // CRC over bytes 0 to 16, stored low byte at index 17 and high byte at 18, the
                // same order the reply check expects.
                mCommandData[17] = (byte) (MyApplication.Modbus_CRC16(mCommandData, 17)&0xff) ;
                mCommandData[18] = (byte) ((MyApplication.Modbus_CRC16(mCommandData, 17)>>8)&0xff) ;

                String command_send_data = "";
                // Each byte becomes two lowercase hex digits, so 0x09 gives "09" and 0x88 gives
                // "88"; the 19 bytes give 38 characters.
                for (int i = 0; i < mCommandData.length; i++) {
                    String s = Integer.toHexString(mCommandData[i] & 0XFF);
                    if (s.length() == 1) {
                        command_send_data += "0";
                    }
                    command_send_data += s;
                }
                System.out.println(command_send_data);
                /*
                 * 调用产品dispatch接口
                 */
                obj = new JsonObject();
                parm = new JsonObject();
                obj.addProperty(api_id, 9000);
                obj.addProperty(command, "passthrough");
                obj.addProperty("mac", TimeScheduleSettingActivity.selectDeviceMac);
                obj.addProperty("format", "string");
                obj.addProperty("data", command_send_data);
                String dispdata = obj.toString();

                dispdata = mBlNetwork.requestDispatch(dispdata);
                JsonObject jsonObj = new JsonParser().parse(dispdata).getAsJsonObject();
                System.out.println(jsonObj.toString());
                // Code 0 means the dispatch succeeded, but the reply's CRC is still checked before
                // the cache is touched.
                if (jsonObj.get(CODE).getAsInt() == 0) {
                    System.out.println("参数写入成功");
                    /*
                     * 将返回的十六进制字符串转换为字节数组
                     */
                    String sub = jsonObj.get("data").getAsString();
                    byte[] ret = new byte[sub.length() / 2];
                    for (int i = 0; i < sub.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(sub.substring(i * 2, i * 2 + 2), 16);
                    }
                    int crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                    if (crc == ((ret[ret.length - 1] & 0xff) << 8 | (ret[ret.length - 2] & 0xff))) {
                        System.out.println("校验正确");
                        // The sent bytes, flag bits included, go into cache indices 22 to 30, so
                        // the next initData and initView show what was written; returning ends the
                        // retries.
                        MyApplication.ret[22] = loop = mCommandData[8];
                        MyApplication.ret[23] = mCommandData[9];
                        MyApplication.ret[24] = mCommandData[10];
                        MyApplication.ret[25] = mCommandData[11];
                        MyApplication.ret[26] = mCommandData[12];
                        MyApplication.ret[27] = mCommandData[13];
                        MyApplication.ret[28] = mCommandData[14];
                        MyApplication.ret[29] = mCommandData[15];
                        MyApplication.ret[30] = mCommandData[16];
                        return;
                    } else {
                        System.out.println("参数写入失败");
                        // Only the last failed attempt reports. The toast and reload run on the UI
                        // thread and put the screen back to the cached values, dropping the edit
                        // that was not written.
                        if(modbusRetryCount==0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
                                    initData();
                                    initView();
                                }
                            });
                        }
                    }
                } else {
                    // A non-zero dispatch code is a failed attempt with the same last-attempt
                    // handling.
                    System.out.println("参数写入失败");
                    if(modbusRetryCount==0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
                                initData();
                                initView();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // An exception while building, sending or parsing also counts as a failed attempt
                // and follows the same last-attempt rule.
                if(modbusRetryCount==0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, getString(R.string.advance_setting_retry_title2), Toast.LENGTH_SHORT).show();
                            initData();
                            initView();
                        }
                    });
                }
            }
            // The pause runs after every attempt that did not return, including the last one.
            try{Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);}catch (InterruptedException ie) {}
        }
    }


    /**
     * Every edit control writes the whole schedule rather than only the changed value, and each
     * write starts its own thread.
     */
    private void setListener(){
        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh blocks on the network, so it runs on a new thread each time the button
                // is pressed.
                new Thread() {
                    @Override
                    public void run() {
                        Refresh();

                    }
                }.start();
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The selection made on open, or by a refresh that moves the spinner, is the
                // programmatic one and sends nothing; later selections write.
                if( isInitLoop) {
                    isInitLoop = false; //避免 设备设置页使用了 onItemSelected ，需要设置 loop 时 执行
                } else {
                    // Only a user selection writes; the new position is read from the spinner when
                    // the frame is built.
                    writePeriodDataInBackground();
                }

            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txt_timer1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the field's current values, which are flag-free once
                // initView has run.
                txt_timer = (TextView) findViewById(R.id.txt_timer1);

                new TimePickerDialog(TimeScheduleSettingAcActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            // 设置按钮监听
                            public void onTimeSet(TimePicker view,
                                                  int selectedHour, int selectedMinute) {
                                // Picked values are 0 to 23 and 0 to 59 and carry no flag; the
                                // write takes the flag from TimeSchedule. For example, 7 and 5
                                // show as 7:05.
                                openHour1 = selectedHour;
                                openMinute1 = selectedMinute;
                                String tmp_openHour1= new String();
                                String tmp_openMinute1 = new String();
                                //将小时转换为字符串
                                tmp_openHour1= Integer.toString(openHour1);
                                tmp_openHour1=(tmp_openHour1+COLON);   //追加一个 “：”
                                //将分钟转换为字符串
                                tmp_openMinute1= Integer.toString(openMinute1);
                                if(tmp_openMinute1.length()==1) {tmp_openMinute1 = "0"+tmp_openMinute1; }
                                tmp_openHour1=(tmp_openHour1+tmp_openMinute1);

                                txt_timer.setText(tmp_openHour1);
                                writePeriodDataInBackground();
                            }

                        }
                        // 设置初始时间
                        ,openHour1,openMinute1,true).show();

            }});

        txt_timer2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_timer = (TextView) findViewById(R.id.txt_timer2);

                new TimePickerDialog(TimeScheduleSettingAcActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            // 设置按钮监听
                            public void onTimeSet(TimePicker view,
                                                  int selectedHour, int selectedMinute) {
                            // Same flow for the first close time: store the picked values, show
                            // them and write.
                            closeHour1 = selectedHour;
                            closeMinute1 = selectedMinute;
                                String tmp_closeHour1= new String();
                                String tmp_closeMinute1 = new String();
                                //将小时转换为字符串
                                tmp_closeHour1= Integer.toString(closeHour1);
                                tmp_closeHour1=(tmp_closeHour1+COLON);   //追加一个 “：”
                                //将分钟转换为字符串
                                tmp_closeMinute1= Integer.toString(closeMinute1);
                                if(tmp_closeMinute1.length()==1) {tmp_closeMinute1 = "0"+tmp_closeMinute1; }

                                tmp_closeHour1=(tmp_closeHour1+tmp_closeMinute1 );

                            txt_timer.setText(tmp_closeHour1);
                            writePeriodDataInBackground();
                            }

                        }
                        // 设置初始时间
                        ,closeHour1,closeMinute1,true).show();

            }});

        txt_timer3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_timer = (TextView) findViewById(R.id.txt_timer3);
                TimePickerDialog tpd = new TimePickerDialog(TimeScheduleSettingAcActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view,
                                                  int selectedHour, int selectedMinute) {
                                // Same flow for the second open time.
                                openHour2 = selectedHour;
                                openMinute2 = selectedMinute;
                                String tmp_openHour2= new String();
                                String tmp_openMinute2 = new String();
                                //将小时转换为字符串
                                tmp_openHour2= Integer.toString(openHour2);
                                tmp_openHour2=(tmp_openHour2+COLON);   //追加一个 “：”
                                //将分钟转换为字符串
                                tmp_openMinute2= Integer.toString(openMinute2);
                                if(tmp_openMinute2.length()==1) {tmp_openMinute2 = "0"+tmp_openMinute2; }
                                tmp_openHour2=(tmp_openHour2+tmp_openMinute2 );
                                    /*
                                     * 定时器2：开定时器
                                     */
                                txt_timer.setText(tmp_openHour2);
                                writePeriodDataInBackground();
                            }

                        }
                        // 设置初始时间
                        ,openHour2,openMinute2,true);
                tpd.show();
            }});

        txt_timer4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_timer = (TextView) findViewById(R.id.txt_timer4);
                TimePickerDialog tpd = new TimePickerDialog(TimeScheduleSettingAcActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view,
                                                  int selectedHour, int selectedMinute) {
                                // Same flow for the second close time.
                                closeHour2 = selectedHour;
                                closeMinute2 = selectedMinute;
                                String tmp_closeHour2 = new String();
                                String tmp_closeMinute2 = new String();
                                //将小时转换为字符串
                                tmp_closeHour2= Integer.toString(closeHour2);
                                tmp_closeHour2=(tmp_closeHour2+COLON);   //追加一个 “：”
                                //将分钟转换为字符串
                                tmp_closeMinute2= Integer.toString(closeMinute2);
                                if(tmp_closeMinute2.length()==1) {tmp_closeMinute2 = "0"+tmp_closeMinute2; }
                                tmp_closeHour2=(tmp_closeHour2+tmp_closeMinute2 );

                                txt_timer.setText(tmp_closeHour2);
                                writePeriodDataInBackground();
                            }

                        }
                        // 设置初始时间
                        ,closeHour2,closeMinute2,true);
                tpd.show();
            }});
        mTogBtn_open1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle only changes the flag in TimeSchedule; the hour field is left as it
                // is, and the flag is applied when the frame is built.
                if(isChecked)
                {
                    TimeSchedule.setOpen1(true);
                }
                else
                {
                    TimeSchedule.setOpen1(false);
                }
                writePeriodDataInBackground();
            }});

        mTogBtn_close1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same as the first open toggle, for the close1 flag.
                if(isChecked)
                {
                    TimeSchedule.setClose1(true);
                }
                else
                {
                    TimeSchedule.setClose1(false);
                }
                writePeriodDataInBackground();
            }});

        mTogBtn_open2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same as the first open toggle, for the open2 flag.
                if(isChecked)
                {
                    TimeSchedule.setOpen2(true);
                }
                else
                {
                    TimeSchedule.setOpen2(false);
                }
                writePeriodDataInBackground();
            }});

        mTogBtn_close2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same as the first open toggle, for the close2 flag.
                if(isChecked)
                {
                    TimeSchedule.setClose2(true);
                }
                else
                {
                    TimeSchedule.setClose2(false);
                }
                writePeriodDataInBackground();
            }});

    }

    /**
     * Bound to the main looper so Refresh can switch views from its worker thread: what 1 means
     * busy, 0 means idle, and any other value is ignored.
     */
    private Handler handlerRefreshProcess = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progressbar.setVisibility(View.GONE);
                    mRefreshButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    progressbar.setVisibility(View.VISIBLE);
                    mRefreshButton.setVisibility(View.GONE);
                    break;
            }
        }
    };


}
