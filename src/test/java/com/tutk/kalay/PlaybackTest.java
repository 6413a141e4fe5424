/*
 * Opens the simulated IP camera's event list in setUp through the app's own route (main-screen
 * card, live view, then its event-list button). It then plays events on PlaybackActivity, opened
 * by a row click, and on NewPlaybackActivity, opened by holding a row. Playback is judged from the
 * picture itself: shown reads the frame of the visible monitor, playing checks its tint, and bar
 * finds the position marker, so progress shows as a marker further right. until polls with host
 * steps and fails with its label after 20 s. Synchronizing on sim holds back the simulated
 * camera's answers while the block runs.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The event list as the live view's button opens it, and both playback screens as its rows open them, with the simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static final String UID = "SIMIPCAM000000000001";
	// Rows as the camera lists them: 0 = 12 min ago, 8 s, motion; 1 = 95 min ago, 180 s, full-time recording.
	static final int SHORT = 0, LONG = 1;
	final SimCamera sim = SimCamera.find(UID);
	AppHost host;
	EventListActivity list;

	@Before
	public void setUp() throws Exception {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Yard is card 0, the camera openEventList opens.
		db.addDevice("Yard", UID, "", "", "admin", "a12345678", 3, 0, 0);
		db.addDevice("Door", "SIMDOOR0000000000002", "", "", "admin", "a12345678", 3, 0, 1);
		host = new AppHost();
		// The root screen becomes stack entry 0, which tearDown destroys.
		host.launch();
		openEventList();
	}

	@After
	public void tearDown() {
		try {
			// Any RuntimeException from destroying the root screen is ignored so that host.close()
			// still runs.
			host.stack.get(0).ctrl.destroy();
		} catch (RuntimeException exit) {
		}
		host.close();
	}

	private void until(String what, Callable<Boolean> cond) throws Exception {
		// Polls every 20 ms with a host step for up to 20 s; the final assert reports what if the
		// condition never held.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !cond.call();) {
			host.step();
			Thread.sleep(20);
		}
		assertTrue(what, cond.call());
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Main screen, card, live view, its event-list button; the camera holds back frames and answers until the list is up. */
	private void openEventList() throws Exception {
		LinearLayout cards = host.find(NewMultiViewActivity.class).findViewById(R.id.cam_list_ll);
		String online = RuntimeEnvironment.getApplication().getString(R.string.connstus_station_connected);
		// Waits for card 0 to read station connected before tapping it.
		until("online", () -> online.equals(((TextView) cards.getChildAt(0).findViewById(R.id.btn_left)).getText().toString()));
		synchronized (sim) {
			View image = cards.getChildAt(0).findViewById(R.id.item_image);
			touch(image, MotionEvent.ACTION_DOWN, 1, 1);
			touch(image, MotionEvent.ACTION_UP, 1, 1);
			host.step();
			assertTrue(host.top() instanceof LiveViewActivity);
			assertTrue(host.top().findViewById(R.id.btn_eventlist).isEnabled());
			host.top().findViewById(R.id.btn_eventlist).performClick();
			host.step();
		}
		list = (EventListActivity) host.top();
		// Five list children must appear once the lock is released.
		until("events", () -> rows().getChildCount() == 5);
	}

	private ListView rows() {
		return list.findViewById(R.id.lvEvent);
	}

	private Bitmap thumb(int row) {
		return ((BitmapDrawable) ((ImageView) rows().getChildAt(row).findViewById(R.id.imgEventThumb)).getDrawable()).getBitmap();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T tapRow(int row, Class<T> screen) throws Exception {
		View child = rows().getChildAt(row);
		if (screen == PlaybackActivity.class) {
			// A plain item click opens PlaybackActivity. The other screen needs the row held:
			// down, one second of main-looper time, then up at the same point 5 px below the row's
			// top.
			rows().performItemClick(child, row, row);
		} else {
			touch(rows(), MotionEvent.ACTION_DOWN, 10, child.getTop() + 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			touch(rows(), MotionEvent.ACTION_UP, 10, child.getTop() + 5);
		}
		until("playback screen", () -> screen.isInstance(host.top()));
		return screen.cast(host.top());
	}

	/** The picture the playback screen's visible monitor shows, or null. */
	private static Bitmap shown(Activity a) throws Exception {
		// Monitor's private frame field is read from whichever of the soft or hard monitor is on
		// screen.
		boolean soft = a.findViewById(R.id.layoutSoftMonitor).getVisibility() == View.VISIBLE;
		Field frame = Monitor.class.getDeclaredField("frame");
		frame.setAccessible(true);
		return (Bitmap) frame.get(a.findViewById(soft ? R.id.softMonitor : R.id.hardMonitor));
	}

	/** The playback picture's colour (the simulated camera tints recorded video by event type). */
	private static boolean playing(Activity a, int eventType) throws Exception {
		Bitmap b = shown(a);
		// The bottom-right pixel must equal rgb(type × 40 mod 256, 90, 200): type 1 gives (40, 90,
		// 200), type 0 gives (0, 90, 200). A null frame counts as not playing.
		return b != null && b.getPixel(b.getWidth() - 1, b.getHeight() - 1) == Color.rgb(eventType * 40 % 256, 90, 200);
	}

	/** x of the bar that marks the position in the event. */
	private static int bar(Bitmap b) {
		// Scans the row at seven eighths of the height, e.g. row 210 of a 240-high frame, for the
		// first white pixel; −1 when there is none.
		for (int x = 0; x < b.getWidth(); x++)
			if (b.getPixel(x, b.getHeight() * 7 / 8) == Color.WHITE)
				return x;
		return -1;
	}

	private static int icon(View button) {
		// The resource id the background was created from, which tells the play and pause icons
		// apart.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	private void rotate(String qualifiers) throws Exception {
		RuntimeEnvironment.setQualifiers(qualifiers);
		// Only the top stack entry receives the change, after the qualifiers are set.
		host.stack.get(host.stack.size() - 1).ctrl.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		host.step();
	}

	private void back(Activity a) throws Exception {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
	}

	@Test
	public void listShowsEventsAndThePlaybackThumbnail() throws Exception {
		int[] types = { R.string.evttype_motion_detection, R.string.txtFullTimeRecording, R.string.evttype_io_alarm, R.string.evttype_video_resume };
		for (int i = 0; i < types.length; i++)
			assertEquals(list.getString(types[i]), ((TextView) rows().getChildAt(i).findViewById(R.id.txtEventType)).getText().toString());
		String time = ((TextView) rows().getChildAt(SHORT).findViewById(R.id.txtEventTime)).getText().toString();
		String earlier = ((TextView) rows().getChildAt(LONG).findViewById(R.id.txtEventTime)).getText().toString();
		SimpleDateFormat local = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Rows 12 and 95 minutes old give times that differ by 83 × 60000 = 4980000 ms.
		assertEquals((95 - 12) * 60000, local.parse(time).getTime() - local.parse(earlier).getTime());
		// A row has no thumbnail until its event has been played.
		assertNull(thumb(SHORT));

		PlaybackActivity pb = tapRow(SHORT, PlaybackActivity.class);
		assertEquals(time, text(pb, R.id.txtEventTime));
		assertEquals(list.getString(types[SHORT]), text(pb, R.id.txtEventType));
		until("video", () -> playing(pb, 1));
		back(pb);
		assertTrue(host.top() == list);
		// Leaving playback saves a thumbnail named from the uid, the literal _0_, and the row time
		// with slashes and colons dropped and the space turned into an underscore, so yyyy/MM/dd
		// HH:mm:ss becomes yyyyMMdd_HHmmss.
		File thumb = new File(list.getFilesDir(), UID + "_0_" + time.replaceAll("[/:]", "").replace(' ', '_') + ".png");
		assertTrue(thumb.exists());
		assertNotNull(BitmapFactory.decodeFile(thumb.getPath()));
		assertNotNull(thumb(SHORT));
	}

	@Test
	public void playbackPlaysPausesResumesAndGoesFullScreen() throws Exception {
		PlaybackActivity pb = tapRow(LONG, PlaybackActivity.class);
		View button = pb.findViewById(R.id.btn_playpause);
		until("video", () -> playing(pb, 0));
		// The pause icon shows while playing; pausing clears the frame and shows the play icon.
		assertEquals(R.drawable.btn_pause, icon(button));
		button.performClick();
		until("paused", () -> shown(pb) == null);
		assertEquals(R.drawable.btn_video_play, icon(button));
		button.performClick();
		// Resuming shows frames at once; the camera's answer turns the icon back.
		until("resumed", () -> playing(pb, 0) && icon(button) == R.drawable.btn_pause);

		pb.findViewById(R.id.btn_FullScreen).performClick();
		host.step();
		// Full screen requests landscape, and the landscape layout has no event-type label.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pb.getRequestedOrientation());
		rotate("+land");
		assertNull(pb.findViewById(R.id.txtEventType));
		until("full-screen video", () -> playing(pb, 0));
		// Back in full screen restores sensor portrait without leaving the screen.
		back(pb);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, pb.getRequestedOrientation());
		assertTrue(host.top() == pb);
	}

	@Test
	public void rulerPlaysAnotherMinuteOfTheEvent() throws Exception {
		NewPlaybackActivity npb = tapRow(LONG, NewPlaybackActivity.class);
		until("video", () -> playing(npb, 0));
		int w = shown(npb).getWidth();
		// Play starts near the event's start, with the marker in the first eighth.
		assertTrue(bar(shown(npb)) < w / 8);
		String label = text(npb, R.id.tvNumber);
		View ruler = npb.findViewById(R.id.scaleview);
		// A block is a thirtieth of the ruler's width; dragging left from x 200 moves later, two
		// blocks for the two minutes.
		float block = ruler.getWidth() / 30f;
		touch(ruler, MotionEvent.ACTION_DOWN, 200, 10);
		touch(ruler, MotionEvent.ACTION_MOVE, 200 - 2 * block, 10);
		touch(ruler, MotionEvent.ACTION_UP, 200 - 2 * block, 10);
		// The number label changes on the drag itself.
		assertTrue(!label.equals(text(npb, R.id.tvNumber)));
		// Two minutes on, seconds dropped: 61..120 s into the 180 s event.
		until("video two minutes on", () -> playing(npb, 0) && bar(shown(npb)) > w / 4);
		// Six minutes on is past the 3-minute event: the camera's refusal is shown as such.
		touch(ruler, MotionEvent.ACTION_DOWN, 200, 10);
		touch(ruler, MotionEvent.ACTION_MOVE, 200 - 4 * block, 10);
		touch(ruler, MotionEvent.ACTION_UP, 200 - 4 * block, 10);
		until("refused", () -> npb.getString(R.string.tips_play_record_failed).equals(toast()));
		// After the refusal the button shows play.
		assertEquals(R.drawable.btn_video_play, icon(npb.findViewById(R.id.btn_playpause)));
	}

	@Test
	public void endClearsThePictureAndPlayStartsTheEventAgain() throws Exception {
		PlaybackActivity pb = tapRow(SHORT, PlaybackActivity.class);
		View button = pb.findViewById(R.id.btn_playpause);
		until("video", () -> playing(pb, 1));
		// The 8 s event runs to its end toast, after which the picture is cleared, the button
		// shows play and the frame rate reads 0.
		until("end", () -> pb.getString(R.string.tips_play_record_end).equals(toast()));
		assertNull(shown(pb));
		assertEquals(R.drawable.btn_video_play, icon(button));
		assertEquals("0", text(pb, R.id.txtFrameRate));
		// The END sends STOP; a tap before its answer is undone by it.
		until("stopped", () -> (int) ReflectionHelpers.getStaticField(PlaybackActivity.class, "playbackState") == 0);
		button.performClick();
		until("video again", () -> playing(pb, 1));
		// Play restarts the event from its beginning, with the marker in the left half.
		assertTrue(bar(shown(pb)) < shown(pb).getWidth() / 2);
		assertEquals(R.drawable.btn_pause, icon(button));
	}

	@Test
	public void startOfAnEventNoLongerRecordedFailsThenTimesOut() throws Exception {
		// Formatting the card through the camera command removes recordings that the list still
		// shows.
		InitCamActivity.CameraList.get(0).commandFormatSDCardReq();
		PlaybackActivity pb = tapRow(SHORT, PlaybackActivity.class);
		until("failed", () -> pb.getString(R.string.tips_play_record_failed).equals(toast()));
		// The failure toast leaves the pause icon; five idle seconds bring the timeout toast, the
		// play icon and no picture.
		assertEquals(R.drawable.btn_pause, icon(pb.findViewById(R.id.btn_playpause)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(pb.getString(R.string.tips_play_record_timeout), toast());
		assertEquals(R.drawable.btn_video_play, icon(pb.findViewById(R.id.btn_playpause)));
		assertNull(shown(pb));
		// A try the camera does not answer times out too, and the button can be pressed again.
		View button = pb.findViewById(R.id.btn_playpause);
		// Holding sim's lock keeps the camera from answering the new try; after five seconds the
		// button must be enabled again.
		synchronized (sim) {
			button.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertTrue(button.isEnabled());
		}
	}

	@Test
	public void unavailableDecoderRebuildsTheViewOnTheSameChannel() throws Exception {
		PlaybackActivity pb = tapRow(LONG, PlaybackActivity.class);
		until("video", () -> playing(pb, 0));
		View monitor = pb.findViewById(R.id.softMonitor);
		// Unavailable clears the picture at once. A second later softMonitor is a new view
		// instance, and video returns on it.
		pb.Unavailable();
		assertNull(shown(pb));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(monitor != pb.findViewById(R.id.softMonitor));
		until("video again", () -> playing(pb, 0));
		back(pb);
		// The ruler screen rebuilds its view in the same way.
		NewPlaybackActivity npb = tapRow(LONG, NewPlaybackActivity.class);
		until("ruler screen video", () -> playing(npb, 0));
		View first = npb.findViewById(R.id.softMonitor);
		npb.Unavailable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(first != npb.findViewById(R.id.softMonitor));
		until("ruler screen video again", () -> playing(npb, 0));
	}

	@Test
	public void timeRulerScreenPlaysAgainAfterLeavingAndComingBack() throws Exception {
		NewPlaybackActivity npb = tapRow(LONG, NewPlaybackActivity.class);
		until("video", () -> playing(npb, 0));
		int w = shown(npb).getWidth();
		// Play/pause jumps a minute on, reusing the open channel.
		npb.findViewById(R.id.btn_playpause).performClick();
		until("a minute on", () -> playing(npb, 0) && bar(shown(npb)) > w / 4);
		AppHost.Entry e = host.stack.get(host.stack.size() - 1);
		// The top entry's controller pauses and stops the screen and lets 300 ms pass; it then
		// restarts, starts and resumes it.
		e.ctrl.pause().stop();
		host.run(300);
		// The frame left on screen while away; coming back must replace it with a new bitmap.
		Bitmap left = shown(npb);
		e.ctrl.restart().start().resume();
		until("video on coming back", () -> playing(npb, 0) && shown(npb) != left);
		// Play/pause jumps again, and the marker passes the halfway point.
		npb.findViewById(R.id.btn_playpause).performClick();
		until("video after coming back", () -> playing(npb, 0) && bar(shown(npb)) > w / 2);
	}

	@Test
	public void bothScreensPlayWhenOpenedInLandscape() throws Exception {
		// Landscape is set before either screen is opened.
		RuntimeEnvironment.setQualifiers("+land");
		PlaybackActivity pb = tapRow(LONG, PlaybackActivity.class);
		until("video", () -> playing(pb, 0));
		// The first screen is finished so that the second opens from the list.
		pb.finish();
		host.step();
		NewPlaybackActivity npb = tapRow(LONG, NewPlaybackActivity.class);
		until("video", () -> playing(npb, 0));
	}

	@Test
	public void bothScreensOpenForACameraNoLongerListed() throws Exception {
		// Pass 0 opens the row by click and pass 1 by long click, the same two routes tapRow uses.
		for (int n = 0; n < 2; n++) {
			View row = rows().getChildAt(SHORT);
			if (n == 0)
				rows().performItemClick(row, SHORT, SHORT);
			else
				rows().getOnItemLongClickListener().onItemLongClick(rows(), row, SHORT, SHORT);
			IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
			// The intent the list started is relaunched with dev_uuid "gone", which matches no
			// camera. The screen must still show the row's time and go back to the list.
			Activity a = host.start(next.intent.putExtra("dev_uuid", "gone"), next.requestCode);
			host.run(300);
			assertEquals(((TextView) row.findViewById(R.id.txtEventTime)).getText().toString(), text(a, R.id.txtEventTime));
			back(a);
			assertTrue(host.top() == list);
		}
	}
}
