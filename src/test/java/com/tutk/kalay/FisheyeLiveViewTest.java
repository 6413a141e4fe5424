/*
 * Covers the fisheye live view as a user reaches it: the app is launched, and the fisheye card on
 * the main screen is tapped once its session is connected. The view's GL callbacks are then called
 * directly at 600x400. DewarpView keeps its mode, scale and offsets in a per-device preferences
 * file, which is only written when the surface is destroyed. The saved() helper waits for the GL
 * queue and then destroys the surface, and the tests read that file. The later tests drive
 * GestureHelper and a standalone DewarpView with synthetic touch events; the shadow clock sets tap
 * and zoom timing, while real sleeps cover the delayed clicks and flings.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.dewarp.CamProfileManager;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.dewarp.GestureHelper;
import com.tutk.module.kidewarp.KIDewarp.KIDewarpMode;
import com.tutk.module.kidewarp.KIRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 8: the fisheye live view as the main screen opens it, and the gesture and dewarp rules under it. */
@RunWith(RobolectricTestRunner.class)
// The clock these classes read (tap timing, the recording timer) becomes the test's clock.
@Config(instrumentedPackages = {"com.tutk.kalay.FisheyeLiveViewActivity", "com.tutk.kalay.dewarp."})
public class FisheyeLiveViewTest {
	// The other two simulated cameras go offline in setUp, so only this device can connect.
	static final String UID = "SIMFISHEYE0000000003";
	static final String[] LAN = {"SIMIPCAM000000000001", "SIMDOOR0000000000002"};
	AppHost host;
	FisheyeLiveViewActivity live;
	DewarpView view;

	@Before
	public void setUp() throws Exception {
		later(1000); // the tap rules measure from a last tap at time 0
		// Storage and audio permissions let snapshot, recording and talk run; external storage is
		// reported as mounted with free space.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// The row must exist before the app launches in open().
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Fish", UID, "", "", "admin", "fish2024", 0, 0, 3);
		host = new AppHost();
		for (String u : LAN)
			SimCamera.find(u).setOnline(false);
	}

	@After
	public void tearDown() {
		host.close();
	}

