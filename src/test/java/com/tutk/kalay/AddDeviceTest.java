/*
 * Robolectric tests that drive the add-device flows end to end through AppHost and simulated IOTC
 * cameras. Each test builds a fresh host, opens screens and pumps the host with until() while
 * background work finishes. It then checks both the device table and InitCamActivity's lists
 * through assertAdded. Simulated cameras from SimCamera.find are switched online or offline, or
 * have private fields changed by reflection before launch, to steer what the LAN search and login
 * see. The QR tests draw a code into a fake preview frame and feed it to the scanner's preview
 * callback.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * Twenty-character UIDs; FISH.substring(1) gives a 19-character one that the form rejects.
	 */
	static final String IPC = "SIMIPCAM000000000001", DOOR = "SIMDOOR0000000000002", FISH = "SIMFISHEYE0000000003", GARAGE = "SIMIPCAM000000000004";
	final Context ctx = RuntimeEnvironment.getApplication();
	AppHost host;

	@Before
	public void setUp() throws Exception {
		// The static flag outlives a single test in the same JVM, so it is cleared before each
		// one.
		AddDeviceActivity.gSyncTime = false;
		host = new AppHost();
	}

	@After
	public void tearDown() {
		NewMultiViewActivity main = host.find(NewMultiViewActivity.class);
		// main is null in tests that never reach the main screen, so the field is only cleared
		// when one exists.
		if (main != null) ReflectionHelpers.setField(main, "threadRunning", false);
		host.close();
	}

	void until(BooleanSupplier cond) throws Exception {
		// Polls up to 200 times, stepping the host and sleeping 20 ms each round, about 4 seconds,
		// then fails if the condition still does not hold.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			host.step();
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	ContentValues row(String uid) {
		// Returns null when the UID has no row. try-with-resources closes both the cursor and the
		// database.
		try (SQLiteDatabase db = new DatabaseManager(ctx).getReadableDatabase();
				Cursor c = db.query("device", null, "dev_uid = ?", new String[] { uid }, null, null, null)) {
			if (!c.moveToFirst()) return null;
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, v);
			return v;
		}
	}

	/** The row in the database and the device the main screen made of the add result agree. */
	void assertAdded(String uid, String name, String pw, int type) {
		ContentValues v = row(uid);
		assertEquals(name, v.getAsString("dev_nickname"));
		assertEquals(pw, v.getAsString("view_pwd"));
		assertEquals(type, (int) v.getAsInteger("dev_type"));
		DeviceInfo d = null;
		// The last match wins. d stays null if the UID was never added, and the next assertion
		// then throws.
		for (DeviceInfo x : InitCamActivity.DeviceList) if (x.UID.equals(uid)) d = x;
		assertEquals((long) v.getAsLong("_id"), d.DBID);
		assertEquals(name, d.NickName);
		assertEquals(pw, d.View_Password);
		assertEquals(type, d.Type);
		// The newest camera must be the one just added, so this relies on adds appending to the
		// list.
		assertEquals(uid, InitCamActivity.CameraList.get(InitCamActivity.CameraList.size() - 1).getUID());
	}

	String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null once the latest dialog is dismissed, so a shown tip is told apart from a
		// stale one.
		return d.isShowing() ? ((TextView) d.findViewById(R.id.txtMessage)).getText().toString() : null;
	}

	/** Main screen (with the IP camera already added) → plus button → the type's button → LanSerchActivity with its first search done. */
	LanSerchActivity openLanSearch(int typeButton) throws Exception {
		// With DOOR offline the first search finds only IPC, and storing IPC beforehand makes a
		// tap on it a duplicate.
		SimCamera.find(DOOR).setOnline(false);
		new DatabaseManager(ctx).addDevice("Yard", IPC, "", "", "admin", "a12345678", 3, 0, 0);
		host.launch();
		host.step();
		host.find(NewMultiViewActivity.class).findViewById(R.id.btn_plus).performClick();
		ShadowDialog.getLatestDialog().findViewById(typeButton).performClick();
		// A non-null adapter is taken as the first search having finished.
		until(() -> host.top() instanceof LanSerchActivity && ((ListView) host.top().findViewById(R.id.lv)).getAdapter() != null);
		return (LanSerchActivity) host.top();
	}

	void fillForm(String uid, String name, String pw) {
		AddDeviceActivity form = (AddDeviceActivity) host.top();
		// null keeps the UID that the previous screen filled in.
		if (uid != null) ((EditText) form.findViewById(R.id.edtUID)).setText(uid);
		((EditText) form.findViewById(R.id.edtNickName)).setText(name);
		((EditText) form.findViewById(R.id.edtPassword)).setText(pw);
		form.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void firstRunAddsTheLanCamera() throws Exception {
		host.launch();
		// On a first launch the app adds the LAN camera by itself; the list reaching one device is
		// the signal.
		until(() -> InitCamActivity.CameraList.size() == 1);
		assertTrue(host.top() instanceof NewMultiViewActivity);
		assertAdded(IPC, "SIMIPC", "a12345678", 0);
		// After the add, the time-sync flag is set and names that camera's UID.
		assertTrue(AddDeviceActivity.gSyncTime);
		assertEquals(IPC, AddDeviceActivity.gSyncTimeUID);
	}

	@Test
	public void firstRunWithWrongPasswordAddsNothing() throws Exception {
		// Changing the simulated device's password makes the first-run login fail.
		ReflectionHelpers.setField(SimCamera.find(IPC), "password", "changed99");
		host.launch();
		// Only the root screen left, plus a dialog, means the flow stopped at the error tip.
		until(() -> host.stack.size() == 1 && ShadowDialog.getLatestDialog() != null);
		assertEquals(ctx.getString(R.string.connstus_wrong_password), dialogText());
		assertNull(row(IPC));
		assertTrue(InitCamActivity.CameraList.isEmpty());
	}

	@Test
	public void lanSearchListsRefreshesAndAddsTheTappedCamera() throws Exception {
		LanSerchActivity lan = openLanSearch(R.id.btnTypeIPCam);
		ListView lv = lan.findViewById(R.id.lv);
		assertEquals(1, lv.getAdapter().getCount());
		SimCamera.find(DOOR).setOnline(true);
		lan.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, lv.getAdapter().getCount()); // the tap returns before the search: it runs off the main thread
		until(() -> lv.getAdapter().getCount() == 2);
		// Row order is not fixed, so the door row's index is worked out from which row shows IPC.
		int door = IPC.equals(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.uid)).getText().toString()) ? 1 : 0;
		assertEquals("127.0.0.3", ((TextView) lv.getAdapter().getView(door, null, lv).findViewById(R.id.ip)).getText().toString());

		// Tapping the already-added IPC only toasts and stays on the search screen.
		lv.performItemClick(null, 1 - door, 1 - door);
		host.step();
		assertEquals(ctx.getString(R.string.txt_add_camera_duplicated), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof LanSerchActivity);

		lv.performItemClick(null, door, door);
		host.step();
		assertEquals(DOOR, ((EditText) host.top().findViewById(R.id.edtUID)).getText().toString());
		// The UID comes prefilled from the tapped row, so only the name and password are filled.
		fillForm(null, "Door", "a12345678");
		until(() -> host.top() instanceof NewMultiViewActivity);
		// Type 0 because the IP camera button was chosen at the start.
		assertAdded(DOOR, "Door", "a12345678", 0);
	}

	@Test
	public void manualEntryChecksTheFormThenAddsAsTheChosenType() throws Exception {
		LanSerchActivity lan = openLanSearch(R.id.btnTypeFisheye);
		lan.findViewById(R.id.btn_manual).performClick();
		host.step();
		assertEquals("", ((EditText) host.top().findViewById(R.id.edtUID)).getText().toString());
		// An empty password triggers the empty-field tip before any UID check runs.
		fillForm(FISH, "Hall", "");
		assertEquals(ctx.getString(R.string.tips_all_field_can_not_empty), dialogText());
		fillForm(FISH.substring(1), "Hall", "fish2024");
		assertEquals(ctx.getString(R.string.tips_dev_uid_character), dialogText());
		// Lower-case IPC is still caught as a duplicate, so the check ignores case.
		fillForm(IPC.toLowerCase(), "Hall", "fish2024");
		assertEquals(ctx.getString(R.string.txt_add_camera_duplicated), dialogText());
		// One more step shows the form stayed open after the tip.
		host.step();
		assertTrue(host.top() instanceof AddDeviceActivity);
		assertNull(row(FISH));

		fillForm(FISH, "Hall", "fish2024");
		until(() -> host.top() instanceof NewMultiViewActivity);
		// Type 3 is the fisheye button's index in SelectDeviceTypeDialog.
		assertAdded(FISH, "Hall", "fish2024", 3);
		// Child 0 is the card of IPC, stored before launch, so child 1 is the new device.
		View card = ((LinearLayout) host.top().findViewById(R.id.cam_list_ll)).getChildAt(1);
		assertEquals(R.drawable.ic_list_fisheye, shadowOf(((ImageView) card.findViewById(R.id.img_devtype)).getDrawable()).getCreatedFromResId());
		View image = card.findViewById(R.id.item_image);
		// A down and up pair on the card's image should open the fisheye live view.
		image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		until(() -> host.top() instanceof FisheyeLiveViewActivity);
	}

	@Test
	public void setUpDeviceSearchesOffTheMainThreadAndHandsTheCameraOn() throws Exception {
		SimCamera.find(DOOR).setOnline(false);
		// Slowing IPC's LAN reply keeps the search running after start() returns.
		ReflectionHelpers.setField(SimCamera.find(IPC), "lanDelay", 2000);
		Activity su = host.start(new Intent(ctx, SetUpDeviceActivity.class), -1);
		// Nothing has been started yet, so onCreate returned without waiting for the search.
		assertNull(shadowOf(su).peekNextStartedActivityForResult()); // the screen did not wait for the search
		until(() -> host.top() instanceof AddDeviceActivity);
		assertEquals(IPC, ((EditText) host.top().findViewById(R.id.edtUID)).getText().toString());
	}

	/** A preview frame (NV21) whose luminance plane holds a QR code of the text, fed to the activity's preview callback. */
	void scan(qr_codeActivity qr, String text) throws Exception {
		Camera cam = ReflectionHelpers.getField(qr, "camera");
		Camera.Size size = cam.getParameters().getPreviewSize();
		// An NV21 frame holds width×height luminance bytes plus half as many chroma bytes: 640×480
		// gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// White background; dark QR modules are then set to 0.
		java.util.Arrays.fill(frame, (byte) 255);
		if (text != null) {
			// A square code as tall as the frame, drawn at the top-left of the luminance plane.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y)) frame[y * size.width + x] = 0;
		}
		// Calls the activity's onPreviewFrame with this frame, as the camera would.
		shadowOf(cam).invokePreviewCallback(frame);
		host.step();
	}

	qr_codeActivity openScanner(LanSerchActivity lan) throws Exception {
		lan.findViewById(R.id.btn_QRCode).performClick();
		host.step();
		// Without the camera permission, the first tap must not open the scanner.
		assertFalse(host.top() instanceof qr_codeActivity);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Replays the permission answer for request code 100 as granted.
		lan.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		host.step();
		return (qr_codeActivity) host.top();
	}

	@Test
	public void qrCodeScanAddsTheCamera() throws Exception {
		qr_codeActivity qr = openScanner(openLanSearch(R.id.btnTypeIPCam));
		// A blank frame decodes to nothing, so the scanner stays on top.
		scan(qr, null);
		assertTrue(host.top() == qr);
		scan(qr, GARAGE);
		// A decoded UID opens the add form with that UID filled in.
		assertEquals(GARAGE, ((EditText) host.top().findViewById(R.id.edtUID)).getText().toString());
		fillForm(null, "Garage", "garage77");
		until(() -> host.top() instanceof NewMultiViewActivity);
		assertAdded(GARAGE, "Garage", "garage77", 0);
	}

	@Test
	public void qrCodeOfAnAddedCameraIsRefusedAndDeniedCameraShowsTip() throws Exception {
		LanSerchActivity lan = openLanSearch(R.id.btnTypeIPCam);
		// A denied answer shows the permission toast and opens nothing.
		lan.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(ctx.getString(R.string.txt_permission), ShadowToast.getTextOfLatestToast());
		scan(openScanner(lan), IPC);
		// Scanning an added UID leads back to the main screen with the duplicate toast, and the
		// list still holds one camera.
		until(() -> host.top() instanceof NewMultiViewActivity);
		assertEquals(ctx.getString(R.string.txt_add_camera_duplicated), ShadowToast.getTextOfLatestToast());
		assertEquals(1, InitCamActivity.CameraList.size());
	}
}
