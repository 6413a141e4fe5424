/*
 * Robolectric tests of the app's push path: registering this install's UDID and FCM token with a
 * PushServer, mapping and unmapping camera UIDs as devices are added, removed or switched, and
 * turning incoming data messages into notifications, a doorphone call screen or a live view. Each
 * test gets a fresh AppHost in setUp, which runs activities and the looper and whose pushServer
 * field holds the server the app talks to. tearDown restores the Google app id that one test
 * blanks, stops the main screen's status thread and closes the host. Helpers seed the database
 * with a camera and a doorphone, deliver FCM messages, set the running task list and poll the host
 * until a condition holds.
 */
package com.tutk.kalay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melvirex.fcm.GoogleFcmPush;
import com.melvirex.fcm.MyFirebaseInstanceIdService;
import com.melvirex.fcm.MyFirebaseMessagingService;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Both UIDs are 20 characters long, the length Camera.connect in stubs requires; any other
	 * length gives CONNECTION_STATE_CONNECT_FAILED there.
	 */
	static final String CAM = "SIMIPCAM000000000001", DOOR = "SIMDOOR0000000000002";
	final Context ctx = RuntimeEnvironment.getApplication();
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		// The settings-switch test blanks this static field to make a request fail, and the field
		// outlives the test, so it is restored here.
		GoogleFcmPush.GOOGLE_APPID = "YOUR_GOOGLE_APPID";
		// Null when the test never launched the app, as in the tests that only deliver data
		// messages.
		NewMultiViewActivity main = host.find(NewMultiViewActivity.class);
		if (main != null) {
			// The process would end here; in the shared JVM the main screen's status thread must stop (its own stop method).
			Method stop = NewMultiViewActivity.class.getDeclaredMethod("stopStatusThread");
			stop.setAccessible(true);
			stop.invoke(main);
		}
		host.close();
	}

	private String udid() {
		return TPNSManager.getUDID(ctx);
	}

	private void poll(BooleanSupplier done) throws Exception {
		// The condition is checked before each round, so one that already holds runs the host not
		// at all; after 200 rounds of host.run(50) the assert below fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) host.run(50);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Seeds the camera Yard and the doorphone Door; doorMode reaches only the door, through the id
	 * its addDevice returned, and with 0 the first test expects only CAM to be mapped.
	 */
	private void addBoth(int doorMode) {
		DatabaseManager db = new DatabaseManager(ctx);
		db.addDevice("Yard", CAM, "", "", "admin", "a12345678", 3, 0, 0);
		db.updateDeviceModeByDBID(db.addDevice("Door", DOOR, "", "", "admin", "a12345678", 3, 0, 1), DOOR, 0, doorMode);
	}

	private void push(String uid, String type, String alert, String token) {
		Map<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("event_type", type);
		data.put("alert", alert);
		// The token goes in last; the repeated-token test sends one token three times to see which
		// copies are dropped.
		data.put("", token);
		// A new service is built and created for every message, and onMessageReceived is called
		// straight from the test thread.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** Android's task list, as isForeground reads it: the app's own activity on top, or another app's. */
	private void topPackage(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		// setTasks replaces the whole list, so only the given package is reported on top.
		shadowOf(ctx.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(ctx.getSystemService(NotificationManager.class));
	}

	private String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text null instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** Starts what the activity just started, as the host does, before the live view can close itself. */
	private Activity follow(Activity from) throws Exception {
		// Takes the next intent the activity started, with its request code, so each call moves on
		// to a later one.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		return host.start(next.intent, next.requestCode);
	}

	private View card(int i) {
		return ((LinearLayout) host.find(NewMultiViewActivity.class).findViewById(R.id.cam_list_ll)).getChildAt(i).findViewById(R.id.item_image);
	}

	private void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, at point (1, 1); the event goes to the view
		// directly, not through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	@Test
	public void registersAndMapsCamerasAtStartAndOnTokenRefresh() throws Exception {
		addBoth(0);
		host.launch();
		poll(() -> host.pushServer.mappedUids(udid()).contains(CAM));
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, host.pushServer.tokenOf(udid()));
		// With doorMode 0 the door is left out: the set holds CAM only.
		assertEquals(Collections.singleton(CAM), host.pushServer.mappedUids(udid()));

		host.pushServer.stop();
		// The fresh server holds no registration, so the poll below passes only if onTokenRefresh
		// registers again at the new URL.
		host.pushServer = new PushServer(0);
		TPNSManager.URL = host.pushServer.url();
		Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
		poll(() -> host.pushServer.isRegistered(udid()));
		// The FirebaseInstanceId in stubs keeps its token in a static field, so the refresh sends
		// the same token.
		assertEquals(token, host.pushServer.tokenOf(udid()));
	}

	@Test
	public void addingMapsAndRemovingUnmaps() throws Exception {
		host.launch();
		// No device is seeded here; launch alone is expected to end with CAM mapped and the main
		// screen on top.
		poll(() -> host.pushServer.mappedUids(udid()).contains(CAM) && host.top() instanceof NewMultiViewActivity);
		// The success broadcast tells which camera was mapped.
		poll(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> CAM.equals(i.getStringExtra("uid")) && i.getIntExtra("type", -1) == 1));
		// Only a down event is sent; the poll then waits for the edit dialog to show.
		touch(card(0), MotionEvent.ACTION_DOWN);
		poll(() -> ShadowDialog.getLatestDialog() instanceof Custom_Dialog_Edit && ShadowDialog.getLatestDialog().isShowing());
		// btnRight is the button after which CAM must leave the mapping.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		poll(() -> !host.pushServer.mappedUids(udid()).contains(CAM));
	}

	@Test
	public void settingsSwitchUnmapsAndShowsTheAnswerAndAFailedAnswerRevertsIt() throws Exception {
		addBoth(1);
		host.launch();
		poll(() -> host.pushServer.mappedUids(udid()).contains(CAM) && ((LinearLayout) host.top().findViewById(R.id.cam_list_ll)).getChildCount() == 2);
		touch(card(0), MotionEvent.ACTION_DOWN);
		// Here the down is followed by an up and a click, which start a screen instead of the edit
		// dialog the removal test waits for.
		touch(card(0), MotionEvent.ACTION_UP);
		card(0).performClick();
		// The card starts a screen for a result; its right bar button starts the edit screen,
		// which is followed the same way.
		follow(host.top()).findViewById(R.id.bar_right_imgBtn).performClick();
		Activity edit = follow(host.top());
		Switch sw = edit.findViewById(R.id.swNotificationMode);
		TextView answer = edit.findViewById(R.id.progress_txt);
		assertTrue(sw.isChecked());

		// Switching off must show the success text, unmap CAM and store NotificationMode 0 in the
		// first DeviceList entry, the camera.
		sw.performClick();
		poll(() -> answer.getText().toString().equals(ctx.getString(R.string.tips_edit_camera_success)));
		assertFalse(sw.isChecked());
		assertFalse(host.pushServer.mappedUids(udid()).contains(CAM));
		assertEquals(0, InitCamActivity.DeviceList.get(0).NotificationMode);

		// With the app id blanked, switching on again must fail: the fail text shows, the switch
		// reverts to off and CAM stays unmapped.
		GoogleFcmPush.GOOGLE_APPID = "";
		sw.performClick();
		poll(() -> answer.getText().toString().equals(ctx.getString(R.string.tips_edit_camera_fail)));
		assertFalse(sw.isChecked());
		assertFalse(host.pushServer.mappedUids(udid()).contains(CAM));
	}

	@Test
	public void dataMessagePostsNotificationOnAnExistingChannel() {
		push(CAM, "1", "Motion detected", "101");
		Notification n = notifications().getNotification(1);
		assertEquals("SIMIPC", text(n, Notification.EXTRA_TITLE));
		assertEquals("Motion detected", text(n, Notification.EXTRA_TEXT));
		// getNotificationChannel gives null for a channel never created, so this checks the
		// channel existed when the notification was posted.
		assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
		// The system may report no running task.
		shadowOf(ctx.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
		push(DOOR, "2000", "Someone rings", "102");
		// The door message reuses id 1 and replaces the camera's notification.
		assertEquals("Someone rings", text(notifications().getNotification(1), Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationOpensLiveViewOfItsCamera() throws Exception {
		addBoth(1);
		NewMultiViewActivity main = (NewMultiViewActivity) host.launch();
		host.run(500);
		push(CAM, "1", "Motion detected", "111");
		Intent tapped = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		// Starting the tapped intent hands back the running main screen, not a new one, which then
		// starts the live view with the message's UID and event type.
		assertSame(main, host.start(tapped, -1));
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(CAM, live.getStringExtra("dev_uid"));
		assertEquals("1", live.getStringExtra("event_type"));
	}

	@Test
	public void doorphoneCallShowsCallerHangsUpAndAnswers() throws Exception {
		addBoth(1);
		host.launch();
		host.run(500);
		// With the app's own activity on top, the ring opens PhoneCallActivity and no notification
		// is posted.
		topPackage(ctx.getPackageName());
		push(DOOR, "2000", "Someone rings", "201");
		poll(() -> host.top() instanceof PhoneCallActivity);
		Activity call = host.top();
		assertEquals(DOOR, ((TextView) call.findViewById(R.id.txtCallUID)).getText().toString());
		assertEquals(ctx.getString(R.string.txt_call_incoming, "Door"), ((TextView) call.findViewById(R.id.txtCallName)).getText().toString());
		// Index 1 of InitCamActivity.CameraList is the door, the second device added.
		assertTrue(InitCamActivity.CameraList.get(1).bIsOnCall);
		assertNull(notifications().getNotification(1));

		call.findViewById(R.id.btnHangUp).performClick();
		poll(() -> host.top() instanceof NewMultiViewActivity);
		assertFalse(InitCamActivity.CameraList.get(1).bIsOnCall);

		// A new token, so this ring is not dropped as a repeat.
		push(DOOR, "2000", "Someone rings", "202");
		poll(() -> host.top() instanceof PhoneCallActivity);
		host.run(200);
		// One delivery of the call broadcast, though the main screen has resumed again.
		assertEquals(1, host.stack.stream().filter(e -> e.ctrl.get() instanceof PhoneCallActivity).count());
		call = host.top();
		call.findViewById(R.id.btnAnswer).performClick();
		// peek leaves the intent queued, so follow below can still take it.
		Intent live = shadowOf(call).peekNextStartedActivity();
		assertEquals(DOOR, live.getStringExtra("dev_uid"));
		assertEquals("2000", live.getStringExtra("event_type"));
		assertTrue(call.isFinishing());
		// The answered call's live view registers and starts by itself, so the UID check on 811 ends it.
		Activity view = follow(call);
		assertEquals(LiveViewActivity.class, view.getClass());
		poll(view::isFinishing);
	}

	@Test
	public void udidIsBuiltOnceAndKeptAcrossRestarts() {
		// Clears the cached UDID so getUDID has to produce one.
		TPNSManager.PUSH_UDID = null;
		String id = udid();
		// AN, six hex digits, four digits, then six hex or eight digits, then four digits.
		assertTrue(id, id.matches("AN[0-9A-F]{6}\\d{4}([0-9A-F]{6}|\\d{8})\\d{4}"));
		// The last four digits followed by the four at index 8 to 11 form one number; for example
		// 1234 and 5678 give 12345678, inside the range, so the last group must start with 1.
		int number = Integer.parseInt(id.substring(id.length() - 4) + id.substring(8, 12));
		assertTrue(number >= 10000000 && number < 20000000);
		assertEquals(id, ctx.getSharedPreferences(TPNSManager.PUSH_PRE_NAME, 0).getString("device_imei", null));
		// With the cache cleared again, getUDID must return the saved value instead of building a
		// new one.
		TPNSManager.PUSH_UDID = null;
		assertEquals(id, udid());
	}

	@Test
	public void repeatedTokenIsDroppedOnceAcrossShowMethods() {
		// A launcher on top makes the app count as background, so each message becomes a
		// notification.
		topPackage("com.android.launcher");
		push(DOOR, "2000", "one", "301");
		Notification n = notifications().getNotification(1);
		assertEquals("one", text(n, Notification.EXTRA_TEXT));
		assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
		// The same token via the camera path is dropped, so notification 1 still reads one.
		push(CAM, "1", "two", "301");
		assertEquals("one", text(notifications().getNotification(1), Notification.EXTRA_TEXT));
		// The third copy is shown, so a repeated token is dropped only once.
		push(CAM, "1", "three", "301");
		assertEquals("three", text(notifications().getNotification(1), Notification.EXTRA_TEXT));
	}
}
