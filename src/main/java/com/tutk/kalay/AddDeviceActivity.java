/*
 * Collects a UID, nickname and view password, checks them against the in-memory camera list,
 * writes a new device row through DatabaseManager and finishes with RESULT_OK and a bundle
 * describing that row. The UID field is prefilled from the launching intent, and the device type
 * comes from its "dev_tmptype" extra. A successful add also raises the static gSyncTime flag with
 * the new UID, and this class never clears it.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.kalay.camera.MyCamera;

/**
 * Adds a camera from a typed or handed-over UID ("uid" or "apuid"), with its name and view
 * password, and returns the stored device like AddApDeviceActivity does.
 */
public class AddDeviceActivity extends Activity {
	public static boolean gSyncTime = false;
	public static String gSyncTimeUID = "";

	private EditText edtUID;
	private EditText edtNickName;
	private EditText edtPassword;
	private int deviceType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_add_device_title));
		setContentView(R.layout.activity_add_device);

		edtUID = (EditText) findViewById(R.id.edtUID);
		edtNickName = (EditText) findViewById(R.id.edtNickName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		Intent intent = getIntent();
		String uid = intent.getStringExtra("uid");
		// The "uid" extra takes priority over "apuid"; if both are absent the field starts empty.
		edtUID.setText(uid != null ? uid : intent.getStringExtra("apuid"));
		deviceType = intent.getIntExtra("dev_tmptype", 0);

		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDevice();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void showTips(int resId) {
		Custom_Ok_Dialog dlg = new Custom_Ok_Dialog(this, getText(resId).toString(), getText(R.string.ok).toString());
		// Touching outside does not close the tip, so only its OK button dismisses it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
		dlg.show();
	}

	private void addDevice() {
		String uid = edtUID.getText().toString().trim();
		String nickname = edtNickName.getText().toString().trim();
		String password = edtPassword.getText().toString();

		// Checks run in this order: any empty field, then UID length, then duplicates. UID and
		// nickname are trimmed but the password is not, so a password made only of spaces passes.
		if (uid.length() == 0 || nickname.length() == 0 || password.length() == 0) {
			showTips(R.string.tips_all_field_can_not_empty);
			return;
		}
		// Length is counted after trimming, so a 22-character entry with one space at each end
		// becomes 20 characters and passes.
		if (uid.length() != 20) {
			showTips(R.string.tips_dev_uid_character);
			return;
		}
		for (MyCamera c : NewMultiViewActivity.CameraList) {
			// The match ignores case, so a lower-case copy of an existing UID is rejected.
			if (uid.equalsIgnoreCase(c.getUID())) {
				showTips(R.string.txt_add_camera_duplicated);
				return;
			}
		}

		GoogleFcmPush.mapping(this, uid);
		// The row stores an empty device name and device password, view account "admin", event
		// notification 3 and channel 0; id is the new row id, or -1 if the insert fails.
		long id = new DatabaseManager(this).addDevice(nickname, uid, "", "", "admin", password, 3, 0, deviceType);
		Debug_Log.i("AddDeviceActivity", "==== addDevice ==== " + uid + " db_id = " + id);
		gSyncTime = true;
		gSyncTimeUID = uid;

		// Keys mirror the columns just written, including the empty name and device password;
		// video_quality exists only in this bundle and is not stored in the table.
		Bundle bundle = new Bundle();
		bundle.putLong("db_id", id);
		bundle.putString("dev_nickname", nickname);
		bundle.putString("dev_uid", uid);
		bundle.putString("dev_name", "");
		bundle.putString("dev_pwd", "");
		bundle.putString("view_acc", "admin");
		bundle.putString("view_pwd", password);
		bundle.putInt("video_quality", 0);
		bundle.putInt("camera_channel", 0);
		bundle.putInt("dev_type", deviceType);
		Toast.makeText(this, getText(R.string.tips_add_camera_ok), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
