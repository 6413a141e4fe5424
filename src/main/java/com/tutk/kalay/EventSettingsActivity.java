/*
 * Shows five sensitivity levels as a single-choice list, fetches the camera's current
 * motion-detection value to check the matching row, and sends a new value when a row is tapped.
 * Both replies come through receiveIOCtrlData to the UI-thread handler, which tells them apart by
 * message type. A successful set ends the screen, and a failed one shows a toast and keeps it
 * open.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/** Reads (807) and sets (805) the motion-detection sensitivity; RESULT_OK after a change. */
public class EventSettingsActivity extends Activity implements IRegisterIOTCListener {

    /**
     * Maps list position to sensitivity value. A tapped row past index 4 would index outside this
     * table, so the evtset_sensitivity array must hold at most five entries in this order.
     */
    private static final int[] SENSITIVITIES = {0, 25, 50, 75, 100};
    private MyCamera camera;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_evtset_title));
        setContentView(R.layout.activity_event_settings);
        listView = (ListView) findViewById(R.id.lvSensitivity);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.evtset_sensitivity)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The set always targets channel 0; without a matched camera a tap does nothing.
                if (camera != null) camera.commandSetMotionDetect(0, SENSITIVITIES[position]);
            }
        });
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // Both extras must be present; with no match no request goes out and no row gets checked.
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uuid.equalsIgnoreCase(cam.getUUID()) && uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                camera.commandGetMotionDetect();
                break;
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            // The get reply holds the value after a leading 4-byte field, while the set reply
            // starts with its result code; what carries the message type.
            int offset = msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP ? 4 : 0;
            // A payload too short for the int being read is ignored.
            if (data.length < offset + 4) return;
            int value = Packet.byteArrayToInt_Little(data, offset);
            if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP) {
                // Picks the nearest row and clamps it: 60 / 25 = 2.4 rounds to row 2 (50), 63
                // gives 2.52 and row 3, negative values go to row 0, and anything from 88 up goes
                // to row 4.
                listView.setItemChecked(Math.min(4, Math.max(0, Math.round(value / 25f))), true);
            } else if (value == 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(EventSettingsActivity.this, getText(R.string.tips_edit_camera_fail), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Only the two motion replies from this camera are forwarded, so the handler never sees
        // other message types.
        if (this.camera == camera && (avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP || avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP))
            handler.obtainMessage(avIOCtrlMsgType, data).sendToTarget();
    }

    @Override public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame) {}
    @Override public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameType, byte[] header, boolean isKeyFrame, int codecId) {}
    @Override public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
    @Override public void receiveSessionInfo(Camera camera, int resultCode) {}
    @Override public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
    @Override public void retStartChannel(Camera camera, int avChannel, int result) {}
    @Override public void retStartListen(Camera camera, int avChannel, Boolean result) {}
    @Override public void debugSessionInfo(Camera camera, int resultCode) {}
    @Override public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {}
    @Override public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size, byte[] data) {}

    @Override
    protected void onDestroy() {
        // Unregistering stops the shared camera from calling back into a finished screen.
        if (camera != null) camera.unregisterIOTCListener(this);
        super.onDestroy();
    }
}
