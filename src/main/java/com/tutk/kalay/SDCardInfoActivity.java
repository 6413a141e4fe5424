/*
 * Shows the total and free storage of one camera's memory card and lets the user format it. On
 * start the activity finds the camera in NewMultiViewActivity.CameraList by the UUID and UID
 * extras, registers itself as a listener and asks for device info. The reply arrives in
 * receiveIOCtrlData, which parses the sizes and updates the views on the UI thread. Formatting is
 * offered only after a reply has reported a card, goes through a yes/no dialog, and its reply is
 * routed through the handler. Each request arms a 10-second runnable on the handler, and a
 * matching reply or onDestroy removes it.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class SDCardInfoActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener{

    private final String TAG = SDCardInfoActivity.class.getSimpleName();
    private RelativeLayout loadingLayout;
    
    private final int noChannel = -1;
    private final int defaultChannel = 0;

    /**
     * Set only when an entry in the shared camera list matches both extras; otherwise it stays
     * null and no device request is sent.
     */
    private MyCamera camera;

    private TextView totalCapacityView;
    private TextView freeSpaceView;
    
    private RelativeLayout formatLayout;
    
    /**
     * Set by the device-info reply, true only when the reported total is neither -1 nor 0. It
     * gates the format dialog, so a tap before any reply shows the no-card message.
     */
    private boolean hasSdCard = false;
    
    /**
     * Shared by the device-info wait and the format wait: 10 000 ms before the matching runnable
     * fires.
     */
    private final int timeoutMillis = 10000;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        
        // The title text is looked up before setContentView; it is found in the custom action-bar
        // view set just above, not in the content layout.
        TextView mTitle = (TextView) findViewById(R.id.bar_text);
        mTitle.setText(getText(R.string.txtSDCardInfo));
        
        setContentView(R.layout.sd_card_info);
        
        initViews();
    }
    
    private void initViews() {
        
        loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
        
        totalCapacityView = (TextView)findViewById(R.id.txtTotalCapacity);
        freeSpaceView = (TextView)findViewById(R.id.txtFree);
        
        formatLayout = (RelativeLayout)findViewById(R.id.layout_format_sdcard);
        formatLayout.setOnClickListener(this);
        
        // Both extras must be present, since equalsIgnoreCase is called on them; matching is
        // case-insensitive on both ids.
        final String devUUID = getIntent().getStringExtra("dev_uuid");
        final String devUID = getIntent().getStringExtra("dev_uid");
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (devUUID.equalsIgnoreCase(cam.getUUID()) && devUID.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                // Paired with the unregister in onDestroy; from here every IO-control reply for
                // this camera reaches receiveIOCtrlData.
                camera.registerIOTCListener(this);
                break;
            }
        }
        
        requestDeviceInfo();
    }

    private void requestDeviceInfo() {
        
        // The placeholders stay until a device-info reply of at least 48 bytes arrives; the
        // timeout only shows a message and does not reset them.
        totalCapacityView.setText(getText(R.string.txt_processing));
        freeSpaceView.setText(getText(R.string.txt_processing));
        
        if (camera != null) {
            
            camera.commandGetDeviceInfo();
            
            // Armed after the command is sent; removed by the device-info reply or by onDestroy.
            handler.postDelayed(getSdCardFailedTask, timeoutMillis);
        }
    }
    
    /**
     * Shows the failure message only; the text views and hasSdCard are left as they are.
     */
    private Runnable getSdCardFailedTask = new Runnable() {
        
        @Override
        public void run() {
            
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtGetSDCardFailed), Toast.LENGTH_SHORT).show();
        }
    };
    
    private void cancelGetInfoTimeout() {
        
        if (getSdCardFailedTask != null) {
            
            handler.removeCallbacks(getSdCardFailedTask);
        }
    }
    
    private void cancelFormatTimeout() {
        
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }
    
    @Override
    public void onClick(View v) {
        
        if (v.getId() == formatLayout.getId()) {
            
            if (hasSdCard) {
                showFormatDialog();
            } else {
                Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtNoSDCard), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void showFormatDialog() {
        
        final Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(SDCardInfoActivity.this,
                                                                 getText(R.string.txtFormatSDCard).toString(),
                                                                 getText(R.string.btnNo).toString(),
                                                                 getText(R.string.btnYes).toString(),
                                                                 false);
        dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
            
            @Override
            public void right_click() {
                
                dialog.dismiss();
                
                // The overlay is hidden by the format reply or by timeoutTask; a reply that
                // arrives after the timeout still hides it and shows its result.
                loadingLayout.setVisibility(View.VISIBLE);
                
                handler.postDelayed(timeoutTask, timeoutMillis);
                
                camera.commandFormatSDCardReq();
            }
            
            @Override
            public void left_click() {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }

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
        
        // 897: format SD card response
        if (897 == avIOCtrlMsgType) {
            
            // Reference comparison: only replies from the camera this screen registered with are
            // forwarded.
            if (this.camera == camera) {
                
                // The channel and bytes are packed into a message so handleMessage updates the
                // views on the handler's looper; msg.what keeps the reply type for its switch.
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                
                Message msg = handler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            
        // device info response carrying the storage sizes
        } else if (AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP == avIOCtrlMsgType) {
            
            // The sizes are two little-endian ints at offsets 40 and 44, so 48 bytes is the least
            // that covers both (44 + 4). Shorter or null data is dropped and the timeout stays
            // armed.
            if ((data != null) && (data.length >= 48)) {
                
                final int totalMb = Packet.byteArrayToInt_Little(data, 40);
                final int freeMb = Packet.byteArrayToInt_Little(data, 44);
                
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        cancelGetInfoTimeout();
                        
                        // A total of -1 and a total of 0 are both treated as no card: each shows
                        // 0MB and blocks formatting. Any other value is shown as is; for example,
                        // a total of 30436 and free space of 12000 show "30436 MB" and "12000 MB".
                        if (-1 == totalMb) {
                            
                            hasSdCard = false;
                            
                            totalCapacityView.setText(0 + "MB");
                            freeSpaceView.setText(0 + "MB");
                            
                        } else if (0 == totalMb) {
                            
                            hasSdCard = false;
                            
                            totalCapacityView.setText(0 + "MB");
                            freeSpaceView.setText(0 + "MB");
                            
                        } else {
                            
                            hasSdCard = true;
                            
                            totalCapacityView.setText(totalMb + " MB");
                            freeSpaceView.setText(freeMb + " MB");
                        }
                    }
                });
            }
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
     * Timeout for the format wait: hides the overlay and shows a timeout message. The listener
     * stays registered, so a late reply is still shown.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Created with the no-argument constructor, so it runs messages on the looper of the thread
     * that creates the activity; both timeouts are posted to it and removed from it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {

                case 897: {

                    loadingLayout.setVisibility(View.GONE);
                    cancelFormatTimeout();

                    // Byte 4 of the reply is taken as the status: zero means success and any other
                    // value means failure.
                    if (data[4] == 0) {
                        
                        Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtFormatSDCardSuccessful), Toast.LENGTH_SHORT).show();
                        
                    } else {
                        
                        Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtFormatSDCardFailed), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        
        // Both timeouts are removed first so neither runnable shows a toast for a destroyed
        // screen; unregistering then stops further replies.
        cancelGetInfoTimeout();
        cancelFormatTimeout();
        
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        
        super.onDestroy();
    }
}
