package com.tutk.kalay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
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
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.Logger.Glog;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.dewarp.SkwiGLViewListener;
import com.tutk.module.kidewarp.KIDewarp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings("deprecation")
public class FisheyeLiveViewActivity extends SherlockActivity implements
		CameraListener, IRegisterIOTCListener, MediaCodecListener,
		MonitorClickListener, Custom_OkPW_Dialog.DialogListener,
		IFisheyeSnapshot {

	/********************************************************************************************************
	 * Define
	 ********************************************************************************************************/
	private final int targetWidth = 1280;
	private final int targetHeight = 720;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms. autoStopTask is posted with this delay whenever a stream
	 * start is requested, and again after the user chooses to keep watching, so the prompt comes
	 * back every 30 minutes of viewing.
	 */
	private final int autoStopMs = 30 * 60 * 1000;
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms. iframeTimeoutTask is posted with this delay when a stream
	 * start is requested; the first frame cancels it through initLiveUI, and if no frame comes the
	 * activity exits with a timeout toast.
	 */
	private final long timeoutMs = 20 * 60 * 1000;

	/********************************************************************************************************
	 * Variable
	 ********************************************************************************************************/
	private TextView titleText;
	private TextView recordingTip;
	private TextView recordingTimeText;
	private TextView resolutionText;
	private TextView resolutionInfoText;
	private TextView fpsText;
	private TextView bpsText;
	private TextView onlineNumberText;
	private TextView sidText;
	private TextView cmdText;
	private TextView frameRatioText;
	private TextView frameCountSlashText;
	private TextView connectionModeText;
	private TextView codecText;
	private TextView frameRateText;
	private TextView bitRateText;
	private TextView onlineNumberValueText;
	private TextView sidValueText;
	private TextView cmdValueText;
	private TextView frameCountText;
	private TextView incompleteFrameCountText;

	private Button maxQualityButton;
	private Button midQualityButton;
	private Button minQualityButton;
	private Button connectionStatusButton;

	private ImageButton soundButton;
	private ImageButton speakerButton;
	private ImageButton recordButton;
	private ImageButton snapshotButton;
	private ImageButton qvgaButton;
	private ImageButton fullScreenButton;
	private ImageButton dewarpButton;
	private ImageButton eventListButton;
	private ImageButton fullScreenHardButton;
	private ImageButton settingsButton;

	private ImageView firstImage;
	private ImageView itemBgImage;
	private ImageView playImage;

	private LinearLayout qualityLayout;
	private LinearLayout recordingLayout;
	private LinearLayout cameraInfoLayout;

	private ProgressBar progressBar;
	private ProgressBar recordingProgress;

	private RelativeLayout loadingLayout;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar;
	private RelativeLayout softMonitorLayout;
	private RelativeLayout hardMonitorLayout;
	private RelativeLayout onlineLayout;

	/**
	 * Holds one of the localized connstus_* strings, not a code, and every branch compares it with
	 * getText(...).toString(), so it must be set from those same resources. It starts from the
	 * caller's conn_status extra, and an empty value makes applyBundle connect.
	 */
	private String connStatus = "";
	/**
	 * Empty for a normal open. "2000" turns on listening and talking for a doorphone; for any
	 * other device, and for any other non-empty value, it forces a reconnect in applyBundle.
	 */
	private String eventType = "";
	private String deviceUid;
	private String deviceUuid;
	private String viewPassword = "";
	/**
	 * The value the change-password form checks its old-password field against; it is set to the
	 * device's current view password right before the change-password prompt is shown.
	 */
	private String pendingOldPassword = "";
	/**
	 * The new password sent with the change command, kept until the SETPASSWORD response arrives:
	 * on success it becomes device.View_Password and is stored, on failure it falls back to
	 * pendingOldPassword.
	 */
	private String pendingNewPassword = "";
	private String pendingValue = "";
	/**
	 * Shared target path. A snapshot click sets it to a .png under /Snapshot and a recording start
	 * sets it to the recording's name with mp4 replaced by png; saveBitmapFile and
	 * OnSnapshotComplete read whatever was set last.
	 */
	private String snapshotPath = null;
	/**
	 * Most recent frame, kept so exitLiveView can save it as the device thumbnail; it is null
	 * until the first frame arrives, and then no thumbnail is written.
	 */
	private Bitmap lastFrame;
	/**
	 * Video size taken from the latest frame. Both stay 0 until the first frame, which makes
	 * btnChangeQuality do nothing; saveBitmapFile scales to this size.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * -1 means not known yet, and the layout builders then skip recoloring the quality buttons.
	 * The buttons set 1, 3 or 5, and the GETSTREAMCTRL response (803) overwrites it with the
	 * device's value.
	 */
	private int videoQuality = -1;
	/**
	 * AV channel used for every camera call on this screen, taken from the camera_channel extra;
	 * the record and snapshot folders name it as CH plus channel + 1.
	 */
	private int channel = 0;
	private int cameraChannel = -1;
	private int monitorIndex = -1;
	private int frameRate = 0;
	private int onlineNumber = 0;
	/**
	 * Last frame count reported by receiveFrameInfo; the difference to the next report becomes
	 * recvFps.
	 */
	private int frameCount = 0;
	private int incompleteFrameCount = 0;
	private long bitRate = 0;
	private int recvFps = 0;
	/**
	 * The MyCamera from InitCamActivity.CameraList whose UID and UUID match the extras; it stays
	 * null when none matches, and several paths check for that before touching it.
	 */
	private MyCamera camera = null;
	private DeviceInfo device = null;
	private Context context;
	private ThreadPoolProxy threadPool;
	private RecordingTimer recordingTimer;

	/**
	 * Raised by a snapshot click and consumed by the next frame in receiveFrameData, so the saved
	 * image is the first frame after the click; if no frame follows, nothing is saved.
	 */
	private boolean snapshotPending = false;
	private boolean paused = false;
	/**
	 * Starts true so onPause cleans up normally; applyBundle sets it false while the storage
	 * permission request is in flight.
	 */
	private boolean storagePermitted = true;
	private boolean progressShowing = false;
	private boolean audioListening = false;
	private boolean talking = false;
	/**
	 * Set as soon as a recording start is submitted, before the pool thread knows whether
	 * startRecording succeeded; stopRecordingUi acts only while it is true and clears it.
	 */
	private boolean recording = false;
	private boolean qvgaMode = false;
	private boolean resumed = false;
	private boolean active = false;
	/**
	 * True from the first frame until deInitLiveUI clears it. It lets initLiveUI run once per
	 * stream and lets hideProgress hide the spinner only while the stream is live.
	 */
	private boolean liveUiReady = false;
	private boolean forceReconnect = false;
	private boolean passwordChangeRequested = false;
	/**
	 * Whether the landscape top and bottom bars are shown; each landscape build starts with them
	 * hidden, and a tap on the video toggles them.
	 */
	private boolean barsVisible = false;
	/**
	 * Marks that startSpeaking was already issued for the current talk session, so the layout
	 * builders call startSpeaking only when talking is set and this is not.
	 */
	private boolean speakerStarted = false;
	/**
	 * Set by startListeningWithUI and cleared by the first successful listen result (message 96);
	 * a result that arrives while it is clear is ignored.
	 */
	private boolean listenPending = false;

	/**
	 * The layout currently built. Only PORTRAIT and LANDSCAPE_COL_MAJOR are ever assigned, and
	 * every non-portrait value picks the landscape drawables.
	 */
	private ViewOrientation viewOrientation = ViewOrientation.PORTRAIT;

	private DewarpView dewarpView = null;

	/**
	 * Tap handler given to the dewarp view in landscape only. Each tap flips barsVisible and
	 * slides both bars in or out, then closes the quality panel and leaves QVGA mode whichever way
	 * the bars went; the bottom bar becomes INVISIBLE, so it keeps its layout space.
	 */
	private SkwiGLViewListener dewarpListener = new SkwiGLViewListener() {

		@Override
		public void OnClick() {
			if (barsVisible) {
				barsVisible = false;

				if (bottomBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							FisheyeLiveViewActivity.this, R.anim.bottombar_slide_hide);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.INVISIBLE);
				}

				if (topBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							FisheyeLiveViewActivity.this, R.anim.topbar_slide_hide);
					topBar.startAnimation(animation);
					topBar.setVisibility(View.GONE);
				}
			} else {
				barsVisible = true;

				if (bottomBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							FisheyeLiveViewActivity.this, R.anim.bottombar_slide_show);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.VISIBLE);
				}

				if (topBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							FisheyeLiveViewActivity.this, R.anim.topbar_slide_show);
					topBar.startAnimation(animation);
					topBar.setVisibility(View.VISIBLE);
				}
			}

			qualityLayout.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			qvgaMode = false;
		}
	};

	/**
	 * Created during construction on the main thread, so its messages run there. The pool thread
	 * sends it a message once startRecording succeeds, and it then shows the recording layout and
	 * starts a new RecordingTimer; the message content is not read.
	 */
	private Handler recordingHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			recordingProgress.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
			recordingTimer = new RecordingTimer();
			recordingTimer.start();
		}
	};

	/**
	 * Click handler for the landscape layout. Its cases mirror portraitClickListener's and differ
	 * in the landscape drawables and in the QVGA case, which also hides both bars before opening
	 * the quality panel.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Renames the device. An empty name shows a tip; a name equal to the current one
			// ignoring case changes nothing, so a change in letter case alone is not saved; any
			// other name updates the title, the DeviceInfo and its database row.
			case R.id.tvTitle:
				if (device != null) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(
									FisheyeLiveViewActivity.this,
									R.style.HoloAlertDialog)).create();

					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = alertDialog.getLayoutInflater();
					View dialogView = inflater.inflate(R.layout.modify_dev_name,
							null);
					alertDialog.setView(dialogView);
					TextView text = (TextView) dialogView
							.findViewById(R.id.txt_titiletip);
					text.setText(getText(R.string.txtName));
					final EditText edtName = (EditText) dialogView
							.findViewById(R.id.edtText);
					Button btn_ok = (Button) dialogView.findViewById(R.id.btnOK);
					Button btn_cancel = (Button) dialogView
							.findViewById(R.id.btnCancel);
					btn_ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String name = edtName.getText().toString();
							if (name.length() == 0) {
								Custom_Ok_Dialog dlg = new Custom_Ok_Dialog(
										FisheyeLiveViewActivity.this, getText(
												R.string.tips_all_field_can_not_empty)
												.toString(), getText(
												R.string.ok).toString());
								dlg.setCanceledOnTouchOutside(false);
								dlg.getWindow().setWindowAnimations(
										R.style.setting_dailog_animstyle);
								dlg.show();
								if (!edtName.isFocused()) {
									edtName.requestFocus();
									dlg.dismiss();
								}

							} else {
								if (!name.equalsIgnoreCase(device.NickName)) {
									titleText.setText(name);
									device.NickName = name;
									DatabaseManager dm = new DatabaseManager(
											FisheyeLiveViewActivity.this);

									dm.updateDeviceInfoByDBID(device.DBID,
											device.UID, device.NickName, "",
											"",
											device.View_Account,
											device.View_Password,
											device.EventNotification,
											device.ChannelIndex);
								}
								alertDialog.dismiss();
							}
						}
					});
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();
				}
				break;
			case R.id.btn_FullScreen:
			case R.id.btn_FullScreen_Hard:
				runOnUiThread(new Runnable() {
					public void run() {
						// Only requests landscape; the layout itself is rebuilt later by
						// onConfigurationChanged when the new configuration arrives.
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				});
				break;
			case R.id.btn_DewarpMode:
				toggleDewarpMode();
				break;
			// The three quality buttons send 1, 3 and 5. The button colors change only when the
			// device answers with the SETSTREAMCTRL response (801), which recolors from
			// videoQuality as set here.
			case R.id.btnMAX:
				videoQuality = 1;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btnMID:
				videoQuality = 3;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btnMIN:
				videoQuality = 5;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btn_sound:
				resetRecordingControls();
				// For IPCAM and FISHEYE devices listening and talking are kept apart: stopping
				// listening also stops talking, and starting to listen stops talking first.
				// Listening starts through startListeningWithUI, so the sound button stays
				// disabled until the listen result or its 5-second timeout.
				if (audioListening) {
					camera.stopListening(channel);
					audioListening = false;
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						camera.stopSpeaking(channel);
						talking = false;
					}

					soundButton
							.setBackgroundResource(R.drawable.btn_land_sound_switch);
				} else {
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						talking = false;
						camera.stopSpeaking(channel);
						speakerButton
								.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					}
					audioListening = true;
					startListeningWithUI(camera, channel, audioListening);
				}
				break;
			case R.id.btn_speaker:
				resetRecordingControls();
				// The speaker button is disabled here. On the start path only the
				// START_CHANNEL_RET message (97) enables it again and decides whether talking
				// stays set; without the permission that Util.isHasPermission checks, a toast is
				// shown and the button is enabled at once.
				speakerButton.setEnabled(false);
				if (talking) {
					recordingProgress.setVisibility(View.GONE);
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						audioListening = false;
						camera.stopListening(channel);
					}
					talking = false;
					speakerStarted = false;
					camera.stopSpeaking(channel);
					speakerButton
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					speakerButton.setEnabled(true);
				} else {
					if (Util.isHasPermission(context)) {
						recordingProgress.setVisibility(View.VISIBLE);
						if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
							audioListening = false;
							// Starting to talk stops listening together with its pending no-audio
							// timer and enables the sound button again, which startListeningWithUI
							// had disabled.
							camera.stopListening(channel);
							cancelListenTimer();
							soundButton.setEnabled(true);
							soundButton
									.setBackgroundResource(R.drawable.btn_land_sound_switch);
						}

						talking = true;
						speakerStarted = true;
						// Any talk session already open on the channel is stopped before the new
						// start is requested.
						camera.stopSpeaking(channel);
						camera.startSpeaking(channel);
					} else {
						Toast.makeText(FisheyeLiveViewActivity.this,
								getText(R.string.txt_permission),
								Toast.LENGTH_SHORT).show();
						speakerButton.setEnabled(true);
					}
				}
				break;
			case R.id.button_recording:
				resetRecordingControls();
				if (recording) {
					stopRecordingUi();
				} else {
					// More than 300 MB of free space is required. availableStorageMb returns -1
					// below API 18, so on those versions recording is always refused with the size
					// toast.
					if (availableStorageMb() > 300) {
						recordingProgress.setVisibility(View.VISIBLE);
						{
							// only H.264 (78) and H.265 (80) streams can be recorded
							if (camera.getVideoCodecId(channel) != 78
									&& camera
											.getVideoCodecId(channel) != 80) {
								recordingProgress.setVisibility(View.GONE);
								Toast.makeText(context,
										R.string.recording_tips_format,
										Toast.LENGTH_SHORT).show();
								break;
							}
							snapshotButton.setEnabled(false);
							qvgaButton.setEnabled(false);
							// recording is set before the start is submitted, so a second click
							// while the start is still pending goes to stopRecordingUi.
							recording = true;
							camera.startListening(channel, audioListening);

							recordButton
									.setBackgroundResource(R.drawable.btn_lv_record_stop);
							/** Start Recording */
							File dir = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + "/Record/");
							File myDeviceDir = new File(dir.getAbsolutePath()
									+ File.separator + deviceUid);
							File myDeviceCHDir = new File(
									myDeviceDir.getAbsolutePath()
											+ File.separator + "CH"
											+ (channel + 1));

							// Files go to <external storage>/Record/<uid>/CH<channel + 1>/, for
							// example CH1 for channel 0. Each level gets its own mkdir call
							// because mkdir creates only the last directory of a path.
							if (!dir.exists()) {
								try {
									dir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							if (!myDeviceDir.exists()) {
								try {
									myDeviceDir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							if (!myDeviceCHDir.exists()) {
								try {
									myDeviceCHDir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							final String recFileName = newVideoName();
							final String recFilePath = myDeviceCHDir
									.getAbsolutePath()
									+ File.separator
									+ recFileName;
							// The png path beside the video is kept in snapshotPath; a name ending
							// in .mp4 becomes the same name ending in .png.
							snapshotPath = myDeviceCHDir.getAbsolutePath()
									+ File.separator
									+ recFileName.replace("mp4", "png");
							// startRecording runs on the thread pool, off the main thread. Only
							// when it returns true is the listener cleared, the thumbnail path set
							// and recordingHandler told to show the timer. A false return resets
							// the controls through stopRecordingUi.
							threadPool.submit(new Runnable() {
								public void run() {
									if (camera != null) {
										if (camera.startRecording(recFilePath,
												true)) {
											camera.SetCameraListener(null);
											camera.setThumbnailPath(
													recFilePath, context);
											recordingHandler
													.sendEmptyMessage(0);
										} else {
											runOnUiThread(new Runnable() {
												public void run() {
													stopRecordingUi();
												}
											});
										}
									}
								}
							});
						}
					} else
						Toast.makeText(context, R.string.recording_tips_size,
								Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.button_snapshot:
				resetRecordingControls();
				// A snapshot click only builds the path and raises snapshotPending; the next frame
				// in receiveFrameData is what getSnapshot saves. Without a mounted external
				// storage the click does nothing.
				if (isSdCardMounted()) {
					File dir = new File(Environment
							.getExternalStorageDirectory()
							.getAbsolutePath() + "/Snapshot/");
					File myDeviceDir = new File(dir.getAbsolutePath()
							+ File.separator + deviceUid);
					File myDeviceCHDir = new File(
							myDeviceDir.getAbsolutePath() + File.separator
									+ "CH" + (channel + 1));

					if (!dir.exists()) {
						try {
							dir.mkdir();
						} catch (SecurityException ex) {
						}
					}
					if (!myDeviceDir.exists()) {
						try {
							myDeviceDir.mkdir();
						} catch (SecurityException ex) {
						}
					}
					if (!myDeviceCHDir.exists()) {
						try {
							myDeviceCHDir.mkdir();
						} catch (SecurityException ex) {
						}
					}

					// Photo names have one-second resolution, so two snapshots taken in the same
					// second share a path, and saveBitmapFile replaces the first file with the
					// second.
					snapshotPath = myDeviceCHDir.getAbsolutePath()
							+ File.separator + newPhotoName();

					snapshotPending = true;
				}
				break;
			case R.id.button_QVGA:
				// A first click opens the quality panel and qvgaHideTask closes it 2000 ms later,
				// unless a second click closes it sooner; cancelQvgaTimer removes any earlier
				// pending hide so only one is queued.
				if (qvgaMode) {
					resetRecordingControls();
					qvgaButton
							.setBackgroundResource(R.drawable.btn_land_qvga_switch);
					qvgaMode = false;
					cancelQvgaTimer();
				} else {
					barsVisible = false;

					if (bottomBar != null) {
						Animation animation = AnimationUtils.loadAnimation(
								FisheyeLiveViewActivity.this,
								R.anim.bottombar_slide_hide);
						bottomBar.startAnimation(animation);
						bottomBar.setVisibility(View.INVISIBLE);
					}

					if (topBar != null) {
						Animation animation = AnimationUtils.loadAnimation(
								FisheyeLiveViewActivity.this,
								R.anim.topbar_slide_hide);
						topBar.startAnimation(animation);
						topBar.setVisibility(View.GONE);
					}

					resetRecordingControls();
					showQualityPanel();
					qvgaButton
							.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaMode = true;
					cancelQvgaTimer();
					uiHandler.postDelayed(qvgaHideTask, 2000);
				}
				break;
			}
		}
	};

	/**
	 * Click handler for the portrait layout, including the settings button in the action bar and
	 * the online overlay, which starts or retries the stream.
	 */
	private View.OnClickListener portraitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Opens EditDeviceActivity with request code 2; onActivityResult closes this screen
			// too when it returns result 1.
			case R.id.bar_right_imgBtn:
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
				intent.setClass(FisheyeLiveViewActivity.this,
						EditDeviceActivity.class);
				startActivityForResult(intent, 2);
				break;
			// The action depends on connStatus: connecting does nothing, wrong password asks for a
			// password and reconnects, connected starts the stream, and any other state
			// disconnects and reconnects.
			case R.id.rl_online:
				if (connectionStatusButton != null) {
					if (getText(R.string.connstus_connecting).toString().equals(
							connStatus)
							|| getText(R.string.connstus_wrong_password)
									.toString().equals(connStatus)) {
						if (getText(R.string.connstus_connecting).toString()
								.equals(connStatus)) {
						} else if (getText(R.string.connstus_wrong_password)
								.toString().equals(connStatus)) {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									new ContextThemeWrapper(
											FisheyeLiveViewActivity.this,
											R.style.HoloAlertDialog)).create();

							alertDialog
									.setIcon(android.R.drawable.ic_menu_more);
							LayoutInflater inflater = alertDialog
									.getLayoutInflater();
							View dialogView = inflater.inflate(
									R.layout.modify_dev_password, null);
							alertDialog.setView(dialogView);
							TextView text = (TextView) dialogView
									.findViewById(R.id.txt_titiletip);
							text.setText(getText(R.string.txt_input_password));
							final EditText edtName = (EditText) dialogView
									.findViewById(R.id.edtText);
							Button btn_ok = (Button) dialogView
									.findViewById(R.id.btnOK);
							Button btn_cancel = (Button) dialogView
									.findViewById(R.id.btnCancel);
							btn_ok.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									String password = edtName.getText()
											.toString();
									device.View_Password = password;
									DatabaseManager databaseManager = new DatabaseManager(
											FisheyeLiveViewActivity.this);
									databaseManager.updateDeviceInfoByDBID(
											device.DBID, device.UID,
											device.NickName, "",
											"",
											device.View_Account,
											device.View_Password,
											device.EventNotification,
											device.ChannelIndex);

									// The typed password is saved to the DeviceInfo and the
									// database first, so the channel start issued on CONNECTED
									// uses it.
									camera.disconnect();
									camera.connect(device.UID);
									alertDialog.dismiss();
								}
							});
							btn_cancel
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											alertDialog.dismiss();
										}
									});
							alertDialog.show();

						}
					} else if (getText(R.string.connstus_connected).toString()
							.equals(connStatus)) {

						// The 30-minute prompt and the 20-minute first-frame timeout are both
						// armed again before the start; initLiveUI cancels the timeout when a
						// frame arrives.
						cancelAutoStop();
						uiHandler.postDelayed(autoStopTask, autoStopMs);
						cancelIframeTimer();
						uiHandler.postDelayed(iframeTimeoutTask, timeoutMs);
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								// The stream starts only for a password accepted by
								// Util.isMuxCharNum with 6 to 20 characters; any other password
								// brings up the change-password dialog, which asks for the same.
								if (Util.isMuxCharNum(device.View_Password)
										&& device.View_Password.length() >= 6
										&& device.View_Password.length() <= 20) {
									progressBar
											.setVisibility(android.view.View.VISIBLE);
									onlineLayout.setVisibility(View.VISIBLE);
									playImage.setVisibility(View.GONE);
									if (NewMultiViewActivity.isRunSoft) {
										camera.startShow(channel, true,
												NewMultiViewActivity.isRunSoft,
												false);
									} else {
										camera.startShow(channel, true,
												NewMultiViewActivity.isRunSoft,
												false);
									}
								} else {
									// This activity is registered as the Custom_OkPW_Dialog
									// listener, and its clickyes method builds the change-password
									// form that checks the old password against
									// pendingOldPassword.
									pendingOldPassword = device.View_Password;
									Custom_OkPW_Dialog.registDialogListener(FisheyeLiveViewActivity.this);
									Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(FisheyeLiveViewActivity.this,
													getText(R.string.txt_modify_camera_password).toString(),
													getText(R.string.ok).toString(), 1);
									dlgCustomOk.setCanceledOnTouchOutside(false);
									dlgCustomOk.getWindow().setWindowAnimations(
											R.style.setting_dailog_animstyle);
									dlgCustomOk.show();
								}
							}
						}, 0);
					} else {

						// Any other state disconnects at once, then on the next handler turn
						// disconnects again and connects to deviceUid.
						if (camera != null) {
							camera.disconnect();
							uiHandler.postDelayed(new Runnable() {
								public void run() {
									camera.disconnect();
									camera.connect(deviceUid);
								}
							}, 0);
						}
					}
				}
				break;
			case R.id.btnMAX:
				videoQuality = 1;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btnMID:
				videoQuality = 3;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btnMIN:
				videoQuality = 5;
				btnChangeQuality(videoQuality);
				resetRecordingControls();
				break;
			case R.id.btn_sound:
				resetRecordingControls();
				if (audioListening) {
					camera.stopListening(channel);
					audioListening = false;
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						camera.stopSpeaking(channel);
						talking = false;
					}
					soundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				} else {
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						talking = false;
						camera.stopSpeaking(channel);
						speakerButton
								.setBackgroundResource(R.drawable.btn_call_on_switch);
					}
					audioListening = true;
					startListeningWithUI(camera, channel, audioListening);
				}
				break;
			case R.id.btn_speaker:
				resetRecordingControls();
				speakerButton.setEnabled(false);
				if (talking) {
					recordingProgress.setVisibility(View.GONE);
					if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
						audioListening = false;
						camera.stopListening(channel);
					}

					talking = false;
					speakerStarted = false;
					camera.stopSpeaking(channel);
					speakerButton
							.setBackgroundResource(R.drawable.btn_call_on_switch);
					speakerButton.setEnabled(true);
				} else {
					if (Util.isHasPermission(context)) {
						recordingProgress.setVisibility(View.VISIBLE);
						if (device.Type == InitCamActivity.DEVICE_TYEP_IPCAM || device.Type == InitCamActivity.DEVICE_TYEP_FISHEYE) {
							audioListening = false;
							camera.stopListening(channel);
							cancelListenTimer();
							soundButton.setEnabled(true);
							soundButton
									.setBackgroundResource(R.drawable.btn_tb_sound_switch);
						}
						talking = true;
						speakerStarted = true;
						camera.stopSpeaking(channel);
						camera.startSpeaking(channel);
					} else {
						Toast.makeText(FisheyeLiveViewActivity.this,
								getText(R.string.txt_permission),
								Toast.LENGTH_SHORT).show();
						speakerButton.setEnabled(true);
					}
				}
				break;
			case R.id.button_recording:
				resetRecordingControls();
				if (recording) {
					stopRecordingUi();
				} else {
					if (availableStorageMb() > 300) {
						recordingProgress.setVisibility(View.VISIBLE);
						{
							// only H.264 (78) and H.265 (80) streams can be recorded
							if (camera.getVideoCodecId(channel) != 78
									&& camera
											.getVideoCodecId(channel) != 80) {
								recordingProgress.setVisibility(View.GONE);
								Toast.makeText(context,
										R.string.recording_tips_format,
										Toast.LENGTH_SHORT).show();
								break;
							}

							snapshotButton.setEnabled(false);
							qvgaButton.setEnabled(false);
							recording = true;
							camera.startListening(channel, audioListening);

							recordButton
									.setBackgroundResource(R.drawable.btn_lv_record_stop);
							/** Start Recording */
							File dir = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + "/Record/");
							File myDeviceDir = new File(dir.getAbsolutePath()
									+ File.separator + deviceUid);
							File myDeviceCHDir = new File(
									myDeviceDir.getAbsolutePath()
											+ File.separator + "CH"
											+ (channel + 1));

							if (!dir.exists()) {
								try {
									dir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							if (!myDeviceDir.exists()) {
								try {
									myDeviceDir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							if (!myDeviceCHDir.exists()) {
								try {
									myDeviceCHDir.mkdir();
								} catch (SecurityException ex) {
								}
							}

							final String recFileName = newVideoName();
							final String recFilePath = myDeviceCHDir
									.getAbsolutePath()
									+ File.separator
									+ recFileName;
							
							snapshotPath = myDeviceCHDir
									.getAbsolutePath()
									+ File.separator
									+ recFileName.replace("mp4", "png");

							threadPool.submit(new Runnable() {
								public void run() {
									if (camera != null) {
										if (camera.startRecording(recFilePath,
												true)) {
											camera.SetCameraListener(null);
											camera.setThumbnailPath(
													recFilePath, context);
											recordingHandler
													.sendEmptyMessage(0);
										} else {
											runOnUiThread(new Runnable() {
												public void run() {
													stopRecordingUi();
												}
											});
										}
									}
								}
							});
						}
					} else
						Toast.makeText(context, R.string.recording_tips_size,
								Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.button_snapshot:
				resetRecordingControls();
				if (isSdCardMounted()) {
					File dir = new File(Environment
							.getExternalStorageDirectory()
							.getAbsolutePath() + "/Snapshot/");
					File myDeviceDir = new File(dir.getAbsolutePath()
							+ File.separator + deviceUid);
					File myDeviceCHDir = new File(
							myDeviceDir.getAbsolutePath() + File.separator
									+ "CH" + (channel + 1));

					if (!dir.exists()) {
						try {
							dir.mkdir();
						} catch (SecurityException ex) {
						}
					}
					if (!myDeviceDir.exists()) {
						try {
							myDeviceDir.mkdir();
						} catch (SecurityException ex) {
						}
					}
					if (!myDeviceCHDir.exists()) {
						try {
							myDeviceCHDir.mkdir();
						} catch (SecurityException ex) {
						}
					}

					snapshotPath = myDeviceCHDir.getAbsolutePath()
							+ File.separator + newPhotoName();

					snapshotPending = true;
				}
				break;
			case R.id.button_QVGA:
				if (qvgaMode) {
					resetRecordingControls();
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaMode = false;
					cancelQvgaTimer();
				} else {
					resetRecordingControls();
					showQualityPanel();
					qvgaButton
							.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaMode = true;
					cancelQvgaTimer();
					uiHandler.postDelayed(qvgaHideTask, 2000);
				}
				break;
			case R.id.btn_DewarpMode:
				toggleDewarpMode();
				break;
			case R.id.btn_FullScreen_Hard:
			case R.id.btn_FullScreen:
				runOnUiThread(new Runnable() {
					public void run() {
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				});
				break;
			case R.id.bar_text:
				if (device != null) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(
									FisheyeLiveViewActivity.this,
									R.style.HoloAlertDialog)).create();

					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = alertDialog.getLayoutInflater();
					View dialogView = inflater.inflate(R.layout.modify_dev_name,
							null);
					alertDialog.setView(dialogView);
					TextView text = (TextView) dialogView
							.findViewById(R.id.txt_titiletip);
					text.setText(getText(R.string.txtName));
					final EditText edtName = (EditText) dialogView
							.findViewById(R.id.edtText);
					Button btn_ok = (Button) dialogView.findViewById(R.id.btnOK);
					Button btn_cancel = (Button) dialogView
							.findViewById(R.id.btnCancel);
					btn_ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String name = edtName.getText().toString();
							if (name.length() == 0) {
								Custom_Ok_Dialog dlg = new Custom_Ok_Dialog(
										FisheyeLiveViewActivity.this, getText(
												R.string.tips_all_field_can_not_empty)
												.toString(), getText(
												R.string.ok).toString());
								dlg.setCanceledOnTouchOutside(false);
								dlg.getWindow().setWindowAnimations(
										R.style.setting_dailog_animstyle);
								dlg.show();
								if (!edtName.isFocused()) {
									edtName.requestFocus();
									dlg.dismiss();
								}
							} else {
								if (!name.equalsIgnoreCase(device.NickName)) {
									titleText.setText(name);
									device.NickName = name;
									DatabaseManager dm = new DatabaseManager(
											FisheyeLiveViewActivity.this);

									dm.updateDeviceInfoByDBID(device.DBID,
											device.UID, device.NickName, "",
											"",
											device.View_Account,
											device.View_Password,
											device.EventNotification,
											device.ChannelIndex);
								}
								alertDialog.dismiss();
							}
						}
					});
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}
				break;
			// Opens EventListActivity with request code 3. It always passes channel 0 and the
			// current connStatus text, while the settings case passes device.Status.
			case R.id.btn_eventlist:
				Bundle bundleObject = new Bundle();
				bundleObject.putString("dev_uid", device.UID);
				bundleObject.putString("dev_uuid", device.UUID);
				bundleObject.putString("dev_nickname", device.NickName);
				bundleObject.putString("conn_status", connStatus);
				bundleObject.putString("view_acc", device.View_Account);
				bundleObject.putString("view_pwd", device.View_Password);
				bundleObject.putInt("camera_channel", 0);
				Intent eventintent = new Intent();
				eventintent.putExtras(bundleObject);
				eventintent.setClass(FisheyeLiveViewActivity.this,
						EventListActivity.class);
				startActivityForResult(eventintent, 3);
				break;
			}
		}
	};

	/**
	 * Asks the media scanner to index the file at snapshotPath as an image; when the scan reports
	 * back, message 98 shows the snapshot tip. The path is read when this is called, so a later
	 * click that sets a new path changes what gets scanned.
	 */
	public void OnSnapshotComplete() {
		MediaScannerConnection.scanFile(this,
				new String[] { snapshotPath.toString() },
				new String[] { "image/*" },
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Debug_Log.i("ExternalStorage", "Scanned " + path + ":");
						Debug_Log.i("ExternalStorage", "-> uri=" + uri);
						Message msg = uiHandler.obtainMessage();
						msg.what = 98;
						uiHandler.sendMessage(msg);
					}
				});

	}

	/**
	 * Validation runs in a fixed order: empty fields, then old password against
	 * pendingOldPassword, then new against confirmation, then old equal to new, then length 6 to
	 * 20 plus Util.isMuxCharNum, as the stream start asks. The new password must match its
	 * confirmation exactly; the other comparisons ignore case, so "Abc123" and "abc123" count as
	 * the same. A type of -10 does nothing.
	 */
	public void clickyes(int type) {

		if (type != -10) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== clickyes ====");

			// Cleared so that a SETPASSWORD response arriving before this form is submitted only
			// closes the overlay; it is set again only when the command is actually sent.
			passwordChangeRequested = false;
			final AlertDialog alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.HoloAlertDialog))
					.create();

			alertDialog.setIcon(android.R.drawable.ic_menu_more);
			LayoutInflater inflater = alertDialog.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.modify_security_code,
					null);
			alertDialog.setView(dialogView);
			alertDialog.setCanceledOnTouchOutside(false);

			final EditText edtOldPassword = (EditText) dialogView
					.findViewById(R.id.edtOldPassword);
			final EditText edtNewPassword = (EditText) dialogView
					.findViewById(R.id.edtNewPassword);
			final EditText edtConfirmPassword = (EditText) dialogView
					.findViewById(R.id.edtConfirmPassword);
			Button btnOK = (Button) dialogView.findViewById(R.id.btnOK);
			Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);

			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The loading overlay and a 20000 ms timeout start before validation. Each
					// rejected branch cancels both, while a sent command leaves them for the
					// SETPASSWORD response or passwordTimeoutTask.
					loadingLayout.setVisibility(View.VISIBLE);
					cancelPasswordTimer();
					uiHandler.postDelayed(passwordTimeoutTask, 20000);
					String oldPassword = edtOldPassword.getText().toString();
					String newPassword = edtNewPassword.getText().toString();
					String confirmPassword = edtConfirmPassword.getText()
							.toString();

					Debug_Log.i("FisheyeLiveViewActivity",
							"==== CheckPw easy password ====");
					if ((oldPassword.length() == 0)
							|| (newPassword.length() == 0)
							|| (confirmPassword.length() == 0)) {
						cancelPasswordTimer();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(
								FisheyeLiveViewActivity.this, getText(
										R.string.tips_all_field_can_not_empty)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					} else if (!oldPassword
							.equalsIgnoreCase(pendingOldPassword)) {
						cancelPasswordTimer();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(
								FisheyeLiveViewActivity.this,
								getText(R.string.tips_old_password_is_wrong)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					} else if (!newPassword.equals(confirmPassword)) {
						cancelPasswordTimer();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(
								FisheyeLiveViewActivity.this,
								getText(
										R.string.tips_new_passwords_do_not_match)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					} else if (oldPassword.equalsIgnoreCase(confirmPassword)) {
						cancelPasswordTimer();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(
								FisheyeLiveViewActivity.this,
								getText(
										R.string.tips_old_password_is_sametonewpwd)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					} else if ((newPassword.length() < 6)
							|| (newPassword.length() > 20)
							|| !Util.isMuxCharNum(newPassword)) {
						cancelPasswordTimer();
						loadingLayout.setVisibility(View.GONE);
						alertDialog.dismiss();
						Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(
								FisheyeLiveViewActivity.this, getText(
										R.string.txt_Change_Password)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					} else {
						// With no camera nothing is sent and passwordChangeRequested stays false.
						if (camera != null) {
							camera.commandSetPasswordWithOld(oldPassword,
									newPassword);
							pendingNewPassword = newPassword;
							passwordChangeRequested = true;
							Debug_Log
									.i("FisheyeLiveViewActivity",
											"==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
						}
						alertDialog.dismiss();
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel closes the whole activity, not just the form.
					finish();
					alertDialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}

	/**
	 * With onKeyBack true the frame becomes the per-device thumbnail, and message 100 pauses the
	 * dewarp view. Otherwise it is saved to snapshotPath, and message 98 shows the tip only if the
	 * save succeeded. A null bitmap is ignored.
	 */
	public void getSnapshot(Bitmap bitmap, boolean onKeyBack) {
		Log.e("FisheyeLiveViewActivity", "--test 1--isOnKeyBack = " +  onKeyBack + " ,   bitmap==null:" + (bitmap==null));
		if (bitmap != null) {

			if (onKeyBack == true) {
				saveSnapshotThumbnail(bitmap);
				uiHandler.sendEmptyMessage(100);
			} else {
				if (saveBitmapFile(snapshotPath, bitmap)) {
					uiHandler.sendEmptyMessage(98);
				} 
			}
		}
	}

	/**
	 * Scales the bitmap to videoWidth × videoHeight and writes it as JPEG to path, replacing any
	 * file there. Both the scaled and the given bitmap are recycled in every outcome, so callers
	 * must hand over a bitmap they no longer need; receiveFrameData passes a copy, so the
	 * displayed frame survives. Returns false only on an IOException.
	 */
	private boolean saveBitmapFile(String path, Bitmap bitmap) {

		boolean ret = true;
		int src_width = bitmap.getWidth();
		int src_height = bitmap.getHeight();

		// For a frame copy the sizes match and both factors are 1.0; a 640-wide bitmap with
		// videoWidth 1280 would be doubled in width.
		float scaleWidth = ((float) videoWidth) / src_width;
		float scaleHeight = ((float) videoHeight) / src_height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, src_width, src_height,
				matrix, true);
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		try (FileOutputStream out = new FileOutputStream(f)) {
			// Example: a 1280×720 ARGB_8888 bitmap has 3,686,400 bytes. 3,686,400 × q/100 stays
			// above 1,200,000 down to q = 35 (1,290,240) and falls to 1,105,920 at q = 30, so the
			// file is written at quality 30. The loop never goes below 10.
			int quality = 100;
			// lower the JPEG quality until the estimated size is at most 1.2 MB
			while (scaledBitmap.getByteCount() * (quality / 100f) > (int) (1.2 * 1000000)
					&& quality != 10) {
				quality -= 5;
			}

			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();

		} catch (IOException e) {
			Log.e("FisheyeLiveViewActivity", e.toString());
			ret = false;
		} finally {
			if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return ret;
	}

	/**
	 * Writes the frame to <external storage>/Thumbnail/<camera UID>/Snapshot/Snapshot.png, the
	 * file setLiveBgUI later loads as the connected-state preview. Unlike saveBitmapFile it does
	 * not recycle the bitmap, and it only logs failures.
	 */
	private void saveSnapshotThumbnail(Bitmap bitmap) {
		if (bitmap != null) {
			// 创建Thumbnail文件夹及其子文件夹
			File thum_dir = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Thumbnail/");
			File thum_myDeviceDir = new File(thum_dir.getAbsolutePath()
					+ File.separator + camera.getUID());
			File thum_myDeviceSnapshotDir = new File(
					thum_myDeviceDir.getAbsolutePath() + File.separator
							+ "Snapshot");
			if (!thum_dir.exists()) {
				try {
					thum_dir.mkdir();
				} catch (SecurityException ex) {
				}
			}
			if (!thum_myDeviceDir.exists()) {
				try {
					thum_myDeviceDir.mkdir();
				} catch (SecurityException ex) {
				}
			}

			if (!thum_myDeviceSnapshotDir.exists()) {
				try {
					thum_myDeviceSnapshotDir.mkdir();
				} catch (SecurityException ex) {
				}
			}

			// The old file is deleted first, so the append-mode stream below starts from an empty
			// file and the file holds only this image. PNG is lossless, so the quality value 50
			// has no effect.
			String filePath = thum_myDeviceSnapshotDir.getAbsoluteFile()
					+ File.separator + "Snapshot.png";
			File file = new File(filePath);
			if (file.exists())
				file.delete();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(filePath, true);

				bitmap.compress(Bitmap.CompressFormat.PNG, 50, fOut);
				fOut.flush();
				fOut.close();

				Glog.I("FisheyeLiveViewActivity", "saveImage suceess, path = "
						+ filePath);

			} catch (Exception e1) {
				Glog.E("FisheyeLiveViewActivity", "saveImage Exception = "
						+ e1.getMessage());
			} finally {
				if (fOut != null) {
					try {
						fOut.flush();
						fOut.close();
						fOut = null;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}

	}

	/********************************************************************************************************
	 * onCreate/OnNewIntent
	 ********************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// isRunSoft is set to true; every startShow on this screen passes that value, and
		// Unavailable acts only while it is false.
		super.onCreate(savedInstanceState);

		Debug_Log.i("FisheyeLiveViewActivity", "==== onCreate run ====");

		NewMultiViewActivity.isRunSoft = true;

		// applyBundle also builds the portrait layout, so the views exist when onCreate returns.
		applyBundle(getIntent().getExtras());

		// The pool runs the startRecording and stopRecording calls; clicks that use it can arrive
		// only after onCreate returns, and onDestroy shuts it down.
		threadPool = new ThreadPoolProxy(2, 3, 1000 * 10);
	}

	/**
	 * Used by onCreate and again for an event intent. It keeps the screen on and full-screen,
	 * reads the extras, finds the MyCamera and DeviceInfo whose UID and UUID both match ignoring
	 * case, sets up the connection and rebuilds the portrait layout. A matching DeviceInfo is
	 * required, because device is read right after the search.
	 */
	private void applyBundle(Bundle bundle) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		context = FisheyeLiveViewActivity.this;
		active = true;

		deviceUid = bundle.getString("dev_uid");
		deviceUuid = bundle.getString("dev_uuid");
		viewPassword = bundle.getString("view_pwd");
		connStatus = bundle.getString("conn_status");
		channel = bundle.getInt("camera_channel");
		cameraChannel = bundle.getInt("camera_channel");
		monitorIndex = bundle.getInt("MonitorIndex");
		eventType = bundle.getString("event_type", "");
		Debug_Log.i("FisheyeLiveViewActivity", "eventType = " + eventType);

		// The first camera matching both UID and UUID is taken, marked as in live view and
		// registered for this activity's callbacks.
		for (MyCamera cam : InitCamActivity.CameraList) {
			if (deviceUid.equalsIgnoreCase(cam.getUID())
					&& deviceUuid.equalsIgnoreCase(cam.getUUID())) {
				camera = cam;
				camera.bIsInLive = true;
				camera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo dev : NewMultiViewActivity.DeviceList) {
			if (deviceUid.equalsIgnoreCase(dev.UID)
					&& deviceUuid.equalsIgnoreCase(dev.UUID)) {
				device = dev;
				break;
			}
		}

		// The device's DebugMode sets the global Debug_Log flag, which also chooses between the
		// short resolution line and the full info panel in message 99.
		if (device.DebugMode == 1) {
			Debug_Log.isDebug = true;
		} else {
			Debug_Log.isDebug = false;
		}

		// A doorphone opened with event "2000" starts with listening and talking on, which the
		// layout builders and onResume act on. Any other event forces a reconnect and cancels the
		// first-frame timer.
		if (eventType.equalsIgnoreCase("2000")) {
			if (device.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
				audioListening = true;
				talking = true;
			} else {
				cancelIframeTimer();
				forceReconnect = true;
			}
		} else if (eventType.equalsIgnoreCase("")) {
			forceReconnect = false;
		} else {
			cancelIframeTimer();
			forceReconnect = true;
		}

		if (camera != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== myCamera != null ====");
			if (device.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
				camera.startAcousticEchoCanceler();
			}

			camera.registerIOTCListener(this);
			camera.removeAllCmd(channel);
			// Connects when the session is down, when an event forced it, or when the caller
			// passed an empty status.
			if (camera.isSessionConnected() == false || forceReconnect == true
					|| "".equals(connStatus)) {
				Debug_Log
						.i("FisheyeLiveViewActivity",
								"==== ! myCamera.isSessionConnected() ====");
				camera.connect(deviceUid);
			}

			// Runs whether or not a connect was started, so the camera's audio input codec matches
			// the stored format right away.
			syncAudioFormat();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				// When called from onCreate, which runs on the UI thread, runOnUiThread runs this
				// at once, so the layout is built before the permission request below.
				setupPortraitLayout(NewMultiViewActivity.isRunSoft);
			}
		});
		// storagePermitted stays false while the permission request is pending, and onPause skips
		// all of its cleanup in that state, which is the pause the request's own dialog brings.
		storagePermitted = requestStoragePermission(FisheyeLiveViewActivity.this);
	}

	/**
	 * Returns true at once below Android M; otherwise true only when WRITE_EXTERNAL_STORAGE is
	 * already granted. A false result means a request with code 100 is now pending.
	 */
	private boolean requestStoragePermission(Activity activity) {
		// 获取存储权限
		boolean isAllGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAllGranted = getPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			Log.e("FisheyeLiveViewActivity", "[getStoragePermissions]-申请存储权限："
					+ isAllGranted);
		}
		return isAllGranted;
	}

	/**
	 * Requests the permission when it is missing and returns false, or returns true when it is
	 * already granted. The context must be an Activity because of the cast, and requestId comes
	 * back as requestCode in onRequestPermissionsResult.
	 */
	public static boolean getPermission(Context context, String permission,
			int requestId) {
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context,
					new String[] { permission }, requestId);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result array, as from an interrupted request, leaves storagePermitted as it
		// was. Any answer ends the request, so a denial lets onPause clean up again.
		if (grantResults.length > 0) {
			switch (requestCode) {
			case 100:
				storagePermitted = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pushes the stored device.AudioFormat to the camera's audio input codec for this channel when
	 * the two differ. It is called at connect time, on CONNECTED and after message 811 has updated
	 * the stored value.
	 */
	private void syncAudioFormat() {
		if (device.AudioFormat != camera.getAudioInputCodecId(channel)) {
			Debug_Log.i(
					"FisheyeLiveViewActivity",
					"==== initAudioFormat ====  myCamera.getAudioInputCodecId = "
							+ camera.getAudioInputCodecId(channel)
							+ " AudioFormat = " + device.AudioFormat);
			camera.setAudioInputCodecId(channel, device.AudioFormat);
		}
	}

	/**
	 * Only an intent with a non-empty event_type applies its extras again; a plain intent leaves
	 * the current session and layout as they are.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		eventType = extras.getString("event_type", "");
		boolean noEvent = eventType.equalsIgnoreCase("");
		Debug_Log.i("FisheyeLiveViewActivity", " onNewIntent mIsOnNew = "
				+ noEvent + " eventType = " + eventType);
		if (extras != null && !noEvent) {
			handleNewIntent(intent);
		}
	}

	/**
	 * Runs applyBundle with the new extras, which reconnects when the event type forces it and
	 * rebuilds the portrait layout.
	 */
	private void handleNewIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		Debug_Log.i("devTPNS", "eventToLive");

		if (bundle != null) {
			applyBundle(bundle);
		}
	}

	/**
	 * Writes raw bytes to dir + name joined without a separator, so dir must end with one. An
	 * existing file is overwritten, only the last directory level is created, and errors are
	 * printed, not returned.
	 */
	public void saveMyBitmap(String dir, String name, byte[] data) {

		FileOutputStream fos = null;

		try {

			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			File myCaptureFile = new File(dir + name);
			if (!myCaptureFile.exists()) {
				myCaptureFile.createNewFile();
			}
			fos = new FileOutputStream(myCaptureFile);
			fos.write(data);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
					fos = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}

	}

	/********************************************************************************************************
	 * Custom UI Relative
	 ********************************************************************************************************/

	public void initLiveUI() {
		// Runs once per stream, on the first frame. liveUiReady is set before hideProgress because
		// hideProgress hides the spinner only while it is true. It cancels the 20-minute
		// first-frame timeout, enables the controls on the UI thread and asks for the audio output
		// format of channel 0 and the QVGA setting of the device's channel.
		if (!liveUiReady) {
			liveUiReady = true;
			NewMultiViewActivity.isAutoRunLive = false;
			cancelIframeTimer();
			hideProgress();
			runOnUiThread(new Runnable() {
				public void run() {
					onlineLayout.setVisibility(View.GONE);
					recordButton.setEnabled(true);
					soundButton.setEnabled(true);
					speakerButton.setEnabled(true);
					snapshotButton.setEnabled(true);
					qvgaButton.setEnabled(true);
					eventListButton.setEnabled(true);
					settingsButton.setEnabled(true);
				}
			});
			camera.commandGetAudioOutFormatWithChannel(0);
			camera.commandGetQVGAWithChannel(device.ChannelIndex);
		}
	}

	/**
	 * Puts the screen back into its not-live state on the UI thread. It resets the button
	 * drawables for the current orientation, ends any recording through stopRecordingUi while
	 * recording is still true, disables the controls, clears the listen, talk, record and QVGA
	 * flags and shows the online overlay. It runs on each connection loss and on resume, so the
	 * next first frame runs initLiveUI again.
	 */
	public void deInitLiveUI() {
		Debug_Log.i("FisheyeLiveViewActivity", "==== deinitLiveUI ====");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (liveUiReady) {
					NewMultiViewActivity.isAutoRunLive = false;
					liveUiReady = false;
				}
				hideProgress();
				recordingProgress.setVisibility(View.GONE);
				if (viewOrientation != ViewOrientation.PORTRAIT) {
					soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					speakerButton
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					snapshotButton
							.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
				} else {
					soundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);
					speakerButton
							.setBackgroundResource(R.drawable.btn_call_on_switch);
					snapshotButton
							.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
				}
				stopRecordingUi();
				recordButton.setEnabled(false);
				soundButton.setEnabled(false);
				speakerButton.setEnabled(false);
				snapshotButton.setEnabled(false);
				qvgaButton.setEnabled(false);
				fullScreenHardButton.setEnabled(false);
				eventListButton.setEnabled(false);
				settingsButton.setEnabled(false);
				audioListening = false;
				talking = false;
				recording = false;
				qvgaMode = false;
				speakerStarted = false;
				onlineLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sets up the overlay for a connection status. Connecting shows the spinner; connected shows
	 * the play icon over the saved thumbnail when it decodes; wrong password and every other
	 * status show an icon over the plain background. A null status changes nothing.
	 */
	public void setLiveBgUI(String connStatus) {
		Debug_Log.i("FisheyeLiveViewActivity", "==== setLiveBgUI ====");
		if ((connStatus != null)) {
			if (getText(R.string.connstus_connecting).toString().equals(
					connStatus)) {
				progressBar.setVisibility(android.view.View.VISIBLE);
				onlineLayout.setVisibility(View.VISIBLE);
				playImage.setVisibility(View.GONE);
			} else if (getText(R.string.connstus_connected).toString().equals(
					connStatus)) {
				eventListButton.setEnabled(true);
				settingsButton.setEnabled(true);
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(android.view.View.GONE);
				playImage.setImageResource(R.drawable.btn_play);
				playImage.setVisibility(View.VISIBLE);
				// This is the path saveSnapshotThumbnail writes when the screen is left, so the
				// preview is the last frame of the previous visit; isGetSnapshot records whether
				// it loaded.
				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Thumbnail/"
						+ device.UID
						+ "/" + "Snapshot" + "/" + "Snapshot.png");

				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file
							.getAbsolutePath());
					if (bitmap != null) {
						device.isGetSnapshot = true;
						firstImage.setImageBitmap(bitmap);
						firstImage.setVisibility(android.view.View.VISIBLE);
						itemBgImage.setVisibility(android.view.View.GONE);
						Debug_Log
								.i("FisheyeLiveViewActivity",
										"==== imageView.setImageBitmap(bitmap); ====");
					} else {
						device.isGetSnapshot = false;
						firstImage.setVisibility(android.view.View.GONE);
						itemBgImage.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					device.isGetSnapshot = false;
					firstImage.setVisibility(android.view.View.GONE);
					itemBgImage.setVisibility(android.view.View.VISIBLE);
				}
				file = null;
			} else if (getText(R.string.connstus_wrong_password).toString()
					.equals(connStatus)) {
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(android.view.View.GONE);
				firstImage.setVisibility(android.view.View.GONE);
				itemBgImage.setVisibility(android.view.View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_unknow);
				playImage.setVisibility(View.VISIBLE);
			} else {
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(android.view.View.GONE);
				firstImage.setVisibility(android.view.View.GONE);
				itemBgImage.setVisibility(android.view.View.VISIBLE);
				playImage.setImageResource(R.drawable.btn_add_device_refresh);
				playImage.setVisibility(View.VISIBLE);
			}
		}
	}

	/********************************************************************************************************
	 * IOCTRL
	 ********************************************************************************************************/
	public void receiveFrameData(Camera camera, int sessionChannel,
			Bitmap bmp, boolean isKeyFrame) {
		// Frames are dropped until onResume has run, and whenever they belong to another camera or
		// channel. The snapshot gets a copy because saveBitmapFile recycles what it receives,
		// while bmp itself goes to the dewarp view and stays in lastFrame.
		if (resumed == false || this.camera != camera || sessionChannel != channel) {
			return;
		}
		initLiveUI();
		videoWidth = bmp.getWidth();
		videoHeight = bmp.getHeight();
		lastFrame = bmp;
		if (snapshotPending) {
			snapshotPending = false;
			getSnapshot(bmp.copy(bmp.getConfig(), false), false);
		}
		dewarpView.setBitmap(bmp);
	}

	/**
	 * Only logs; frames from this path are neither drawn nor used for snapshots here.
	 */
	public void receiveFrameDataForMediaCodec(Camera camera,
			int sessionChannel, byte[] buf, int sizeLen, int widthHeightRate,
			byte[] sps, boolean isKeyFrame, int index) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== receiveFrameDataForMediaCodec ==== mVideoWidth = "
						+ videoWidth);
	}

	/**
	 * Stores the statistics and posts message 99 to refresh the info labels. recvFps is the
	 * frame-count difference from the previous report, for example 300 then 315 gives 15; the
	 * first report is measured from 0.
	 */
	public void receiveFrameInfo(Camera camera, int avChannel, long bitrate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		if (this.camera == camera && avChannel == channel) {
			recvFps = frameCount - this.frameCount;
			this.frameRate = frameRate;
			this.bitRate = bitrate;
			this.onlineNumber = onlineNm;
			this.frameCount = frameCount;
			this.incompleteFrameCount = incompleteFrameCount;

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = 99;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
			Debug_Log.i("FisheyeLiveViewActivity",
					"==== receiveFrameInfo ==== mVideoWidth = " + videoWidth
							+ " mVideoHeight = " + videoHeight + " frameRate = "
							+ frameRate + " mVideoBPS = " + bitRate
							+ " mRecvFPS = " + recvFps);
		}
	}

	/**
	 * The session state code becomes the message "what" as it is. States 1 to 8 therefore share
	 * one number space with the fixed codes 95 to 100 and with the IOCTRL types in
	 * receiveIOCtrlData. A new code must not reuse any of those values.
	 */
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== receiveSessionInfo ==== stat = " + resultCode);
		if (this.camera == camera) {
			// The bundle carries no avChannel, so handleMessage reads 0 for it, and the CONNECTED
			// branch compares that 0 with channel.
			Bundle bundle = new Bundle();
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Like receiveSessionInfo, but limited to this channel and carrying avChannel, which the
	 * CONNECTED branch must match.
	 */
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== receiveChannelInfo ==== chanel = " + avChannel);
		if (camera == this.camera && avChannel == channel) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Every IOCTRL from this camera calls hideProgress and is forwarded with its payload under
	 * "data"; the IOCTRL type becomes the message code.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

		if (this.camera == camera) {
			hideProgress();

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = uiHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Forwards the talk-channel start result as message 97 with the return value under "ret";
	 * handleMessage treats any negative value as a failure and -99 as a format failure.
	 */
	public void retStartChannel(Camera camera, int avChannel, int ret) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== retStartChannel ==== ret = " + ret);

		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("ret", ret);
			Message msg = uiHandler.obtainMessage();
			msg.what = 97;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Forwards the listen start result as message 96; handleMessage reads a missing value as
	 * false.
	 */
	public void retStartListen(Camera camera, int avChannel, Boolean starRet) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== retStartListen ==== ret = " + starRet);

		if (this.camera == camera) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("listenRet", starRet);
			Message msg = uiHandler.obtainMessage();
			msg.what = 96;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * The three debug callbacks drop their arguments and post message 95, which redraws the SID
	 * and command values from the camera's debug fields when debugging is on.
	 */
	public void debugSessionInfo(Camera camera, int resultCode) {
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size,
			byte[] data) {
		if (this.camera == camera) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Acts only when isRunSoft is false. It sets isAutoRunLive, arms the 30-minute prompt again,
	 * stops the show and after 1000 ms starts it again and rebuilds the layout for the current
	 * orientation; the portrait rebuild then hides the online overlay.
	 */
	public void Unavailable() {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== Unavailable() return ==== type = "
						+ NewMultiViewActivity.isRunSoft);
		if (!NewMultiViewActivity.isRunSoft) {
			NewMultiViewActivity.isAutoRunLive = true;
			cancelAutoStop();
			uiHandler.postDelayed(autoStopTask, autoStopMs);
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (camera != null) {
							camera.stopShow(channel);
							uiHandler.postDelayed(new Runnable() {
								public void run() {
									camera.startShow(channel, true,
											NewMultiViewActivity.isRunSoft, false);
									setupPortraitLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (camera != null) {
							camera.stopShow(channel);
							uiHandler.postDelayed(new Runnable() {
								public void run() {
									camera.startShow(channel, true,
											NewMultiViewActivity.isRunSoft, false);
									setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			}
		}
	}

	public void monitorIsReady() {
		hideProgress();
	}

	public void zoomSurface(float scale) {
	}

	/**
	 * A tap reported through MonitorClickListener: in landscape it toggles the bars just as
	 * dewarpListener does, and in portrait nothing happens.
	 */
	public void OnClick() {
		if (viewOrientation != ViewOrientation.PORTRAIT) {
			if (barsVisible) {
				barsVisible = false;

				if (bottomBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							this, R.anim.bottombar_slide_hide);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.INVISIBLE);
				}

				if (topBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							this, R.anim.topbar_slide_hide);
					topBar.startAnimation(animation);
					topBar.setVisibility(View.GONE);
				}
			} else {
				barsVisible = true;

				if (bottomBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							this, R.anim.bottombar_slide_show);
					bottomBar.startAnimation(animation);
					bottomBar.setVisibility(View.VISIBLE);
				}

				if (topBar != null) {
					Animation animation = AnimationUtils.loadAnimation(
							this, R.anim.topbar_slide_show);
					topBar.startAnimation(animation);
					topBar.setVisibility(View.VISIBLE);
				}
			}

			qualityLayout.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			qvgaMode = false;
		}
	}

	/********************************************************************************************************
	 * 捕抓IOCTRL回來的訊息，判斷並處理指令
	 ********************************************************************************************************/

	private Handler uiHandler = new Handler() {
		// Handles every camera event on the handler's thread. Bundle values are read with
		// defaults, giving avChannel 0, data null, ret -1 and listenRet false when the sender did
		// not set them, so each case may only rely on keys its sender provides.
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int avChannel = bundle.getInt("avChannel");
			byte[] IOData = bundle.getByteArray("data");
			int starChannelRet = bundle.getInt("ret", -1);
			Boolean starListenRet = bundle.getBoolean("listenRet", false);
			St_SInfo sInfo = new St_SInfo();

			switch (msg.what) {
			case Camera.CONNECTION_STATE_CONNECTING:
				Debug_Log.i("FisheyeLiveViewActivity",
						"==== CONNECTION_STATE_CONNECTING run ==== ");
				// The live UI is torn down first; if the session and the channel are both still
				// connected, the status text stays as it was.
				deInitLiveUI();
				if (camera.isSessionConnected()
						&& camera.isChannelConnected(channel)) {
					break;
				}
				connStatus = getText(R.string.connstus_connecting).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connStatus);
					connectionStatusButton
							.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connStatus);
				break;

			case Camera.CONNECTION_STATE_CONNECTED:
				Debug_Log.i("FisheyeLiveViewActivity",
						"==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = "
								+ NewMultiViewActivity.isAutoRunLive);
				// A session message reads avChannel as 0, so for channel 0 this check passes
				// whenever the channel is already connected.
				if (camera.isSessionConnected() && avChannel == channel
						&& camera.isChannelConnected(channel)) {
					syncAudioFormat();
					connStatus = getText(R.string.connstus_connected).toString();
					if (connectionStatusButton != null) {
						connectionStatusButton.setText(connStatus);
						connectionStatusButton
								.setBackgroundResource(R.drawable.btn_corners_online);
					}
					// With isAutoRunLive the stream starts without a tap: the timers are armed and
					// startShow runs when Util.isMuxCharNum accepts the password, without the
					// 6-to-20 length check of the overlay tap. Otherwise the overlay is redrawn
					// and waits for a tap.
					if (NewMultiViewActivity.isAutoRunLive) {
						NewMultiViewActivity.isAutoRunLive = false;
						onlineLayout.setVisibility(View.GONE);
						cancelAutoStop();
						uiHandler.postDelayed(autoStopTask, autoStopMs);
						cancelIframeTimer();
						uiHandler.postDelayed(iframeTimeoutTask, timeoutMs);
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								if (Util.isMuxCharNum(device.View_Password)) {
									if (NewMultiViewActivity.isRunSoft) {
										camera.startShow(channel, true,
												NewMultiViewActivity.isRunSoft,
												false);
									} else {
										camera.startShow(channel, true,
												NewMultiViewActivity.isRunSoft,
												false);
									}
								} else {
									pendingOldPassword = device.View_Password;
									Custom_OkPW_Dialog.registDialogListener(FisheyeLiveViewActivity.this);
									Custom_OkPW_Dialog dlgCustomOk = new Custom_OkPW_Dialog(FisheyeLiveViewActivity.this,
											getText(R.string.txt_modify_camera_password).toString(),
											getText(R.string.ok).toString(), 1);
									dlgCustomOk.setCanceledOnTouchOutside(false);
									dlgCustomOk.getWindow().setWindowAnimations(
											R.style.setting_dailog_animstyle);
									dlgCustomOk.show();
								}
							}
						}, 0);
						break;
					}
					setLiveBgUI(connStatus);
					break;
				}
				// The session is up but the channel is not: the channel is started with the stored
				// view account and password.
				if (camera.isSessionConnected()) {
					camera.start(0, device.View_Account, device.View_Password);
				}
				break;

			// All four states are shown as disconnected.
			case Camera.CONNECTION_STATE_DISCONNECTED:
			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
			case Camera.CONNECTION_STATE_TIMEOUT:
			case Camera.CONNECTION_STATE_CONNECT_FAILED:
				deInitLiveUI();
				connStatus = getText(R.string.connstus_disconnect).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connStatus);
					connectionStatusButton
							.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connStatus);
				break;

			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				deInitLiveUI();
				connStatus = getText(R.string.connstus_wrong_password).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connStatus);
					connectionStatusButton
							.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connStatus);
				break;

			case 100: // thumbnail saved on leaving
				if (dewarpView != null) {
					dewarpView.onPause();
				}
				break;

			case 95: // connection debug info
				if (Debug_Log.isDebug) {
					if (sidValueText != null)
						sidValueText.setText("" + camera.debugSID + ","
								+ camera.debugavIndex + "  ");
					if (cmdValueText != null)
						cmdValueText.setText("" + camera.debugavIOType + ","
								+ camera.debugavIOret + "  ");
				}
				break;

			case 96: // START_LISTEN_RET
				Debug_Log.i("FisheyeLiveViewActivity",
						"==== START_LISTEN_RET run ==== starListenRet = "
								+ starListenRet);
				// Ignored unless a listen was requested through startListeningWithUI; a success
				// cancels the 5-second no-audio timer and shows the active sound drawable.
				if (listenPending && starListenRet == true) {
					listenPending = false;
					recordingProgress.setVisibility(View.GONE);
					soundButton.setEnabled(true);
					cancelListenTimer();
					if (viewOrientation == ViewOrientation.PORTRAIT) {
						soundButton
								.setBackgroundResource(R.drawable.btn_tb_sound_h);
					} else {
						soundButton
								.setBackgroundResource(R.drawable.btn_lv_sound_s_h);
					}
					audioListening = true;
				}
				break;

			case 97: // START_CHANNEL_RET
				Debug_Log.i("FisheyeLiveViewActivity",
						"==== START_CHANNEL_RET run ==== starChannelRet = "
								+ starChannelRet);
				recordingProgress.setVisibility(View.GONE);
				speakerButton.setEnabled(true);
				// -99 shows the format tip and any other negative value the channel-creation tip;
				// either tip hides after 2000 ms.
				if (starChannelRet < 0) {
					talking = false;
					if (viewOrientation == ViewOrientation.PORTRAIT) {
						speakerButton
								.setBackgroundResource(R.drawable.btn_call_on_switch);
					} else {
						speakerButton
								.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					}
					if (starChannelRet == -99)
						recordingTip.setText(getText(R.string.recording_tips_format));
					else
						recordingTip.setText(getText(R.string.tips_failed_create_channel));
					recordingTip.setVisibility(View.VISIBLE);
					cancelHideTip();
					uiHandler.postDelayed(hideTipTask, 2000);
				} else {
					if (viewOrientation == ViewOrientation.PORTRAIT) {
						speakerButton
								.setBackgroundResource(R.drawable.btn_lv_talking_h);
					} else {
						speakerButton
								.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
					}
					// speakerStarted is set, so a layout rebuild does not start the running
					// channel again.
					speakerStarted = true;
					talking = true;
				}
				break;

			case 98: // snapshot saved
				recordingTip.setText(getText(R.string.tips_snapshot_ok));
				recordingTip.setVisibility(View.VISIBLE);
				cancelHideTip();
				uiHandler.postDelayed(hideTipTask, 2000);
				break;

			case 99: // frame info
				Debug_Log
						.i("FisheyeLiveViewActivity",
								"\n==== txtResolution : "
										+ videoWidth
										+ "x"
										+ videoHeight
										+ "\n==== AudioInputCodecId audioformat : "
										+ String.format(
												"AIN : 0x%02X",
												camera.getAudioInputCodecId(channel))
										+ "\n==== AudioOutputCodecId "
										+ String.format(
												"AOUT : 0x%02X",
												camera.getAudioOutputCodecId(channel))
										+ "\n==== VideoCodecId run ==== "
										+ String.format(
												"VOUT : 0x%02X",
												camera.getVideoCodecId(channel)));

				// Without debug mode only the resolution line shows. With it the session is
				// checked into sInfo and the full panel shows resolution, frame rate, bit rate,
				// counts and connection mode.
				if (Debug_Log.isDebug == false) {
					resolutionInfoText.setVisibility(View.VISIBLE);
					cameraInfoLayout.setVisibility(View.GONE);

					if (liveUiReady == true && resolutionInfoText != null) {
						resolutionInfoText.setText("" + videoWidth + "x"
								+ videoHeight + "   ");
					}
				} else {
					IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
					resolutionInfoText.setVisibility(View.GONE);
					cameraInfoLayout.setVisibility(View.VISIBLE);

					if (liveUiReady == true && resolutionText != null)
						resolutionText.setText("" + videoWidth + "x"
								+ videoHeight + "  ");
					if (frameRateText != null)
						frameRateText.setText("" + frameRate + "  ");
					if (bitRateText != null)
						bitRateText.setText("" + bitRate + "Kbps");

					if (onlineNumberValueText != null)
						onlineNumberValueText.setText(""
								+ onlineNumber + "  ");
					if (sidValueText != null)
						sidValueText.setText("" + camera.debugSID + ","
								+ camera.debugavIndex + "  ");

					if (cmdValueText != null)
						cmdValueText.setText("" + camera.debugavIOType
								+ "," + camera.debugavIOret + "  ");
					if (frameCountText != null)
						frameCountText.setText("" + frameCount + "  ");

					if (incompleteFrameCountText != null)
						incompleteFrameCountText.setText(""
								+ incompleteFrameCount + "  ");

					if (connectionModeText != null)
						connectionModeText.setText(""
								+ (connectionModeName(camera != null ? sInfo.Mode
										: -1)) + " C: "
								+ IOTCAPIs.IOTC_Get_Nat_Type() + ", D: "
								+ sInfo.NatType + ",R"
								+ camera.getbResend() + "   ");
					if (codecText != null) {
						codecText.setText((NewMultiViewActivity.isRunSoft ? " SW"
								: " HW"));
					}
				}
				break;

			case 801: // IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP
				byte[] streamCtrlResult = new byte[4];
				// The result is the first four payload bytes read as a little-endian int; 0
				// recolors the buttons from videoQuality, which the click set before sending.
				System.arraycopy(IOData, 0, streamCtrlResult, 0, 4);
				int streamCtrlRet = Packet.byteArrayToInt_Little(streamCtrlResult);
				Debug_Log.i("FisheyeLiveViewActivity",
						" IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + streamCtrlRet);
				if (streamCtrlRet == 0) {
					updateQualityColors(videoQuality);
				}
				break;

			case 803: // IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP
				// The quality is the single byte at offset 4 of the payload; for example 3
				// highlights the middle button.
				byte quality = IOData[4];
				Debug_Log
						.i("FisheyeLiveViewActivity",
								" IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = "
										+ quality);
				videoQuality = quality;
				updateQualityColors(quality);
				break;

			case 811: // audio input format reported by the device
				// The channel and the format are little-endian ints at offsets 0 and 4 and the
				// sample byte sits at offset 8; the format is stored on the DeviceInfo and in the
				// database, then pushed to the camera by syncAudioFormat.
				int audioChannel = Packet.byteArrayToInt_Little(IOData, 0);
				int audioFormat = Packet.byteArrayToInt_Little(IOData, 4);
				Debug_Log.i("FisheyeLiveViewActivity",
						"==== setAudioInputCodecId ==== ch = " + audioChannel
								+ " audioformat = " + audioFormat
								+ " sample = " + IOData[8]);
				device.AudioFormat = audioFormat;
				new DatabaseManager(FisheyeLiveViewActivity.this)
						.updateDeviceAudioFormat(camera.getUID(), audioFormat);
				syncAudioFormat();
				break;

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				// The timer and overlay are cleared for any response, but the result is applied
				// only when this screen sent the change. On 0 the new password is stored and the
				// camera reconnected; the success dialog's button sets isAutoRunLive and clicks
				// the online overlay, which starts the stream with the new password.
				cancelPasswordTimer();
				loadingLayout.setVisibility(View.GONE);
				if (passwordChangeRequested) {
					byte[] result = new byte[4];
					System.arraycopy(IOData, 0, result, 0, 4);
					int nRet = Packet.byteArrayToInt_Little(result);

					Debug_Log.i("FisheyeLiveViewActivity",
							" IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + nRet);
					if (nRet == 0) {
						device.View_Password = pendingNewPassword;
						DatabaseManager dbManager = new DatabaseManager(
								FisheyeLiveViewActivity.this);
						dbManager.updateDeviceLocalPW(device.UID, pendingNewPassword);
						camera.disconnect();
						camera.connect(device.UID);
						final Custom_Ok_Dialog dlgCustomOk = new Custom_Ok_Dialog(
								FisheyeLiveViewActivity.this,
								getText(R.string.txt_Change_Password_Success)
										.toString(), getText(R.string.ok)
										.toString());
						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
						Button btn_ok = (Button) dlgCustomOk
								.findViewById(R.id.btnSingle);
						btn_ok.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dlgCustomOk.dismiss();
								NewMultiViewActivity.isAutoRunLive = true;
								onlineLayout.performClick();
							}
						});
					} else {
						// On failure the pending new password falls back to the old one.
						pendingNewPassword = pendingOldPassword;
						Custom_Ok_Dialog dlgCustomOk = new Custom_Ok_Dialog(
								FisheyeLiveViewActivity.this,
								getText(
										R.string.tips_new_passwords_do_not_match)
										.toString(), getText(R.string.ok)
										.toString());

						dlgCustomOk.setCanceledOnTouchOutside(false);
						dlgCustomOk.getWindow().setWindowAnimations(
								R.style.setting_dailog_animstyle);
						dlgCustomOk.show();
					}
					break;
				}
				break;

			case 1089:
				Packet.byteArrayToInt_Little(IOData, 0);
				break;

			case 1091:
				Packet.byteArrayToInt_Little(IOData, 0);
				Packet.byteArrayToInt_Little(IOData, 4);
				break;

			default:
				break;
			}
		}
	};

	/********************************************************************************************************
	 * Timer
	 ********************************************************************************************************/
	private Runnable passwordTimeoutTask = new Runnable() {
		// Runs 20000 ms after a password change is submitted unless the SETPASSWORD response or a
		// rejected form cancelled it; it hides the spinner and the loading overlay and shows a
		// timeout dialog.
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRunDlg Run ====");
			progressShowing = false;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
				}
			});

			Custom_Ok_Dialog dlgCustomOk = new Custom_Ok_Dialog(
					FisheyeLiveViewActivity.this,
					getText(R.string.txtTimeout).toString(), getText(R.string.ok)
							.toString());
			dlgCustomOk.setCanceledOnTouchOutside(false);
			dlgCustomOk.getWindow().setWindowAnimations(
					R.style.setting_dailog_animstyle);
			dlgCustomOk.show();
		}
	};

	private Runnable qvgaHideTask = new Runnable() {
		// Closes the quality panel 2000 ms after it opened, but only if QVGA mode is still on by
		// then.
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRunQVGA Run ====");
			runOnUiThread(new Runnable() {
				public void run() {
					if (qvgaMode) {
						qualityLayout.setVisibility(View.GONE);
						qvgaButton
								.setBackgroundResource(R.drawable.btn_qvga_switch);
						qvgaMode = false;
					}
				}
			});

		}
	};

	private Runnable startListenTask = new Runnable() {
		// Runs 5000 ms after startListeningWithUI unless a successful listen result cancelled it.
		// Listening is stopped, the sound button is enabled again in its off look, and a no-audio
		// tip shows for 2000 ms.
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity",
					"==== delayRunStartListen Run ====");
			audioListening = false;
			camera.stopListening(channel);
			if (viewOrientation == ViewOrientation.PORTRAIT) {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
			}
			soundButton.setEnabled(true);
			recordingProgress.setVisibility(View.GONE);
			recordingTip.setText(getText(R.string.txt_no_audio));
			recordingTip.setVisibility(View.VISIBLE);
			cancelHideTip();
			uiHandler.postDelayed(hideTipTask, 2000);
		}
	};

	private Runnable hideTipTask = new Runnable() {
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRun Run ====");
			runOnUiThread(new Runnable() {
				public void run() {
					recordingTip.setVisibility(View.GONE);
				}
			});

		}
	};

	private Runnable autoStopTask = new Runnable() {
		// The 30-minute prompt. The right button restarts the show and schedules the prompt again
		// in 30 minutes; the left one leaves the live view through exitLiveView.
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRun30Min Run ====");
			final Custom_Dialog_Edit dlg = new Custom_Dialog_Edit(
					FisheyeLiveViewActivity.this, getText(R.string.txtliveview)
							.toString(), getText(R.string.btnNo).toString(),
					getText(R.string.btnYes).toString(), false);
			dlg.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
				public void right_click() {
					dlg.dismiss();
					if (camera != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								camera.stopShow(channel);
								if (NewMultiViewActivity.isRunSoft)
									camera.startShow(channel, true,
											NewMultiViewActivity.isRunSoft, false);
								else {
									camera.startShow(channel, true,
											NewMultiViewActivity.isRunSoft, false);
								}
							}
						});

					}
					uiHandler.postDelayed(autoStopTask, autoStopMs);

				}

				public void left_click() {
					dlg.dismiss();
					exitLiveView(0);
				}
			});
			dlg.show();
		}
	};

	private Runnable iframeTimeoutTask = new Runnable() {
		// Reached only when no frame arrived within 20 minutes of a stream start; it shows a
		// timeout toast and leaves through exitLiveView.
		public void run() {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRunIframe Run ====");
			Toast.makeText(FisheyeLiveViewActivity.this,
					getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT)
					.show();
			exitLiveView(1);
		}
	};

	/**
	 * removeCallbacks drops only pending posts of this exact Runnable, so each cancel helper pairs
	 * with the postDelayed calls that use the same field.
	 */
	private void cancelIframeTimer() {
		if (iframeTimeoutTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveDelayRunIframe ====");
			uiHandler.removeCallbacks(iframeTimeoutTask);
		}
	}

	private void cancelAutoStop() {
		if (autoStopTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveDelayRun30Min ====");
			uiHandler.removeCallbacks(autoStopTask);
		}
	}

	private void cancelHideTip() {
		if (hideTipTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveDelayRun ====");
			uiHandler.removeCallbacks(hideTipTask);
		}
	}

	private void cancelListenTimer() {
		if (startListenTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== delayRunStartListen ====");
			uiHandler.removeCallbacks(startListenTask);
		}
	}

	private void cancelQvgaTimer() {
		if (qvgaHideTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveDelayRunQVGA ====");
			uiHandler.removeCallbacks(qvgaHideTask);
		}
	}

	private void cancelPasswordTimer() {
		if (passwordTimeoutTask != null) {
			Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveDelayRunDlg ====");
			uiHandler.removeCallbacks(passwordTimeoutTask);
		}
	}

	/**
	 * progressShowing is cleared on every call, but the spinner is hidden only while it is visible
	 * and the live UI is ready, so before the first frame a connecting spinner stays on screen.
	 */
	private void hideProgress() {
		Debug_Log.i("FisheyeLiveViewActivity", "==== reMoveprogress ====");
		progressShowing = false;
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE
				&& liveUiReady == true) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Debug_Log.i("FisheyeLiveViewActivity", "==== onKeyDown ====");
		// In portrait, back cancels the first-frame timeout and leaves through exitLiveView, then
		// still passes the key to super.onKeyDown.
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			Debug_Log.i("FisheyeLiveViewActivity", "==== onKeyDown KEYCODE_BACK====");

			if (viewOrientation != ViewOrientation.PORTRAIT) {
				Debug_Log.i("FisheyeLiveViewActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				// isAutoRunLive is set so that the rebuilt portrait layout hides the online
				// overlay.
				runOnUiThread(new Runnable() {
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						NewMultiViewActivity.isAutoRunLive = true; 
					}
				});
				// in landscape the back key only returns to portrait
				return false;
			} else if (viewOrientation == ViewOrientation.PORTRAIT) {
				Debug_Log.i("FisheyeLiveViewActivity", "==== onKeyDown quit====");
				cancelIframeTimer();
				exitLiveView(0);
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request 2 is EditDeviceActivity, and result 1 closes this screen too; request 3, the event
	 * list, needs no action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 3 && resultCode == RESULT_OK) {
		} else if (requestCode == 2) {
			switch (resultCode) {
			case 1:
				finish();
			}
		}
	}

	/********************************************************************************************************
	 * Help Function
	 ********************************************************************************************************/

	private static boolean isSdCardMounted() {
		// True only for MEDIA_MOUNTED; read-only media counts as not mounted.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Stores the audio mode on the camera (1 listening, 2 talking, 0 neither; listening wins when
	 * both are set), saves lastFrame as the thumbnail, stops any recording and finishes the
	 * activity.
	 */
	private void exitLiveView(int actionType) {
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== onKeyDown KEYCODE_BACK myCamera = " + camera);
		hideProgress();

		if (camera != null) {
			camera.bIsInLive = false;
			if (audioListening == true) {
				camera.LastAudioMode = 1;
			} else if (talking == true) {
				camera.LastAudioMode = 2;
			} else {
				camera.LastAudioMode = 0;
			}
			getSnapshot(lastFrame, true);
			camera.stopRecording();
		}
		finish();
	}

	/**
	 * Builds yyyyMMdd_HHmmss.png from the local clock, padding fields below 10 with a zero, so
	 * month 3 and second 7 become 03 and 07.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String newPhotoName() {
		Calendar now = GregorianCalendar.getInstance();

		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		now.get(Calendar.MILLISECOND);

		StringBuffer strbuf = new StringBuffer();
		strbuf.append(year);
		strbuf.append(month < 10 ? ("0" + month) : month);
		strbuf.append(day < 10 ? ("0" + day) : day);
		strbuf.append("_");
		strbuf.append(hour < 10 ? ("0" + hour) : hour);
		strbuf.append(minute < 10 ? ("0" + minute) : minute);
		strbuf.append(second < 10 ? ("0" + second) : second);
		strbuf.append(".");
		strbuf.append("png");

		return strbuf.toString();
	}

	private static String lastRecordingName = null;

	/**
	 * Same format as newPhotoName but ending in .mp4; the recording path and its png thumbnail
	 * path are both built from it.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String newVideoName() {
		Calendar now = GregorianCalendar.getInstance();

		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		now.get(Calendar.MILLISECOND);

		StringBuffer strbuf = new StringBuffer();
		strbuf.append(year);
		strbuf.append(month < 10 ? ("0" + month) : month);
		strbuf.append(day < 10 ? ("0" + day) : day);
		strbuf.append("_");
		strbuf.append(hour < 10 ? ("0" + hour) : hour);
		strbuf.append(minute < 10 ? ("0" + minute) : minute);
		strbuf.append(second < 10 ? ("0" + second) : second);
		strbuf.append(".mp4");

		lastRecordingName = strbuf.toString();
		return strbuf.toString();
	}

	/**
	 * True while the dewarp view is in sphere mode and false in panorama; each layout build reads
	 * it again from dewarpView.getMode().
	 */
	private boolean sphereMode = false;

	/**
	 * Switches between panorama and sphere; the button shows the pano icon in panorama mode and
	 * the flat icon in sphere mode.
	 */
	private void toggleDewarpMode() {
		Log.e("devlog", "---Dewarp---setBtnDewarpMode");
		if (sphereMode) {
			if (dewarpView != null)
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Pano);
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_pano)); 
			sphereMode = false;
		} else {
			if (dewarpView != null)
				dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Sphere);
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_flat));
			sphereMode = true;
		}
	}

	/**
	 * Does nothing until the video size is known. It sends the stream request, stops the show on
	 * the UI thread and restarts it after 500 ms. The parameter shadows the field.
	 */
	public void btnChangeQuality(final int videoQuality) {

		if (videoWidth != 0 && videoHeight != 0) {
			if (camera != null) {
				camera.commandSetStreamReq(channel, (byte) videoQuality);
				runOnUiThread(new Runnable() {
					public void run() {
						camera.stopShow(channel);
					}
				});
			}
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					if (NewMultiViewActivity.isRunSoft) {
						camera.startShow(channel, true,
								NewMultiViewActivity.isRunSoft, false);
					} else {
						camera.startShow(channel, true,
								NewMultiViewActivity.isRunSoft, false);
					}
				}
			}, 500);

		}
	}

	private void showQualityPanel() {
		qualityLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the transient overlays (the small progress bar, the quality panel and the tip) and
	 * leaves QVGA mode; only the QVGA drawable depends on orientation. Most button handlers call
	 * it first.
	 */
	private void resetRecordingControls() {
		if (viewOrientation == ViewOrientation.PORTRAIT) {
			recordingProgress.setVisibility(View.GONE);
			qualityLayout.setVisibility(View.GONE);
			recordingTip.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
			qvgaMode = false;
		} else {
			recordingProgress.setVisibility(View.GONE);
			qualityLayout.setVisibility(View.GONE);
			recordingTip.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			qvgaMode = false;
		}
	}

	/**
	 * Free space on external storage in whole MB. Example: 100,000 free blocks of 4096 bytes is
	 * 409,600,000 bytes, and 409,600,000 / 1,048,576 gives 390; below API 18 the result is -1.
	 */
	private long availableStorageMb() {
		long myTotal = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stats = new StatFs(path.getPath());
			long blockSize = stats.getBlockSizeLong();
			long availableBlocks = stats.getAvailableBlocksLong();

			long mb = 1024 * 1024;
			myTotal = availableBlocks * blockSize / mb;
		}
		return myTotal;
	}

	/**
	 * Rebuilds the whole layout for the new orientation through setContentView, so every view
	 * field is replaced and button state is restored from the flags; any other orientation value
	 * changes nothing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Debug_Log.i("FisheyeLiveViewActivity",
				"==== onConfigurationChanged run ====");
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout(NewMultiViewActivity.isRunSoft);
		}
	}

	/**
	 * Highlights one of the three quality buttons: 5 the minimum, 3 the middle and 1 the maximum;
	 * any other value highlights the minimum, as 5 does.
	 */
	private void updateQualityColors(int quality) {
		switch (quality) {
		case 5:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			midQualityButton.setTextColor(getResources().getColor(
					R.color.bg_hightlight));
			minQualityButton.setTextColor(getResources().getColor(R.color.white));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.white));
			maxQualityButton.setTextColor(getResources().getColor(
					R.color.bg_hightlight));
			break;
		default:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}

	/**
	 * Modes 0, 1 and 2 map to the connmode_p2p, connmode_relay and connmode_lan texts; any other
	 * value maps to connmode_none.
	 */
	private String connectionModeName(int mode) {
		String modeString = null;
		if (mode == 0) {
			modeString = getText(R.string.connmode_p2p).toString();
		} else if (mode == 1) {
			modeString = getText(R.string.connmode_relay).toString();
		} else if (mode == 2) {
			modeString = getText(R.string.connmode_lan).toString();
		} else {
			modeString = getText(R.string.connmode_none).toString();
		}
		return modeString;
	}

	// /////////////////////////////////////Layout/////////////////////////////////////

	enum ViewOrientation {
		PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
	}

	/**
	 * Builds the landscape screen: hides the action bar, inflates the landscape dewarp layout with
	 * both bars hidden, wires its controls to toolbarClickListener, and restores the recording,
	 * talk, listen, quality and dewarp state from the fields.
	 */
	private void setupLandscapeLayout(boolean isRunSoft) {
		Debug_Log
				.i("FisheyeLiveViewActivity",
						"==== setupViewInLandscapeLayout run ==== type = "
								+ NewMultiViewActivity.isRunSoft);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		actionBar.hide();
		setContentView(R.layout.live_view_dewarp_landscape);
		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
		bottomBar = (RelativeLayout) findViewById(R.id.toolbar_layout);
		barsVisible = false;
		bottomBar.setVisibility(View.INVISIBLE);
		topBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		topBar.setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(device.NickName);
		soundButton = (ImageButton) findViewById(R.id.btn_sound);
		speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		recordButton = (ImageButton) findViewById(R.id.button_recording);
		snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		dewarpButton = (ImageButton) findViewById(R.id.btn_DewarpMode);
		qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
		recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
		maxQualityButton = (Button) findViewById(R.id.btnMAX);
		midQualityButton = (Button) findViewById(R.id.btnMID);
		minQualityButton = (Button) findViewById(R.id.btnMIN);
		recordingTip = (TextView) findViewById(R.id.recording_tip);
		recordingTimeText = (TextView) findViewById(R.id.tvRecording);

		soundButton.setOnClickListener(toolbarClickListener);
		speakerButton.setOnClickListener(toolbarClickListener);
		recordButton.setOnClickListener(toolbarClickListener);
		snapshotButton.setOnClickListener(toolbarClickListener);
		qvgaButton.setOnClickListener(toolbarClickListener);
		dewarpButton.setOnClickListener(toolbarClickListener);
		maxQualityButton.setOnClickListener(toolbarClickListener);
		midQualityButton.setOnClickListener(toolbarClickListener);
		minQualityButton.setOnClickListener(toolbarClickListener);
		titleText.setOnClickListener(toolbarClickListener);

		if (recording == true) {
			recordingLayout.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);
		}

		// A talk session that is wanted but not yet started is started here; otherwise the speaker
		// button gets its idle look.
		if (talking == true && speakerStarted == false) {
			if (camera != null) {
				camera.startSpeaking(channel);
				speakerButton
						.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
			}
		} else {
			recordingProgress.setVisibility(View.GONE);
			speakerButton
					.setBackgroundResource(R.drawable.btn_land_call_on_switch);
		}

		// Listening is requested again after every rebuild, which again disables the sound button
		// and arms the 5-second timeout.
		if (audioListening == true && camera != null) {
			startListeningWithUI(camera, channel, audioListening);
		}

		if (videoQuality != -1) {
			updateQualityColors(videoQuality);
		}

		// The dewarp view comes new with each layout; it is bound to deviceUid and restoreState is
		// called before the listener is set, and in landscape its taps go to dewarpListener.
		dewarpView = (DewarpView) findViewById(R.id.dewarpview);
		dewarpView.setDevice(deviceUid);
		dewarpView.restoreState();
		
		dewarpView.setSkwiGLViewListener(dewarpListener);
		// Frames 1080 pixels high or more turn on setScaleMax, so 1920×1080 does and 1280×720 does
		// not; before the first frame videoHeight is 0 and it stays off.
		if (videoHeight >= 1080) {
			if (dewarpView!=null) {
				dewarpView.setScaleMax(true);
			}
		}else {
			if (dewarpView!=null) {
				dewarpView.setScaleMax(false);
			}
		}
		
		if (dewarpView.getMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_pano));
			sphereMode = false;
		} else if (dewarpView.getMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_flat));
			sphereMode = true;
		}

		viewOrientation = ViewOrientation.LANDSCAPE_COL_MAJOR;
	}

	private void setupPortraitLayout(boolean isRunSoft) {
		Debug_Log
				.i("FisheyeLiveViewActivity",
						"==== setupViewInPortraitLayout run ==== type = "
								+ NewMultiViewActivity.isRunSoft);
		// The title and the settings button are in the action bar's custom view, so they are
		// looked up before setContentView replaces the content; the other views come from the new
		// content.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		actionBar.show();

		titleText = (TextView) findViewById(R.id.bar_text);
		titleText.setText(device.NickName);
		settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setOnClickListener(portraitClickListener);

		setContentView(R.layout.live_view_dewarp_portrait);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		onlineLayout = (RelativeLayout) findViewById(R.id.rl_online);
		firstImage = (ImageView) findViewById(R.id.item_first_image);
		itemBgImage = (ImageView) findViewById(R.id.item_bg_image);
		playImage = (ImageView) findViewById(R.id.play_img);
		// With isAutoRunLive the stream is expected to start without a tap, so the online overlay
		// starts hidden.
		if (NewMultiViewActivity.isAutoRunLive == true) {
			onlineLayout.setVisibility(View.GONE);
		} else
			onlineLayout.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.s_progressBar);
		// On a fresh start liveUiReady is still false, so hideProgress leaves the spinner as the
		// layout defines it.
		hideProgress();

		progressShowing = true;
		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
		recordingProgress = (ProgressBar) findViewById(R.id.recodingprogressBar);
		soundButton = (ImageButton) findViewById(R.id.btn_sound);
		speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		recordButton = (ImageButton) findViewById(R.id.button_recording);
		snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		dewarpButton = (ImageButton) findViewById(R.id.btn_DewarpMode);
		fullScreenHardButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		eventListButton = (ImageButton) findViewById(R.id.btn_eventlist);
		qualityLayout = (LinearLayout) findViewById(R.id.video_quality_Layout);
		recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
		maxQualityButton = (Button) findViewById(R.id.btnMAX);
		midQualityButton = (Button) findViewById(R.id.btnMID);
		minQualityButton = (Button) findViewById(R.id.btnMIN);
		recordingTip = (TextView) findViewById(R.id.recording_tip);
		recordingTimeText = (TextView) findViewById(R.id.tvRecording);
		connectionStatusButton = (Button) findViewById(R.id.btn_ConnectionStatus);
		connectionStatusButton.bringToFront();
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		resolutionInfoText = (TextView) findViewById(R.id.txtResolution1);
		cameraInfoLayout = (LinearLayout) findViewById(R.id.pnlCameraInfo);
		cameraInfoLayout.setVisibility(View.GONE);
		fpsText = (TextView) findViewById(R.id.txtShowFPS);
		bpsText = (TextView) findViewById(R.id.txtShowBPS);
		onlineNumberText = (TextView) findViewById(R.id.txtShowOnlineNumber);
		sidText = (TextView) findViewById(R.id.txtShowSID);
		cmdText = (TextView) findViewById(R.id.txtShowCMD);
		frameRatioText = (TextView) findViewById(R.id.txtShowFrameRatio);
		frameCountSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
		connectionModeText = (TextView) findViewById(R.id.txtConnectionMode);
		codecText = (TextView) findViewById(R.id.txtCodec);

		resolutionText = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		onlineNumberValueText = (TextView) findViewById(R.id.txtOnlineNumber);
		sidValueText = (TextView) findViewById(R.id.txtSID);
		cmdValueText = (TextView) findViewById(R.id.txtCMD);
		frameCountText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		connectionModeText.setText("");

		// Controls stay disabled until initLiveUI enables them on the first frame; a rebuild
		// during a live stream leaves them enabled.
		if (liveUiReady == false) {
			recordButton.setEnabled(false);
			soundButton.setEnabled(false);
			speakerButton.setEnabled(false);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);

			eventListButton.setEnabled(false);
			settingsButton.setEnabled(false);
		}

		soundButton.setOnClickListener(portraitClickListener);
		speakerButton.setOnClickListener(portraitClickListener);
		recordButton.setOnClickListener(portraitClickListener);
		snapshotButton.setOnClickListener(portraitClickListener);
		qvgaButton.setOnClickListener(portraitClickListener);
		fullScreenButton.setOnClickListener(portraitClickListener);
		dewarpButton.setOnClickListener(portraitClickListener);
		fullScreenHardButton.setOnClickListener(portraitClickListener);
		eventListButton.setOnClickListener(portraitClickListener);
		maxQualityButton.setOnClickListener(portraitClickListener);
		midQualityButton.setOnClickListener(portraitClickListener);
		minQualityButton.setOnClickListener(portraitClickListener);
		titleText.setOnClickListener(portraitClickListener);
		onlineLayout.setOnClickListener(portraitClickListener);

		// The status button color follows connStatus: connecting, connected and wrong password
		// each have their own drawable, and any other text uses the connecting one.
		if (connectionStatusButton != null) {
			if (getText(R.string.connstus_connecting).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_connecting);
			} else if (getText(R.string.connstus_connected).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_online);
			} else if (getText(R.string.connstus_wrong_password).toString()
					.equals(connStatus)) {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			} else {
				connectionStatusButton
						.setBackgroundResource(R.drawable.btn_corners_connecting);
			}

		}
		connectionStatusButton.setText(connStatus);

		if (recording == true) {
			recordingLayout.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);
		}

		if (talking == true && speakerStarted == false) {
			if (camera != null) {
				camera.startSpeaking(channel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			}
		} else {
			recordingProgress.setVisibility(View.GONE);
			speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
		}

		if (audioListening == true && camera != null) {
			startListeningWithUI(camera, channel, audioListening);
		}

		if (videoQuality != -1) {
			updateQualityColors(videoQuality);
		}
		Log.e("devlog", "---Dewarp---findViewById");

		dewarpView = (DewarpView) findViewById(R.id.dewarpview);
		dewarpView.setDevice(deviceUid);
		dewarpView.restoreState();
		// Portrait sets no tap listener, so taps on the dewarp view do not toggle bars here.
		dewarpView.setSkwiGLViewListener(null);
		
		if (videoHeight >= 1080) {
			if (dewarpView!=null) {
				dewarpView.setScaleMax(true);
			}
		}else {
			if (dewarpView!=null) {
				dewarpView.setScaleMax(false);
			}
		}
		
		if (dewarpView.getMode() == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_pano));
			sphereMode = false;
		} else if (dewarpView.getMode() == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
			dewarpButton.setImageDrawable(ContextCompat.getDrawable(FisheyeLiveViewActivity.this,
					R.drawable.btn_dewarp_fisheye_flat));
			sphereMode = true;
		}
		Log.e("devlog", "---Dewarp---setSkwiGLViewListener");

		viewOrientation = ViewOrientation.PORTRAIT;

	}

	/**
	 * Updates the recording time label about once a second from its own thread and ends the
	 * recording once 180,000 ms, three minutes of counted time, have passed. The first tick is
	 * measured from preMillis 0, so it adds nothing and shows 00:00.
	 */
	private class RecordingTimer extends Thread {

		long nowMillis;
		long preMillis;
		long elapsedMillis;
		String strTime;
		Time t;

		/**
		 * volatile so that stopTimer, called on the main thread, is seen by the loop running on
		 * this thread.
		 */
		public volatile boolean bIsRun;

		RecordingTimer() {

			nowMillis = 0;
			preMillis = 0;
			elapsedMillis = 0;
			t = new Time();
		}

		public void stopTimer() {
			bIsRun = false;
		}

		@Override
		public void run() {

			bIsRun = true;

			while (bIsRun) {
				nowMillis = System.currentTimeMillis();

				// Example: after the first tick at time T, ticks at T+1010 and T+2020 ms add 1010
				// ms each, so the label reads 00:02; a tick 2500 ms after the previous one adds
				// nothing.
				if ((nowMillis - preMillis) >= 1000) {

					// gaps of two seconds or more are not counted
					if ((nowMillis - preMillis) >= 2000) {
						elapsedMillis += 0;
					} else {
						elapsedMillis += (nowMillis - preMillis);
					}

					t.set(elapsedMillis);
					strTime = t.format("%M:%S");

					runOnUiThread(new Runnable() {
						public void run() {
							recordingTimeText.setText(strTime);
							// Checked on the UI thread, where stopRecordingUi also stops this
							// timer; the recording check keeps the stop from running twice.
							if (elapsedMillis >= 180000) {
								if (recording) {
									stopRecordingUi();
								}
							}
						}
					});

					preMillis = nowMillis;
				}

			} // while end
		}
	}

	/**
	 * Acts only while recording. It restores the record button for the current orientation,
	 * enables snapshot and QVGA again, submits camera.stopRecording to the pool so the UI thread
	 * does not wait on it, stops the timer and shows the end tip for 2000 ms.
	 */
	private void stopRecordingUi() {
		if (recording == true) {
			if (viewOrientation == ViewOrientation.PORTRAIT) {
				recordButton
						.setBackgroundResource(R.drawable.btn_recording_switch_start);
			} else {
				recordButton
						.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			}
			recordingProgress.setVisibility(View.GONE);
			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);
			recordingLayout.setVisibility(View.GONE);

			threadPool.submit(new Runnable() {
				public void run() {
					try {
						camera.stopRecording();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			if (recordingTimer != null) {
				recordingTimer.stopTimer();
			}
			recording = false;
			recordingTip.setText(getText(R.string.live_record_end));
			recordingTip.setVisibility(View.VISIBLE);
			cancelHideTip();
			uiHandler.postDelayed(hideTipTask, 2000);
		}
	}

	/**
	 * Starts listening and arms the 5000 ms startListenTask; only a true listen result (message
	 * 96) while listenPending is set cancels it and marks the button active. The parameters shadow
	 * the fields of the same name.
	 */
	public void startListeningWithUI(MyCamera myCamera, int channel, boolean audioListening) {
		listenPending = true;
		myCamera.startListening(channel, audioListening);
		recordingProgress.setVisibility(View.VISIBLE);
		soundButton.setEnabled(false);
		uiHandler.postDelayed(startListenTask, 5000);
	}

	/********************************************************************************************************
	 * LifeCircle
	 ********************************************************************************************************/
	@Override
	protected void onPause() {
		super.onPause();

		// Stopping the show, unregistering and stopping audio here means onResume must register
		// and start everything again. The flags are cleared so a rebuild after resume does not
		// restart talking or listening, and a landscape screen is sent back to portrait.
		if (storagePermitted) {
			cancelAutoStop();
			cancelIframeTimer();
			active = false;
			if (camera != null) {
				paused = true;

				camera.stopShow(channel);
				camera.bIsInLive = false;
				if (device.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
					camera.stopAcousticEchoCanceler();
				}
				camera.unregisterIOTCListener(this);
				camera.stopSpeaking(channel);
				camera.stopListening(channel);
			}
			if (recording) {
				stopRecordingUi();
			}
			audioListening = false;
			talking = false;
			recording = false;
			speakerStarted = false;
			NewMultiViewActivity.isAutoRunLive = false;
			if (viewOrientation != ViewOrientation.PORTRAIT) {
				runOnUiThread(new Runnable() {
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		// The UI is reset to not-live and the overlay redrawn before resumed is set, after which
		// frames are accepted. With isAutoRunLive the stream restarts at once, using the
		// seven-argument startShow when active and mStartShowWithoutIOCtrl are both set, which
		// clears that flag; otherwise the overlay waits for a tap.
		super.onResume();
		if (camera != null)
			camera.bIsInLive = true;
		if (dewarpView != null)
			dewarpView.onResume();
		deInitLiveUI();
		setLiveBgUI(connStatus);
		resumed = true;

		if (camera != null) {
			camera.registerIOTCListener(this);
			Debug_Log
					.i("FisheyeLiveViewActivity",
							"LiveView 0x1ff, onResume----->startShow() isAutoRunLive = "
									+ NewMultiViewActivity.isAutoRunLive);
			if (NewMultiViewActivity.isAutoRunLive == true) {
				if (eventType.equalsIgnoreCase("2000")
						&& device.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE) {
					audioListening = true;
					talking = true;
				}

				cancelAutoStop();
				uiHandler.postDelayed(autoStopTask, autoStopMs);
				onlineLayout.setVisibility(View.GONE);
				if (active && NewMultiViewActivity.mStartShowWithoutIOCtrl) {
					camera.startShow(channel, NewMultiViewActivity.isRunSoft,
							false, false, false, false, true);
					NewMultiViewActivity.mStartShowWithoutIOCtrl = false;// 重置为false
				} else {
					Debug_Log.i("FisheyeLiveViewActivity",
							"LiveView 0x1ff, onResume----->startShow()");
					camera.startShow(channel, true,
							NewMultiViewActivity.isRunSoft, false);
				}
			} else
				onlineLayout.setVisibility(View.VISIBLE);

			// Listening and talking resume only if their flags are still set, which after onPause
			// happens only through the doorphone "2000" case just above.
			if (audioListening == true
					&& viewOrientation == ViewOrientation.PORTRAIT) {
				startListeningWithUI(camera, channel, audioListening);
			} else if (audioListening == true
					&& viewOrientation != ViewOrientation.PORTRAIT) {
				startListeningWithUI(camera, channel, audioListening);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			}
			if (talking == true
					&& viewOrientation == ViewOrientation.PORTRAIT) {
				speakerStarted = true;
				camera.startSpeaking(channel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			} else if (talking == true
					&& viewOrientation != ViewOrientation.PORTRAIT) {
				speakerStarted = true;
				camera.startSpeaking(channel);
			} else {
				speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnects the camera, shuts down the pool and removes every pending message and
		// runnable on both handlers, so no timer or queued callback runs after the activity is
		// gone.
		cancelAutoStop();

		if (camera != null) {
			camera.disconnect();
			camera.unregisterIOTCListener(this);
		}
		threadPool.shutdown();
		uiHandler.removeCallbacksAndMessages(null);
		recordingHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
