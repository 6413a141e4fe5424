/*
 * Adds a camera reached over its access point: it takes the UID from the "apuid" extra, checks it,
 * then connects with account admin and a fixed view password under a 20-second timeout. IOTC
 * callbacks arrive through IRegisterIOTCListener and are posted as Messages to eventHandler, which
 * owns all outcome handling. When the session and channel avChannel both report connected while
 * isSetting is true, the camera is dropped, the UID mapped for push, a database row added and its
 * id handed back through setResult or SetWiFiActivity. Wrong password, timeout or any unlisted
 * code shows a dialog and tears the connection down.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

public class AddApDeviceActivity extends Activity implements IRegisterIOTCListener {
	private String deviceUid = "";
	private String viewPassword = "";
	private String deviceNickname ="";
	private int deviceType = 0;
	private MyCamera camera = null;

	private String wifiSsid;
	private String wifiPassword;
	byte wifiEncryption=0;
	/**
	 * Channel used for start and for filtering callbacks; the CONNECTED case only counts messages
	 * whose avChannel equals it.
	 */
	private int avChannel = 0;
	/**
	 * True when the launch intent carried "apuid"; it decides which flag onSetupComplete receives.
	 */
	private boolean hasApUid = false;
	private boolean wifiSetupFlag = false;

	public boolean isSeePW = false;
	/**
	 * True from startConnect until success, failure, timeout or onDestroy; it gates the error
	 * dialogs and the save path so a late CONNECTED after a timeout adds nothing.
	 */
	private boolean isSetting = false;

	/**
	 * Posted 20 s after startConnect; if it fires first it clears isSetting and shows the timeout
	 * dialog, so a later CONNECTED is ignored.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			isSetting = false;
			Custom_Ok_Dialog dlg=new Custom_Ok_Dialog(AddApDeviceActivity.this,AddApDeviceActivity.this.getText(R.string.txtTimeout).toString(), AddApDeviceActivity.this.getText(R.string.ok).toString());
			dlg.setCanceledOnTouchOutside(false);
			dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dlg.show();
		}
	};

	/**
	 * Created with no Looper argument on the thread building the activity, so messages posted from
	 * the listener methods run their dialogs and teardown on that thread.
	 */
	private Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both listener methods put the channel under "avChannel", so connection states and IO
			// control types share this switch on msg.what.
			int channelIndex = msg.getData().getInt("avChannel");
			switch (msg.what) {
				case Camera.CONNECTION_STATE_CONNECTING:
					Debug_Log.i("AddApDeviceActivity", " ==== CONNECTION_STATE_CONNECTING ====");
					break;
				case Camera.CONNECTION_STATE_CONNECTED:
					if(camera.isSessionConnected() && channelIndex == avChannel && camera.isChannelConnected(avChannel) ) {
						if(isSetting){
							if (camera != null) {
								camera.disconnect();
								camera.unregisterIOTCListener(AddApDeviceActivity.this);
							}

							// Without an apuid extra this passes false; otherwise wifiSetupFlag
							// decides, and onCreate sets it to false before connecting, so in that
							// flow the device is returned with RESULT_OK.
							if(!hasApUid)
								onSetupComplete(hasApUid);
							else
								onSetupComplete(wifiSetupFlag);
						}
						// Cancelling here stops the pending timeout from showing its dialog after
						// a successful connection.
						cancelTimeout();
						isSetting = false;
					}
					break;
				case Camera.CONNECTION_STATE_WRONG_PASSWORD: {
					Debug_Log.i("AddApDeviceActivity", " ==== CONNECTION_STATE_WRONG_PASSWORD ==== mIsSetting = " + isSetting);
					// The dialog appears only during setup, but teardown and finish happen for any
					// wrong-password report.
					if(isSetting) {
						Custom_Ok_Dialog dlg=new Custom_Ok_Dialog(AddApDeviceActivity.this,AddApDeviceActivity.this.getText(R.string.connstus_wrong_password).toString(), AddApDeviceActivity.this.getText(R.string.ok).toString());
						dlg.setCanceledOnTouchOutside(false);
						dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dlg.show();
					}
					if (camera != null) {
						camera.disconnect();
						camera.unregisterIOTCListener(AddApDeviceActivity.this);
					}
					cancelTimeout();
					isSetting = false;
					finish();
				}
				break;

				// These two codes are listed so they skip the default branch, which would treat
				// them as a failure and disconnect.
				case 0x329:
					Debug_Log.i("AddApDeviceActivity", "0x5b" + "======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============ ");
					break;

				case 2071:
					break;

				// Any other code, connection state or IO control type, counts as failure: timeout
				// dialog during setup, disconnect and timer cancel; unlike wrong password the
				// activity stays open.
				default:
					Debug_Log.i("AddApDeviceActivity", " ==== CONNECTION_STATE ==== " + msg.what);
					if(isSetting) {
						Custom_Ok_Dialog dlg=new Custom_Ok_Dialog(AddApDeviceActivity.this,AddApDeviceActivity.this.getText(R.string.txtTimeout).toString(), AddApDeviceActivity.this.getText(R.string.ok).toString());
						dlg.setCanceledOnTouchOutside(false);
						dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dlg.show();
					}
					if (camera != null) {
						camera.disconnect();
						camera.unregisterIOTCListener(AddApDeviceActivity.this);
					}
					cancelTimeout();
					isSetting = false;
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// With no extras deviceUid stays empty and validateInput rejects it with the empty-field
		// dialog.
		if(extras != null) {
			if (extras.containsKey("apuid")) {
				deviceUid = extras.getString("apuid");
				hasApUid = true;
			}
			deviceType = extras.getInt("dev_tmptype");
			// Sets AddDeviceActivity's static sync-time flag and UID before validation, so they
			// are set even if the UID is then rejected.
			AddDeviceActivity.gSyncTime = true;
			AddDeviceActivity.gSyncTimeUID = deviceUid;
		}
		// The device is saved once the camera reports CONNECTED on avChannel (eventHandler).
		if(!isSetting && validateInput()) {
			wifiSetupFlag = false;
			startConnect();
		}
	}

	private void cancelTimeout(){
		if(timeoutRunnable != null){
			eventHandler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * isSetting is raised and any earlier timeout removed before the new 20000 ms timer is posted,
	 * so only one timeout is pending. The listener is registered before connect so early state
	 * callbacks reach eventHandler.
	 */
	private void startConnect() {
		isSetting = true;
		cancelTimeout();
		eventHandler.postDelayed(timeoutRunnable,20000);
		camera = new MyCamera(deviceNickname, deviceUid, "admin", viewPassword);
		if(camera != null) {
			camera.registerIOTCListener(this);
			camera.connect(deviceUid);
			camera.start(avChannel, "admin", viewPassword);
		}
	}

	private boolean validateInput() {
		// nickname is the first six characters of the UID
		int len = deviceUid.length();
		// A UID shorter than six characters becomes the whole nickname; an empty UID gives an
		// empty one.
		if( len >= 6 )
			deviceNickname = deviceUid.substring(0, 6);
		else
			deviceNickname = deviceUid.substring(0, len);

		int retstatus = 0;
		viewPassword = "a12345678";

		// The password is fixed and the nickname is empty only when the UID is, so this fires only
		// for an empty UID.
		if ( deviceUid.length() == 0 || viewPassword.length() == 0 || deviceNickname.length() == 0) {
			Custom_Ok_Dialog dlg=new Custom_Ok_Dialog(this,AddApDeviceActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), AddApDeviceActivity.this.getText(R.string.ok).toString());
			dlg.setCanceledOnTouchOutside(false);
			dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dlg.show();
			return false;
		}
		// Only a UID of exactly 20 characters passes; 19 or 21 characters get the UID-character
		// dialog.
		if (deviceUid.length() == 20) {
			retstatus = 1;
		}
		if (retstatus == 0) {
			String str = getText(R.string.tips_dev_uid_character).toString();
			Custom_Ok_Dialog dlg=new Custom_Ok_Dialog(this,str,this.getText(R.string.ok).toString());
			dlg.setCanceledOnTouchOutside(false);
			dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dlg.show();

			return false;
		} else {
			int cameraSize = NewMultiViewActivity.CameraList.size();

			boolean duplicateUID = false;
			for (int i = 0; i < cameraSize; i++) {
				MyCamera c = NewMultiViewActivity.CameraList.get(i);
				// Compared ignoring case, so a UID already in CameraList in different letter case
				// still counts as a duplicate.
				if (deviceUid.equalsIgnoreCase(c.getUID())){
					duplicateUID = true;
					break;
				}
			}

			if (duplicateUID) {
				Custom_OkPW_Dialog dlg=new Custom_OkPW_Dialog(this,AddApDeviceActivity.this.getText(R.string.txt_add_camera_duplicated).toString(), AddApDeviceActivity.this.getText(R.string.ok).toString());
				dlg.setCanceledOnTouchOutside(false);
				dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				dlg.show();
				return false;
			}

			return true;
		}
	}

	/**
	 * Builds the device bundle with empty device name and password and the fixed view account and
	 * password; the return value is always true.
	 */
	private boolean onSetupComplete(boolean newSettingWifi) {
		Intent intent;
		Bundle bundle;

		bundle = new Bundle();
		bundle.putString("dev_nickname", deviceNickname);
		bundle.putString("dev_uid", deviceUid);
		bundle.putString("dev_name", "");
		bundle.putString("dev_pwd", "");
		bundle.putString("wifi_ssid", wifiSsid);
		bundle.putString("wifi_password", wifiPassword);
		bundle.putInt("wifi_enc", wifiEncryption);
		bundle.putString("view_acc", "admin");
		bundle.putString("view_pwd", viewPassword);
		bundle.putInt("video_quality", 0);
		bundle.putInt("camera_channel", 0);
		bundle.putInt("dev_type", deviceType);

		GoogleFcmPush.mapping(this, deviceUid);

		// The row id returned by addDevice becomes db_id, the key the caller receives in the
		// result.
		long id = new DatabaseManager(AddApDeviceActivity.this).addDevice(deviceNickname, deviceUid, "", "", "admin", viewPassword, 3, 
				0, deviceType);
		bundle.putLong("db_id", id);
		// The UID is mapped for push and the row inserted first. true opens SetWiFiActivity with
		// request code 0, which hands db_id back to onActivityResult. false returns it with RESULT_OK.
		if(newSettingWifi){
			intent = new Intent(this, SetWiFiActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}else {
			Toast.makeText(this, this.getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
			intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is ignored outright; any other code, including 0 from SetWiFiActivity, is
		// handled by result code.
		if (requestCode == 2)
			return;

		switch (resultCode) {
			// Only RESULT_OK forwards a result; it rebuilds the bundle with the ssid and ssidpw
			// the child returned and its db_id, then finishes. Other result codes leave this
			// activity open.
			case RESULT_OK:
				Bundle bundle = data.getExtras();

				Bundle temp = new Bundle();
				temp.putString("dev_nickname", deviceNickname);
				temp.putString("dev_uid", deviceUid);
				temp.putString("dev_name", "");
				temp.putString("dev_pwd", "");
				temp.putString("wifi_ssid", bundle.getString("ssid"));
				temp.putString("wifi_password", bundle.getString("ssidpw"));
				temp.putInt("wifi_enc", wifiEncryption);
				temp.putString("view_acc", "admin");
				temp.putString("view_pwd", viewPassword);
				temp.putInt("video_quality", 0);
				temp.putInt("camera_channel", 0);
				temp.putInt("dev_type", deviceType);
				temp.putLong("db_id", bundle.getLong("db_id"));

				Debug_Log.i("AddApDeviceActivity", "==== dev_nickname ==== " + deviceNickname);

				Intent intent = new Intent();
				intent.putExtras(temp);
				setResult(RESULT_OK, intent);

				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame) {}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameType, byte[] header, boolean isKeyFrame, int codecId) { }

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) { }

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("AddApDeviceActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
		// Callbacks for any other camera object or channel are dropped; the result code becomes
		// msg.what for eventHandler.
		if(camera != this.camera || avChannel != this.avChannel)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);

		Message msg = eventHandler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		eventHandler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Debug_Log.i("AddApDeviceActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

		// Only the camera is checked here, not the channel; the IO control type becomes msg.what,
		// so unlisted types reach the default failure branch.
		if(this.camera != camera)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);

		Message msg = eventHandler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		eventHandler.sendMessage(msg);
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean result) {}
	
	@Override
	public void debugSessionInfo(Camera camera, int resultCode) { }

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) { }

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size, byte[] data) { }

	/**
	 * Clearing isSetting and the timer keeps the timeout dialog from showing after destruction;
	 * unregistering stops further posts to eventHandler.
	 */
	@Override
	protected void onDestroy() {
		isSetting = false;
		cancelTimeout();
		if(camera != null) {
			Debug_Log.d("AddApDeviceActivity", " ==== onDestroy ====");
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}
}
