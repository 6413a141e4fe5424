/*
 * Finds a device on the local network and hands its UID to the add-device screen. onCreate sets a
 * custom title bar, then either runs a LAN search on a worker thread or posts the check-wifi tip;
 * both outcomes go through uiHandler as message codes. Exactly one match starts AddDeviceActivity
 * with that UID. Several matches bring up the check-wifi tip, and no match brings up a not-found
 * dialog. When that screen returns data, this activity passes the extras back as RESULT_OK and
 * closes.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

public class SetUpDeviceActivity extends Activity{
	public static final int ADD_UID_BY_APLAN = 0;
	/** Set in onDestroy; a search that returns later leaves the screen alone. */
	private boolean destroyed = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView bar_TextView = (TextView)this.findViewById(R.id.bar_text);
		bar_TextView.setText(getText(R.string.dialog_SetUp_Device));

		if (isNetworkConnected()) {
			// The LAN search blocks on the network, so it runs off the main thread. Code 11 carries
			// its result and code 10 shows the check-wifi tip; both are handled on the thread that
			// built uiHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					uiHandler.sendMessage(uiHandler.obtainMessage(11, Camera.SearchLAN()));
				}
			}).start();
		} else {
			uiHandler.sendMessage(uiHandler.obtainMessage(10, ""));
		}
    }
	
	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network gives a null info and so false, which sends onCreate to the check-wifi tip.
	 */
	private Boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info!=null && info.isConnected();
    }
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * dialogs and startActivityForResult run on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:{
				Debug_Log.i("SetUpDeviceActivity", "handler1 = 11");
				if (destroyed)
					break;
				st_LanSearchInfo[] result = (st_LanSearchInfo[]) msg.obj;
				if (result != null && result.length > 0) {
					// Several devices answering is treated as ambiguous: code 10 is posted again,
					// so the user sees the check-wifi tip rather than a choice.
					if (result.length > 1) {
						uiHandler.sendMessage(uiHandler.obtainMessage(10, ""));
					} else {
						// The UID bytes are decoded with the platform charset. trim strips
						// trailing characters at or below a space, including zero padding in a
						// fixed-size buffer.
						String uid = new String (result[0].UID).trim();
						Intent intent_AddDevice = new Intent();
						intent_AddDevice.setClass(SetUpDeviceActivity.this,
								AddDeviceActivity.class);
						Bundle b = new Bundle();
						b.putString("apuid", uid);
						// Forwards the type given to this screen, or 0 when the starting intent
						// lacks it.
						b.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
						Debug_Log.i("SetUpDeviceActivity",
								"btn_SetUpNext UID = " + uid);
						intent_AddDevice.putExtras(b);
						SetUpDeviceActivity.this.startActivityForResult(
								intent_AddDevice, ADD_UID_BY_APLAN);
					}
				} else {
					Custom_Ok_Dialog btnDialog = new Custom_Ok_Dialog(SetUpDeviceActivity.this,
							SetUpDeviceActivity.this.getText(R.string.txt_Cant_Found_Device).toString(),
							SetUpDeviceActivity.this.getText(R.string.ok)	.toString());
					btnDialog.setCanceledOnTouchOutside(false);
					btnDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					btnDialog.show();
				}
				break;}
			case 10: {
				Debug_Log.i("SetUpDeviceActivity", "handler1 = 10");
				Custom_Ok_Dialog btnDialog = new Custom_Ok_Dialog(SetUpDeviceActivity.this,
						SetUpDeviceActivity.this.getText(R.string.tips_checkwifi).toString(),
						SetUpDeviceActivity.this.getText(R.string.ok).toString());
				btnDialog.setCanceledOnTouchOutside(false);
				btnDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				btnDialog.show();
				break;}
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null data leaves this screen open. Any non-null data, whatever the request or result
		// code, is copied into a fresh intent and returned as RESULT_OK.
		if(null != data)
		{
			Bundle extras = data.getExtras();
			Intent result = new Intent();

			if (extras != null)
			{
				result.putExtras(extras);
			}
			
			SetUpDeviceActivity.this.setResult(RESULT_OK, result);
			Debug_Log.i("SetUpDeviceActivity", "onActivityResult RESULT_OK ");
			SetUpDeviceActivity.this.finish();
		}
	}
}
