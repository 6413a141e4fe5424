/*
 * Lists the events one camera reports for the past week and opens playback for the chosen one.
 * onCreate finds the camera from the uuid and uid extras, registers as its listener, sends the
 * list request and arms a 10-second timeout. Replies go through the handler to the UI thread,
 * where they are parsed into Event objects and appended. A playback screen may return a file path,
 * which is attached to its event by a random per-event key and shown as a thumbnail.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Events of the last 7 days; a tap plays one in PlaybackActivity, a long press in NewPlaybackActivity (time ruler). */
public class EventListActivity extends Activity implements IRegisterIOTCListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private MyCamera camera;
    private TextView emptyText;
    private final List<Event> events = new ArrayList<Event>();
    private final EventAdapter adapter = new EventAdapter();

    /**
     * One list row: 8 raw time bytes decoded by STimeDay, a type byte, a random uuid that
     * identifies this event in playback results, and an optional thumbnail file path.
     */
    private static class Event {
        byte[] time = new byte[8];
        int type;
        String uuid = UUID.randomUUID().toString();
        String filePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getIntent().getStringExtra("dev_nickname"));
        setContentView(R.layout.activity_event_list);
        emptyText = (TextView) findViewById(R.id.txtEventEmpty);
        ListView listView = (ListView) findViewById(R.id.lvEvent);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // Both extras must be present. With no matching camera, no request is sent and no timeout
        // is armed, so the processing text stays.
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uuid.equalsIgnoreCase(cam.getUUID()) && uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                break;
            }
        }
        emptyText.setText(getText(R.string.txt_processing));
        if (camera != null) {
            long now = System.currentTimeMillis();
            // The window runs from now minus 7 × 24 × 3600 × 1000 = 604,800,000 ms up to now, on
            // the "camera_channel" extra or channel 0.
            camera.commandListEventReq(getIntent().getIntExtra("camera_channel", 0), now - 7 * 24 * 3600 * 1000L, now);
            // If no usable reply arrives within 10 seconds, the empty text switches to timeout; a
            // reply of at least 12 bytes cancels this.
            handler.postDelayed(timeoutTask, 10000);
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { play(PlaybackActivity.class, events.get(position)); }
    @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { play(NewPlaybackActivity.class, events.get(position)); return true; }

    /**
     * All extras of this screen pass through, plus the event's type, key and raw time; request
     * code 1 brings the result back to onActivityResult.
     */
    private void play(Class<?> playback, Event event) {
        startActivityForResult(new Intent(this, playback).putExtras(getIntent()).putExtra("event_type", event.type)
                .putExtra("event_uuid", event.uuid).putExtra("event_time2", event.time), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data counts; its "event_uuid" selects which event receives the
        // "file_path".
        if (resultCode != RESULT_OK || data == null) return;
        for (Event event : events)
            if (event.uuid.equals(data.getStringExtra("event_uuid"))) event.filePath = data.getStringExtra("file_path");
        adapter.notifyDataSetChanged();
    }

    private Runnable timeoutTask = new Runnable() {
        @Override public void run() { emptyText.setText(getText(R.string.txtTimeout)); }
    };

    /**
     * The handler is created with the Activity on the main thread, so handleMessage runs where the
     * list and adapter may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            // Shorter replies lack the 12-byte header and are ignored without cancelling the
            // timeout.
            if (data.length < 12) return;
            removeCallbacks(timeoutTask);
            // Byte 10 gives the record count, read unsigned, and 12-byte records follow the
            // header; the loop also stops at the buffer end. Example: a count of 3 in a 48-byte
            // reply reads offsets 12, 24 and 36, while a 40-byte reply stops after two records.
            for (int i = 0, off = 12; i < (data[10] & 0xFF) && off + 12 <= data.length; i++, off += 12) {
                Event event = new Event();
                System.arraycopy(data, off, event.time, 0, 8);
                event.type = data[off + 8];
                // Records are appended, so a list sent in several replies accumulates.
                events.add(event);
            }
            adapter.notifyDataSetChanged();
            // The no-events text appears only when byte 9 is 1 and nothing has been collected;
            // otherwise the earlier text stays.
            if (data[9] == 1 && events.isEmpty()) emptyText.setText(getText(R.string.txt_evtlist_empty));
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if (this.camera == camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP)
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
        // Removing the timeout keeps it from changing the text of a destroyed screen.
        handler.removeCallbacks(timeoutTask);
        if (camera != null) camera.unregisterIOTCListener(this);
        super.onDestroy();
    }

    private class EventAdapter extends BaseAdapter {
        @Override public int getCount() { return events.size(); }
        @Override public Object getItem(int position) { return events.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each view is rebound fully, and a null bitmap clears a
            // thumbnail left from an earlier row; the file is decoded again on every bind.
            if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.item_event_list, parent, false);
            Event event = events.get(position);
            ((TextView) convertView.findViewById(R.id.txtEventType)).setText(InitCamActivity.getEventType(EventListActivity.this, event.type, false));
            ((TextView) convertView.findViewById(R.id.txtEventTime)).setText(new AVIOCTRLDEFs.STimeDay(event.time).getLocalTime());
            ((ImageView) convertView.findViewById(R.id.imgEventThumb)).setImageBitmap(event.filePath == null ? null : BitmapFactory.decodeFile(event.filePath));
            return convertView;
        }
    }
}
