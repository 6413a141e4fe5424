/*
 * Starts the IOTC camera SDK, loads up to ten saved devices from the local SQLite "device" table
 * into two shared static lists, and turns camera callbacks into main-thread updates of each
 * device's status. Camera callbacks arrive through IRegisterIOTCListener and are packed into a
 * Message keyed by the camera's UUID. A Handler matches that UUID to a DeviceInfo and a MyCamera,
 * updates Status and Online, and then calls an empty protected hook. Subclasses override these
 * hooks, such as INIT_CAMERA_LIST_OK after loading, to react. On destroy every listed camera is
 * disconnected and unregistered, the SDK is uninitialised, the home screen is shown and the
 * process exits.
 */
package com.tutk.kalay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.PushUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InitCamActivity extends FragmentActivity implements IRegisterIOTCListener
{ 
	
	/**
	 * Static and shared with the rest of the app; loadDevicesFromDatabase adds one camera here for
	 * each DeviceInfo it adds to DeviceList, in the same order.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	/**
	 * Wrapped with synchronizedList, so each single add or get call locks the list.
	 */
	public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());	
	private static final String TAG  = "InitCamActivity";
	public static long startTime = 0;
	 private MyBroadcastReceiver broadcastReceiver;
    
	// Device Type
	public static final int DEVICE_TYEP_IPCAM = 0;
	public static final int DEVICE_TYEP_DOORPHONE = 1;
	public static final int DEVICE_TYEP_DVR = 2;
	public static final int DEVICE_TYEP_FISHEYE = 3;
	
    public static boolean noResetWiFi = true;
    public static boolean s_cmd700_in_liveview = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		  Debug_Log.isDebug = false;
		  IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
          // Paired with MyCamera.uninit in shutdownApp; it runs before loadDevices builds any
          // MyCamera objects.
          MyCamera.init(InitCamActivity.this); 
    	
          IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1);
          initPush();
         
        //Register Broadcast
          broadcastReceiver = new MyBroadcastReceiver();
  		IntentFilter itFilter = new IntentFilter();
  		// Same action string that MyBroadcastReceiver checks; the receiver is unregistered in
  		// onDestroy.
  		itFilter.addAction("get_token_action");
  		registerReceiver(broadcastReceiver, itFilter);
        loadDevices();           
          
	}
	
	private void initPush(){
     	 PushUtils.startPush(null, this); 
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();		
	}	

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // The status flag is 1 only between onStart and onStop and is reset here as well.
        DatabaseManager.n_mainActivity_Status = 0;
        if(broadcastReceiver!=null){
        	unregisterReceiver(broadcastReceiver);	
        }
        // Does not return: shutdownApp ends with System.exit.
        shutdownApp();
	}
	@Override
	protected void onStart() {
		DatabaseManager.n_mainActivity_Status = 1;
		super.onStart();
	}
	@Override
	protected void onStop() {
		DatabaseManager.n_mainActivity_Status = 0;
		super.onStop();
	}

	/**
	 * Disconnects and detaches every camera in CameraList, uninitialises the SDK, sends the user
	 * to the launcher, and then kills the process so the static lists do not outlive the activity.
	 */
	private void shutdownApp(){
		// remove all listener
		for (MyCamera camera : CameraList) {
			camera.disconnect();
			camera.unregisterIOTCListener(InitCamActivity.this);
		}
		System.out.println("kill process");
		// Counterpart of MyCamera.init in onCreate, called only after every camera has been
		// disconnected.
		MyCamera.uninit();
		// The home intent is started before System.exit, because no code after exit runs.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		System.exit(0);
		
	}

	// Load devices from the local database
	private void loadDevices(){
		loadDevicesFromDatabase(true);	 
	}
	
	/**
	 * With camerareloadflag false nothing happens; loadDevices always passes true.
	 */
	private void loadDevicesFromDatabase(boolean camerareloadflag) {
    	 
		if(camerareloadflag){			 
			SQLiteDatabase db = new DatabaseManager(InitCamActivity.this)
					.getReadableDatabase();

	        // The order of this array fixes the column indices read below; for example, index 5 is
	        // view_acc and index 14 is notification_mode.
	        String[] projection = {	"_id",
					                "dev_nickname", 
					                "dev_uid",
					                "dev_name",
					                "dev_pwd",
					                "view_acc",
					                "view_pwd",
					                "event_notification", 
					                "camera_channel", 
					                "snapshot",
					                "ask_format_sdcard",
					                "audioformat",
					                "dev_type",
					                "debug_mode",
					                "notification_mode",
				};
	
			// The query appends this to ORDER BY, so rows come sorted by _id and at most ten are
			// returned; an eleventh saved device is never loaded.
			String sortOrder = "_id LIMIT 10";
	   
	        Cursor c = db.query(  "device",
	                    projection,
	                    null,
	                    null,
	                    null,
	                    null,
	                    sortOrder
	                    );
	        while (c.moveToNext()) {
			
		    	long itemId = c.getLong(0);
				String itemStrNikeName = c.getString(1);
				String itemStrUID = c.getString(2);
				// The view_acc and view_pwd columns are the credentials given to MyCamera.
				String itemPrivateName = c.getString(5);
				String itemPrivatePwd = c.getString(6);
				int itemEvtNoti = c.getInt(7);
				int itemCamChl = c.getInt(8);		
				byte[] itemBmpThumbnail = c.getBlob(9);
				int itemAskFormat  = c.getInt(10);
				int itemAudioFormat = c.getInt(11);
				int itemDevicetype = c.getInt(12);
				int itemDebugType = c.getInt(13);
				int itemNotificationType = c.getInt(14);
				
				Debug_Log.i(TAG, " audioformat = "+itemAudioFormat+" devicetype = "+itemDevicetype);
				Bitmap itemThumbnail = null;
	
				// A null or zero-length blob leaves the thumbnail null instead of decoding it.
				if (itemBmpThumbnail != null && itemBmpThumbnail.length > 0) {
					itemThumbnail = DatabaseManager
							.getBitmapFromByteArray(itemBmpThumbnail);
				}
	
				MyCamera camera = new MyCamera(itemStrNikeName, itemStrUID,
						itemPrivateName, itemPrivatePwd);
	
				// The DeviceInfo takes the camera's UUID, so handler messages keyed by that UUID
				// can find both objects.
				DeviceInfo dvsinfo = new DeviceInfo(itemId, camera.getUUID(),
						itemStrNikeName, itemStrUID, 
						itemPrivateName, itemPrivatePwd,
						"", itemEvtNoti,
						itemCamChl, itemThumbnail, itemAudioFormat, itemDevicetype, itemDebugType, itemNotificationType); 
														
				// Only the value 1 turns on the SD-card format tip; 0 or any other value turns it
				// off.
				if(itemAskFormat ==1){
					dvsinfo.ShowTipsForFormatSDCard = true;
				}else{		
					dvsinfo.ShowTipsForFormatSDCard = false;
				}		
	
				InitCamActivity.DeviceList.add(dvsinfo);
				camera.LastAudioMode = 1;
				InitCamActivity.CameraList.add(camera);
			}
			c.close();
			db.close();
	
			// Called once after all rows are added, even when the table is empty and both lists
			// get nothing.
			INIT_CAMERA_LIST_OK();
		}
	}
					
	/**
	 * Maps an event code to a localized label. Codes of 32 or more are reduced by 32 once, so 33
	 * becomes 1 and yields the motion detection text. 65 becomes 33, which has no case, so it
	 * returns an empty string. The same happens for codes such as 4, 6 to 15, 18 and above after
	 * reduction, or any negative code.
	 */
	public static final String getEventType(Context context, int evtCode, boolean trigger) {
		
		String evtType = "";

		if (evtCode >= 32) {
			evtCode -= 32;
		}

		switch (evtCode) {
		case 0:
			evtType = context.getText(R.string.txtFullTimeRecording).toString();
			break;
		case 1:
			evtType = context.getText(R.string.evttype_motion_detection).toString();
			break;
		case 2:
			evtType = context.getText(R.string.evttype_video_lost).toString();
			break;
		case 3:
			evtType = context.getText(R.string.evttype_io_alarm).toString();
			break;
		case 5:
			evtType = context.getText(R.string.evttype_video_resume).toString();
			break;
		case 16:
			evtType = context.getText(R.string.evttype_expt_reboot).toString();
			break;
		case 17:
			evtType = context.getText(R.string.evttype_sd_fault).toString();
			break;
		}
		
		return evtType;
	}

	/**
	 * Writes the bytes to path + strFileName by plain concatenation, so path must end with a
	 * separator. mkdir creates only the last directory level. FileOutputStream replaces any
	 * existing contents. Errors are printed and swallowed, and the stream is flushed and closed in
	 * finally.
	 */
	public void saveMyBitmap(String path, String strFileName,
			byte[] jpgByte) {
		FileOutputStream fOut = null;
		try {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			}
			File f = new File(path + strFileName);
			if (!f.exists()){								
				f.createNewFile();	
			}
				
			fOut = new FileOutputStream(f);

			fOut.write(jpgByte);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fOut) {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Created on the activity's thread, the main thread, so callbacks arriving from SDK threads
	 * are handled there. Both lookups compare UUIDs ignoring case, and either result stays null
	 * when nothing matches.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			String uuid = bd.getString("requestDevice");
			// Only receiveIOCtrlData puts "data"; for session and channel messages this is null.
			byte[] bytes = bd.getByteArray("data");
			DeviceInfo deviceInfo = null;			
			for(int j = 0; j < DeviceList.size(); j++){
				if(DeviceList.get(j).UUID.equalsIgnoreCase(uuid)){
					deviceInfo = DeviceList.get(j);
					break;
				}
			}
			MyCamera camera = null;
			for (int j = 0; j < CameraList.size(); j++) 
			{
				if (CameraList.get(j).getUUID().equalsIgnoreCase(uuid)) {
					camera = CameraList.get(j);
					break;
				}
			}

			// msg.what holds either a connection state (session and channel callbacks) or an IO
			// control type (receiveIOCtrlData), so both kinds share this one switch and their
			// values must not collide.
			switch (msg.what) {
			case Camera.CONNECTION_STATE_CONNECTING:

				if (camera != null) {
				    // Marks the device as connecting only while the session or channel 0 is still
				    // down, so a late connecting message does not demote a device that is already
				    // live.
				    if(camera.isSessionConnected()==false||camera.isChannelConnected(0)==false){
				    	if(deviceInfo != null){
							deviceInfo.Status = getText(R.string.connstus_connecting).toString();
							deviceInfo.Online = false;
						}
				    }
				}

				CONNECTION_STATE_CONNECTING(true);
				break;
				
			case Camera.CONNECTION_STATE_CONNECTED:

				// The device is marked Online only when both the session and channel 0 are
				// connected, but the hook below still runs whenever a DeviceInfo matched.
				if (camera != null && camera.isSessionConnected()){
					if( camera.isChannelConnected(0)){
						if (deviceInfo != null) {
							deviceInfo.Status = getText(R.string.connstus_connected).toString();
							deviceInfo.Online = true;
							deviceInfo.connect_count = 0;
							
							// Pending password change: once the device reconnects, the push
							// mapping for its UID is set up again and the UID is removed from the
							// remove list. The flag is cleared first so this runs once.
							if(deviceInfo.ChangePassword){
								deviceInfo.ChangePassword = false;
								GoogleFcmPush.mapping(InitCamActivity.this, deviceInfo.UID);
								DatabaseManager dbManager = new DatabaseManager(InitCamActivity.this);
								dbManager.delete_remove_list(deviceInfo.UID);
							}
						}	
					}
						
				}
				
				if (deviceInfo != null) {
					CONNECTION_STATE_CONNECTED(true, deviceInfo.UID);
				}
				break;

			case Camera.CONNECTION_STATE_DISCONNECTED:

				if (deviceInfo != null) {
					deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
					deviceInfo.Online = false;
				}
				
				if (camera != null) {
					camera.disconnect();
				}
				
				CONNECTION_STATE_DISCONNECTED(true);
				break;
				
			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:

				if (deviceInfo != null) {
					deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
					deviceInfo.Online = false;
				}
				
				CONNECTION_STATE_UNKNOWN_DEVICE(true);
				break;
			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				
				if (deviceInfo != null) {
					deviceInfo.Status = getText(R.string.connstus_wrong_password).toString();
					deviceInfo.Online = false;
				}
				
				if (camera != null) {
					final MyCamera cameraToDisconnect = camera;
					// The status is updated at once, but the disconnect happens 1000 ms later on a
					// Handler bound to the main thread.
					new Handler().postDelayed(new Runnable() {
					    public void run() {
					    	cameraToDisconnect.disconnect();
					    }
					}, 1000);
				}
				CONNECTION_STATE_WRONG_PASSWORD(true);
				break;
		    case Camera.CONNECTION_STATE_TIMEOUT:

				if (deviceInfo != null) {
					deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
					deviceInfo.Online = false;
					camera.disconnect();
					Debug_Log.d(TAG, " ==== CONNECTION_STATE_TIMEOUT ==== ");
				}
				CONNECTION_STATE_TIMEOUT(true);
				break;
				
			case Camera.CONNECTION_STATE_CONNECT_FAILED:

				if (deviceInfo != null) {
					deviceInfo.Status = getText(R.string.connstus_disconnect).toString();
					deviceInfo.Online = false;
				}
				
				CONNECTION_STATE_CONNECT_FAILED(true);
				break;
				
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:

				IOTYPE_USER_IPCAM_DEVINFO_RESP(camera, deviceInfo, bytes);
				break;

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				IOTYPE_USER_IPCAM_SETPASSWORD_RESP(camera, deviceInfo, bytes);
				break;

			case 897: // format external storage response

				IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(bytes);
				break;
			}
		}
	};

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

		Bundle bd = new Bundle();
		// The cast assumes every registered camera is a MyCamera; the UUID is what the handler
		// uses to find the device.
		bd.putString("requestDevice", ((MyCamera) camera).getUUID());

		Message msg = handler.obtainMessage();
		// The session result code becomes the message type that the handler switches on.
		msg.what = resultCode;
		msg.setData(bd);
		handler.sendMessage(msg);

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

		Bundle bd = new Bundle();
		bd.putString("requestDevice", ((MyCamera) camera).getUUID());
		bd.putInt("sessionChannel", avChannel);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bd);
		handler.sendMessage(msg);

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp,
			boolean bAudioPlay) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		Bundle bd = new Bundle();
		bd.putString("requestDevice", ((MyCamera) camera).getUUID());
		bd.putInt("sessionChannel", avChannel);
		bd.putByteArray("data", data);

		Message msg = handler.obtainMessage();
		// The IO control type becomes msg.what, so the handler can send DEVINFO, SETPASSWORD and
		// format responses to their hooks.
		msg.what = avIOCtrlMsgType;
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	@Override
	public void retStartChannel(Camera camera, int ErrorID, int ChannelID) {
	}

	@Override
	public void retStartListen(Camera camera, int ErrorID, Boolean result) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] dataRaw, int length, int pFormat, byte[] dataYUV,
			boolean bAudioPlay, int audioTime) {
	}

	/**
	 * Empty default hooks for subclasses. The handler calls the state hooks on the main thread
	 * after it updates DeviceInfo, always passing true for bExitCurrentActivity.
	 */
	protected void INIT_CAMERA_LIST_OK() {}

	protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) { }
	
	protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data) { }

	protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo deviceInfo, byte[] data) { }

	protected void CONNECTION_STATE_CONNECTING(boolean bExitCurrentActivity) {}
	
	protected void CONNECTION_STATE_CONNECTED(boolean bExitCurrentActivity, String uid) {}
		
	protected void CONNECTION_STATE_UNKNOWN_DEVICE(boolean bExitCurrentActivity) {    }
		
	protected void CONNECTION_STATE_DISCONNECTED(boolean bExitCurrentActivity) { }

	protected void CONNECTION_STATE_TIMEOUT(boolean bExitCurrentActivity) {}
	
	protected void CONNECTION_STATE_WRONG_PASSWORD(boolean bExitCurrentActivity) {}
	
	protected void CONNECTION_STATE_CONNECT_FAILED(boolean bExitCurrentActivity) { }
	
	protected void IOTYPE_USER_IPCAM_SETPASSWORD_RESP(MyCamera camera, final DeviceInfo deviceInfo, byte[] data) { }
	
	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int length,
			byte[] data) {
	}	
    
	/**
	 * Handles only "get_token_action", reading the push_type and push_token extras. A push_type of
	 * "push_type_xinge" selects the first branch and any other value selects the second.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("get_token_action".equals(action)) {
            	String pushType = intent.getStringExtra("push_type");
            	String pushToken = intent.getStringExtra("push_token");
              
                if ("push_type_xinge".equals(pushType)) {
                    if ("push_token_success".equals(pushToken)) {
                    }
                }else {
                    if ("push_token_success".equals(pushToken)) {
                    }
                }
            }
        }
    }
	
}
