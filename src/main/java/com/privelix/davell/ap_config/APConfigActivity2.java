/*
 * Second setup step: sends the user to the system Wi-Fi picker to join the device's provisioning
 * network, then lists the Wi-Fi networks the device scans. The Check flag links the picker launch
 * to the next onStart. That onStart reads the phone's current SSID and, only on "BroadlinkProv",
 * shows lin2 and runs a silent scan; otherwise it shows lin1 and a toast. The scan's JSON array is
 * held in the list field and read by WiFiAdapter and by the item click handler. Picking an entry
 * passes its ssid and type to APConfigActivity3 and closes this screen.
 */
package com.privelix.davell.ap_config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.NetworkUtil;
import com.privelix.davell.R;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.tools.ActivityCollector;

public class APConfigActivity2 extends Activity {
    private WiFiAdapter wiFiAdapter;
    private ListView listview;
    /**
     * Entries are JSON objects with "ssid" and "type"; the list is empty until the first scan, and
     * only replaced whole on the UI thread.
     */
    private JsonArray list = new JsonArray();
    /**
     * Set when the Wi-Fi picker is opened and cleared by the next onStart, so the network check
     * runs once per pick.
     */
    boolean Check = false;
    private LinearLayout lin1, lin2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig2);
        ActivityCollector.addActivity(this);

        lin1 = (LinearLayout) findViewById(R.id.lin1);
        lin2 = (LinearLayout) findViewById(R.id.lin2);

        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(wiFiAdapter = new WiFiAdapter());
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(APConfigActivity2.this, APConfigActivity3.class);
                JsonObject jsonElements = list.get(position).getAsJsonObject();
                String ssid = jsonElements.get("ssid").getAsString();
                // Both keys must be present, since get returns null for a missing key and the
                // chained call would then throw.
                int type = jsonElements.get("type").getAsInt();

                intent.putExtra("ssid", ssid);
                intent.putExtra("type", type);
                startActivity(intent);
                // Finishing here means backing out of the password screen does not return to this
                // list.
                finish();
            }
        });


        findViewById(R.id.ap_cofig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the system Wi-Fi picker by its action string; onStart runs when the user
                // comes back from it.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                Check = true;
            }
        });

        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh reports success or failure with a toast.
                scanAPList(true);
            }
        });
    }

    /**
     * Scans the device's Wi-Fi networks on a worker thread, as the scan blocks up to its timeout,
     * and sets the list on the UI thread. With report, a toast says whether the scan worked.
     */
    private void scanAPList(boolean report) {
        JsonObject cmdJson1 = new JsonObject();
        // Scan timeout in milliseconds (7000 = 7 s). The reply must parse as a JSON object; one
        // without a "list" array (a failed scan) leaves an empty list.
        cmdJson1.addProperty("timeout", 7000);
        String cmd1 = cmdJson1.toString();
        new Thread() {
            @Override
            public void run() {
                String deviceAPConfig = MyApplication.ConfigNetwork.deviceAPConfig("ScanAPList", cmd1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject scanAPListjson = new JsonParser().parse(deviceAPConfig).getAsJsonObject();
                        JsonArray scanned = scanAPListjson.getAsJsonArray("list");
                        list = scanned != null ? scanned : new JsonArray();
                        Log.e("apList", "apList=" + list);
                        // Setting the adapter again makes the ListView re-read getCount and its
                        // rows from the new list.
                        listview.setAdapter(wiFiAdapter);

                        if (report) {
                            // For example, a reply of {"status":-1} has no "list", so the list
                            // empties and the failure message shows.
                            int shown = scanned != null ? R.string.refresh_successed : R.string.control_device_refresh_fail;
                            Toast.makeText(APConfigActivity2.this, getString(shown), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Check) {
            Check = false;
            NetworkUtil networkUtil = new NetworkUtil(APConfigActivity2.this);
            String wiftSSID = networkUtil.getWIFISSID();
            // Having no Wi-Fi SSID is handled like a wrong network: lin1 stays visible with a
            // toast.
            if (wiftSSID == null) {
                Toast.makeText(APConfigActivity2.this, getString(R.string.broad_link_prov), Toast.LENGTH_SHORT).show();
                lin1.setVisibility(View.VISIBLE);
                lin2.setVisibility(View.GONE);
                return;
            }

            // Only an exact match on this name shows the list and starts a scan without a toast.
            if (wiftSSID.equals("BroadlinkProv")) {
                lin1.setVisibility(View.GONE);
                lin2.setVisibility(View.VISIBLE);

                scanAPList(false);
            } else {
                Toast.makeText(APConfigActivity2.this, getString(R.string.broad_link_prov), Toast.LENGTH_SHORT).show();
                lin1.setVisibility(View.VISIBLE);
                lin2.setVisibility(View.GONE);
            }

        }
    }

    class WiFiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; the click handler reads list by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated for every call and shows only the entry's ssid.
            View inflate = getLayoutInflater().inflate(R.layout.ap_config_list_item, null);

            TextView nane = (TextView) inflate.findViewById(R.id.name);
            String asString = list.get(position).getAsJsonObject().get("ssid").getAsString();
            nane.setText(asString);
            return inflate;
        }
    }
}