	// Up to 800 steps with 20 ms sleeps, about 16 s, then asserts the condition.
	void until(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 800 && !cond.getAsBoolean(); i++) {
			host.step();
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	/** Opens the live view by tapping the fisheye card on the main screen; the GL surface comes up as on a device. */
	void open() throws Exception {
		// The main screen is launched only once; on a second open it is still on the stack.
		if (host.stack.isEmpty())
			host.launch();
		final LinearLayout cards = (LinearLayout) host.find(NewMultiViewActivity.class).findViewById(R.id.cam_list_ll);
		// The card's status may be left from before a reconnect: wait for the session too, or the tap passes a stale status.
		until(() -> cards.getChildCount() == 1 && RuntimeEnvironment.getApplication().getString(R.string.connstus_connected).equals(NewMultiViewActivity.DeviceList.get(0).Status)
				&& InitCamActivity.CameraList.get(0).isChannelConnected(0));
		View item = cards.getChildAt(0).findViewById(R.id.item_image);
		// A down and up touch on the card image opens the live view.
		item.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));
		item.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5, 5));
		until(() -> host.top() instanceof FisheyeLiveViewActivity);
		live = (FisheyeLiveViewActivity) host.top();
		// The live view's own status label must say connected before the view is used.
		until(() -> text(R.id.btn_ConnectionStatus).equals(live.getString(R.string.connstus_connected)));
		view = (DewarpView) live.findViewById(R.id.dewarpview);
		surface(view);
	}

	void play() throws Exception {
		// Tapping the online area starts the stream; the snapshot button becoming enabled is taken
		// as the sign that frames arrive.
		live.findViewById(R.id.rl_online).performClick();
		until(() -> live.findViewById(R.id.button_snapshot).isEnabled());
	}

	String text(int id) {
		return ((TextView) live.findViewById(id)).getText().toString().trim();
	}

	int background(int id) {
		// The resource id the current background was created from, used to tell button states
		// apart.
		return shadowOf(live.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void surface(DewarpView v) {
		KIRender render = ReflectionHelpers.getField(v, "render");
		render.onSurfaceCreated(null, null);
		// 600x400 is the view size behind the offset numbers in the drag tests.
		render.onSurfaceChanged(null, 600, 400);
	}

	static void sync(DewarpView v) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Posts a marker to the view's GL queue; once it runs, everything queued before it has run
		// too.
		v.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Waits for the GL thread's queue, then lets the surface go, which saves the view state. */
	static SharedPreferences saved(DewarpView v, String uid) throws Exception {
		sync(v);
		v.surfaceDestroyed(v.getHolder());
		// The file name is "dewarp" plus the device id, so each device keeps its own view state.
		return RuntimeEnvironment.getApplication().getSharedPreferences("dewarp" + uid, 0);
	}

	// Takes x,y pairs, one per pointer, with ids 0 to n-1. Times come from SystemClock, so
	// advancing the shadow clock spaces the events apart.
	static MotionEvent ev(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void later(long ms) {
		// Moves the clock the instrumented classes read, without running looper messages.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void watchHandsEachFrameToTheDewarpViewAndLeavesAThumbnail() throws Exception {
		open();
		// Recording stays disabled until the stream plays.
		assertFalse(live.findViewById(R.id.button_recording).isEnabled());
		play();
		until(() -> CamProfileManager.getProfile(live, UID, 960, 960) != null);
		// Radius 480 is half the 960-pixel frame width.
		assertEquals(480, CamProfileManager.getProfile(live, UID, 960, 960).Radius);
		until(() -> text(R.id.txtResolution1).equals("960x960"));
		until(() -> ((Button) live.findViewById(R.id.btnMAX)).getCurrentTextColor() == live.getResources().getColor(R.color.bg_hightlight));
		// The thumbnail is written only when the live view is left with Back.
		assertFalse(file("Thumbnail/" + UID + "/Snapshot/Snapshot.png").exists());
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> host.top() instanceof NewMultiViewActivity);
		assertTrue(file("Thumbnail/" + UID + "/Snapshot/Snapshot.png").exists());
		// the discarded dewarp view's threads end with it
		assertTrue(((ExecutorService) ReflectionHelpers.getField(view, "scheduler")).isShutdown());
	}

	@Test
	public void dewarpModeAndZoomAreSavedPerDeviceAndRestoredOnTheNextOpen() throws Exception {
		open();
		play();
		assertEquals(KIDewarpMode.KIDewarp_Sphere, view.getMode());
		live.findViewById(R.id.btn_DewarpMode).performClick();
		// One click moves Sphere to Pano; on the reopened view the next click returns to Sphere.
		assertEquals(KIDewarpMode.KIDewarp_Pano, view.getMode());
		view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 200, 200));
		view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN, 200, 200, 300, 200));
		// The pinch spans 100 then 150 pixels, which gives the saved scale 1.5.
		view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 200, 200, 350, 200));
		SharedPreferences state = saved(view, UID);
		assertEquals(KIDewarpMode.KIDewarp_Pano.ordinal(), state.getInt("mode_int", -1));
		assertEquals(1.5f, state.getFloat("scale_float", 0), 1e-4);
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The session must be gone before reopening, so open() waits for a fresh connection.
		until(() -> host.top() instanceof NewMultiViewActivity && !InitCamActivity.CameraList.get(0).isSessionConnected());
		open();
		assertEquals(KIDewarpMode.KIDewarp_Pano, view.getMode());
		live.findViewById(R.id.btn_DewarpMode).performClick();
		assertEquals(KIDewarpMode.KIDewarp_Sphere, view.getMode());
	}

	@Test
	public void snapshotListenTalkQualityAndRecordWork() throws Exception {
		open();
		play();
		live.findViewById(R.id.button_snapshot).performClick();
		until(() -> text(R.id.recording_tip).equals(live.getString(R.string.tips_snapshot_ok)));
		// A snapshot leaves exactly one file in the device's first channel folder.
		assertEquals(1, file("Snapshot/" + UID + "/CH1").list().length);

		live.findViewById(R.id.btn_sound).performClick();
		until(() -> background(R.id.btn_sound) == R.drawable.btn_tb_sound_h);
		live.findViewById(R.id.btn_speaker).performClick();
		// Turning on talk switches the sound button to its switch background.
		assertEquals(R.drawable.btn_tb_sound_switch, background(R.id.btn_sound));
		until(() -> background(R.id.btn_speaker) == R.drawable.btn_lv_talking_h);

		live.findViewById(R.id.button_QVGA).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.video_quality_Layout).getVisibility());
		live.findViewById(R.id.btnMIN).performClick();
		until(() -> ((Button) live.findViewById(R.id.btnMIN)).getCurrentTextColor() == live.getResources().getColor(R.color.bg_hightlight));
		// Choosing a quality closes the quality panel.
		assertEquals(View.GONE, live.findViewById(R.id.video_quality_Layout).getVisibility());

		live.findViewById(R.id.button_recording).performClick();
		until(() -> live.findViewById(R.id.layoutRecording).getVisibility() == View.VISIBLE);
		assertFalse(live.findViewById(R.id.button_snapshot).isEnabled());
		// Up to 400 s of looper time, one second per round, until the recording ends by itself.
		for (int i = 0; i < 400 && live.findViewById(R.id.layoutRecording).getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			Thread.sleep(5);
		}
		assertEquals(View.GONE, live.findViewById(R.id.layoutRecording).getVisibility());
		assertEquals(live.getString(R.string.live_record_end), text(R.id.recording_tip));
		// The recording is closed and its thumbnail written on the app's thread pool.
		until(() -> file("Record/" + UID + "/CH1").list().length == 2);
		String[] rec = file("Record/" + UID + "/CH1").list();
		Arrays.sort(rec);
		assertEquals(2, rec.length);
		// Sorting puts the .mp4 before the .png of the same name, so each recording pairs with its
		// thumbnail.
		assertEquals(rec[0].replace(".mp4", ".png"), rec[1]);
	}

	@Test
	public void titleBarOpensDeviceSettingsAndTheEventList() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		play();
		// Hands the live view a denied answer for storage as if the system had asked the user.
		live.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		live.findViewById(R.id.bar_right_imgBtn).performClick();
		until(() -> host.top() instanceof EditDeviceActivity);
		// with the storage permission denied the paused view still leaves the live stream
		assertFalse(InitCamActivity.CameraList.get(0).bIsInLive);
		host.top().finish();
		until(() -> host.top() == live);
		live.findViewById(R.id.btn_eventlist).performClick();
		until(() -> host.top() instanceof EventListActivity);
		// The event list receives the device UID as its dev_uid extra.
		assertEquals(UID, host.top().getIntent().getStringExtra("dev_uid"));
	}

	@Test
	public void sevenCharacterPasswordThatTheChangeDialogTakesStartsTheStream() throws Exception {
		// the camera and its saved row hold "abc1234", as the change dialog or the settings set it
		MyCamera other = new MyCamera("", UID, "admin", "fish2024");
		CountDownLatch changed = new CountDownLatch(1);
		other.registerIOTCListener((IRegisterIOTCListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRegisterIOTCListener.class},
				(p, m, a) -> {
					// The latch opens on the first 819 message, taken as the answer to the change.
					if (m.getName().equals("receiveIOCtrlData") && (Integer) a[2] == 819)
						changed.countDown();
					// equals and hashCode are answered so the listener can be registered and
					// compared; every other method returns null.
					return m.getName().equals("equals") ? (Object) (p == a[0]) : m.getName().equals("hashCode") ? (Object) 0 : null;
				}));
		other.connect(UID);
		other.start(0, "admin", "fish2024");
		other.commandSetPasswordWithOld("fish2024", "abc1234");
		assertTrue(changed.await(5, TimeUnit.SECONDS));
		other.disconnect();
		// The saved row must match the camera, or the app would connect with the old password.
		new DatabaseManager(RuntimeEnvironment.getApplication()).updateDeviceLocalPW(UID, "abc1234");
		open();
		play();
	}

	@Test
	public void noFirstFrameWithinTwentyMinutesLeavesTheLiveView() throws Exception {
		open();
		live.findViewById(R.id.rl_online).performClick();
		// The camera goes offline right after the play tap, so no first frame ever arrives.
		SimCamera.find(UID).setOnline(false);
		host.run(500);
		// Twenty minutes of looper time fire the live view's timeout, which returns to the main
		// screen with a toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		until(() -> host.top() instanceof NewMultiViewActivity);
		assertEquals(live.getString(R.string.txtTimeout), ShadowToast.getTextOfLatestToast());
	}

	// Written from more than one thread: the delayed clicks are awaited with real sleeps.
	final List<String> gestures = new CopyOnWriteArrayList<>();
	final GestureHelper helper = new GestureHelper(new GestureHelper.GestureHelperListener() {
		public void onMove(float dx, float dy) { gestures.add("move " + dx + "," + dy); }
		public void onZoom(float f) { gestures.add("zoom " + f); }
		public void onFling(float vx, float vy) { gestures.add("fling " + vx + "," + vy); }
		public void onClick() { gestures.add("click"); }
		public void onDoubleClick() { gestures.add("double"); }
	});

	void touch(int action, float... xy) {
		helper.onTouchEvent(ev(action, xy));
	}

	@Test
	public void gestureMoveReportsStepsAndAQuickReleaseAfterMoreThan20PxFlings() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 110, 105);
		touch(MotionEvent.ACTION_MOVE, 130, 100);
		later(100);
		touch(MotionEvent.ACTION_UP, 130, 100);
		// Each move reports its step: (110-100, 105-100) and then (130-110, 100-105). A release
		// 100 ms later adds a fling of the whole 30 px. In the second gesture, release comes after
		// 300 ms, so there is no fling.
		assertEquals("[move 10.0,5.0, move 20.0,-5.0, fling 30.0,0.0]", gestures.toString());
		gestures.clear();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		later(300);
		touch(MotionEvent.ACTION_UP, 200, 100);
		assertEquals("[move 100.0,0.0]", gestures.toString());
	}

	@Test
	public void gestureZoomReportsTheSpanRatioAtMostEvery33Ms() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 105, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 110, 100);
		// Before any zoom, two pointers still report a move of 0,0.
		assertEquals("[move 0.0,0.0]", gestures.toString());
		gestures.clear();
		touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 300, 100);
		later(40);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 320, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 100);
		later(40);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 540, 100);
		touch(MotionEvent.ACTION_POINTER_UP, 100, 100, 540, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		// The first zoom is the span ratio 220/200 = 1.1. The move to 400 comes at no clock gap
		// and is dropped. The next, 40 ms on, is 440/220 = 2.0, measured against the last reported
		// span. The one-pointer move after the lift adds nothing.
		assertEquals("[zoom 1.1, zoom 2.0]", gestures.toString());
	}

	@Test
	public void gestureTapClicksAfter300MsAndTwoQuickTapsDoubleClickOnce() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 110, 110);
		touch(MotionEvent.ACTION_UP, 110, 110);
		// A tap with a small move reports the move, then a click about 300 ms later on a timer.
		assertEquals("[move 10.0,10.0]", gestures.toString());
		Thread.sleep(400);
		assertEquals("[move 10.0,10.0, click]", gestures.toString());
		gestures.clear();
		later(400);
		for (int i = 0; i < 3; i++) {
			touch(MotionEvent.ACTION_DOWN, 100, 100);
			touch(MotionEvent.ACTION_UP, 100, 100);
			later(100);
		}
		Thread.sleep(400);
		// Of three taps 100 ms apart, the first two make a double click and the third a single
		// click.
		assertEquals("[double, click]", gestures.toString());
		gestures.clear();
		later(400);
		// a second tap 250 ms after the first still makes one double click only
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, 100, 100);
			touch(MotionEvent.ACTION_UP, 100, 100);
			later(250);
		}
		Thread.sleep(400);
		assertEquals("[double]", gestures.toString());
	}

	DewarpView standalone() {
		DewarpView v = new DewarpView(RuntimeEnvironment.getApplication());
		// Preferences for this view go to the "dewarpT" file.
		v.setDevice("T");
		return v;
	}

	@Test
	public void dewarpModeWaitsForTheSurfaceAndANewModeStartsAtScale1() throws Exception {
		DewarpView v = standalone();
		v.setMode(KIDewarpMode.KIDewarp_Pano);
		// A mode set before the surface exists is not applied.
		assertEquals(KIDewarpMode.KIDewarp_Sphere, v.getMode());
		surface(v);
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, 100, 400, 100));
		sync(v);
		v.setMode(KIDewarpMode.KIDewarp_Flat);
		SharedPreferences state = saved(v, "T");
		assertEquals(KIDewarpMode.KIDewarp_Flat.ordinal(), state.getInt("mode_int", -1));
		// Switching to Flat after a pinch starts the new mode at scale 1.
		assertEquals(1f, state.getFloat("scale_float", 0), 1e-4);
	}

	void drag(DewarpView v, float dx, float dy) throws Exception {
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 300, 200));
		v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 300 + dx, 200 + dy));
		// Waiting 400 ms before release keeps the drag from ending in a fling.
		later(400);
		v.onTouchEvent(ev(MotionEvent.ACTION_UP, 300 + dx, 200 + dy));
		sync(v);
	}

	@Test
	public void dewarpDragMovesSphereBy3ViewWidthsPanoByHalfAndFlatNotAtAll() throws Exception {
		DewarpView v = standalone();
		surface(v);
		drag(v, 300, -100);
		drag(v, 0, 200);
		SharedPreferences state = saved(v, "T");
		// The first drag moves 300 of the 600-pixel width, half a view width; times 3 in Sphere
		// this gives offset_x 1.5.
		assertEquals(1.5f, state.getFloat("offset_x_float", 0), 1e-4);
		assertEquals(1f, state.getFloat("offset_y_float", 0), 1e-4);
		// The saved() call destroyed the surface, so it is created again before the next drags.
		surface(v);
		v.setMode(KIDewarpMode.KIDewarp_Pano);
		drag(v, 300, 300);
		v.setMode(KIDewarpMode.KIDewarp_Flat);
		drag(v, 300, 300);
		state = saved(v, "T");
		// A Pano drag of half a width adds 0.25, giving 1.75; the Flat drag adds nothing.
		assertEquals(1.75f, state.getFloat("offset_x_float", 0), 1e-4);
		assertEquals(1f, state.getFloat("offset_y_float", 0), 1e-4);
	}

	@Test
	public void dewarpFlingKeepsMovingSphereAndPanoAfterRelease() throws Exception {
		DewarpView v = standalone();
		surface(v);
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 200));
		v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 400, 200));
		v.onTouchEvent(ev(MotionEvent.ACTION_UP, 400, 200));
		// The sleep lets the fling's continued movement after release finish on the view's own
		// threads.
		Thread.sleep(1500);
		assertEquals(1.5f + 300f / 400 * (16f / 3 + 5f / 5 + 4f / 10), saved(v, "T").getFloat("offset_x_float", 0), 1e-3);
	}

	@Test
	public void dewarpZoomKeepsTheScaleTheRendererAppliesAndDoubleTapToggles() throws Exception {
		DewarpView v = standalone();
		surface(v);
		v.setScaleMax(false);
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, 100, 900, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP, 100, 100, 900, 100));
		v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
		SharedPreferences state = saved(v, "T");
		// The pinch spans 100 then 800, but the saved scale stops at 5.
		assertEquals(5f, state.getFloat("scale_float", 0), 1e-4);
		surface(v);
		// Clock gaps of 400 ms keep earlier taps from pairing with these.
		later(400);
		for (int i = 0; i < 2; i++) {
			v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
			v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
		}
		state = saved(v, "T");
		// A double tap sets scale 1.8 and zoom mode; the next double tap returns to scale 1.
		assertEquals(1.8f, state.getFloat("scale_float", 0), 1e-4);
		assertTrue(state.getBoolean("is_zoom_mode_boolean", false));
		surface(v);
		later(400);
		for (int i = 0; i < 2; i++) {
			v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
			v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
		}
		assertEquals(1f, saved(v, "T").getFloat("scale_float", 0), 1e-4);
	}
}
