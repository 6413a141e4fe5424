/*
 * Plays back a recorded camera event, using the camera in NewMultiViewActivity.CameraList whose
 * UUID matches the one passed in. onCreate, the play button, the time ruler and onResume each send
 * a record-play START carrying the 8-byte time in recordTime, set playState to 3 and arm a
 * 5-second timeout. The device's reply comes in through receiveIOCtrlData, which posts it to
 * handler. The handler's START case then opens a new sessionChannel or reuses a paused one, and
 * attaches the monitor view to it. playState, sessionChannel and attachPending are shared by the
 * listeners, the lifecycle methods and the handler. Each layout rebuild looks up a fresh monitor
 * view and attaches it again.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is the camera's IOTC listener, its camera listener and the monitor's media-codec
 * listener, so frame statistics, control replies and decoder events all arrive at this one object.
 */
public class NewPlaybackActivity  extends SherlockActivity implements CameraListener  ,IRegisterIOTCListener,MediaCodecListener{
	private String devUuid;
	private String devUid;
	private String devNickname;
	private int cameraChannel;
	private String viewAccount;
	private String viewPassword;
	private Context context;
	
	private int eventType;
	private AVIOCTRLDEFs.STimeDay eventTime;
	private String eventUuid;
	
	private int videoWidth;
	private int videoHeight;
	
	private IMonitor monitor = null;
	private MyCamera camera = null;
	/**
	 * Holds the session channel the device assigned for playback, or -1 when none is open; most
	 * teardown and attach steps check for a value of 0 or more first.
	 */
	private int sessionChannel = -1;
	/**
	 * The values are set in this file as follows: 3 after a START is sent, 1 once the device
	 * accepts it, 2 when paused, 4 when playback reaches its end, and 0 after STOP or a timeout.
	 * Because the field is static, its value outlives this activity instance.
	 */
	private static int playState = 0;
	private boolean listenEnabled = true; // for Audio in
	private boolean unavailableHandled = false;
	
	private TextView eventTypeText;
	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView frameRateText;
	private TextView bitRateText;
	private TextView frameCountText;
	private TextView incompleteFrameCountText;
	private ImageButton playPauseButton;
	private ImageButton fullScreenButton;
	private ImageButton fullScreenHardButton;
	private RelativeLayout softMonitorLayout;
	private RelativeLayout hardMonitorLayout;
	private ProgressBar progressBar;
	private final int screenWidth = 720;
	private final int screenHeight = 1280;
	/**
	 * Set in onCreate from the files directory, the camera UID, the channel and the event time. It
	 * is handed to the camera when a session starts and returned to the caller in
	 * finishWithResult.
	 */
	private String snapshotPath = "";
	
