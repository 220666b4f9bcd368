/*
 * Lets the user enter Wi-Fi credentials and provisions nearby devices onto that network, either by
 * the one-tap `openSdkPackaging.easyConfig` call or by the BLE config API. On resume, `initView`
 * checks location permission, then `InitNet` reads the SSID, gateway and frequency, and
 * `initPermission` checks Bluetooth permission before `initBLE` starts the BLE receive service.
 * While the screen opens, `MyThread` keeps probing the LAN into `AmassList` as the "before" list,
 * until `timeout` or the start button clears `cycleAmass`. After a one-tap run, the worker thread
 * probes again into `AfterList` for 10 seconds, and `FindingNewDevices` compares the two lists; a
 * BLE run instead stores each device as its callback reports success. New or changed devices are
 * merged by MAC into the stored list and written with `FileManager`; the start path is chosen by
 * `isBleConFig`, which the BLE receive callback sets.
 */
package com.privelix.davell.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.helper.BLEFastconHelper;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import com.google.gson.JsonObject;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DeviceInfo;
import com.privelix.davell.MainActivity;
import com.privelix.davell.NetworkUtil;
import com.privelix.davell.R;
import com.privelix.davell.ap_config.APConfigActivity;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.DialogInter;
import com.privelix.davell.tools.ToastUtils;

import java.util.ArrayList;

/**
 * State here is shared by the UI thread, `MyThread`, and the worker thread started by the start
 * button, which runs `easyConfig` or `BleConfig`.
 */
public class ConfigDeviceActivity extends AppCompatActivity {
    Context mContext = this;//上下文
    /**
     * Finish
     */
    private RelativeLayout mFinish;
    /**
     * Ap cofig
     */
    private TextView mApConfig;
    /**
     * Switch wifi
     */
    private ImageView mSwitchWifi;
    /**
     * Wifi ssid
     */
    private EditText mWifiSsid;
    /**
     * Wifi psw
     */
    private EditText mWifiPSW;
    /**
     * Show password
     */
    private CheckBox mShowPassword;
    /**
     * Keep key
     */
    private CheckBox mKeepKey;
    /**
     * Btn easy config
     */
    private Button mBtnEasyConfig;
    /**
     * Tv help
     */
    private TextView tv_help;


    /**
     * Tv help
     */
    private TextView tv_help2;

    /**
     * Preference file "keepkey" holds the "iskeep" flag and the last saved "password".
     */
    SharedPreferences sharedPreferences;//轻量级存储
    DavellUtils davellUtils;//工具类

    /**
     * Both loop flags are cleared from the main thread while the loops run on other threads, so
     * they are volatile.
     */
    volatile boolean cycleAmass = true;//取得全部设备列表的循环
    /**
     * Set true just before each after-config probe loop, and cleared by the delayed task 10
     * seconds later.
     */
    volatile boolean AfterCycle = true;//配置后的循环

    /**
     * Created only once per activity instance; once its loop has ended, a later `onStart` does not
     * restart it, because the field stays non-null.
     */
    MyThread mMyThread;

    // The probe loops fill a copy and then swap it in, so the main thread only reads lists
    // that are no longer changed.
    volatile ArrayList<DeviceInfo> AmassList = new ArrayList<>();
    volatile ArrayList<DeviceInfo> AfterList = new ArrayList<>();

    /**
     * Set by the dialog's cancel button and reset on each start; read by `easyConfig` after the
     * SDK call returns, and by `BleConfig` after the start call returns.
     */
    boolean isByUesrCancle = false;//控制取消后，toast弹框的显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_device_layout);

        // Must be assigned before `findView`, which reads the keep flag and the password from it.
        sharedPreferences = getSharedPreferences("keepkey", MODE_PRIVATE);//定义一个SharedPreferences 存放本地信息
        davellUtils = new DavellUtils(mContext);

