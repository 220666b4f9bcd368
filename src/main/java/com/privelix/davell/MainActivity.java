/*
 * Shows the user's saved devices as a reorderable list, refreshes each row's live state and lets
 * the user rename, lock, delete or open a device. On every resume the saved device and history
 * lists are reloaded, published to MyApplication's static fields, merged with a fresh SDK probe,
 * saved, and turned into placeholder rows. One RefreshTask per device then queries it in the
 * background and fills in its row. DeviceList and the row maps in devices are kept in the same
 * order, so positions from list events index both. Changes to DeviceList are saved to storage on
 * stop, on confirmed exit and on delete.
 */
package com.privelix.davell;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.Voice.SelectAreaActivity;
import com.privelix.davell.config.ConfigDeviceActivity;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.tools.DialogInter;
import com.privelix.davell.tools.ToastUtils;
import com.privelix.davell.view.DragListAdapter;
import com.privelix.davell.view.DragListView;
import com.privelix.davell.view.OnResultInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements OnResultInterface {

    Context mContext = this;
    /**
     * Every device ever probed, keyed by MAC; new probe results are appended here and it is saved
     * under HISTORY_KEY, separately from DeviceList.
     */
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<>();
    /**
     * The devices shown on screen, saved under DEVICE_KEY; its order must match devices because
     * list positions index both.
     */
    ArrayList<DeviceInfo> DeviceList = new ArrayList<>();
    /**
     * Row data for the adapter, one map per device; the adapter is built on this same list, so it
     * is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Map<String, Object>> devices = new ArrayList<>();
    private DragListView listView;
    private DragListAdapter adapter = null;
    private LinearLayout ll_probe;
    private LinearLayout ll_config;
    private LinearLayout ll_voice;
    private RelativeLayout rel_change;
    private TextView txt_change;
    private RelativeLayout main_setting;
    private SwipeRefreshLayout mSwipeLayout;
    int errorCode = 0;
    private TextView tvCount = null;
    DavellUtils davellUtils;
    /**
     * Taps counted within the current burst of quick taps; the delayed single-tap check and the
     * firmware prompt both read it.
     */
    int count = 1;
    /**
     * Time of the previous list tap; a tap that comes within interval of it counts as a repeat
     * tap.
     */
    private long firstTime = 0;  // ms
    private long interval = 500;  // ms
    private Timer delayTimer;
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        davellUtils = new DavellUtils(mContext);

        findView();

        setListener();

    }

    @Override
    protected void onResume() {
        // DeviceList is loaded again on each resume, so edits made in other screens show up here.
        DeviceList = davellUtils.getDeviceList();
        for (int i = 0; i < DeviceList.size(); i++) {
            Log.e("DeviceList", "DeviceList" + DeviceList.get(i).getKey());
        }
        HistoryList = davellUtils.getHistoryList();
        // Both static fields get the same list object, so later in-place changes here are also
        // seen through them.
        MyApplication.DeviceList = DeviceList;
        MyApplication.deviceArrayList = DeviceList;

        // Probing runs before Refresh so the rows are built from names and locks the SDK has just
        // reported.
        probe_and_update_List();
        // 刷新List界面
        Refresh();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // DeviceList is saved on stop because reorders from saveResult and lock and rename changes
        // are only held in memory until then.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The list is saved before System.exit(0) because the process ends without reaching
        // onStop.
        DialogInter dialogInter = confirmed -> {
            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
            System.exit(0);
        };

        CustomDialog dialog = new CustomDialog(mContext);
        dialog.createDialog(getString(R.string.prompt), getString(R.string.is_quit), dialogInter);
    }

    private void findView() {
        // 初始化界面控件listView
        listView = (DragListView) findViewById(R.id.device_list_view);
        // 初始化listView的适配器
        adapter = new DragListAdapter(mContext, devices, this);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
        ll_config = (LinearLayout) findViewById(R.id.ll_config);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
        txt_change = (TextView) findViewById(R.id.txt_drag_menu);
        rel_change = (RelativeLayout) findViewById(R.id.rel_drag_menu);
        main_setting = (RelativeLayout) findViewById(R.id.main_setting);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setColorSchemeResources(R.color.redcolor);
    }

    /**
     * Merges each probed device into both stored lists by MAC, copying name, key, lock, password,
     * subdevice and type. A probed device that is not in DeviceList is only added to the history.
     * With an empty probe result the history file is left untouched and only DeviceList is saved.
     */
    public void probe_and_update_List() {
        boolean ischangeList;
        ArrayList<DeviceInfo> list = openSdkPackaging.probeList();
        for (int i = 0; i < list.size(); i++) {
            ischangeList = true;
            DeviceInfo di = list.get(i);
            Log.e("DeviceList", "dimac=" + di.getMac());
            Log.e("DeviceList", "dimac=" + di.getLock());
            Log.e("DeviceList", "dikey=" + di.getKey());
            for (int j = 0; j < DeviceList.size(); j++) {
                if (di.getMac().equals(DeviceList.get(j).getMac())) {
                    DeviceList.get(j).setName(di.getName());
                    DeviceList.get(j).setKey(di.getKey());
                    DeviceList.get(j).setLock(di.getLock());
                    DeviceList.get(j).setPassword(di.getPassword());
                    DeviceList.get(j).setSubdevice(di.getSubdevice());
                    DeviceList.get(j).setType(di.getType());
                }
            }
            // The flag stays true only when no history entry has this MAC, so each new device is
            // appended to the history once.
            for (int j = 0; j < HistoryList.size(); j++) {
                if (di.getMac().equals(HistoryList.get(j).getMac())) {
                    HistoryList.get(j).setName(di.getName());
                    HistoryList.get(j).setKey(di.getKey());
                    HistoryList.get(j).setLock(di.getLock());
                    HistoryList.get(j).setPassword(di.getPassword());
                    HistoryList.get(j).setSubdevice(di.getSubdevice());
                    HistoryList.get(j).setType(di.getType());
                    ischangeList = false;
                }
            }
            if (ischangeList) {
                HistoryList.add(di);
            }
            // The history is written once for each probed device, so the file matches the
            // in-memory list after every merge.
            FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        for (int i = 0; i < DeviceList.size(); i++) {
            Log.e("DeviceList", "DeviceList2=" + DeviceList.get(i).getKey());
        }
        // The runnable goes to the current thread's queue, so registering the devices with the SDK
        // runs after this call and the Refresh that follows have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < DeviceList.size(); i++) {
                    openSdkPackaging.addDevice(DeviceList.get(i));
                }
            }
        });
    }

    /**
     * Rebuilds every row as a placeholder, then starts one query per device to fill in real
     * values. If DeviceList is empty nothing is cleared or rebuilt.
     */
    public void Refresh() {
        if (DeviceList.size() > 0) {
            devices.clear();
            for (int i = 0; i < DeviceList.size(); i++) {
                Map<String, Object> map = new HashMap();
                DeviceInfo device = DeviceList.get(i);
                // Any non-zero lock value is shown as locked (1).
                map.put("device_lock", device.getLock() == 0 ? 0 : 1);
                map.put("device_name", device.getName());
                map.put("device_mac", device.getMac());
                map.put("set_temp", "--" + "°C");
                map.put("room_temp", "--" + "°C");
                map.put("power", R.drawable.power_off);
                map.put("DVType", 0);
                map.put("device_state", R.drawable.s_init);
                devices.add(map);
                adapter.notifyDataSetChanged();
            }
            for (int i = 0; i < DeviceList.size(); i++) {
                // THREAD_POOL_EXECUTOR lets the device queries run in parallel instead of one
                // after another on AsyncTask's default serial executor. Each task finds its row by
                // MAC, so the order in which the tasks finish does not matter.
                new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceList.get(i).getMac());
            }

        }
    }

    /**
     * Reloads the history from storage and, for each entry whose MAC matches, sets the new name
     * unless isRemove is set, then writes the whole list back. Nothing is written when the list is
     * null or empty, or when no entry matches.
     */
    private void updateProbeDeviceList(String mac, String name, boolean isRemove) throws IOException {
        ArrayList<DeviceInfo> list = davellUtils.getHistoryList();
        if (list != null && list.size() > 0) {
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getMac().equals(mac)) {
                    if (!isRemove)
                        list.get(j).setName(name);
                    FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, list);
                }
            }
        }

    }

    private void setListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting to the UI thread's queue lets the refresh gesture's callback return
                // before the probe and rebuild run; the spinner is cleared only after both have
                // finished.
                new Handler().post(() -> {
                    probe_and_update_List();
                    Refresh();
                    mSwipeLayout.setRefreshing(false);
                });
            }
        });
        // 初始化拖动、删除标签
        rel_change.setOnClickListener(v -> {
            // DragListView.FLAG is static and is read by the list view; true means drag mode, in
            // which pull-to-refresh is turned off.
            if (DragListView.FLAG) {
                DragListView.FLAG = false;
                txt_change.setText(R.string.main_change_edit);
                mSwipeLayout.setEnabled(true);
            } else {
                DragListView.FLAG = true;
                txt_change.setText(R.string.main_change_move);
                mSwipeLayout.setEnabled(false);
            }
        });
        main_setting.setOnClickListener(v -> startActivity(new Intent().setClass(mContext, SettingActivity.class)));
        // 初始化自定义滑动控件单条点击事件
        //单击
        listView.setOnItemClickListener((arg0, arg1, pos, arg3) -> {
            // Single and repeated taps are told apart by timing. A tap that comes more than
            // interval after the previous one resets count to 1 and schedules a check. For
            // example, taps at 0 ms and 300 ms give count 2, so the check at 500 ms finds count !=
            // 1 and skips the single-tap action.
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > interval) {
                count = 1;
                Log.e("count2", "count2+" + count);
                // The check runs one interval after the first tap and acts only if no further tap
                // arrived in that window.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (count == 1) {//单击事件

                            MyApplication.DeviceList = DeviceList;
                            MyApplication.selectedDevice = DeviceList.get(pos);
                            MyApplication.selectDeviceMac = DeviceList.get(pos).getMac();
                            MyApplication.selectDeviceName = DeviceList.get(pos).getName();
                            // The query is posted to this thread's Handler, so it runs on the UI
                            // thread after the delayed runnable has returned.
                            new Handler().post(() -> {

                                JsonObject out = openSdkPackaging.passThrough(DeviceList.get(pos).getMac(), "01030000001705c4");
                                Log.e("out", "out=" + out);
                                errorCode = out.get(DVConstants.CODE).getAsInt();
                                if (errorCode == 0) {
                                    String data = out.get(DVConstants.DATA).getAsString();
                                    int length = data.length() / 2;
                                    // The reply must be longer than 47 bytes so that byte 47
                                    // exists, and no longer than the shared buffer
                                    // MyApplication.ret. Otherwise a query-failed hint is shown.
                                    if (length <= 47 || length > MyApplication.ret.length) {
                                        CustomDialog dialog = new CustomDialog(mContext);
                                        dialog.createHint(getString(R.string.hint), getString(R.string.control_device_query_fail));
                                        return;
                                    }
                                    // Each pair of hex characters becomes one byte, so a
                                    // 102-character reply fills ret[0..50].
                                    for (int i = 0; i < data.length() / 2; ++i) {
                                        MyApplication.ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                                    }
                                    // The CRC covers every byte except the last two. The last two
                                    // bytes hold the expected CRC with the low byte first. For a
                                    // 51-byte reply, the code compares the CRC of ret[0..48] with
                                    // ret[50] << 8 | ret[49].
                                    int crc = MyApplication.Modbus_CRC16(MyApplication.ret, data.length() / 2 - 2);
                                    int crc_Code = ((MyApplication.ret[data.length() / 2 - 1] & 255) << 8) | (MyApplication.ret[data.length() / 2 - 2] & 255);
                                    if (crc == crc_Code) {
                                        davellUtils.SwitchUI(MyApplication.ret[47]);
                                    } else {
                                        CustomDialog dialog = new CustomDialog(mContext);
                                        dialog.createHint(getString(R.string.hint), getString(R.string.control_device_query_fail));
                                    }
                                } else {
                                    CustomDialog dialog = new CustomDialog(mContext);
                                    dialog.createHint(getString(R.string.hint), davellUtils.SwitchErrorCode(errorCode));
                                }
                            });
                        }
                    }
                }, interval);
            } else {
                // Each tap within interval of the previous one adds to count. Because firstTime
                // moves forward on every tap, the gap is measured between consecutive taps, not
                // from the first tap.
                count++; //双击事件
                Log.e("count", "count+" + count);
                // The firmware version is shown from the sixth quick tap onward, and again on each
                // further quick tap.
                if (count > 5) {
                    String version = openSdkPackaging.getDeviceFirmware(DeviceList.get(pos).getMac());
                    CustomDialog dialog = new CustomDialog(mContext);
                    dialog.createHint(getString(R.string.hint), getString(R.string.firmware_version) + ":" + version);
                }

            }
            firstTime = secondTime;
        });
        // 自定义滑动控件长按事件（贴附对话框）
        listView.setOnItemLongClickListener((arg0, arg1, pos, arg3) -> {

            String name;
            // The menu offers "lock" when the lock value is 0 and "unlock" otherwise, which
            // matches the flip made in case 1.
            if (DeviceList.get(pos).getLock() == 0) {
                name = getString(R.string.main_lock);
            } else {
                name = getString(R.string.main_unlock);
            }
            String[] items = new String[]{getString(R.string.main_modify), name, getString(R.string.main_delete)};
            // 创建对话框
            CustomDialog dialog = new CustomDialog(mContext);
            dialog.createItems(getString(R.string.main_edit) + DeviceList.get(pos).mac, null, items, which -> {
                switch (which) {
                    case 0:
                        // 自定义UI对话框
                        LinearLayout ll_modify = (LinearLayout) getLayoutInflater().inflate(R.layout.modify_device_name, null);
                        EditText eT_deviceName = (EditText) ll_modify.findViewById(R.id.name);
                        eT_deviceName.setText(DeviceList.get(pos).name);
                        CustomDialog ui_dialog = new CustomDialog(mContext);
                        ui_dialog.createCustomUI(getString(R.string.main_modify) + "\n" + DeviceList.get(pos).mac, null, ll_modify, confirmed -> {
                            // The rename sends the current lock value unchanged. The local list,
                            // the history file and the rows change only when the SDK returns code
                            // 0.
                            JsonObject out = openSdkPackaging.ChangeNameOrLock(DeviceList.get(pos).mac, eT_deviceName.getText().toString(), DeviceList.get(pos).getLock());
                            if (out.get(DVConstants.CODE).getAsInt() == 0) {
                                DeviceList.get(pos).setName(eT_deviceName.getText().toString());
                                try {
                                    updateProbeDeviceList(DeviceList.get(pos).mac, eT_deviceName.getText().toString(), false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Refresh();
                            } else {
                                ToastUtils.showToast(mContext, getString(R.string.main_modify_fail));
                            }
                        });
                        break;
                    case 1:
                        CustomDialog ui_lock = new CustomDialog(mContext);
                        ui_lock.createDialog(name + "\n" + DeviceList.get(pos).mac, null, confirmed -> {
                            // Flips lock: 0 becomes 1, and any other value becomes 0. The new
                            // value is stored locally only after a code-0 reply.
                            int lockStatue = DeviceList.get(pos).lock == 0 ? 1 : 0;
                            JsonObject out = openSdkPackaging.ChangeNameOrLock(DeviceList.get(pos).mac, DeviceList.get(pos).name, lockStatue);
                            if (out.get(DVConstants.CODE).getAsInt() == 0) {
                                DeviceList.get(pos).setLock(lockStatue);
                                Refresh();
                            } else {
                                ToastUtils.showToast(mContext, getString(R.string.fail));
                            }
                        });

                        break;
                    case 2:
                        CustomDialog ui_delet = new CustomDialog(mContext);
                        ui_delet.createDialog(getString(R.string.main_delete) + "\n" + DeviceList.get(pos).mac, null, confirmed -> {

                            // The row is removed before the matching DeviceList entry so that both
                            // lists keep the same positions. DeviceList.get(pos) is still read for
                            // the MAC before that entry is removed.
                            devices.remove(pos);
                            adapter.notifyDataSetChanged();
                            try {
                                updateProbeDeviceList(DeviceList.get(pos).mac, "", true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The device list is saved straight away, so a deleted device does not
                            // come back on the next resume.
                            DeviceList.remove(pos);
                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                        });
                        break;

                }
            });
            // Returning true marks the long press as handled.
            return true;
        });// 长按事件结束
        // 初始化探索控件
        ll_probe.setOnClickListener(v -> {
            // isNotFastClick from DavellUtils decides whether the tap opens the next screen, so
            // repeated taps do not stack copies of it.
            if (davellUtils.isNotFastClick())
                startActivity(new Intent().setClass(mContext, ProbeDeviceActivity.class));
        });
        // 初始化配置控件
        ll_config.setOnClickListener(v -> {
            if (davellUtils.isNotFastClick())
                startActivity(new Intent().setClass(mContext, ConfigDeviceActivity.class));
        });
        // 初始化语音控件
        ll_voice.setOnClickListener(v -> {
            if (davellUtils.isNotFastClick())
                startActivity(new Intent().setClass(mContext, SelectAreaActivity.class));
        });
    }

    /**
     * Reorders DeviceList to follow the MAC order in result, which the adapter passes in through
     * OnResultInterface. A DeviceList entry whose MAC is not in result is dropped, and a MAC in
     * result with no matching device is skipped. The new order is saved only later, when onStop
     * runs.
     */
    @Override
    public void saveResult(ArrayList<Map<String, Object>> result) {
        ArrayList<DeviceInfo> dis = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            for (int l = 0; l < DeviceList.size(); l++) {
                if (DeviceList.get(l).getMac().equals(result.get(i).get("device_mac").toString())) {
                    dis.add(DeviceList.get(l));
                    break;
                }
            }
        }
        // The list is refilled in place, not replaced, because MyApplication's static fields hold
        // this same object.
        DeviceList.clear();
        for (DeviceInfo deviceInfo : dis) {
            DeviceList.add(deviceInfo);
        }
    }

    /**
     * Queries one device off the UI thread and updates that device's row on the UI thread. Unlike
     * the single-tap path, it decodes into its own array rather than MyApplication.ret.
     */
    private class RefreshTask extends AsyncTask<String, Void, JsonObject> {
        String mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JsonObject doInBackground(String... params) {

            mac = params[0];
            // mac is stored on the task so that onPostExecute can find the matching row.
            return openSdkPackaging.passThrough(mac, "01030000001705c4");
        }

        @Override
        protected void onPostExecute(JsonObject out) {
            super.onPostExecute(out);
            // A null reply leaves the row as a placeholder.
            if (out == null) {
                return;
            }
            int code = out.get(DVConstants.CODE).getAsInt();
            Log.e("RefreshTask", "out=" + out);
            if (code == 0) {
                String data = out.get(DVConstants.DATA).getAsString();
                Log.e("RefreshTask", "data=" + data);
                // Replies of 47 bytes or fewer are ignored because byte 47 is read below.
                if (data.length() / 2 <= 47) {
                    return;
                }
                byte[] ret = new byte[data.length() / 2];
                for (int i = 0; i < data.length() / 2; ++i) {
                    ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
                }
                // The same CRC check as the single-tap path; if it fails, the row keeps its
                // placeholder values.
                int crc = MyApplication.Modbus_CRC16(ret, data.length() / 2 - 2);
                int crc_Code = ((ret[data.length() / 2 - 1] & 255) << 8) | (ret[data.length() / 2 - 2] & 255);

                if (crc == crc_Code) {
                    for (Map map : devices) {
                        // The s_local state is replaced at once by the drawable for the SDK's
                        // reported state.
                        if (map.get("device_mac").equals(mac)) {
                            map.put("device_state", R.drawable.s_local);
                            String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(state));
                            // temperatures are stored in half-degree steps
                            int setTemp = ret[6] & 255;
                            // For example, setTemp 45 gives 45 / 2 = 22 and an odd remainder, so
                            // "22.5°C"; 44 gives "22.0°C".
                            if (setTemp % 2 == 0) {
                                map.put("set_temp", (setTemp / 2) + ".0" + "°C");
                            } else {
                                map.put("set_temp", (setTemp / 2) + ".5" + "°C");
                            }
                            // Bit 0 of byte 4 is power. Bit 5 of the same byte is read as the
                            // sensor-open flag (rtd_open) below.
                            map.put("power", ((ret[4] & 1) == 0) ? R.drawable.power_off : R.drawable.power_on);
                            // Byte 47 is passed to DavellUtils.getType, and the result is stored
                            // as DVType for the adapter.
                            byte dvType = ret[47];
                            map.put("DVType", davellUtils.getType(dvType));
                            int pv = ret[5] & 255;
                            int roomTemp = ret[18] & 255;
                            byte tempMode = ret[8];
                            int rtdOpen = (ret[4] >> 5) & 1;
                            String pv_temp = null;
                            if (pv % 2 == 0) {
                                pv_temp = (pv / 2) + ".0" + "°C";
                            } else {
                                pv_temp = (pv / 2) + ".5" + "°C";
                            }
                            String room_temp;
                            if (roomTemp % 2 == 0) {
                                room_temp = (roomTemp / 2) + ".0" + "°C";
                            } else {
                                room_temp = (roomTemp / 2) + ".5" + "°C";
                            }
                            // The value in byte 8 chooses the source for room_temp. 0 uses pv. 1
                            // uses roomTemp only when rtdOpen is 1. 2 uses pv when rtdOpen is 1
                            // and roomTemp otherwise. Any other value, or mode 1 with rtdOpen 0,
                            // keeps the earlier "--°C".
                            if (tempMode == 0) {
                                map.put("room_temp", pv_temp);
                            } else if (tempMode == 1) {
                                if (rtdOpen == 1) {
                                    map.put("room_temp", room_temp);
                                }
                            } else if (tempMode == 2) {
                                // In mode 2 a zero reading is shown as "0°C" instead of "0.0°C".
                                if (rtdOpen == 1) {
                                    if (pv == 0) {
                                        pv_temp = "0°C";
                                    }
                                    map.put("room_temp", pv_temp);
                                } else {
                                    if (roomTemp == 0) {
                                        room_temp = "0°C";
                                    }
                                    map.put("room_temp", room_temp);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                for (Map map : devices) {
                    if (map.get("device_mac").equals(mac)) {
                        // Code -7 gets its own drawable. Every other non-zero code shows the state
                        // the SDK reports for that MAC.
                        if (code == -7) {
                            map.put("device_state", R.drawable.s_remote2);
                        } else {
                            String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(state));
                        }

                    }
                }
                // The adapter is notified even when no row matched, which can happen if the row
                // was deleted while the task was running.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
