/*
 * Final setup step: takes the Wi-Fi password for the chosen network and sends it to the device as
 * an APConfig command built with Gson. The command also carries that network's ssid and type and a
 * 5000 ms timeout. A worker thread makes the call and reads the reply's status, then posts a
 * dialog through the main-thread handler. On status 0 the user is sent to the system Wi-Fi picker
 * and Check is set. The next onStart then opens ProbeDeviceActivity if the phone is on the chosen
 * network.
 */
package com.privelix.davell.ap_config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.NetworkUtil;
import com.privelix.davell.R;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.model.APInfo;
import com.privelix.davell.model.ApConfigModel;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.tools.ActivityCollector;

public class APConfigActivity3 extends Activity {
    private Button apCofig;
    private TextView wifiName;
    private EditText wifiPas;
    private String ssid;
    private int type;
    /**
     * Activity context used by the toasts and dialogs inside the anonymous listeners.
     */
    Context mContext = this;
    /**
     * Set only by the success dialog's button and cleared by the next onStart, so the network
     * check runs once per tap.
     */
    boolean Check = false;
    /**
     * Created during field setup of the activity, on the main thread, so runnables posted from the
     * worker run there.
     */
    Handler handler = new Handler();

    Handler handler2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig3);
        ActivityCollector.addActivity(this);
        handler2 = new Handler();
        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wifiName = (TextView) findViewById(R.id.wifi_name);
        wifiPas = (EditText) findViewById(R.id.wifi_pas);
        apCofig = (Button) findViewById(R.id.ap_cofig);

        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        // Falls back to 3 when no type extra is present; APConfigActivity2 always supplies one
        // from the scan.
        type = intent.getIntExtra("type", 3);

        wifiName.setText(ssid);

        apCofig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = wifiPas.getText().toString();
                // An empty password stops here; the password read here is what gets sent.
                if (password.isEmpty()) {
                    Toast.makeText(mContext, getString(R.string.enter_your_password), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The config call blocks, so it runs on a worker thread. The dialogs are posted to
                // this handler, created with the activity on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        ApConfigModel apConfigModel = new ApConfigModel();
                        APInfo apInfo = new APInfo();

                        apInfo.setSsid(ssid);
                        apInfo.setPassword(password);
                        apInfo.setType(type);
                        apInfo.setTimeout(5000);

                        apConfigModel.setAPInfo(apInfo);

                        Gson gson = new Gson();
                        String json = gson.toJson(apConfigModel);
                        String apConfig = MyApplication.ConfigNetwork.deviceAPConfig("APConfig", json);
                        Log.e("apConfig", "apConfig=" + apConfig);

                        // Parsing and reading the int "status" stay on the worker thread; the
                        // reply must be a JSON object with that key.
                        JsonObject jsonObject = new JsonParser().parse(apConfig).getAsJsonObject();
                        int status = jsonObject.get("status").getAsInt();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only 0 counts as success; any other status, say 1, shows the
                                // failure dialog.
                                if (status == 0) {
                                    new AlertDialog.Builder(mContext).setMessage(getString(R.string.connect_wiif_name) + ssid).setPositiveButton(getString(R.string.to_connect), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                                            startActivity(intent);
                                            Check = true;
                                        }
                                    }).create().show();
                                } else {
                                    new AlertDialog.Builder(mContext).setMessage(getString(R.string.message_failed)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Check) {
            Check = false;
            NetworkUtil networkUtil = new NetworkUtil(mContext);
            String wiftSSID = networkUtil.getWIFISSID();
            // Without Wi-Fi the user stays here and a toast is shown.
            if (wiftSSID == null) {
                Toast.makeText(mContext, getString(R.string.connect_wiif_name) + wiftSSID, Toast.LENGTH_SHORT).show();
                return;
            }

            // proceed only once the phone is back on the configured network
            if (wiftSSID.equals(ssid)) {
                Intent intent = new Intent();
                intent.setClass(mContext, ProbeDeviceActivity.class);
                startActivity(intent);
                // The probe screen is started first, then ActivityCollector.finishAll is called;
                // every setup screen added itself to that collector in onCreate.
                ActivityCollector.finishAll();
            } else {
                // On another network only a toast shows. Check is already cleared, so a new check
                // needs the success dialog again, which means sending the config once more.
                Toast.makeText(mContext, getString(R.string.connect_wiif_name) + wiftSSID, Toast.LENGTH_SHORT).show();

            }
        }
    }
}
