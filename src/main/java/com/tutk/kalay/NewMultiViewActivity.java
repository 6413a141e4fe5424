/*
 * Drives the main device list screen: it builds one card per camera from CameraList and
 * DeviceList, which are kept index-aligned. It searches the LAN to offer adding new devices and
 * routes taps, long presses and broadcasts to live view, Wi‑Fi setup, removal or call screens. A
 * background thread posts a tick every 500 ms to statusHandler, which reconnects cameras and ages
 * their connection states. SDK callbacks go through messageHandler, which writes connStates and
 * iconStates and sets needRefresh so the next tick repaints the cards. liveViewRun mutes those
 * callbacks while a live view is open, and startStatusThread clears it again.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.IState;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Acts as SDK listener, click and touch handler, swipe-refresh listener and dialog callback target
 * all at once, so every callback below runs against the same per-position arrays and selection
 * fields.
 */
public class NewMultiViewActivity extends InitCamActivity implements SwipeRefreshLayout.OnRefreshListener, 
														View.OnClickListener, CameraListener,
														IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, Custom_OkPW_Dialog.DialogListener{
	/**
	 * Caps how many cameras may be added and sizes every per-position array below (cameras,
	 * connStates, iconStates, playImages, statusTexts), so a position is always below this value.
	 */
	public static final int CAMERA_MAX_LIMITS = 10;
	public static final int MONITOR_MAX_LIMITS = 64;
	public static final int REQUEST_CODE_CAMERA_ADD = 0x000;
	public static final int REQUEST_CODE_CAMERA_VIEW = 0x001;
	public static final int REQUEST_CODE_CAMERA_EDIT = 0x002;
	public static final int REQUEST_CODE_CAMERA_EVENT_LIST = 0x003;
	public static final int REQUEST_CODE_CAMERA_SELECT_MONITOR = 0x004;
	public static final int REQUEST_CODE_CAMERA_EDIT_DATA_OK = 0x005;
	public static final int REQUEST_CODE_CAMERA_EDIT_DELETE_OK = 0x001;
	public static final int REQUEST_CODE_LOGIN = 0x07;
	public static final int REQUEST_CODE_LOGIN_QUIT = 0x08;
	public static final int REQUEST_CODE_PUSH_SETTINGS = 0x09;
	public static final int RESULT_QR_DUPLICATED = 0x015;
	public static final int REQUEST_CODE_RESET_DEVICE_OK = 10;
	public final int REQUEST_CODE_XMCALL = 0x106;

	public static final int MODE_EVENT = 0x00;
	public static final int MODE_GALLERY = 0x01;
	public static final int CLEAR_ALL = -1;
	/**
	 * Static flags outlive this activity instance and are shared with the other screens of the
	 * app.
	 */
	public static boolean isFirstLaunch = true;
	public static boolean mStartShowWithoutIOCtrl = false;
	public static int nShowMessageCount = 0;
	public static final int HIDE_WAKEUP_BTN = 1000;
	public static final int SHOW_WAKEUP_BTN = 1001;
	

    public static final boolean SUPPORT_EASY_WIFI_SETING = true;

	private IntentFilter intentFilter;
	private SlidingMenu slidingMenu;
	private SharedPreferences switchSettings;
	private SharedPreferences codecSettings;
	private Bitmap qrBitmap;
	private LinearLayout camListLayout;
	private LayoutInflater inflater;

	private HashMap<String, View> itemViews;

	private SwipeRefreshLayout swipeRefreshLayout;
	private ScrollView scrollView;
	
	private Button btnMoreEvent;
	private Button btnMorePhoto;
	private Button btnAbout;
	private Button btnExit;
	private int selectedIndex;
	
	private RelativeLayout loadingLayout;
	private TextView progressText;
    private ImageButton btnEmpty;
    /**
     * Only element 0 is read here, as the channel passed to stopShow when a camera is removed; it
     * stays 0 unless changed from outside.
     */
    public int[] arrSelectedChannel = new int[4];
    /**
     * Connection text state per card position: 0 connecting, 1 connected, 2 wrong password, 3
     * disconnected, matching the switches in createItemView and refreshStatusIcons.
     */
    private int[] connStates = new int[10];
	/**
	 * Icon state per card position: 0 and 3 show the offline icon, 1 the play button, 2 the error
	 * icon; the status tick reconnects any camera whose icon state is neither 1 nor 2.
	 */
	private int[] iconStates=new int[10];
    private ImageButton btnBar=null;
    private ImageButton btnRefresh=null;
    private ImageButton btnPlus=null;

	private boolean menuLocked=false;

    private RelativeLayout noDeviceLayout=null;

	/**
	 * Read from the "Swich Setting" preferences in initViews.
	 */
	private boolean wakeupEnabled = false;
	/**
	 * Set when loadLanCameras opens the add screen for a LAN device; while true, onResume counts
	 * down resumeCountdown instead of restarting the status thread.
	 */
	private boolean apAddPending = false;
	private boolean isLoading = false;
	/**
	 * Decides whether a tap opens live view: ACTION_UP without a long press sets it true, and the
	 * long-press task also sets it true and is then reset to false by ACTION_UP so the trailing
	 * click is ignored.
	 */
	private boolean touchHandled = false;
	/**
	 * UID and UUID of the card last pressed, used by the long-press removal dialog and cleared
	 * once it closes.
	 */
	private String selectedUid = "";
	private String selectedUuid = "";
	private String currentPassword = "";
	private String newPassword = "";
	/**
	 * UID from the last LAN search, reused later to find the camera for the Wi‑Fi prompt, the
	 * password change and live view.
	 */
	private String lanUid = "";
	private boolean passwordChanging = false;

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Number of onResume calls to wait before showing the connect-to-router prompt for a newly
	 * added LAN device; loadLanCameras sets it to 2 from onCreate and 1 from the refresh button.
	 */
	private int resumeCountdown = 2;

	private Timer timer = null;

	public static boolean isAutoRunLive = false;
	public static boolean isRunSoft = false;
	public static boolean liveViewRun = false;

	/**
	 * Camera per card position as last assigned by the status tick; the SDK callbacks match
	 * incoming cameras by identity against this array to find the card index.
	 */
	private MyCamera cameras[] = new MyCamera[CAMERA_MAX_LIMITS];
	private int currentChannel = 0;
	/**
	 * Volatile because the tick thread reads it while the UI thread clears it in stopStatusThread.
	 */
	private volatile boolean threadRunning = false;
	private Thread statusThread = null;

	/**
	 * Views of each card's play icon and status text, filled by createItemView at the card's
	 * position and repainted by refreshStatusIcons.
	 */
	private ImageView[] playImages=new ImageView[10];
	private TextView[] statusTexts=new TextView[10];

	/**
	 * Counts status ticks in a 20-tick cycle; 0 triggers reconnection, 16 marks still-connecting
	 * cameras disconnected and 20 resets the cycle.
	 */
	private int tickCount = 0;
	/**
	 * Set by messageHandler and the tick timeout, consumed on the next tick, so repaints are
	 * batched to at most one per 500 ms.
	 */
	private boolean needRefresh = false;
	private int touchCount = 0;
	private float downX = 0;
	private float downY = 0;
	private int touchMode = 0;
	private float moveX = 0;
	private float moveY = 0;
	public static boolean isNewMultiViewActivitySetWifi = false;

	/**
	 * True during onCreate's LAN search; onKeyDown ignores all keys while it is set.
	 */
	private boolean isInitializing = true;
	/**
	 * Requested together in initPermission on API 23 and later.
	 */
	String[] requiredPermissions = { "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	List<String> missingPermissions = new ArrayList<>();
	private final int permissionRequestCode = 100;

	/**
	 * Frames are not drawn on this screen; the list shows stored snapshots instead.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isSnapshot) {
	}
	
	/**
	 * Forwards a session state change to messageHandler with msg.what set to the result code and
	 * the card index in "camDev". No "avChannel" is put, so the handler reads 0 there by Bundle's
	 * default.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		super.receiveSessionInfo(camera, resultCode);
		// While a live view screen is open, list state updates are skipped so that screen owns the
		// connection.
		if(!liveViewRun){
			// Scans every position rather than stopping at the first match, so the same camera
			// held at two positions would post twice.
			for (int i = 0; i < CameraList.size(); i++) {
				if (cameras[i] == camera) {
					Bundle bundle = new Bundle();
					bundle.putInt("camDev", i);
					Message msg = messageHandler.obtainMessage();
					msg.what = resultCode;
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Like receiveSessionInfo but also carries the channel, and only for the channel this list
	 * watches.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		super.receiveChannelInfo(camera, avChannel, resultCode);
		if(!liveViewRun){
			// currentChannel is always 0 here, so reports for other channels are dropped.
			if (avChannel != currentChannel) {
				return;
			}
			for (int i = 0; i < CameraList.size(); i++) {
				if (cameras[i] == camera) {
					Bundle bundle = new Bundle();
					bundle.putInt("avChannel", avChannel);
					bundle.putInt("camDev", i);
					Message msg = messageHandler.obtainMessage();
					msg.what = resultCode;
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Forwards an IO control reply to messageHandler with msg.what set to the IO control type and
	 * the raw payload under "data". It returns after the first matching position.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		super.receiveIOCtrlData(camera, avChannel, avIOCtrlMsgType, data);
		if(!liveViewRun){
			for (int i = 0; i < CameraList.size(); i++) {
				if (cameras[i] == camera) {
					Bundle bundle = new Bundle();
					bundle.putInt("avChannel", avChannel);
					bundle.putInt("camDev", i);
					bundle.putByteArray("data", data);
					Message msg = messageHandler.obtainMessage();
					msg.what = avIOCtrlMsgType;
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
					return;
				}
			}
		}
	}
	
	// Posts a status tick every 500 ms while running.
	public class MyThread implements Runnable {
		@Override
		public void run() {
			// The thread only posts messages; all state changes happen in statusHandler on the UI
			// thread. stopStatusThread ends the loop by clearing threadRunning, and the sleep
			// bounds how long that takes to about 500 ms.
			while (threadRunning) {
				try {
					Message msg = new Message();
					msg.what = 1;
					statusHandler.sendMessage(msg);
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Created on the UI thread with the default looper, so handleMessage may touch views and the
	 * shared state arrays without locking.
	 */
	Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// One tick. Example timeline: the first tick (tickCount 0) reconnects, the tick
			// raising tickCount to 16 comes 7.5 s later, and the tick reaching 20 resets the cycle
			// so reconnection runs again 10 s after the first.
			case 1: {
				if (needRefresh) {
					needRefresh = false;
					refreshStatusIcons();
				}
				// Reconnection pass over every listed camera, run once per 20-tick cycle.
				if (tickCount == 0) {
					for (int i = 0; i < CameraList.size(); i++) {
						if (cameras[i] != null) {
							// A camera is rebuilt when its session or channel 0 is down, or when
							// its icon is neither play (1) nor error (2); a wrong-password camera
							// (2) is therefore not retried.
							if (!cameras[i].isSessionConnected()
									|| !cameras[i].isChannelConnected(currentChannel)
									|| iconStates[i] != 1&& iconStates[i] != 2) {
								// Restarts from scratch: stop channel 0, disconnect, re-register
								// this listener (unregistering first avoids a double
								// registration), connect by the device UID, then start channel 0
								// as "admin" with the stored password.
								cameras[i] = CameraList.get(i);
								DeviceInfo device = DeviceList.get(i);
								cameras[i].stop(0);
								cameras[i].disconnect();
								cameras[i].unregisterIOTCListener(NewMultiViewActivity.this);
								cameras[i].registerIOTCListener(NewMultiViewActivity.this);
								cameras[i].connect(device.UID);
								cameras[i].start(
										0,
										"admin",
										cameras[i]
												.getPassword());
							} else {
								// A healthy camera only gets a video mode request on the watched
								// channel.
								cameras[i].commandGetVideoModeReq(currentChannel);
							}
						} else {
							// First tick for this position: take the camera from CameraList at the
							// same index and connect it with the same sequence as above.
							cameras[i] = CameraList.get(i);
							DeviceInfo device = DeviceList.get(i);
							cameras[i].stop(0);
							cameras[i].disconnect();
							cameras[i].unregisterIOTCListener(NewMultiViewActivity.this);
							cameras[i].registerIOTCListener(NewMultiViewActivity.this);
							cameras[i].connect(device.UID);
							cameras[i].start(
									0,
									"admin",
									cameras[i]
											.getPassword());
						}
					}
				}
				// After 16 ticks devices still connecting are shown as disconnected; after 20 the cycle restarts.
				tickCount++;
				if (tickCount == 16) {
					for (int i = 0; i < CameraList.size(); i++) {
						if (connStates[i] == 0) {
							connStates[i] = 3;
							iconStates[i] = 3;
						}
					}
					needRefresh = true;
				} else if (tickCount >= 20) {
					// Resetting every connStates entry to 0 shows "connecting" again until new
					// callbacks arrive; iconStates is kept, so the icon does not flicker.
					tickCount = 0;
					for (int i = 0; i < CameraList.size(); i++) {
						connStates[i] = 0;
					}
					needRefresh = true;
				}
			}
			}
		}
	};
	
	/**
	 * Applies forwarded SDK events to connStates and iconStates for card index "camDev". Missing
	 * bundle keys read as 0, so session messages arrive with avChannel 0.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int avChannel = bundle.getInt("avChannel");
			byte[] data = bundle.getByteArray("data");
			int camDev = bundle.getInt("camDev");

			switch (msg.what) {
			// Marks connected only when the session and channel 0 are both up; a repeat while
			// already connected (state 1) is ignored so needRefresh is not raised again.
			case Camera.CONNECTION_STATE_CONNECTED: {
				if (!cameras[camDev].isSessionConnected()
						|| avChannel != currentChannel
						|| !cameras[camDev]
								.isChannelConnected(currentChannel)) {
					break;
				}
				if (connStates[camDev] == 1) {
					break;
				}
				connStates[camDev] = 1;
				iconStates[camDev] = 1;
				needRefresh = true;
				break;
			}
			// Wrong password sets both states to 2; the tick then no longer tries to reconnect
			// this camera.
			case Camera.CONNECTION_STATE_WRONG_PASSWORD: {
                if(connStates[camDev] != 2){
                    connStates[camDev] = 2;
                    iconStates[camDev] = 2;
                    needRefresh = true;
                }
				break;
			}
			// IO control type 883 also counts as connected; the video mode request sent by the
			// tick can produce such replies for cameras that stay up.
			case 883: {
                byte resend = data[4];
				if (connStates[camDev] == 1) {
					break;
				}
				connStates[camDev] = 1;
				iconStates[camDev] = 1;
				needRefresh = true;
				break;
			}
            // IO control type 20490 is only logged, as the little-endian int at offset 0 of the
            // payload.
            case 20490: {
                int stale = Packet.byteArrayToInt_Little(data, 0);
                Debug_Log.i("robin", "STALED=" + stale);
                break;
            }
			}
		}
	};

	
	/**
	 * The three cancel helpers remove pending runnables from messageHandler, which is the handler
	 * they are posted on.
	 */
	private void cancelLoadingTimeout() {
		if (loadingTimeoutTask != null)
			messageHandler.removeCallbacks(loadingTimeoutTask);
	}

	  
 	private void cancelLongPress() {
		if (longPressTask != null)
			messageHandler.removeCallbacks(longPressTask);
	}
	
	private void cancelRefreshTask() {
		if (refreshTask != null)
			messageHandler.removeCallbacks(refreshTask);
	}
	
	/**
	 * Runs 20 s after a password change request unless cancelled, hiding the progress overlay and
	 * showing a timeout dialog.
	 */
	private Runnable loadingTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// Clears the loading flag before hiding the overlay so any check of isLoading sees the
			// final state.
			isLoading = false;
			loadingLayout.setVisibility(View.GONE);
			Custom_Ok_Dialog ok_dialog = new Custom_Ok_Dialog(NewMultiViewActivity.this,
					NewMultiViewActivity.this.getText(R.string.txtTimeout)
							.toString(), NewMultiViewActivity.this.getText(
							R.string.ok).toString());
			ok_dialog.setCanceledOnTouchOutside(false);
			ok_dialog.getWindow().setWindowAnimations(
					R.style.setting_dailog_animstyle);
			ok_dialog.show();
		}
	};

	/**
	 * Posted 660 ms after a card is pressed; if the finger has not lifted by then, it asks whether
	 * to remove the pressed camera.
	 */
	private Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			// touchHandled is set first so the ACTION_UP that follows knows the press was used as
			// a long press and the click is ignored.
			if (!touchHandled) {
				touchHandled = true;
				final Custom_Dialog_Edit custom_dialog_edit;
				custom_dialog_edit = new Custom_Dialog_Edit(
						NewMultiViewActivity.this,
						NewMultiViewActivity.this.getText(
								R.string.tips_remove_camera_confirm)
								.toString(),
						NewMultiViewActivity.this.getText(R.string.btnNo)
								.toString(), NewMultiViewActivity.this.getText(
								R.string.btnYes).toString(), false);
				custom_dialog_edit
						.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
					// Confirmed removal. The status thread is stopped first so the tick does not
					// touch cameras or arrays while removeCamera rebuilds them, then restarted.
					@Override
					public void right_click() {			
						stopStatusThread();
						custom_dialog_edit.dismiss();
						MyCamera camera = null;
						DeviceInfo deviceInfo = null;
						// Both UUID and UID must match, compared case-insensitively; if either
						// list lacks the entry nothing is removed.
						for (DeviceInfo device : DeviceList) {
                           if (selectedUuid.equalsIgnoreCase(device.UUID) && selectedUid.equalsIgnoreCase(device.UID)){
                               deviceInfo = device;
                               break;
                           }
						}
						for (MyCamera cam : CameraList) {
							if (selectedUuid.equalsIgnoreCase(cam.getUUID()) && selectedUid.equalsIgnoreCase(cam.getUID())) {
								camera = cam;
								break;
							}
						}
						// Unmaps the device from FCM push before removal so it stops receiving
						// notifications.
						if (camera != null && deviceInfo != null) {
							GoogleFcmPush.unmapping(NewMultiViewActivity.this,deviceInfo.UID);
							removeCamera(camera, deviceInfo);
						}
						startStatusThread();
						selectedUid="";
						selectedUuid="";
					}
					// Declined removal only clears the selection.
					@Override
					public void left_click() {
						selectedUid = "";
						selectedUuid = "";
						custom_dialog_edit.dismiss();
					}
				});
				custom_dialog_edit.show();
			}
		}
	};
	
	/**
	 * Posted by the refresh button 200 ms after its toast, then reruns the LAN search with a
	 * countdown of 1.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			loadLanCameras(1);
		}
	};
	/**
	 * Order matters: state is reset and the LAN search runs before the layout is set, and
	 * initViews needs the action bar buttons and the content layout to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		liveViewRun = false;
		isInitializing=true;
		tickCount = 0;
		needRefresh=false;
		// Clears all per-position state so the first tick reconnects every camera.
		for (int i = 0; i < CAMERA_MAX_LIMITS; i++) {
			connStates[i] = 0;
			iconStates[i] = 0;
            cameras[i] = null;
		}

		threadRunning = true;
		// The LAN search may open the add-device screen or a dialog; a countdown of 2 delays the
		// router prompt by two onResume calls.
		loadLanCameras(2);
		// Key handling is blocked only for the LAN search above.
		isInitializing = false;
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.newmulti_view_titlebar);
		// These two buttons come from the action bar's custom view and so can be found before
		// setContentView.
		btnBar = (ImageButton) findViewById(R.id.bar_btn);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		setContentView(R.layout.newmulti_view_activity);
		btnPlus = (ImageButton) findViewById(R.id.btn_plus);

		btnMoreEvent = (Button) findViewById(R.id.btn_more_event);
		btnMorePhoto = (Button) findViewById(R.id.btn_more_photo);

		inflater = LayoutInflater.from(this);
		Debug_Log.i("NewMultiViewActivity", "==== LayoutInflater from ====");

		// Screen width sizes each card to a 16:9 box in createItemView.
		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		screenWidth = outSize.x;
		screenHeight = outSize.y;
		itemViews = new HashMap<String, View>();
		selectedIndex = -1;
		
		// A launch carrying extras, such as from a push notification, jumps straight into live
		// view.
		Bundle bundle = this.getIntent().getExtras();
		Debug_Log.i("NewMultiViewActivity"," onCreate extras = null is "+ (bundle==null));
		if (bundle != null) {	
			openLiveFromIntent(this.getIntent());
		}
		initViews();

		initSlidingMenu();
		// Listens for the "pushReceiver" and "deleteReceiver" broadcasts handled by pushReceiver;
		// unregistered in onDestroy.
		intentFilter = new IntentFilter();
		intentFilter.addAction("pushReceiver");
		intentFilter.addAction("deleteReceiver");
		registerReceiver(pushReceiver, intentFilter);
		Util.updateLocalLang(this, Util.getSystemLang(this));
        initPermission();
	}

	/**
	 * Searches the LAN and, if any found UID is not yet in CameraList, opens AddApDeviceActivity
	 * for it. count becomes resumeCountdown, the number of onResume calls before the router
	 * prompt.
	 */
	private void loadLanCameras(int count) {
        // A null or empty result means no device answered on the LAN.
        st_LanSearchInfo[] arr = Camera.SearchLAN();
        if (arr != null && arr.length >= 1) {
            boolean isExist = false;
            // Stops at the first UID not already listed, leaving it in lanUid; if all are listed,
            // lanUid holds the last one and isExist stays true. Example: found [A, B] with only A
            // listed gives lanUid B.
            for (st_LanSearchInfo info : arr) {
                lanUid = new String(info.UID).trim();
                isExist = false;
                for (MyCamera camera : CameraList) {
                    if (lanUid.equalsIgnoreCase(camera.getUID())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    break;
                }
            }
            if (!isExist) {
                // A new device is refused once ten cameras are listed.
                if (CameraList.size() >= CAMERA_MAX_LIMITS) {
                    Custom_Ok_Dialog ok_dialog = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
                    ok_dialog.setCanceledOnTouchOutside(false);
                    ok_dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    ok_dialog.show();
                } else {
                    apAddPending = true;
                    // The device type from this activity's launch intent is passed on, defaulting
                    // to 0.
                    resumeCountdown = count;
                    Intent intent = new Intent();
					intent.setClass(this, AddApDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("apuid", lanUid);
                    bundle.putInt("dev_tmptype", this.getIntent().getIntExtra("dev_tmptype", 0));
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
                }
            } else {
                // Nothing new on the LAN, so no pending add and no countdown.
                apAddPending = false;
                resumeCountdown = 0;
            }
        } else {
            // The help dialog appears only when the search finds nothing and the list is empty as
            // well.
            if (CameraList.size() == 0) {
                Custom_Ok_Dialog ok_dialog = new Custom_Ok_Dialog(NewMultiViewActivity.this,
                        getText(R.string.no_find_dev_title).toString(),
                        getText(R.string.no_find_dev_tips1).toString() + "\n" +
                                getText(R.string.no_find_dev_tips2).toString() + "\n" +
                                getText(R.string.no_find_dev_tips3).toString() + "\n" +
                                getText(R.string.no_find_dev_tips4).toString(),
                        getText(R.string.ok).toString());
                ok_dialog.setCanceledOnTouchOutside(false);
                ok_dialog.getWindow().setWindowAnimations(
                        R.style.setting_dailog_animstyle);
                ok_dialog.show();
            }
        }
    }

    /**
     * On API 23 and later it checks each required permission. If any is missing, all three are
     * requested again with requestCode 100; granted ones return immediately.
     */
    private void initPermission() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            missingPermissions.clear();
            for(int i = 0;i<requiredPermissions.length;i++){
                if(ContextCompat.checkSelfPermission(this,requiredPermissions[i])!= PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(requiredPermissions[i]);
            }
            if(missingPermissions.size()>0){
                // Requests the whole array, not only the missing ones.
                ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
                Log.i("NewMultiViewActivity","[initPermission]-正在申请权限，个数："+ missingPermissions.size());
            }else
                Log.i("NewMultiViewActivity","[initPermission]-有权限");
        }
    }
    /**
     * Results are inspected but nothing differs by outcome; the screen works the same either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                if (permissions.length == 0) break;
                switch (permissions[0]) {
                    case "android.permission.READ_PHONE_STATE":
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Opens a change-password dialog for the camera in lanUid, taking its current password from
	 * the matching DeviceList entry. The update button validates the input and sends the change to
	 * the camera.
	 */
	@Override
	public void clickyes(int tag) {
		Debug_Log.i("NewMultiViewActivity", "==== clickyes ====");
		passwordChanging = false;
		// The last matching device wins; if none matches, currentPassword keeps its earlier value.
		for (DeviceInfo device : DeviceList)
			if (lanUid.equalsIgnoreCase(device.UID)) currentPassword = device.View_Password;
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
				NewMultiViewActivity.this, R.style.HoloAlertDialog)).create();
		dialog.setIcon(android.R.drawable.ic_menu_more);
		LayoutInflater flater = dialog.getLayoutInflater();
		View dialog_layout = flater.inflate(R.layout.modify_security_code, null);
		dialog.setView(dialog_layout);

		final EditText oldPasswordEdit = (EditText) dialog_layout.findViewById(R.id.edtOldPassword);
		final EditText newPasswordEdit = (EditText) dialog_layout.findViewById(R.id.edtNewPassword);
		final EditText confirmPasswordEdit = (EditText) dialog_layout.findViewById(R.id.edtConfirmPassword);
		Button btnUpdate = (Button) dialog_layout.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dialog_layout.findViewById(R.id.btnCancel);

		// The overlay and the 20 s timeout go up before validation; each failed check below takes
		// them down again and closes the dialog before showing why.
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progressText.setText(NewMultiViewActivity.this
						.getText(R.string.txt_processing));
				loadingLayout.setVisibility(View.VISIBLE);
				isLoading = true;
				cancelLoadingTimeout();
				messageHandler.postDelayed(loadingTimeoutTask, 20*1000);

				String oldPwd = oldPasswordEdit.getText().toString();
				String newPwd = newPasswordEdit.getText().toString();
				String confirmPwd = confirmPasswordEdit.getText().toString();
				Debug_Log.i("NewMultiViewActivity",
						"==== CheckPw easy password ====");

				String text = "";
				// Checks run in order: any empty field, old password wrong, new and confirm
				// differ, new equals old, then length and character rules. Only the first failure
				// is reported.
				if (oldPwd.length() == 0 || newPwd.length() == 0
						|| confirmPwd.length() == 0) {
					text = getText(R.string.tips_all_field_can_not_empty)
							.toString();
					cancelLoadingTimeout();
					isLoading = false;
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					Custom_OkPW_Dialog Ok = new Custom_OkPW_Dialog(
							NewMultiViewActivity.this, text,
							NewMultiViewActivity.this.getText(R.string.ok)
									.toString());
					Ok.setCanceledOnTouchOutside(false);
					Ok.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					Ok.show();
					return;
				} else if (!oldPwd.equalsIgnoreCase(currentPassword)) {
					// The old password is compared without case against the stored one.
					text = getText(R.string.tips_old_password_is_wrong)
							.toString();
					cancelLoadingTimeout();
					isLoading = false;
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					Custom_OkPW_Dialog Ok = new Custom_OkPW_Dialog(
							NewMultiViewActivity.this, text,
							NewMultiViewActivity.this.getText(R.string.ok)
									.toString());
					Ok.setCanceledOnTouchOutside(false);
					Ok.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					Ok.show();
					return;
				} else if (!newPwd.equals(confirmPwd)) {
					text = getText(R.string.tips_new_passwords_do_not_match)
							.toString();
					cancelLoadingTimeout();
					isLoading = false;
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					Custom_OkPW_Dialog Ok = new Custom_OkPW_Dialog(
							NewMultiViewActivity.this, text,
							NewMultiViewActivity.this.getText(R.string.ok)
									.toString());
					Ok.setCanceledOnTouchOutside(false);
					Ok.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					Ok.show();
					return;
				} else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
					// Compares old against confirm; after the previous check confirm equals new,
					// so this catches a new password equal to the old one, ignoring case.
					text = getText(R.string.tips_old_password_is_sametonewpwd)
							.toString();
					cancelLoadingTimeout();
					isLoading = false;
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					Custom_OkPW_Dialog Ok = new Custom_OkPW_Dialog(
							NewMultiViewActivity.this, text,
							NewMultiViewActivity.this.getText(R.string.ok)
									.toString());
					Ok.setCanceledOnTouchOutside(false);
					Ok.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					Ok.show();
					return;
				} else if (newPwd.length() < 6 || newPwd.length() > 20
						|| !Util.isMuxCharNum(newPwd)) {
					// New password must be 6 to 20 characters and pass Util.isMuxCharNum; for
					// example "abc12" (5 characters) is rejected here.
					text = getText(R.string.txt_Change_Password).toString();
					cancelLoadingTimeout();
					isLoading = false;
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					Custom_OkPW_Dialog Ok = new Custom_OkPW_Dialog(
							NewMultiViewActivity.this, text,
							NewMultiViewActivity.this.getText(R.string.ok)
									.toString());
					Ok.setCanceledOnTouchOutside(false);
					Ok.getWindow().setWindowAnimations(
							R.style.setting_dailog_animstyle);
					Ok.show();
					return;
				} else {
					// The request goes to the first camera whose UID matches lanUid; if none
					// matches, nothing is sent but the dialog still closes.
					MyCamera camera = null;
					for (MyCamera cam : CameraList) {
						if (lanUid.equalsIgnoreCase(cam.getUID())) {
							camera = cam;
							break;
						}
					}
					if (camera != null) {
						camera.commandSetPasswordWithOld(oldPwd, newPwd);
						// The new password and the changing flag are kept for the camera's reply;
						// the 20 s timeout stays posted after the request is sent.
						newPassword = newPwd;
						passwordChanging = true;
						Debug_Log
								.i("NewMultiViewActivity",
										"==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
					}
				}

				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	/**
	 * "Yes" on the router prompt opens SetWiFiActivity for each listed camera whose UID equals
	 * lanUid, with that device's details, expecting a REQUEST_CODE_CAMERA_EDIT result.
	 */
	@Override
	public void ok() {
		stopStatusThread();
		for (int i = 0; i < CameraList.size(); i++) {
			MyCamera camera = CameraList.get(i);
			DeviceInfo device = DeviceList.get(i);

			if (lanUid.equalsIgnoreCase(camera.getUID())) {
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", device.UID);
				bundle.putString("dev_uuid", device.UUID);
				bundle.putString("dev_nickname", device.NickName);
				bundle.putString("conn_status", device.Status);
				bundle.putString("view_acc", device.View_Account);
				bundle.putString("view_pwd", device.View_Password);
				bundle.putInt("camera_channel", device.ChannelIndex);
				Intent intent = new Intent();
				intent.putExtras(bundle);
                // Static flag so SetWiFiActivity can tell it was opened from this list.
                isNewMultiViewActivitySetWifi=true;
				intent.setClass(NewMultiViewActivity.this, SetWiFiActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_EDIT);
			}			
		}
	}
	
	/**
	 * "No" on the router prompt goes straight to live view for the first camera matching lanUid.
	 */
	@Override
	public void cancel() {
		stopStatusThread();
		for (int i = 0; i < CameraList.size(); i++) {
			MyCamera camera = CameraList.get(i);
			DeviceInfo device = DeviceList.get(i);
			if (lanUid.equalsIgnoreCase(camera.getUID())) {
				startLiveView(camera, device);
				break;
			}
		}
	}

	/**
	 * After a snapshot is saved, every camera listener is re-attached and each card reloads its
	 * thumbnail from disk.
	 */
	@Override
	public void OnSnapshotComplete() {
		Debug_Log.i("NewMultiViewActivity", "==== OnSnapshotComplete ======= ");
		for (MyCamera camera : CameraList) {
			camera.SetCameraListener(this);
			camera.iState.getState(0, null);
		}
	}
	
	/**
	 * Opens live view for the device named in "dev_uid", choosing the fisheye screen for fisheye
	 * devices. The incoming bundle is reused and filled with the device's stored details.
	 */
	private void openLiveFromIntent(Intent data) {
		
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			String uid = bundle.getString("dev_uid");
			String event_type =  bundle.getString("event_type");
			Debug_Log.i("NewMultiViewActivity"," event_type = "+ event_type);

			// Any event type other than the empty string continues, including a missing (null)
			// one.
			if(!"".equalsIgnoreCase(event_type)){
				for (DeviceInfo device : DeviceList) {
					if (device.UID.equalsIgnoreCase(uid)) {
						isAutoRunLive = true;
						Intent intent = new Intent();
						bundle.putString("dev_uid", device.UID);
						bundle.putString("dev_uuid", device.UUID);
						bundle.putString("dev_nickname", device.NickName);
						bundle.putString("conn_status", device.Status);
						bundle.putString("view_acc", device.View_Account);
						bundle.putString("view_pwd", device.View_Password);
						bundle.putInt("camera_channel", device.ChannelIndex);
						intent.putExtras(bundle);
						Debug_Log.e("Dewarp", "onCreate---Dewarp---Type:" + device.Type);
						// SINGLE_TOP keeps an already-open live view instance on top from being
						// stacked again.
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(NewMultiViewActivity.this, device.Type == DEVICE_TYEP_FISHEYE ? FisheyeLiveViewActivity.class : LiveViewActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens PhoneCallActivity for the device in "dev_uid", passing its stored details plus the
	 * event type and push sound from the broadcast.
	 */
	private void openPhoneCallFromIntent(Intent data) {
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			String uid = bundle.getString("dev_uid");
			String event_type = bundle.getString("event_type");
			String push_sound = bundle.getString("push_sound");
			Debug_Log.i("NewMultiViewActivity"," event_type = "+ event_type);

			// Skip when this camera is already in a call.
			for (MyCamera camera : CameraList) {
				if (camera.mUID.equalsIgnoreCase(uid)) {
					if (camera.bIsOnCall) {
						return;
					}
					break;
				}
			}
			// If the UID is not in DeviceList, nothing opens.
			for (DeviceInfo device : DeviceList) {
				if (device.UID.equalsIgnoreCase(uid)) {
					Intent intent = new Intent();
					bundle.putString("dev_uid", device.UID);
					bundle.putString("dev_uuid", device.UUID);
					bundle.putString("dev_nickname", device.NickName);
					bundle.putString("conn_status", device.Status);
					bundle.putString("view_acc", device.View_Account);
					bundle.putString("view_pwd", device.View_Password);
					bundle.putInt("camera_channel", device.ChannelIndex);
					bundle.putString("event_type", event_type);
					bundle.putString("push_sound", push_sound);
					intent.putExtras(bundle);
					intent.setClass(NewMultiViewActivity.this, PhoneCallActivity.class);
					startActivity(intent);
					return;
				}
			}
		}
	}
	
	/**
	 * Attached to each camera as iState and called with (0, null) from onResume,
	 * OnSnapshotComplete and card creation. It refreshes that card's name and thumbnail.
	 */
	class CameraStateUpdater implements IState {
		private View itemView;
		private DeviceInfo device;
		private int index;
		private MyCamera camera;
		/**
		 * index and camera are stored for the card this updater belongs to; the card view and
		 * device are what getState reads.
		 */
		public CameraStateUpdater(final int index,
				View itemView, DeviceInfo device, MyCamera camera) {
			this.itemView = itemView;
			this.device = device;
			this.index = index;
			this.camera = camera;
		}

		@Override
		public void getState(final int state, final Bitmap snapshot) {
			// Posted to the UI thread because callers may run on other threads and the card views
			// may only be touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Debug_Log.i("TAG", "==== state ==== " + state + " device.NickName = "+ device.NickName);
					if (itemView != null) {
						ImageView image = (ImageView) itemView.findViewById(R.id.item_image);
						Button btnName = (Button) itemView.findViewById(R.id.btn_right);
						btnName.setText(device.NickName);
						
						ImageView bgImage = (ImageView) itemView.findViewById(R.id.bg_image);
						// The thumbnail comes from the external storage file
						// Thumbnail/<UID>/Snapshot/Snapshot.png, the same path removeSnapshot
						// deletes; decodeFile gives null when the file is missing.
						Bitmap newUriBmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + device.UID + "/Snapshot/Snapshot.png");
						// With a snapshot the placeholder is hidden for good and isGetSnapshot is
						// set true.
						if(newUriBmp != null){
							device.isGetSnapshot=true;
							bgImage.setVisibility(View.GONE);
							image.setImageBitmap(newUriBmp);
						}else{
							// Without a snapshot the placeholder is shown only if it was not
							// already hidden by an earlier snapshot.
							if(bgImage.getVisibility() != View.GONE){
								device.isGetSnapshot=false;
								bgImage.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
		}
	}

    /**
     * Handles two app broadcasts. "pushReceiver" opens the call screen for a listed device when
     * the event type is "2000", and "deleteReceiver" removes the device given by UUID and UID.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every DeviceList entry with the pushed UID is checked, so a duplicate UID would open
			// the call screen more than once.
			if(action.equals("pushReceiver")){
				String dev_uid = intent.getExtras().getString("push_dev_uid");
				String dev_alert = intent.getExtras().getString("push_dev_alert");
				String event_type = intent.getExtras().getString("push_event_type");
				String dev_sound = intent.getExtras().getString("push_sound");
				Iterator<DeviceInfo> iterator = DeviceList.iterator();
				DeviceInfo deviceInfo;
				while (iterator.hasNext()) {
					deviceInfo = iterator.next();
					if (deviceInfo.UID.equalsIgnoreCase(dev_uid)) {
						Debug_Log.d("vincentTPNS", "dev_uid = "+dev_uid+" dev_alert = "+dev_alert+ " event_type = "+event_type + " dev_sound = "+dev_sound);
                        if (event_type.equalsIgnoreCase("2000")) {
                              openPhoneCallFromIntent(intent);
                        }
						Debug_Log.d("vincent", "pushReceiver");
					}
				}
			}else if(action.equals("deleteReceiver")){
				// Removal mirrors the long-press path: find the device and camera by UUID and UID,
				// pause the status thread, unmap push, remove, resume.
				String dev_uuid = intent.getExtras().getString("dev_uuid");
				String dev_uid = intent.getExtras().getString("dev_uid");
				DeviceInfo deviceInfo = null;
				for (DeviceInfo device : DeviceList) {
					if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
						deviceInfo = device;
						break;
					}
				}

				MyCamera camera = null;
				for (MyCamera cam : CameraList) {
					if (dev_uuid.equalsIgnoreCase(cam.getUUID()) && dev_uid.equalsIgnoreCase(cam.getUID())) {
						camera = cam;
						break;
					}
				}
				for (int i = 0; i < DeviceList.size(); i++) {
					if (deviceInfo != null && deviceInfo.equals(DeviceList.get(i))) {
					}
				}
				if (deviceInfo != null && camera != null) {
					stopStatusThread();
					GoogleFcmPush.unmapping(NewMultiViewActivity.this, deviceInfo.UID);
					removeCamera(camera, deviceInfo);
					startStatusThread();
				}				
			}
		}
	};
	
    private SelectDeviceTypeDialog selectDeviceTypeDialog = null;
	/**
	 * Removes one camera everywhere: stops its stream and session, drops it from CameraList, the
	 * database and DeviceList, deletes its card and thumbnail. It then rebuilds every card,
	 * because positions shift and each card is tied to its index.
	 */
	private void removeCamera(MyCamera camera, DeviceInfo device) {
		// The stream is stopped before disconnect so the channel is released in order.
		camera.stopShow(arrSelectedChannel[0]);
		camera.stop(0);
		camera.disconnect();
		camera.unregisterIOTCListener(NewMultiViewActivity.this);
		// Both lists lose the entry so they stay aligned by index.
		CameraList.remove(camera);
		DatabaseManager dbManager = new DatabaseManager(NewMultiViewActivity.this);
		dbManager.removeDeviceByUID(device.UID);
		DeviceList.remove(device);		
		
		camListLayout.removeView(itemViews.get(device.UUID));
		itemViews.remove(device.UUID);
		updateEmptyView();
		removeSnapshot(device.UID);
		// All per-position state is cleared because the indexes of the remaining cameras have
		// moved down by one; the next tick reconnects them.
		for (int i = 0; i < CAMERA_MAX_LIMITS; i++) {
			connStates[i] = 0;
			iconStates[i] = 0;
			cameras[i] = null;
		}
		// Every card is recreated so playImages and statusTexts match the new positions. For
		// example, after removing position 1 of 3, the camera formerly at 2 is rebuilt at 1.
		camListLayout.removeAllViews();
		if(CameraList.size()>0){					
			for (int i = 0; i < CameraList.size(); i++) {                                
				MyCamera mTempCamera = CameraList.get(i);
				DeviceInfo mTempDevice = DeviceList.get(i);						
				View itemView = createItemView(i, mTempCamera, mTempDevice, 0, 0);
				itemViews.put(mTempDevice.UUID, itemView);
				mTempCamera.iState = new CameraStateUpdater(i, itemView, mTempDevice, mTempCamera);
				camListLayout.addView(itemView);
				mTempCamera.iState.getState(0, null);
			}
		}		
		Toast.makeText(NewMultiViewActivity.this, getText(R.string.tips_remove_camera_ok),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the empty-state layout and disables the gallery button when no camera is listed.
	 */
	private void updateEmptyView() {
		Debug_Log.i("NewMultiViewActivity", "CameraList.size() = " + CameraList.size());
		if (CameraList.size() == 0) {
			noDeviceLayout.setVisibility(View.VISIBLE);
			btnMorePhoto.setEnabled(false);
		} else {
			noDeviceLayout.setVisibility(View.GONE);
			btnMorePhoto.setEnabled(true);
		}
	}

	/**
	 * Deletes the stored thumbnail for a UID and, if the delete succeeds, asks the media scanner
	 * to rescan that path so galleries drop it. Errors are ignored.
	 */
	private void removeSnapshot(String uid) {
		Debug_Log.i("NewMultiViewActivity",
				"========= reMoveSnapshot =============");
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Thumbnail/" + uid + "/Snapshot/Snapshot.png");
		if (file.exists()) {
			try {
				if (file.delete()) {
					Uri uri = Uri.parse("file://"+ Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Thumbnail/" + uid+ "/Snapshot/Snapshot.png");
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					getApplicationContext().sendBroadcast(intent);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Inflates one camera card at position index and records its play icon and status text in the
	 * per-position arrays. Callers then attach the card and its CameraStateUpdater.
	 */
	private View createItemView(final int index, MyCamera camera, final DeviceInfo device, int iconState, int connState) {
		final View itemView = inflater.inflate(R.layout.item_cam_list, null);

        ImageView animationView = (ImageView) itemView.findViewById(R.id.animationIV);
        AnimationDrawable anim = (AnimationDrawable) animationView.getBackground();
        anim.start();
        
        LinearLayout ll_notline = (LinearLayout) itemView.findViewById(R.id.rl_notline);
		LinearLayout ll_loading = (LinearLayout) itemView.findViewById(R.id.ll_loading);
		// The shared loading overlay and its text are looked up again on every card creation and
		// hidden each time.
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);
		progressText = (TextView) findViewById(R.id.progress_txt);
		ImageView dev_type = (ImageView) itemView.findViewById(R.id.img_devtype);
		ImageView item_share = (ImageView) itemView.findViewById(R.id.img_dev_share);
		
		// The card is sized to a 16:9 box the width of the screen; for example a width of 1080
		// gives a height of 1080*9/16 = 607 by integer division.
		ll_notline.getLayoutParams().width = screenWidth;
		ll_notline.getLayoutParams().height = screenWidth * 9 / 16;
		ll_notline.setLayoutParams(ll_notline.getLayoutParams());
		ll_loading.setLayoutParams(ll_notline.getLayoutParams());

		ImageView bg_image = (ImageView) itemView.findViewById(R.id.bg_image);
		ImageView item_image = (ImageView) itemView.findViewById(R.id.item_image);
		// Writing at index fixes the card to this position; removeCamera rebuilds all cards when
		// positions shift.
		playImages[index] = (ImageView) itemView.findViewById(R.id.play_img);
		statusTexts[index] = (TextView) itemView.findViewById(R.id.btn_left);
		
		// The initial icon and text come from the caller; all current callers pass 0 and 0, giving
		// the offline icon and the "connecting" text.
		switch (iconState) {
		case 0:
			playImages[index].setImageResource(R.drawable.camera_device_offline);
			break;
		case 1:
			playImages[index].setImageResource(R.drawable.btn_play_n);
			break;
		case 2:
			playImages[index].setImageResource(R.drawable.camera_device_error);
			break;
		case 3:
			playImages[index].setImageResource(R.drawable.camera_device_offline);
			break;
		}

		switch (connState) {
		case 0:
			statusTexts[index].setText(getText(R.string.connstus_connecting).toString());
			break;
		case 1:
			statusTexts[index].setText(getText(R.string.connstus_connected).toString());
			break;
		case 2:
			statusTexts[index].setText(getText(R.string.connstus_wrong_password).toString());
			break;
		case 3:
			statusTexts[index].setText(getText(R.string.connstus_disconnect).toString());
			break;
		}

		item_image.setLayoutParams(ll_notline.getLayoutParams());

		// Unknown device types fall back to the IP camera icon.
		switch (device.Type) {
		case DEVICE_TYEP_IPCAM:
			dev_type.setImageResource(R.drawable.ic_list_ipc);
			break;
		case DEVICE_TYEP_DOORPHONE:
			dev_type.setImageResource(R.drawable.ic_list_bell);
			break;
		case DEVICE_TYEP_DVR:
			dev_type.setImageResource(R.drawable.ic_list_dvr);
			break;
		case DEVICE_TYEP_FISHEYE:
			dev_type.setImageResource(R.drawable.ic_list_fisheye);
			break;
			default:
				dev_type.setImageResource(R.drawable.ic_list_ipc);
				break;
		}

		// The click opens live view only if the touch listener, which runs first, marked the press
		// as a short tap.
		item_image.setOnClickListener(new OnBtnClickListener(camera, device));
		item_image.setOnTouchListener(new OnBtnTouch_Listener(camera, device));
		
		item_share.setOnClickListener(new OnBtnClickListener(camera, device));
		return itemView;
	}
	
	/**
	 * One class serves both the card image and the share icon, switching on the clicked view's id.
	 * The monitor passed to the three-argument constructor is only stored.
	 */
	public class OnBtnClickListener implements View.OnClickListener {
		private MyCamera camera;
		private DeviceInfo device;
		private Monitor monitor;
		public OnBtnClickListener(MyCamera camera, DeviceInfo device) {
			this.camera = camera;
			this.device = device;
		}
		public OnBtnClickListener(MyCamera camera, DeviceInfo device, Monitor monitor) {
			this.camera = camera;
			this.device = device;
			this.monitor = monitor;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.item_image: {
				// touchHandled is true here only after a short tap; the status thread stops before
				// the live screen takes over the connections.
				if (touchHandled) {
					stopStatusThread();
					if(device.Type == DEVICE_TYEP_FISHEYE){
						startFisheyeView(camera, device);
						} else {
							startLiveView(camera, device);
						}
				}
				break;
			}
			// Share shows the camera's UID as a 200x200 QR code in a rounded dialog.
			case R.id.img_dev_share:

				QRCodeWriter qrCodeWriter = new QRCodeWriter();
				try {
					BitMatrix matrix = qrCodeWriter.encode(camera.getUID(), BarcodeFormat.QR_CODE, 200, 200);
					// The previous QR bitmap is recycled before a new one replaces it, so only one
					// is held at a time.
					if(qrBitmap != null && !qrBitmap.isRecycled()){
						qrBitmap.recycle();
						qrBitmap = null;
					}
					qrBitmap = Bitmap.createBitmap(200, 200,  Bitmap.Config.RGB_565);
					// Copies the bit matrix pixel by pixel: set bits black, others white.
					for (int x = 0; x < 200; x++)
					{
					  for (int y = 0; y < 200; y++)
					  {
					    if (matrix.get(x, y))
					    {
					    	qrBitmap.setPixel(x, y, Color.BLACK);
					    } else {
					    	qrBitmap.setPixel(x, y, Color.WHITE);
					    }
					  }
					}
					View contentView = NewMultiViewActivity.this.getLayoutInflater().inflate(R.layout.dialog_corner, null);
		    		ImageView image = (ImageView)contentView.findViewById(R.id.imgView);
		    		image.setImageBitmap(qrBitmap);
		    		DialogCorner dC = new DialogCorner(NewMultiViewActivity.this, contentView, R.style.dialog_corner);
		    		dC.setCanceledOnTouchOutside(true);
		    		dC.show();
				} catch (WriterException e) {
				  e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Turns card presses into either a tap or a long press using messageHandler timing and
	 * touchHandled; it returns false so the card's click listener still runs.
	 */
	public class OnBtnTouch_Listener implements View.OnTouchListener {
		private MyCamera camera;
		private DeviceInfo device;

		public OnBtnTouch_Listener(MyCamera camera, DeviceInfo device) {
			this.camera = camera;
			this.device = device;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// A press records which camera it is on and schedules the removal prompt 660 ms later.
			case MotionEvent.ACTION_DOWN: {
				touchHandled = false;
				selectedUid = camera.getUID();
				selectedUuid = camera.getUUID();
				messageHandler.postDelayed(longPressTask, 660L);
				break;
			}
			// If the long press already fired (touchHandled true), reset it so the click does
			// nothing; otherwise cancel the pending prompt and mark the press as a tap for the
			// click that follows.
			case MotionEvent.ACTION_UP: {
				if (touchHandled) {		
					touchHandled = false;
				} else {
					cancelLongPress();
					touchHandled = true;
				}
				break;
			}
			// A cancelled gesture, such as when the scroll view takes it over, drops any pending
			// long press or refresh.
			case MotionEvent.ACTION_CANCEL: {
				cancelLongPress();
				cancelRefreshTask();
				break;
			}
			}
			return false;
		}
	}
	
	/**
	 * Opens the regular live view screen and expects a REQUEST_CODE_CAMERA_VIEW result.
	 * liveViewRun mutes this list's SDK callbacks until startStatusThread clears it.
	 */
	private void startLiveView(MyCamera camera, DeviceInfo device) {
		if (device!=null) {
			isAutoRunLive = true;
			liveViewRun = true;
			// If the list shows this device as connected (state 1), its Status text is set to
			// "connected" before being passed on.
			for (int i = 0; i < CameraList.size(); i++) {
				if (DeviceList.get(i).UID.equalsIgnoreCase(device.UID)) {
					if (connStates[i] == 1) {
						device.Status = getText(R.string.connstus_connected).toString();
					}
				}
				}
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", device.UID);
			bundle.putString("dev_uuid", device.UUID);
			bundle.putString("dev_nickname", device.NickName);
			bundle.putString("conn_status", device.Status);
			bundle.putString("view_acc", device.View_Account);
			bundle.putString("view_pwd", device.View_Password);
			bundle.putInt("camera_channel", device.ChannelIndex);
			bundle.putString("OriginallyUID", device.UID);
			bundle.putInt("OriginallyChannelIndex", device.ChannelIndex);		
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(NewMultiViewActivity.this, LiveViewActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
		}
	}
	
	/**
	 * Same hand-off as startLiveView but for fisheye devices; isAutoRunLive is set false here and
	 * the status text is passed unchanged.
	 */
	private void startFisheyeView(MyCamera camera, DeviceInfo device) {
		if (device!=null) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", device.UID);
			bundle.putString("dev_uuid", device.UUID);
			bundle.putString("dev_nickname", device.NickName);
			bundle.putString("conn_status", device.Status);
			bundle.putString("view_acc", device.View_Account);
			bundle.putString("view_pwd", device.View_Password);
			bundle.putInt("camera_channel", device.ChannelIndex);	
			bundle.putString("OriginallyUID", device.UID);
			bundle.putInt("OriginallyChannelIndex", device.ChannelIndex);	
			isAutoRunLive = false;
			liveViewRun = true;
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(NewMultiViewActivity.this, FisheyeLiveViewActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);

		}
	}
	
	/**
	 * Builds the left sliding menu and wires its About and Exit buttons to onClick. It needs the
	 * activity's content set first because the menu attaches to the window.
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setFadeDegree(0.35f);

		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
		slidingMenu.setMode(SlidingMenu.LEFT);

		// TOUCHMODE_NONE stops swipes on the content from opening the menu; only the bar button
		// and back key toggle it.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.setMenu(R.layout.slide_menu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		btnAbout = (Button) findViewById(R.id.btnAbout);
		btnExit = (Button) findViewById(R.id.btnExit);

		btnAbout.setOnClickListener(this);
		btnExit.setOnClickListener(this);

	}	
	
	/**
	 * Wires the list screen's views and creates a card for every listed camera. It runs after
	 * setContentView and after btnBar and btnRefresh are found in onCreate.
	 */
	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(new ScrollTouchListener());
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Pull-to-refresh starts disabled and the scroll listener keeps it disabled while moving;
		// refresh runs from the refresh button instead.
		swipeRefreshLayout.setEnabled(false);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		camListLayout = (LinearLayout) findViewById(R.id.cam_list_ll);
		btnBar.setOnClickListener(this);	
		btnRefresh.setOnClickListener(this);
		btnPlus.setOnClickListener(this);
		btnMorePhoto.setOnClickListener(this);
		btnMoreEvent.setOnClickListener(this);

        noDeviceLayout=(RelativeLayout)findViewById(R.id.layout_no_device);
        btnEmpty=(ImageButton)findViewById(R.id.btnEmp);
        btnEmpty.setOnClickListener(this);
        updateEmptyView();
		
		switchSettings=getSharedPreferences("Swich Setting", MODE_PRIVATE);
		wakeupEnabled=switchSettings.getBoolean("wakeup",false);
		// A stored "unavailable" flag switches the static isRunSoft on, read by other screens.
		codecSettings=getSharedPreferences("CodecSettings",MODE_PRIVATE);
		if (codecSettings != null) {
			isRunSoft = codecSettings.getBoolean("unavailable", false);
		}
		
		// Cards are rebuilt from scratch in list order so card position i always matches
		// CameraList and DeviceList index i.
		camListLayout.removeAllViews();
		if(CameraList.size()>0){
			for (int i = 0; i < CameraList.size(); i++) {						
				MyCamera camera = CameraList.get(i);
				DeviceInfo device = DeviceList.get(i);		
				View itemView = createItemView(i, camera, device, 0, 0);
				itemViews.put(device.UUID, itemView);
				camera.iState = new CameraStateUpdater(i, itemView,device, camera);
				camListLayout.addView(itemView);
				camera.iState.getState(0, null);
			}
		}
	}

	/**
	 * Writes data to mkDir + bitName, creating the last directory level and the file if missing.
	 * mkDir must end with a path separator, and errors are only printed.
	 */
	@Override
	public void saveMyBitmap(String mkDir, String bitName, byte[] data) {

		FileOutputStream fos = null;
		try {
			File mDir = new File(mkDir);
			if (!mDir.exists()) {
				mDir.mkdir();
			}
			// Plain string concatenation: mkDir "/a/b/" with bitName "c.png" gives "/a/b/c.png".
			File mFile = new File(mkDir + bitName);
			if (!mFile.exists())
				mFile.createNewFile();
			fos = new FileOutputStream(mFile);
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is flushed and closed in finally so a failed write still releases the
			// file.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Resets touchMode when a touch ends, disables pull-to-refresh while scrolling, and drops a
	 * pending refresh on cancel; it returns false so scrolling still works.
	 */
	private class ScrollTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			int action = e.getAction();
			switch (action) {
				case MotionEvent.ACTION_UP:
					touchMode = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					swipeRefreshLayout.setEnabled(false);
					break;
				case MotionEvent.ACTION_CANCEL:
					cancelRefreshTask();
					touchMode = 0;
					break;
			}
			return false;
		}
	}
	
	
	@Override
	public void onRefresh() {

	}

	/**
	 * Back stops the status thread, then closes the menu if open or sends the task to the
	 * background, so the activity is kept. Other keys go to the default handling, and every key is
	 * ignored while initializing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (!isInitializing) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				stopStatusThread();
				if (!menuLocked) {
					if (slidingMenu.isMenuShowing())
						slidingMenu.toggle();
					else
						moveTaskToBack(false);
				} else {
					// With the menu locked, back only unlocks it.
					toggleMenuLock();
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return handled;
	}

	/**
	 * Routes the toolbar, empty-state, gallery and menu buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_refresh:
            Toast toast = Toast.makeText(NewMultiViewActivity.this,getText(R.string.scan_device), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The LAN search is delayed 200 ms so the "scanning" toast shows first.
            messageHandler.postDelayed(refreshTask, 200L);
            break;

        case R.id.btnEmp:
            stopStatusThread();
            openAddDevice();
            break;

        // The bar button opens or closes the menu unless it is locked.
        case R.id.bar_btn:
            if (!menuLocked) slidingMenu.toggle();
            break;

        case R.id.btn_more_photo:
            Debug_Log.i("NewMultiViewActivity","==== toGallery()111 ====");
            openGallery();
            break;
        case R.id.btn_plus: {
				Debug_Log.i("robin", "btn_plus");
				stopStatusThread();
			openAddDevice();

            break;
        }
			case R.id.btnAbout: {
				slidingMenu.toggle(false);
				startActivity(new Intent(this, AboutActivity.class));
			}
				break;
			
			// Exit tears down all cameras and ends the process.
			case R.id.btnExit:
				exitApp();
				break;
		default:
			break;
		}
	}

	/**
	 * Asks for the device type first; the choice is passed on to openAddDeviceDialog.
	 */
	private void openAddDevice() {
        selectDeviceTypeDialog = new SelectDeviceTypeDialog(this, new SelectDeviceTypeDialog.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(int type) {
                openAddDeviceDialog(type);
            }
        });
        selectDeviceTypeDialog.show();
	}
	
	/**
	 * Refuses at the ten-camera limit. Otherwise it shows Add_Device_Dialog and dismisses it at
	 * once, then opens the LAN search screen with the chosen type for a REQUEST_CODE_CAMERA_ADD
	 * result.
	 */
	private void openAddDeviceDialog(int tmpType) {
        if (CameraList.size() >= CAMERA_MAX_LIMITS) {
            Custom_Ok_Dialog ok_dialog = new Custom_Ok_Dialog(this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
            ok_dialog.setCanceledOnTouchOutside(false);
            ok_dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            ok_dialog.show();
        } else {
        final Dialog dialog = new Add_Device_Dialog(NewMultiViewActivity.this);
        dialog.show();
		
			 deletView(dialog);
			 Intent intent=new Intent();
			 intent.putExtra("dev_tmptype",tmpType);
			 intent.setClass(this, LanSerchActivity.class);
			 startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
		}
		
		}
	
	public void deletView(Dialog dialog) {
		dialog.dismiss();
	}
	
	/**
	 * On API 15 and later it uses the main gallery selector intent in a new task; older versions
	 * use an ACTION_MAIN intent with the gallery category.
	 */
	private void openGallery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY));
	}
	
	/**
	 * Flips menuLocked and enables the bar button only while unlocked.
	 */
	private void toggleMenuLock() {
		if (!menuLocked) {
			menuLocked = true;
			btnBar.setEnabled(false);
		} else {
			menuLocked = false;
			btnBar.setEnabled(true);
		}
	}
	
	/**
	 * Clears notifications with ids 0 and 1.
	 */
	private void cancelNotifications() {
		NotificationManager nManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		nManager.cancel(0);
		nManager.cancel(1);
	}
	
	/**
	 * Static helper for a simple alert with one confirm button; the empty click handler leaves the
	 * dialog's default dismiss as the only effect.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence content, CharSequence confirmText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(confirmText,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	/**
	 * Handles results from the add, live view, edit and login screens; a result from
	 * REQUEST_CODE_XMCALL also relaunches this list screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_XMCALL)
        {
            startActivity(new Intent(this, NewMultiViewActivity.class));
        }
		
		switch (requestCode) {
		    case REQUEST_CODE_CAMERA_ADD:
			    switch (resultCode) {
	                case RESULT_OK:
	                    // A successful add returns the new device's database id, UID, name,
	                    // account, password, channel and type.
	                    Bundle extras = data.getExtras();
	                    if (extras != null) {
	                        long db_id = extras.getLong("db_id");
	                        String uid = extras.getString("dev_uid");
	                        String name = extras.getString("dev_nickname");
	                        String accountId = extras.getString("view_acc");
	                        String accountPw = extras.getString("view_pwd");
	                        int channel = extras.getInt("camera_channel");
	                        int dewarp_type = extras.getInt("dev_type");
	                        Debug_Log.i("NewMultiViewActivity", "==== dev_nickname ==== " + name);
	                        MyCamera camera = new MyCamera(name, uid, accountId, accountPw);
	                        camera.LastAudioMode = 1;
	                        // The new DeviceInfo reuses the camera's UUID so removal by UUID and
	                        // UID finds both entries.
	                        DeviceInfo device = new DeviceInfo(db_id, camera.getUUID(), name, uid, accountId, accountPw, "", 3, channel, null, 0, dewarp_type, 0, 1);
	                        DeviceList.add(device);
	                        // Wi‑Fi details are saved to the "WiFi Setting" preferences only when
	                        // both SSID and password came back.
	                        if (extras.getString("wifi_ssid") != null && extras.getString("wifi_password") != null) {
	                            SharedPreferences mPreferences = getApplicationContext().getSharedPreferences("WiFi Setting", MODE_PRIVATE);
	                            mPreferences.edit().putString("wifi_uid", uid).commit();
	                            mPreferences.edit().putString("wifi_ssid", extras.getString("wifi_ssid")).commit();
	                            mPreferences.edit().putString("wifi_password", extras.getString("wifi_password")).commit();
	                            mPreferences.edit().putInt("wifi_enc", extras.getInt("wifi_enc")).commit();
                           }
                           	// CameraList gets the camera after DeviceList got the device, so both
                           	// grow to the same size and the new card index is size - 1.
                           	CameraList.add(camera);
    						View itemView = createItemView(CameraList.size() - 1, camera, device, 0, 0);
    						camera.iState = new CameraStateUpdater(CameraList.size() - 1,itemView, device, camera);    					
    						camListLayout.addView(itemView);
	                        itemViews.put(device.UUID, itemView);
	                        camera.iState.getState(0, null);
	                        updateEmptyView();
	                        // Registering this listener makes the new camera's session and IO
	                        // control events reach messageHandler; the next reconnection tick
	                        // registers again after unregistering.
	                        camera.registerIOTCListener(this);
						}
						break;
				case RESULT_QR_DUPLICATED:
					Toast.makeText(this, getText(R.string.txt_add_camera_duplicated), Toast.LENGTH_SHORT).show();
					break;
			}
			break;
		case REQUEST_CODE_CAMERA_VIEW:
			if (selectedIndex != -1) {
			}
			break;
		
		case REQUEST_CODE_CAMERA_SELECT_MONITOR:

			break;	
			
		// For an edit result flagged "PWDChange", the matching device and camera are located by
		// UUID and UID; no further change is made to them.
		case REQUEST_CODE_CAMERA_EDIT:
			switch (resultCode) {
			case REQUEST_CODE_CAMERA_EDIT_DATA_OK: {
				Bundle bundle = data.getExtras();
				Boolean needup = bundle.getBoolean("PWDChange");
				if (needup) {
					String uuid = bundle.getString("dev_uuid");
					String uid = bundle.getString("dev_uid");
					DeviceInfo deviceInfo = null;
					Iterator<DeviceInfo> iterator = DeviceList.iterator();
					while (iterator.hasNext()) {
						deviceInfo = iterator.next();
						if (uuid.equalsIgnoreCase(deviceInfo.UUID) && uid.equalsIgnoreCase(deviceInfo.UID)) {
							break;
						}
					}

					MyCamera camera = null;
					Iterator<MyCamera> cameraIterator = CameraList.iterator();
					while (cameraIterator.hasNext()) {
						camera = cameraIterator.next();
						if (uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())) {
							break;
						}
					}
				}
				break;
			}
			}
			break;
			case REQUEST_CODE_CAMERA_EVENT_LIST:
				break;
			case REQUEST_CODE_PUSH_SETTINGS:
				break;	
			// A login result of REQUEST_CODE_LOGIN_QUIT exits the app.
			case REQUEST_CODE_LOGIN:
				switch (resultCode) {
				case REQUEST_CODE_LOGIN_QUIT:
					exitApp();
					break;
				default:
					break;
				}
				break;			
			case REQUEST_CODE_RESET_DEVICE_OK:

				break;			
			default:
				break;
			}
		
	}
	
	/**
	 * Cancels notifications, disconnects and detaches every camera, uninitialises the SDK,
	 * finishes, shows the home screen and ends the process. It runs from the Exit button, a login
	 * quit result and onDestroy.
	 */
	private void exitApp() {
		cancelNotifications();
		for (MyCamera camera : CameraList) {
			camera.disconnect();
			camera.unregisterIOTCListener(this);
		}
		MyCamera.uninit();
		setResult(RESULT_OK);
		finish();
		Debug_Log.i("robin", "==== quit() finish(); ===== run");
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		// Ends the whole process, so nothing after this call runs.
		System.exit(0);
	}
	
	
	   /**
	    * Clears threadRunning and keeps clearing it until the tick thread has exited, which takes
	    * up to one 500 ms sleep, blocking the caller meanwhile. Afterwards statusThread is null so
	    * startStatusThread can start a new one.
	    */
	   private void stopStatusThread() {
			if (statusThread != null) {
				while (statusThread.isAlive()) {
					threadRunning = false;
				}
				statusThread = null;
			}
		}
	   
	   @Override
	protected void onPause() {
		super.onPause();
	}
	   
	/**
	 * A new intent with a non-empty event type opens live view; a missing event type reads as ""
	 * through the default and is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if(bundle!=null) {
			String event_type = bundle.getString("event_type", "");
			Boolean mIsOnNew = false;
			mIsOnNew ="".equalsIgnoreCase(event_type);
			Debug_Log.i("NewMultiViewActivity"," onNewIntent mIsOnNew = "+mIsOnNew +" eventType = "+event_type);
			if(!mIsOnNew){
				openLiveFromIntent(intent);
			}
		}
	}

	/**
	 * The receiver is unregistered first; the status thread is stopped before exitApp disconnects
	 * the cameras.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
		Debug_Log.i("NewMultiViewActivity", "onDestroy----");
		cancelLoadingTimeout();
		stopStatusThread();
		exitApp();
	}

	    /**
	     * On each return to the list, each camera's listener is re-attached and its thumbnail
	     * refreshed, and pending reset and add flows are handled. The status thread is then
	     * restarted unless an add is still pending.
	     */
	    @Override
	protected void onResume() {
		super.onResume();
		for (MyCamera camera : CameraList) {
			camera.SetCameraListener(this);
			// Each camera needs iState set, which happens when its card is created.
			camera.iState.getState(0, null);
		}
		
		// After a device reset in SetWiFiActivity, all states go back to 0 and the cards are
		// repainted at once as offline and connecting.
		if (SetWiFiActivity.resetDevice) {
			SetWiFiActivity.resetDevice = false;

			for (int i = 0; i < CAMERA_MAX_LIMITS; i++) {
				connStates[i] = 0;
				iconStates[i] = 0;
			}
			refreshStatusIcons();
		}
		
		// Counts down the resumes set by loadLanCameras; at 0 the pending add is finished and the
		// router prompt is shown for the camera found by lanUid.
		if (apAddPending && resumeCountdown > 0) {
			resumeCountdown--;
			if (resumeCountdown == 0) {
				apAddPending = false;
				for (int i = 0; i < CameraList.size(); i++) {
					MyCamera camera = CameraList.get(i);
					DeviceInfo device = DeviceList.get(i);
					if (lanUid.equalsIgnoreCase(camera.getUID())) {
						View itemView = inflater.inflate(R.layout.item_cam_list, null);

				        ImageView animationView = (ImageView) itemView.findViewById(R.id.animationIV);
				        AnimationDrawable anim = (AnimationDrawable) animationView.getBackground();
				        anim.start();
				        
				        LinearLayout ll_notline = (LinearLayout) itemView.findViewById(R.id.rl_notline);
						LinearLayout ll_loading = (LinearLayout)  itemView.findViewById(R.id.ll_loading);
						loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
						loadingLayout.setVisibility(View.GONE);
						progressText = (TextView) findViewById(R.id.progress_txt);
						ImageView dev_type = (ImageView) itemView.findViewById(R.id.img_devtype);
						ImageView item_share = (ImageView) itemView.findViewById(R.id.img_dev_share);
						
						ll_notline.getLayoutParams().width = screenWidth;
						ll_notline.getLayoutParams().height = screenWidth * 9 / 16;
						ll_notline.setLayoutParams(ll_notline.getLayoutParams());
						ll_loading.setLayoutParams(ll_notline.getLayoutParams());

						ImageView bg_image = (ImageView) itemView.findViewById(R.id.bg_image);
						ImageView item_image = (ImageView) itemView.findViewById(R.id.item_image);
						ImageView play_img = (ImageView) itemView.findViewById(R.id.play_img);
						play_img.setImageResource(R.drawable.btn_play_n);
						item_image.setLayoutParams(ll_notline.getLayoutParams());
						dev_type.setImageResource(R.drawable.ic_list_ipc);
						// Registers this activity for the prompt's answers, handled by ok() and
						// cancel().
						Custom_OkCancle_Dialog.SetDialogListener(this);
						Custom_OkCancle_Dialog ok_cancel_dialog = new Custom_OkCancle_Dialog(NewMultiViewActivity.this,
								NewMultiViewActivity.this.getText(R.string.txt_connect_router).toString(),
								NewMultiViewActivity.this.getText(R.string.btnYes).toString(),
								NewMultiViewActivity.this.getText(R.string.btnNo).toString());
						ok_cancel_dialog.setCanceledOnTouchOutside(false);
						ok_cancel_dialog.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						ok_cancel_dialog.show();
						isAutoRunLive=false;
						break;
					}
				}
			}
		}
		// While an add is pending, the thread stays stopped so the tick does not reconnect cameras
		// during setup.
		if (!apAddPending) {
            stopStatusThread();
            startStatusThread();
		}
	}

	/**
	 * Does nothing if a thread already runs. Otherwise it clears liveViewRun and resets the tick
	 * cycle and connection texts before the first tick, which then reconnects as needed.
	 */
	private void startStatusThread() {
		if (statusThread == null) {
			liveViewRun = false;
			tickCount = 0;
			needRefresh=false;
			// Only connStates is cleared; iconStates keeps the last known icon.
			for (int i = 0; i < CAMERA_MAX_LIMITS; i++) {
				connStates[i] = 0;
			}
			threadRunning = true;
			statusThread = new Thread(new MyThread());
			statusThread.start();
		}
	}
	
	  
	/**
	 * Repaints every card's icon and status text from iconStates and connStates. A connected card
	 * shows an AP or station text depending on the phone's current Wi‑Fi SSID.
	 */
	private void refreshStatusIcons() {
		String SSID = "";
   
        WifiManager myWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (myWifiManager != null) {
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
            if (myWifiInfo != null) {
                 SSID = myWifiInfo.getSSID();
                // getSSID usually returns the name in quotes, so characters 1 to 7 are taken. For
                // example "\"HDSPCAM_01\"" gives HDSPCAM, while names of 8 or fewer characters,
                // quotes included, give "".
                if (SSID.length() > 8) {
                    SSID = SSID.substring(1, 8);
                } else {
                    SSID = "";
                }
            }
        }
        
        // Indexes playImages and statusTexts by position, so it relies on a card having been
        // created for every listed camera.
        for (int i = 0; i < CameraList.size(); i++) {                     
			switch (iconStates[i]) {
            case 0:
            	playImages[i].setImageResource(R.drawable.camera_device_offline);
                break;
            case 1:
            	playImages[i].setImageResource(R.drawable.btn_play_n);
            	break;
            case 2:
            	playImages[i].setImageResource(R.drawable.camera_device_error);
            	break;
            case 3:
            	playImages[i].setImageResource(R.drawable.camera_device_offline);
            	break;
			}
			switch (connStates[i]) {
            case 0:
            	statusTexts[i].setText(getText(R.string.connstus_connecting).toString());
                break;
            case 1:
            	// Only a 7-character SSID prefix equal to "HDSPCAM" picks the AP text; any other
            	// network, or none, shows the station text.
            	if (SSID.equals("HDSPCAM")) statusTexts[i].setText(getText(R.string.connstus_ap_connected).toString());
            	else statusTexts[i].setText(getText(R.string.connstus_station_connected).toString());
            	break;
            case 2:
            	statusTexts[i].setText(getText(R.string.connstus_wrong_password).toString());
            	break;
            case 3:
            	statusTexts[i].setText(getText(R.string.connstus_disconnect).toString());
            	break;
			}
		}
	}
	
}
