/*
 * Plays back one recorded camera event. It reads the device and event identity from the launching
 * intent, picks the matching camera from NewMultiViewActivity.CameraList, and sends record-play
 * START, PAUSE and STOP commands keyed by the event time. Camera callbacks are repackaged as
 * Messages for messageHandler. There the replies drive playbackState and playChannel: a START
 * reply supplies the AV channel that is then started, listened on and attached to the monitor
 * view. The portrait and landscape builders replace the whole content view and rebind the monitor
 * on rotation. A back press in portrait hands the event and the snapshot path back to the caller.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The three listener interfaces let one instance take protocol replies and frame statistics from
 * the camera and decoder callbacks from the monitor view.
 */
public class PlaybackActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener, MediaCodecListener {
	private final static String TAG = "PlaybackActivity";
	
	/**
	 * devUuid selects the camera from the shared list; both ids are returned unchanged by
	 * returnResult.
	 */
	private String			devUuid, devUid;
	private String			devNickname;
	/**
	 * The channel that record-play commands are addressed to, which is not the channel the
	 * recording streams on (see playChannel).
	 */
	private int 			cameraChannel = -1;
	private String			viewAccount;
	private String			viewPassword;
	private int				eventType;
	private String			eventUuid;
	/**
	 * Parsed from the event_time2 bytes; every command re-serialises it with toByteArray so the
	 * device knows which recording is meant.
	 */
	private AVIOCTRLDEFs.STimeDay	eventTime;
	/**
	 * Filled from decoded frames and shown only when a statistics message (what 99) arrives.
	 */
	private int				videoWidth, videoHeight;
	
	private TextView		eventTypeText;
	private TextView		eventTimeText;
	private TextView		resolutionText;
	private TextView		frameRateText;
	private TextView		bitRateText;
	private TextView		frameCountText;
	private TextView		incompleteFrameCountText;
	private ImageButton		playPauseButton;
	private ImageButton		fullScreenButton;
	private ImageButton		fullScreenHardButton;
	private ProgressBar		progressBar;
	private RelativeLayout	softMonitorLayout;
	private RelativeLayout	hardMonitorLayout;

	/**
	 * Points to whichever of the soft or hard monitor views the last layout build made visible;
	 * each rebuild replaces it.
	 */
	private IMonitor 		monitor = null;
	private MyCamera 		camera = null;
	/**
	 * -1 means no playback stream is open; a valid value comes only from a START reply, and STOP,
	 * END and onDestroy reset it.
	 */
	private int 			playChannel = -1;
	private boolean			listenEnabled = true;
	/**
	 * Being static, this value survives this instance and is what a later PlaybackActivity sees
	 * until it writes its own.
	 */
	private static int		playbackState = 0; // 0:stopped; 1:playing; 2:paused; 3:starting; 4:finished
	
	/**
	 * Limits the stream recovery in Unavailable to one run per activity instance.
	 */
	private boolean			unavailableHandled = false;
	private	final int		portraitWidth = 720, portraitHeight = 1280;
	
