/*
 * Lets the user pick one of the recording modes listed in the recording_mode_cam string array and
 * applies it to one camera. The current mode comes in through the mode extra and is marked with a
 * check in the list. Tapping another row shows the loading overlay, arms a 20-second timeout and
 * sends the set-record command for that row index. Every IO-control reply from the camera is
 * forwarded to the handler, which acts only on the record-mode reply while a request is
 * outstanding. On success the new mode goes back to the caller as RESULT_OK with a mode extra; on
 * failure or timeout the check returns to the starting mode.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class SetRecModeActivity extends Activity implements IRegisterIOTCListener {

    private ListView modeListView;
    private String[] modeNames;
    /**
     * Row index the adapter marks with a check. It equals the mode extra at start and after a
     * failure, and the tapped row while a request is pending.
     */
    private int selectedMode;
    private MyCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView mTitle = (TextView) findViewById(R.id.bar_text);
        mTitle.setText(getText(R.string.txtRecordSetting));
        setContentView(R.layout.time_zone_settings);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // A missing mode extra defaults to row 0; uuid and uid must be present for the match
        // below.
        selectedMode = getIntent().getIntExtra("mode", 0);
        GoogleFcmPush.mapping(this, uid);

        modeNames = getResources().getStringArray(R.array.recording_mode_cam);

        // Only a camera matching both ids case-insensitively is used; with no match camera stays
        // null and taps send nothing.
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uuid.equalsIgnoreCase(cam.getUUID()) && uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                break;
            }
        }

        modeListView = (ListView) findViewById(R.id.lvTimeZone);
        final NicnameAdapter adapter = new NicnameAdapter(this);
        modeListView.setAdapter(adapter);
        modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked, or any row when no camera was found,
                // sends nothing.
                if (position != selectedMode && camera != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    waitingResponse = true;
                    // Any earlier timeout is removed before a new 20 000 ms one is posted, so only
                    // the latest request can time out.
                    cancelTimeout();
                    handler.postDelayed(timeoutTask, 20000);
                    pendingMode = position;
                    // The check mark moves before the device answers, and back to the mode the
                    // screen opened with on a failure or timeout. pendingMode keeps the value that
                    // is returned on success.
                    selectedMode = position;
                    adapter.notifyDataSetChanged();
                    // The row position is sent as the mode value, so the order of the string array
                    // decides which number each row sends.
                    camera.commandSetRecordReq(0, position);
                }
            }
        });
    }

    private RelativeLayout loadingLayout;
    /**
     * True from a tap until a reply or a timeout; replies that arrive while it is false, such as a
     * late one after the timeout, are ignored.
     */
    private boolean waitingResponse = false;
    /**
     * Row of the last request, returned in the result intent on success.
     */
    private int pendingMode = -1;
    /**
     * Clears waitingResponse first so any later reply is dropped, then moves the check back to the
     * starting mode and shows a dialog that only its button closes.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            waitingResponse = false;
            loadingLayout.setVisibility(View.GONE);
            selectedMode = getIntent().getIntExtra("mode", 0);
            ((BaseAdapter) modeListView.getAdapter()).notifyDataSetChanged();
            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(SetRecModeActivity.this,
                    getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
        }
    };

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Replies of every type are forwarded, but only for the camera found in onCreate;
        // handleMessage does the filtering by type.
        if (this.camera == camera) {
            Bundle b = new Bundle();
            b.putInt("sessionChannel", avChannel);
            b.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {
    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean result) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length,
                                              int frameType, byte[] header, boolean isKeyFrame, int codecId) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size, byte[] data) {
    }

    /**
     * Bound to the looper of the thread that creates the activity, so the list and overlay changes
     * in handleMessage happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                // 785: set record mode response
                case 785:
                    if (waitingResponse) {
                        cancelTimeout();
                        waitingResponse = false;
                        loadingLayout.setVisibility(View.GONE);
                        // The status is the first four bytes read as a little-endian int: bytes 00
                        // 00 00 00 give 0, which means success, while 01 00 00 00 give 1 and count
                        // as a failure.
                        byte[] result_data = new byte[4];
                        System.arraycopy(data, 0, result_data, 0, 4);
                        int result = Packet.byteArrayToInt_Little(result_data);
                        Debug_Log.i("SetRecModeActivity", "==== IOTYPE_USER_IPCAM_SETRECORD_RESP ==== result =" + result);
                        if (result == 0) {
                            // The listener is removed before finish so no further replies reach
                            // this screen while it closes.
                            camera.unregisterIOTCListener(SetRecModeActivity.this);
                            Intent intent = new Intent();
                            intent.putExtra("mode", pendingMode);
                            setResult(RESULT_OK, intent);
                            finish();
                            Toast.makeText(SetRecModeActivity.this,
                                    getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // On failure the screen stays open with the check back on the starting
                            // mode, so the user can try again.
                            selectedMode = getIntent().getIntExtra("mode", 0);
                            ((BaseAdapter) modeListView.getAdapter()).notifyDataSetChanged();
                            Toast.makeText(SetRecModeActivity.this,
                                    getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes without setResult, so the caller receives RESULT_CANCELED and no mode.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared together with the timeout so that a reply still queued on the handler is ignored
        // after destruction.
        waitingResponse = false;
        cancelTimeout();
        if (camera != null) {
            Debug_Log.d("SetRecModeActivity", " ==== onDestroy ====");
            camera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    /**
     * Draws one row per mode name and shows the check image only on selectedMode. It reads the
     * activity's fields directly, so notifyDataSetChanged after a change to selectedMode redraws
     * the check.
     */
    public class NicnameAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public NicnameAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }
        @Override
        public int getCount() {
            return modeNames.length;
        }
        @Override
        public Object getItem(int position) {
            return modeNames[position];
        }
        @Override
        public long getItemId(int position) {
            return -1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated and its holder stored as the tag only when
            // convertView is null. Otherwise the stored holder is reused, and both the text and
            // the check visibility are reset for the new position.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_settings_wifi, null);
                holder = new ViewHolder();
                holder.Nickname = (TextView) convertView.findViewById(R.id.txtName);
                holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                holder.Nickname.setText(modeNames[position]);
                if (position == selectedMode) holder.imgCheck.setVisibility(View.VISIBLE);
                else holder.imgCheck.setVisibility(View.GONE);
            }
            return convertView;
        }
        public class ViewHolder {
            public TextView Nickname;
            public ImageView imgCheck;
            public ImageView split;
        }
    }
}
