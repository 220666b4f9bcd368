/*
 * Sends the Wi-Fi name and password typed here to devices through the shared BLNetwork
 * dispatcher's "easyconfig" request, and lets the user cancel it. A click on the start button
 * queues message 257, which shows a cancelable loading dialog and relabels the button. A worker
 * thread then calls easyConfig, which blocks on requestDispatch, queues 258 to close the dialog
 * and restore the button, and toasts the result. Closing the dialog in any way sends the cancel
 * request, and the back key and return button also send it while the dialog shows. The dialog, the
 * gateway read in initView and myHandler are the state these paths share.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.view.DialogUtil;

public class ConfigDeviceActivity extends Activity {

	private TextView tv_help ; //帮助信息

	private Button mBtnEasyConfig ;
	private ImageButton mReturnButton;
	private EditText mEtWifiSSIDEditText ;
	private EditText mEtWifiPasswordEditText ;
	private CheckBox mShowPassword ;
	private BLNetwork mBlNetwork ;


	/**
	 * Created by the first 257 message, so it is null until a configuration has started. The back
	 * key and return button check for null; 258 is always handled after a 257.
	 */
	private Dialog progressbarDialog ;

	/**
	 * Refilled from NetworkUtil on every onResume and sent as the "dst" of the easyconfig request.
	 */
	private String gateway ;

	/**
	 * Created in onCreate, so its messages run on the main thread; easyConfig runs on a worker and
	 * changes the dialog and button through its 258 message.
	 */
	Handler myHandler;

	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";

	private Context context = this ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState!=null){
			//被系统回收后重建时直接结束进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_device_layout2);

		mBlNetwork = MyApplication.mBlNetwork;

		findView();
		setListener();

		myHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 257: //开始配置
					Toast.makeText(context,getString(R.string.config_device_add_waiting), Toast.LENGTH_SHORT).show();
					progressbarDialog = DialogUtil.createLoadingDialog(context,getString(R.string.loading_dialog));
					progressbarDialog.setCancelable(true);
					// Fires however this dialog closes, on 258 or when the user cancels it, and
					// each time sends the cancel request, which itself queues another 258.
					progressbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							Cancel_easyConfig(); //取消配置
						}
					});
					progressbarDialog.show();

					mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
					mBtnEasyConfig.setText(getString(R.string.start_cancel));
					break;
				case 258://配置结束
					// The second 258, queued by the cancel that this dismissal triggers, finds the
					// dialog closed and only resets the button again.
					if(progressbarDialog.isShowing())
						progressbarDialog.dismiss();
					mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
					mBtnEasyConfig.setText(getString(R.string.start));

				default:
					break;
				}
			}
		};
	}


	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	/**
	 * With the dialog up, the back key first sends the cancel request; only a nonzero code keeps
	 * the key consumed and the screen open, while code 0 or no running configuration falls through
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if((progressbarDialog!=null)&&progressbarDialog.isShowing()&&(Cancel_easyConfig()!=0)){
				break;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
		;
		return true;
	}

	public void findView(){
		mReturnButton = (ImageButton)findViewById(R.id.btn_return);
		mEtWifiSSIDEditText = (EditText)findViewById(R.id.ssid);
		mEtWifiPasswordEditText = (EditText)findViewById(R.id.password);
		mShowPassword = (CheckBox)findViewById(R.id.pass_show);
		mBtnEasyConfig = (Button)findViewById(R.id.btn_start);
		tv_help = (TextView)findViewById(R.id.tv_help);
	}

	/**
	 * Runs on every onResume, so the SSID field and gateway are refreshed each time the screen
	 * comes back, overwriting any SSID the user typed.
	 */
	public void initView(){
		NetworkUtil mNetworkUtil = new NetworkUtil(this);
		mNetworkUtil.startScan();
		mEtWifiSSIDEditText.setText(mNetworkUtil.getWIFISSID());

		//给帮组文本添加下划线
		tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线

		gateway = mNetworkUtil.getGateWay();


	}

	/**
	 * Runs on the start button's worker thread and waits in requestDispatch for the reply, which
	 * must be a JSON object holding code and msg; code 0 gets the probe hint toast, any other code
	 * the failure toast.
	 */
	public void easyConfig(String ssid, String password, String dst, int alg){
		JsonObject in = new JsonObject();
		JsonObject probe = new JsonObject();
		in.addProperty(api_id, 10000);
		in.addProperty(command, "easyconfig");
		in.addProperty("ssid", ssid);
		in.addProperty("password", password);
		// alg goes out under "broadlinkv2", and the start button always passes 1; "timeout" is
		// fixed at 240.
		in.addProperty("broadlinkv2", alg);
		in.addProperty("timeout", 240);
		in.addProperty("dst", dst);
		String string = in.toString();
		String outString = mBlNetwork.requestDispatch(string);
		// Queued as soon as the dispatcher returns and before the reply is read; the dismissal it
		// causes also runs Cancel_easyConfig on the main thread.
		myHandler.sendEmptyMessage(258);
		JsonParser parser = new JsonParser();
		JsonObject out = parser.parse(outString).getAsJsonObject();
		int code = out.get(CODE).getAsInt();
		String msg = out.get(MSG).getAsString();
		// Toasts go through runOnUiThread because this method is not on the main thread.
		if(code == 0){
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(context,R.string.toast_probe_to_show_new_device, Toast.LENGTH_SHORT).show();
				}
			});
						
		}else{
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(context,getString(R.string.config_device_add_fail), Toast.LENGTH_SHORT).show();
				}
			});
		}



	}

	/**
	 * Sends api_id 10001 with the cancel command and returns the dispatcher's code, which the back
	 * key and return button compare with 0; it runs on the main thread from those two and from the
	 * dialog's dismiss listener.
	 */
	public Integer Cancel_easyConfig(){
		JsonObject in = new JsonObject();
		JsonObject probe = new JsonObject();
		in.addProperty(api_id, 10001);
		in.addProperty(command, "cancel_easyconfig");
		String string = in.toString();
		String outString = mBlNetwork.requestDispatch(string);
		// Queues 258 whichever path called it, so the button is reset after the back key and
		// return button too.
		myHandler.sendEmptyMessage(258);
		JsonParser parser = new JsonParser();
		JsonObject out = parser.parse(outString).getAsJsonObject();
		int code = out.get(CODE).getAsInt();
		String msg = out.get(MSG).getAsString();
		return code ;
	}

	public void setListener(){
		mReturnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// As with the back key, the screen stays open only when a running configuration's
				// cancel request returns a nonzero code.
				if((progressbarDialog!=null)&&progressbarDialog.isShowing()&&(Cancel_easyConfig()!=0)){

				}else{
					finish();
				}
			}
		});

		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		        // Both branches put the cursor back after the last character once the input type
		        // changes.
		        if (isChecked) {
		        	mEtWifiPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
		        	mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
		        } else {
		        	mEtWifiPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		        	mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
		        }
		    }
		});

		mBtnEasyConfig.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// While the dialog shows, further clicks are ignored.
				if((progressbarDialog!=null)&&progressbarDialog.isShowing()){

				}else{
					// Queued before the worker starts, so the worker's 258 is handled after it.
					myHandler.sendEmptyMessage(257);
					// The worker reads both fields and the gateway stored by the last initView.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String ssid = mEtWifiSSIDEditText.getText().toString();
							String password = mEtWifiPasswordEditText.getText().toString();
							System.out.println("gateway by dev:"+gateway);
							easyConfig(ssid, password, gateway, 1);
						}
					}).start();
				}
			}
		});

		// The positive button has no listener, so it only closes the dialog.
		tv_help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog dialog;
				dialog = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.config_device_check))
				.setMessage(getString(R.string.config_device_help_info))
				.setPositiveButton(getString(R.string.yes), null)
				.create();
				dialog.show();
			}
		});


	}

}