	/**
	 * Stays empty when no camera matched, so the result then carries an empty file_path.
	 */
	private String			snapshotPath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_portrait);
		
		// Without extras every field falls back to an empty string, -1 or null.
		Bundle bundle = this.getIntent().getExtras();
		//获取摄像机UUID
		devUuid = bundle != null ? bundle.getString("dev_uuid") : "";
		devUid = bundle != null ? bundle.getString("dev_uid") : "";
		devNickname = bundle != null ? bundle.getString("dev_nickname") : "";
		//获取摄像机channel
		cameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
		viewAccount = bundle != null ? bundle.getString("view_acc") : "";
		viewPassword = bundle != null ? bundle.getString("view_pwd") : "";
		//获取事件类型
		eventType = bundle != null ? bundle.getInt("event_type") : -1;
		//获取事件UID
		eventUuid = bundle != null ? bundle.getString("event_uuid") : null;
		//获取事件发生时间
		eventTime = bundle != null ? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null;

		// The match ignores case. If no UUID matches, camera stays null, no listener is registered
		// and no command is ever sent.
		for(MyCamera c : NewMultiViewActivity.CameraList)
		{
			if(devUuid.equalsIgnoreCase(c.getUUID()))
			{
				camera = c;
				// Registration is what routes receiveIOCtrlData and receiveFrameInfo to this
				// instance; onDestroy removes both listeners.
				camera.registerIOTCListener(this);
				camera.SetCameraListener(this);
				camera.resetEventCount();
				break;
			}
		}
		
		// Rotations 0 and 180 are treated as portrait, and 90 and 270 as landscape.
		int rotation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		if(rotation == Surface.ROTATION_0 ||rotation ==Surface.ROTATION_180)
		{
        	initPortraitView(NewMultiViewActivity.isRunSoft);
		}
		else {
			initLandscapeView(NewMultiViewActivity.isRunSoft);
		}
		
		if (camera != null) {
			// State 3 marks a START that still waits for its reply. The 5000 ms timeout posted
			// below resets the state if no reply brings a channel by then.
			camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
			playbackState = 3;
			// The view above took its icon from the previous screen's state.
			if (playPauseButton != null)
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);
			
			messageHandler.postDelayed(playTimeoutRunnable, 5000);
		}
		
		
		// Example: UID ABC on camera channel 0 gives <filesDir>/ABC_0_<event local time>.png. The
		// path is used for the snapshot taken when playback starts and is returned to the caller.
		if (camera != null)
			snapshotPath = getFilesDir().toString() + "/" + camera.getUID() + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes a pending START timeout so it cannot fire after the activity is gone.
		cancelPlayTimeout();
		
		if (monitor != null) {
			monitor.deattachCamera();
		}

		if (camera != null) {
		Debug_Log.d(TAG, " ==== onDestroy ====");

			camera.unregisterIOTCListener(this);
			camera.SetCameraListener(null);
			
			// STOP is sent only when a stream was opened, so the device ends the session this
			// activity started.
			if (playChannel >= 0 ) {
				camera.stop(playChannel);
				camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP , 0, eventTime.toByteArray());
				playChannel = -1;
			}
		}
	}

	@Override
    protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a playing stream is paused. playbackState is not changed here; the PAUSE reply that
		// arrives later goes through togglePlayPause in messageHandler.
		if (camera != null && playbackState == 1) {
			camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
			
			if (playPauseButton != null) {
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);
			}
					
			camera.stopListening(playChannel);
			camera.stopShow(playChannel);
			if(monitor != null)
			{	
				monitor.deattachCamera();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The monitor is detached before the rebuild, because each init method points monitor at a
		// view from the new layout.
		if(monitor != null)
		{	
			monitor.deattachCamera();
		}
		
		Configuration config = getResources().getConfiguration();
		// An orientation other than landscape or portrait rebuilds nothing and leaves the current
		// layout in place.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			initLandscapeView(NewMultiViewActivity.isRunSoft);
		}
		else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		
			initPortraitView(NewMultiViewActivity.isRunSoft);
		}	
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// In landscape, back only requests sensor portrait and returns false without reaching
		// super, so the activity stays open. In portrait it finishes with a result and then falls
		// through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			Debug_Log.i(TAG, "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");

			runOnUiThread(new Runnable() {
				public void run() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);} });
                	return false;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			Debug_Log.i(TAG, "==== onKeyDown quit====");
				returnResult();
   		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * removeCallbacks has no effect when nothing is pending, so this may be called in any state.
	 */
	private void cancelPlayTimeout() {
		if (playTimeoutRunnable != null) {
		Debug_Log.i(TAG, "==== reMoveDelayRun ====");
			messageHandler.removeCallbacks(playTimeoutRunnable);
		}
	}

	/**
	 * messageHandler is created during field initialisation on the main thread, so this runs
	 * there. The inner runOnUiThread then executes directly.
	 */
	private Runnable playTimeoutRunnable = new Runnable() {
		public void run() {
		Debug_Log.i(TAG, "==== delayRun Run ====");
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A START reply sets the state to 1, which turns this timeout into a no-op.
					// Example: START at t=0 with no reply by 5000 ms gives state 0, a toast, the
					// play icon and an enabled button.
					if (playChannel < 0 && playbackState == 3) {
						playbackState = 0;
						
						Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						
						if (playPauseButton != null) {
							playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
							playPauseButton.setEnabled(true);
						}
					}
				}
			});
		}
	};

	private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Landscape is requested only when it is not already the requested
					// orientation; back in landscape requests sensor portrait again.
					if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});
		}
		
	};
	
	private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button stays disabled until any PLAYCONTROL reply, or the START timeout,
			// re-enables it, so commands cannot pile up while one is in flight.
			playPauseButton.setEnabled(false);
			
			// With no channel (after a timeout, STOP or END) a fresh START is sent, with its own
			// 5000 ms timeout.
			if (playChannel < 0) {
				if (camera != null) {
					camera.commandRecordPlayControl(cameraChannel, 
							AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0 ,eventTime.toByteArray());
					playbackState = 3;
					
					messageHandler.postDelayed(playTimeoutRunnable, 5000);
				}
			}
			else {
				// A stream that is playing or still starting gets PAUSE; the icon and state change
				// only when the reply comes back.
				if (playbackState == 1 || playbackState == 3) {
					if (camera != null) {
						camera.commandRecordPlayControl(cameraChannel, 
							AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
						
					}
				}
				else {
					// The remaining states resume a paused stream. Listening and display restart
					// now, before the reply, and the START reply with state 2 then flips the state
					// back to 1 through togglePlayPause.
					if (camera != null) {
						camera.commandRecordPlayControl(cameraChannel, 
											AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
						
						camera.startListening(playChannel, listenEnabled);
						camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);
						if(monitor != null)
						{	
							monitor.enableDither(camera.mEnableDither);
							monitor.attachCamera(camera, playChannel);
							monitor.setMediaCodecListener(PlaybackActivity.this);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Brings camera callbacks onto the thread this Handler was created on; only what 99 and
	 * PLAYCONTROL replies are acted on.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Statistics messages carry no data, so this is null for them and used only in the
			// reply branch.
			byte[] data = bundle.getByteArray("data");
			
			// 99 is the local id receiveFrameInfo uses for stream statistics, shown on the labels
			// that the layout has.
			if (msg.what == 99) {
				int fps = bundle.getInt("videoFPS");
				long bps = bundle.getLong("videoBPS");
				int frameCount = bundle.getInt("frameCount");
				int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");

				if (resolutionText != null) {
					resolutionText.setText(videoWidth + "x" + videoHeight);
				}
				if (frameRateText != null) frameRateText.setText(String.valueOf(fps));
				if (bitRateText != null) bitRateText.setText(bps + "kb");
				if (frameCountText != null) frameCountText.setText(String.valueOf(frameCount));
				if (incompleteFrameCountText != null) incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount));
			}
			else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP) {
				// The reply payload is two little-endian ints: the command at bytes 0 to 3 and the
				// AV channel at bytes 4 to 7.
				int command = Packet.byteArrayToInt_Little(data, 0);
				int avChannel = Packet.byteArrayToInt_Little(data, 4);
				
				if (playPauseButton != null) {
					// Any reply, whatever its command, re-enables the button that the click
					// disabled.
					playPauseButton.setEnabled(true);
				}
				switch (command) {
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE: 
					togglePlayPause();
					break;
					
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START: 
					
					if (playbackState == 3) {
						// A channel outside 0 to 31 is rejected with a toast. The state stays 3,
						// so the pending timeout later resets it to 0.
						if (avChannel < 0 || avChannel > 31) {
							Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
							break;
						}
						
						// Example: a reply carrying channel 5 makes playChannel 5 and the state 1.
						// The stream is then started with the view credentials, audio is enabled,
						// the snapshot is scheduled, and display begins before the monitor is
						// attached.
						playChannel = avChannel;
						playbackState = 1;
						
						if (camera != null) {
							camera.start(playChannel, viewAccount, viewPassword);
							camera.startListening(playChannel, listenEnabled);
							camera.setSnapshotByCurrentBitmap(PlaybackActivity.this, playChannel, snapshotPath);
							camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);
							monitor.enableDither(camera.mEnableDither);
							monitor.attachCamera(camera, playChannel);
							monitor.setMediaCodecListener(PlaybackActivity.this);
						}
				
						if (playPauseButton != null) {
							playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						}
					}
					else if (playbackState == 2) {
						togglePlayPause();
					}
					break;
					
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP: 

					// The local stream is torn down only if one is open; the state returns to 0
					// either way.
					if (playChannel >= 0 && camera != null) {
						camera.stopListening(playChannel);
						camera.stopShow(playChannel);
						camera.stop(playChannel);
						if(monitor != null)
						{	
							monitor.deattachCamera();
						}
					}
		
					playChannel = -1;
					playbackState = 0;

					if (playPauseButton != null) {
						playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
					}
					
					break;
				// The device reached the end of the recording. The local channel is stopped, STOP
				// is sent back to the device, and the rate labels are zeroed. State 4 with no
				// channel makes the next click start from the beginning.
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
				{
					if (playChannel >= 0 && camera != null) {
						camera.stop(playChannel);
						if(monitor != null)
						{	
							monitor.deattachCamera();
						}
						camera.commandRecordPlayControl(cameraChannel, 
								AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
					}
					Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
					
					if (frameRateText != null){
						frameRateText.setText("0");
					}
					
					if (bitRateText != null) {
						bitRateText.setText("0kb");
					}
		
					playChannel = -1;
					playbackState = 4;
					
					if (playPauseButton != null) {
						playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
					}
				}
					break;
				}
			}

			super.handleMessage(msg);
		}
	};
	
	private void initPortraitView(boolean isRunSoft) {
		// Keeps the screen on and requests fullscreen while the player is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);

		TextView barText =(TextView)this.findViewById(R.id.bar_text);
		barText.setText(this.getText(R.string.dialog_Playback));
		
		
		// The layout is set after the custom title bar, and every view reference below is
		// re-fetched because the old views are gone.
		setContentView(R.layout.playback_portrait);

		
		eventTypeText = (TextView) findViewById(R.id.txtEventType);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		frameCountText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		playPauseButton.setOnClickListener(playPauseClickListener);
		
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		eventTypeText.setText(NewMultiViewActivity.getEventType(this, eventType, false));
		eventTimeText.setText(eventTime.getLocalTime());
			
		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		fullScreenButton.setOnClickListener(fullScreenClickListener);
		fullScreenHardButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		fullScreenHardButton.setOnClickListener(fullScreenClickListener);
		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);

		// isRunSoft chooses between the soft monitor and the hard monitor; only the chosen layout
		// is made visible.
		if(isRunSoft){
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			
			monitor = (IMonitor)findViewById(R.id.softMonitor);
		}else{
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			
			monitor = (IMonitor)findViewById(R.id.hardMonitor);
		}
		// This runs even before any START reply, so attachCamera can receive a playChannel of -1.
		if (camera != null) {
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, playChannel);
		}
		monitor.setMediaCodecListener(this);
		
		// Starting (3) and playing (1) show the pause icon; stopped, paused and finished show
		// play.
		if ((playbackState ==3) || (playbackState == 1)) {
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);
	} else {
		playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
		}
	}
	
	private void initLandscapeView(boolean isRunSoft)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		setContentView(R.layout.playback_landscape);

		getActionBar().hide();
		
		// The landscape layout has no label views here. Nulling the fields makes messageHandler
		// skip its text updates.
		eventTypeText = null;
		eventTimeText = null;
		resolutionText = null;
		frameRateText = null;
		bitRateText = null;
		frameCountText = null;
		incompleteFrameCountText = null;

		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		if(isRunSoft){
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			
			monitor = (IMonitor)findViewById(R.id.softMonitor);
		}else{
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			
			monitor = (IMonitor)findViewById(R.id.hardMonitor);
		}
		
		// The monitor is bound only while a stream is open; otherwise the next START reply binds
		// it.
		if(playChannel >= 0)
		{
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, playChannel);
			monitor.setMediaCodecListener(this);
		}
	}
	
	/**
	 * The keys mirror the launching extras, with file_path added for the snapshot. setResult must
	 * precede finish for the caller to receive it.
	 */
	private void returnResult() {
		Bundle bundle = new Bundle();
		
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", snapshotPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		
		this.setResult(RESULT_OK, mIntent);
		this.finish();
	}
	
	/**
	 * Any existing file is replaced, and the bitmap is written as PNG, a lossless format, so the
	 * quality argument of 100 has no effect.
	 */
	public void saveMyBitmap(String bitName,Bitmap mBitmap){
		 File f = new File(bitName);
		  try { 
		   if(f.exists()){
			f.delete();
		   }
		   f.createNewFile();
		
		  } catch (IOException e) {
		  }
		 FileOutputStream fOut = null;
		  try {
			   fOut= new FileOutputStream(f);
		 } catch (FileNotFoundException e) {
		 }
		 mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		 try {
			 fOut.flush();
		 } catch (IOException e) {
		 } 
		 try { 
			 fOut.close();
		   } catch (IOException e) {
		 }
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i(TAG,"==== receiveChannelInfo ==== chanel = "+avChannel+" resultCode = "+resultCode);
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		// Only statistics for this camera and the open playback channel pass; they are posted as
		// what 99 for messageHandler.
		if ((this.camera != camera) || (avChannel != playChannel)) return;
		
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putInt("videoFPS", frameRate);
		bundle.putLong("videoBPS", bitRate);
		bundle.putInt("frameCount", frameCount);
		bundle.putInt("inCompleteFrameCount", incompleteFrameCount);
		Message msg = messageHandler.obtainMessage();
		msg.what = 99;
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Every IO control message from this camera is forwarded with what set to its type. The
		// handler reacts only to PLAYCONTROL replies.
		if (this.camera == camera) {			
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {

	}

	@Override
	public void retStartListen(Camera camera, int channel, Boolean startSuccess) {

	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i(TAG,"==== debugChannelInfo ==== chanel = "+avChannel+" resultCode = "+resultCode);
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			int sizeOfData, byte[] data) {
		
	}
	
	@Override
	public void OnSnapshotComplete() {
		
	}
	
	/**
	 * Flips playing (1) and paused (2). Pausing stops audio and detaches the monitor, and resuming
	 * reattaches it. Any other state is left as is but still takes the resume branch, so e.g.
	 * state 3 reattaches the monitor.
	 */
	private void togglePlayPause() {
		if (playChannel >= 0 && camera != null) {
			if (playbackState == 2) {
				playbackState = 1;
				if (playPauseButton != null) {
					playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				}
			}
			else if (playbackState == 1) {
				playbackState = 2;
				if (playPauseButton != null) {
					playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
				}
			}
		
			if(monitor!=null){
				if(playbackState==2){
					camera.stopListening(playChannel);
					monitor.deattachCamera();
				}else{
					camera.startListening(playChannel, true);
					monitor.enableDither(camera.mEnableDither);
					monitor.attachCamera(camera, playChannel);
				}
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp, boolean isHD) {
		Debug_Log.i("AAAA", "avChannel="+sessionChannel+"------mPlay="+playChannel);
		
		// Frame size is taken from decoded bitmaps of the current stream only and feeds the
		// resolution label.
		if ((this.camera == camera) && (sessionChannel == playChannel)) {
			if (bmp != null) {
				videoWidth = bmp.getWidth();
				videoHeight = bmp.getHeight();
			}
		}

	}

	@Override
	public void zoomSurface(float scaleFactor) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int what, byte[] header, boolean noChange, int codecId) {
			// The exact class is compared, so only a MediaCodecMonitor itself, not a subclass,
			// supplies the decoder's frame size.
			if (monitor != null && monitor.getClass().equals(MediaCodecMonitor.class)) {
				videoWidth = ((MediaCodecMonitor)monitor).getVideoWidth();
				videoHeight = ((MediaCodecMonitor)monitor).getVideoHeight();
			}
	}

	@Override
	public void Unavailable() {
		// Recovery runs once. The display is stopped, and after 1000 ms it is restarted and the
		// layout for the current orientation is rebuilt, which reattaches a monitor.
		if (unavailableHandled) {
			return;
		}
		
		unavailableHandled = true;
		
		if (monitor != null) {
			monitor.deattachCamera();
		}
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (camera != null) {
						camera.stopShow(playChannel);
						
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
								initPortraitView(NewMultiViewActivity.isRunSoft);
							}
						}, 1000);
					}
				}
			});
		}
		else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (camera != null) {
						camera.stopShow(playChannel);
						
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
								initLandscapeView(NewMultiViewActivity.isRunSoft);
							}
						}, 1000);
					}
				}
			});
		}
	}

	@Override
	public void monitorIsReady() {
		// The progress bar is hidden on the UI thread, since this callback comes from the monitor
		// view.
		if (progressBar != null) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					
				}
			});
			
		}
	}
}
