/*
 * Shows the startup screen, sets up the network SDK and waits for the locally stored devices to
 * become ready before opening MainActivity. On the first launch a permissions popup appears after
 * one second, and setup waits until that popup is dismissed; later launches set up at once. Setup
 * registers each stored device with the SDK, then a Timer polls their states once per second on
 * its own thread. The timer task posts a message to a main-thread Handler when no device reports
 * "NOT_INIT" any more, after the sixth tick, or at once if there are no devices. The Handler stops
 * the timer, starts MainActivity and finishes this screen.
 */
package com.privelix.davell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DVconstant.DVRequestID;
import com.privelix.davell.agreement.PrivacyPolicy;
import com.privelix.davell.agreement.UserLicenseAgreement;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.ToastUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {

    /**
     * loading界面
     */

    //初始化设备  操作实体类
    DavellUtils davellUtils;
    //存放本地存储设备ArrayList<DeviceInfo>的集合
    ArrayList<DeviceInfo> deviceArrayList = new ArrayList<>();

    /**
     * Created only in init(), so it stays null on a first launch until the popup is dismissed;
     * onDestroy checks for that.
     */
    Timer mTimer = null;
    InputCheckTimerTask mTask;
    Context mContext = this;
    /**
     * state_no   定时器时间
     */
    int state_no;


    Boolean isFirstLaunch;
    SharedPreferences sharedPreferences;
    private View mPopView;
    private PopupWindow mPopupWindow;


    /**
     * 开机    loading.......
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Holds only the "isFirst" flag that decides whether the permissions popup is shown.
        sharedPreferences = getSharedPreferences("showPermissions", Context.MODE_PRIVATE);
        //初始化数据操作实体类
        davellUtils = new DavellUtils(mContext);
        ((TextView) findViewById(R.id.versionNmae)).setText("Version:" + davellUtils.getVersionName());
        /**
         * 每次启动页面 存储数据重置
         */
        deviceArrayList.clear();
        // A missing key reads as true, so a fresh install counts as the first launch.
        isFirstLaunch = sharedPreferences.getBoolean("isFirst", true);
        if (isFirstLaunch) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isFirst", false);
            // The flag is written before the popup is shown. If the app is killed before the popup
            // is answered, the next launch skips it and goes straight to init().
            editor.commit();
            InitPopWindow();
            //延迟显示权限弹窗
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted with a delay rather than shown directly in onCreate, where the
                    // activity window is not yet attached; a screen left or rotated meanwhile has
                    // no window to show it in.
                    if (!isDestroyed())
                        mPopupWindow.showAtLocation(mPopView, Gravity.CENTER, 0, 30);
                }
            }, 1000);
            // Written only on the first launch.
            FileManager.writeObjectToFile("newDescription","1");

        } else {
            init();
        }
    }



    /**
     * The steps run in order: the SDK objects are created before devices are added, and devices
     * are added before the timer starts querying their states.
     */
    private void init(){
        /**
         * 获取BLNetwork
         */
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(getApplicationContext()
                .getFilesDir().toString(), null);

        /**
         * 初始化局域网 网络变化服务
         */
        openSdkPackaging.NetworkInit(mContext);

        /**
         * 配网 初始化网络
         */
        MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(LoadingActivity.this);
        openSdkPackaging.InitBLSmartHomeAPI();
        //获取存储在本地设备
        deviceArrayList = davellUtils.getDeviceList();
        if (deviceArrayList.size() != 0) {
            if (deviceArrayList.size() > 0) {
                // Each stored device is registered with the SDK, so getDeviceState can report on
                // it by MAC.
                for (int i = 0; i < deviceArrayList.size(); i++) {
                    /**
                     * 加载本地设备
                     */
                    openSdkPackaging.addDevice(deviceArrayList.get(i));
                }
            }
        }
        // The task is scheduled with no delay and a one-second period, so the first check runs at
        // once.
        mTask = new InputCheckTimerTask();
        if (mTimer == null) {
            mTimer = new Timer();
        }
         /*
         * 开启定时器，每秒检查一次设备状态
         */
        state_no = 0;
        mTimer.schedule(mTask, 0, 1000);
    }


    @Override
    protected void onDestroy() {
        // A screen left or recreated before the switch stops its timer, so it starts no MainActivity.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A message already queued by the timer is also dropped, so it cannot reach handleMessage
        // after the screen is gone.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * 实现线程
     */
    private class InputCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            // The first tick runs at about 0 s with state_no 1, so state_no reaches 6 at about 5
            // s.
            state_no++;
            Log.e("state_no", "state_no" + state_no);
            if (deviceArrayList.size() > 0) {
                int i;
                for (i = 0; i < deviceArrayList.size(); i++) {
                    String state = openSdkPackaging.getDeviceState(deviceArrayList.get(i).getMac());
                    // A device still in "NOT_INIT" stops the scan early, which leaves i below the
                    // list size.
                    if (state.equals("NOT_INIT")) break;
                }
                // Example: with 3 devices and the second still "NOT_INIT", i is 1, so nothing is
                // sent until state_no is 6. If all 3 are ready, i is 3 and the message is sent on
                // that tick.
                if (i == deviceArrayList.size()||state_no>5) {
                    sendMessages();

                }
            } else {
                sendMessages();
            }
        }
    }


    /**
     * Runs on the timer thread and only queues a message; the switch to MainActivity happens in
     * myHandler.
     */
    private void sendMessages() {
        Message message = myHandler.obtainMessage();// 获取消息
        Bundle bundle = new Bundle();// 存放数据
        bundle.putInt(DVConstants.KEY, DVRequestID.MESSAGE);
        message.setData(bundle);
        message.sendToTarget();// 向Handler发送消息
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int messages = msg.getData().getInt(DVConstants.KEY);

            if (messages == DVRequestID.MESSAGE) {
                // Stops further ticks, so the timer sends no more messages while MainActivity
                // starts.
                mTimer.cancel();

                /**
                 * 搜索结束 ，启动MainActivity
                 */
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Builds the popup but does not show it; onCreate shows it later.
     */
    private void InitPopWindow() {
        mPopView = getLayoutInflater().inflate(R.layout.popup_permissions, null, false);

        mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        // However the popup closes (agree, decline or a tap outside it), the start goes on.
        mPopupWindow.setOnDismissListener(this::init);

        // 同意
        mPopView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing and declining both close the popup, which goes on to init(); declining only adds a toast.
                mPopupWindow.dismiss();
            }
        });

        // 不同意
        mPopView.findViewById(R.id.no_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only shows this toast; startup continues as it does after agreeing.
                ToastUtils.showToast(mContext,getString(R.string.user_not_authorized3));
                mPopupWindow.dismiss();
            }
        });

        // 用户许可协议
        mPopView.findViewById(R.id.agreement).setOnClickListener(view -> startActivity(new Intent().setClass(mContext, UserLicenseAgreement.class)));

        // 隐私政策
        mPopView.findViewById(R.id.privacy).setOnClickListener(view -> startActivity(new Intent().setClass(mContext, PrivacyPolicy.class)));


    }
}
