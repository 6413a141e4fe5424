/*
 * Shows and edits the settings of one camera, chosen by the dev_uuid and dev_uid extras and
 * matched against NewMultiViewActivity.DeviceList and CameraList. Camera callbacks pack each
 * result code or IO-control payload into a Message for the handler, which parses replies by type
 * on the main thread and updates fields and views. Sub-screens for password, recording mode and
 * events start with request codes 1, 2 and 3, and onActivityResult applies what they return.
 * Reset, time sync and the notification switch show progress and finish through handler-posted
 * timeouts or an HTTP callback. finishWithResult, or ok() after a remove confirmation, reports
 * back to the caller.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the camera callback interface, the OK/Cancel dialog listener used by the remove
 * confirmation, and the TPNSTask response listener used by the notification switch.
 */
public class EditDeviceActivity extends Activity implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, TPNSTask.ResponseListener
{
    public  static final int INTERVAL_OFF  = 6;
    public  static List<AVIOCTRLDEFs.SWifiAp> m_wifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
    /**
     * Static, so every instance and other classes share it. onCreate sets it to the camera whose
     * UUID and UID match. If no camera matches, it keeps whatever value it held before.
     * receiveChannelInfo and receiveIOCtrlData compare the reporting camera against it.
     */
    public  static MyCamera  mCamera    = null;
    /**
     * Overlay shown while a reset or a notification change is in progress. progressText below
     * holds its message.
     */
    private RelativeLayout loadingLayout = null;
    private TextView       progressText  = null;

    private EditDeviceActivity activity = null;
    private String  connStatus;
    private String  devUuid;
    private String  devUid;
    private String  viewPwd;
    private DeviceInfo deviceInfo = null;

    /**
     * Set from the results for request codes 0, 1 and 3. Only handleSettingResult reads it, and it
     * reconnects the camera when this is true.
     */
    private boolean needReconnect       = false;
    private boolean reconnecting        = false;
    private boolean connected           = false;
    private boolean motionEnabled       = false;
    private boolean audioEnabled        = false;
    private boolean recordEnabled       = false;
    private boolean alarmEnabled        = false;
    private boolean ledEnabled          = false;
    private boolean nightModeEnabled    = false;
    /**
     * Cleared when the type 1057 reply arrives.
     */
    private boolean settingsPending     = true;
    private boolean dataLoaded          = false;

    /**
     * settingByte1 to settingByte4 and settingValue stay -1 until a type 1057 reply fills them
     * from bytes 4 to 7 and the int at offset 8.
     */
    private byte    settingByte1        = -1;
    private byte    settingByte2        = -1;
    private byte    settingByte3        = -1;
    private byte    settingByte4        = -1;
    private int     settingValue        = -1;

    /**
     * Index into recordingModes. -1 means no valid mode is known yet. Replies only store values
     * from 0 to 2.
     */
    private int     recordingMode       = -1;
    private String[] recordingModes       = null;
    private int     sdCardStatus        = -1;
    private int     motionSensitivity   = -1;
    /**
     * Set only by handleSettingResult after a password change. finishWithResult sends it as
     * PWDChange.
     */
    Boolean passwordChanged = false;

    private SharedPreferences preferences = null;
    /**
     * Marks that an HTTP response or reset outcome is expected. httpResponse acts only while it is
     * true. timeoutTask and httpResponse clear it.
     */
    private boolean saveRequested = false;
    private boolean notificationPending = false;
    private Switch notificationSwitch;

    //UI元素
    private ImageView       deviceImage         = null;
	private LinearLayout    touchLayout		    = null;
    private LinearLayout	passwordLayout      = null;
    private LinearLayout	recordingLayout     = null;
    private LinearLayout	eventLayout         = null;
    private LinearLayout	reconnectLayout     = null;
    private RelativeLayout  comboLayout         = null;
    private LinearLayout    removeLayout        = null;
    private LinearLayout    ringtoneLayout      = null;
    private LinearLayout    infoLayout          = null;
    private LinearLayout    wifiLayout          = null;

    private LinearLayout    sdCardInfoLayout    = null;
	private LinearLayout    timeSyncLayout	    = null;
	private LinearLayout    resetDeviceLayout   = null;