	private TextView numberText;
    private ScaleView scaleView;
	/**
	 * Layout as written by onNumberChanged and read by the setup code: bytes 0 and 1 hold the year
	 * in little-endian order, then month, day, weekday, hour, minute and second.
	 */
	byte recordTime[] = new byte[8];
	/**
	 * Starts at 1 and becomes 0 only when togglePlayPause pauses. From then on, a start response
	 * reattaches to the current session, while one is open and the response names it, instead of
	 * opening a new one.
	 */
	private int attachPending = 1;
	/**
	 * startTimeMillis is the event time parsed in setupPortraitLayout and is the ruler's zero
	 * point; the other two are that time moved by the ruler's minute offset.
	 */
	private long startTimeMillis = 0;
	private long displayTimeMillis = 0;
	private long selectedTimeMillis = 0;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.newplayback_portrait);
		
		// A missing extras bundle leaves eventTime null, and the code below calls methods on
		// eventTime whenever a camera was found.
		Bundle bundle = this.getIntent().getExtras();
		devUuid = (null != bundle) ? bundle.getString("dev_uuid") : "";
		devUid = (null != bundle) ? bundle.getString("dev_uid") : "";
		devNickname = (null != bundle) ? bundle.getString("dev_nickname") : "";
		cameraChannel = (null != bundle) ? bundle.getInt("camera_channel") : -1;
		viewAccount = (null != bundle) ? bundle.getString("view_acc") : "";
		viewPassword = (null != bundle) ? bundle.getString("view_pwd") : "";
		eventType = (null != bundle) ? bundle.getInt("event_type") : -1;
		eventUuid = (null != bundle) ? bundle.getString("event_uuid") : null;
		eventTime = (null != bundle) ? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null;
		
		// Only the first camera whose UUID matches, ignoring case, is used. If none matches,
		// camera stays null, so no playback is requested and the listeners are never registered.
		for (MyCamera c : NewMultiViewActivity.CameraList) {
			if (devUuid.equalsIgnoreCase(c.getUUID())) {
				camera = c;
				camera.registerIOTCListener(this);
				camera.SetCameraListener(this);
				camera.resetEventCount();
				break;
			}
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// recordTime starts as a copy of the event time, so a later pause or resume asks for the
		// same moment until the ruler or the play button changes it.
		if (camera != null) {
			attachPending = 1;
			recordTime = eventTime.toByteArray();
			camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
			playState = 3;
			handler.postDelayed(timeoutRunnable,  TIMEOUT);
		}
		
		//start playback... We have done this in Control/Message callback.
		if (camera != null)
			snapshotPath = getFilesDir().toString() + "/" + camera.getUID() + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";
		
		// A rotation of 0 or 180 degrees is treated as portrait; 90 and 270 take the landscape
		// layout.
		int rotation = display.getOrientation();
	    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
	    	this.setupPortraitLayout(NewMultiViewActivity.isRunSoft);
	    } else {
	    	this.setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
	    }
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The pending timeout is cancelled first so it cannot toast after the activity has gone.
    	removeTimeoutCallback();
    	
		if (camera != null) {
	        camera.unregisterIOTCListener(this);
	        camera.SetCameraListener(null);
	        // The STOP command goes out only when a session is open. onPause sets sessionChannel
	        // to -1, so after a pause this block is skipped.
	        if (sessionChannel >= 0) {
				Log.i("robin", "==== quit stop====");
				camera.stop(sessionChannel);
				camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
	            sessionChannel = -1;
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
		Log.i("robin", "==== onPause ====");

		removeTimeoutCallback();

    	// The stop command is sent only when a session exists. Setting sessionChannel to -1 keeps
    	// onDestroy from stopping it a second time; onResume requests the playback again.
    	if (camera != null) {
    		camera.unregisterIOTCListener(this);
    		if (sessionChannel >= 0) {
    			camera.stop(sessionChannel);
				camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
    			sessionChannel = -1;
    		}
    	}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// onPause unregisters the listener, so it has to be registered again here or device
		// replies would never reach the handler.
		if (camera != null) camera.registerIOTCListener(this);
		// Playback that onPause stopped is requested again from the last requested time.
		if (camera != null && playState == 1 && sessionChannel < 0) {
			camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, recordTime);
			playState = 3;
			handler.postDelayed(timeoutRunnable,  TIMEOUT);
		}
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The monitor is detached before the layout is rebuilt, because setContentView replaces
		// the view tree and the setup method attaches the new monitor.
		if (monitor != null)
			monitor.deattachCamera();
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
		} 
		else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setupPortraitLayout(NewMultiViewActivity.isRunSoft);
		}
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In landscape, Back only asks for portrait and returns false without calling super, so
		// the activity stays open. In portrait it hands the result to the caller before the
		// default Back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				Debug_Log.i("NewPlaybackActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					
				});
				return false;
			}
			else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				Debug_Log.i("NewPlaybackActivity", "==== onKeyDown quit====");
				finishWithResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Removing the callback from handler cancels a START timeout that has not fired yet; the
	 * method is called from both onPause and onDestroy.
	 */
	private void removeTimeoutCallback() {
		if(timeoutRunnable != null) {
			Debug_Log.i("NewPlaybackActivity", "==== reMoveDelayRun ====");
			handler.removeCallbacks(timeoutRunnable);
		}
	}
    
	/**
	 * Rebuilds the portrait views and the time ruler from the current state. It runs from
	 * onCreate, on rotation and after Unavailable, so it must not reset playState or
	 * sessionChannel.
	 */
	private void setupPortraitLayout(boolean isRunSoft) {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		ActionBar actionBar = this.getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		
		TextView tv= (TextView )findViewById(R.id.bar_text);
		tv.setText(this.getText(R.string.dialog_Playback));
		
		
		// The content view is set after the action bar is configured. Every view reference below
		// comes from this new tree, which is why the monitor is looked up and attached again.
		this.setContentView(R.layout.newplayback_portrait);

		eventTypeText = (TextView)findViewById(R.id.txtEventType);
		eventTimeText = (TextView)findViewById(R.id.txtEventTime);
		resolutionText = (TextView)findViewById(R.id.txtResolution);
		frameRateText = (TextView)findViewById(R.id.txtFrameRate);
		bitRateText = (TextView)findViewById(R.id.txtBitRate);
		frameCountText = (TextView)findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView)findViewById(R.id.txtIncompleteFrameCount);
		playPauseButton = (ImageButton)findViewById(R.id.btn_playpause);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		playPauseButton.setOnClickListener(playPauseListener);
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		
		eventTypeText.setText(NewMultiViewActivity.getEventType(this, eventType, false));
		eventTimeText.setText(eventTime.getLocalTime());
		fullScreenButton = (ImageButton)findViewById(R.id.btn_FullScreen);
		fullScreenButton.setOnClickListener(fullScreenListener);
		
		fullScreenHardButton = (ImageButton)findViewById(R.id.btn_FullScreen_Hard);
		fullScreenHardButton.setOnClickListener(fullScreenListener);
		
		softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);

		// isRunSoft chooses between the software monitor view and the hardware one. Only the
		// chosen layout is visible, and it becomes the monitor that gets attached.
		if (isRunSoft) {
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			
			monitor = (IMonitor)findViewById(R.id.softMonitor);
		} else {
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			
			monitor = (IMonitor)findViewById(R.id.hardMonitor);
		}
		// Unlike the landscape layout, the monitor is attached here whenever a camera exists, even
		// while sessionChannel is still -1.
		if (camera != null) {
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, sessionChannel);
		}
		monitor.setMediaCodecListener(this);
		
		// The button shows pause while playback is running or a START is waiting for its reply
		// (states 1 and 3), and play in every other state.
		if (playState == 3 || playState == 1) {
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		} else {
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
		}
		
		// The year is rebuilt from its two bytes. For example, 2016 is stored as bytes -32 and 7,
		// and (7 << 8) | (-32 & 0xFF) = 1792 + 224 = 2016.
		String recordTimeText = String.format("%4d-%2d-%2d %2d:%2d:%2d", 
				(recordTime[1] & 0xFF) << 8       //高8位与0xFF与
				| (recordTime[0] & 0xFF),			//低8位与0xFF与
				recordTime[2],
				recordTime[3],
				recordTime[5],
				recordTime[6],
				recordTime[7]);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		// If parsing fails, date keeps the current time from new Date(), so the ruler is centred
		// on now rather than on the event.
		try {
			date = sdf.parse(recordTimeText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		startTimeMillis = date.getTime();
		
		numberText = (TextView) findViewById(R.id.tvNumber);
        scaleView = (ScaleView) findViewById(R.id.scaleview);
        //30分钟的刻度尺
        scaleView.setMaxNumber(30);
        scaleView.setMinNumber(-30);
        scaleView.setScaleNumber(1);
        scaleView.setAllBlockNum(30);
        scaleView.setTextSize(30);
        scaleView.setCenterNum(0);
        scaleView.setInitTime(date.getTime());

        //刻度被移动
        scaleView.setNumberListener(new ScaleView.ScaleNumberListener() {
            @Override
            public void onNumberChanged(int time) {
            	// time is a minute offset from the ruler centre. For example, -5 gives
            	// startTimeMillis - 300000, for the displayed text and the value sent to the device.
            	displayTimeMillis = startTimeMillis + time*60*1000;
            	selectedTimeMillis = startTimeMillis + time*60*1000;
            	Date date = new Date(displayTimeMillis);
            	Date date2 = new Date(selectedTimeMillis);
            	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            	
            	// The offset time is written back in the recordTime byte layout using
            	// java.util.Date's getters: getYear counts from 1900, getMonth from 0, and getDay
            	// gives the weekday starting at 0 for Sunday.
            	int year = date2.getYear()+1900;
                recordTime[0] = (byte)(year);
                recordTime[1] = (byte)((year>>8)&0xFF);
                recordTime[2] = (byte)(date2.getMonth()+1);
                recordTime[3] = (byte)date2.getDate();
                recordTime[4] = (byte)date2.getDay();
                recordTime[5] = (byte)date2.getHours();
                recordTime[6] = (byte)date2.getMinutes();
                // Seconds are forced to 0, so a START sent from the ruler always begins on a whole
                // minute.
                recordTime[7] = 0;
            	
                numberText.setText(sdf.format(date));
            }

			@Override
			public void onStateChanged(int state) {
				// When the ruler reports state 1, a running session is paused first, then START is
				// sent for the selected time. A reply that names the same channel is reattached by
				// the handler's START case.
				if (state == 1) {
					togglePlayPause();
					if (camera != null) {
						camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, recordTime);
						playState = 3;
						handler.postDelayed(timeoutRunnable,  TIMEOUT);
					}
				}
			}
        });

	}
	
	private void setupLandscapeLayout(boolean isRunSoft) {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.setContentView(R.layout.playback_landscape);
		getActionBar().hide();
		
		eventTypeText = null;
		eventTimeText = null;
		resolutionText = null;
		frameRateText = null;
		bitRateText = null;
		frameCountText = null;
		incompleteFrameCountText = null;
	
		softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		if (isRunSoft) {
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
			
			monitor = (IMonitor)findViewById(R.id.softMonitor);
		} else {
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			
			monitor = (IMonitor)findViewById(R.id.hardMonitor);
		}
		
		if (sessionChannel >=0) {
			monitor.enableDither(camera.mEnableDither);
			monitor.attachCamera(camera, sessionChannel);
			monitor.setMediaCodecListener(this);
		}
	}
	
	private View.OnClickListener fullScreenListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (NewPlaybackActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						NewPlaybackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			});
		}
		
	};

	private View.OnClickListener playPauseListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// togglePlayPause only acts when a session is open. Either way, a new START follows
			// for one minute past the last requested time.
			togglePlayPause();
			
			if (camera != null) {
				// Only the minute byte is incremented. Rebuilding the time through
				// java.util.Date's lenient constructor carries the overflow, so 23:59 on 31
				// December becomes 00:00 on 1 January of the next year.
				recordTime[6]++;	//直接将分钟上调一分钟
				// Minute 60 carries on into the hour, day, month and year.
				recordTime = AVIOCTRLDEFs.STimeDay.fromMillis(new Date(((recordTime[1] & 0xFF) << 8 | (recordTime[0] & 0xFF)) - 1900,
						recordTime[2] - 1, recordTime[3], recordTime[5], recordTime[6], recordTime[7]).getTime()).toByteArray();
				camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, recordTime);
				
				playState = 3;
				handler.postDelayed(timeoutRunnable,  TIMEOUT);
				
			}
		}
	};
	
	/**
	 * Returns the event's identity, its device and the snapshot path to the caller with RESULT_OK,
	 * then closes the activity.
	 */
	private void finishWithResult() {
		Bundle bundle = new Bundle();
		
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", snapshotPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
        finish();
	}
	
	/**
	 * Milliseconds to wait for a START reply before the timeout runnable gives up.
	 */
	private final int TIMEOUT = 5000;
    
    /**
     * Runs through handler after TIMEOUT. It acts only if no session was opened and the request is
     * still pending (playState 3), resetting the state to 0 and showing the play icon again.
     */
    private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("NewPlaybackActivity", "==== delayRun Run ====");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sessionChannel < 0 && playState == 3) {
						playState = 0;
						Toast.makeText(NewPlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
				    	if (playPauseButton != null) {
				    		playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
				    	}
					}
				}
			});
		}
	};
	
	/**
	 * The Handler is created while the activity is being built, so its messages run on that
	 * thread. The listener callbacks post here so that view updates happen on the UI thread and
	 * not on the caller's thread.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle bundle = msg.getData();
			byte [] data = bundle.getByteArray("data");
			
			// what 99 is the code receiveFrameInfo uses for frame statistics. The statistic views
			// are null in landscape, so each one is checked before it is updated.
			if (msg.what == 99) {
				int fps = bundle.getInt("videoFPS");	
				long videoBPS = bundle.getLong("videoBPS");
				int frameCount = bundle.getInt("frameCount");
				int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");
			
				if (resolutionText != null) {
					resolutionText.setText(videoWidth + "x" + videoHeight);
				}
				if (frameRateText != null) frameRateText.setText(String.valueOf(fps));
				if (bitRateText != null) bitRateText.setText(videoBPS + "kb");
				if (frameCountText != null) frameCountText.setText(String.valueOf(frameCount));
				if (incompleteFrameCountText != null) incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount));
			} else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP) {
				int command = Packet.byteArrayToInt_Little(data, 0);
				int result = Packet.byteArrayToInt_Little(data, 4);
				if (playPauseButton != null) {
					playPauseButton.setEnabled(true);
				}
				
				switch (command) {
				// A PAUSE reply only flips the local play or pause state; the session itself is
				// left open.
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
					togglePlayPause();
					break;
				// The full teardown order is listening, showing, then the session, followed by
				// detaching the monitor. State and button are reset even when no session was open.
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
					{
						Log.i("robin", "AVIOCTRL_RECORD_PLAY_STOP");
						if(sessionChannel >= 0 && camera != null) {
							camera.stopListening(sessionChannel);
							camera.stopShow(sessionChannel);
							camera.stop(sessionChannel);
							if (monitor != null) {
								monitor.deattachCamera();
							}
						}
						sessionChannel = -1;
						playState = 0;
						if (playPauseButton != null) {
							playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
						}
					}
					break;
				// At the end of the recording the session is closed locally and STOP is sent to
				// the device. If the device answers it, the STOP case finds sessionChannel already
				// -1 and only resets state and button.
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
			        if(sessionChannel >= 0 && camera != null) {
			        	camera.stop(sessionChannel);
			        	if (monitor != null) {
							monitor.deattachCamera();
						}
						camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
			        }
			        Toast.makeText(NewPlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
			        
			        if (frameRateText != null) {
			        	frameRateText.setText("0");
			        }
				    if (bitRateText != null) {
				    	bitRateText.setText("0kb");
				    }
				    sessionChannel = -1;
				    // State 4 is neither 1 nor 3, so onResume will not restart playback and the
				    // button shows play.
				    playState = 4;
				    
			    	if (playPauseButton != null) {
				    	playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
			    	}
					break;
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
					System.out.println("AVIOCTRL_RECORD_PLAY_START");
					// START replies are handled only while a request is pending (state 3); in any
					// other state the reply is ignored.
					if (playState == 3) {
						// A paused session is reused rather than restarted. attachPending is 0
						// only after togglePlayPause detached the monitor, so this branch
						// reattaches audio and video to the existing sessionChannel when the
						// reply names that channel; any other result goes the ways below.
						if (attachPending == 0 && sessionChannel >= 0 && result == sessionChannel && monitor != null) {
							playState = 1;
							camera.startListening(sessionChannel, true);
							monitor.enableDither(camera.mEnableDither);
							monitor.attachCamera(camera, sessionChannel);
							if (playPauseButton != null) {
								 playPauseButton.setBackgroundResource(R.drawable.btn_pause);
							}
							// Command 17 is sent with the original event time once playback
							// resumes on the same channel; its reply is handled in case 17 below.
							camera.commandRecordPlayControl(cameraChannel, 17, 0, eventTime.toByteArray());
							break;
						}
						// The result field carries the new session channel; only 0 to 31 is
						// accepted as a channel. Any other value falls through to the failure
						// toast and leaves sessionChannel as it was.
						if (result >= 0 && result <= 31) {
							sessionChannel = result;
							
							playState = 1;
							if (camera != null) {
								// A new session is opened with the viewing credentials and started
								// in order: listening, snapshot target, showing, then the monitor
								// attach, which needs the session to exist.
								camera.start(sessionChannel, viewAccount, viewPassword);
								camera.startListening(sessionChannel, listenEnabled);
								camera.setSnapshotByCurrentBitmap(NewPlaybackActivity.this, sessionChannel, snapshotPath);
								camera.startShow(sessionChannel, false, NewMultiViewActivity.isRunSoft, false);
								monitor.enableDither(camera.mEnableDither);
								monitor.attachCamera(camera, sessionChannel);
								monitor.setMediaCodecListener(NewPlaybackActivity.this);
							}
							if (playPauseButton != null) {
								 playPauseButton.setBackgroundResource(R.drawable.btn_pause);
							}
							camera.commandRecordPlayControl(cameraChannel, 17, 0, eventTime.toByteArray());
							break;
						}
						Toast.makeText(NewPlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
					}
					break;
				// Reply to command 17: result -1 shows the timeout tip, -2 shows the end tip, and
				// any other value is ignored.
				case 17:
					if(result == -1)
					{
						Toast.makeText(NewPlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						break;
					}
					if(result == -2) {
						Toast.makeText(NewPlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Deletes any existing file at bitName and writes mBitmap to it as a PNG at quality 100.
	 */
	public void saveMyBitmap(String bitName,Bitmap mBitmap) {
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
			fOut = new FileOutputStream(f);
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
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		Debug_Log.i("NewPlaybackActivity", "==== receiveChannelInfo ==== chanel = " + sessionChannel + " resultCode = " + resultCode);
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) 
	{
		// Statistics are forwarded only for this activity's camera and its current session, so
		// other channels of the same camera are filtered out.
		if (this.camera != camera || sessionChannel != this.sessionChannel) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putInt("videoFPS", frameRate);
		bundle.putLong("videoBPS", bitRate);
		bundle.putInt("frameCount", frameCount);
		bundle.putInt("inCompleteFrameCount", incompleteFrameCount);
		
		Message msg = handler.obtainMessage();
		msg.what = 99;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) 
	{
		// Only the camera is checked here, not the channel. Control replies arrive on the control
		// channel, and the handler reads the session number from the reply data itself.
		if (this.camera != camera) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);
		        
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
	}
	
	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int ret) 
	{
	}
	

	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean ret) 
	{
		
	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		Debug_Log.i("NewPlaybackActivity", "==== debugChannelInfo ==== chanel = " + sessionChannel + " resultCode = " + resultCode);
	}

	@Override
	public void debugIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, int dataSize, byte[] data) {
		
	}
	
	/**
	 * Switches between playing (1) and paused (2), and does nothing without an open session.
	 * States 3 and 4 keep their value but still update nothing.
	 */
	private void togglePlayPause() {
		if(sessionChannel >= 0 && camera != null) {
			if (playState == 2) {	//Pause ==> Play
				playState = 1;
				
		    	if (playPauseButton != null) {
		    		 playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		    	}
			} else if (playState == 1) {	// Play ==> Pause
				playState = 2;
		    	if (playPauseButton != null) {
		    		playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
		    	}
			}
			
			// Pausing stops the audio and detaches the monitor while keeping the session open.
			// attachPending becomes 0 so the next matching START reply reattaches to that channel
			// instead of opening another one.
			if (monitor != null && playState == 2) {
				camera.stopListening(sessionChannel);
				monitor.deattachCamera();
				attachPending = 0;
			}
		}

	 }
	
	    @Override
	    public void receiveFrameData(Camera camera, int sessionChannel,
				Bitmap bmp, boolean isIframe) {
			if (this.camera != camera || sessionChannel != this.sessionChannel) {
				return;
			}

			// The bitmap size is stored only for the resolution text shown by the statistics
			// message.
			if (bmp != null) {
				videoWidth = bmp.getWidth();
				videoHeight =bmp.getHeight();
			}
	   }

	    @Override
    	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
    			byte[] buf, int length, int frameInfoSize, byte[] info,
    			boolean isIframe, int codecId) 
	    {
	    	
	    	
	    	// The exact class is compared, so only a MediaCodecMonitor itself, not a subclass,
	    	// supplies the decoded video size.
	    	if (monitor == null || monitor.getClass().equals(MediaCodecMonitor.class) == false)
	    		return;

	    	this.videoWidth = ((MediaCodecMonitor)monitor).getVideoWidth();
	    	this.videoHeight = ((MediaCodecMonitor)monitor).getVideoHeight();

	    }

	    @Override
	    public void Unavailable() {
	    	// unavailableHandled ensures the recovery below runs at most once for each activity
	    	// instance; later calls return at once.
	    	if (!unavailableHandled)
	    	{
	    		unavailableHandled = true;
	    	}
	    	else
	    		return;
	    	// Recovery detaches the monitor, stops the show, and after 1000 ms restarts it and
	    	// rebuilds the layout for the current orientation, which attaches the new monitor. Any
	    	// other orientation value skips the restart.
	    	if (monitor != null) {
				monitor.deattachCamera();
			}
	    	Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        if (camera != null) {
				        	camera.stopShow(sessionChannel);
				        	
				        	handler.postDelayed(new Runnable() {
								@Override
								public void run() {
			        	        	camera.startShow(sessionChannel, true, NewMultiViewActivity.isRunSoft, false);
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
				        if (camera != null) {
				        	camera.stopShow(sessionChannel);
				        	
				        	handler.postDelayed(new Runnable() {
								@Override
								public void run() {
			        	        	camera.startShow(sessionChannel, true, NewMultiViewActivity.isRunSoft, false);
			        	        	setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
				        }
					}
				});
			}
	    }
	@Override
	public void OnSnapshotComplete() {
		
	}

	@Override
	public void zoomSurface(float zoomR) {
		
	}

	@Override
	public void monitorIsReady() {
		// The callback may come from a non-UI thread, so hiding the progress bar is posted to the
		// UI thread.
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
