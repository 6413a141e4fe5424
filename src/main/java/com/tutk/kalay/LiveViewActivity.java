/*
 * Shows live video, audio and device controls for one camera channel. The intent extras pick the
 * channel, and the code looks up the matching MyCamera in InitCamActivity.CameraList and the
 * DeviceInfo in NewMultiViewActivity.DeviceList. Camera callbacks do not touch views: they pack
 * their results into Messages for uiHandler, whose switch updates connection status, LED, quality,
 * video-mode and battery state and handles IO-control replies. setupPortraitLayout and
 * setupLandscapeLayout rebuild the views on each orientation change. They attach either the
 * software or the hardware monitor, chosen by the shared flag NewMultiViewActivity.isRunSoft, and
 * reapply the listening, talking and recording flags so those survive the rebuild. Static flags in
 * NewMultiViewActivity (liveViewRun, isAutoRunLive, isRunSoft) are read and written both here and
 * by other screens, so their values carry across activities.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements four camera-side listener interfaces, so camera, decoder and monitor events all land
 * on this one object and are filtered against the selected camera and channel.
 * Custom_OkPW_Dialog.DialogListener lets the forced password-change prompt call back into
 * clickyes.
 */
public class LiveViewActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener, MediaCodecListener, MonitorClickListener, Custom_OkPW_Dialog.DialogListener
{
	/**
	 * 1,800,000 ms is 30 minutes. applyIntentExtras posts iframeTimeoutRunnable with this delay.
	 * initLiveUI cancels it when the first key frame or size change arrives, and event mode
	 * cancels it at once. If neither happens, the timeout leaves the live view.
	 */
	private final int iframeTimeoutMs=1800000;
	/**
	 * Counts hardware-decoder key frames that arrive while the decoder still reports a zero video
	 * size. Once it passes 5, receiveFrameDataForMediaCodec falls back to software decoding
	 * through Unavailable. Each layout setup that uses the hardware monitor resets it to 0.
	 */
	private int hwFrameWait = 0;
	/**
	 * rescaleMonitor sets this from the screen's aspect. Other code reads it to pick portrait or
	 * landscape drawables, to decide whether a monitor tap toggles the bars, and to decide whether
	 * Back rotates to portrait or leaves.
	 */
	private FrameMode frameMode = FrameMode.PORTRAIT;
	/**
	 * -1 means the stream quality is not known yet. The quality buttons send 1, 2, 3 or 5, and
	 * GETSTREAMCTRL_RESP can report any value the device sends. Both layout setups skip
	 * updateQualityButtons while it is still -1.
	 */
	private int videoQuality = -1;
	/**
	 * Holds byte 4 of the last GETVIDEOMODE_RESP. The flip button maps 0 or 1 to 3 and sends 1,
	 * and maps 2 or 3 to 0 and sends 0. Any other value sends 0 and leaves this field unchanged.
	 */
	private int videoMode = 0;
	/**
	 * Static, so it keeps the last name produced by timestampVideoName across instances of this
	 * activity.
	 */
	private static String lastVideoName;
	private String viewPassword = "";
	private RelativeLayout softMonitorLayout;
	/**
	 * Set to the device's stored view password just before the forced password-change prompt
	 * opens. clickyes compares the typed old password with it, ignoring case. A failed
	 * SETPASSWORD_RESP also copies it back into confirmedPassword.
	 */
	private String newPassword = "";
	/**
	 * The new password sent with commandSetPasswordWithOld. It is written to the device record and
	 * the database only when SETPASSWORD_RESP returns 0.
	 */
	private String confirmedPassword = "";
	/**
	 * Cleared when the change dialog opens and set only after a request is actually sent.
	 * SETPASSWORD_RESP ignores the payload unless this is true.
	 */
	private boolean changingPassword = false;
	/**
	 * When true, the connected-state handler skips the forced change prompt, and clickyes rejects
	 * every new password with the change-password tip.
	 */
	private boolean passwordLocked = false;
	private RelativeLayout hardMonitorLayout;
	/**
	 * Found by matching UID and UUID in applyIntentExtras. Both layout setups and most handlers
	 * dereference it without a null check, so the device must be present in
	 * NewMultiViewActivity.DeviceList.
	 */
	private DeviceInfo mDevice = null;
	private RelativeLayout bottomBarLayout;
	private RelativeLayout topBarLayout;
	private RelativeLayout loadingLayout;
	private ImageButton btnSettings;
	private ImageButton btnEventList;
	private ImageButton btnSound;
	private ImageButton btnSpeaker;
	private ImageButton btnRecord;
	private ImageButton btnSnapshot;
	private ImageButton btnQvga;
	private ImageButton btnUpDown;
	private ImageButton btnFullScreen;
	private ImageButton btnFullScreenHard;
	private RelativeLayout onlineLayout;
	private TextView titleText;
	private ImageView batteryIcon;
	
	/**
	 * 0 means off and 1 means on. The STA LED button toggles it before sending, and
	 * GETSTAILEDSTATUS_RESP overwrites it with the device's value.
	 */
	private int staLedState = 0;
	private Button btnQualityMax;
	private Button btnQualityHigh;
	private Button btnQualityMid;
	private Button btnQualityMin;
	// TextView
	private TextView tvSid;
	private TextView tvCmd;
	private TextView tvShowFps;
	private TextView tvShowBps;
	private TextView tvShowOnlineNumber;
	private TextView tvShowSid;
	private TextView tvShowCmd;
	private TextView tvFrameRate;
	private TextView tvBitRate;
	private TextView tvOnlineNumber;
	private TextView tvFrameCount;
	private TextView tvIncompleteFrameCount;
	private TextView tvResolutionHint;
	private TextView tvResolution;
	private TextView tvConnMode;
	private TextView tvCodec;
	private TextView tvRecordingTip;
	private TextView tvRecordingTime;
	private TextView tvFrameCountSlash;
	private TextView tvFrameRatio;
	
	private ImageButton btnStaLed;
	private ImageButton btnIrLed;
	/**
	 * Same 0/1 convention as staLedState, toggled by the IR LED button and overwritten by
	 * GETIRLEDSTATUS_RESP.
	 */
	private int irLedState = 0;

	private ImageView snapshotImage;
	private ImageView bgImage;
	private ImageView playImage;

