/*
 * Helps the user join a 2.4 GHz Wi-Fi network before going on to device configuration. onCreate
 * starts a scan through NetworkUtil and wires the views. Each onResume stores the current SSID and
 * frequency in connectionSsid and connectionFrequency and reloads listb from the scan results,
 * sorted by RankList. MyAdapter reads listb directly. The confirm button checks
 * connectionFrequency and either opens ConfigDeviceActivity or shows a tip whose button opens the
 * system Wi-Fi picker. The list sits in a panel (layoutBg) that slides in and out over 500 ms.
 */
package com.privelix.davell.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privelix.davell.NetworkUtil;
import com.privelix.davell.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class WiFiTipActivity extends AppCompatActivity {
    Context mContext = this;
    Button mBtnSure;
    FrameLayout frameLayout;
    LinearLayout layoutWifi;      //wifi列表
    RelativeLayout layoutBg;      //wifi列表
    ListView mListView;           //wifi列表的列表项
    private RelativeLayout mfinish;
    /**
     * listb is read by the adapter and the row-click listener. initList replaces it with a new
     * list instead of changing it, which is why notifyDataSetChanged must follow each reload.
     */
    List<ScanResult> listb = new ArrayList<ScanResult>();
    MyAdapter myAdapter;
    View closeWifi, refreshWifi;
    NetworkUtil networkUtil;
    private WifiManager wifiManager = null;
    private TextView mAbleWiFi;
    private TextView mTextSsid;
    private TextView mTextfrequency;
    /**
     * A value of 0 means "no connection". onResume sets it when Wi-Fi is off, and the confirm
     * button shows the not-connected tip in that case.
     */
    int connectionFrequency;
    String connectionSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_tip);
        networkUtil = new NetworkUtil(mContext);
        // Only the scan is started here; initList later reads whatever results NetworkUtil has.
        networkUtil.startScan();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // findView must run before setListener, because every listener is attached to a field that
        // findView fills in.
        findView();
        setListener();
    }


    private void setListener() {
        // The adapter takes no list; it reads the current listb each time it is asked for a count
        // or a row.
        myAdapter = new MyAdapter();
        mListView.setAdapter(myAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view_listItem, int position_listItem, long l) {
                Intent intent = new Intent();

                // The position indexes listb in the same order the adapter shows it. A 2437 MHz
                // entry opens the system picker, while a 5180 MHz entry only shows a toast.
                if (listb.get(position_listItem).frequency < 5000) {

                    intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, "不支持5GHzWiFi", Toast.LENGTH_SHORT).show();
                }

            }
        });


        mfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int width = layoutBg.getWidth();
                int height = layoutBg.getHeight();

                // Moves the panel's top edge to a y equal to the panel's own height, so an
                // 800-pixel panel ends at y=800 and slides down out of its area.
                ViewPropertyAnimator.animate(layoutBg).x(0).y(height).setDuration(500);
            }
        });


        refreshWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh only re-reads the scan results held by NetworkUtil through initList; it
                // does not start a new scan.
                initList();
            }
        });

        //下划线
        mAbleWiFi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mAbleWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                layoutBg.setVisibility(View.VISIBLE);
                // Brings the panel back to (0,0), the reverse of the close animation.
                ViewPropertyAnimator.animate(layoutBg).x(0).y(0).setDuration(500);
            }
        });

        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The thresholds work like this: 0 shows the not-connected tip, 2412 opens
                // ConfigDeviceActivity, and 5745 shows the 5 GHz tip. This check uses 2500 MHz,
                // while the list uses 5000 MHz.
                if (connectionFrequency == 0) {
                    showTip(getString(R.string.tip_wifi_is_null));  //你尚未连接WIFI
                } else {
                    if (connectionFrequency < 2500) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ConfigDeviceActivity.class);
                        startActivity(intent);
                    } else {
                        showTip(getString(R.string.tip_wifi_is_5g));  //你连接的是5GWIFI
                    }
                }
            }
        });

    }

    private void findView() {
        layoutBg = (RelativeLayout) findViewById(R.id.layout_wifi_bg);
        layoutWifi = (LinearLayout) findViewById(R.id.layout_wifi);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        mListView = (ListView) findViewById(R.id.wifi_list);
        mfinish = (RelativeLayout) findViewById(R.id.finish);
        closeWifi = findViewById(R.id.close_wifi);
        refreshWifi = findViewById(R.id.refresh_wifi);
        mAbleWiFi = (TextView) findViewById(R.id.able_wifi);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
        mTextSsid = (TextView) findViewById(R.id.current_ssid);
        mTextfrequency = (TextView) findViewById(R.id.current_frequency);
    }

    @Override
    protected void onResume() {
        // When WiFi is off, it is switched on and a tip is shown. The frequency is cleared, so the
        // confirm button sees no connection; the SSID and list are not refreshed until the next
        // onResume or a refresh tap.
        if (networkUtil.isWiFiOpen()) {
            // initConnectedUI runs first, so a 5 GHz connection raises its tip before the list
            // reloads and shows its "refreshed" toast.
            initConnectedUI();
            initList();
        } else {
            connectionFrequency = 0;
            showTip(getString(R.string.tip_wifi_is_null));
            wifiManager.setWifiEnabled(true);
        }
        super.onResume();
    }

    private void initConnectedUI() {

        // Both values come from NetworkUtil on each call, so the confirm button always checks the
        // frequency read at the latest onResume.
        connectionSsid = networkUtil.getWIFISSID();
        connectionFrequency = networkUtil.getWiFiFrequency();
        Log.e("connectionFrequency", "connectionFrequency=" + connectionFrequency);
        mTextSsid.setText("WiFi名称:" + connectionSsid);
        // A frequency below 2500 gets the 2.4 label. Anything higher gets the 5 label and a tip
        // that offers the Wi-Fi picker.
        if (connectionFrequency < 2500) {
            mTextfrequency.setText("WiFi频率:2.4Hz");

        } else {
            mTextfrequency.setText("WiFi频率:5Hz");
            showTip(getString(R.string.tip_wifi_is_5g));
        }

    }

    private void initList() {
        // RankList returns a new list, which takes the place of the raw scan results in listb.
        listb = networkUtil.getScanResult();

        listb = RankList(listb);
        myAdapter.notifyDataSetChanged();
        // The toast shows after every reload, including the automatic one in onResume.
        Toast.makeText(mContext, "刷新成功", Toast.LENGTH_SHORT).show();

    }

    private void showTip(String tip) {
        // The dialog has a single button, which sends the user to the system Wi-Fi picker through
        // the PICK_WIFI_NETWORK action.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.hint)
                .setMessage(tip)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                        startActivity(intent);
                    }
                })
                .create().show();
    }


    /**
     * 排序wifi数组
     */
    public List<ScanResult> RankList(List<ScanResult> scanResults) {

        // Builds a new list: 2.4 GHz networks by signal strength (strong, then medium, then weak),
        // followed by every 5 GHz network in scan order.
        List<ScanResult> ranked = new ArrayList<ScanResult>();
        List<ScanResult> band24 = new ArrayList<ScanResult>();
        List<ScanResult> band5 = new ArrayList<ScanResult>();
        List<ScanResult> strong = new ArrayList<ScanResult>();
        List<ScanResult> medium = new ArrayList<ScanResult>();
        List<ScanResult> weak = new ArrayList<ScanResult>();

        // An empty scan shows a toast and returns an empty list, so the adapter shows no rows.
        if (scanResults.isEmpty()) {
            Toast.makeText(mContext, "扫描不到wifi", Toast.LENGTH_SHORT).show();
            return ranked;
        } else {
            for (int i = 0; i < scanResults.size(); i++) {
                // Anything below 5000 MHz counts as 2.4 GHz, e.g. 2462 goes to band24 and 5200 to
                // band5.
                if (scanResults.get(i).frequency < 5000) {
                    band24.add(scanResults.get(i));
                } else {
                    band5.add(scanResults.get(i));
                }
            }

            for (int i = 0; i < band24.size(); i++) {
                int level = band24.get(i).level;
                // The buckets are -50..0 dBm, -80..-51 and -100..-81. For example, levels -45, -70
                // and -90 land in strong, medium and weak. A 2.4 GHz level above 0 or below -100
                // goes into no bucket and is left out of the result.
                if (level <= 0 && level >= -50) {
                    strong.add(band24.get(i));
                } else if (level < -50 && level >= -80) {
                    medium.add(band24.get(i));
                } else if (level < -80 && level >= -100) {
                    weak.add(band24.get(i));
                }

            }
            // Within each bucket, networks keep their scan order.
            ranked.addAll(strong);
            ranked.addAll(medium);
            ranked.addAll(weak);
            ranked.addAll(band5);
        }
        return ranked;
    }


    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The null guard returns 0 rows when listb is null.
            return listb != null ? listb.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            // getItem returns null, so callers read listb by position instead, as the row-click
            // listener does.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and does not reuse convertView, so no old row content
            // has to be reset.
            View view = getLayoutInflater().inflate(R.layout.item_wifi_layout, null);
            TextView ssid = (TextView) view.findViewById(R.id.ssid);
            ImageView ImageLevel = (ImageView) view.findViewById(R.id.Level);
            TextView frequency = (TextView) view.findViewById(R.id.frequency);

            int frequencyItem = listb.get(position).frequency;
            if (frequencyItem < 5000) {
                ssid.setText("" + listb.get(position).SSID);
                ssid.setTextColor(getColor(R.color.black));
                frequency.setTextColor(getColor(R.color.blue));
                frequency.setText("使用此WiFi");
                int i = listb.get(position).level;
                // The strength icon uses the same ranges as RankList; a level outside -100..0
                // keeps the layout's default image.
                if (i <= 0 && i >= -50) {
                    ImageLevel.setImageResource(R.drawable.wifi_lv_h);

                } else if (i < -50 && i >= -80) {
                    ImageLevel.setImageResource(R.drawable.wifi_lv_m);
                } else if (i < -80 && i >= -100) {
                    ImageLevel.setImageResource(R.drawable.wifi_lv_l);
                }
            } else {
                // 5 GHz rows are grayed out with a "not supported" label and the empty signal
                // icon, which matches the toast the row-click listener shows for them.
                ssid.setText("" + listb.get(position).SSID);
                ssid.setTextColor(getColor(R.color.gray));
                frequency.setText("不支持5GHzWiFi");
                frequency.setTextColor(getColor(R.color.gray));
                ImageLevel.setImageResource(R.drawable.wifi_lv_null);
            }
            return view;
        }
    }
}
