/*
 * Drives the live-view screen end to end under Robolectric. Each test saves the simulated camera
 * in the database, launches the app through AppHost, waits for the camera's card on the main
 * screen to show a status, then taps the card and works the live view. A proxy listener is
 * registered on the camera after the view. It records every callback by name into seen, and each
 * IO answer's payload into answers. Tests can therefore wait for an event on camera threads, then
 * idle the main looper so the view handles it. The Scanner shadow reports saved files by path, and
 * helpers run in order: launch, open, then untilVideo before any control that needs video.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The live view as the main screen opens it, with the simulated camera, whose 811 answer ends each view once video runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewTest.Scanner.class)
public class LiveViewTest {
	/**
	 * Both values are saved with the device in launch and reused by request's second client;
	 * SimCamera.find(UID) returns the simulated camera that the tests take offline or lock.
	 */
	static final String UID = "SIMIPCAM000000000001", PW = "a12345678";
	final Application app = RuntimeEnvironment.getApplication();
	final File ext = Environment.getExternalStorageDirectory();
	final SimCamera sim = SimCamera.find(UID);
	/**
	 * Written from the camera's threads and read on the test thread, so both collections are
	 * concurrent. seen keeps every event until request clears it, and answers keeps only the
	 * latest payload per answer type.
	 */
	final List<String> seen = new CopyOnWriteArrayList<>();
	final Map<Integer, byte[]> answers = new ConcurrentHashMap<>();
	// Hears the camera after the live view does: what it has heard is already queued for the view.
	final IRegisterIOTCListener spy = (IRegisterIOTCListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IRegisterIOTCListener.class }, (p, m, a) -> {
				// equals answers by identity, so any equality check on the listener, such as the
				// one a removal from a listener list makes, matches only this same proxy.
				if (m.getName().equals("equals"))
					return p == a[0];
				if (m.getName().equals("receiveIOCtrlData"))
					answers.put((Integer) a[2], (byte[]) a[3]);
				// receiveIOCtrlData is logged as "io" plus its type argument; for example an
				// answer of type 811 becomes "io811", the string await("io811") looks for.
				seen.add(m.getName().equals("receiveIOCtrlData") ? "io" + a[2] : m.getName());
				// hashCode gets 0 and every other call gets null, since the listener's remaining
				// methods are used as void.
				return m.getName().equals("hashCode") ? 0 : null;
			});
	AppHost host;
	LiveViewActivity lv;

	/** Android's media scanner, which reports each scanned file (Robolectric's never does). */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		/**
		 * Static, so it outlives a test; setUp empties it before each one.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<>();

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types, OnScanCompletedListener done) {
			// The listener is called at once on the caller's thread, and the path is then kept for
			// tests that poll for it.
			done.onScanCompleted(paths[0], null);
			scanned.add(paths[0]);
		}
	}

	@Before
	public void setUp() throws Exception {
		Scanner.scanned.clear();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		try {
			// The first activity on the host's stack is destroyed by its controller; a
			// RuntimeException from that is swallowed so that host.close still runs.
			host.stack.get(0).ctrl.destroy();
		} catch (RuntimeException exit) {
		}
		host.close();
	}

	private void grant() {
		// Tests that skip this call exercise the refused paths, such as the speaker's permission
		// toast.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
	}

	private View card() {
		// launch saves a single device, so the camera's card is child 0 of the main screen's list.
		return ((LinearLayout) host.find(NewMultiViewActivity.class).findViewById(R.id.cam_list_ll)).getChildAt(0);
	}

	/** Starts the app with the camera saved under the given password and waits for its card to show the status. */
	private void launch(String pw, int status) throws Exception {
		new DatabaseManager(app).addDevice("Yard", UID, "", "", "admin", pw, 3, 0, 0);
		host.launch();
		String want = app.getString(status);
		// Polls up to 100 rounds of host.run(100); the assertion after the loop makes a timeout
		// fail with the expected and shown status.
		for (int i = 0; i < 100 && !want.equals(text(card(), R.id.btn_left)); i++)
			host.run(100);
		assertEquals(want, text(card(), R.id.btn_left));
	}

	/** Taps the card's image; the camera, which makes frames and answers under its own lock, holds them back until the view is up. */
	private void open() throws Exception {
		// The camera's lock is held from the tap until the spy is registered again, so no frame or
		// answer reaches the new view before the spy is behind it.
		synchronized (sim) {
			tap(card().findViewById(R.id.item_image));
			// One step brings the started live view on top of the host's stack.
			host.step();
			lv = (LiveViewActivity) host.top();
			// Again after each new view, so that the spy stays behind it.
			InitCamActivity.CameraList.get(0).unregisterIOTCListener(spy);
			InitCamActivity.CameraList.get(0).registerIOTCListener(spy);
		}
	}

	/** Runs the main thread's tasks one at a time until the first frame has enabled the controls; the 811 answer stays queued. */
	private void untilVideo() throws Exception {
		// One task at a time rather than idle(), so the loop stops just after the task that
		// enabled recording. A full idle would also run later queued tasks, among them the 811
		// answer that finishes the view. Sleeping 10 ms while the looper is empty lets the camera
		// threads post more work, for at most 1000 rounds.
		for (int i = 0; i < 1000 && !view(R.id.button_recording).isEnabled(); i++)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(view(R.id.button_recording).isEnabled());
		assertFalse(lv.isFinishing());
	}

	/** Back on the main screen once the 811 answer has ended the view. */
	private void leave() throws Exception {
		// Gives up after 100 steps without failing; callers assert the stack or the card
		// afterwards.
		for (int i = 0; i < 100 && host.top() != host.find(NewMultiViewActivity.class); i++)
			host.step();
	}

	private void await(String event) throws Exception {
		// Does not idle the main looper, so an event the spy has heard is still only queued for
		// the view; tests call idle() when they need its effect.
		until(false, () -> seen.contains(event));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the camera's threads, and with idle for the main thread's tasks as well. */
	private static void until(boolean idle, BooleanSupplier done) throws Exception {
		// Up to 1000 sleeps of 10 ms, about ten seconds of camera time; with idle set, the main
		// looper is drained after each sleep too.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			if (idle)
				idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Another phone's request to the camera, through a camera object of its own; waits for the answer. */
	private void request(int answer, Consumer<MyCamera> send) throws Exception {
		// A second camera object on the same UID, logged in as admin with PW on channel 0, with
		// the spy listening for its answer.
		MyCamera other = new MyCamera("", UID, "admin", PW);
		other.registerIOTCListener(spy);
		other.connect(UID);
		other.start(0, "admin", PW);
		send.accept(other);
		await("io" + answer);
		other.disconnect();
		// Clearing seen keeps this client's events from satisfying later awaits on the live view's
		// camera.
		seen.clear();
	}

	private static void tap(View v) {
		// Down and up share one timestamp at point (1, 1), which the view treats as a click.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return lv.findViewById(id);
	}

	private String text(int id) {
		return text(lv.getWindow().getDecorView(), id);
	}

	private void click(int id) {
		assertTrue(view(id).isEnabled());
		view(id).performClick();
	}

	private int bg(int id) {
		// The drawable resource id the background was created from, as Robolectric's shadow
		// records it.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private String saved(String column) {
		DatabaseManager db = new DatabaseManager(app);
		// Reads one column of the device row whose dev_uid is UID; launch must have saved that
		// row, since moveToFirst's result is not checked.
		Cursor c = db.getReadableDatabase().query("device", new String[] { column }, "dev_uid = ?", new String[] { UID }, null, null, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String message() {
		TextView t = dialog().findViewById(R.id.txtMessage);
		// Dialogs without a txtMessage view give an empty string.
		return t == null ? "" : t.getText().toString();
	}

	private static void fill(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	@Test
	public void watchShowsTheVideoWithStatusAndEnabledControls() throws Exception {
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		assertEquals(app.getString(R.string.connstus_connected), text(R.id.btn_ConnectionStatus));
		for (int id : new int[] { R.id.btn_sound, R.id.btn_speaker, R.id.button_snapshot, R.id.button_QVGA, R.id.button_up_down,
				R.id.button_staled, R.id.button_irled, R.id.btn_eventlist, R.id.bar_right_imgBtn })
			assertTrue(view(id).isEnabled());
		await("receiveFrameData");
		ViewGroup.LayoutParams size = view(R.id.softMonitor).getLayoutParams();
		// The monitor keeps a 16:9 shape with integer division; for example a width of 1080 gives
		// 1080 * 720 / 1280 = 607.
		assertEquals(size.width * 720 / 1280, size.height);
	}

	@Test
	public void theUidCheckOn811EndsTheView() throws Exception {
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		// Once heard, the queued 811 answer is run by idle() and ends the view; the audio format
		// "138" is stored in the device row.
		await("io811");
		idle();
		assertTrue(lv.isFinishing());
		assertFalse(NewMultiViewActivity.liveViewRun);
		assertEquals("138", saved("audioformat"));
		leave();
		// Only the main screen remains on the host's stack.
		assertEquals(1, host.stack.size());
		// the closed view no longer hears the camera
		assertFalse(((List<?>) ReflectionHelpers.getField(InitCamActivity.CameraList.get(0), "listeners")).contains(lv));
	}

	@Test
	public void snapshotSavesTheFrameAsPngAndSaysSo() throws Exception {
		grant();
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		click(R.id.button_snapshot);
		// The scanner's report is the only sign the file is done, so the test waits for it before
		// reading the path under Snapshot/UID/CH1.
		until(false, () -> !Scanner.scanned.isEmpty());
		File png = new File(Scanner.scanned.get(0));
		assertEquals(new File(ext, "Snapshot/" + UID + "/CH1"), png.getParentFile());
		assertTrue(png.getName().endsWith(".png") && png.length() > 0);
		idle();
		assertEquals(app.getString(R.string.tips_snapshot_ok), text(R.id.recording_tip));
	}

	@Test
	public void recordWritesTheStreamWithRunningTime() throws Exception {
		grant();
		// Gives external storage 1000000 blocks, all free and available, for any space check the
		// recording makes.
		ShadowStatFs.registerStats(ext, 1000000, 1000000, 1000000);
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		click(R.id.button_recording);
		File dir = new File(ext, "Record/" + UID + "/CH1");
		// Waits for exactly one non-empty file under Record/UID/CH1.
		until(false, () -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
		assertTrue(dir.listFiles()[0].getName().endsWith(".mp4"));
		until(true, () -> view(R.id.layoutRecording).getVisibility() == View.VISIBLE);
		// The running-time text ending in ":01" shows the timer has counted one second with the
		// main looper idled.
		until(true, () -> text(R.id.tvRecording).endsWith(":01"));
		click(R.id.button_recording);
		// Stopping hides the indicator at once, without waiting for the camera.
		assertEquals(View.GONE, view(R.id.layoutRecording).getVisibility());
		assertEquals(app.getString(R.string.live_record_end), text(R.id.recording_tip));
	}

	@Test
	public void listenAndTalkSwitchOnAndOffWithTheMicPermission() throws Exception {
		launch(PW, R.string.connstus_station_connected);
		open();
		// Opening the view asks for three permissions together.
		assertEquals(3, shadowOf(lv).getLastRequestedPermission().requestedPermissions.length);
		untilVideo();
		// Without the grant, talking is refused with a toast, while listening below still starts.
		click(R.id.btn_speaker);
		assertEquals(app.getString(R.string.txt_permission), ShadowToast.getTextOfLatestToast());
		click(R.id.btn_sound);
		// The sound button stays disabled until the camera's retStartListen answer is handled.
		assertFalse(view(R.id.btn_sound).isEnabled());
		await("retStartListen");
		idle();
		assertEquals(R.drawable.btn_tb_sound_h, bg(R.id.btn_sound));
		click(R.id.btn_sound);
		assertEquals(R.drawable.btn_tb_sound_switch, bg(R.id.btn_sound));
		// A fresh view is opened after the grant so talking is tried with the permission held.
		leave();
		grant();
		open();
		untilVideo();
		click(R.id.btn_speaker);
		assertFalse(view(R.id.btn_speaker).isEnabled());
		await("retStartChannel");
		idle();
		assertEquals(R.drawable.btn_lv_talking_h, bg(R.id.btn_speaker));
		click(R.id.btn_speaker);
		assertEquals(R.drawable.btn_talking_switch, bg(R.id.btn_speaker));
	}

	@Test
	public void qualityFlipAndLedsSendAndShowTheCamerasAnswers() throws Exception {
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		// The controls start from the camera's LED states: status LED on, IR LED off.
		assertEquals(R.drawable.btn_lv_led_sta_h, bg(R.id.button_staled));
		assertEquals(R.drawable.btn_lv_led_ir_n, bg(R.id.button_irled));
		await("receiveFrameData");
		click(R.id.button_QVGA);
		assertEquals(View.VISIBLE, view(R.id.video_quality_Layout).getVisibility());
		// btnMIN picks a quality from the layout opened by button_QVGA; the other three clicks
		// flip the picture and toggle both LEDs.
		click(R.id.btnMIN);
		click(R.id.button_up_down);
		click(R.id.button_staled);
		click(R.id.button_irled);
		assertEquals(R.drawable.btn_lv_led_sta_n, bg(R.id.button_staled));
		assertEquals(R.drawable.btn_lv_led_ir_h, bg(R.id.button_irled));
		// seen accumulates, so the four answers may arrive in any order.
		for (int answer : new int[] { 801, 881, 20492, 20484 })
			await("io" + answer);
		assertEquals(View.GONE, view(R.id.video_quality_Layout).getVisibility());
		// The 801 answer carries four zero bytes, and byte 4 of the 881 answer is zero.
		assertArrayEquals(new byte[4], answers.get(801));
		assertEquals(0, answers.get(881)[4]);
		idle();
		// Handling the answers leaves the LED backgrounds as the clicks set them.
		assertEquals(R.drawable.btn_lv_led_sta_n, bg(R.id.button_staled));
		assertEquals(R.drawable.btn_lv_led_ir_h, bg(R.id.button_irled));
	}

	@Test
	public void qualityShownIsTheCamerasAnswer() throws Exception {
		// Before the app starts, another client sets stream quality 3 on the camera; the view must
		// show what the camera reports in its 803 answer.
		request(801, c -> c.commandSetStreamReq(0, (byte) 3));
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		await("io803");
		idle();
		assertEquals(app.getString(R.string.txt_1080_high), text(R.id.txtResolution));
		// The button for the reported quality is drawn in the highlight colour.
		assertEquals(app.getResources().getColor(R.color.bg_hightlight), ((Button) view(R.id.btnMID)).getCurrentTextColor());
	}

	@Test
	public void lostConnectionReconnectsOnTap() throws Exception {
		launch(PW, R.string.connstus_station_connected);
		// The camera goes offline after the card connects, and the test waits until the shared
		// camera object loses its session.
		sim.setOnline(false);
		until(false, () -> !InitCamActivity.CameraList.get(0).isSessionConnected());
		open();
		until(true, () -> app.getString(R.string.connstus_disconnect).equals(text(R.id.btn_ConnectionStatus)));
		// The play image turns into the refresh icon that invites a reconnect.
		assertEquals(R.drawable.btn_add_device_refresh, shadowOf(((ImageView) view(R.id.play_img)).getDrawable()).getCreatedFromResId());
		sim.setOnline(true);
		// rl_online is the tap target that starts the reconnect once the camera is back.
		click(R.id.rl_online);
		untilVideo();
		assertEquals(app.getString(R.string.connstus_connected), text(R.id.btn_ConnectionStatus));
	}

	@Test
	public void wrongPasswordAsksForItAgain() throws Exception {
		// The saved password does not match the camera, so the card shows a wrong-password status.
		launch("wrong999", R.string.connstus_wrong_password);
		open();
		assertEquals(app.getString(R.string.connstus_wrong_password), text(R.id.btn_ConnectionStatus));
		click(R.id.rl_online);
		Dialog ask = dialog();
		// OK with an empty field only toasts and keeps the same dialog open for the next try.
		ask.findViewById(R.id.btnOK).performClick();
		assertEquals(app.getString(R.string.txt_input_password), ShadowToast.getTextOfLatestToast());
		fill(ask, R.id.edtText, PW);
		ask.findViewById(R.id.btnOK).performClick();
		// The accepted password is written to the device row before video starts.
		assertEquals(PW, saved("view_pwd"));
		untilVideo();
		assertEquals(app.getString(R.string.connstus_connected), text(R.id.btn_ConnectionStatus));
	}

	@Test
	public void withoutVideoTheViewEndsAfterTheIframeTimeout() throws Exception {
		launch("wrong999", R.string.connstus_wrong_password);
		open();
		// Advancing the main looper's clock by 29 minutes leaves the view open, and one more
		// minute ends it, so the timeout runs out between those two marks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertFalse(lv.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(lv.isFinishing());
		assertEquals(app.getString(R.string.txtTimeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weakPasswordIsReplacedOnCameraAndInDatabase() throws Exception {
		// Another client first changes the camera's password from PW to "12345678", which the app
		// then flags as weak.
		request(819, c -> c.commandSetPasswordWithOld(PW, "12345678"));
		launch("wrong999", R.string.connstus_wrong_password);
		open();
		click(R.id.rl_online);
		fill(dialog(), R.id.edtText, "12345678");
		dialog().findViewById(R.id.btnOK).performClick();
		String weak = app.getString(R.string.txt_modify_camera_password);
		// The first pass confirms with a mismatch and must be refused. Tapping rl_online then
		// brings the weak-password prompt back for the second pass, which confirms correctly.
		for (String confirm : new String[] { "abc12346", "abc12345" }) {
			until(true, () -> dialog().isShowing() && weak.equals(message()));
			dialog().findViewById(R.id.btnSingle).performClick();
			Dialog change = dialog();
			fill(change, R.id.edtOldPassword, "12345678");
			fill(change, R.id.edtNewPassword, "abc12345");
			fill(change, R.id.edtConfirmPassword, confirm);
			change.findViewById(R.id.btnOK).performClick();
			if (confirm.equals("abc12346")) {
				assertEquals(app.getString(R.string.tips_new_passwords_do_not_match), message());
				dialog().findViewById(R.id.btnSingle).performClick();
				click(R.id.rl_online);
			}
		}
		until(true, () -> app.getString(R.string.txt_Change_Password_Success).equals(message()));
		// The new password reaches both the camera and the saved device row.
		assertEquals("abc12345", saved("view_pwd"));
		dialog().findViewById(R.id.btnSingle).performClick();
		untilVideo(); // the channel started with the new password
	}

	@Test
	public void leavingSavesTheCardThumbnail() throws Exception {
		grant();
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		// Backing out saves a thumbnail under Thumbnail/UID/Snapshot and has it scanned.
		lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		File thumb = new File(ext, "Thumbnail/" + UID + "/Snapshot/Snapshot.png");
		until(false, () -> Scanner.scanned.contains(thumb.getPath()));
		assertTrue(thumb.length() > 0);
		leave();
		// On the main screen, the card's image is now a bitmap drawable.
		assertTrue(((ImageView) card().findViewById(R.id.item_image)).getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Shared by the last two tests: the button opens a screen that gets the camera's dev_uid and
	 * view_pwd as intent extras.
	 */
	private void opensFromTheView(int button, Class<?> screen) throws Exception {
		launch(PW, R.string.connstus_station_connected);
		open();
		untilVideo();
		click(button);
		host.step();
		assertEquals(screen, host.top().getClass());
		assertEquals(UID, host.top().getIntent().getStringExtra("dev_uid"));
		assertEquals(PW, host.top().getIntent().getStringExtra("view_pwd"));
	}

	@Test
	public void titleBarOpensDeviceSettings() throws Exception {
		opensFromTheView(R.id.bar_right_imgBtn, EditDeviceActivity.class);
	}

	@Test
	public void eventListButtonOpensTheEventList() throws Exception {
		opensFromTheView(R.id.btn_eventlist, EventListActivity.class);
	}
}