	private String TAG = "LiveViewActivity";
	private Button btnConnStatus;
	/**
	 * initPermission requests all three of these together whenever any one of them is missing.
	 */
	String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, 
            Manifest.permission.READ_EXTERNAL_STORAGE, 
            Manifest.permission.RECORD_AUDIO};
    /**
     * Cleared and rebuilt on every initPermission call. Only its size is used to decide whether to
     * request.
     */
    List<String> missingPermissions = new ArrayList<String>();
    /**
     * True while the system permission dialog opened by initPermission is pending.
     * onRequestPermissionsResult clears it when the request code is 100.
     */
    private boolean permissionRequesting = false;
    private final int permissionRequestCode = 100;


	/**
	 * Both monitors are looked up from the current content view, so each setContentView replaces
	 * them. Only the one chosen by NewMultiViewActivity.isRunSoft is attached to the camera. The
	 * other may still point at a view from an earlier layout.
	 */
	private IMonitor softMonitor = null;
	private IMonitor hardMonitor = null;
	private MyCamera camera =null;
	private int monitorIndex = -1;
	/**
	 * channel is the AV channel passed to every camera command and compared in every frame and
	 * channel callback. initialChannel keeps the value the screen was opened with.
	 */
	private int initialChannel = -1;
	private int channel = 0;

	/**
	 * Statistics copied from receiveFrameInfo. TUTK_SHOW_VIDEO_INFO shows them only while
	 * Debug_Log.isDebug is on.
	 */
	private int fps = 0;
	private long bitRate = 0;
	private int onlineNumber = 0;
	private int frameCount = 0;
	private int incompleteFrameCount = 0;
	private int frameDelta = 0;
	/**
	 * Counts receiveFrameInfo callbacks. At 12 it drops back to 6, so the first STA LED query goes
	 * out on the 12th callback and then one goes out every 6 callbacks. applyIntentExtras resets
	 * it to 0.
	 */
	private int frameCounter = 0;
	private int unusedCounter = 0;
	/**
	 * listening, talking and recording are the user's requested audio and recording modes. The
	 * layout setups and onResume read them to restore the UI and restart audio after a rebuild.
	 * deinitLiveUI and onPause clear them.
	 */
	private boolean listening = false;
	private boolean talking = false;
	private boolean recording = false;
	/**
	 * True while the quality panel is open. hideQualityPanel, qvgaHideRunnable and a landscape
	 * monitor tap reset it together with the QVGA button icon.
	 */
	private boolean qvgaMode = false;
	/**
	 * Set in onResume. Both frame callbacks return early until it is true, so frames arriving
	 * before the views exist are ignored.
	 */
	private boolean viewActive = false;
	/**
	 * talking records that speaking was requested. speakerActive records that startSpeaking has
	 * been issued for the current views, so a layout rebuild restarts speaking only when talking
	 * is true and this is false.
	 */
	private boolean speakerActive = false;
	/**
	 * Set by startListeningWithUI. TUTK_START_LISTEN_RET acts only while it is true, and only a
	 * true result clears it.
	 */
	private boolean waitingListen = false;
	/**
	 * Distinguishes the thumbnail snapshot taken on Back from a user snapshot. When it is true,
	 * TUTK_EXIT_LIVE finishes the activity. When it is false, it shows the snapshot tip.
	 */
	private boolean snapshotOnExit = false;
	/**
	 * Holds one of the localized connection-status strings. Code compares it to getText(...)
	 * values to choose icons, backgrounds and what a tap on the online overlay does. It starts
	 * with the extras value, and an empty string forces a reconnect in applyIntentExtras.
	 */
	private String connStatus = "";
	private Context context;

	private ProgressBar loadingProgress;
	private LinearLayout qualityLayout;
	private LinearLayout recordingLayout;
	private LinearLayout cameraInfoLayout;
	private ProgressBar recordingProgress;

	private String uid;
	private String uuid;
	private RecordTimerThread recordTimer;
	/**
	 * Path of the last requested snapshot, or the PNG thumbnail of the current recording.
	 * OnSnapshotComplete and refreshImgRunnable read it when they run, so a newer snapshot changes
	 * which file they scan.
	 */
	private String pendingImagePath = null;
	/**
	 * Last known decoded frame size, 0 until the first frame. rescaleMonitor does nothing while
	 * either value is 0.
	 */
	private int videoWidth;
	private int videoHeight;
	private int miniVideoHeight;
	private int miniVideoWidth;
	/**
	 * Measured height of the monitor container. The previous value is kept whenever a measurement
	 * returns 0, which happens before the first layout pass.
	 */
	private int displayHeight;
	private boolean resumed = false;
	/**
	 * Set by initLiveUI on the first usable frame and cleared by deinitLiveUI. Controls are
	 * enabled only while it is true, and hideProgress does nothing unless it is true.
	 */
	private boolean uiInitialized = false;
	/**
	 * True when the screen was opened for a non-empty event type other than the door-phone "2000"
	 * case. It forces a full reconnect and cancels the first-frame timeout.
	 */
	private boolean eventMode = false;
	private boolean hwFrameReady = false;
	/**
	 * Landscape overlay state toggled by monitor taps. setupLandscapeLayout resets it to hidden.
	 */
	private boolean barsVisible = false;
	/**
	 * -1 until GETSTAILEDSTATUS_RESP supplies byte 4. updateBatteryLevel ignores negative values,
	 * so the icon keeps its layout default until then.
	 */
	private int batteryLevel = -1;
	private String eventType="";
	private SharedPreferences prefs;

	/**
	 * Runs the blocking startRecording and stopRecording calls off the main thread. onDestroy
	 * shuts it down.
	 */
	private ThreadPoolProxy threadPool;
	/**
	 * Camera snapshot callback, reached because the snapshot paths register this activity with
	 * SetCameraListener. It asks the media scanner to index pendingImagePath. The scan callback
	 * then posts TUTK_EXIT_LIVE to uiHandler instead of touching views directly, and that message
	 * either finishes the screen or shows the "snapshot saved" tip.
	 */
	@Override
	public void OnSnapshotComplete() {
		 MediaScannerConnection.scanFile(LiveViewActivity.this,
                 new String[] { pendingImagePath.toString() }, new String[] { "image/*" },
                 new OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Debug_Log.i("ExternalStorage", "Scanned " + path + ":");
                Debug_Log.i("ExternalStorage", "-> uri=" + uri);
                
        		Message msg = uiHandler.obtainMessage();
        		msg.what = HandleMessage.TUTK_EXIT_LIVE;
        		uiHandler.sendMessage(msg);
            }
		});
	}
    
	/**
	 * Called when the user confirms the forced password-change prompt; type -10 is ignored. The
	 * dialog checks its fields in a fixed order: any field empty, then old password not equal to
	 * newPassword ignoring case, then new and confirm differing, then old equal to new ignoring
	 * case, then locked, length outside 8..20, or failing Util.isMuxCharNum. The first failure
	 * closes the dialog and shows its tip. Only input that passes every check sends
	 * commandSetPasswordWithOld.
	 */
	@Override
	public void clickyes(int type) {
		if(type==-10)
		{
			return;
		}
		else
		{
			Debug_Log.i("LiveViewActivity", "==== clickyes ====");
			changingPassword = false;
			final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
			alertDialog.setIcon(android.R.drawable.ic_menu_more);
			 LayoutInflater inflater = alertDialog.getLayoutInflater();
			 View view = inflater.inflate(R.layout.modify_security_code, null);
	         alertDialog.setView(view);
	         alertDialog.setCanceledOnTouchOutside(false);
	         
	        final EditText oldPwdEdit = (EditText)view.findViewById(R.id.edtOldPassword);
	        final EditText newPwdEdit = (EditText)view.findViewById(R.id.edtNewPassword);
	        final EditText confirmEdit = (EditText)view.findViewById(R.id.edtConfirmPassword);
	        Button okBtn = (Button)view.findViewById(R.id.btnOK);
	        Button cancelBtn = (Button)view.findViewById(R.id.btnCancel);
	        okBtn.setOnClickListener(new OnClickListener() {
	        	
	    		@Override
	    		public void onClick(View v) {
	    			loadingLayout.setVisibility(View.VISIBLE);
	    			removePwDialogCallback();
	            	// The 20 s timeout is posted before validation, and each rejection branch
	            	// removes it again. Only a request that was actually sent can time out, and
	            	// SETPASSWORD_RESP removes it.
	            	uiHandler.postDelayed(changePwTimeoutRunnable, 20000);
	            	
					String oldPwd = oldPwdEdit.getText().toString();
					String newPwd = newPwdEdit.getText().toString();
					String confirmPwd = confirmEdit.getText().toString();
					Debug_Log.i(TAG, "==== CheckPw easy password ====");
					
					if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
						removePwDialogCallback();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog okdialog = new Custom_OkPW_Dialog(
								LiveViewActivity.this,
								getText(R.string.tips_all_field_can_not_empty)
										.toString(), getText(R.string.ok)
										.toString());
						okdialog.setCanceledOnTouchOutside(false);
						okdialog.getWindow()
								.setWindowAnimations(
										R.style.setting_dailog_animstyle);
						okdialog.show();
					}else if (!oldPwd.equalsIgnoreCase(newPassword)) {
						removePwDialogCallback();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
	    				Custom_OkPW_Dialog okdialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
	    				okdialog.setCanceledOnTouchOutside(false);
	    				okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    				okdialog.show();
					} else if (!newPwd.equals(confirmPwd)) {
						removePwDialogCallback();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
	    				Custom_OkPW_Dialog okdialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
	    				okdialog.setCanceledOnTouchOutside(false);
	    				okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    				okdialog.show();
					} else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
						removePwDialogCallback();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
	    				Custom_OkPW_Dialog okdialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_old_password_is_sametonewpwd).toString(), getText(R.string.ok).toString());
	    				okdialog.setCanceledOnTouchOutside(false);
	    				okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
	    				okdialog.show();
					} else if (passwordLocked || newPwd.length() < 8
							|| newPwd.length() > 20
							|| !Util.isMuxCharNum(newPwd)) {
						removePwDialogCallback();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog okdialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_Change_Password).toString(), getText(R.string.ok).toString());
						okdialog.setCanceledOnTouchOutside(false);
						okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						okdialog.show();
	    			} else {
	    				// With no camera, nothing is sent. The loading overlay then stays until
	    				// the 20 s timeout hides it and shows the timeout dialog.
	    				if (camera != null) {
	    					camera.commandSetPasswordWithOld(oldPwd, newPwd);
	    					confirmedPassword = newPwd;
	    					changingPassword = true;
	    					Debug_Log.i(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
	    				}
	    				alertDialog.dismiss();
	    			}
	    		}
	    	});
			// Cancel closes the whole live screen, not only the dialog, so the user cannot stay in
			// live view without changing the password.
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LiveViewActivity.this.finish();
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}
    /**
     * Builds the list of permissions not yet granted. If any are missing, it requests all three in
     * the permissions array under code 100 and marks permissionRequesting.
     */
    private void initPermission(){
        //先清空没有授予的权限
        missingPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permissions[i]);
            }
        }
        // 申请权限
        if (missingPermissions.size() > 0) {//有权限没有通过，需要申请

            permissionRequesting = true;
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);

            Log.i(TAG, "[initPermission]-正在申请权限，个数：" + missingPermissions.size());
        }else{
            //所有的权限都授予了

            permissionRequesting = false;
            Log.i(TAG, "[initPermission]-有权限");
        }
    }
    /**
     * Only clears the pending flag for request code 100. grantResults are not inspected here;
     * later features check the permission themselves before use.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(permissionRequestCode==requestCode) {
            permissionRequesting = false;
        }
    }
	/**
	 * Returns true when already granted. Otherwise it starts a request under permIntValue and
	 * returns false; context must be an Activity.
	 */
	public static boolean getPermission(Context context, String permissionName, int permIntValue){
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(context, permissionName)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permissionName},
                    permIntValue);
            granted = false;
        }
        return granted;
    }
	/**
	 * applyIntentExtras runs first. Its runOnUiThread block executes immediately because onCreate
	 * is already on the main thread, so the portrait layout is built before initPermission runs
	 * and before threadPool exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applyIntentExtras(getIntent().getExtras());
		initPermission();
		threadPool = new ThreadPoolProxy(2, 3, 10*1000);
	}
	/**
	 * Shared by onCreate and event intents from onNewIntent. It keeps the screen on in full
	 * screen, reads the camera identity and status from the extras, binds camera and mDevice,
	 * chooses between reusing the session and reconnecting, and builds the portrait layout.
	 */
	private void applyIntentExtras(Bundle extras)
	{
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);	
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		frameCounter = 0;
		
		context = this;
		resumed = true;
		NewMultiViewActivity.liveViewRun = true;
		uid = extras.getString("dev_uid");
		uuid = extras.getString("dev_uuid");
		viewPassword = extras.getString("view_pwd");
		connStatus = extras.getString("conn_status");
		channel = extras.getInt("camera_channel");
		initialChannel = extras.getInt("camera_channel");
		monitorIndex = extras.getInt("MonitorIndex");
		eventType = extras.getString("event_type","");
		Debug_Log.i("LiveViewActivity", "eventType = "+eventType);
		Debug_Log.i("dbg_live", "mConnStatus = "+connStatus);
		
		// Both UID and UUID must match, ignoring case, and the first match wins. With no match,
		// camera keeps its previous value, which is null on first creation.
		for (MyCamera c : InitCamActivity.CameraList) {
			
			if (uid.equalsIgnoreCase(c.getUID()) && uuid.equalsIgnoreCase(c.getUUID())) {
				
				camera = c;
				camera.bIsInLive = true;
				break;
			}
		}
		
		for (DeviceInfo device : NewMultiViewActivity.DeviceList) {
			if (uid.equalsIgnoreCase(device.UID) && uuid.equalsIgnoreCase(device.UUID)) {
				mDevice = device;
				break;
			}
		}
		
		
		// The device's DebugMode switches the process-wide Debug_Log.isDebug. That flag also
		// decides whether uiHandler shows the statistics panel.
		if(mDevice.DebugMode==1)
			Debug_Log.isDebug=true;
		else
			Debug_Log.isDebug=false;
		
		uiHandler.postDelayed(iframeTimeoutRunnable, iframeTimeoutMs);
		// Event "2000" on a door phone keeps the first-frame timeout and starts with both
		// listening and talking requested. Event "2000" on any other device, or any other
		// non-empty event, enters eventMode and drops the timeout. An empty type is plain live
		// view.
		if (eventType.equalsIgnoreCase("2000") ) {

			if ( mDevice.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
				listening = true;
				talking = true;

			} else {
				removeIframeCallback();
				eventMode=true;
			}

		} else if(eventType.equalsIgnoreCase("")){ 
			eventMode=false;

		}else {

			removeIframeCallback();
			eventMode=true;
		}		

		//init Camera
		if (camera != null) {
			Debug_Log.i(TAG, "==== myCamera != null ====");
			
			if (mDevice.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
				camera.startAcousticEchoCanceler();
			}
			NewMultiViewActivity.isRunSoft = true;
			// The existing session is reused only when it is connected, the screen was not opened
			// for an event, and the extras carried a status. Otherwise the code stops channel 0,
			// disconnects, re-registers this listener (unregistering first so it is not added
			// twice) and connects again.
			if (camera.isSessionConnected() && !eventMode && !"".equals(connStatus)) {
				syncAudioFormat();
			}else {
				
				camera.stop(0);
				camera.disconnect();
				camera.unregisterIOTCListener(LiveViewActivity.this);
				camera.registerIOTCListener(LiveViewActivity.this);
				camera.connect(uid);
			}
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setupPortraitLayout(NewMultiViewActivity.isRunSoft);
				
			}
		});
	}
	/**
	 * Sends the phone's local wall-clock time with a 1-based month and the zone offset in seconds,
	 * including any daylight saving. For example, an offset of 28,800,000 ms becomes 28800.
	 */
	private void syncDeviceTime(){
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		TimeZone tz = TimeZone.getDefault();
		int tzoffset = tz.getOffset(System.currentTimeMillis());
		tzoffset /= 1000;
		camera.commandSetTimeSyncReq(year, month, day, hour, minute, second, 1, tzoffset);
	}
	/**
	 * Pushes the stored audio format into the camera for this channel only when the two differ.
	 * This avoids resetting the codec on every connect.
	 */
	private void syncAudioFormat(){
		if(mDevice.AudioFormat != camera.getAudioInputCodecId(channel)){
			camera.setAudioInputCodecId(channel, mDevice.AudioFormat);
		}
	}
	/**
	 * Only an intent with a non-empty event_type re-runs the setup through handleEventIntent. A
	 * plain relaunch leaves the current session and layout alone.
	 */
	@Override 
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	    Bundle extras = intent.getExtras();
	    eventType = extras.getString("event_type","");
	    boolean noEvent = "".equalsIgnoreCase(eventType);
	    Debug_Log.i(TAG, " onNewIntent mIsOnNew = "+noEvent+" eventType = "+eventType);
	    if(extras!=null && !noEvent){
	    	handleEventIntent(intent);
	    }
	}
	private void handleEventIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Debug_Log.i("dbgTPNS", "eventToLive");
		if(extras!=null){
			applyIntentExtras(extras);
		}
	}
	/**
	 * Writes buff to path + bitName, so path must end with a separator. Only the last directory
	 * level is created. Any exception is printed and swallowed, and the stream is flushed and
	 * closed in finally.
	 */
	public void saveMyBitmap(String path, String bitName, byte[] buff) {
		FileOutputStream fOut = null;
		try {
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdir();
			File f = new File(path + bitName);
			if (!f.exists())
				f.createNewFile();
			
			fOut = new FileOutputStream(f);
			fOut.write(buff);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {

					e.printStackTrace();
				}

			}

		}

	}
	/**
	 * Called on every key frame and size change, but its body runs once per connection until
	 * deinitLiveUI clears the flag. It cancels the first-frame timeout, enables the controls and
	 * queries the audio-out format and stream quality.
	 */
	public void initLiveUI() {		
		if (!uiInitialized) {
			// The flag is set before hideProgress runs, because hideProgress only hides the
			// spinner once uiInitialized is true.
			uiInitialized = true;

			if(!NewMultiViewActivity.isRunSoft)
				hwFrameWait = 0;
			
			NewMultiViewActivity.isAutoRunLive = false;
			removeIframeCallback();
			hideProgress();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onlineLayout.setVisibility(View.GONE);
					btnRecord.setEnabled(true);
					btnSound.setEnabled(true);
					btnSpeaker.setEnabled(true);
					btnSnapshot.setEnabled(true);
					btnQvga.setEnabled(true);
					btnEventList.setEnabled(true);
					btnSettings.setEnabled(true);
					btnUpDown.setEnabled(true);
					btnStaLed.setEnabled(true);
					btnIrLed.setEnabled(true);
				}
			});

			// The replies come back as GET_AUDIOOUTFORMAT_RESP and GETSTREAMCTRL_RESP in
			// uiHandler. The first also carries the check bytes that can end the live view.
			camera.commandGetAudioOutFormatWithChannel(0);
			camera.commandGetQVGAWithChannel(mDevice.ChannelIndex);

		}
	}

	/**
	 * Returns the screen to its not-playing state whenever the connection drops or the screen
	 * resumes. It runs on the main thread because handler messages and onResume both call it. Only
	 * the flags are cleared here; the camera audio calls belong to onPause and the buttons.
	 */
	public void deinitLiveUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(uiInitialized){
					NewMultiViewActivity.isAutoRunLive = false;
					uiInitialized = false;
				}
				hideProgress();
				recordingProgress.setVisibility(View.GONE);
				if (frameMode != FrameMode.PORTRAIT) {
					btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
					btnSpeaker.setBackgroundResource(R.drawable.btn_land_talking_switch);
					btnSnapshot.setBackgroundResource(R.drawable.btn_land_shot_switch);
					btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
					btnUpDown.setBackgroundResource(R.drawable.btn_land_up_down_switch);
				} else {
					btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
					btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
					btnSnapshot.setBackgroundResource(R.drawable.btn_tb_shot_switch);
					btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
					btnUpDown.setBackgroundResource(R.drawable.btn_up_down_switch);
				}
				// stopRecordingUi runs before recording is cleared, because it does nothing unless
				// recording is still true.
				stopRecordingUi();
				btnRecord.setEnabled(false);
				btnSound.setEnabled(false);
				btnSpeaker.setEnabled(false);
				btnSnapshot.setEnabled(false);
				btnQvga.setEnabled(false);
				btnFullScreenHard.setEnabled(false);
				btnEventList.setEnabled(false);
				btnSettings.setEnabled(false);
				btnUpDown.setEnabled(false);
				btnStaLed.setEnabled(false);
				btnIrLed.setEnabled(false);

				listening = false;
				talking = false;
				recording = false;
				qvgaMode = false;
				speakerActive = false;
				onlineLayout.setVisibility(View.VISIBLE);
				updateStaLedUi(staLedState);
				updateIrLedUi(irLedState);
			}
		});
	}
	
	/**
	 * Picks the placeholder from the status text. Connecting or connected shows the spinner over
	 * the last thumbnail, which takeSnapshotOnBack saves as Thumbnail/<UID>/Snapshot/Snapshot.png.
	 * Wrong password shows the unknown-device icon, and any other status shows the refresh icon. A
	 * null status changes nothing.
	 */
	public void setLiveBgUI(String sepType) {
		if (sepType != null) {
			if (getText(R.string.connstus_connecting).toString().equals(sepType)||
				    getText(R.string.connstus_connected).toString().equals(sepType)) {
				
				btnEventList.setEnabled(true);
				btnSettings.setEnabled(true);
				playImage.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				File thumbnailFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + mDevice.UID + "/Snapshot/" + "Snapshot" + ".png");

				if (thumbnailFile.exists()) {
					// decodeFile returns null for an unreadable or non-image file. That case falls
					// back to the plain background, the same as a missing file.
					Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
					if (bitmap != null) {
						mDevice.isGetSnapshot = true;
						snapshotImage.setImageBitmap(bitmap);
						snapshotImage.setVisibility(View.VISIBLE);
						bgImage.setVisibility(View.GONE);
					} else {
						mDevice.isGetSnapshot = false;
						snapshotImage.setVisibility(View.GONE);
						bgImage.setVisibility(View.VISIBLE);
					}
				} else {
					mDevice.isGetSnapshot = false;
					snapshotImage.setVisibility(View.GONE);
					bgImage.setVisibility(View.VISIBLE);
				}
			} else if(getText(R.string.connstus_wrong_password).toString().equals(sepType)){
				onlineLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
				snapshotImage.setVisibility(View.GONE);
				bgImage.setVisibility(View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_unknow);
				playImage.setVisibility(View.VISIBLE);
			}else {
				onlineLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
				snapshotImage.setVisibility(View.GONE);
				bgImage.setVisibility(View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_refresh);
				playImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Software-decoder frame callback. It is ignored unless the screen is active and the frame is
	 * for this camera and channel. A key frame brings up the controls. A change of bitmap size,
	 * such as the first 1280x720 frame against the initial 0x0, also brings them up and stores the
	 * size before rescaleMonitor resizes the surface.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame) {
		if (viewActive && this.camera == camera && avChannel == channel) {

			if (isKeyFrame)
				initLiveUI();

			if (bmp.getWidth() != videoWidth || bmp.getHeight() != videoHeight) {				
				initLiveUI();
				videoWidth = bmp.getWidth();
				videoHeight = bmp.getHeight();
				rescaleMonitor();
				Debug_Log.i(TAG, "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = "+videoWidth+" mVideoHeight = "+videoHeight);
			}

		}
	}

	/**
	 * Hardware-decoder frame callback. The size comes from the decoder rather than from the frame,
	 * and getClass().equals accepts only MediaCodecMonitor itself, not a subclass. The full-screen
	 * button is enabled only while the decoder reports a nonzero size.
	 */
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameType, byte[] header, boolean isKeyFrame, int codecId) {

		if (!viewActive || hardMonitor == null) {
			return;
		}
		if (!hardMonitor.getClass().equals(MediaCodecMonitor.class))
			return;
		if (videoWidth != ((MediaCodecMonitor) hardMonitor).getVideoWidth() || videoHeight != ((MediaCodecMonitor) hardMonitor).getVideoHeight()) {
			
			initLiveUI();
			videoWidth = ((MediaCodecMonitor) hardMonitor).getVideoWidth();
			videoHeight = ((MediaCodecMonitor) hardMonitor).getVideoHeight();
			rescaleMonitor();

		}
		if(videoWidth != 0 && videoHeight !=0){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btnFullScreenHard.setEnabled(true);
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					btnFullScreenHard.setEnabled(false);
				}
			});
		}
		// Fallback check. After the controls are up and while the decoder still reports 0x0, each
		// key frame adds one to hwFrameWait. After six such key frames the count is 6, so the next
		// callback sees 6 > 5 and calls Unavailable on the UI thread. A nonzero size instead marks
		// hwFrameReady and stops the check.
		if (uiInitialized && !hwFrameReady) {
			if(videoWidth != 0 && videoHeight !=0){
				hwFrameReady = true;
				hwFrameWait = 0;
			}else {
				if (hwFrameWait > 5) {
					Debug_Log.i(TAG, "==== checkForHw >5 Run ====");
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Unavailable();
						}
					});
				}
				if (isKeyFrame)
					hwFrameWait++;
			}

		}
		if (isKeyFrame)
			initLiveUI();

	}

	/**
	 * Statistics callback for this camera and channel. frameDelta is the new cumulative count
	 * minus the previous one; for example, 300 after 270 gives 30. Values are stored in fields and
	 * shown through TUTK_SHOW_VIDEO_INFO. The periodic STA LED query also refreshes the battery
	 * level, because that reply carries it.
	 */
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		if (this.camera == camera && avChannel == channel) {

			frameDelta = frameCount - this.frameCount;
			fps = frameRate;
			this.bitRate = bitRate;
			onlineNumber = onlineNm;
			this.frameCount = frameCount;
			this.incompleteFrameCount = incompleteFrameCount;

			Bundle bd = new Bundle();
			bd.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_SHOW_VIDEO_INFO;
			msg.setData(bd);
			uiHandler.sendMessage(msg);

			frameCounter++;
			if (frameCounter >= 12) {
				frameCounter = 6;
				this.camera.commandGetStaLedReq(channel);
			}
		}
	}

	/**
	 * The session result code becomes msg.what directly, so it is read as one of the HandleMessage
	 * connection constants (1 to 10). avChannel is filled with the current channel so
	 * TUTK_CONNECTED's channel check can pass for session events.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

		if (this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("avChannel", channel);
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bd);
			uiHandler.sendMessage(msg);

		}

	}

	/**
	 * Same routing as receiveSessionInfo, but only for this channel and only while
	 * NewMultiViewActivity.liveViewRun is set. Once the screen is leaving, channel events are
	 * dropped.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

		if (camera == this.camera && avChannel == channel && NewMultiViewActivity.liveViewRun) {

			Bundle bd = new Bundle();
			bd.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bd);
			uiHandler.sendMessage(msg);

		}
	}

	/**
	 * The IO-control type becomes msg.what, so it must equal one of the IOTYPE_* constants to be
	 * handled. Unknown types fall to the default case. hideProgress posts its own UI work, so
	 * calling it here needs no view access.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (this.camera == camera && NewMultiViewActivity.liveViewRun) {

			hideProgress();
			Bundle bd = new Bundle();
			bd.putInt("avChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = uiHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Hands the speak-channel start result to TUTK_START_CHANNEL_RET under the key "ret"; negative
	 * values mean failure there.
	 */
	@Override
	public void retStartChannel(Camera camera, int avChannel, int starChannelRet) {

		Debug_Log.i(TAG, "==== retStartChannel ==== ret = "+starChannelRet);
		if (this.camera == camera && NewMultiViewActivity.liveViewRun) {
			Bundle bd = new Bundle();
			bd.putInt("ret", starChannelRet);
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_START_CHANNEL_RET;
			msg.setData(bd);
			uiHandler.sendMessage(msg);

		}
	}

	/**
	 * Hands the listen start result to TUTK_START_LISTEN_RET. Only a true value while
	 * waitingListen is set completes the listen start.
	 */
	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean starListenRet) {

		Debug_Log.i(TAG, "==== retStartListen ==== ret = "+starListenRet);
		if (this.camera == camera) {

			Bundle bd = new Bundle();
			bd.putBoolean("listenRet", starListenRet);
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_START_LISTEN_RET;
			msg.setData(bd);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * The three debug callbacks only post TUTK_SHOW_DEBUG_INFO. That handler reads the camera's
	 * debug fields itself and shows them only in debug mode.
	 */
	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		Debug_Log.i(TAG, "==== debugSessionInfo ==== stat = "+resultCode);
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_SHOW_DEBUG_INFO;
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int avChannelRet) {
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_SHOW_DEBUG_INFO;
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int ioCtrlDataSize, byte[] ioCtrlData) {
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = HandleMessage.TUTK_SHOW_DEBUG_INFO;
			uiHandler.sendMessage(msg);

		}
	}

	/**
	 * Switches from hardware to software decoding. It acts only while hardware decoding is active,
	 * so repeated calls do nothing once isRunSoft is true. The choice is stored as "unavailable"
	 * in the "CodecSettings" preferences. Both monitors are detached, and the show is stopped,
	 * restarted in software mode after 1000 ms and the layout rebuilt for the current orientation.
	 */
	@Override
	public void Unavailable() {
		
		if(NewMultiViewActivity.isRunSoft == false)
		{	
			NewMultiViewActivity.isAutoRunLive = true;
			NewMultiViewActivity.isRunSoft = true;			
			prefs = getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
			
			// isAutoRunLive is set so the rebuilt portrait layout hides the online overlay instead
			// of waiting for a tap.
			if(prefs!=null)
				prefs.edit().putBoolean("unavailable", NewMultiViewActivity.isRunSoft).commit();
				
			if(softMonitor!=null)
				softMonitor.deattachCamera();
			
			if(hardMonitor!=null)
				hardMonitor.deattachCamera();
				
			
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(camera != null){
							camera.stopShow(channel);
							uiHandler.postDelayed(new Runnable() {
								
								@Override
								public void run()
								{
									camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
									setupPortraitLayout(NewMultiViewActivity.isRunSoft);
									
								}
							}, 1000);
						}
					}
				});
				
			} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {		

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(camera != null){
							camera.stopShow(channel);
							uiHandler.postDelayed(new Runnable() {
								
								@Override
								public void run()
								{
									camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
									setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			}
		}
	}
	
	/**
	 * The monitor reports that it can draw, so the loading spinner can go. hideProgress still
	 * requires uiInitialized.
	 */
	@Override
	public void monitorIsReady() {      
		hideProgress();       
	}
	
	/**
	 * A scale of exactly 1.0 means the zoom was reset. The surface is then re-fitted to the video
	 * aspect, because zooming changed its layout size.
	 */
	@Override
	public void zoomSurface(float scale) {
		if (scale == 1.0f) {
			rescaleMonitor();
		}
	}

	/**
	 * Monitor tap. In portrait it does nothing. In landscape it slides both bars in or out
	 * together, and every tap also closes the quality panel and resets the QVGA icon.
	 */
	@Override
	public void OnClick() {
		if(frameMode != FrameMode.PORTRAIT)
		{
			if(barsVisible)
			{
				barsVisible = false;
				if(bottomBarLayout!=null){
					bottomBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
					bottomBarLayout.setVisibility(View.INVISIBLE);
				}
				if(topBarLayout!=null){
					topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
					topBarLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				barsVisible = true;
				if(bottomBarLayout!=null){
					bottomBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
					bottomBarLayout.setVisibility(View.VISIBLE);
				}
				if(topBarLayout!=null){
					topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
					topBarLayout.setVisibility(View.VISIBLE);
				}

			}

			qualityLayout.setVisibility(View.GONE);
			
			btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			qvgaMode = false;
		
		}
	
	}
	
	/**
	 * Handles landscape buttons and the quality buttons of both layouts, since setupPortraitLayout
	 * also binds the four quality buttons here. Its cases mirror portraitClickListener with
	 * landscape drawables. It also hides the bars when opening the quality panel and offers
	 * renaming through the title.
	 */
	private OnClickListener landscapeClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_sound:
					hideQualityPanel();
					
					// On IP cameras, listening and talking are mutually exclusive: stopping
					// listening also stops speaking, and starting listening stops speaking first.
					// startListeningWithUI keeps the sound button disabled until the listen result
					// arrives or the 5 s timeout fires.
					if(listening)
					{					
						
						camera.stopListening(channel);
						listening = false;
						if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
							camera.stopSpeaking(channel);
							talking = false;
						}
						btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
					}
					else
					{
						if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
							talking = false;
							camera.stopSpeaking(channel);
							btnSpeaker.setBackgroundResource(R.drawable.btn_land_talking_switch);
						}
						listening = true;
						startListeningWithUI(camera, channel, listening);
					}
					break;
				case R.id.btn_speaker:
					hideQualityPanel();
					// The speaker button stays disabled until TUTK_START_CHANNEL_RET reports the
					// channel result. Stopping, or a missing permission, re-enables it at once.
					btnSpeaker.setEnabled(false);
					if(talking)
					{
						recordingProgress.setVisibility(View.GONE);
						if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
							listening = false;
							camera.stopListening(channel);
						}
						talking = false;
						speakerActive = false;
						camera.stopSpeaking(channel);
						btnSpeaker.setBackgroundResource(R.drawable.btn_land_talking_switch);
						btnSpeaker.setEnabled(true);


					}
					else
					{						
						if(Util.isHasPermission(context))
						{
							recordingProgress.setVisibility(View.VISIBLE);
							if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
								listening = false;
								camera.stopListening(channel);
								removeStartListenCallback();
								btnSound.setEnabled(true);
								btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
							}

							talking = true;
							speakerActive = true;
							// stopSpeaking right before startSpeaking makes sure any earlier speak
							// channel is closed before a new one is opened.
							camera.stopSpeaking(channel);						
							camera.startSpeaking(channel);
						}else
						{
							Toast.makeText(LiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
							btnSpeaker.setEnabled(true);
						}


					}
					break;
				// Only requests landscape. onConfigurationChanged then detaches the monitors and
				// builds the landscape layout.
				case R.id.btn_FullScreen:
				case R.id.btn_FullScreen_Hard:					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							
						}
					});
					
					
					break;
				case R.id.button_recording:		
					hideQualityPanel();
					// Stopping schedules a media-scan broadcast 100 ms later for pendingImagePath.
					// The start branch set that to the recording's PNG thumbnail path.
					if(recording){
					    stopRecordingUi();
					    removeRefreshImgCallback();
					    uiHandler.postDelayed(refreshImgRunnable,100);
					}
					else
					{
						// On Android M and later, recording needs the storage permission, checked
						// through PackageManager for the package name given as a literal.
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&(getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE","com.ruidemi.mnpbonexg")!=PackageManager.PERMISSION_GRANTED)) {
							Toast.makeText(context, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
							return;
						}
						// Recording needs more than 300 MB free. availableStorageMb returns -1
						// below Jelly Bean MR2, so on those versions this check always stops
						// recording.
						if(availableStorageMb()<=300){
							Toast.makeText(context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
							return;
						}
						
						recordingProgress.setVisibility(View.VISIBLE);
						// Only video codec ids 0x4e and 0x50 may be recorded. Any other codec gets
						// the format tip, and the spinner is hidden again.
						if (camera.getVideoCodecId(channel) == 0x4e || camera.getVideoCodecId(channel) == 0x50) {	
							
							btnSnapshot.setEnabled(false);
							btnQvga.setEnabled(false);
							btnUpDown.setEnabled(false);
							btnStaLed.setEnabled(false);
							btnIrLed.setEnabled(false);

							recording = true;	

							camera.startListening(channel, listening);		
							btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);

							// Files go to Record/<uid>/CH<channel+1>, so channel 0 writes into
							// CH1. Each level is created separately, and a SecurityException is
							// ignored. A failed create only shows up later as a failed
							// startRecording.
							File fileSave = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
							File uidFolder =new File(fileSave.getAbsolutePath()+ File.separator+ uid);
							File channelFolder =new File(uidFolder.getAbsolutePath()+ File.separator+ "CH"+ (channel + 1));

							if (!fileSave.exists()){
								try{ 
									fileSave.mkdir();
								}catch (SecurityException se){}  
							}
							if (!uidFolder.exists()){
								try{ 
									uidFolder.mkdir();
								}catch (SecurityException se){}  
							}
							if (!channelFolder.exists()){
								try{ 
									channelFolder.mkdir();
								}catch (SecurityException se){}  
							}
							String videoName = timestampVideoName();
							final String recordPath = channelFolder.getAbsolutePath()+ File.separator + videoName;
							// The thumbnail shares the video's base name: "hhmmss.mp4" becomes
							// "hhmmss.png". The generated name holds only digits, "_" and the
							// extension, so replace touches only the extension.
							pendingImagePath = channelFolder.getAbsolutePath()+ File.separator + videoName.replace("mp4", "png");
							// startRecording runs on the pool thread. On success the camera
							// listener is cleared and the thumbnail path set, and recordHandler,
							// created on the main thread, shows the recording bar and starts the
							// timer. On failure the UI is reset on the main thread.
							threadPool.submit(new Runnable()
							{
								@Override
								public void run()
								{
									boolean isSuccess = false;
									if(camera != null) 
										isSuccess = camera.startRecording(recordPath,true);
									
									if(isSuccess){
										
										camera.SetCameraListener(null);
										camera.setThumbnailPath(recordPath,context);
										recordHandler.sendEmptyMessage(0);
									}else{
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												stopRecordingUi();
											}
										});
									}
								}
							});
							// This break ends the case after the recording task is queued. The
							// unsupported-codec path reaches the later break.
							break;
						}
						else{
							recordingProgress.setVisibility(View.GONE);
							Toast.makeText(context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
						}

					}
					break;
				case R.id.button_snapshot:
				{
					hideQualityPanel();
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&(getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE","com.ruidemi.mnpbonexg")!=PackageManager.PERMISSION_GRANTED)) {
						Toast.makeText(context, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// A user snapshot must not finish the screen, so TUTK_EXIT_LIVE only shows the
					// saved tip.
					snapshotOnExit = false;

					File fileCapture = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
					File uidFolder =new File(fileCapture.getAbsolutePath()+ File.separator + uid);
					File channelFolder =new File(uidFolder.getAbsolutePath()+ File.separator+ "CH"+ (channel + 1));

					if (!fileCapture.exists()){
						try{ 
							fileCapture.mkdir();
						}catch (SecurityException se){}  
					}
					if (!uidFolder.exists()){
						try{ 
							uidFolder.mkdir();
						}catch (SecurityException se){}  
					}
					if (!channelFolder.exists()){
						try{ 
							channelFolder.mkdir();
						}catch (SecurityException se){}  
					}
					// Snapshots go to Snapshot/<uid>/CH<channel+1>/<yyyyMMdd_HHmmss>.png.
					// Registering this activity as CameraListener lets OnSnapshotComplete scan the
					// file, and a fallback scan broadcast is also scheduled after 1000 ms.
					pendingImagePath = channelFolder.getAbsolutePath()+ File.separator + timestampImageName();
					if(camera != null){
						camera.SetCameraListener(LiveViewActivity.this);
						camera.setSnapshot(context, channel, pendingImagePath);
						
						removeRefreshImgCallback();
			    		uiHandler.postDelayed(refreshImgRunnable,1000);
					}
				
					break;
				}

				// Opening the panel hides the landscape bars and schedules qvgaHideRunnable for 2
				// s later. Removing any pending hide first keeps an older post from closing the
				// newly opened panel early.
				case R.id.button_QVGA:
					if(!qvgaMode)
					{
						barsVisible = false;
						if(bottomBarLayout!=null){
							bottomBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
							bottomBarLayout.setVisibility(View.INVISIBLE);
						}
						
						if(topBarLayout!=null){
							topBarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
							topBarLayout.setVisibility(View.GONE);
						}
							
						hideQualityPanel();
						showQualityLayout();
						btnQvga.setBackgroundResource(R.drawable.btn_lv_qvga_h);
						
						qvgaMode = true;
						
						removeQvgaCallback();
						uiHandler.postDelayed(qvgaHideRunnable, 2000);						

					}else{
						hideQualityPanel();
						btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
						qvgaMode = false;
						removeQvgaCallback();
					}
					break;

				// Sends the flipped video mode. videoMode is updated at once, and
				// SETVIDEOMODE_RESP with status 0 asks the device for the real value.
				case R.id.button_up_down:
					if(camera != null){
						byte isUD = 0;
						if(videoMode == 0 || videoMode == 1){
							videoMode = 3;
							isUD = 1;                			
						}else if(videoMode == 3 || videoMode == 2){
							videoMode = 0;    					      			
						}
						camera.commandSetVideoModeReq(channel, isUD);
					}
					break;
				// The icon changes before the device answers. SETSTAILEDSTATUS_RESP with result 0
				// then re-queries the device, and the GET reply overwrites staLedState.
				case R.id.button_staled:
					if(camera!=null){
						byte lightState = 0;
						if(staLedState == 0){
							staLedState = 1;
							lightState = 1;
						}else{
							staLedState = 0;
						}
						updateStaLedUi(lightState);
						camera.commandSetStaLedReq(channel, lightState);
					}
					break;
				// Same pattern as the STA LED: toggle locally, update the icon, send, and confirm
				// through the SET and GET replies.
				case R.id.button_irled:
					if(camera!=null){
						byte irLightState = 0;
						if(irLedState == 0){
							irLedState = 1;
							irLightState = 1;
						}else{
							irLedState = 0;
						}
						updateIrLedUi(irLightState);
						camera.commandSetIRLedReq(channel, irLightState);
					}
					break;
				// The buttons send quality 1, 2, 3 and 5. Value 4 is never sent from here, though
				// updateResolutionText can label it if the device reports it.
				case R.id.btnMAX:
					videoQuality = 1;
					btnChangeQuality(videoQuality);
					hideQualityPanel();
					break;
				case R.id.btnHIGHT:
					videoQuality = 2;
					btnChangeQuality(videoQuality);
					hideQualityPanel();
					break;
				case R.id.btnMID:
					videoQuality = 3;
					btnChangeQuality(videoQuality);
					hideQualityPanel();
					break;
				case R.id.btnMIN:
					videoQuality = 5;
					btnChangeQuality(videoQuality);
					hideQualityPanel();
					break;	
				// Renames the device. An empty name shows a tip that is dismissed at once when the
				// text field lacks focus, after focusing the field. A name equal to the current
				// one ignoring case is not saved, and a different one updates the title, mDevice
				// and the database row.
				case R.id.tvTitle:
					if (mDevice != null) {
						final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this, R.style.HoloAlertDialog)).create();
						alertDialog.setIcon(android.R.drawable.ic_menu_more);
						LayoutInflater factory = alertDialog.getLayoutInflater();
						View dialogView = factory.inflate(R.layout.modify_dev_name, null);
						alertDialog.setView(dialogView);
						TextView txtTitiletip = (TextView) dialogView.findViewById(R.id.txt_titiletip);
						txtTitiletip.setText(getText(R.string.txtName));
						final EditText edtText = (EditText) dialogView.findViewById(R.id.edtText);
						Button btnOK = (Button) dialogView.findViewById(R.id.btnOK);
						Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
						btnOK.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								String str = edtText.getText().toString();
								if (str.length() == 0)
								{
									Custom_Ok_Dialog okdialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
									okdialog.setCanceledOnTouchOutside(false);
									okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
									okdialog.show();
									if (!edtText.isFocused())
									{
										edtText.requestFocus();
										okdialog.dismiss();
									}
								}
								else
								{
									if (!str.equalsIgnoreCase(mDevice.NickName))
									{
										titleText.setText(str);
										mDevice.NickName = str;
										DatabaseManager dbManager = new DatabaseManager(LiveViewActivity.this);
										dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification, mDevice.ChannelIndex);
									}
									alertDialog.dismiss();
								}
							}
						});
						btnCancel.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								alertDialog.dismiss();
							}
						});
						alertDialog.show();
					}
					break;

			}
			
		
		}
		
	};
	/**
	 * Formats the current local time as yyyyMMdd_HHmmss.png with zero padding. For example,
	 * 9:05:03 becomes "090503". Two snapshots in the same second get the same name.
	 */
	private static String timestampImageName() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append(".png");
		return sb.toString();
	}

	/**
	 * Same format as timestampImageName with ".mp4". The name is also kept in the static
	 * lastVideoName.
	 */
	private static String timestampVideoName() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append(".mp4");
		lastVideoName = sb.toString();
		return sb.toString();
	}
	/**
	 * Bound to the main thread because it is created with the activity. The recording task sends
	 * it message 0 only after startRecording succeeds, so the bar and timer appear only for a
	 * recording that really started.
	 */
	private Handler recordHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			recordingProgress.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
			recordTimer = new RecordTimerThread();
			recordTimer.start();
		}
	};
	/**
	 * Broadcasts a media-scan request for pendingImagePath on the UI thread. The path is read when
	 * the runnable runs, not when it was posted.
	 */
	private Runnable refreshImgRunnable = new Runnable() {
        @Override
        public void run() {
             Debug_Log.i(TAG, "==== delayRunRefreshImg ====");
        	runOnUiThread(new Runnable() {
        		
    			@Override
    			public void run() {
    				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
    	                    Uri.fromFile(new File (pendingImagePath))));
    				
    			}
    		});
        }
    };
    /**
     * Cancels a pending scan so that a quick second snapshot or stop does not queue two
     * broadcasts.
     */
    private void removeRefreshImgCallback(){
    	if(refreshImgRunnable!=null){
    		Debug_Log.i(TAG, "==== reMoveDelayRunRefreshImg ====");
    		uiHandler.removeCallbacks(refreshImgRunnable);
    	}
    	
    }
	// Busy-loops while recording and shows the elapsed time as mm:ss.
	private class RecordTimerThread extends Thread {

		/**
		 * lastTimeStamp starts at 0, so the first pass sees a gap far over 2000 ms and adds
		 * nothing, and the display starts at 00:00. Later passes add each gap of 1000 to 1999 ms;
		 * for example, a 1003 ms gap turns 00:00 into 00:01. Gaps of 2000 ms or more add nothing.
		 * Only minutes and seconds are shown, so the display wraps after 59:59.
		 */
		long now = 0;
		long lastTimeStamp = 0;
		long time = 0;
		public volatile boolean running = false;
		String timeStr;
		Time t = new Time();

		/**
		 * running is volatile, so the loop sees the change on its next check and exits after the
		 * current pass.
		 */
		public void stopRunning() {
			running = false;
		}

		@Override
		public void run() {
			running = true;
			while (running) {
				now = System.currentTimeMillis();
				if (now - lastTimeStamp >= 1000) {

					if (now - lastTimeStamp >= 2000) {
						time += 0;
					} else {
						time += (now - lastTimeStamp);
					}
					t.set(time);
					timeStr = t.format("%M:%S");
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tvRecordingTime.setText(timeStr);
						}
					});	

					lastTimeStamp = now;
				}
			}
		}
	}
	
	/**
	 * Does nothing until at least one video dimension is known. It sends the quality request,
	 * stops the show on the UI thread and detaches both monitors. After 500 ms it restarts the
	 * show and re-attaches whichever monitor isRunSoft selects. SETSTREAMCTRL_RESP then updates
	 * the buttons and label.
	 */
	public void btnChangeQuality(int quality)
	{
	if( videoWidth != 0 ||videoHeight != 0){
			
			if(camera != null){
				camera.commandSetStreamReq(channel, (byte)quality);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
							camera.stopShow(channel);	
						
					}
				});
				
			}
			
			if(softMonitor!=null)
				softMonitor.deattachCamera();
			if(hardMonitor!=null )
				hardMonitor.deattachCamera();
			
			uiHandler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					if(NewMultiViewActivity.isRunSoft == true)
					{
							camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
							softMonitor.setMonitorBackgroundColor(Color.WHITE);
							softMonitor.attachCamera(camera, channel);
							softMonitor.SetOnMonitorClickListener(LiveViewActivity.this);
							
					}
					else
					{
							camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
							hardMonitor.attachCamera(camera, channel);
							hardMonitor.SetOnMonitorClickListener(LiveViewActivity.this);

					}

				}}, 500);
		
		}
	}
	
	private void showQualityLayout()
	{
		qualityLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also hides the recording spinner and the tip line, and resets the QVGA button to the normal
	 * icon for the current frame mode.
	 */
	private void hideQualityPanel() {

		if (frameMode == FrameMode.PORTRAIT) {
			recordingProgress.setVisibility(View.GONE);
			qualityLayout.setVisibility(View.GONE);
			tvRecordingTip.setVisibility(View.GONE);

			btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
			qvgaMode = false;

		} else {
			recordingProgress.setVisibility(View.GONE);
			qualityLayout.setVisibility(View.GONE);
			tvRecordingTip.setVisibility(View.GONE);

			btnQvga.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			qvgaMode = false;
		}
	}
	
	
	/**
	 * 检测外部存储当前可用空间大约，返回单位为MB
	 */
	private long availableStorageMb(){
		// Free space is free blocks times block size, divided down to whole MB. For example,
		// 100,000 blocks of 4096 bytes is 409,600,000 bytes, which gives 390 MB. Below API 18 it
		// returns -1.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			  File data = Environment.getExternalStorageDirectory();  
	            StatFs stat = new StatFs(data.getPath());  
	            long availableBlocks = stat.getAvailableBlocksLong();  
	            long blockSizeInByte = stat.getBlockSizeLong();  

			return availableBlocks*blockSizeInByte/1024/1024;
		}
		return -1;
	}
	/**
	 * The monitors are detached before the new layout replaces their views, so the camera is not
	 * left drawing to surfaces that are gone. The layout is then rebuilt for the new orientation,
	 * keeping the current decoder choice.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Debug_Log.i(TAG, "==== onConfigurationChanged run ====");
		
		if (softMonitor!= null)
			softMonitor.deattachCamera();
		
	    if (hardMonitor != null)
		{
			hardMonitor.deattachCamera();
		}

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{	 
			setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
		}
		else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			setupPortraitLayout(NewMultiViewActivity.isRunSoft);
			
		}
	}
	/**
	 * Only 80 to 83 and 96 to 102 have icons; for example, 97 selects bat_level_11. Other values
	 * from 80 to 111 leave the icon unchanged. Negative values, values below 80 and values of 112
	 * or more return early.
	 */
	private void updateBatteryLevel(int batLevel){
		if (batLevel >= 0)
		{
			if (batLevel < 80 || batLevel >= 112)
				return;
			switch (batLevel) 
			{               
	            case 80:
	                batteryIcon.setBackgroundResource(R.drawable.bat_level_00);
	                break;
	            case 81: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_01);
	                break;
	            case 82: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_02);
	                break;
	            case 83: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_03);
	                break;
	                
	            case 96: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_10);
	                break;
	            case 97: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_11);
	                break;
	            case 98: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_12);
	                break;
	            case 99: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_13);
	                break;
	            case 100: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_14);
	                break;
	            case 101: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_15);
	                break;
	            case 102: 
		            batteryIcon.setBackgroundResource(R.drawable.bat_level_16);
	                break;
			default: 
				break;
			}
		}
	}
	/**
	 * Quality 1 to 5 selects a label, written to both the resolution text and its hint when they
	 * exist. -1 and any other value leave the text as it was.
	 */
	private void updateResolutionText(int quality){
		switch (quality) 
		{
			case 1:
				if(tvResolution!=null){
					tvResolution.setText(getString(R.string.txt_4K_high));
				}
				if(tvResolutionHint!=null){
					tvResolutionHint.setText(getString(R.string.txt_4K_high));
				}
				break;
			case 2:
				if(tvResolution!=null){
					tvResolution.setText(getString(R.string.txt_2K_high));
				}
				if(tvResolutionHint!=null){
					tvResolutionHint.setText(getString(R.string.txt_2K_high));
				}
				break;
			case 3:
				if(tvResolution!=null){
					tvResolution.setText(getString(R.string.txt_1080_high));
				}
				if(tvResolutionHint!=null){
					tvResolutionHint.setText(getString(R.string.txt_1080_high));
				}
				break;
			case 4:
				if(tvResolution!=null){
					tvResolution.setText(getString(R.string.txt_1080_medium));
				}
				if(tvResolutionHint!=null){
					tvResolutionHint.setText(getString(R.string.txt_1080_medium));
				}
				break;
			case 5:
				if(tvResolution!=null){
					tvResolution.setText(getString(R.string.txt_1080_low));
				}
				if(tvResolutionHint!=null){
					tvResolutionHint.setText(getString(R.string.txt_1080_low));
				}
				break;
			default:
				break;
		}
	}
	private OnClickListener portraitClickListener = new OnClickListener()
	{
		// One Bundle and one Intent are reused for every click, so extras from an earlier settings
		// or event-list launch stay in them until overwritten.
		private Bundle extras = new Bundle();
		private Intent intent = new Intent();
		@Override
		public void onClick(View v)
		{  
			switch (v.getId())
			{
			case R.id.btnMAX:
				videoQuality = 1;
				btnChangeQuality(videoQuality);
				hideQualityPanel();
				break;
			case R.id.btnHIGHT:
				videoQuality = 2;
				btnChangeQuality(videoQuality);
				hideQualityPanel();
				break;
			case R.id.btnMID:
				videoQuality = 3;
				btnChangeQuality(videoQuality);
				hideQualityPanel();
				break;
			case R.id.btnMIN:
				videoQuality = 5;
				btnChangeQuality(videoQuality);
				hideQualityPanel();
				break;
			case R.id.btn_sound:
				hideQualityPanel();
				
				if(listening)
				{					
					camera.stopListening(channel);
					listening = false;
					if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
						camera.stopSpeaking(channel);
						talking = false;
					}
					btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				}
				else
				{
					if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
						talking = false;
						camera.stopSpeaking(channel);
						btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
					}
					listening = true;
					startListeningWithUI(camera, channel, listening);
				}
				break;
			case R.id.btn_speaker:
				hideQualityPanel();
				btnSpeaker.setEnabled(false);
				if(talking)
				{
					recordingProgress.setVisibility(View.GONE);
					if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
						listening = false;
						camera.stopListening(channel);
					}
					talking = false;
					speakerActive = false;
					camera.stopSpeaking(channel);
					btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
					btnSpeaker.setEnabled(true);
				}
				else
				{						
					if(Util.isHasPermission(context))
					{
						recordingProgress.setVisibility(View.VISIBLE);
						if(mDevice.Type == InitCamActivity.DEVICE_TYEP_IPCAM){
							listening = false;
							camera.stopListening(channel);
							removeStartListenCallback();
							btnSound.setEnabled(true);
							btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
						}

						talking = true;
						speakerActive = true;
						camera.stopSpeaking(channel);
						camera.startSpeaking(channel);
					}else
					{
						Toast.makeText(LiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
						btnSpeaker.setEnabled(true);
					}
				}
				break;
			case R.id.button_snapshot:
			{
				hideQualityPanel();
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&(getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE","com.ruidemi.mnpbonexg")!=PackageManager.PERMISSION_GRANTED)) {
					Toast.makeText(context, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
					return;
				}
				snapshotOnExit = false;

				File fileCapture = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
				File uidFolder =new File(fileCapture.getAbsolutePath()+ File.separator + uid);
				File channelFolder =new File(uidFolder.getAbsolutePath()+ File.separator+ "CH"+ (channel + 1));

				if (!fileCapture.exists()){
					try{ 
						fileCapture.mkdir();
					}catch (SecurityException se){}  
				}
				if (!uidFolder.exists()){
					try{ 
						uidFolder.mkdir();
					}catch (SecurityException se){}  
				}
				if (!channelFolder.exists()){
					try{ 
						channelFolder.mkdir();
					}catch (SecurityException se){}  
				}
				pendingImagePath = channelFolder.getAbsolutePath()+ File.separator + timestampImageName();
				if(camera != null){
					camera.SetCameraListener(LiveViewActivity.this);
					camera.setSnapshot(context, channel, pendingImagePath);
					removeRefreshImgCallback();
		    		uiHandler.postDelayed(refreshImgRunnable,1000);
				}
				break;
			}
			case R.id.button_recording:
				
				hideQualityPanel();

				if(recording){
					stopRecordingUi();
					
					removeRefreshImgCallback();
					uiHandler.postDelayed(refreshImgRunnable,100);
				}
				else
				{	
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&(getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE","com.ruidemi.mnpbonexg")!=PackageManager.PERMISSION_GRANTED)) {
						Toast.makeText(context, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
						return;
					}
					if(availableStorageMb()<=300){
						Toast.makeText(context, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
						
						return;
					}
					
					
					recordingProgress.setVisibility(View.VISIBLE);
					if (camera.getVideoCodecId(channel) == 0x4e || camera.getVideoCodecId(channel) == 0x50) {	
						
						btnSnapshot.setEnabled(false);
						btnQvga.setEnabled(false);
						btnUpDown.setEnabled(false);
						btnStaLed.setEnabled(false);
						btnIrLed.setEnabled(false);

						recording = true;	
						
						camera.startListening(channel, listening);		
						btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
						
						File fileSave = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
						File uidFolder =new File(fileSave.getAbsolutePath()+ File.separator+ uid);
						File channelFolder =new File(uidFolder.getAbsolutePath()+ File.separator+ "CH"+ (channel + 1));

						if (!fileSave.exists()){
							try{ 
								fileSave.mkdir();
							}catch (SecurityException se){}  
						}
						if (!uidFolder.exists()){
							try{ 
								uidFolder.mkdir();
							}catch (SecurityException se){}  
						}
						if (!channelFolder.exists()){
							try{ 
								channelFolder.mkdir();
							}catch (SecurityException se){}  
						}
						String videoName = timestampVideoName();
						final String recordPath = channelFolder.getAbsolutePath()+ File.separator + videoName;
						pendingImagePath = channelFolder.getAbsolutePath()+ File.separator + videoName.replace("mp4", "png");
						threadPool.submit(new Runnable()
						{
							@Override
							public void run()
							{
								boolean isSuccess = false;
								if(camera != null) 
									isSuccess = camera.startRecording(recordPath,true);
								if(isSuccess){
									camera.SetCameraListener(null);
									camera.setThumbnailPath(recordPath,context);
									recordHandler.sendEmptyMessage(0);
								}else{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											stopRecordingUi();
										}
									});
								}
							}
						});
					}
					else{
						recordingProgress.setVisibility(View.GONE);
						Toast.makeText(context, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
					}

				}
				break;

			case R.id.button_QVGA:
				if(!qvgaMode)
				{
					hideQualityPanel();
					showQualityLayout();
					btnQvga.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaMode = true;
					
					removeQvgaCallback();
					uiHandler.postDelayed(qvgaHideRunnable, 2000);						

				}else{
					hideQualityPanel();
					btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaMode = false;
					removeQvgaCallback();
				}
				break;

			case R.id.button_up_down:
				if(camera != null){
					byte isUD = 0;
					if(videoMode == 0 || videoMode == 1){
						videoMode = 3;
						isUD = 1;                			
					}else if(videoMode == 3 || videoMode == 2){
						videoMode = 0;    					      			
					}
					camera.commandSetVideoModeReq(channel, isUD);
				}
				break;
			case R.id.button_staled:
				if(camera!=null){
					byte lightState = 0;
					if(staLedState == 0){
						staLedState = 1;
						lightState = 1;
					}else{
						staLedState = 0;
					}				
					updateStaLedUi(lightState);
					camera.commandSetStaLedReq(channel, lightState);
				
				}
				break;
			case R.id.button_irled:
				if(camera!=null){
					byte irLightState = 0;
					if(irLedState == 0){
						irLedState = 1;
						irLightState = 1;
					}else{
						irLedState = 0;
					}
					updateIrLedUi(irLightState);
					camera.commandSetIRLedReq(channel, irLightState);
				}
				break;
			case R.id.btn_FullScreen:
			case R.id.btn_FullScreen_Hard:
				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				});
				

				break;

			// Tapping the offline overlay is ignored while connecting or before the status button
			// exists. When connected, it either forces a password change or starts video. On a
			// wrong-password status, it asks for the password. For any other status, it
			// reconnects.
			case R.id.rl_online:
				if (btnConnStatus != null && !getText(R.string.connstus_connecting).toString().equals(connStatus)) {
					if (getText(R.string.connstus_connected).toString().equals(connStatus)) {
						
						if(softMonitor!=null)
							softMonitor.deattachCamera();
						if(hardMonitor!=null)
							hardMonitor.deattachCamera();
					
						// Posted with 0 delay, so the monitors are detached and the click finishes
						// before the show restarts or the prompt opens.
						uiHandler.postDelayed(new Runnable(){
							@Override
							public void run()
							{
								// A password that fails Util.isMuxCharNum or falls outside 8..20
								// characters must be changed before video starts. Registering the
								// dialog listener makes its OK button call clickyes.
								if (Util.isMuxCharNum(mDevice.View_Password) == false || mDevice.View_Password.length() < 8 || mDevice.View_Password.length() > 20) {
									newPassword = mDevice.View_Password ;
									Custom_OkPW_Dialog.registDialogListener(LiveViewActivity.this);
									Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
									dialog.setCanceledOnTouchOutside(false);
									dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
									dialog.show();
								} else {
									loadingProgress.setVisibility(View.VISIBLE);
									onlineLayout.setVisibility(View.VISIBLE);
									playImage.setVisibility(View.GONE);
								
									if(NewMultiViewActivity.isRunSoft == true)
									{
										camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
										softMonitor.attachCamera(camera, channel);
									}
									else
									{
										camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
										hardMonitor.attachCamera(camera, channel);

									}

								}
							}}, 0);

						
					}
					else  {
						if (getText(R.string.connstus_wrong_password).toString().equals(connStatus)) {
							final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this, R.style.HoloAlertDialog)).create();
							alertDialog.setIcon(android.R.drawable.ic_menu_more);
							LayoutInflater factory = alertDialog.getLayoutInflater();
							View view = factory.inflate(R.layout.modify_dev_password, null);
							alertDialog.setView(view);
							TextView txtTitiletip = (TextView) view.findViewById(R.id.txt_titiletip);
							txtTitiletip.setText(getText(R.string.txt_input_password));
							final EditText edtText = (EditText) view.findViewById(R.id.edtText);
							Button btnOK = (Button) view.findViewById(R.id.btnOK);
							Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
							btnOK.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									String str = edtText.getText().toString();
									if (TextUtils.isEmpty(str))
										Toast.makeText(LiveViewActivity.this, getString(R.string.txt_input_password), Toast.LENGTH_SHORT).show();
									else
									{
										// The typed password is saved to the device record and the
										// database before reconnecting. isAutoRunLive lets the
										// next TUTK_CONNECTED start the video by itself.
										mDevice.View_Password = str;
										DatabaseManager dbManager = new DatabaseManager(LiveViewActivity.this);
										dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification, mDevice.ChannelIndex);
		
										camera.setPassword(str);
										camera.disconnect();
										camera.connect(mDevice.UID);
										NewMultiViewActivity.isAutoRunLive = true;
										alertDialog.dismiss();
									}
								}
							});
							btnCancel.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									alertDialog.dismiss();
								}
							});
							alertDialog.show();
							
						}else {
							
							// Full reconnect, with the listener unregistered and re-registered so
							// it is not added twice. isAutoRunLive makes TUTK_CONNECTED start the
							// show without another tap.
							if(camera != null){
								camera.stop(0);
								camera.disconnect();
								camera.unregisterIOTCListener(LiveViewActivity.this);
								camera.registerIOTCListener(LiveViewActivity.this);
								camera.connect(uid);
								NewMultiViewActivity.isAutoRunLive = true;
							}

						}
					}
				}

				break;
			case R.id.bar_text:
				if (mDevice != null) {
					final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this, R.style.HoloAlertDialog)).create();
					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater factory = alertDialog.getLayoutInflater();
					View dialogView = factory.inflate(R.layout.modify_dev_name, null);
					alertDialog.setView(dialogView);
					TextView txtTitiletip = (TextView) dialogView.findViewById(R.id.txt_titiletip);
					txtTitiletip.setText(getText(R.string.txtName));
					final EditText edtText = (EditText) dialogView.findViewById(R.id.edtText);
					Button btnOK = (Button) dialogView.findViewById(R.id.btnOK);
					Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
					btnOK.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String str = edtText.getText().toString();
							if (str.length() == 0)
							{
								Custom_Ok_Dialog okdialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
								okdialog.setCanceledOnTouchOutside(false);
								okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
								okdialog.show();
								if (!edtText.isFocused())
								{
									edtText.requestFocus();
									okdialog.dismiss();
								}
							}
							else
							{
								if (!str.equalsIgnoreCase(mDevice.NickName))
								{
									titleText.setText(str);
									mDevice.NickName = str;
									DatabaseManager dbManager = new DatabaseManager(LiveViewActivity.this);
									dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification, mDevice.ChannelIndex);
								}
								alertDialog.dismiss();
							}
						}
					});
					btnCancel.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}

				break;

				// Opens the device settings under request code 2. onActivityResult closes this
				// screen when that activity returns 1 or 10.
				case R.id.bar_right_imgBtn:
					extras.putString("dev_uid", mDevice.UID);
					extras.putString("dev_uuid", mDevice.UUID);
					extras.putString("dev_nickname", mDevice.NickName);
					extras.putString("conn_status", mDevice.Status);
					extras.putString("view_acc", mDevice.View_Account);
					extras.putString("view_pwd", mDevice.View_Password);
					extras.putInt("camera_channel", mDevice.ChannelIndex);

					intent.putExtras(extras);
					intent.setClass(LiveViewActivity.this, EditDeviceActivity.class);
					startActivityForResult(intent, 2);

					break;
				// Opens the event list under request code 3 with the current status text, always
				// for channel 0.
				case R.id.btn_eventlist:

					extras.putString("dev_uid", mDevice.UID);
					extras.putString("dev_uuid", mDevice.UUID);					
					extras.putString("dev_nickname", mDevice.NickName);
					extras.putString("conn_status", connStatus);
					extras.putString("view_acc", mDevice.View_Account);
					extras.putString("view_pwd", mDevice.View_Password);				
					extras.putInt("camera_channel", 0);

					intent.putExtras(extras);
					intent.setClass(LiveViewActivity.this, EventListActivity.class);
					startActivityForResult(intent, 3);
					break;
					
			}
			
		}
		
	};
	
	/**
	 * Builds the landscape UI. The action bar is hidden, the landscape layout is inflated, and the
	 * views it contains are rebound with both bars hidden. Views not looked up here, such as
	 * onlineLayout, loadingProgress and recordingProgress, keep their references from the last
	 * portrait layout. Saved state is then reapplied and one monitor is attached.
	 */
	private void setupLandscapeLayout(boolean isRunSoft)
	{
		Debug_Log.i(TAG, "==== setupViewInLandscapeLayout run ==== type = "+NewMultiViewActivity.isRunSoft);

		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.titlebar);
		bar.hide();
		setContentView(R.layout.live_view_landscape);
		
		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
		bottomBarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
		barsVisible = false;
		bottomBarLayout.setVisibility(View.INVISIBLE);
		
		topBarLayout = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		topBarLayout.setVisibility(View.GONE);
		
		
		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(mDevice.NickName);
		
		btnSound = (ImageButton) findViewById(R.id.btn_sound);
		btnSpeaker = (ImageButton) findViewById(R.id.btn_speaker);
		btnRecord = (ImageButton) findViewById(R.id.button_recording);
		btnSnapshot = (ImageButton) findViewById(R.id.button_snapshot);
		btnQvga = (ImageButton) findViewById(R.id.button_QVGA);
		
		btnUpDown = (ImageButton) findViewById(R.id.button_up_down);
		btnStaLed = (ImageButton) findViewById(R.id.button_staled);
		btnIrLed = (ImageButton) findViewById(R.id.button_irled);
		
		batteryIcon = (ImageView) findViewById(R.id.batLevelDisplay);
		updateBatteryLevel(batteryLevel);

		qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
		recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
		
		btnQualityMax = (Button) findViewById(R.id.btnMAX);
		btnQualityHigh = (Button) findViewById(R.id.btnHIGHT);
		btnQualityMid = (Button) findViewById(R.id.btnMID);
		btnQualityMin = (Button) findViewById(R.id.btnMIN);

		tvRecordingTip = (TextView) findViewById(R.id.recording_tip);
		tvRecordingTime = (TextView) findViewById(R.id.tvRecording);

		
		
		btnSound.setOnClickListener(landscapeClickListener);
		btnSpeaker.setOnClickListener(landscapeClickListener);
		btnRecord.setOnClickListener(landscapeClickListener);
		btnSnapshot.setOnClickListener(landscapeClickListener);
		
		btnQvga.setOnClickListener(landscapeClickListener);
		btnUpDown.setOnClickListener(landscapeClickListener);
		btnStaLed.setOnClickListener(landscapeClickListener);
		btnIrLed.setOnClickListener(landscapeClickListener);
		
		btnQualityMax.setOnClickListener(landscapeClickListener);
		btnQualityHigh.setOnClickListener(landscapeClickListener);
		btnQualityMid.setOnClickListener(landscapeClickListener);
		btnQualityMin.setOnClickListener(landscapeClickListener);
		
		titleText.setOnClickListener(landscapeClickListener);
		if (recording) {
			recordingLayout.setVisibility(View.VISIBLE);
			btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
			btnSnapshot.setEnabled(false);
			btnQvga.setEnabled(false);
			btnUpDown.setEnabled(false);
			btnStaLed.setEnabled(false);
			btnIrLed.setEnabled(false);
		}
		
		updateStaLedUi(staLedState);
		updateIrLedUi(irLedState);

		// Speaking was requested but not started for these views, so it is started here. When not
		// talking, the plain speaker icon is shown.
		if (talking && !speakerActive) {	
			if (camera != null) {
				camera.startSpeaking(channel);
				btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
			}
			
		} else {
			recordingProgress.setVisibility(View.GONE);
			btnSpeaker.setBackgroundResource(R.drawable.btn_land_talking_switch);
		}
		if (listening&&camera!=null) {

			startListeningWithUI(camera, channel, listening);

		} 
		
		// Highlights the known quality only after the device or the user has set one.
		if( videoQuality!=-1)
			updateQualityButtons(videoQuality);
		
		// Hardware decoding restarts the wait count. It attaches the hardware monitor with this
		// activity as media-codec listener and shows only its container; the software branch does
		// the same for the software monitor.
		if(isRunSoft == false)
		{
			hwFrameWait = 0;
			hardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMaxZoom( 10.0f );
			hardMonitor.enableDither( camera.mEnableDither );
			hardMonitor.attachCamera(camera, channel);


			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMediaCodecListener(this);
			
		}else{

			softMonitor = (IMonitor ) findViewById( R.id.softMonitor );
			softMonitor.setMaxZoom( 10.0f );
			softMonitor.enableDither( camera.mEnableDither );
			softMonitor.setMonitorBackgroundColor(Color.WHITE);
			softMonitor.attachCamera(camera, channel);
			softMonitor.SetOnMonitorClickListener(this);


			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);

			
		}
		
		rescaleMonitor();

	}
	/**
	 * Builds the portrait UI. The title and settings button live in the action bar's custom view,
	 * so they are looked up before setContentView replaces the content. The remaining views are
	 * rebound, controls stay disabled until video arrives, saved state is reapplied and one
	 * monitor is attached.
	 */
	private void setupPortraitLayout(boolean isRunSoft)
	{
		Debug_Log.i(TAG, "==== setupViewInPortraitLayout run ==== type = "+NewMultiViewActivity.isRunSoft);
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.titlebar);
		
		bar.show();
		titleText = (TextView) findViewById(R.id.bar_text);
		titleText.setText(mDevice.NickName);

		btnSettings = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		btnSettings.setBackgroundResource(R.drawable.btn_seting_switch);
		btnSettings.setVisibility(View.VISIBLE);
		btnSettings.setOnClickListener(portraitClickListener);

		setContentView(R.layout.live_view_portrait);	

		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		onlineLayout = (RelativeLayout) findViewById(R.id.rl_online);
		snapshotImage = (ImageView) findViewById(R.id.item_first_image);
		bgImage = (ImageView) findViewById(R.id.item_bg_image);
		playImage = (ImageView) findViewById(R.id.play_img);
		
		
		// When the live view is set to start by itself, the online overlay is hidden so the play
		// prompt does not flash.
		if( NewMultiViewActivity.isAutoRunLive)
			onlineLayout.setVisibility(View.GONE);
		else
			onlineLayout.setVisibility(View.VISIBLE);
		
		loadingProgress = (ProgressBar) findViewById(R.id.s_progressBar);
		// hideProgress only acts once uiInitialized is true, so a spinner shown before the first
		// frame stays visible.
		hideProgress();
		
		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
		recordingProgress = (ProgressBar) findViewById(R.id.recodingprogressBar);
		
		btnSound = (ImageButton) findViewById(R.id.btn_sound);
		btnSpeaker = (ImageButton) findViewById(R.id.btn_speaker);
		btnRecord = (ImageButton) findViewById(R.id.button_recording);
		btnSnapshot = (ImageButton) findViewById(R.id.button_snapshot);
		btnQvga = (ImageButton) findViewById(R.id.button_QVGA);
		
		btnUpDown = (ImageButton) findViewById(R.id.button_up_down);
		btnStaLed = (ImageButton) findViewById(R.id.button_staled);
		btnIrLed = (ImageButton) findViewById(R.id.button_irled);
		batteryIcon = (ImageView) findViewById(R.id.batLevelDisplay);
		updateBatteryLevel(batteryLevel);
		
		btnFullScreen = (ImageButton) findViewById(R.id.btn_FullScreen);
		btnFullScreenHard = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		btnEventList = (ImageButton) findViewById(R.id.btn_eventlist);
		
		qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
		recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
		
		
		btnQualityMax = (Button) findViewById(R.id.btnMAX);
		btnQualityHigh = (Button) findViewById(R.id.btnHIGHT);
		btnQualityMid = (Button) findViewById(R.id.btnMID);
		btnQualityMin = (Button) findViewById(R.id.btnMIN);

		tvRecordingTip = (TextView) findViewById(R.id.recording_tip);
		tvRecordingTime = (TextView) findViewById(R.id.tvRecording);
		btnConnStatus = (Button)findViewById(R.id.btn_ConnectionStatus);
		btnConnStatus.bringToFront();
		tvResolution = (TextView)findViewById(R.id.txtResolution);
		tvResolutionHint = (TextView)findViewById(R.id.txtResolution1);
		cameraInfoLayout = (LinearLayout)findViewById(R.id.pnlCameraInfo);
		cameraInfoLayout.setVisibility(View.GONE);
		tvShowFps = (TextView)findViewById(R.id.txtShowFPS);
		tvShowBps = (TextView)findViewById(R.id.txtShowBPS);
		tvShowOnlineNumber = (TextView)findViewById(R.id.txtShowOnlineNumber);
		tvShowSid = (TextView)findViewById(R.id.txtShowSID);
		tvShowCmd = (TextView)findViewById(R.id.txtShowCMD);
		tvFrameRatio = (TextView)findViewById(R.id.txtShowFrameRatio);
		tvFrameCountSlash = (TextView)findViewById(R.id.txtFrameCountSlash);
		tvConnMode = (TextView)findViewById(R.id.txtConnectionMode);
		tvCodec = (TextView)findViewById(R.id.txtCodec);
		tvResolution = (TextView)findViewById(R.id.txtResolution);
		tvFrameRate = (TextView)findViewById(R.id.txtFrameRate);
		tvBitRate = (TextView)findViewById(R.id.txtBitRate);
		tvOnlineNumber = (TextView)findViewById(R.id.txtOnlineNumber);
		tvSid = (TextView)findViewById(R.id.txtSID);
		tvCmd = (TextView)findViewById(R.id.txtCMD);
		updateResolutionText(videoQuality);
		
		tvFrameCount = (TextView)findViewById(R.id.txtFrameCount);
		tvIncompleteFrameCount = (TextView)findViewById(R.id.txtIncompleteFrameCount);
		tvConnMode.setText("");
		
		// Until the first usable frame runs initLiveUI, every control that needs a live stream
		// stays disabled.
		if(!uiInitialized)
		{
			btnRecord.setEnabled(false);
			btnSound.setEnabled(false);
			btnSpeaker.setEnabled(false);
			btnSnapshot.setEnabled(false);
			btnQvga.setEnabled(false);
			btnEventList.setEnabled(false);
			btnSettings.setEnabled(false);
			btnUpDown.setEnabled(false);
			btnStaLed.setEnabled(false);
			btnIrLed.setEnabled(false);

		}
		
		btnSound.setOnClickListener(portraitClickListener);
		btnSpeaker.setOnClickListener(portraitClickListener);
		btnRecord.setOnClickListener(portraitClickListener);
		btnSnapshot.setOnClickListener(portraitClickListener);
		btnQvga.setOnClickListener(portraitClickListener);
		btnUpDown.setOnClickListener(portraitClickListener);
		btnStaLed.setOnClickListener(portraitClickListener);
		btnIrLed.setOnClickListener(portraitClickListener);
		btnFullScreen.setOnClickListener(portraitClickListener);
		btnFullScreenHard.setOnClickListener(portraitClickListener);
		btnEventList.setOnClickListener(portraitClickListener);
		
		// The portrait quality buttons share the landscape handler; the quality cases in both
		// listeners are the same.
		btnQualityMax.setOnClickListener(landscapeClickListener);
		btnQualityHigh.setOnClickListener(landscapeClickListener);
		btnQualityMid.setOnClickListener(landscapeClickListener);
		btnQualityMin.setOnClickListener(landscapeClickListener);
		
		titleText.setOnClickListener(portraitClickListener);
		onlineLayout.setOnClickListener(portraitClickListener);
		
		// The status button's background follows the status text: green for connected, the
		// wrong-password style for a bad password, and the connecting style for anything else.
		if (btnConnStatus != null) {
			if (getText(R.string.connstus_connecting).toString().equals(connStatus)) {
				btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
			}else if (getText(R.string.connstus_connected).toString().equals(connStatus)) {
				btnConnStatus.setBackgroundResource(R.drawable.btn_corners_online);
			}else if (getText(R.string.connstus_wrong_password).toString().equals(connStatus))
				btnConnStatus.setBackgroundResource(R.drawable.btn_corners_wrongpw);

			else
				btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
		}
		btnConnStatus.setText(connStatus);

		
		updateStaLedUi(staLedState);
		updateIrLedUi(irLedState);
		
		if (recording) {
			recordingLayout.setVisibility(View.VISIBLE);
			btnRecord.setBackgroundResource(R.drawable.btn_lv_record_stop);
			btnSnapshot.setEnabled(false);
			btnQvga.setEnabled(false);
			btnUpDown.setEnabled(false);
			btnStaLed.setEnabled(false);
			btnIrLed.setEnabled(false);

		}

		if (talking && !speakerActive) {	
			if (camera != null) {
				camera.startSpeaking(channel);
				btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
			}
			
		} else {
			recordingProgress.setVisibility(View.GONE);
			btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
		}
		if (listening&&camera!=null) {
			startListeningWithUI(camera, channel, listening);
		} 
		if( videoQuality!=-1)
			updateQualityButtons(videoQuality);
		
		if(isRunSoft == false)
		{
			hwFrameWait = 0;
			hardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
			hardMonitor.setMediaCodecListener(this);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMaxZoom( 10.0f );
			hardMonitor.enableDither( camera.mEnableDither );
			hardMonitor.attachCamera(camera, channel);
			
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			// Drops frames queued before this view was attached, so the hardware decoder starts
			// from current data.
			hardMonitor.cleanFrameQueue();
			
			
		}else{
			
			softMonitor = (IMonitor ) findViewById( R.id.softMonitor );
			softMonitor.SetOnMonitorClickListener(this);
			softMonitor.setMaxZoom( 10.0f );
			softMonitor.enableDither( camera.mEnableDither );
			softMonitor.setMonitorBackgroundColor(Color.WHITE);
			softMonitor.attachCamera(camera, channel);

			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);

		}
		
		rescaleMonitor();

	}
	/**
	 * The IR LED is highlighted when its state is 1. Otherwise the icon is the landscape or
	 * portrait normal one, chosen by the requested orientation rather than the measured screen.
	 */
	private void updateIrLedUi(int state) {
		if(1 == irLedState){
			btnIrLed.setBackgroundResource(R.drawable.btn_lv_led_ir_h);
		}else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			btnIrLed.setBackgroundResource(R.drawable.btn_lv_led_ir_s_n);
		}else{
			btnIrLed.setBackgroundResource(R.drawable.btn_lv_led_ir_n);
		}
		
	}
	/**
	 * Highlights the STA LED for state 1. Otherwise it uses the normal icon for the requested
	 * orientation.
	 */
	private void updateStaLedUi(int state) {
		if(1 == state){
			btnStaLed.setBackgroundResource(R.drawable.btn_lv_led_sta_h);
		}else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			btnStaLed.setBackgroundResource(R.drawable.btn_lv_led_sta_s_n);
		}else{
			btnStaLed.setBackgroundResource(R.drawable.btn_lv_led_sta_n);
		}
		
	}
	/**
	 * Fits the active monitor surface to the video aspect. In portrait, the height for full width
	 * is vr = videoHeight*screenWidth/videoWidth. For a 1920x1080 video on a 1080-wide screen, vr
	 * is 607.5. A container 800 high gives 1080x607, while one 500 high falls to the other branch
	 * and gives 888x500. In landscape the surface always fills the screen.
	 */
	private void rescaleMonitor()
	{
		
		if (videoHeight == 0 || videoWidth == 0)
			return;
		
		Display display = getWindowManager().getDefaultDisplay();
		
		Point outSize = new Point();
		display.getSize(outSize);
		int screenWidth = outSize.x;
		int screenHeight = outSize.y;
		
		SurfaceView  monitor;
		if(NewMultiViewActivity.isRunSoft == true)
			monitor= (SurfaceView) softMonitor;
		else
			monitor= (SurfaceView) hardMonitor;
		
		
		if(monitor!=null && hardMonitorLayout!=null)
		{
			Debug_Log.i(TAG, "==== reScaleMonitor run ==== screenHeight = "+screenHeight+" screenWidth = "+screenWidth);
			
			if (screenHeight >= screenWidth)  //直
			{
				frameMode = FrameMode.PORTRAIT;
				if(NewMultiViewActivity.isRunSoft == true) {
				
					// Before the first layout pass the measured height is 0, so the previous
					// displayHeight is kept.
					if (softMonitorLayout.getMeasuredHeight() != 0)
						displayHeight  = softMonitorLayout.getMeasuredHeight();
					
				}
				else{
					
					if (hardMonitorLayout.getMeasuredHeight() != 0)
						displayHeight  = hardMonitorLayout.getMeasuredHeight();
				}
				
				float vr = (float)(videoHeight * screenWidth) / (float) videoWidth;

				if (displayHeight > vr)
				{
					monitor.getLayoutParams().width = screenWidth;
					monitor.getLayoutParams().height = (int) vr;
				}
				else
				{
					vr = (float)(displayHeight * videoWidth) / (float) videoHeight;
					monitor.getLayoutParams().width = (int) vr;
					monitor.getLayoutParams().height = displayHeight;
				}
			}
			else //水平
			{
				// Both landscape branches fill the screen. They differ only in the frame mode
				// recorded, based on whether the old width was wider than the screen.
				if (monitor.getLayoutParams().width > screenWidth)
				{
					frameMode = FrameMode.LANDSCAPE_COL_MAJOR;
					monitor.getLayoutParams().width = screenWidth;
					monitor.getLayoutParams().height = screenHeight;
				}
				else
				{
					frameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
					monitor.getLayoutParams().width = screenWidth;
					monitor.getLayoutParams().height = screenHeight;
				}
			}
			
			miniVideoHeight = monitor.getLayoutParams().height;
			miniVideoWidth  =monitor.getLayoutParams().width;
			Debug_Log.i(TAG, "==== mMiniVideoHeight ==== "+miniVideoHeight +" ==== mMiniVideoWidth ==== "+miniVideoWidth +" mFrameMode = "+frameMode);
			
			// The new sizes are written into the existing layout params. Setting the same object
			// again on the UI thread makes the view lay itself out with them.
			final SurfaceView  finalmonitor = monitor;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					finalmonitor.setLayoutParams(finalmonitor.getLayoutParams());
				}
			});		
		}
	}
	
	/**
	 * Leaving the screen stops the first-frame timeout, detaches the monitors, stops speaking,
	 * listening and the show, and ends any recording. The audio and recording flags are reset so
	 * onResume does not restart them. A landscape screen is also sent back to portrait.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		removeIframeCallback();	
				   
		resumed = false;
		
		if(camera != null)
		{
			if(softMonitor!=null)
				softMonitor.deattachCamera();
			
			if(hardMonitor!=null )
				hardMonitor.deattachCamera();
			
			Debug_Log.i(TAG, "LiveView 0x2ff, onPause----->stopShow()222");
			camera.bIsInLive = false;
			if(mDevice.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE){
				camera.stopAcousticEchoCanceler();
			}			
			camera.stopSpeaking(channel);
			camera.stopListening(channel);
			camera.stopShow(channel);
		}
			
		if(recording) 
		{
			stopRecordingUi();
		}
		
		if(softMonitor!=null)
			softMonitor.deattachCamera();
		
		if(hardMonitor!=null )
			hardMonitor.deattachCamera();
		
		listening = false;
		talking = false;
		recording = false; 
		speakerActive = false;
		NewMultiViewActivity.isAutoRunLive = false;

		if (frameMode != FrameMode.PORTRAIT)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			});
		}
	}

	/**
	 * Each resume starts from the not-playing UI with the play icon. If auto-run is set and the
	 * session is up, it re-registers, queries video mode and both LEDs, and starts the show. The
	 * one-shot NewMultiViewActivity.mStartShowWithoutIOCtrl path is cleared after use. Requested
	 * audio is then restarted and the active monitor re-attached.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (camera != null)
			camera.bIsInLive = true;
		NewMultiViewActivity.liveViewRun = true;
		deinitLiveUI();

		setLiveBgUI(connStatus);
		loadingProgress.setVisibility(View.GONE);
		playImage.setImageResource(R.drawable.btn_play);
		playImage.setVisibility(View.VISIBLE);

		viewActive = true;

		
			if (camera != null) {	
				
				if ( NewMultiViewActivity.isAutoRunLive == true && camera.isSessionConnected())
				{	 
									
					camera.registerIOTCListener(this);					
					camera.commandGetVideoModeReq(channel);
					camera.commandGetStaLedReq(channel);
					camera.commandGetIRLedReq(channel);
					playImage.setVisibility(View.GONE);
					loadingProgress.setVisibility(View.VISIBLE);
					onlineLayout.setVisibility(View.VISIBLE);
			
							
					// A door-phone "2000" event turns on listening and talking again, because
					// onPause cleared them.
					if(eventType.equalsIgnoreCase("2000") && mDevice.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE)
					{
						listening = true;
						talking = true;
					}
					if (resumed && NewMultiViewActivity.mStartShowWithoutIOCtrl)
					{
						camera.startShow(channel, NewMultiViewActivity.isRunSoft, false, false, false, false, true);
						NewMultiViewActivity.mStartShowWithoutIOCtrl = false;
					}
					else
					{
						Debug_Log.i("dbg_live", "LiveView 0x1ff, onResume----->startShow()");
						camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
					}
					
				}else {
					onlineLayout.setVisibility(View.VISIBLE);
				}

				// Both listening branches make the same call; the portrait and landscape cases
				// differ only in the speaker icon set afterwards.
				if (listening && frameMode == FrameMode.PORTRAIT) {
					startListeningWithUI(camera, channel, listening);
				}else if (listening && frameMode != FrameMode.PORTRAIT) {
					startListeningWithUI(camera, channel, listening);

				}else {
					btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				}
				
				
				if (talking && frameMode == FrameMode.PORTRAIT) {
					speakerActive = true;
					camera.startSpeaking(channel);
					btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
					
				}else if (talking && frameMode != FrameMode.PORTRAIT) {
					speakerActive = true;
					camera.startSpeaking(channel);
					
				}else {
					btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
				}	
				updateStaLedUi(staLedState);
				updateIrLedUi(irLedState);

				if (NewMultiViewActivity.isRunSoft == true)
					softMonitor.attachCamera(camera, channel);
				else
					hardMonitor.attachCamera(camera, channel);
			}

	}
	/**
	 * Removing every pending message and runnable from both handlers keeps delayed work, such as
	 * the 30-minute timeout or a scheduled show restart, from running against a destroyed screen.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (camera != null)
			camera.unregisterIOTCListener(this);
		threadPool.shutdown();
		uiHandler.removeCallbacksAndMessages(null);
		recordHandler.removeCallbacksAndMessages(null);
	}
	private void removeIframeCallback(){
		if(iframeTimeoutRunnable!=null){
			Debug_Log.i(TAG, "==== reMoveDelayRunIframe ====");
			uiHandler.removeCallbacks(iframeTimeoutRunnable);
		}
	}
	/**
	 * Quality 1, 3 and 5 highlight MAX, MID and MIN. Every other value, including 2 and 4,
	 * highlights HIGH.
	 */
	private void updateQualityButtons(int qua){
		switch (qua) {
		case 1:
			btnQualityMax.setTextColor(getResources().getColor(R.color.bg_hightlight));
			btnQualityHigh.setTextColor(getResources().getColor(R.color.white));
			btnQualityMid.setTextColor(getResources().getColor(R.color.white));
			btnQualityMin.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			btnQualityMax.setTextColor(getResources().getColor(R.color.white));
			btnQualityHigh.setTextColor(getResources().getColor(R.color.white));
			btnQualityMid.setTextColor(getResources().getColor(R.color.bg_hightlight));
			btnQualityMin.setTextColor(getResources().getColor(R.color.white));
			break;
		case 5:
			btnQualityMax.setTextColor(getResources().getColor(R.color.white));
			btnQualityHigh.setTextColor(getResources().getColor(R.color.white));
			btnQualityMid.setTextColor(getResources().getColor(R.color.white));
			btnQualityMin.setTextColor(getResources().getColor(R.color.bg_hightlight));
			break;

		default:
			btnQualityMax.setTextColor(getResources().getColor(R.color.white));
			btnQualityHigh.setTextColor(getResources().getColor(R.color.bg_hightlight));
			btnQualityMid.setTextColor(getResources().getColor(R.color.white));
			btnQualityMin.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}
	/**
	 * Cancelling before each new post gives every new tip a full 2 s instead of letting an older
	 * post hide it early.
	 */
	private void removeHideTipCallback() {
		if (hideTipRunnable != null) {
			Debug_Log.i(TAG, "==== reMoveDelayRun ====");
			uiHandler.removeCallbacks(hideTipRunnable);
		}
	}
	/**
	 * Posted through uiHandler, so it already runs on the main thread and runOnUiThread executes
	 * it at once.
	 */
	private Runnable hideTipRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i(TAG, "==== delayRun Run ====");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tvRecordingTip.setVisibility(View.GONE);
				}
			});
		}
	};
	
	/**
	 * Maps the session mode to a label: 0 to the P2P string, 1 to relay, 2 to LAN, and anything
	 * else, including the -1 used without a camera, to "none".
	 */
	private String connectionModeText(int mode) {
		if (mode == 0)
			return getText(R.string.connmode_p2p).toString();
		else if (mode == 1)
			return getText(R.string.connmode_relay).toString();
		else if (mode == 2)
			return getText(R.string.connmode_lan).toString();

		return getText(R.string.connmode_none).toString();
	}
	/**
	 * Does nothing unless recording is true. It restores the record icon for the frame mode and
	 * re-enables the controls disabled at start. stopRecording runs on the pool thread with errors
	 * only printed. The timer is stopped and the "record end" tip is shown for 2 s.
	 */
	private void stopRecordingUi(){
		if (recording) {
			if (frameMode == FrameMode.PORTRAIT)
				btnRecord.setBackgroundResource(R.drawable.btn_recording_switch_start);
			else
				btnRecord.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			
			recordingProgress.setVisibility(View.GONE);
			btnSnapshot.setEnabled(true);
			btnQvga.setEnabled(true);
			btnUpDown.setEnabled(true);
			btnStaLed.setEnabled(true);
			btnIrLed.setEnabled(true);

			recordingLayout.setVisibility(View.GONE);
			
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try{
						camera.stopRecording();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			
			if (recordTimer != null)
				recordTimer.stopRunning();
			recording = false;
			
			tvRecordingTip.setText(getText(R.string.live_record_end));
			tvRecordingTip.setVisibility(View.VISIBLE);
			removeHideTipCallback();
			uiHandler.postDelayed(hideTipRunnable, 2000);
		}
	}
	/**
	 * Marks the listen start as pending, disables the sound button and arms a 5 s timeout. Only
	 * TUTK_START_LISTEN_RET with true cancels the timeout and lights the button.
	 */
	public void startListeningWithUI(MyCamera camera, int channel, boolean listening) {
		waitingListen = true;
		camera.startListening(channel, listening);
		recordingProgress.setVisibility(View.VISIBLE);
		btnSound.setEnabled(false);
		uiHandler.postDelayed(startListenTimeoutRunnable, 5000);
	}
	/**
	 * Runs when no successful listen result arrived within 5 s. Listening is turned off, the sound
	 * button restored and the "no audio" tip shown for 2 s.
	 */
	private Runnable startListenTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i(TAG, "==== delayRunStartListen Run ====");
			listening = false;
			camera.stopListening(channel);
			if (frameMode == FrameMode.PORTRAIT) btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			else btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
			btnSound.setEnabled(true);
			recordingProgress.setVisibility(View.GONE);
			tvRecordingTip.setText(getText(R.string.txt_no_audio));
			tvRecordingTip.setVisibility(View.VISIBLE);
			removeHideTipCallback();
			uiHandler.postDelayed(hideTipRunnable, 2000);
		}
	};
	private void removeStartListenCallback() {
		if (startListenTimeoutRunnable != null) {
			Debug_Log.i(TAG, "==== delayRunStartListen ====");
			uiHandler.removeCallbacks(startListenTimeoutRunnable);
		}
	}
	private void removeQvgaCallback() {
		if (qvgaHideRunnable != null) {
			Debug_Log.i(TAG, "==== reMoveDelayRunQVGA ====");
			uiHandler.removeCallbacks(qvgaHideRunnable);
		}
	}
	private void removePwDialogCallback() {
		if (changePwTimeoutRunnable != null) {
			Debug_Log.i(TAG, "==== reMoveDelayRunDlg ====");
			uiHandler.removeCallbacks(changePwTimeoutRunnable);
		}
	}
	/**
	 * Hides the spinner only when it exists, is visible and the UI is initialised. The change is
	 * posted to the UI thread because camera callbacks also call this.
	 */
	private void hideProgress() {
		Debug_Log.i(TAG, "==== reMoveprogress ====");
		if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE && uiInitialized) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingProgress.setVisibility(View.GONE);
				}
			});
			
		}
	}


	/**
	 * Auto-hides the quality panel 2 s after it opens, but only if it is still open when the
	 * runnable runs.
	 */
	private Runnable qvgaHideRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i(TAG, "==== delayRunQVGA Run ====");
			
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(qvgaMode){
						qualityLayout.setVisibility(View.GONE);
						btnQvga.setBackgroundResource(R.drawable.btn_qvga_switch);
						qvgaMode = false;
					}
				}
			});
			
			
		}
	};
	/**
	 * Fires 20 s after a password change is sent with no reply. It clears both loading views and
	 * shows the timeout dialog.
	 */
	private Runnable changePwTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			Debug_Log.i(TAG, "==== delayRunDlg Run ====");
			
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					loadingProgress.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
					
				}
			});
			
			Custom_Ok_Dialog okdialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			okdialog.setCanceledOnTouchOutside(false);
			okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			okdialog.show();
		}
	};
	
	/**
	 * Fires when no video arrived within iframeTimeoutMs. It shows a timeout toast and leaves
	 * through exitLive(1), which finishes the screen.
	 */
	private Runnable iframeTimeoutRunnable = new Runnable(){
		@Override
		public void run()
		{
			Debug_Log.i(TAG, "==== delayRunIframe Run ====");
			Toast.makeText(LiveViewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();

			exitLive(1);
		}
	};

	/**
	 * The enabled QVGA button serves as the sign that video is playing, since initLiveUI enables
	 * it and deinitLiveUI disables it. While playing, it saves
	 * Thumbnail/<UID>/Snapshot/Snapshot.png, the file setLiveBgUI shows next time, and returns
	 * false. finishRunnable closes the screen after 1 s if OnSnapshotComplete has not done so
	 * first. With no video it finishes at once and returns true.
	 */
	private boolean takeSnapshotOnBack() {

		boolean success = true;
		if (btnQvga.isEnabled()) {
			snapshotOnExit = true;
			uiHandler.postDelayed(finishRunnable, 1000);
			File fileCapture = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
			File uidFolder =new File(fileCapture.getAbsolutePath()+ File.separator+ camera.getUID());
			File channelFolder =new File(uidFolder.getAbsolutePath()+ File.separator+ "Snapshot");
					
			if(!fileCapture.exists()){
				try{ 
					fileCapture.mkdir();
				}catch (SecurityException se){}  
			}
			if(!uidFolder.exists()){
				try{ 
					uidFolder.mkdir();
				}catch (SecurityException se){}  
			}
			if(!channelFolder.exists()){
				try{ 
					channelFolder.mkdir();
				}catch (SecurityException se){}  
			}
			
			pendingImagePath = channelFolder.getAbsoluteFile() + File.separator + "Snapshot.png";
		    if(camera != null){
		    	camera.SetCameraListener(this);
		    	camera.setSnapshot(this,channel,pendingImagePath);
		    }
			
			
			success = false;
		} else {
			
			finish();
		}
		return success;
	
	}
	private Runnable finishRunnable = new Runnable() {
		public void run() {
			LiveViewActivity.this.finish();
		}
	};
	private void removeFinishCallback() {
		if (finishRunnable != null) {
			uiHandler.removeCallbacks(finishRunnable);
		}
	}
	
	
	/**
	 * Only the settings activity (request 2) is handled; it returns 1 or 10 when this screen
	 * should close.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 2)
		{
			switch (resultCode)
			{
				case 1:
				case 10:
					finish();
					break; 
			}
		}
		
	}
	/**
	 * In landscape, Back only rotates to portrait and turns on auto-run so the video restarts
	 * there. In portrait it stops the live view without finishing, then takeSnapshotOnBack decides
	 * when to finish. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		Debug_Log.i(TAG, "==== onKeyDown ====");
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (frameMode != FrameMode.PORTRAIT)
			{
				Debug_Log.i(TAG, "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						NewMultiViewActivity.isAutoRunLive = true;
					}
				});
				
			}
			else
			{
				NewMultiViewActivity.liveViewRun = false;
				Debug_Log.i("dbg_live", "==== onKeyDown quit====");
				
				removeIframeCallback();
				exitLive(2);
				
				handled = takeSnapshotOnBack();
			}
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	/**
	 * Stores the audio mode to restore next time: 1 when listening (which takes precedence), 2
	 * when only talking, 0 otherwise. It stops any recording and clears liveViewRun. Flag 2 leaves
	 * finishing to the caller; any other flag finishes now.
	 */
	private void exitLive(int flag)
	{
		Debug_Log.i(TAG, "==== onKeyDown KEYCODE_BACK myCamera = "+camera);
		
	
		hideProgress();
		if (camera != null)
		{
			camera.bIsInLive = false;
			if (listening)
				camera.LastAudioMode = 1;
			else if (talking)
				camera.LastAudioMode = 2;
			else
				camera.LastAudioMode = 0;
			
			camera.stopRecording();
		}		
		NewMultiViewActivity.liveViewRun = false;
		if (2 != flag)
			finish();
	}
	
	/**
	 * Message codes for uiHandler. 1 to 10 are compared with session and channel result codes, 95
	 * to 99 are posted from within this activity, and the rest are IO-control types. The device's
	 * reply types must match these values to be handled.
	 */
	private static interface HandleMessage
	{
		public static final int TUTK_CONNECTING = 1;
		public static final int TUTK_CONNECTED = 2;
		public static final int TUTK_DISCONNECTED = 3;
		public static final int TUTK_INVALID_ID = 4;
		public static final int TUTK_WRONG_PASSWORD = 5;
		public static final int TUTK_CONNTIMEOUT = 6;
		public static final int TUTK_CONNFAILED = 8;
		public static final int TUTK_RECONNECT = 10;

		public static final int TUTK_SHOW_DEBUG_INFO = 95;
		public static final int TUTK_START_LISTEN_RET = 96;
		public static final int TUTK_START_CHANNEL_RET = 97;		
		public static final int TUTK_EXIT_LIVE = 98;
		public static final int TUTK_SHOW_VIDEO_INFO = 99;

		public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 801;
		public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 803;
		public static final int IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_RESP = 811;
		public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
		public static final int IOTYPE_USER_IPCAM_SETVIDEOMODE_RESP = 881;
		public static final int IOTYPE_USER_IPCAM_GETVIDEOMODE_RESP = 883;
		public static final int IOTYPE_USER_IPCAM_CURRENT_TIME_RESP = 2071;
		public static final int IOTYPE_USER_IPCAM_GETIRLEDSTATUS_RESP = 20482;
		public static final int IOTYPE_USER_IPCAM_SETIRLEDSTATUS_RESP = 20484;
		public static final int IOTYPE_USER_IPCAM_GETSTAILEDSTATUS_RESP = 20490;
		public static final int IOTYPE_USER_IPCAM_SETSTAILEDSTATUS_RESP = 20492;
	}
	
	/**
	 * Main-thread dispatcher for every callback result. The Bundle is read once at the top, so
	 * keys a message does not carry come back as defaults: avChannel 0, data null, ret -1,
	 * listenRet false.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{


			Bundle bd = msg.getData();
			int avChannel = bd.getInt("avChannel");
			byte[] data = bd.getByteArray("data");               
			
			
			int ret = bd.getInt("ret", -1);
			Boolean listenRet = bd.getBoolean("listenRet", false);

			St_SInfo info = new St_SInfo();
			switch (msg.what)
			{
				case HandleMessage.TUTK_CONNECTING:
					{		
						Debug_Log.i("dbg_live", "connecting");	
						deinitLiveUI();
						
						// If session and channel are already up, the connecting event is ignored
						// after deinitLiveUI. The status text stays as it was, while the controls
						// remain reset.
						if (camera.isSessionConnected() && camera.isChannelConnected(channel))
						{
							break;
						}
						connStatus = getText(R.string.connstus_connecting).toString();					
						
						if (btnConnStatus != null)
						{

							btnConnStatus.setText(connStatus);
							btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
							updateStaLedUi(staLedState);
							updateIrLedUi(irLedState);
						}
						setLiveBgUI(connStatus);
					}
					break;
				case HandleMessage.TUTK_CONNECTED:

					// Counts as connected only when this channel's AV link is also up. Otherwise,
					// if the session is up, channel 0 is started with the stored account and
					// password, which later brings another connected event.
					if (camera.isSessionConnected() && avChannel == channel && camera.isChannelConnected(channel)) {

						camera.commandGetVideoModeReq(channel);	
						camera.commandGetStaLedReq(channel);
						camera.commandGetIRLedReq(channel);
						syncAudioFormat();
						connStatus = getText(R.string.connstus_connected).toString();					
							
						if (btnConnStatus != null)
						{
							btnConnStatus.setText(connStatus);
							btnConnStatus.setBackgroundResource(R.drawable.btn_corners_online);
						}
						
						// With auto-run, the monitors are detached and the next step is posted. A
						// password that fails Util.isMuxCharNum, unless passwordLocked is set,
						// opens the forced change prompt. Any other password starts the show and
						// attaches the active monitor.
						if (NewMultiViewActivity.isAutoRunLive)
						{                              
							NewMultiViewActivity.isAutoRunLive = false;	
							loadingProgress.setVisibility(View.VISIBLE);
							onlineLayout.setVisibility(View.VISIBLE);
							playImage.setVisibility(View.GONE);
							if(softMonitor!=null)
								softMonitor.deattachCamera();
							if(hardMonitor!=null)
								hardMonitor.deattachCamera();
							uiHandler.postDelayed(new Runnable(){
								@Override
								public void run()
								{
									if (!passwordLocked && Util.isMuxCharNum(mDevice.View_Password) == false) {
	
										newPassword = mDevice.View_Password;
										Custom_OkPW_Dialog.registDialogListener(LiveViewActivity.this);
										Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
										dialog.setCanceledOnTouchOutside(false);
										dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
										dialog.show();
									} else {
										
										if(NewMultiViewActivity.isRunSoft == true)
										{
											camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
											softMonitor.attachCamera(camera, channel);
										}
										else
										{
											camera.startShow(channel, true, NewMultiViewActivity.isRunSoft, false);
											hardMonitor.attachCamera(camera, channel);
										}
									 }
								}
							}, 0);
														
									        
						}
						else 
						{
							setLiveBgUI(connStatus);
						}
						
																
					} else {
						
						if( camera.isSessionConnected())
							camera.start(0, mDevice.View_Account, mDevice.View_Password);																				
					}
					break;
					
		
				case HandleMessage.IOTYPE_USER_IPCAM_CURRENT_TIME_RESP:
					// A zero status byte from the device whose UID matches
					// AddDeviceActivity.gSyncTimeUID clears the global time-sync request.
					if(hasLength(data, 1) && data[0]==0 && AddDeviceActivity.gSyncTimeUID.equals(camera.getUID()))
					{
						AddDeviceActivity.gSyncTime = false;
					}
					break;
				// Disconnect, connect timeout, connect failure and invalid ID all show the same
				// "disconnect" status, so a tap on the overlay triggers a full reconnect for each
				// of them.
				case HandleMessage.TUTK_DISCONNECTED:
					
					deinitLiveUI();
					connStatus = getText(R.string.connstus_disconnect).toString();					
					if (btnConnStatus != null)
					{
						btnConnStatus.setText(connStatus);
						btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
						
					}
					
					setLiveBgUI(connStatus);

					break;

				// Wrong password has its own status text. That text makes setLiveBgUI show the
				// unknown icon and makes an overlay tap ask for a new password.
				case HandleMessage.TUTK_WRONG_PASSWORD:
					deinitLiveUI();
					connStatus = getText(R.string.connstus_wrong_password).toString();

					if (btnConnStatus != null)
					{
						btnConnStatus.setText(connStatus);
						btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
					}

					setLiveBgUI(connStatus);

					break;

				case HandleMessage.TUTK_CONNTIMEOUT:

					deinitLiveUI();
					connStatus = getText(R.string.connstus_disconnect).toString();					
					if (btnConnStatus != null)
					{
						btnConnStatus.setText(connStatus);
						btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
						
					}
					
					setLiveBgUI(connStatus);

					break;

				case HandleMessage.TUTK_CONNFAILED:

					deinitLiveUI();
					connStatus = getText(R.string.connstus_disconnect).toString();					
					if (btnConnStatus != null)
					{
						btnConnStatus.setText(connStatus);
						btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
						
					}
					
					setLiveBgUI(connStatus);

					break;

				case HandleMessage.TUTK_INVALID_ID:
                   
					deinitLiveUI();
					connStatus = getText(R.string.connstus_disconnect).toString();					
					if (btnConnStatus != null)
					{
						btnConnStatus.setText(connStatus);
						btnConnStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
					}

					setLiveBgUI(connStatus);

					break;
				case HandleMessage.TUTK_SHOW_DEBUG_INFO:
					if (Debug_Log.isDebug) {
						if (tvSid != null)
							tvSid.setText(String.valueOf(camera.debugSID) + "," + String.valueOf(camera.debugavIndex) + "  ");
						if (tvCmd != null)
							tvCmd.setText(String.valueOf(camera.debugavIOType) + "," + String.valueOf(camera.debugavIOret) + "  ");
						
					}
					break;

				// Waits 500 ms, then disconnects and connects again with the same UID.
				case HandleMessage.TUTK_RECONNECT:
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							camera.disconnect();
							camera.connect(uid);
						}
					}, 500);
					break;

				// In debug mode it queries the session for its mode and NAT type, shows the
				// statistics panel and fills each field that exists. Otherwise it shows the
				// resolution hint instead of the panel.
				case HandleMessage.TUTK_SHOW_VIDEO_INFO:
					Debug_Log.i(TAG, "\n==== txtResolution : " + videoWidth + "x" + videoHeight
							+ "\n==== AudioInputCodecId audioformat : " + String.format("AIN : 0x%02X", camera.getAudioInputCodecId(channel))
							+ "\n==== AudioOutputCodecId " + String.format("AOUT : 0x%02X", camera.getAudioOutputCodecId(channel))
							+ "\n==== VideoCodecId run ==== " + String.format("VOUT : 0x%02X", camera.getVideoCodecId(channel)));
					if (Debug_Log.isDebug) {
						IOTCAPIs.IOTC_Session_Check(camera.getMSID(), info);
						tvResolutionHint.setVisibility(View.GONE);
						cameraInfoLayout.setVisibility(View.VISIBLE);
						if (tvFrameRate != null)
							tvFrameRate.setText(String.valueOf(fps) + "  ");
						if (tvBitRate != null)
							tvBitRate.setText(String.valueOf(bitRate) + "Kbps");
						if (tvOnlineNumber != null)
							tvOnlineNumber.setText(String.valueOf(onlineNumber) + "  ");
						if (tvSid != null)
							tvSid.setText(String.valueOf(camera.debugSID) + "," + String.valueOf(camera.debugavIndex) + "  ");
						if (tvCmd != null)
							tvCmd.setText(String.valueOf(camera.debugavIOType) + "," + String.valueOf(camera.debugavIOret) + "  ");
						if (tvFrameCount != null)
							tvFrameCount.setText(String.valueOf(frameCount) + "  ");
						if (tvIncompleteFrameCount != null)
							tvIncompleteFrameCount.setText(String.valueOf(incompleteFrameCount) + "  ");
						if (tvConnMode != null)
							tvConnMode.setText(connectionModeText(camera != null ? (int) info.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + info.NatType + ",R" + camera.getbResend() + "   ");
						if (tvCodec != null)
							tvCodec.setText(NewMultiViewActivity.isRunSoft ? " SW" : " HW");
					} else {
						tvResolutionHint.setVisibility(View.VISIBLE);
						cameraInfoLayout.setVisibility(View.GONE);
					}
					break;

				case HandleMessage.TUTK_START_LISTEN_RET:
					
					Debug_Log.i(TAG, "==== START_LISTEN_RET run ==== starListenRet = "+listenRet);
					
					// A false result, or one arriving when no start is pending, changes nothing;
					// the 5 s timeout then undoes the attempt.
					if (waitingListen)
					{
						if (listenRet)
						{
							waitingListen = false;
							recordingProgress.setVisibility(View.GONE);
							btnSound.setEnabled(true);
							removeStartListenCallback();
							if (frameMode == FrameMode.PORTRAIT) btnSound.setBackgroundResource(R.drawable.btn_tb_sound_h);
							else btnSound.setBackgroundResource(R.drawable.btn_lv_sound_h);
							listening = true;
							
						}
					}
					break;

				// The speaker button is enabled again whatever the result. A negative result
				// cancels talking, with -99 showing the format tip and any other negative value
				// the channel-failure tip. Zero or more marks speaking as active.
				case HandleMessage.TUTK_START_CHANNEL_RET:
					Debug_Log.i(TAG, "==== START_CHANNEL_RET run ==== starChannelRet = "+ret);
					recordingProgress.setVisibility(View.GONE);
					btnSpeaker.setEnabled(true);
					if (ret < 0)
					{
						talking = false;
						if (frameMode == FrameMode.PORTRAIT)
							btnSpeaker.setBackgroundResource(R.drawable.btn_talking_switch);
						else
							btnSpeaker.setBackgroundResource(R.drawable.btn_land_talking_switch);
						if (ret == -99)
							tvRecordingTip.setText(getText(R.string.recording_tips_format));
						else
							tvRecordingTip.setText(getText(R.string.tips_failed_create_channel));
						tvRecordingTip.setVisibility(View.VISIBLE);
						removeHideTipCallback();
						uiHandler.postDelayed(hideTipRunnable, 2000);
					}
					else
					{
						if (frameMode == FrameMode.PORTRAIT)
							btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
						else
							btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
						speakerActive = true;
						talking = true;
					}
					break;
					
				// On the Back path, it cancels the 1 s fallback and finishes now. For a user
				// snapshot, it shows the saved tip for 2 s.
				case HandleMessage.TUTK_EXIT_LIVE:
					if(snapshotOnExit) {
						removeFinishCallback();
						LiveViewActivity.this.finish();
					}else {
						tvRecordingTip.setText(getText(R.string.tips_snapshot_ok));
						tvRecordingTip.setVisibility(View.VISIBLE);
						removeHideTipCallback();
						uiHandler.postDelayed(hideTipRunnable, 2000);
					}
					break;
				// Needs at least 5 bytes; byte 4 is the quality. The byte is read signed, so a
				// value above 127 would arrive negative and match no label.
				case HandleMessage.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP:
				{
					if (!hasLength(data, 5))
						break;
					int quality = data[4];
					Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = "+quality);
					videoQuality = quality;
					updateQualityButtons(quality);
					updateResolutionText(videoQuality);
					break;
				}
				// The first 4 bytes are a little-endian result; bytes 00 00 00 00 give 0, meaning
				// success. Only then are the buttons and label updated to the requested
				// videoQuality.
				case HandleMessage.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP:
				{
					if (!hasLength(data, 4))
						break;
					byte[] streamCtrlResult = new byte[4];
					System.arraycopy(data, 0, streamCtrlResult, 0, 4);
					int streamCtrlRet = Packet.byteArrayToInt_Little(streamCtrlResult);
					Debug_Log.i(TAG," IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = "+streamCtrlRet);
					if(streamCtrlRet == 0){
						updateQualityButtons(videoQuality);
						updateResolutionText(videoQuality);
					}
					break;
				}
				// Needs at least 12 bytes: little-endian channel at 0, audio format at 4 and four
				// check bytes at 8..11. The format is stored on the device record and in the
				// database, then pushed into the camera. The check bytes are compared with four
				// bytes taken from the remapped UID.
				case HandleMessage.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_RESP:
				{
					if (!hasLength(data, 12))
						break;
					int ch = Packet.byteArrayToInt_Little(data, 0);
					int audioformat = Packet.byteArrayToInt_Little(data, 4);
										
					byte uuidBa[] = new byte[4];
					byte uidBa[] = new byte[21];
					byte checkBa[] = new byte[4];
			
					uuidBa[0] = data[8];
					uuidBa[1] = data[9];
					uuidBa[2] = data[10];
					uuidBa[3] = data[11];
									

					// remapKeyBytes fills uidBa from this screen's uid. Positions 10, 8, 11 and
					// 15, in that order, become the expected check bytes.
					remapKeyBytes(uidBa);
					checkBa[0] = uidBa[10];
					checkBa[1] = uidBa[8];
					checkBa[2] = uidBa[11];
					checkBa[3] = uidBa[15];
					
					Debug_Log.i(TAG, "==== setAudioInputCodecId ==== ch = "+ch+" audioformat = "+audioformat);
					
					mDevice.AudioFormat = audioformat;
					
					DatabaseManager databaseManager = new DatabaseManager(LiveViewActivity.this);  
					databaseManager.updateDeviceAudioFormat(camera.getUID(), audioformat);
					
					syncAudioFormat();
																																												
					// The device echoes bytes derived from its UID; a mismatch ends the live view.
					if((uuidBa[0] != checkBa[0])||(uuidBa[1] != checkBa[1])||(uuidBa[2] != checkBa[2]) || (uuidBa[3] != checkBa[3])){
						NewMultiViewActivity.liveViewRun = false;
				
						removeIframeCallback();	
						exitLive(1);
				    }
					
					break;
				}
				// The timeout and loading overlay are cleared for any reply. On result 0 the new
				// password is saved, the camera reconnects and a success dialog opens; its button
				// sets auto-run and taps the online overlay to start video. Any other result
				// restores confirmedPassword and shows the mismatch tip.
				case HandleMessage.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				{
					removePwDialogCallback();
					
					loadingLayout.setVisibility(View.GONE);
					
					if (changingPassword && hasLength(data, 4)) {
						
						byte bul[] = new byte[4];
						System.arraycopy(data, 0, bul, 0, 4);
						int setPwRet = Packet.byteArrayToInt_Little(bul);
						Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = "+setPwRet);
						if(setPwRet == 0){
							
							mDevice.View_Password = confirmedPassword;
							
							DatabaseManager pwDatabaseManager = new DatabaseManager(LiveViewActivity.this);  

							pwDatabaseManager.updateDeviceLocalPW(mDevice.UID, confirmedPassword);
							
							camera.disconnect();
							camera.connect(mDevice.UID);
							
							final Custom_Ok_Dialog okdialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.txt_Change_Password_Success).toString(), getText(R.string.ok).toString());
							okdialog.setCanceledOnTouchOutside(false);
							okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							okdialog.show();									
							
							Button singleBtn = (Button)okdialog.findViewById(R.id.btnSingle);
							singleBtn.setOnClickListener(new OnClickListener() {								
								@Override
								public void onClick(View v) {	
									
									okdialog.dismiss();
							
									NewMultiViewActivity.isAutoRunLive = true;
									onlineLayout.performClick();
									
								}
							});
							
							
						}else{
							confirmedPassword = newPassword;
							Custom_Ok_Dialog okdialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
							okdialog.setCanceledOnTouchOutside(false);
							okdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							okdialog.show();
						}
					
					}
					
					
					break;
				}
				case HandleMessage.IOTYPE_USER_IPCAM_SETVIDEOMODE_RESP:
					// Status byte 4 equal to 0 means the flip was applied, so the real mode is
					// fetched again.
					if(hasLength(data, 5) && data[4] == 0 && camera != null){
						camera.commandGetVideoModeReq(channel);
					}
					break;
				case HandleMessage.IOTYPE_USER_IPCAM_GETVIDEOMODE_RESP:
				{
					// Needs at least 5 bytes; byte 4 becomes videoMode, which the flip button
					// reads next time.
					if (!hasLength(data, 5))
						break;
					videoMode = data[4];
					break;
				}
				case HandleMessage.IOTYPE_USER_IPCAM_SETSTAILEDSTATUS_RESP:
					// A little-endian 0 result triggers a GET. The GET reply, not this one, sets
					// staLedState.
					if(hasLength(data, 4) && Packet.byteArrayToInt_Little(data, 0) == 0 && camera != null){
						updateStaLedUi(staLedState);
						camera.commandGetStaLedReq(channel);
					}
					break;
				case HandleMessage.IOTYPE_USER_IPCAM_GETSTAILEDSTATUS_RESP:
					// Needs at least 5 bytes. The little-endian int at 0 is the LED state and byte
					// 4 is the battery level. A pending global time-sync request is also served
					// here, once, by syncDeviceTime.
					if (!hasLength(data, 5))
						break;
					staLedState = Packet.byteArrayToInt_Little(data, 0);
					updateStaLedUi(staLedState);
					
					batteryLevel = data[4];
					updateBatteryLevel(batteryLevel);
					
					if (AddDeviceActivity.gSyncTime) {
						AddDeviceActivity.gSyncTime = false;
						syncDeviceTime();
					}
					break;	
				case HandleMessage.IOTYPE_USER_IPCAM_SETIRLEDSTATUS_RESP:
					// A little-endian 0 result re-queries the IR LED so its state comes from the
					// device.
					if(hasLength(data, 4) && Packet.byteArrayToInt_Little(data, 0) == 0 && camera != null){
						updateIrLedUi(irLedState);
						camera.commandGetIRLedReq(channel);
					}
					break;	
				case HandleMessage.IOTYPE_USER_IPCAM_GETIRLEDSTATUS_RESP:
					// Needs at least 4 bytes; the little-endian int at 0 becomes irLedState.
					if (!hasLength(data, 4))
						break;
					irLedState = Packet.byteArrayToInt_Little(data, 0);
					updateIrLedUi(irLedState);
					break;	
				default:
					break;
			}
		}

	};
	/**
	 * Null-safe length check, used before reading fixed offsets from an IO-control payload.
	 */
	private static boolean hasLength(byte[] data, int len) {
		return data != null && data.length >= len;
	}
	 /**
	  * Rewrites the UID's bytes into uidBa one position at a time through a fixed substitution
	  * table. Bytes not in the table are copied unchanged. It stops at 20 bytes, the end of the
	  * UID or the end of the array, whichever comes first, and leaves later array entries as they
	  * were. getBytes uses the platform default charset.
	  */
	 private void remapKeyBytes(byte uidBa[]){
		byte[] byteUid = uid.getBytes();
		for(int i=0; i<20 && i<byteUid.length && i<uidBa.length; i++){
			if(byteUid[i] == 0x31){
				uidBa[i] = 0x48;
			}else if(byteUid[i] == 0x44){
				uidBa[i] = 0x49;
			}else if(byteUid[i] == 0x48){
				uidBa[i] = 0x4A;
			}else if(byteUid[i] == 0x4B){
				uidBa[i] = 0x31;
			}else if(byteUid[i] == 0x4E){
				uidBa[i] = 0x4B;
			}else if(byteUid[i] == 0x52){
				uidBa[i] = 0x4C;
			}else if(byteUid[i] == 0x56){
				uidBa[i] = 0x4D;
			}else if(byteUid[i] == 0x41){
				uidBa[i] = 0x4E;
			}else if(byteUid[i] == 0x45){
				uidBa[i] = 0x32;
			}else if(byteUid[i] == 0x49){
				uidBa[i] = 0x4F;
			}else if(byteUid[i] == 0x36){
				uidBa[i] = 0x50;
			}else if(byteUid[i] == 0x4F){
				uidBa[i] = 0x33;
			}else if(byteUid[i] == 0x39){
				uidBa[i] = 0x51;
			}else if(byteUid[i] == 0x57){
				uidBa[i] = 0x52;
			}else if(byteUid[i] == 0x42){
				uidBa[i] = 0x34;
			}else if(byteUid[i] == 0x46){
				uidBa[i] = 0x53;
			}else if(byteUid[i] == 0x34){
				uidBa[i] = 0x54;
			}else if(byteUid[i] == 0x4C){
				uidBa[i] = 0x35;
			}else if(byteUid[i] == 0x38){
				uidBa[i] = 0x55;
			}else if(byteUid[i] == 0x53){
				uidBa[i] = 0x56;
			}else if(byteUid[i] == 0x58){
				uidBa[i] = 0x36;
			}else if(byteUid[i] == 0x43){
				uidBa[i] = 0x57;
			}else if(byteUid[i] == 0x33){
				uidBa[i] = 0x37;
			}else if(byteUid[i] == 0x4A){
				uidBa[i] = 0x58;
			}else if(byteUid[i] == 0x37){
				uidBa[i] = 0x59;
			}else if(byteUid[i] == 0x50){
				uidBa[i] = 0x38;
			}else if(byteUid[i] == 0x54){
				uidBa[i] = 0x5A;
			}else if(byteUid[i] == 0x59){
				uidBa[i] = 0x41;
			}else if(byteUid[i] == 0x32){
				uidBa[i] = 0x42;
			}else if(byteUid[i] == 0x47){
				uidBa[i] = 0x39;
			}else if(byteUid[i] == 0x35){
				uidBa[i] = 0x43;
			}else if(byteUid[i] == 0x4D){
				uidBa[i] = 0x44;
			}else if(byteUid[i] == 0x51){
				uidBa[i] = 0x45;
			}else if(byteUid[i] == 0x55){
				uidBa[i] = 0x46;
			}else if(byteUid[i] == 0x5A){
				uidBa[i] = 0x47;
			} else {
				uidBa[i] = byteUid[i];
			}
		}
	}
	
	/**
	 * PORTRAIT whenever the screen is at least as tall as it is wide. The two landscape values
	 * record, in rescaleMonitor, whether the surface was wider than the screen before it was
	 * resized.
	 */
	enum FrameMode
    {
        PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR,
    }
}
