/*
 * Finds the camera that matches the "dev_uuid" and "dev_uid" extras in
 * NewMultiViewActivity.CameraList, registers as its listener and requests its device info, while
 * the model label shows a processing text. receiveIOCtrlData filters the reply, and the UI thread
 * then unpacks it into five labels. onDestroy unregisters, so the shared camera stops calling back
 * into a finished screen.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/** Shows the model, vendor, firmware and storage of one camera from its device-info answer (817). */
public class DeviceInfoActivity extends Activity implements IRegisterIOTCListener {

    private MyCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_devinfo_title));
        setContentView(R.layout.activity_device_info);
        ((TextView) findViewById(R.id.txtModel)).setText(getText(R.string.txt_processing));
        // Both extras must be present, because equalsIgnoreCase is called on them. With no match,
        // camera stays null, no request is sent and the screen keeps showing the processing text.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uuid.equalsIgnoreCase(cam.getUUID()) && uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                camera.commandGetDeviceInfo();
                break;
            }
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, final byte[] data) {
        // Drops replies from other cameras, other message types and any payload shorter than 48
        // bytes, which is where the last int, read at offset 44, ends.
        if (this.camera != camera || avIOCtrlMsgType != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP || data.length < 48) return;
        // Views may only be changed on the UI thread. Layout read: bytes 0–15 hold the model and
        // 16–31 the vendor as text, and trim also strips trailing NUL padding; bytes 35 down to 32
        // give four firmware numbers, most significant byte first of a little-endian word;
        // little-endian ints at 40 and 44 give total and free.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.txtModel)).setText(getString(R.string.txt_devinfo_model, new String(data, 0, 16).trim()));
                ((TextView) findViewById(R.id.txtVendor)).setText(getString(R.string.txt_devinfo_vendor, new String(data, 16, 16).trim()));
                ((TextView) findViewById(R.id.txtFirmware)).setText(getString(R.string.txt_devinfo_firmware, data[35], data[34], data[33], data[32]));
                ((TextView) findViewById(R.id.txtTotal)).setText(getString(R.string.txt_devinfo_total, Packet.byteArrayToInt_Little(data, 40)));
                ((TextView) findViewById(R.id.txtFree)).setText(getString(R.string.txt_devinfo_free, Packet.byteArrayToInt_Little(data, 44)));
            }
        });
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
        if (camera != null) camera.unregisterIOTCListener(this);
        super.onDestroy();
    }
}