    private TextView        changePasswordText  = null;
    private TextView        recordingModeText   = null;
    private TextView        recordingText       = null;
    private TextView        eventText           = null;
    private TextView        infoTitleText       = null;
    private TextView        ringtoneTitleText   = null;
	private TextView        syncText            = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
		TextView bar_text = (TextView)findViewById(R.id.bar_text);
		bar_text.setText(getText(R.string.txtDeviceSetting));

        // Cleared on entry. Only a confirmed reset on this screen sets it back to true.
        SetWiFiActivity.resetDevice = false;
        setContentView(R.layout.edit_device);

        preferences = getSharedPreferences("userdata", MODE_PRIVATE);

        // Both ids are required, because the loops below call equalsIgnoreCase on them.
        Bundle bd = EditDeviceActivity.this.getIntent().getExtras();
        devUuid = bd.getString("dev_uuid");
        devUid = bd.getString("dev_uid");

        viewPwd = bd.getString("view_pwd");//监控密码
        connStatus = bd.getString("conn_status");



        // Takes the first DeviceInfo whose UUID and UID both match, ignoring case. deviceInfo
        // stays null if none match, but initViews reads deviceInfo.Type, so a match must exist.
        for (DeviceInfo dev : NewMultiViewActivity.DeviceList){
            if (devUuid.equalsIgnoreCase(dev.UUID)&& devUid.equalsIgnoreCase(dev.UID)){
                deviceInfo = dev;
                break;
            }

        }

        // Registers this activity on the matched camera so its callbacks start feeding the
        // handler. finishWithResult and resetDeviceTask remove the registration.
        for (MyCamera cam : NewMultiViewActivity.CameraList){
            if (devUuid.equalsIgnoreCase(cam.getUUID()) && devUid.equalsIgnoreCase(cam.getUID())){
                mCamera = cam;//摄像机对象
                mCamera.registerIOTCListener(this);
                break;
			}
		}

        // Runs after the lookups, since it reads deviceInfo to set up the ringtone row, the switch
        // and the mode labels.
        initViews();

