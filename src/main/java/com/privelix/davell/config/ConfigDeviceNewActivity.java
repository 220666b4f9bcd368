/*
 * Walks the user through adding devices on the local network: an instruction screen, a Wi-Fi name
 * and password screen, and a progress screen that runs either Bluetooth configuration or easy
 * configuration. The Next button's tag carries the step number into configStep, which skips step
 * 2, and a failed start of configuration puts the tag back to 3. Location and then Bluetooth
 * permissions are checked on each resume, and a Bluetooth listener that reports a waiting device
 * switches the run to Bluetooth mode. A background thread collects the devices already visible
 * until configuration starts, and easy configuration compares a second collection against that
 * baseline. Results reach searchDeviceList on the UI thread, and the finish step merges them into
 * the saved device file.
 */
package com.privelix.davell.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.helper.BLEFastconHelper;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.JsonObject;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DeviceInfo;
import com.privelix.davell.NetworkUtil;
import com.privelix.davell.R;
import com.privelix.davell.agreement.PrivacyPolicy;
import com.privelix.davell.agreement.UserLicenseAgreement;
import com.privelix.davell.ap_config.APConfigActivity;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.DialogInter;
import com.privelix.davell.tools.ToastUtils;
import com.privelix.davell.view.SearchListAdapter;

import java.util.ArrayList;

@SuppressLint({"MissingInflatedId", "UseCompatLoadingForDrawables"})
public class ConfigDeviceNewActivity extends AppCompatActivity {
    private Context mContext = this;
    private Button btnNext;
    private ImageView btnReturn;
    private LinearLayout mainContainer;
    private AnimationDrawable animaitionFlash;
    private EditText etWifiName_Step3;
    private EditText etPassword_Step3;
    private CheckBox chkDispaly_Step3;
    private CheckBox chkKeepKey_Step3;
    private RelativeLayout rlConfigAnimation_Step4;
    private RelativeLayout rlSuccess_Step4;
    private RelativeLayout rlFail_Step4;
    private HandlerThread handlerThreadRetry;
    private HandlerThread handlerThreadProgress;
    private Handler handlerRetry;
    private Handler handlerProgress;
    // Seconds elapsed on the progress ring. It is incremented on the progress HandlerThread and
    // compared on the UI thread.
    private int counter;
    // Seconds elapsed in the retry countdown, reset to 0 by each startRetryDelay call.
    private int counterRetry;
    private Runnable retryRunnable;
    private Runnable progressRunnable;
    // Step now on screen. It becomes 4 only after execConfig succeeds; onResume and savePassword
    // act only while it is 3.
    private int currentStep;
    private String gateway;
    private int wiFiFrequency;
    // Holds -100 until the Bluetooth listener reports an error code; it is only logged here.
    private int errCode = -100;
    // Last state reported by a Bluetooth callback: 1 marks a device waiting for Bluetooth
    // configuration, and 4 marks a configured device.
    private int mBleState = -100;
    // Chooses the mode in execConfig, the progress timeout, the step 4 animation and the cancel
    // call in onDestroy. Only StartBleSearch's listener sets it, and nothing in this class sets it
    // back to false.
    private boolean isBleConfig = false;
    // MACs already counted, so repeated success callbacks for one device raise Number only once.
    private ArrayList<String> successed = new ArrayList<>();
    // Count of distinct devices that reached state 4; onTimeout reports success when it is above
    // 0.
    private int Number = 0;
    // Both loop flags are cleared on the main thread while the loops run on worker threads.
    private volatile boolean cycleAmass = true;

