/*
 * Drives the camera-list main screen end to end under Robolectric against simulated cameras. Each
 * test saves devices straight into the database with add, starts the screen through AppHost with
 * launch, then polls with await until the status loop has caught up before it asserts. The card
 * helpers read the children of cam_list_ll by position, so card order is the order the devices
 * were added. NewMultiViewActivity's status loop thread keeps posting to the shared main looper.
 * For that reason setUp first stops loops left by earlier tests, and tearDown stops this test's
 * loop before closing the host.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * No test sets OFF online, and statusRulesLostTimeoutAndProbe relies on its card never
	 * reaching connected.
	 */
	static final String IPC = "SIMIPCAM000000000001", DOOR = "SIMDOOR0000000000002", FISH = "SIMFISHEYE0000000003", OFF = "SIMIPCAM000000000004";
	Context ctx;
	AppHost host;
	/**
	 * Set by launch and read by tearDown, so every screen that was launched has its status loop
	 * stopped.
	 */
	NewMultiViewActivity main;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		stopStaleStatusLoops();
		// Invalid image data is refused rather than faked, so the thumbnail written in
		// startShowsOneCardPerSavedDevice must be a real PNG to be shown.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		if (main != null) stopStatusLoop(main);
		host.close();
	}

	/** Main screens of earlier tests (of any class) keep their status loop (only the process end stops it) and post ticks to this looper. */
	private static void stopStaleStatusLoops() throws Exception {
		Thread.sleep(600);
		// Walks the main looper's pending messages through the private mMessages head and each
		// message's next link. The walk holds the queue's own lock so the chain is not relinked
		// while it is read.
		MessageQueue q = Looper.getMainLooper().getQueue();
		Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		List<Handler> stale = new ArrayList<>();
		synchronized (q) {
			for (Message m = (Message) head.get(q); m != null; m = (Message) next.get(m))
				if (m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == NewMultiViewActivity.class) stale.add(m.getTarget());
		}
		// Handlers are stopped only after the lock is released, because stopping joins a thread
		// that may itself need the queue lock to post.
		for (Handler h : stale) {
			// this$0 is the field through which a Java inner-class instance holds its enclosing
			// object, so it reaches the screen that owns the handler. A static nested handler
			// class has no such field and would throw NoSuchFieldException.
			Field outer = h.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			stopStatusLoop((NewMultiViewActivity) outer.get(h));
			// h need not be statusHandler, so its own pending messages are cleared as well.
			h.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Clears threadRunning first so the thread can leave its loop, then waits up to one second for
	 * it. Only after that are statusHandler's messages removed, so ticks posted while the thread
	 * was finishing are dropped too.
	 */
	private static void stopStatusLoop(NewMultiViewActivity nmv) throws Exception {
		Field f = NewMultiViewActivity.class.getDeclaredField("statusThread");
		f.setAccessible(true);
		Thread t = (Thread) f.get(nmv);
		f = NewMultiViewActivity.class.getDeclaredField("threadRunning");
		f.setAccessible(true);
		f.set(nmv, false);
		// A null thread means the loop never started; the test goes on even if the thread outlives
		// the second.
		if (t != null) t.join(1000);
		nmv.statusHandler.removeCallbacksAndMessages(null);
	}

	private void add(String uid, String name, String pwd, int type) {
		// The last argument is the device type: the tests use 0 for an IP camera, 1 for a doorbell
		// and 3 for a fisheye, matching the icons startShowsOneCardPerSavedDevice checks.
		new DatabaseManager(ctx).addDevice(name, uid, "", "", "admin", pwd, 3, 0, type);
	}

	private NewMultiViewActivity launch() throws Exception {
		main = (NewMultiViewActivity) host.launch();
		host.step();
		return main;
	}

	private void await(BooleanSupplier cond, long ms) throws Exception {
		// Polls every 50 ms, stepping the host each time, and simply returns once ms is used up.
		// Callers therefore assert the condition again afterwards; for example, 4000 ms allows at
		// most 80 polls.
		for (long t = 0; t < ms && !cond.getAsBoolean(); t += 50) {
			host.step();
			Thread.sleep(50);
		}
	}

	private View card(int i) {
		// A bad index gives a null child, and the caller's findViewById then throws.
		return ((LinearLayout) main.findViewById(R.id.cam_list_ll)).getChildAt(i);
	}

	private int cards() {
		return ((LinearLayout) main.findViewById(R.id.cam_list_ll)).getChildCount();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private boolean status(int i, int res) {
		return text(card(i), R.id.btn_left).equals(ctx.getString(res));
	}

	private void touch(View v, int action) {
		// Down time 0 and a fixed point (5, 5) inside the view; only the action and event time
		// change between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
	}

	private Intent tap(int i) throws Exception {
		View v = card(i).findViewById(R.id.item_image);
		// A down followed at once by an up is a tap. Idling the main looper runs the posted click,
		// and peek leaves the started intent in place; the result is null if nothing was started.
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).peekNextStartedActivity();
	}

	private void back() throws Exception {
		host.step();
		// Finishes whatever the tap opened unless main is already on top, then waits up to 2 s for
		// main to return.
		if (host.top() != main) host.top().finish();
		await(() -> host.top() == main, 2000);
	}

	private Dialog longPress(int i) throws Exception {
		View v = card(i).findViewById(R.id.item_image);
		touch(v, MotionEvent.ACTION_DOWN);
		// Unlike tap, the host is stepped fifteen times between down and up, so the press is held;
		// the dialog it opens is returned.
		for (int n = 0; n < 15; n++) host.step();
		touch(v, MotionEvent.ACTION_UP);
		host.step();
		return ShadowDialog.getLatestDialog();
	}

	private File thumbnail(String uid) {
		return new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + uid + "/Snapshot/Snapshot.png");
	}

	private int rows(String uid) {
		// Counts device-table rows whose dev_uid matches; the cursor is closed before returning.
		Cursor c = new DatabaseManager(ctx).getReadableDatabase().query("device", null, "dev_uid=?", new String[] { uid }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private MyCamera camera(String uid) {
		// Linear search of the shared camera list; null once a camera has been removed.
		for (MyCamera c : InitCamActivity.CameraList) if (c.getUID().equals(uid)) return c;
		return null;
	}

	@Test
	public void startShowsOneCardPerSavedDevice() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		add(FISH, "Garden", "fish2024", 3);
		// Only IPC gets a 32×18 thumbnail. Card 0 then shows it with bg_image hidden, while card 1
		// keeps the bg_image placeholder and an empty item_image.
		thumbnail(IPC).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(thumbnail(IPC))) {
			Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		launch();
		// With devices saved, the start opens no other screen.
		assertEquals(1, host.stack.size());
		assertEquals(3, cards());
		String[] names = { "Front", "Door", "Garden" };
		int[] icons = { R.drawable.ic_list_ipc, R.drawable.ic_list_bell, R.drawable.ic_list_fisheye };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(card(i), R.id.btn_right));
			assertEquals(icons[i], shadowOf(((ImageView) card(i).findViewById(R.id.img_devtype)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(View.GONE, card(0).findViewById(R.id.bg_image).getVisibility());
		assertNotNull(((ImageView) card(0).findViewById(R.id.item_image)).getDrawable());
		assertEquals(View.VISIBLE, card(1).findViewById(R.id.bg_image).getVisibility());
		assertNull(((ImageView) card(1).findViewById(R.id.item_image)).getDrawable());
		assertEquals(View.GONE, main.findViewById(R.id.layout_no_device).getVisibility());
		// An interrupted permission request answers with empty arrays.
		assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
		// Uses the request code the screen asked with; the test requires the handler to accept the
		// empty result without throwing.
		main.onRequestPermissionsResult(100, new String[0], new int[0]);
	}

	@Test
	public void changePasswordTakesTheCamerasStoredPasswordAsOld() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		launch();
		// Waits for a live session so the request reaches the simulated doorbell; clickyes(1)
		// opens the password dialog for the second card.
		await(() -> camera(DOOR).isSessionConnected(), 4000);
		main.clickyes(1);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edtOldPassword)).setText("a12345678");
		((TextView) d.findViewById(R.id.edtNewPassword)).setText("b1234567");
		((TextView) d.findViewById(R.id.edtConfirmPassword)).setText("b1234567");
		d.findViewById(R.id.btnOK).performClick();
		// The change is checked on the simulated camera's private password field.
		await(() -> "b1234567".equals(ReflectionHelpers.getField(SimCamera.find(DOOR), "password")), 2000);
		assertEquals("b1234567", ReflectionHelpers.getField(SimCamera.find(DOOR), "password"));
	}

	@Test
	public void startWithNoDeviceShowsEmptyView() throws Exception {
		// Unlike firstRunAddsLanCameraThenItsStatusRuns, both simulated cameras are offline here,
		// so the start leaves the list empty.
		SimCamera.find(IPC).setOnline(false);
		SimCamera.find(DOOR).setOnline(false);
		launch();
		assertEquals(0, cards());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_device).getVisibility());
		assertFalse(main.findViewById(R.id.btn_more_photo).isEnabled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		main.findViewById(R.id.btnEmp).performClick();
		// Cancelling the type chooser leaves main on top; choosing the IP camera type opens LAN
		// search.
		ShadowDialog.getLatestDialog().cancel();
		host.step();
		assertSame(main, host.top());
		main.findViewById(R.id.btnEmp).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTypeIPCam).performClick();
		host.step();
		assertEquals(LanSerchActivity.class, host.top().getClass());
	}

	@Test
	public void firstRunAddsLanCameraThenItsStatusRuns() throws Exception {
		launch();
		// With nothing saved, the screen adds IPC itself. The wait needs main back on top, one
		// card and a connected label.
		await(() -> host.top() == main && cards() == 1 && status(0, R.string.connstus_station_connected), 5000);
		assertEquals(1, rows(IPC));
		assertTrue(status(0, R.string.connstus_station_connected));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.txt_connect_router), text(ask.getWindow().getDecorView(), R.id.txtMessage));
		// The router prompt's right button opens live view for the new camera.
		ask.findViewById(R.id.btnRight).performClick();
		Intent open = shadowOf(main).peekNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(IPC, open.getStringExtra("dev_uid"));
	}

	@Test
	public void statusShowsEachCameraOnItsOwnCard() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		// DOOR is saved with a wrong password, so its card shows that label while IPC connects.
		add(DOOR, "Door", "wrong123", 1);
		launch();
		await(() -> status(0, R.string.connstus_station_connected) && status(1, R.string.connstus_wrong_password), 4000);
		assertTrue(status(0, R.string.connstus_station_connected));
		assertTrue(status(1, R.string.connstus_wrong_password));
		// For the same state, DeviceList stores connstus_connected while the card shows
		// connstus_station_connected.
		assertEquals(ctx.getString(R.string.connstus_connected), InitCamActivity.DeviceList.get(0).Status);
		assertTrue(InitCamActivity.DeviceList.get(0).Online);
		assertEquals(ctx.getString(R.string.connstus_wrong_password), InitCamActivity.DeviceList.get(1).Status);
	}

	@Test
	public void statusRulesLostTimeoutAndProbe() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		add(FISH, "Garden", "fish2024", 3);
		add(OFF, "Garage", "garage77", 0);
		launch();
		await(() -> status(0, R.string.connstus_station_connected) && status(2, R.string.connstus_station_connected), 4000);
		assertTrue(status(3, R.string.connstus_connecting));
		// Taking IPC offline drops its session, and its DeviceList status becomes disconnect.
		SimCamera.find(IPC).setOnline(false);
		await(() -> !camera(IPC).isSessionConnected() && ctx.getString(R.string.connstus_disconnect).equals(InitCamActivity.DeviceList.get(0).Status), 3000);
		assertFalse(camera(IPC).isSessionConnected());
		assertEquals(ctx.getString(R.string.connstus_disconnect), InitCamActivity.DeviceList.get(0).Status);
		// OFF turns from connecting to disconnect only after a longer wait, hence the 10 s bound.
		await(() -> status(3, R.string.connstus_disconnect), 10000);
		assertTrue(status(3, R.string.connstus_disconnect));
		// When IPC returns, OFF goes back to connecting and FISH shows connecting. IPC and FISH
		// then reconnect, while OFF stays at connecting.
		SimCamera.find(IPC).setOnline(true);
		await(() -> status(3, R.string.connstus_connecting), 4000);
		assertTrue(status(3, R.string.connstus_connecting));
		assertTrue(status(2, R.string.connstus_connecting));
		await(() -> status(0, R.string.connstus_station_connected) && status(2, R.string.connstus_station_connected), 3000);
		assertTrue(camera(IPC).isSessionConnected());
		assertTrue(status(0, R.string.connstus_station_connected));
		assertTrue(status(2, R.string.connstus_station_connected));
		assertTrue(status(3, R.string.connstus_connecting));
	}

	@Test
	public void tapOpensLiveViewOrFisheyeView() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		add(FISH, "Garden", "fish2024", 3);
		launch();
		await(() -> status(0, R.string.connstus_station_connected), 4000);
		// Live view receives uid, uuid, nickname, stored status, account, password and channel 0
		// as extras.
		Intent lv = tap(0);
		assertEquals(LiveViewActivity.class.getName(), lv.getComponent().getClassName());
		Bundle b = lv.getExtras();
		DeviceInfo d = InitCamActivity.DeviceList.get(0);
		assertEquals(IPC, b.getString("dev_uid"));
		assertEquals(d.UUID, b.getString("dev_uuid"));
		assertEquals("Front", b.getString("dev_nickname"));
		assertEquals(ctx.getString(R.string.connstus_connected), b.getString("conn_status"));
		assertEquals("admin", b.getString("view_acc"));
		assertEquals("a12345678", b.getString("view_pwd"));
		assertEquals(0, b.getInt("camera_channel", -1));
		back();
		// A fisheye card opens the fisheye view instead and sets liveViewRun.
		Intent fv = tap(2);
		assertEquals(FisheyeLiveViewActivity.class.getName(), fv.getComponent().getClassName());
		assertEquals(FISH, fv.getStringExtra("dev_uid"));
		assertEquals("fish2024", fv.getStringExtra("view_pwd"));
		assertTrue(NewMultiViewActivity.liveViewRun);
		back();
		// A start intent carrying dev_uid and event_type opens that camera's fisheye view
		// directly.
		Intent push = new Intent(ctx, NewMultiViewActivity.class).putExtra("dev_uid", FISH).putExtra("event_type", "1");
		host.start(push, -1);
		host.step();
		assertEquals(FisheyeLiveViewActivity.class, host.top().getClass());
	}

	@Test
	public void removeAsksThenDropsCameraEverywhere() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		add(FISH, "Garden", "fish2024", 3);
		thumbnail(IPC).getParentFile().mkdirs();
		// An empty file is enough, since the test only checks that removal deletes it.
		assertTrue(thumbnail(IPC).createNewFile());
		launch();
		// Waits until all three cameras connect and the push server maps IPC under PUSH_UDID, so
		// removal has a mapping to undo.
		await(() -> status(0, R.string.connstus_station_connected) && status(1, R.string.connstus_station_connected)
				&& status(2, R.string.connstus_station_connected) && TPNSManager.PUSH_UDID != null
				&& host.pushServer.mappedUids(TPNSManager.PUSH_UDID).contains(IPC), 5000);
		assertTrue(host.pushServer.mappedUids(TPNSManager.PUSH_UDID).contains(IPC));
		MyCamera cam = camera(IPC);
		Dialog ask = longPress(0);
		assertEquals(ctx.getString(R.string.tips_remove_camera_confirm), text(ask.getWindow().getDecorView(), R.id.txtMessage));
		// The left button declines, and nothing changes.
		ask.findViewById(R.id.btnLeft).performClick();
		host.step();
		assertEquals(3, cards());
		assertEquals(NewMultiViewActivity.class, host.top().getClass());
		// Confirming stops IPC's session, unmaps it on the push server, and deletes its row,
		// camera, card and thumbnail with a success toast. The remaining cards shift up and
		// reconnect.
		longPress(0).findViewById(R.id.btnRight).performClick();
		await(() -> !cam.isSessionConnected() && !host.pushServer.mappedUids(TPNSManager.PUSH_UDID).contains(IPC), 3000);
		assertEquals(2, cards());
		assertEquals("Door", text(card(0), R.id.btn_right));
		assertEquals(0, rows(IPC));
		assertNull(camera(IPC));
		await(() -> status(0, R.string.connstus_station_connected) && status(1, R.string.connstus_station_connected), 3000);
		assertFalse(thumbnail(IPC).exists());
		assertFalse(cam.isSessionConnected());
		assertFalse(host.pushServer.mappedUids(TPNSManager.PUSH_UDID).contains(IPC));
		assertEquals(ctx.getString(R.string.tips_remove_camera_ok), ShadowToast.getTextOfLatestToast());
		DeviceInfo door = InitCamActivity.DeviceList.get(0);
		// The deleteReceiver broadcast with uuid and uid removes DOOR without a dialog.
		ctx.sendBroadcast(new Intent("deleteReceiver").putExtra("dev_uuid", door.UUID).putExtra("dev_uid", DOOR));
		host.step();
		assertEquals(1, cards());
		assertEquals(0, rows(DOOR));
		await(() -> status(0, R.string.connstus_station_connected), 3000);
		assertTrue(status(0, R.string.connstus_station_connected));
	}

	@Test
	public void shareShowsUidAsQrCode() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		launch();
		card(1).findViewById(R.id.img_dev_share).performClick();
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr instanceof DialogCorner && qr.isShowing());
		Bitmap bmp = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgView)).getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		// The dialog bitmap's ARGB pixels are decoded with ZXing, which must yield exactly DOOR.
		String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
		assertEquals(DOOR, read);
	}

	@Test
	public void menuOpensAboutAndExitLeaves() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		launch();
		await(() -> camera(IPC).isSessionConnected() && camera(DOOR).isSessionConnected(), 4000);
		View about = main.findViewById(R.id.btnAbout);
		assertFalse(about.isShown());
		// bar_btn shows the menu; the back key hides it, and so does opening About.
		main.findViewById(R.id.bar_btn).performClick();
		assertTrue(about.isShown());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(about.isShown());
		main.findViewById(R.id.bar_btn).performClick();
		about.performClick();
		host.step();
		Activity a = host.top();
		assertEquals(AboutActivity.class, a.getClass());
		assertFalse(about.isShown());
		assertEquals(ctx.getString(R.string.app_name), text(a.getWindow().getDecorView(), R.id.txtAppName));
		assertTrue(text(a.getWindow().getDecorView(), R.id.txtVersion).contains("1.0"));
		back();
		main.findViewById(R.id.bar_btn).performClick();
		// Exit must end in AppHost.ExitCalled out of the click, having finished main, started the
		// home screen and closed every camera session.
		assertThrows(AppHost.ExitCalled.class, () -> main.findViewById(R.id.btnExit).performClick());
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Sessions close asynchronously, so this polls up to 40 × 50 ms = 2 s.
		for (int t = 0; t < 40 && (camera(IPC).isSessionConnected() || camera(DOOR).isSessionConnected()); t++) Thread.sleep(50);
		assertFalse(camera(IPC).isSessionConnected());
		assertFalse(camera(DOOR).isSessionConnected());
		// Destroying the root screen afterwards also ends in ExitCalled.
		assertThrows(AppHost.ExitCalled.class, () -> host.stack.get(0).ctrl.destroy());
	}

	@Test
	public void morePhotosOpensGallery() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		launch();
		main.findViewById(R.id.btn_more_photo).performClick();
		host.step();
		// host.external collects intents aimed at other apps. The last one must be ACTION_MAIN
		// with a gallery-category selector.
		Intent gallery = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_MAIN, gallery.getAction());
		assertTrue(gallery.getSelector().hasCategory(Intent.CATEGORY_APP_GALLERY));
	}

	@Test
	public void qrScanOfAddedCameraShowsDuplicate() throws Exception {
		add(IPC, "Front", "a12345678", 0);
		add(DOOR, "Door", "a12345678", 1);
		launch();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// Route to the scanner: plus, IP camera type, LAN search, then the QR button.
		main.findViewById(R.id.btn_plus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTypeIPCam).performClick();
		host.step();
		host.top().findViewById(R.id.btn_QRCode).performClick();
		host.step();
		qr_codeActivity scan = (qr_codeActivity) host.top();
		android.hardware.Camera.Size size = android.hardware.Camera.open().getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(IPC, BarcodeFormat.QR_CODE, size.width, size.height);
		// Sized as an NV21 frame: width×height luma bytes, then half as many chroma bytes; for
		// example, 640×480 gives 307200 + 153600 = 460800. Only the luma part is filled, 0 for set
		// modules and 255 otherwise, and the chroma stays zero.
		byte[] yuv = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++) yuv[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		// IPC is already saved, so the scan returns to main with the duplicate toast and no new
		// card.
		scan.onPreviewFrame(yuv, null);
		await(() -> host.top() == main, 2000);
		assertEquals(ctx.getString(R.string.txt_add_camera_duplicated), ShadowToast.getTextOfLatestToast());
		assertEquals(2, cards());
	}
}
