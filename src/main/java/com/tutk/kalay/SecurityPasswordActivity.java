/*
 * Finds the camera named by the "dev_uuid" and "dev_uid" extras in NewMultiViewActivity.CameraList
 * and listens to it. On OK it validates the three password fields before sending the change
 * request. The device's reply arrives through the IOTC listener and is posted to the handler. The
 * handler acts only while a new password is pending: a non-zero result reports the old password as
 * wrong, and zero stores the new password locally and finishes with it. The listener is removed
 * again in onDestroy.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/** Changes the device password (819) with the checks of NewMultiViewActivity; returns RESULT_OK with "new". */
public class SecurityPasswordActivity extends Activity implements IRegisterIOTCListener {

    private MyCamera camera;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.lbl_change_password));
        setContentView(R.layout.activity_security_password);
        // Both extras are expected, since uuid and uid are dereferenced for each camera in the
        // list.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // With no match, camera stays null and every OK press reports the old password as wrong.
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uuid.equalsIgnoreCase(cam.getUUID()) && uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                break;
            }
        }
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPwd = ((EditText) findViewById(R.id.edtOldPassword)).getText().toString();
                String newPwd = ((EditText) findViewById(R.id.edtNewPassword)).getText().toString();
                String confirmPwd = ((EditText) findViewById(R.id.edtConfirmPassword)).getText().toString();
                // The checks run in order and the first failure shows its tip. Old is compared to
                // the stored password ignoring case; confirmation must match exactly; new must
                // differ from old ignoring case, then be 6 to 20 letters and digits mixing both.
                if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                    showTip(R.string.tips_all_field_can_not_empty);
                } else if (camera == null || !oldPwd.equalsIgnoreCase(camera.getPassword())) {
                    showTip(R.string.tips_old_password_is_wrong);
                } else if (!newPwd.equals(confirmPwd)) {
                    showTip(R.string.tips_new_passwords_do_not_match);
                } else if (oldPwd.equalsIgnoreCase(newPwd)) {
                    showTip(R.string.tips_old_password_is_sametonewpwd);
                } else if (newPwd.length() < 6 || newPwd.length() > 20 || !Util.isMuxCharNum(newPwd)) {
                    showTip(R.string.txt_Change_Password);
                } else {
                    // Set before sending so the handler only acts on replies to a request from
                    // this screen. It is also the value stored and returned.
                    newPassword = newPwd;
                    camera.commandSetPasswordWithOld(oldPwd, newPwd);
                }
            }
        });
    }

    private void showTip(int resId) {
        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(this, getText(resId).toString(), getText(R.string.ok).toString());
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        dialog.show();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            // Replies that arrive with nothing pending, or are shorter than a 4-byte result, are
            // ignored.
            if (newPassword == null || data.length < 4) return;
            // The first little-endian int is the result. A non-zero result clears the pending
            // password, so later replies are ignored until OK is pressed again.
            if (Packet.byteArrayToInt_Little(data, 0) != 0) {
                newPassword = null;
                showTip(R.string.tips_old_password_is_wrong);
                return;
            }
            // Only the database copy is updated here; the camera object's password is not changed,
            // and the caller receives the new one in the "new" extra.
            new DatabaseManager(SecurityPasswordActivity.this).updateDeviceLocalPW(camera.getUID(), newPassword);
            setResult(RESULT_OK, new Intent().putExtra("new", newPassword));
            finish();
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Filters by camera identity and reply type. The handler then runs the reply on the thread
        // that created the activity, where dialogs and finish() may be used.
        if (this.camera == camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP) handler.obtainMessage(avIOCtrlMsgType, data).sendToTarget();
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
        // Without this the camera would keep calling back into a destroyed activity.
        if (camera != null) camera.unregisterIOTCListener(this);
        super.onDestroy();
    }
}