    private volatile boolean AfterCycle = true;
    // Created in configStep step 4 over searchDeviceList itself, so later adds show after
    // notifyDataSetChanged.
    private SearchListAdapter adapter = null;
    // Backing list of the step 4 adapter and source of the finish step's save; execConfig clears
    // it before each run.
    private ArrayList<DeviceInfo> searchDeviceList = new ArrayList<>();
    // The probe loops fill a copy and then swap it in, so the main thread only reads lists
    // that are no longer changed.
    volatile ArrayList<DeviceInfo> AmassList = new ArrayList<>();
    // Devices seen while easy configuration runs, compared against the AmassList baseline to find
    // newly joined devices.
    private volatile ArrayList<DeviceInfo> AfterList = new ArrayList<>();
    DavellUtils davellUtils;
    // Built during construction on the main thread, so this no-argument Handler posts to the main
    // looper and the easy-config result runnable may touch views.
    Handler easyCHandler = new Handler();
    // Messages only refresh the list, on the main looper. Configuration starts in configStep
    // before the adapter is set. A queued message is handled only after configStep returns, by
    // which point adapter exists.
    private Handler searchListHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }
    };
    // searchDeviceList is changed only on the UI thread, where the adapter and the finish step
    // read it. The easy-config worker thread and the Bluetooth callback post their devices here
    // (an add on the UI thread runs at once); the MAC is checked again since the same device may
    // be posted twice.
    private void addSearched(DeviceInfo deviceInfo) {
        runOnUiThread(() -> {
            if (!isAdd(deviceInfo.getMac(), searchDeviceList)) {
                searchDeviceList.add(deviceInfo);
                searchListHandler.sendEmptyMessage(0);
            }
        });
    }
    SharedPreferences sharedPreferences;
    // Started once per activity instance; the null check in onStart keeps a restart from launching
    // a second loop.
    private MyThread mMyThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_device_new);
        // Private preferences file holding the remembered password and its keep flag.
        sharedPreferences = getSharedPreferences(
                "keepkey", Context.MODE_PRIVATE);
        davellUtils = new DavellUtils(mContext);
        // initView must run first, because setListener attaches to btnReturn and btnNext, which
        // initView looks up.
        initView();
        setListener();
    }

    @Override
    protected void onStart() {
        if (mMyThread==null){
            mMyThread=new MyThread();
            mMyThread.start();
        }
        super.onStart();
    }

    class MyThread extends Thread{
        @Override
        public void run() {
            // Collects the devices seen before configuration starts. execConfig sets cycleAmass to
            // false before starting configuration, so AmassList stops changing from then on;
            // onDestroy clears it too. Each pass waits 500 ms.
            while (cycleAmass){
                try {
                    AmassList = davellUtils.probeListAndAmass(new ArrayList<>(AmassList), false);
                } catch (Exception e) {
                    // A failing pass is only logged, and the loop continues with the previous
                    // list.
                    Log.e("ConfigDeviceNewActivity","probeListAndAmass空指针");
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop by throwing from this thread.
                    throw new RuntimeException(e);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Ends the collecting thread when the screen is left before step 4.
        cycleAmass = false;
        // Cancels whichever mode isBleConfig selects, even if configuration never started.
        if (isBleConfig) {
            CancelBleConfig();
        } else {
            CancelEasyConfig();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so returning from a settings screen or the permission dialog
        // reruns the network and Bluetooth checks.
        initPermissions();
        // Coming back from the Wi-Fi picker on step 3 refreshes the network name; other steps
        // ignore it.
        if (currentStep == 3) {
            etWifiName_Step3.setText(getWifiName());
        }
    }

    private PopupWindow mPopupWindow;
    private View mPopView;
    // InitNet runs only when both location permissions are granted. Otherwise a popup explains the
    // request, and its agree button asks for them with code 9528.
    public void initPermissions(){
        int fineLocationPermissionState = ContextCompat.checkSelfPermission(mContext, Manifest.permission. ACCESS_FINE_LOCATION);
        int coarseLocationPermissionState = ContextCompat.checkSelfPermission(mContext, Manifest.permission. ACCESS_COARSE_LOCATION);
        if (fineLocationPermissionState == PackageManager.PERMISSION_GRANTED && coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED){
            InitNet();
        }else {
            InitPopWindow();
            // The 100 ms delay lets the activity window attach before showAtLocation needs its
            // token.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopupWindow.showAtLocation(mPopView, Gravity.CENTER,0,30);
                }
            },100);
        }
    }


    // Request code for the Bluetooth permissions; the location request uses the literal 9528.
    private final int REQUEST_PERMISSION_CODE=1001;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_PERMISSION_CODE:
                Log.e("蓝牙权限","蓝牙权限");
                // Only the first result is checked; for code 1001 that is BLUETOOTH_SCAN.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用蓝牙权限
                    initBLE();
                } else {
                    Toast.makeText(mContext,getString(R.string.turn_on_Bluetooth),Toast.LENGTH_SHORT).show();
                }
                return;
            case 9528:
                Log.e("位置权限","位置权限");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用位置权限
                   InitNet();
                } else {
                    Toast.makeText(mContext,getString(R.string.not_authorized),Toast.LENGTH_SHORT).show();
                }
                return;

        }
    }
    // Records the gateway and Wi-Fi frequency that execConfig uses, then chains to the Bluetooth
    // permission check, so Bluetooth setup is reached only after location is granted.
    private void InitNet(){
        NetworkUtil networkUtil = new NetworkUtil(mContext);
        networkUtil.getWIFISSID();
        networkUtil.startScan();
        gateway = networkUtil.getGateWay();
        wiFiFrequency = networkUtil.getWiFiFrequency();
        initPermission();
    }
    // With Bluetooth on, listening starts at once. With it off, the settings dialog appears only
    // while MyApplication.isFirstIn is true, and this clears the flag, so later resumes show
    // nothing; execConfig still blocks step 4 until Bluetooth is on.
    public void initBLE(){
        boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (enabled){
            StartBleSearch();
        }else {
            if (MyApplication.isFirstIn){
                MyApplication.isFirstIn = false;
                new CustomDialog(mContext).createDialog("", getString(R.string.turn_on_Bluetooth), new DialogInter() {
                    @Override
                    public void callback(boolean ok) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    private void initPermission() {
        int blePermissionState = ContextCompat.checkSelfPermission(mContext, Manifest.permission. BLUETOOTH_SCAN);
        int blePermissionState1 = ContextCompat.checkSelfPermission(mContext, Manifest.permission. BLUETOOTH_ADVERTISE);
        int blePermissionState2 = ContextCompat.checkSelfPermission(mContext, Manifest.permission. BLUETOOTH_CONNECT);
        // The three Bluetooth runtime permissions exist only from API 31; older releases go
        // straight to initBLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (blePermissionState == PackageManager.PERMISSION_GRANTED &&
                    blePermissionState1 == PackageManager.PERMISSION_GRANTED &&
                    blePermissionState2 == PackageManager.PERMISSION_GRANTED) {
                initBLE();
            } else {
                ActivityCompat.requestPermissions(ConfigDeviceNewActivity.this, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_CODE);
            }
        }else {
            initBLE();
        }
    }

    @SuppressLint("MissingPermission")
    private void StartBleSearch() {
        BLSBLEConfigApi.startBleReceiveService();
        BLEFastconHelper.getInstance().setOnBLEConfigCallback(new OnBLEConfigCallback() {
            @Override
            public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                if (bleConfigCallbackInfo != null) {
                    errCode = bleConfigCallbackInfo.getErrCode();
                    Log.e("errCode", "errCode=" + errCode);
                    mBleState = bleConfigCallbackInfo.getState();
                    Log.e("mBleState", "mBleState=" + mBleState);
                    // state 1: a device is waiting for Bluetooth configuration
                    if (mBleState == 1) {
                        isBleConfig = true;
                    }
                } else {
                    Log.e("bleConfigCallbackInfo", "bleConfigCallbackInfo=null");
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

    @SuppressLint("MissingPermission")
    public Integer CancelBleConfig() {
        int ds = BLSBLEConfigApi.stopDeviceConfig();
        Log.e("ConfigDeviceNewActivity", "执行取消stopDeviceConfig" + ds);
        return ds;
    }
    @SuppressLint("MissingPermission")
    public void BleConfig(String ssid, String pwd, int timeout) {
        BLSBLEConfigApi.startDeviceConfigWithInfoLegacy(new BLEConfigInfo(ssid, pwd, ""), timeout * 1000, new OnBLEConfigCallback() {
            @Override
            public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                if (bleConfigCallbackInfo != null) {
                    mBleState = bleConfigCallbackInfo.getState();
                    Log.e("mBleState", "mBleState=" + mBleState);
                    // state 4: device configured successfully
                    if (mBleState == 4) {
                        Log.e("mBleState", "进来过");
                        String mac = bleConfigCallbackInfo.getMac();
                        if (!successed.contains(mac)) {
                            successed.add(mac);
                            Number++;
                        }
                        //处理后的mac
                        String colonMac =   davellUtils.AddColon(mac);
                        Log.e("onConfigResult", "mac="+colonMac);
                        String token = bleConfigCallbackInfo.getToken();
                        int type = bleConfigCallbackInfo.getType();
                        // Every Bluetooth device is stored with the same fixed name, password, id,
                        // lock and subdevice values; only MAC, token and type come from the
                        // callback.
                        DeviceInfo deviceInfo=new DeviceInfo();
                        deviceInfo.setMac(colonMac);
                        deviceInfo.setKey(token);
                        deviceInfo.setType(type+"");
                        deviceInfo.setName("HVAC-HV2");
                        deviceInfo.setPassword(1);
                        deviceInfo.setId(1);
                        deviceInfo.setLock(0);
                        deviceInfo.setSubdevice(1);
                        // addSearched checks the MAC again on the UI thread, because this list is
                        // read here off that thread.
                        if (!isAdd(colonMac,searchDeviceList)){
                            addSearched(deviceInfo);
                        }
                    }
                } else {
                    Log.e("bleConfigCallbackInfo", "bleConfigCallbackInfo=null");
                }
            }

            @Override
            public void onTimeout() {
                // Success means at least one distinct MAC reached state 4 during the run; those
                // devices are already in the list.
                if (Number > 0) {
                    runOnUiThread(()->{
                        Log.e("ConfigDeviceNewActivity", "配置成功");
                        setVisibleInStep4(1);
                    });
                } else {
                    runOnUiThread(()->{
                        Log.e("ConfigDeviceNewActivity", "配置失败");
                        setVisibleInStep4(2);
                    });
                }
            }

            @Override
            public void onStopped() {
                Log.e("ConfigDeviceNewActivity", "onStopped");
            }
        });
    }
    // Linear search by exact MAC text; an empty list gives false. For example, "AA:BB" is found
    // only if some entry's getMac returns exactly "AA:BB".
    private boolean isAdd(String s,ArrayList<DeviceInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            if (s.equals(list.get(i).getMac())){
                return true;
            }
        }
        return false;
    }

    // Runs on the worker thread from execConfig and blocks in its loop until the delayed runnable
    // clears AfterCycle. The gateway argument is not passed on to the SDK call.
    public void easyConfig(String ssid,String key,String gateway,int mode){
        Log.e("ConfigDeviceNewActivity","easyConfig");
        JsonObject configResult=openSdkPackaging.easyConfig(ssid, key,null, mode);
        int code = configResult.get(DVConstants.CODE).getAsInt();
        String msg = configResult.get(DVConstants.MSG).getAsString();
        // The result is decided 10000 ms after the SDK call returns, regardless of the 55-second
        // progress ring. setVisibleInStep4 stops that ring early.
        easyCHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AfterCycle = false;
                Log.e("ConfigDeviceNewActivity", "循环结束");
                // The final pass uses isUpdate, so devices seen before the start and not yet saved
                // are also offered, not only new ones.
                ArrayList<DeviceInfo> finalList = davellUtils.FindingNewDevices(AfterList,AmassList);
                updateSearchList(finalList,true);
                // Reliable because addSearched, called here on the UI thread, adds immediately
                // rather than queueing.
                if (searchDeviceList.size() > 0){
                    setVisibleInStep4(1);
                }else {
                    setVisibleInStep4(2);
                }
            }
        }, 10000);
        // Set after the runnable is posted; the runnable fires 10 s later, clears the flag and
        // ends the loop on its next check.
        AfterCycle = true;
            while (AfterCycle) {
                try {
                    AfterList = davellUtils.probeListAndAmass(new ArrayList<>(AfterList), true);
                    // Each pass pushes the current difference to the UI, so devices appear while
                    // the search runs.
                    updateSearchList(null,false);
                }catch (Exception e){
                    Log.e("ConfigDeviceNewActivity","probeListAndAmass空指针");
                }
                try {
                    // A 10 ms pause between probes; the probe call itself sets most of the pace.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

    }

    // With a null list, the difference between AfterList and AmassList is computed here. Saved
    // devices are never offered. For example, with saved {A}, AmassList {A, C} and AfterList {B},
    // an isUpdate pass offers B and C but not A.
    private void updateSearchList(ArrayList<DeviceInfo> list,boolean isUpdate) {
        if (list == null){
            list = davellUtils.FindingNewDevices(AfterList,AmassList);
        }
        ArrayList<DeviceInfo> fileList = davellUtils.getDeviceList();
        if (list != null){
            for (DeviceInfo deviceInfo: list) {
                if (!isAdd(deviceInfo.getMac(),searchDeviceList)&&!isAdd(deviceInfo.getMac(),fileList)){
                    addSearched(deviceInfo);
                }
            }
        }
        if (isUpdate){
            if (AfterList != null){
               for (DeviceInfo dev:AfterList){
                   if (!isAdd(dev.getMac(),fileList)&&!isAdd(dev.getMac(),searchDeviceList)){
                       addSearched(dev);
                   }
               }
            }
            if (AmassList != null){
               for (DeviceInfo dev:AmassList){
                   if (!isAdd(dev.getMac(),fileList)&&!isAdd(dev.getMac(),searchDeviceList)){
                       addSearched(dev);
                   }
               }
            }
        }
    }

    // Returns false to keep the user on step 3. Bluetooth must be on even for easy configuration,
    // and a Wi-Fi frequency above 5000 shows the network tip instead of starting.
    private boolean execConfig() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new CustomDialog(mContext).createDialog("", getString(R.string.turn_on_Bluetooth), new DialogInter() {
                @Override
                public void callback(boolean ok) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                }
            });
            return false;
        }
        if (wiFiFrequency > 5000) {
            new CustomDialog(mContext).createDialog("", getString(R.string.wifi_err_tip), new DialogInter() {
                @Override
                public void callback(boolean ok) {
                    startActivity(new Intent().setAction(WifiManager.ACTION_PICK_WIFI_NETWORK));
                }
            });
            return false;
        }
        // Stops the collection thread so AmassList stays fixed as the baseline for easy
        // configuration.
        cycleAmass = false;
        String wifiSSID = etWifiName_Step3.getText().toString();
        String wifiPassword = etPassword_Step3.getText().toString();
        //清空
        searchDeviceList.clear();
        // A retry from the fail screen also starts from an empty list.
        if (isBleConfig) {
            //使用蓝牙
            Log.e("ConfigDeviceNewActivity", "开始蓝牙配置");
            BleConfig(wifiSSID, wifiPassword, 20);
        } else {
            // easyConfig loops until its 10-second runnable ends it, so it gets its own thread
            // rather than blocking the UI thread.
            new Thread(()->{
                Log.e("ConfigDeviceNewActivity", "开始一键配置");
                easyConfig(wifiSSID, wifiPassword,gateway,1);
            }).start();
        }
        return true;
    }

    // Ticks once a second up to timeOut and shows percent by integer division. For example, with
    // timeOut 20, after 5 ticks the ring is at 5 and the text reads 5*100/20 = 25%. Each call
    // makes a new HandlerThread; setVisibleInStep4(0) has already quit the previous one.
    private void startProgress(final int timeOut) {
        handlerThreadProgress = new HandlerThread("ConfigProgress");
        handlerThreadProgress.start();
        handlerProgress = new Handler(handlerThreadProgress.getLooper());
        CircularProgressIndicator circularProgress = rlConfigAnimation_Step4.findViewById(R.id.imageView_config_animation);
        TextView tvProgress = rlConfigAnimation_Step4.findViewById(R.id.textView_process);

        tvProgress.setText("0" + "%");
        circularProgress.setMax(timeOut);
        circularProgress.setProgress(0);
        circularProgress.setIndeterminate(true);
        circularProgress.setIndeterminate(false);
        counter = 0;
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                counter++;
                runOnUiThread(() -> {
                    // Past timeOut nothing is reposted, so the ring stays full until a result
                    // screen replaces it.
                    if (counter <= timeOut) {
                        circularProgress.setProgress(counter);
                        tvProgress.setText(counter * 100 / timeOut + "%");
                        handlerProgress.postDelayed(this, 1000);
                    }
                });
            }
        };
        handlerProgress.postDelayed(progressRunnable, 1000);
    }

    // Null checks cover screens left before any run started, such as pressing return on step 1.
    private void stopProgress() {
        if (handlerProgress != null) {
            handlerProgress.removeCallbacks(progressRunnable);
        }
        if (handlerThreadProgress != null) {
            handlerThreadProgress.quitSafely();
        }
    }

    // Counts down in the try-again caption. With timeOut 5 it shows "(5s)", then "(4s)" down to
    // "(0s)", and on the sixth tick it restores the plain caption and stops.
    private void startRetryDelay(final int timeOut) {
        handlerThreadRetry = new HandlerThread("RetryDelay");
        handlerThreadRetry.start();
        handlerRetry = new Handler(handlerThreadRetry.getLooper());
        TextView tvTryAgain = rlFail_Step4.findViewById(R.id.textView_try_again);
        // Captured before the suffix is added, so the plain caption can be restored exactly.
        final String retryCaption = tvTryAgain.getText().toString();
        counterRetry = 0;
        tvTryAgain.setText(retryCaption + "(" + (timeOut-counterRetry) + "s)");
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                counterRetry++;
                runOnUiThread(() -> {
                    if (counterRetry <= timeOut) {
                        tvTryAgain.setText(retryCaption + "(" + (timeOut-counterRetry) + "s)");
                        handlerRetry.postDelayed(this, 1000);
                    } else {
                        tvTryAgain.setText(retryCaption);
                        stopRetryDelay();
                    }
                });
            }
        };
        handlerRetry.postDelayed(retryRunnable, 1000);
    }

    private void stopRetryDelay() {
        if (handlerRetry != null) {
            handlerRetry.removeCallbacks(retryRunnable);
        }
        if (handlerThreadRetry != null) {
            handlerThreadRetry.quitSafely();
        }
    }

    // Tag 1 marks step 1 for the Next listener, which adds one on each click.
    private void initView() {
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        animaitionFlash = new AnimationDrawable();
        btnReturn = (ImageView) findViewById(R.id.btn_return);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setTag(1);
        configStep(1);
    }

    private String getWifiName() {
        return new NetworkUtil(mContext).getWIFISSID();
    }

    // Acts only while step 3 is current, so the return button on other steps leaves the stored
    // values alone. commit writes synchronously before the screen changes.
    private void savePassword(){
        if (currentStep == 3) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean isRem = chkKeepKey_Step3.isChecked();
            if(isRem)
            {
                //保存密码
                editor.putString("password",etPassword_Step3.getText().toString());
                editor.putBoolean("iskeep",true);
            }
            else
            {
                editor.putString("password","");
                editor.putBoolean("iskeep",false);
            }
            editor.commit();
        }
    }
    //读取密码
    private void getPassword(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Without the keep flag the password field stays empty and the box unchecked.
        boolean isRem = sharedPreferences.getBoolean("iskeep" , false);
        if(isRem)
        {
            String sp = sharedPreferences.getString("password","");
            etPassword_Step3.setText(sp);
            chkKeepKey_Step3.setChecked(true);
        }
        else
        {
            chkKeepKey_Step3.setChecked(false);
        }
    }

    // Returns the SDK's result code; onDestroy ignores it, and only the message is logged.
    public Integer CancelEasyConfig(){
        JsonObject CancelResult = openSdkPackaging.CancelEasyConfig();
        int code = CancelResult.get(DVConstants.CODE).getAsInt();
        String msg = CancelResult.get(DVConstants.MSG).getAsString();
        Log.e("ConfigDeviceNewActivity","执行取消"+msg);
        return code;
    }


    private void setListener() {
        btnReturn.setOnClickListener(res -> {
            // The password is saved first, since finish discards the step 3 fields.
            savePassword();
            MyApplication.isConfigDeviceActivityClose = true;
            stopProgress();
            stopRetryDelay();
            finish();
        });
        btnNext.setOnClickListener(res -> {
            // Tag 1 becomes 3 by skipping step 2; tag 3 becomes 4, which starts configuration; tag
            // 4 becomes 5, which reaches the default branch and finishes.
            int nextStep = (int) res.getTag() + 1;
            if (nextStep == 2) {
                nextStep++;
            }
            res.setTag(nextStep);
            configStep(nextStep);
        });
    }

    private void configStep(int step) {
        // Step 4 clears the container only after execConfig succeeds, so a refused start leaves
        // the step 3 form in place.
        if (step < 4) {
            currentStep = step;
            mainContainer.removeAllViews();
        }
        switch (step) {
            case 1:
                ConstraintLayout rlStep1 = (ConstraintLayout) getLayoutInflater().inflate(R.layout.activity_config_device_new_step_1, null);
                // Inflated with a null parent, so the layout params are set explicitly to fill the
                // container.
                rlStep1.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mainContainer.addView(rlStep1);
                ImageView ivFlashStep1 = (ImageView) rlStep1.findViewById(R.id.device_flash);
                ivFlashStep1.setImageResource(R.drawable.animation_flash);
                rlStep1.findViewById(R.id.switch_ap).setOnClickListener(tvSwitchApOnClickListener);
                rlStep1.findViewById(R.id.go_connect).setOnClickListener(tvGoConnectOnClickListener);
                animaitionFlash = (AnimationDrawable) ivFlashStep1.getDrawable();
                animaitionFlash.setOneShot(false);
                if (!animaitionFlash.isRunning()) {
                    animaitionFlash.start();
                }
                break;
            case 3:
                RelativeLayout rlStep3 = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_config_device_new_step_3, null);
                rlStep3.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mainContainer.addView(rlStep3);
                etWifiName_Step3 = (EditText) rlStep3.findViewById(R.id.editText_ssid);
                etWifiName_Step3.setText(getWifiName());
                etPassword_Step3 = (EditText) rlStep3.findViewById(R.id.editText_password);
                // The password starts masked; the show checkbox switches the input type.
                etPassword_Step3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                rlStep3.findViewById(R.id.imageView_switch_wifi).setOnClickListener(ivSwitchWifiOnClickListener);
                rlStep3.findViewById(R.id.textView_display_label).setOnClickListener(tvCheckedDisplayLabel);
                chkDispaly_Step3 = (CheckBox) rlStep3.findViewById(R.id.checkbox_pass_show);
                chkDispaly_Step3.setOnCheckedChangeListener(chkDispalyOnCheckedChangedListener);
                rlStep3.findViewById(R.id.textView_remember_label).setOnClickListener(tvCheckedKeepPassword);
                chkKeepKey_Step3 = (CheckBox) rlStep3.findViewById(R.id.checkbox_pass_remember);
                rlStep3.findViewById(R.id.textView_help_1).setOnClickListener(tvHelp1OnClickListener);
                rlStep3.findViewById(R.id.textView_help_2).setOnClickListener(tvHelp2OnClickListener);
                // Runs after the checkbox and password field are bound, because it fills both.
                getPassword();
                break;
            case 4:
                // Called while currentStep is still 3, the only step at which savePassword writes.
                savePassword();
                if (!execConfig()) {
                    // Resets the tag and step so the next Next click tries step 4 again.
                    btnNext.setTag(step - 1);
                    currentStep = step - 1;
                    return;
                }
                currentStep = step;
                mainContainer.removeAllViews();
                btnNext.setText(getString(R.string.main_change_finish));
                RelativeLayout rlStep4 = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_config_device_new_step_4, null);
                rlStep4.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mainContainer.addView(rlStep4);
                rlConfigAnimation_Step4 = (RelativeLayout) rlStep4.findViewById(R.id.relativeLayout_config_animation);
                rlSuccess_Step4 = (RelativeLayout) rlStep4.findViewById(R.id.relativeLayout_success);
                rlFail_Step4 = (RelativeLayout) rlStep4.findViewById(R.id.relativeLayout_fail);
                rlFail_Step4.findViewById(R.id.textView_try_again).setOnClickListener(tvTryAgainOnClickListenner);

                // Must precede startProgress, because setVisibleInStep4 stops any running
                // progress.
                setVisibleInStep4(0);
                // 20 seconds matches the timeout passed to BleConfig; easy configuration uses 55
                // on the ring.
                startProgress(isBleConfig ? 20 : 55);
                ImageView ivFlashStep4 = (ImageView) rlConfigAnimation_Step4.findViewById(R.id.imageView_config_type);
                ivFlashStep4.setImageResource(isBleConfig ? R.drawable.animation_bluetooth_flash : R.drawable.animation_wifi_flash);
                animaitionFlash = (AnimationDrawable) ivFlashStep4.getDrawable();
                animaitionFlash.setOneShot(false);
                if (!animaitionFlash.isRunning()) {
                    animaitionFlash.start();
                }
                ListView listView=rlStep4.findViewById(R.id.listView_search);
                // The adapter reports taps through searchListEventHandler with the row position.
                adapter=new SearchListAdapter(mContext,searchDeviceList ,searchListEventHandler);
                listView.setAdapter(adapter);
                break;
            // Step 5 or higher: merges the found devices into the saved list and leaves. The file
            // is written after each new device and once more at the end, so it is written even
            // when nothing is new.
            default:
                //扫描完毕后退出
                stopProgress();
                stopRetryDelay();
                ArrayList<DeviceInfo> devices=davellUtils.getDeviceList();
                for (DeviceInfo deviceInfo: searchDeviceList) {
                    if (!isAdd(deviceInfo.getMac(),devices)){
                        devices.add(deviceInfo);
                        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, devices);
                    }
                }
                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, devices);
                finish();
                break;
        }
    }

    // Clicks during the countdown carry an "(Ns)" suffix, so they fail the equality check and are
    // ignored.
    private View.OnClickListener tvTryAgainOnClickListenner = v -> {
        String label=((TextView)v).getText().toString();
        if (getString(R.string.searching_try_again).equals(label)){
            if (execConfig()) {
                // Shows the progress panel before the new progress starts, for the same ordering
                // reason as step 4.
                setVisibleInStep4(0);
                startProgress(isBleConfig ? 20 : 55);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener chkDispalyOnCheckedChangedListener = (buttonView, isChecked) -> {
        if (isChecked) {
            etPassword_Step3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            etPassword_Step3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    };
    // Clicking the label flips the box, which fires the checked listener that changes the input
    // type.
    private View.OnClickListener tvCheckedDisplayLabel = v -> {
        if (chkDispaly_Step3.isChecked()) {
            chkDispaly_Step3.setChecked(false);
        } else {
            chkDispaly_Step3.setChecked(true);
        }
    };
    private View.OnClickListener tvCheckedKeepPassword = v -> {
        if (chkKeepKey_Step3.isChecked()) {
            chkKeepKey_Step3.setChecked(false);
        } else {
            chkKeepKey_Step3.setChecked(true);
        }
    };
    private View.OnClickListener tvHelp1OnClickListener = v -> new CustomDialog(mContext).createHint(getString(R.string.config_device_check), getString(R.string.config_device_help_info));
    private View.OnClickListener tvHelp2OnClickListener = v -> new CustomDialog(mContext).createHint(getString(R.string.config_device_check3), getString(R.string.config_device_gdpr_info));
    private View.OnClickListener ivSwitchWifiOnClickListener =v ->startActivity(new Intent().setAction(WifiManager.ACTION_PICK_WIFI_NETWORK));
    private View.OnClickListener tvGoConnectOnClickListener = v ->startActivity(new Intent().setAction(WifiManager.ACTION_PICK_WIFI_NETWORK));
    private View.OnClickListener tvSwitchApOnClickListener = v -> {
        startActivity(new Intent(mContext,APConfigActivity.class));
        // Finishes this screen so back does not return to it from AP configuration.
        finish();
    };

    // State 0 shows progress, 1 success and 2 failure; any other value hides all three panels.
    // Failure also starts the 5-second retry countdown.
    private void setVisibleInStep4(int state) {
        stopProgress();
        rlConfigAnimation_Step4.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        rlSuccess_Step4.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        rlFail_Step4.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == 2) {
            startRetryDelay(5);
        }
    }

    // Reads the tapped position from the message data and asks before adding that device. The
    // saved list gets it only if its MAC is not there yet.
    private Handler searchListEventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int position = msg.getData().getInt("position");
            DeviceInfo info = searchDeviceList.get(position);
            new CustomDialog(mContext).createDialog(
                    getString(R.string.add),
                    info.getName() + " " + getString(R.string.joinlist),
                    isConfirmed -> {
                ArrayList<DeviceInfo> fileList = davellUtils.getDeviceList();
                // An empty saved list skips the lookup; both paths write the file and show the
                // same toast.
                if (fileList.size() > 0) {
                    if (isAdd(info.getMac(),fileList)) {
                        ToastUtils.showToast(mContext,getString(R.string.been_added));
                    }else {
                        fileList.add(info);
                        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, fileList);
                        ToastUtils.showToast(mContext,getString(R.string.successfully_added));
                    }
                }else {
                    fileList.add(info);
                    FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, fileList);
                    ToastUtils.showToast(mContext,getString(R.string.successfully_added));
                }
            });
        }
    };
    private void InitPopWindow(){
        mPopView=getLayoutInflater().inflate(R.layout.popup_permissions, null);
        // The popup is focusable and ignores outside touches, so the user must pick agree or
        // decline.
        mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置PopupWindow的背景
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // 设置PopupWindow是否能响应点击事件
        mPopupWindow.setTouchable(true);
        // 设置PopupWindow是否能获取焦点
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        // 设置PopupWindow的阴影
        mPopupWindow.setElevation(16);
        mPopView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 9528 is handled in onRequestPermissionsResult, which runs InitNet when the
                // permissions are granted.
                ActivityCompat.requestPermissions(ConfigDeviceNewActivity.this,new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 9528);
                mPopupWindow.dismiss();
            }
        });
        mPopView.findViewById(R.id.no_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToast(mContext,getString(R.string.user_not_authorized3));
                mPopupWindow.dismiss();
            }
        });
        mPopView.findViewById(R.id.agreement).setOnClickListener(v -> startActivity(new Intent().setClass(mContext, UserLicenseAgreement.class)));
        mPopView.findViewById(R.id.privacy).setOnClickListener(v -> startActivity(new Intent().setClass(mContext, PrivacyPolicy.class)));
    }
}
