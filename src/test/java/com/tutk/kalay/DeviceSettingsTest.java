/*
 * Drives the device settings screen through a real app start. A device row is written, the app is
 * launched, and the test waits until the main screen's camera session is connected. The settings
 * activity is then started with the extras the live view would pass. Each test opens one
 * sub-screen and checks the result both on screen and in the simulated camera's private fields,
 * read by reflection. AppHost is rebuilt for every test, so the static camera lists and the
 * SimCamera states start fresh.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Issue 10: the settings screen and the screens it opens, each change checked on the simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	/**
	 * Three simulated devices; NO_SD reports no card and is brought online only in the test that
	 * needs it.
	 */
	static final String CAM = "SIMIPCAM000000000001", DOOR = "SIMDOOR0000000000002", NO_SD = "SIMIPCAM000000000004";
	final Context ctx = RuntimeEnvironment.getApplication();
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	// --- helpers

	void until(BooleanSupplier c) throws Exception {
		// Up to 200 rounds of host.run(50), each one step plus a 50 ms sleep, so roughly ten
		// seconds. It then asserts, so a condition that never holds fails the test.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) host.run(50);
		assertTrue(c.getAsBoolean());
	}

	/**
	 * Moves looper time forward so delayed messages, such as the app's timeouts, fire at once; the
	 * step then picks up activities started or finished by them.
	 */
	void later(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.step();
	}

	/**
	 * Gives access to SimCamera's private fields by exact name; a wrong name throws
	 * NoSuchFieldException.
	 */
	static Field field(String name) throws NoSuchFieldException {
		Field f = SimCamera.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object sim(String uid, String name) {
		try {
			// Checked reflection errors become AssertionError so sim() can be called inside
			// BooleanSupplier lambdas.
			return field(name).get(SimCamera.find(uid));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setSim(String uid, String name, Object v) throws Exception {
		field(name).set(SimCamera.find(uid), v);
	}

	/**
	 * Each test adds a single device, so the first list entry is its camera.
	 */
	static MyCamera cam() { return InitCamActivity.CameraList.get(0); }

	<T extends Activity> T opened(Class<T> cls) throws Exception {
		// Waits until an activity of that class is on top, then returns it.
		until(() -> cls.isInstance(host.top()));
		return cls.cast(host.top());
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Reads the message of the most recent dialog any screen showed.
	 */
	static String dialogText() { return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString(); }

	String str(int id) { return ctx.getString(id); }

	/** The app starts with one camera; once the main screen has it connected, the settings open with the extras LiveViewActivity's
	 *  title-bar button passes (started directly: the live view ends itself on the 811 UID check, which the sim camera fails). */
	EditDeviceActivity open(String uid, String pw, int type) throws Exception {
		// The row is written before launch so the app reads it at start. The last argument is the
		// device type; the doorphone test passes 1.
		new DatabaseManager(ctx).addDevice("Cam", uid, "", "", "admin", pw, 3, 0, type);
		host.launch();
		// Sessions connect on background threads, so the list filling and channel 0 connecting are
		// both awaited.
		until(() -> !InitCamActivity.CameraList.isEmpty() && cam().isChannelConnected(0));
		DeviceInfo d = InitCamActivity.DeviceList.get(0);
		Intent i = new Intent(ctx, EditDeviceActivity.class).putExtra("dev_uid", d.UID).putExtra("dev_uuid", d.UUID)
				.putExtra("dev_nickname", d.NickName).putExtra("conn_status", d.Status).putExtra("view_acc", d.View_Account)
				.putExtra("view_pwd", d.View_Password).putExtra("camera_channel", d.ChannelIndex);
		// Started with -1, so the settings screen returns no result to the main screen through the
		// host.
		host.start(i, -1);
		return opened(EditDeviceActivity.class);
	}

	String dbPassword(String uid) {
		try (SQLiteDatabase db = new DatabaseManager(ctx).getReadableDatabase();
				Cursor c = db.query("device", new String[] { "view_pwd" }, "dev_uid = ?", new String[] { uid }, null, null, null)) {
			// null when the UID has no row, which the removal test relies on.
			return c.moveToNext() ? c.getString(0) : null;
		}
	}

	void typePasswords(Activity a, String old, String pw, String confirm) {
		((EditText) a.findViewById(R.id.edtOldPassword)).setText(old);
		((EditText) a.findViewById(R.id.edtNewPassword)).setText(pw);
		((EditText) a.findViewById(R.id.edtConfirmPassword)).setText(confirm);
		// Clicking OK submits all three fields at once.
		a.findViewById(R.id.btnOK).performClick();
	}

	// --- one test a job

	@Test
	public void passwordChangeReachesCameraAndMainScreen() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutPwd).performClick();
		SecurityPasswordActivity sp = opened(SecurityPasswordActivity.class);
		typePasswords(sp, "a12345678", "b7654321", "b7654321");
		until(() -> host.top() == ed);
		// The session is awaited again after the change before the four copies of the password are
		// compared.
		host.run(600);
		until(() -> cam().isChannelConnected(0));
		assertEquals("b7654321", sim(CAM, "password"));
		assertEquals("b7654321", cam().getPassword());
		assertEquals("b7654321", InitCamActivity.DeviceList.get(0).View_Password);
		assertEquals("b7654321", dbPassword(CAM));
		// Leaving with Back after a change sets RESULT_FIRST_USER as the result.
		ed.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ed).getResultCode());
	}

	@Test
	public void recordingModeIsSentAndReadBackAsTheSameEntry() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		String[] modes = ctx.getResources().getStringArray(R.array.recording_mode_cam);
		until(() -> text(ed, R.id.tvRecording).equals(modes[0]));
		ed.findViewById(R.id.layoutRecording).performClick();
		SetRecModeActivity rm = opened(SetRecModeActivity.class);
		ListView list = rm.findViewById(R.id.lvTimeZone);
		// List position 2 ends as recordMode 2 on the camera and as the third label on the
		// settings screen.
		list.performItemClick(null, 2, 0);
		until(() -> host.top() == ed);
		assertEquals(2, sim(CAM, "recordMode"));
		assertEquals(modes[2], text(ed, R.id.tvRecording));
		ed.finish();
		host.step();
		// The copied intent opens a fresh screen, so the label must come from the camera's answer
		// rather than from kept state.
		EditDeviceActivity again = (EditDeviceActivity) host.start(new Intent(ed.getIntent()), -1);
		until(() -> text(again, R.id.tvRecording).equals(modes[2]));
	}

	@Test
	public void motionSensitivityIsReadAndSet() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutEvent).performClick();
		EventSettingsActivity ev = opened(EventSettingsActivity.class);
		ListView list = ev.findViewById(R.id.lvSensitivity);
		// The camera's initial motion value shows as list position 2; choosing position 4 stores
		// 100 on the camera.
		until(() -> list.getCheckedItemPosition() == 2);
		list.performItemClick(null, 4, 0);
		until(() -> host.top() == ed);
		assertEquals(100, sim(CAM, "motion"));
	}

	@Test
	public void deviceInfoShowsTheAnswer817AndTheSnapshotThumbnail() throws Exception {
		// An 8x8 PNG at this path is what the settings screen loads as the device image
		// background.
		File png = new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + CAM + "/Snapshot/Snapshot.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		assertTrue(ed.findViewById(R.id.imgDev).getBackground() instanceof BitmapDrawable);
		ed.findViewById(R.id.layoutInfo).performClick();
		DeviceInfoActivity info = opened(DeviceInfoActivity.class);
		// Model, vendor, firmware and sizes all come from the simulated camera's answer.
		until(() -> text(info, R.id.txtModel).contains("SimCam IPC-720"));
		assertEquals(ctx.getString(R.string.txt_devinfo_vendor, "SimCam"), text(info, R.id.txtVendor));
		assertEquals(ctx.getString(R.string.txt_devinfo_firmware, 1, 2, 0, 3), text(info, R.id.txtFirmware));
		assertEquals(ctx.getString(R.string.txt_devinfo_total, 30436), text(info, R.id.txtTotal));
		assertEquals(ctx.getString(R.string.txt_devinfo_free, 21880), text(info, R.id.txtFree));
	}

	@Test
	public void wifiIsListedSetAndTheAppReturnsToTheMainScreen() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.llayout_wifi).performClick();
		SetWiFiActivity wf = opened(SetWiFiActivity.class);
		ListView list = wf.findViewById(R.id.lvWiFi);
		// The simulated camera lists three networks; the third fills the SSID field when picked.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 2, 0);
		assertEquals("Neighbour", text(wf, R.id.edtSSID));
		((EditText) wf.findViewById(R.id.edtPW)).setText("secret99");
		wf.findViewById(R.id.btn_WifiCon).performClick();
		until(() -> "Neighbour".equals(sim(CAM, "wifiOn")));
		// After the camera joins the new network, the app drops back to the main screen only after
		// a delay, hence the jump of 8 s.
		later(8000);
		until(() -> host.stack.size() == 1 && host.top() instanceof NewMultiViewActivity);
	}

	@Test
	public void sdCardSizesAndFormat() throws Exception {
		// Free space starts at 100 so the format can be seen: afterwards free equals the 30436 MB
		// total.
		setSim(CAM, "sdFree", 100);
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutSDCardInfo).performClick();
		SDCardInfoActivity sd = opened(SDCardInfoActivity.class);
		until(() -> text(sd, R.id.txtTotalCapacity).equals("30436 MB"));
		assertEquals("100 MB", text(sd, R.id.txtFree));
		sd.findViewById(R.id.layout_format_sdcard).performClick();
		// btnRight confirms the format dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		until(() -> str(R.string.txtFormatSDCardSuccessful).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(30436, sim(CAM, "sdFree"));
		assertEquals(View.GONE, sd.findViewById(R.id.layout_loading).getVisibility());
	}

	@Test
	public void ringtoneOnlyForDoorphonesAndStoredForThePush() throws Exception {
		// Device type 1 shows the ringtone row; plain cameras (type 0) hide it.
		EditDeviceActivity ed = open(DOOR, "a12345678", 1);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.layoutRingtone).getVisibility());
		ed.findViewById(R.id.layoutRingtone).performClick();
		ToneListActity tl = opened(ToneListActity.class);
		ListView list = tl.findViewById(R.id.lvTone);
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 3, 0);
		// The fourth item's file name is kept in shared preferences under "sound".
		assertEquals("ring03.wav", ctx.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE).getString("sound", null));
	}

	@Test
	public void timeSyncAndRemoveUnmapsThePush() throws Exception {
		// The camera clock starts an hour off; after the sync it must be within 5 s.
		setSim(CAM, "clockOffset", 3600000L);
		SimCamera.find(DOOR).setOnline(false); // one camera only: the main screen's handler fails on camera messages after a removal cleared its slots
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		assertEquals(View.GONE, ed.findViewById(R.id.layoutRingtone).getVisibility());
		ed.findViewById(R.id.layoutTimeSync).performClick();
		until(() -> text(ed, R.id.text_sync).equals(str(R.string.txtTimeSyncSucceed)));
		assertTrue(Math.abs((Long) sim(CAM, "clockOffset")) < 5000);

		String udid = TPNSManager.getUDID(ctx);
		// The mapping is awaited first so its later removal shows that the delete unmapped it.
		until(() -> host.pushServer.mappedUids(udid).contains(CAM));
		ed.findViewById(R.id.layoutRemove).performClick();
		// In this confirm dialog btnLeft accepts the removal.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ed).getResultCode());
		// The removal ends with the main screen alone, no devices and no mapping left for this
		// phone's id.
		until(() -> host.stack.size() == 1 && InitCamActivity.DeviceList.isEmpty() && !host.pushServer.mappedUids(udid).contains(CAM));
		assertEquals(null, dbPassword(CAM));
	}

	@Test
	public void factoryResetAsksResetsAndReturnsToTheMainScreen() throws Exception {
		setSim(CAM, "motion", 90);
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutResetDevice).performClick();
		// Here btnLeft cancels the reset; half a second later the camera still holds 90.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		host.run(500);
		assertEquals(90, sim(CAM, "motion"));
		ed.findViewById(R.id.layoutResetDevice).performClick();
		// btnRight confirms; the camera's motion value returning to 50 shows the reset arrived.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		until(() -> (Integer) sim(CAM, "motion") == 50);
		host.run(300);
		later(8000);
		until(() -> host.stack.size() == 1 && host.top() instanceof NewMultiViewActivity);
	}

	// --- checks and failure answers

	@Test
	public void passwordChecksAndTheCameraRefusingTheOldOne() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutPwd).performClick();
		SecurityPasswordActivity sp = opened(SecurityPasswordActivity.class);
		// Each row holds old, new and confirm passwords and the message expected. The rows cover
		// an empty field, a wrong old password, a mismatch, a new password equal to the old one
		// but for case, and two new passwords that only get the change-password title.
		Object[][] cases = { { "", "b7654321", "b7654321", R.string.tips_all_field_can_not_empty },
				{ "wrong9999", "b7654321", "b7654321", R.string.tips_old_password_is_wrong },
				{ "a12345678", "b7654321", "b7654322", R.string.tips_new_passwords_do_not_match },
				{ "a12345678", "A12345678", "A12345678", R.string.tips_old_password_is_sametonewpwd },
				{ "a12345678", "b76", "b76", R.string.txt_Change_Password },
				{ "a12345678", "abcdefgh", "abcdefgh", R.string.txt_Change_Password } };
		for (Object[] c : cases) {
			typePasswords(sp, (String) c[0], (String) c[1], (String) c[2]);
			assertEquals(str((Integer) c[3]), dialogText());
		}
		// the app compares the old password ignoring case; the camera does not and refuses it
		Dialog shown = ShadowDialog.getLatestDialog();
		typePasswords(sp, "A12345678", "b7654321", "b7654321");
		// The camera's refusal arrives asynchronously, so a dialog other than the last one is
		// awaited.
		until(() -> ShadowDialog.getLatestDialog() != shown);
		assertEquals(str(R.string.tips_old_password_is_wrong), dialogText());
		assertEquals("a12345678", sim(CAM, "password"));
		assertEquals("a12345678", dbPassword(CAM));
		// The password screen stays open so the user can try again.
		assertFalse(sp.isFinishing());
	}

	@Test
	public void timeoutsWhenTheCameraStopsAnswering() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutSDCardInfo).performClick();
		SDCardInfoActivity sd = opened(SDCardInfoActivity.class);
		until(() -> text(sd, R.id.txtTotalCapacity).equals("30436 MB"));
		// The camera goes offline after its sizes were read, so every later request goes
		// unanswered.
		SimCamera.find(CAM).setOnline(false);
		sd.findViewById(R.id.layout_format_sdcard).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		// Format gives up within 10 s with a toast and hides the loading layer.
		later(10000);
		assertEquals(str(R.string.txtTimeout), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, sd.findViewById(R.id.layout_loading).getVisibility());
		sd.finish();
		until(() -> host.top() == ed);

		ed.findViewById(R.id.layoutTimeSync).performClick();
		later(10000);
		// Time sync also gives up within 10 s and shows its failure text.
		assertEquals(str(R.string.txtTimeSyncFailed), text(ed, R.id.text_sync));

		ed.findViewById(R.id.layoutResetDevice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		// Reset and the recording mode each wait up to 20 s, then show a timeout dialog; the
		// recording screen stays open.
		later(20000);
		assertEquals(str(R.string.txtTimeout), dialogText());
		assertEquals(View.GONE, ed.findViewById(R.id.layout_loading).getVisibility());

		ed.findViewById(R.id.layoutRecording).performClick();
		SetRecModeActivity rm = opened(SetRecModeActivity.class);
		((ListView) rm.findViewById(R.id.lvTimeZone)).performItemClick(null, 1, 0);
		later(20000);
		assertEquals(str(R.string.txtTimeout), dialogText());
		assertFalse(rm.isFinishing());
	}

	@Test
	public void sdCardRefusedFormatAndMissingCard() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.layoutSDCardInfo).performClick();
		SDCardInfoActivity sd = opened(SDCardInfoActivity.class);
		until(() -> text(sd, R.id.txtTotalCapacity).equals("30436 MB"));
		// The message is fed straight into the screen's listener; the total already shown must
		// survive the short payload.
		sd.receiveIOCtrlData(cam(), 0, 817, new byte[44]); // too short for the free space at 44
		host.step();
		assertEquals("30436 MB", text(sd, R.id.txtTotalCapacity));
		// A zero total makes the camera refuse the format, so free space stays at 21880 MB.
		setSim(CAM, "sdTotal", 0); // the card is taken out after its sizes were read
		sd.findViewById(R.id.layout_format_sdcard).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		until(() -> str(R.string.txtFormatSDCardFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21880, sim(CAM, "sdFree"));
	}

	@Test
	public void sdCardMissingIsNotFormatted() throws Exception {
		SimCamera.find(NO_SD).setOnline(true);
		EditDeviceActivity ed = open(NO_SD, "garage77", 0);
		ed.findViewById(R.id.layoutSDCardInfo).performClick();
		SDCardInfoActivity sd = opened(SDCardInfoActivity.class);
		// With no card the total is shown as "0MB", without the space used for real sizes.
		until(() -> text(sd, R.id.txtTotalCapacity).equals("0MB"));
		Dialog before = ShadowDialog.getLatestDialog();
		sd.findViewById(R.id.layout_format_sdcard).performClick();
		assertEquals(str(R.string.txtNoSDCard), ShadowToast.getTextOfLatestToast());
		// A missing card only raises a toast; no confirm dialog is shown.
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void wifiChecksWrongPasswordAndRefresh() throws Exception {
		EditDeviceActivity ed = open(CAM, "a12345678", 0);
		ed.findViewById(R.id.llayout_wifi).performClick();
		SetWiFiActivity wf = opened(SetWiFiActivity.class);
		ListView list = wf.findViewById(R.id.lvWiFi);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		wf.findViewById(R.id.btn_WifiCon).performClick();
		// Connecting with nothing chosen asks for a network first.
		assertEquals(str(R.string.txt_select_Wifi), dialogText());
		list.performItemClick(null, 2, 0);
		((EditText) wf.findViewById(R.id.edtPW)).setText("wrong");
		wf.findViewById(R.id.btn_WifiCon).performClick();
		host.run(500);
		// With the wrong password the camera stays on HomeNet, and the app times out after 20 s
		// while keeping the screen open.
		assertEquals("HomeNet", sim(CAM, "wifiOn"));
		later(20000);
		assertEquals(str(R.string.txtTimeout), dialogText());
		assertFalse(wf.isFinishing());
		wf.findViewById(R.id.btn_refreshWifi).performClick();
		assertEquals(View.VISIBLE, wf.findViewById(R.id.layout_loading).getVisibility());
		// Refresh shows the loading layer until the list is read again.
		until(() -> wf.findViewById(R.id.layout_loading).getVisibility() == View.GONE && list.getAdapter().getCount() == 3);
		// the picked third network is gone from a new list: the typed name is sent
		setSim(CAM, "wifi", new ArrayList<>(Arrays.asList(new String[][] { { "HomeNet", "6", "90", "homenet123" } })));
		wf.findViewById(R.id.btn_refreshWifi).performClick();
		until(() -> wf.findViewById(R.id.layout_loading).getVisibility() == View.GONE && list.getAdapter().getCount() == 1);
		wf.findViewById(R.id.btn_WifiCon).performClick();
		// The loading layer showing means the connect request went out with the typed name.
		assertEquals(View.VISIBLE, wf.findViewById(R.id.layout_loading).getVisibility());
	}
}