        // Views are found first because `setListener` attaches listeners to these fields and would
        // fail on nulls.
        findView();//找到控件
        setListener();//设置监听
    }

    @Override
    protected void onStart() {
        // Each `onStart` posts another 5-second stop for the pre-config probe loop.
        timeout();
        if (mMyThread == null) {
            mMyThread = new MyThread();//循环列表
            mMyThread.start();//执行循环获取列表
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so permissions, the SSID and the frequency are read again when the
        // user returns from Wi-Fi settings or a permission prompt.
        initView();

        Log.e("onResume", "onResume");
        super.onResume();
    }


    /**
     * The Handler is created on the calling thread, here the main thread. After 5000 ms it clears
     * `cycleAmass`, and `MyThread` leaves its loop once its current probe pass ends.
     */
    public void timeout(){//5秒后暂停扫描
        Handler handler =new Handler();
        handler.postDelayed(() ->{
            cycleAmass =false;
        },5000);
    }

    /**
     * Request code for the Bluetooth permissions; the location request uses the literal 9528.
     */
    private final int REQUEST_PERMISSION_CODE=1001;

    @Override
    protected void onDestroy() {

        // Stops the pre-config probe loop and the BLE receive service that `StartBleSearch`
        // started.
        cycleAmass =false;
        BLSBLEConfigApi.stopBleReceiveService();

        // The password is saved whenever it is non-empty, whatever the keep box says; the box only
        // decides whether `findView` restores it.
        String password = mWifiPSW.getText().toString();
        if(!password.isEmpty()){//密码不为空时保存密码
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("password",password);
            editor.commit();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the progress dialog up, back first calls `CancelEasyConfig`. A non-zero code
        // consumes the key and keeps the screen open; code 0 lets the normal back handling finish
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(progressbarDialog!=null&&progressbarDialog.isShowing()){
                if(CancelEasyConfig()==0){//取消成功
                }else{//取消不成功
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 找到控件
     */
    @SuppressLint("WrongViewCast")
    public void findView(){
        mFinish = (RelativeLayout)findViewById(R.id.finish);
        mApConfig = (TextView)findViewById(R.id.ap_cofig);
        mSwitchWifi = (ImageView)findViewById(R.id.switch_wifi);
        mWifiSsid = (EditText)findViewById(R.id.ssid);
        mWifiPSW = (EditText)findViewById(R.id.password);
        mShowPassword = (CheckBox) findViewById(R.id.pass_show);
        mKeepKey = (CheckBox) findViewById(R.id.pass_remember);
        mBtnEasyConfig = (Button) findViewById(R.id.btn_start);
        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_help2 = (TextView) findViewById(R.id.tv_help2);
        // The second help link opens the GDPR text and is shown only when `isEUcountry` is true.
        if(davellUtils.isEUcountry()){
            tv_help2.setVisibility(View.VISIBLE);
        }else{
            tv_help2.setVisibility(View.GONE);
        }

        // The saved password fills the field only when "iskeep" was stored as true; otherwise the
        // field stays empty and the box is unchecked.
        boolean iskeep = sharedPreferences.getBoolean("iskeep",false);
        if (iskeep) {
            String password = sharedPreferences.getString("password", "");
            mWifiPSW.setText(password);
            mKeepKey.setChecked(true);
        }else{
            mKeepKey.setChecked(false);
        }
    }

    /**
     * 初始化工作
     */

    private String gateway;


    /**
     * From API 23 on, both fine and coarse location must be granted before `InitNet` runs. If
     * either is missing, an explanation dialog asks first, and "yes" requests both with code 9528,
     * whose result arrives in `onRequestPermissionsResult`. Below API 23 these permissions come
     * with the install, so `InitNet` runs at once.
     */
    public void initView(){

        int fine = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);//获取精准位置

        int coarse = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);//获取粗糙的位置

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0动态获取定位权限
            //申请定位权限
            if (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED) {//获取定位权限
                InitNet();//开始初始化Network
            }else{//其中一个权限没有，就会去申请定位权限
                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.apply_for_permission));
                builder.setMessage(getString(R.string.apply_for_permission2));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(ConfigDeviceActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                9528);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(mContext,getString(R.string.not_authorized),Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

        }else{//手机版本低于6.0
            InitNet();
        }
    }


    /**
     * Reads the current network's SSID, gateway and frequency; `gateway` is passed into
     * `easyConfig`, and `wiFiFrequency` lets the start button reject 5 GHz networks. It ends by
     * starting the Bluetooth permission chain.
     */
    private void InitNet(){
        NetworkUtil netUtil = new NetworkUtil(mContext);
        String wifiName = netUtil.getWIFISSID();//获取到WiFi的名字
        netUtil.startScan();
        mWifiSsid.setText(wifiName);
        tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        gateway = netUtil.getGateWay(); //获取到gateway ,一键配置要用到
        wiFiFrequency = netUtil.getWiFiFrequency();//获取到Wifi的频率


        //判断是否能使用蓝牙
        initPermission();
    }

    /**
     * With the adapter on, the BLE receive service starts. Otherwise the user is sent to Bluetooth
     * settings, but only once per process, since `MyApplication.isFirstIn` is a static flag
     * cleared on first use.
     */
    public void initBLE(){
        //提示用户开启蓝牙
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()){
            StartBleSearch();
        }else {
            if (MyApplication.isFirstIn) {
                MyApplication.isFirstIn = false;
                CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.createDialog("", getString(R.string.turn_on_Bluetooth), new DialogInter() {
                    @Override
                    public void callback(boolean flag) {
                        // 打开蓝牙
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    /**
     * The scan, advertise and connect permissions are runtime permissions only from Android 12
     * (API 31, `VERSION_CODES.S`), so older versions go straight to `initBLE`. A request made here
     * returns with code 1001.
     */
    private void initPermission(){//        权限判断
        int scan = ContextCompat.checkSelfPermission(mContext,"android.permission.BLUETOOTH_SCAN");
        int advertise = ContextCompat.checkSelfPermission(mContext,"android.permission.BLUETOOTH_ADVERTISE");
        int connect = ContextCompat.checkSelfPermission(mContext,"android.permission.BLUETOOTH_CONNECT");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(scan == PackageManager.PERMISSION_GRANTED &&
                    advertise == PackageManager.PERMISSION_GRANTED  &&
                    connect == PackageManager.PERMISSION_GRANTED ){
                //设备支持蓝牙
                initBLE();
            }else{
                //申请权限
                ActivityCompat.requestPermissions(ConfigDeviceActivity.this,
                        new String[]{"android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_ADVERTISE","android.permission.BLUETOOTH_CONNECT"},
                        REQUEST_PERMISSION_CODE
                );
            }
        }else{
            //设备支持蓝牙
            initBLE();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_PERMISSION_CODE:
                Log.e("蓝牙权限","蓝牙权限");
                // Only the first result is checked: `BLUETOOTH_SCAN` for 1001 and
                // `ACCESS_FINE_LOCATION` for 9528 decide the outcome.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initBLE();
                } else {
                    // 用户拒绝授权，处理拒绝情况
                    Toast.makeText(mContext, getString(R.string.turn_on_Bluetooth), Toast.LENGTH_SHORT).show();
                }
                break;
            case 9528:// 权限请求码，定位
                // 检查权限请求结果
                Log.e("位置权限","位置权限");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户授权了精细定位权限，执行相应操作
                    InitNet();
                } else {
                    // 用户拒绝授权，处理拒绝情况
                    Toast.makeText(mContext,getString(R.string.not_authorized),Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Handler：257 显示弹框，258 关闭弹框
     */
    Handler myHandler = new Handler() {
        // Created on the main thread, so messages that worker threads send are handled there; 257
        // builds and shows the progress dialog, and 258 closes it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A new dialog is built for each start, so the dismiss listener below belongs to
                // the current run.
                case 257:
                    Toast.makeText(mContext,getString(R.string.config_device_add_waiting),Toast.LENGTH_SHORT).show();
                    creatDialog(getString(R.string.loading_dialog_with_cancle));//新创建一个弹框
                    /**
                     *  监听dialog的取消事件
                     */
                    progressbarDialog.setOnDismissListener( (di) ->{
                        // This listener runs on every dismissal, including the 258 close after a
                        // finished run and the cancel button's own dismiss. Each time it calls the
                        // cancel for whichever path `isBleConFig` selects.
                        Log.e("ConfigDeviceActivity","onDismiss");
                        if(isBleConFig){
                            CancelBleConfig();
                        }else{
                            CancelEasyConfig();
                        }
                    });
                    progressbarDialog.show();
                    break;

                case 258:
                    // Expects a dialog from an earlier 257; 258 is sent only from paths that run
                    // after the dialog was created.
                    if (progressbarDialog.isShowing()) {
                        progressbarDialog.dismiss();
                    }
                    break;
            }
        }
    };
    //取得所有列表
    class MyThread extends Thread {

        /**
         * Runs until `cycleAmass` is cleared by `timeout`, by the start button or by `onDestroy`.
         * Because the list field is replaced whole on each pass, the start button freezes the last
         * completed list as the baseline.
         */
        public void run() {
            // Busy loop. Each pass hands a copy of the previous list to probeListAndAmass and keeps
            // the list it returns.
            while (cycleAmass) {//一直去获取可用设备
                // The second argument is false here and true in the after-config loops in
                // `easyConfig`.
                AmassList = davellUtils.probeListAndAmass(new ArrayList<>(AmassList),false);
            }
        }
    }

    /**
     * AmassList是配置前的列表，AfterList是配置后的列表，两者做对比找出新设备
     * @param ssid
     * @param passw
     * @param easyConfigVersion
     */
    @SuppressLint("MissingPermission")
    public void easyConfig(String ssid,String passw,String gateway,int easyConfigVersion){
        // Runs on the worker thread from the start button and blocks on the SDK call. If the user
        // cancelled meanwhile, it only shows a toast. Otherwise it posts a 10-second task to the
        // main thread and spins a probe loop into `AfterList` until that task stops it. Both
        // result codes run the same compare-and-merge; they differ only in the failure text and in
        // where the "nothing found" path leads.
        Log.e("ConfigDeviceActivity","easyConfig");
        JsonObject j = openSdkPackaging.easyConfig(ssid,passw,null,easyConfigVersion);//执行一键配置建议在子线程中执行
        // Only `CODE` decides the branch below; 0 means the one-tap config succeeded.
        int code = j.get(DVConstants.CODE).getAsInt();//获取提醒代码
        j.get(DVConstants.MSG).getAsString();//获取提醒信息

        // Cancelling can only be noticed here, after the blocking SDK call has returned.
        if(isByUesrCancle){
            runOnUiThread(()->{
                Log.e("ConfigDeviceActivity","makeText");
                ToastUtils.showToast(mContext,getString(R.string.userCancels));
            });
            return;
        }

        if(code == 0){//执行成功
            // `easyCHandler` was built at field init on the main thread, so this task runs there
            // and may touch dialogs directly. It is posted before the loop starts, so the loop
            // below has an end.
            easyCHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //结束循环
                    AfterCycle =false;
                    // The loop exits after its current pass, so this task reads the `AfterList`
                    // from the last completed pass.
                    myHandler.sendEmptyMessage(258);//结束弹框
                    Log.e("ConfigDeviceActivity","循环结束");
                    // No device answered after the config, so the user is offered
                    // `ProbeDeviceActivity` to add one manually.
                    if(AfterList.isEmpty()){
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),getString(R.string.add_error_add_manually), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                finish();
                                startActivity(new Intent().setClass(mContext,ProbeDeviceActivity.class));
                            }
                        });
                        return;
                    }
                    //创建一个新的列表现，去对比原始列表
                    ArrayList<DeviceInfo> updata = davellUtils.FindingNewDevices(new ArrayList<>(AfterList),AmassList);
                    /**
                     * 现判断updata是否为空
                     */
                    if(updata != null){
                        //把现有列表全部取出
                        ArrayList<DeviceInfo> srcData = davellUtils.getDeviceList();
                        // Merges the new devices into the stored list by MAC. A stored entry gets
                        // id, key, name, password, lock and subdevice from the new one, but keeps
                        // its type; an unknown MAC is appended. Example: stored [A] and new [A',
                        // B] give [A updated from A', B], with two file writes.
                        for(int i = 0;i<updata.size();i++){
                            if (isAddEasyConfig(updata.get(i).getMac(),srcData)){
                                /**
                                 *  如果本地列表中
                                 *  mac存在就覆盖原来的对象
                                 */
                                for(DeviceInfo info : srcData){
                                    String mac = updata.get(i).getMac();
                                    if(mac.equals(info.getMac())){//mac存在就替换
                                        info.setId(updata.get(i).getId());
                                        info.setKey(updata.get(i).getKey());
                                        info.setName(updata.get(i).getName());//名字
                                        info.setPassword(updata.get(i).getPassword());
                                        info.setLock(updata.get(i).getLock());
                                        info.setSubdevice(updata.get(i).getSubdevice());//子设备，用户分享来的设备
                                    }
                                }


                            }else{
                                /**
                                 *  本地列表mac不存在就直接添加
                                 */

                                srcData.add(updata.get(i));
                            }
                            // Written inside the loop, so the file is saved once per new device
                            // and the last write holds the whole merge.
                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, srcData);//                            存

                        }
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),getString(R.string.successfully_added), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                finish();
                                startActivity(new Intent().setClass(mContext,MainActivity.class));
                            }
                        });
                    }else{
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),getString(R.string.add_error_add_manually), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                finish();
                                startActivity(new Intent().setClass(mContext,ProbeDeviceActivity.class));
                            }
                        });
                    }



                }
            },1000*10);

            //循环获取配置后的设备列表，10秒后结束
            AfterCycle =true;
            // Blocks this worker thread for about 10 seconds, until the posted task clears
            // `AfterCycle`.
            while (AfterCycle){
                AfterList = davellUtils.probeListAndAmass(new ArrayList<>(AfterList),true);
            }





        }else{//执行失败
            // The one-tap call reported failure, but the probe and compare still run in case a
            // device joined anyway; an empty result ends with `config_device_add_fail` and just
            // closes the screen.
            Log.e("ConfigDeviceActivity","else");
            easyCHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //结束循环
                    AfterCycle =false;
                    myHandler.sendEmptyMessage(258);//结束弹框
                    Log.e("ConfigDeviceActivity","循环结束");
                    // Unlike the success branch, an empty list here only finishes, with no
                    // manual-add screen.
                    if(AfterList.isEmpty()){
                        Log.e("doing","1");
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint), getString(R.string.config_device_add_fail), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                //提示配置失败
                                finish();
                            }
                        });
                        return;
                    }
                    //创建一个新的列表现，去对比原始列表
                    ArrayList<DeviceInfo> updata = davellUtils.FindingNewDevices(new ArrayList<>(AfterList),AmassList);
                    /**
                     * 现判断updata是否为空
                     */
                    if(updata != null){
                        //把现有列表全部取出
                        ArrayList<DeviceInfo> srcData = davellUtils.getDeviceList();
                        // The same MAC merge as in the success branch.
                        for(int i = 0;i<updata.size();i++){
                            if (isAddEasyConfig(updata.get(i).getMac(),srcData)){
                                /**
                                 *  如果本地列表中
                                 *  mac存在就覆盖原来的对象
                                 */
                                for(DeviceInfo info : srcData){
                                    String mac = updata.get(i).getMac();
                                    if(mac.equals(info.getMac())){//mac存在就替换
                                        info.setId(updata.get(i).getId());
                                        info.setKey(updata.get(i).getKey());
                                        info.setName(updata.get(i).getName());//名字
                                        info.setPassword(updata.get(i).getPassword());
                                        info.setLock(updata.get(i).getLock());
                                        info.setSubdevice(updata.get(i).getSubdevice());//子设备，用户分享来的设备
                                    }
                                }


                            }else{
                                /**
                                 *  本地列表mac不存在就直接添加
                                 */

                                srcData.add(updata.get(i));
                            }
                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, srcData);//                            存

                        }
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),getString(R.string.successfully_added), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                finish();
                                startActivity(new Intent().setClass(mContext,MainActivity.class));
                            }
                        });
                    }else{
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint), getString(R.string.config_device_add_fail), new DialogInter() {
                            @Override
                            public void callback(boolean flag) {
                                //提示配置失败
                                finish();
                            }
                        });
                    }



                }
            },1000*10);

            //循环获取配置后的设备列表，10秒后结束
            AfterCycle =true;
            // Same 10-second blocking probe as the success branch.
            while (AfterCycle){
                AfterList = davellUtils.probeListAndAmass(new ArrayList<>(AfterList),true);
            }


        }

    }

    //判断添加的设备是否存在于 原始列表
    private boolean isAddEasyConfig(String selectDeviceMac,ArrayList<DeviceInfo> DeviceList) {
        // Linear scan comparing MAC strings exactly; an empty list gives false.
        boolean ismac = false;
        for (int i = 0; i < DeviceList.size(); i++) {
            if (selectDeviceMac.equals(DeviceList.get(i).getMac())) {
                ismac = true;
                break;
            }
        }
        return ismac;
    }


    /**
     *  easyConfig 延迟任务使用的 Handler
     */
    Handler easyCHandler = new Handler();



    /**
     *        取消配置一键配置
     */

    public Integer CancelEasyConfig(){
        myHandler.sendEmptyMessage(258);
        JsonObject j = openSdkPackaging.CancelEasyConfig();
        int code = j.get(DVConstants.CODE).getAsInt();
        String msg = j.get(DVConstants.MSG).getAsString();
        Log.e("ConfigDeviceActivity","执行取消"+msg);
        return code;
    }

    public Integer CancelBleConfig(){
        // The stop code is only logged; no caller checks it.
        int stop = BLSBLEConfigApi.stopDeviceConfig();
        Log.e("ConfigDeviceActivity","执行取消stopDeviceConfig"+stop);
        return stop;
    }

    /**
     * 设置监听
     */
    public void setListener(){

        //完成
        mFinish.setOnClickListener((v)->{
            // The same rule as the back key: with a run in progress, the screen closes only if
            // cancelling returns 0.
            if(progressbarDialog!=null&&progressbarDialog.isShowing()){
                if(CancelEasyConfig()==0){//取消成功
                }else{//取消不成功
                    return;
                }
            }
            finish();
        });

        //APconfig
        mApConfig.setOnClickListener((v)->{
            // Hands off to AP-mode configuration and closes this screen.
            Intent intent = new Intent(mContext, APConfigActivity.class);
            startActivity(intent);
            finish();
        });

        /* 显示密码*/
        mShowPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Switches between visible and masked text, then keeps the cursor at the end of the
            // password after the type change.
            if(isChecked){
                mWifiPSW.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                CharSequence pwdTxt = mWifiPSW.getText();
                mWifiPSW.setSelection(pwdTxt.length());//修改输入法光标的位置
            }else{
                mWifiPSW.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                CharSequence pwdTxt = mWifiPSW.getText();
                mWifiPSW.setSelection(pwdTxt.length());//修改输入法光标的位置
            }
        });
        //保留密码

        mKeepKey.setOnCheckedChangeListener((compoundButton, b) -> {
            // `commit` writes synchronously, so the flag is stored before `onDestroy` reads it on
            // a later visit.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(b){
                editor.putBoolean("iskeep",true);
                editor.commit();
            }else{
                editor.putBoolean("iskeep",false);
                editor.commit();

            }
        });
        //下一步
        mBtnEasyConfig.setOnClickListener(new View.OnClickListener() {
            // Rejects networks above 5000 MHz and opens the Wi-Fi picker. For example, 5180 MHz
            // shows the dialog while 2437 MHz continues. `wiFiFrequency` is still 0 if `InitNet`
            // never ran, and 0 passes the check.
            @Override
            public void onClick(View v) {

                if(wiFiFrequency >5000){//判断是否是2.4G频率，如果不是就弹框
                    CustomDialog customDialog = new CustomDialog(mContext);
                    customDialog.createDialog("", getString(R.string.wifi_err_tip), new DialogInter() {
                        @Override
                        public void callback(boolean flag) {
                            //进入系统WiFi设置界面
                            startActivity(new Intent().setAction(WifiManager.ACTION_PICK_WIFI_NETWORK));
                        }
                    });
                    return;
                }

                // Clearing `cycleAmass` stops the pre-config probe, so `AmassList` is frozen as
                // the "before" list that `FindingNewDevices` compares against.
                isByUesrCancle = false;
                cycleAmass=false;
                // Stops a second start while a run is still showing its dialog.
                if(progressbarDialog!=null&&progressbarDialog.isShowing()){//弹框已显示就不再重复执行
                    return;
                }
                // The dialog is built later on the main queue; the worker below starts without
                // waiting for it.
                myHandler.sendEmptyMessage(257);

                String ssid = mWifiSsid.getText().toString();//wifi名称
                String password = mWifiPSW.getText().toString();//wifi密码


                // A separate thread because both paths block: the SDK call and the probe loop, or
                // the BLE start. `isBleConFig` is true only after the receive service has reported
                // state 1.
                new Thread(()->{
                    if(isBleConFig){//蓝牙配置
                        Log.e("ConfigDeviceActivity","开始蓝牙配置");
                        BleConfig(ssid,password,20);
                    }else{//一键配置v
                        Log.e("ConfigDeviceActivity","开始一键配置");
                        easyConfig(ssid,password,gateway,1);
                    }

                }).start();


            }
        });

        tv_help.setOnClickListener((v)->{
            CustomDialog customDialog = new CustomDialog(mContext);
            customDialog.createHint(getString(R.string.config_device_check), getString(R.string.config_device_help_info));
        });
        tv_help2.setOnClickListener((v)->{
            CustomDialog customDialog = new CustomDialog(mContext);
            customDialog.createHint(getString(R.string.config_device_check3), getString(R.string.config_device_gdpr_info));
        });


        //SwitchWifi  进入系统WiFi设置界面
        mSwitchWifi.setOnClickListener((v)->{
            startActivity(new Intent().setAction(WifiManager.ACTION_PICK_WIFI_NETWORK));
        });

    }

    /**
     * progressbarDialog
     */
    private Dialog progressbarDialog;
    /**
     * Builds a progress dialog with a spinning image and a cancel link; it is not cancelable, so
     * it closes only through the cancel link, `dismiss` calls or message 258.
     */
    public void creatDialog(String msg) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.loading_dialog_with_cancle, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        TextView cancle = (TextView) v.findViewById(R.id.cancle);
        cancle.setOnClickListener((view)->{
            Log.e("ConfigDeviceActivity","点击了取消按钮");
            // The flag is set before cancelling, so `easyConfig` or `BleConfig` sees it when its
            // blocking call returns.
            isByUesrCancle = true;
            if(isBleConFig){
                CancelBleConfig();//执行取消
            }else{
                CancelEasyConfig();//执行取消
            }
            progressbarDialog.dismiss();
        });




        //加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                mContext, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        progressbarDialog = new Dialog(mContext, R.style.loading_dialog);
        progressbarDialog.setCancelable(false);
        progressbarDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    //防止快速点击
    private static long lastClickTime;
    /**
     * Returns true when called within 800 ms of the last accepted call; only accepted calls update
     * `lastClickTime`. Calls at 0, 500 and 1000 ms give false, true, false, because 1000 - 0 =
     * 1000 is not below 800. A difference of 0 also counts as accepted. The field is static, so
     * the timing is shared by all instances.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 800) {

            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     *   蓝牙部分代码
     */

    int errCode = -100;
    /**
     * Written by both BLE callbacks; the config callback treats 4 as a configured device, and the
     * receive callback treats 1 as the cue to use the BLE path.
     */
    int mBleState = -100;//蓝牙配置状态，4 为成功
    /**
     * Starts false, so the start button uses one-tap config, until the receive callback sees state
     * 1; it is never set back to false.
     */
    boolean isBleConFig = false;
    /**
     * Counts distinct MACs with state 4 and is shown after the success text; it is not reset
     * between runs, and neither is `successed`.
     */
    int Number = 0;

    /**
     * In MHz, as read in `InitNet`; values above 5000 are rejected as 5 GHz.
     */
    private int wiFiFrequency = 0;//wifi频率的值，大于5000为5G

    /**
     * The timeout is in seconds and becomes milliseconds: 20 becomes 20000 ms. Each state-4 result
     * stores its device at once, and `onTimeout` is where the outcome is shown and the dialog
     * closes.
     */
    public void BleConfig(String ssid,String psw,int timeout){//执行蓝牙配置

        BLEConfigInfo info = new BLEConfigInfo(ssid, psw, "");
        BLSBLEConfigApi.startDeviceConfigWithInfo(info, 1000 * timeout,
                new OnBLEConfigCallback() {
                    @Override
                    public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                        mBleState = bleConfigCallbackInfo.getState();
                        Log.e("mBleState","mBleState="+ mBleState);

                        // state 为 4 表示配置成功
                        if (mBleState == 4) {
                            Log.e("mBleState","进来过");
                            String getMac = bleConfigCallbackInfo.getMac();
                            //去重下
                            if(!successed.contains(getMac)){
                                // `successed` keeps repeat reports for the same MAC from being
                                // counted twice, but the device is still rewritten to storage on
                                // each report.
                                successed.add(getMac);//获得成功的mac值
                                Number++;//配置成功个数
                            }

                            // Gives the MAC the colon form, so it matches stored entries in
                            // `isAddBle`.
                            String mac = davellUtils.AddColon(getMac);//添加冒号
                            Log.e("onConfigResult", "mac=" + mac);

                            String token = bleConfigCallbackInfo.getToken();
                            int type = bleConfigCallbackInfo.getType();

                            // BLE results give only MAC, token and type; the other fields are set
                            // to fixed values.
                            DeviceInfo deviceInfo  =new DeviceInfo();
                            deviceInfo.setMac(mac);
                            deviceInfo.setKey(token);
                            deviceInfo.setType(type+"");
                            deviceInfo.setName("HVAC-HV2");
                            deviceInfo.setPassword(1);
                            deviceInfo.setId(1);
                            deviceInfo.setLock(0);
                            deviceInfo.setSubdevice(1);

                            ArrayList<DeviceInfo> srcData = davellUtils.getDeviceList();

                            // For a known MAC every field, type included, is overwritten from the
                            // new entry; otherwise the device is appended. Either way the list is
                            // written once.
                            if(isAddBle(mac,srcData)){
                                for(int i = 0;i<srcData.size();i++){
                                    if(srcData.get(i).getMac().equals(mac)){
                                        Log.e("mBleState","MAC相同");
                                        srcData.get(i).setId(deviceInfo.getId());
                                        srcData.get(i).setKey(token);
                                        srcData.get(i).setLock(0);
                                        srcData.get(i).setName(deviceInfo.getName());
                                        srcData.get(i).setPassword(deviceInfo.getPassword());
                                        srcData.get(i).setSubdevice(deviceInfo.getSubdevice());
                                        srcData.get(i).setType(deviceInfo.getType());
                                    }
                                }
                                Log.e("mBleState","MAC相同往下走");
                                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, srcData);
                            }else{//不相同就直接添加
                                srcData.add(deviceInfo);
                                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, srcData);
                            }

                        }

                    }
                    @Override
                    public void onStopped() {
                        Log.e("ConfigDeviceActivity","onStopped");
                    }
                    @Override
                    public void onTimeout() {
                        // Timeout is the only end point that reports a result; with `Number` at 0
                        // the failure dialog is shown. Dialogs are built through `runOnUiThread`.
                        myHandler.sendEmptyMessage(258);
                        if(Number>0){
                            runOnUiThread(()->{
                                Log.e("ConfigDeviceActivity","配置成功");
                                CustomDialog customDialog = new CustomDialog(mContext);
                                customDialog.createDialog(getString(R.string.hint),
                                        getString(R.string.successfully_added) + Number, new DialogInter() {
                                            @Override
                                            public void callback(boolean flag) {
                                                finish();
                                                startActivity(new Intent().setClass(mContext,MainActivity.class));
                                            }
                                        });

                            });
                        }else{
                            runOnUiThread(()->{
                                Log.e("ConfigDeviceActivity","配置失败");
                                CustomDialog customDialog = new CustomDialog(mContext);
                                customDialog.createDialog(getString(R.string.hint), getString(R.string.config_fail), new DialogInter() {
                                    @Override
                                    public void callback(boolean flag) {
                                        finish();
                                        startActivity(new Intent().setClass(mContext,MainActivity.class));
                                    }
                                });

                            });

                        }

                    }
                });

        // Runs once `startDeviceConfigWithInfo` returns, and shows the cancel toast only if the
        // flag is already set by then.
        runOnUiThread(()->{
            Log.e("ConfigDeviceActivity","makeText");
            if(isByUesrCancle){
                Toast.makeText(mContext,R.string.unconfigure,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * MACs already counted in `Number`.
     */
    ArrayList<String> successed = new ArrayList<>();//记录成功MAC

    /**
     *  开始扫描蓝牙
     */
    @SuppressLint("MissingPermission")
    private void StartBleSearch() {//开始扫描蓝牙
        // The service is stopped in `onDestroy`. The callback only records `errCode` and the
        // state, and its only effect is to switch later starts to the BLE path when the state is
        // 1.
        BLSBLEConfigApi.startBleReceiveService();
        // 设置蓝牙配网状态的回调
        BLEFastconHelper.getInstance().setOnBLEConfigCallback(new OnBLEConfigCallback() {
            @Override
            public void onConfigResult(final BLEConfigCallbackInfo retInfo) {
                errCode = retInfo.getErrCode();
                Log.e("errCode","errCode="+errCode);
                mBleState = retInfo.getState();
                Log.e("mBleState","mBleState="+mBleState);

                if(mBleState == 1 ){
                    isBleConFig = true;
                }

            }
            @Override
            public void onTimeout() {

            }
            @Override
            public void onStopped() {

            }
        });

    }

    /**
     * The same exact-string MAC scan as `isAddEasyConfig`; an empty list gives false.
     */
    final boolean isAddBle(String selectDeviceMac,ArrayList<DeviceInfo> DeviceList) {
        boolean ismac = false;
        for (int i = 0; i < DeviceList.size(); i++) {
            if (selectDeviceMac.equals(DeviceList.get(i).getMac())) {
                ismac = true;
                break;
            }
        }
        return ismac;

    }

}
