/*
 * Lists devices found by the shared BLNetwork dispatcher's "probe_list" request merged into a
 * device history saved with FileManager, and returns the one the user picks. onResume reloads the
 * history and starts probeList on a worker thread; probeList waits for the reply, then on the main
 * thread merges it into the history by MAC, saves it, renames matching devices in
 * MyApplication.deviceArrayList, rebuilds the list and sends 257 to close the loading dialog. The
 * refresh button shows that dialog and runs the same probe. A long press deletes an entry after
 * confirmation, and a tap stores the device in MyApplication, adds it to the saved devices and
 * finishes with a result.
 */
package com.privelix.davell.probe_device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DeviceInfo;
import com.privelix.davell.R;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.tools.DavellUtils;
import com.privelix.davell.view.DialogUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeDeviceActivity extends Activity {

	private ListView listView ;

	private ImageButton mRefreshButton;
	private ImageButton mReturnButton;

	private ArrayList<DeviceInfo> deviceArrayList ;

	private BLNetwork mBlNetwork ;

	/**
	 * Built once in onCreate and reused by every refresh; message 257 closes it.
	 */
	private Dialog progressbarDialog ;//进度条

	/**
	 * File key of the history list, read in onResume and rewritten after each probe and each
	 * deletion.
	 */
	private static String HISTORY_DEV_LIST_KEY=DVConstants.HISTORY_KEY;

	Handler myHandler;

	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";

	private Context context = this ;
	/**
	 * Copied from MyApplication in onCreate; a tap writes MyApplication.selectDeviceMac, not this
	 * field.
	 */
	static String selectDeviceMac ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState!=null){
			//被系统回收后重建时直接结束进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list_layout);

		mBlNetwork = MyApplication.mBlNetwork ;
		selectDeviceMac = MyApplication.selectDeviceMac ;

		findView();
		progressbarDialog = DialogUtil.createLoadingDialog(context,getString(R.string.loading_dialog));
		setListener();

		// Created in onCreate, so both the 257 message and the Runnable probeList posts run on the
		// main thread.
		myHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Reached after every probe, including the one onResume starts without showing the
				// dialog, so dismiss is also called on a dialog that is not showing.
				case 257://探测完成
					progressbarDialog.dismiss();
				default:
					break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// On IOException the list keeps its earlier value, which is null on the first resume
			// and is then replaced by an empty list below.
			deviceArrayList = (ArrayList<DeviceInfo>)FileManager.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(deviceArrayList==null)  //防止第一次进入程序
			deviceArrayList = new ArrayList<DeviceInfo>();
		// Runs on a worker thread, as requestDispatch blocks; the list is shown through myHandler.
		new Thread() {
			@Override
			public void run() {
				probeList();
			}
		}.start();

	}

	public void findView(){
		mReturnButton = (ImageButton)findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton)findViewById(R.id.btn_refresh);
		listView = (ListView)findViewById(R.id.device_list_view);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes deviceArrayList directly, since every adapter is built from
				// that list in the same order.
				new AlertDialog.Builder(context)
                .setTitle(R.string.hint)
                .setMessage(R.string.delete_device_hint)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                    	// Removes and saves at once, so the next onResume reads the shortened
                    	// history; a later probe appends the device again if the reply still lists
                    	// it.
                    	deviceArrayList.remove(position);
                    	FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY,deviceArrayList);

                    	if(deviceArrayList.size()==0)
                    		listView.setAdapter(null);
                    	else{
                    		List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
    						for(int i = 0; i<deviceArrayList.size();i++){
    							Map<String, Object> listItem = new HashMap<String, Object>();
    							DeviceInfo device = deviceArrayList.get(i);
    							listItem.put("device_icon", R.drawable.device_icon);
    							listItem.put("device_name", device.getName());
    							listItem.put("device_mac", device.getMac());
    							listItems.add(listItem);
    							SimpleAdapter simpleAdapter = new SimpleAdapter(context, listItems, R.layout.device_list_item_layout,
    									new String[] {"device_icon","device_name","device_mac"}, new int[] {R.id.device_name,R.id.device_name,R.id.qr_message});
    							listView.setAdapter(simpleAdapter);
    							listView.setHeaderDividersEnabled(true);
    							listView.setFooterDividersEnabled(true);
    						}
                    	}
                    }
                    })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        }
                    })
                .create().show();

				return true;
			}
		});
	}

	/**
	 * Sends api_id 11 with the "probe_list" command; every call merges into the same
	 * deviceArrayList and never removes from it, so a device once found stays in the history until
	 * a long press deletes it.
	 */
	public void probeList(){
		JsonObject in = new JsonObject();
		JsonObject probe = new JsonObject();
		JsonArray deviceArray = new JsonArray();
		in.addProperty(api_id, 11);
		in.addProperty(command, "probe_list");
		String string = in.toString();
		String probeOut = mBlNetwork.requestDispatch(string);
		// Only the request runs on the calling worker thread; the reply is read and shown on the
		// main thread.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				System.out.println(probeOut);
				JsonParser parser = new JsonParser();
				JsonObject out = parser.parse(probeOut).getAsJsonObject();
				int code = out.get(CODE).getAsInt();
				String msg = out.get(MSG).getAsString();
				// The reply must be a JSON object holding code and msg; an error reply has no list, and
				// the saved history is then shown as it is.
				JsonArray list = code == 0 && out.has("list") ? out.get("list").getAsJsonArray() : new JsonArray();

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<DeviceInfo>>(){}.getType();

				// An empty array, as after an error reply, gives an empty tempList, so the history
				// is saved and shown unchanged.
				ArrayList<DeviceInfo> tempList = gson.fromJson(list, listType);//将json格式的字符串转换为arraylist

				// Matches by MAC, so each probed device needs one; every history entry with that
				// MAC gets the name, key, lock, password, subdevice and type copied in and keeps
				// its place. For example history [A named x] and reply [A named y, B] give [A
				// named y, B]; a MAC repeated in the reply is appended once and then updated by
				// its later copy.
				for(int i = 0; i < tempList.size(); i++){
					DeviceInfo di = tempList.get(i);
					boolean flag = true ;
					for(int j = 0; j < deviceArrayList.size(); j++){

						if(di.getMac().equals(deviceArrayList.get(j).getMac())){
							flag = false;
							deviceArrayList.get(j).setName(di.getName());
							deviceArrayList.get(j).setKey(di.getKey());
							deviceArrayList.get(j).setLock(di.getLock());
							deviceArrayList.get(j).setPassword(di.getPassword());
							deviceArrayList.get(j).setSubdevice(di.getSubdevice());
							deviceArrayList.get(j).setType(di.getType());
						}
					}
					if(flag){
						deviceArrayList.add(di);
					}
				}
				FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY,deviceArrayList);

				// Only names are copied into the application-wide list, and only for MACs already
				// in it; new devices are not added there.
				if((MyApplication.deviceArrayList!=null)&&(MyApplication.deviceArrayList.size()>0)){
				for(int i = 0; i < tempList.size(); i++){
					DeviceInfo di = tempList.get(i);
					for(int j = 0; j < MyApplication.deviceArrayList.size(); j++){
						if(di.getMac().equals(MyApplication.deviceArrayList.get(j).getMac())){
							MyApplication.deviceArrayList.get(j).setName(di.getName());
						}
					}
				}
				}

				if(deviceArrayList.size()>0){
					// Each row map carries the icon, name and MAC under the keys the SimpleAdapter
					// below binds to views of device_list_item_layout.
					List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
					for(int i = 0; i<deviceArrayList.size();i++){
						Map<String, Object> listItem = new HashMap<String, Object>();
						DeviceInfo device = deviceArrayList.get(i);
						listItem.put("device_icon", R.drawable.device_icon);
						listItem.put("device_name", device.getName());
						listItem.put("device_mac", device.getMac());
						listItems.add(listItem);
					}
					SimpleAdapter simpleAdapter = new SimpleAdapter(context, listItems, R.layout.device_list_item_layout,
							new String[] {"device_icon","device_name","device_mac"}, new int[] {R.id.device_name,R.id.device_name,R.id.qr_message});
					listView.setAdapter(simpleAdapter);
					listView.setHeaderDividersEnabled(true);
					listView.setFooterDividersEnabled(true);
				}else{
					listView.setAdapter(null);
					Toast.makeText(context, R.string.toast_probe_no_device, Toast.LENGTH_SHORT).show();
				}

				// The handler dismisses the dialog that a refresh shows while the probe runs.
				myHandler.sendEmptyMessage(257);
			}
		});
	}

	public void setListener(){
		mReturnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRefreshButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancelable, so back closes the dialog while the worker keeps waiting; the later
				// 257 then finds it already closed.
				progressbarDialog.setCancelable(true);
				new Thread() {
					@Override
					public void run() {
						probeList();
					}
				}.start();
				Toast.makeText(ProbeDeviceActivity.this,getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
				// Covers the probe; the 257 message sent once the list is shown dismisses it.
				progressbarDialog.show();
			}
		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes deviceArrayList, matching the row order built in probeList or
				// after a deletion.
				MyApplication.selectDeviceMac = deviceArrayList.get(position).getMac();
				MyApplication.selectedDevice = deviceArrayList.get(position);
				// The pick joins the saved devices, so the home list shows it.
				DavellUtils davellUtils = new DavellUtils(context);
				ArrayList<DeviceInfo> saved = davellUtils.getDeviceList();
				ArrayList<DeviceInfo> picked = new ArrayList<DeviceInfo>();
				picked.add(MyApplication.selectedDevice);
				// The list saved under DEVICE_KEY is rewritten only when ListIsContainsByMac
				// returns false for the picked device.
				if (!davellUtils.ListIsContainsByMac(saved, picked)) {
					saved.add(MyApplication.selectedDevice);
					FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
				}

				/**
				 * 把关于设备的信息传回上一级页面中去
				 * 传递 ：MyApplication.selectDeviceMac  MyApplication.selectedDevice
				 */
				Intent intent = getIntent();
				// The launching intent goes back under result code 456789 without extras; the
				// chosen device travels through MyApplication.
				setResult(456789, intent);
				finish();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