        //Set Device Image
        if (deviceInfo != null)
        {
            // Uses the saved snapshot under Thumbnail/<UID>/Snapshot on external storage as the
            // header image. The gray logo is used only when the file is missing. A file that
            // exists but does not decode leaves the image as the layout set it.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.UID + "/Snapshot/Snapshot.png");
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    Debug_Log.i("EditDeviceActivity", "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
                    deviceImage.setBackground(new BitmapDrawable(bitmap));
                }
            } else {
                deviceImage.setImageResource(R.drawable.ic_logo_gray);
            }
        }

        // Settings rows are enabled, and the recording mode requested, only when the session and
        // channel 0 are both already connected. Otherwise the rows keep the enabled state the
        // layout gives them.
        if (mCamera != null && mCamera.isSessionConnected() && mCamera.isChannelConnected(0)) {
            setSettingsEnabled(true);
            requestRecordMode();
        }

        //Set Click Event
        passwordLayout.setOnClickListener(passwordClickListener);
        recordingLayout.setOnClickListener(recordingModeClickListener);
        eventLayout.setOnClickListener(eventClickListener);

        infoLayout.setOnClickListener(infoClickListener);
        wifiLayout.setOnClickListener(wifiClickListener);
        sdCardInfoLayout.setOnClickListener(sdCardClickListener);
		timeSyncLayout.setOnClickListener(timeSyncClickListener);
		resetDeviceLayout.setOnClickListener(resetClickListener);
		ringtoneLayout.setOnClickListener(ringtoneClickListener);
        removeLayout.setOnClickListener(deleteClickListener);
        // Tapping the background closes the soft keyboard. Together with the window mode set
        // below, this keeps the keyboard hidden on this screen.
        touchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(touchLayout.getWindowToken(), 0);
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Looks up all views and sets up the parts that depend on deviceInfo. It must run after
     * setContentView and after deviceInfo is found.
     */
    private void initViews(){
        deviceImage = (ImageView) findViewById(R.id.imgDev);
        touchLayout = (LinearLayout) findViewById(R.id.touch_layout);
        passwordLayout = (LinearLayout) findViewById(R.id.layoutPwd);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        eventLayout = (LinearLayout) findViewById(R.id.layoutEvent);
        loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
        progressText = (TextView)findViewById(R.id.progress_txt);
        reconnectLayout = (LinearLayout) findViewById(R.id.layoutReconnect);
        removeLayout = (LinearLayout) findViewById(R.id.layoutRemove);
        comboLayout = (RelativeLayout)findViewById(R.id.layoutCombo);
        ringtoneLayout = (LinearLayout) findViewById(R.id.layoutRingtone);

        // The ringtone row shows only for the doorphone device type.
        if (deviceInfo.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE)
            ringtoneLayout.setVisibility(View.VISIBLE);
        else
            ringtoneLayout.setVisibility(View.GONE);

        infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);
        wifiLayout = (LinearLayout) findViewById(R.id.llayout_wifi);

        sdCardInfoLayout = (LinearLayout) findViewById(R.id.layoutSDCardInfo);
        timeSyncLayout = (LinearLayout) findViewById(R.id.layoutTimeSync);
        resetDeviceLayout = (LinearLayout) findViewById(R.id.layoutResetDevice);

        recordingText = (TextView) findViewById(R.id.tvRecording);
        eventText = (TextView) findViewById(R.id.tvEvent);
        syncText = (TextView) findViewById(R.id.text_sync);
        changePasswordText = (TextView) findViewById(R.id.tvChangePw);
        recordingModeText = (TextView) findViewById(R.id.tvRecordingMode);
        infoTitleText = (TextView) findViewById(R.id.tvInfoTitle);
        ringtoneTitleText = (TextView) findViewById(R.id.tvRingtoneTitle);


        notificationSwitch = (Switch) findViewById(R.id.swNotificationMode);
        // A NotificationMode of 1 means on. Any other value shows the switch off.
        if(deviceInfo.NotificationMode == 1){
            notificationSwitch.setChecked(true);
        }
        else{
            notificationSwitch.setChecked(false);
        }

        // The Switch has already toggled when onClick runs. The handler flips NotificationMode and
        // calls mapping or unmapping for the UID. The listener is registered before the request so
        // the outcome reaches httpResponse, which confirms or reverts the change.
        notificationSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRequested = true;
                loadingLayout.setVisibility(View.VISIBLE);
                progressText.setText(getText(R.string.txt_processing));

                TPNSTask.registResponseListener(EditDeviceActivity.this);
                if (deviceInfo.NotificationMode == 1){
                    deviceInfo.NotificationMode = 0;
                    GoogleFcmPush.unmapping(EditDeviceActivity.this, deviceInfo.UID);
                }
                else{
                    deviceInfo.NotificationMode = 1;
                    GoogleFcmPush.mapping(EditDeviceActivity.this, deviceInfo.UID);
                }
            }
        });

        reconnectLayout.setEnabled(true);
        // The labels depend on device type. recordingMode indexes this array, so both arrays must
        // hold at least three entries.
        if (deviceInfo.Type == InitCamActivity.DEVICE_TYEP_DOORPHONE)
            recordingModes = getResources().getStringArray(R.array.recording_mode_doorphone);
        else
            recordingModes = getResources().getStringArray(R.array.recording_mode_cam);
    }

    /**
     * Enables or disables the rows that need a live connection, together with their labels. Wi-Fi,
     * time sync, reset, ringtone, remove and the notification switch are never changed here.
     */
    private void setSettingsEnabled(Boolean enabled)
    {
        Debug_Log.i("EditDeviceActivity", "setEnabledSettingView = " + enabled);
        if (enabled) {
            passwordLayout.setEnabled(true);
            recordingLayout.setEnabled(true);
            eventLayout.setEnabled(true);
            infoLayout.setEnabled(true);

            sdCardInfoLayout.setEnabled(true);

            changePasswordText.setEnabled(true);
            recordingModeText.setEnabled(true);

            recordingText.setEnabled(true);
            eventText.setEnabled(true);
            infoTitleText.setEnabled(true);
        } else {
            passwordLayout.setEnabled(false);
            recordingLayout.setEnabled(false);
            eventLayout.setEnabled(false);
            infoLayout.setEnabled(false);

            sdCardInfoLayout.setEnabled(false);

            changePasswordText.setEnabled(false);
            recordingModeText.setEnabled(false);

            recordingText.setEnabled(false);
            eventText.setEnabled(false);
            infoTitleText.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity again each time the screen returns, so ok() and cancel() below
        // receive the dialog's buttons.
        Custom_OkCancle_Dialog.SetDialogListener(this);
    }

    @Override
    protected void onDestroy() {
        // A pending reset timeout or reset step is dropped, so it does not act after the screen is
        // gone.
        cancelTimeout();
        handler.removeCallbacks(resetDeviceTask);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first sends the result through finishWithResult, then the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
				finishWithResult();
				break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request code 0 reads a need_reconnect flag, 1 is the password screen, 2 the recording-mode
     * screen and 3 event settings. Only RESULT_OK is acted on. Code 5 from the Wi-Fi screen has no
     * branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0)
        {
            Bundle bd = intent.getExtras();
            switch (resultCode)
            {
                case RESULT_OK: 
                    needReconnect = bd.getBoolean("need_reconnect");
                    break;
            }
        }
        else if (requestCode == 1)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                    // The new password goes into deviceInfo first, because handleSettingResult(2)
                    // reconnects with deviceInfo.View_Password.
                    String newPwd = intent.getStringExtra("new");
                    needReconnect = true;
                    deviceInfo.View_Password = newPwd;
                    handleSettingResult(2);
                    break;
            }
        }
        else if (requestCode == 2)
        {
            switch(resultCode)
            {
                case RESULT_OK:
                    // The returned mode indexes recordingModes directly. A missing extra gives 0,
                    // the first label.
                    recordingMode = intent.getIntExtra("mode", 0);
                    recordingText.setText(recordingModes[recordingMode]);
                    break;
            }
        }
        else if (requestCode == 3)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                    needReconnect = true;
                    // Posted with zero delay, so the motion-detect query runs from the handler
                    // queue after onActivityResult returns.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestMotionDetect();
                        }
                    }, 0);
                    break;
            }
        }
    }

    /**
     * Called when the type 2071 reply reports success. It removes every pending post of
     * timeSyncTimeoutTask at once.
     */
    private void cancelTimeSyncTimeout(){
        if (timeSyncTimeoutTask != null)
            handler.removeCallbacks(timeSyncTimeoutTask);
    }

    /**
     * On confirm, this sends the reset command, starts the 20-second timeoutTask and shows the
     * overlay. The reset reply (type 24578) cancels that timeout and schedules resetDeviceTask 8
     * seconds later. With no reply, timeoutTask hides the overlay and shows a timeout dialog.
     */
    private void showResetDialog(){
        Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(this,
                getText(R.string.txtResetDeviceDialog).toString(),
                getText(R.string.btn_abort).toString(),
                getText(R.string.btn_ok).toString(),
                false);

        dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
            @Override
            public void right_click() {
                dialog.dismiss();
                SetWiFiActivity.resetDevice = true;
                mCamera.commandResetDeviceReq();
                handler.postDelayed(timeoutTask, 20000);
                saveRequested = true;
                loadingLayout.setVisibility(View.VISIBLE);
                progressText.setText(getText(R.string.txt_processing));
            }

            @Override
            public void left_click() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only shows the confirmation dialog. Its OK button reaches ok() through the listener set in
     * onResume.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Custom_OkCancle_Dialog cancleDialog = new Custom_OkCancle_Dialog(EditDeviceActivity.this,
                    getText(R.string.tips_remove_camera_confirm).toString());
            cancleDialog.setCanceledOnTouchOutside(true);
            cancleDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            cancleDialog.show();

        }
    };

	/**
	 * Unregisters from the camera before leaving. It returns dev_uuid, dev_uid and PWDChange in
	 * the result extras.
	 */
	private void finishWithResult()
	{
        if (mCamera != null) mCamera.unregisterIOTCListener(EditDeviceActivity.this);

		Intent result = new Intent();
		Bundle bd = new Bundle();
		bd.putString("dev_uuid", devUuid);
		bd.putString("dev_uid", devUid);
        bd.putBoolean("PWDChange",passwordChanged);
        result.putExtras(bd);
        // RESULT_FIRST_USER tells the live view the password changed, so it closes and the main
        // screen reconnects with the new one. Otherwise RESULT_CANCELED is set.
        if(passwordChanged)
		    setResult(RESULT_FIRST_USER, result);
        else
            setResult(RESULT_CANCELED, result);

		finish();
	}

    /**
     * The password screen returns with request code 1. onActivityResult then stores the new
     * password and triggers the reconnect.
     */
    private OnClickListener passwordClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(EditDeviceActivity.this, SecurityPasswordActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivityForResult(intent, 1);

        }
    };

    /**
     * Passes the current recordingMode, which is -1 if the device has not answered yet. The screen
     * returns the chosen index under request code 2.
     */
    private OnClickListener recordingModeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(EditDeviceActivity.this, SetRecModeActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            intent.putExtra("mode", recordingMode);
            startActivityForResult(intent, 2);

        }
    };

    /**
     * Request code 3. On RESULT_OK, onActivityResult queries motion detection again.
     */
    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(EditDeviceActivity.this, EventSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_uid", deviceInfo.UID);
            intent.putExtras(bundle);
            startActivityForResult(intent, 3);
        }
    };

    /**
     * Information, SD card and ringtone screens start without a request code, so nothing comes
     * back here from them.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(EditDeviceActivity.this, DeviceInfoActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    /**
     * The Wi-Fi screen gets an empty bundle with no device ids. Its result code 5 has no branch in
     * onActivityResult.
     */
    private OnClickListener wifiClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bd = new Bundle();
            intent.putExtras(bd);

            intent.setClass(EditDeviceActivity.this, SetWiFiActivity.class);

            startActivityForResult(intent, 5);
        }
    };

    private View.OnClickListener sdCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(EditDeviceActivity.this, SDCardInfoActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(EditDeviceActivity.this, ToneListActity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

	/**
	 * Starts a 10-second timeout that shows failure text unless a type 2071 reply with first byte
	 * 0 cancels it first. Calendar.MONTH is zero-based, hence the +1, so March gives 3. Each tap
	 * posts another timeout.
	 */
	private View.OnClickListener timeSyncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.postDelayed(timeSyncTimeoutTask, 10000);
            syncText.setText(getResources().getString(R.string.txtTimeSyncing));

            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // set timezone
            int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            int flags = 1;

            // Sends the local wall-clock fields and the current UTC offset in seconds, including
            // daylight saving. For example, UTC+8 gives 8 × 3600 = 28800, and UTC-5 gives -18000.
            mCamera.commandSetTimeSyncReq(year, month, day, hour, minute, second, flags, timezone);
        }
    };

    /**
     * Runs only if no successful sync reply cancels it within 10 seconds.
     */
    private Runnable timeSyncTimeoutTask = new Runnable() {
        @Override
        public void run() {
            syncText.setText(getResources().getString(R.string.txtTimeSyncFailed));
        }
    };

    /**
     * Reset is offered only when a camera was matched, since the dialog sends the command through
     * mCamera.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCamera != null)
                showResetDialog();
        }
    };

    /**
     * Runs 8 seconds after the reset reply. It stops channel 0 before disconnecting, unregisters
     * this listener, then opens NewMultiViewActivity and finishes this screen.
     */
    private Runnable resetDeviceTask = new Runnable() {
        @Override
        public void run() {
            if (mCamera!=null) {
                mCamera.stop(0);
                mCamera.disconnect();
                mCamera.unregisterIOTCListener(EditDeviceActivity.this);
            }

            loadingLayout.setVisibility(View.GONE);
            SetWiFiActivity.resetDevice = true;

            Intent intent = new Intent(EditDeviceActivity.this, NewMultiViewActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Only action 2, a password change, does anything, and only when needReconnect is set. The
     * posted task runs after the caller returns. It sets the new password, stops channel 0,
     * disconnects, reconnects by UID and restarts channel 0 with View_Account and the new
     * password.
     */
    private void handleSettingResult(int actionId)
    {
        switch (actionId)
        {
            case 2: // setting password
                if (needReconnect)
                {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCamera != null) {
                                mCamera.setPassword(deviceInfo.View_Password);
                                mCamera.stop(0);
                                mCamera.disconnect();
                                mCamera.connect(deviceInfo.UID);
                                mCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                            }
                        }
                    }, 0);

                    // This makes finishWithResult report RESULT_FIRST_USER to the caller.
                    passwordChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires 20 seconds after a reset request with no reply. It clears saveRequested, so a later
     * httpResponse does nothing, hides the overlay and shows a dialog that outside taps cannot
     * close.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            saveRequested = false;
            loadingLayout.setVisibility(View.GONE);

            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(EditDeviceActivity.this,
                    getText(R.string.txtTimeout).toString(),
                    getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();


        }

    };

    /**
     * The frame, start and debug callbacks are required by the interface. This screen leaves them
     * empty.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
    {

    }

    /**
     * Posts the session result code as the message type, tagged with the camera's UUID. Unlike the
     * channel and IO-control callbacks, it does not compare camera with mCamera. The handler was
     * created on the main thread, so views are only touched there.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Bundle bd = new Bundle();
        bd.putString("requestDevice", ((MyCamera)camera).getUUID());
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * Only mCamera's channel events are forwarded. The result code becomes msg.what, and the
     * channel travels as sessionChannel.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (EditDeviceActivity.mCamera == camera)
        {
            Bundle bd = new Bundle();
            bd.putString("requestDevice", ((MyCamera)camera).getUUID());
            bd.putInt("sessionChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }


    /**
     * Only mCamera's replies are forwarded. The IO-control type becomes msg.what, and the raw
     * payload travels as data for handleMessage to parse.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        if (EditDeviceActivity.mCamera == camera)
        {
            Bundle bd = new Bundle();
            bd.putInt("sessionChannel", avChannel);
            bd.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp,boolean isKeyFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
                                              byte[] buf, int length, int frameType, byte[] header,
                                              boolean isKeyFrame,int codecId){

    }

	@Override
    public void retStartChannel(Camera camera, int avChannel, int result) {
        
    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean result) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size,
                                byte[] data) {

    }

    /**
     * Drops a pending reset timeout. It is called when the reset reply arrives and in onDestroy.
     */
    private void cancelTimeout()
    {
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
    }

    /**
     * Guards each parse in the handler, so a null or short payload is skipped. For example, the
     * record-mode reply reads an int at offset 4, so it needs 4 + 4 = 8 bytes.
     */
    private static boolean hasBytes(byte[] data, int length)
    {
        return data != null && data.length >= length;
    }

    /**
     * Dispatches on msg.what, which holds an IO-control type or a session or channel result code.
     * Messages without a payload have data null, which the hasBytes checks handle. Any type not
     * listed is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bd = msg.getData();
            byte[] data  = bd.getByteArray("data");
            int sessionChannel = bd.getInt("sessionChannel");
            switch (msg.what)
            {
                case 929: // IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP

                    Debug_Log.i("EditDeviceActivity","回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP");

                    // Needs three 4-byte little-endian ints at offsets 0, 4 and 8, then a 256-byte
                    // zone name at 12: 268 bytes in all.
                    if (!hasBytes(data, 12 + 256))
                        break;

                    byte[] timezoneStr = new byte[256];
                    byte[] byte1 = new byte[4];
                    byte[] byte2 = new byte[4];
                    byte[] byte3 = new byte[4];
                    System.arraycopy(data, 0, byte1, 0, 4);
                    int mint1 = Packet.byteArrayToInt_Little(byte1);

                    System.arraycopy(data, 4, byte2, 0, 4);
                    int mint2 = Packet.byteArrayToInt_Little(byte2);

                    System.arraycopy(data, 8, byte3, 0, 4);
                    int mint3 = Packet.byteArrayToInt_Little(byte3);

                    System.arraycopy(data, 12, timezoneStr, 0, 256);

                    try {
                        Debug_Log.i("EditDeviceActivity","回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP第一个："+mint1+"第二个："+mint2+"第三个："+mint3
                                +"第四个："+ new String(getTimeZoneString(timezoneStr), 0,getTimeZoneString(timezoneStr).length,"utf-8")+"第五个："+mCamera.getTimeZone(0));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // When the second int is 1, the zone name is decoded as UTF-8 up to its first
                    // zero byte. The result is only logged.
                    if (mint2 == 1){
                        String tsr;
                        try {
                            tsr =  new String(getTimeZoneString(timezoneStr), 0,getTimeZoneString(timezoneStr).length,"utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            tsr = null;
                        }
                        Debug_Log.i("EditDeviceActivity","-------------------------str = " + tsr);
                    }
                    break;
                // A first byte of 0 counts as success: the pending timeout is dropped and success
                // text shown. Any other value leaves the timeout to show failure after 10 seconds.
                case 2071:
                    if (hasBytes(data, 1) && data[0] == 0) {
                        cancelTimeSyncTimeout();
                        syncText.setText(getResources().getString(R.string.txtTimeSyncSucceed));
                    }
                    break;

                case 787: // IOTYPE_USER_IPCAM_GETRECORD_RESP
                    if (!hasBytes(data, 8))
                        break;
                    // Reads the little-endian int at offset 4. The first four bytes are not used.
                    int mode = Packet.byteArrayToInt_Little(data, 4);
                    Debug_Log.i("EditDeviceActivity", "==== IOTYPE_USER_IPCAM_GETRECORD_RESP ==== "+ mode);
                    // Only device modes 0 to 2 are accepted; the mode is the index into
                    // recordingModes, as SetRecModeActivity sends and returns it.
                    if(mode >= 0 && mode <= 2)
                    {
                        recordingMode = mode;
                        recordingText.setText(recordingModes[recordingMode]);
                    }
                    break;

                // sdCardStatus is the little-endian int at offset 40, so at least 44 bytes are
                // required.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
                    if (!hasBytes(data, 44))
                        break;
                    sdCardStatus = Packet.byteArrayToInt_Little(data, 40);
                    if (sdCardStatus < 0)
                    {

                    }
                    else
                    {
                        if (mCamera != null && mCamera.getSDCardFormatSupported(0) == true)
                        {

                        }else{

                        }
                    }
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
                    // motionSensitivity is a little-endian int at offset 4. The event entry is
                    // enabled once it arrives.
                    if (!hasBytes(data, 8))
                        break;
                    motionSensitivity = Packet.byteArrayToInt_Little(data, 4);
                    eventLayout.setEnabled(true);
                    break;
                // Needs 12 bytes. Bytes 4 to 7 are kept one by one, and the little-endian int at
                // offset 8 becomes settingValue. This reply also clears settingsPending and
                // enables the event row.
                case 1057:
                    if (!hasBytes(data, 12))
                        break;
                    byte[] valueBytes = new byte[4];
                    settingByte1 = data[4];
                    settingByte2 = data[5];
                    settingByte3 = data[6];
                    settingByte4 = data[7];
                    System.arraycopy(data, 8, valueBytes, 0, 4);
                    settingValue = Packet.byteArrayToInt_Little(valueBytes, 0);
                    settingsPending = false;
                    eventLayout.setEnabled(true);
                    break;

                case 24578: // device reset answered
                    if (!hasBytes(data, 1))
                        break;
                    // The reply stops the 20-second timeout, and teardown waits 8 seconds.
                    // onDestroy removes the delayed task if the screen closes first.
                    cancelTimeout();
                    handler.postDelayed(resetDeviceTask, 8000);
                    break;

                case 811: // audio codec changed
                    if (!hasBytes(data, 8))
                        break;
                    // Channel is read from offset 0 and format from offset 4. The format goes into
                    // deviceInfo and into the database row for the camera's UID.
                    int channel = Packet.byteArrayToInt_Little(data, 0);
                    int audioformat = Packet.byteArrayToInt_Little(data, 4);
                    Debug_Log.i("EditDeviceActivity", "==== setAudioInputCodecId ==== ch = " + channel + " audioformat = " + audioformat);
                    deviceInfo.AudioFormat = audioformat;
                    DatabaseManager databaseManager = new DatabaseManager(EditDeviceActivity.this);
                    databaseManager.updateDeviceAudioFormat(mCamera.getUID(), audioformat);
                    break;
            }
        }
    };

    /**
     * Runs when removal is confirmed. It broadcasts deleteReceiver with both device ids, limited
     * to this app's package, then returns RESULT_FIRST_USER with that same intent as result data.
     */
    @Override
    public void ok() {
        Bundle bd = new Bundle();
        bd.putString("dev_uuid", deviceInfo.UUID);
        bd.putString("dev_uid", deviceInfo.UID);

        Intent intent = new Intent("deleteReceiver");
        intent.putExtras(bd);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        this.setResult(RESULT_FIRST_USER, intent);
        finish();

    }

    /**
     * Dismissing the remove confirmation needs no action here.
     */
    @Override
    public void cancel() {

    }

    /**
     * Returns a copy of the bytes before the first zero. For example, a buffer starting with
     * 'U','T','C',0 gives three bytes, and a zero at index 0 gives an empty array.
     */
    public byte[] getTimeZoneString(byte[] buffer)
    {
        // a buffer without a terminating zero yields an empty result
        int length = 0;
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) {
                length = i;
                break;
            }
        }
        byte[] newData = new byte[length];
        System.arraycopy(buffer, 0, newData, 0, length);
        return newData;
    }

    /**
     * Acts only while saveRequested is set, and clears it first so a second response is ignored.
     * Success needs a non-empty body containing both Success and 200. Then NotificationMode
     * follows the switch, and on failure it takes the opposite value. For example, mode 0 and a
     * tap turn the switch on and set mode 1; a failure sets mode 0 and unchecks the switch.
     */
    @Override
    public void httpResponse(String responseString) {
        if(saveRequested){
            saveRequested = false;
            if (!TextUtils.isEmpty(responseString) &&
                    responseString.contains("Success") && responseString.contains("200")) {
                progressText.setText(getText(R.string.tips_edit_camera_success));
                if(notificationSwitch.isChecked()){
                    deviceInfo.NotificationMode = 1;
                }
                else{
                    deviceInfo.NotificationMode = 0;
                }

            } else {
                progressText.setText(getText((R.string.tips_edit_camera_fail)));
                if(notificationSwitch.isChecked()){
                    deviceInfo.NotificationMode = 0;
                }
                else{
                    deviceInfo.NotificationMode = 1;
                }
            }

            if(deviceInfo.NotificationMode == 1){
                notificationSwitch.setChecked(true);
            }
            else{
                notificationSwitch.setChecked(false);
            }

            // The settled mode is saved by DBID with the current DebugMode. The overlay hides 1.5
            // seconds later so the result text stays readable.
            DatabaseManager databaseManager = new DatabaseManager(this);
            databaseManager.updateDeviceModeByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.DebugMode, deviceInfo.NotificationMode);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 1500);
        }
    }

    /**
     * Clears the label and sets the mode to -1 before asking, so a stale value is not shown. The
     * type 787 reply fills both in again.
     */
    private void requestRecordMode()
    {
        recordingText.setText("");
        recordingMode = -1;
        if (mCamera != null) mCamera.commandGetRecordMode();
    }

    /**
     * The reply arrives as GETMOTIONDETECT_RESP, which stores motionSensitivity and enables the
     * event row.
     */
    private void requestMotionDetect()
    {
        if (mCamera != null) mCamera.commandGetMotionDetect();
    }

    /**
     * Appends bytes up to the first zero, casting each to char. Bytes above 127 are sign-extended,
     * so only ASCII text comes out as written. For example, 'a','b',0,'c' gives "ab".
     */
    public static String getString(byte[] buffers)
    {
        StringBuilder sb = new StringBuilder();

        for(int i=0;i<buffers.length;i++)
        {
            if(buffers[i] != 0){
                sb.append((char)buffers[i]);
            }else{
                break;
            }
        }
        return sb.toString();
    }

}
