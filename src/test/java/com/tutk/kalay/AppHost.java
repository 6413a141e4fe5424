/*
 * Acts as the Android activity manager for Robolectric tests. It keeps a stack of
 * ActivityControllers and turns each started intent into a new entry, or hands it to an existing
 * entry according to launch mode and flags. When an activity finishes, its result goes to the
 * entry below it. The constructor resets the app's static state and installs a SecurityManager, so
 * tests build one first and must call close() to undo both. step() is the driving loop: it idles
 * the main looper, starts what the top activity asked for, then finishes what is finishing; run()
 * repeats it in real time so background threads can progress.
 */
package com.tutk.kalay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pushserver.PushServer;

/** Does the host's part under Robolectric: starts the activities the app starts, hands results back, runs the loops. */
public class AppHost {
	/**
	 * Thrown from checkExit, so a System.exit in app code surfaces as an exception in the test
	 * instead of ending the JVM.
	 */
	public static class ExitCalled extends SecurityException { }

	/**
	 * One activity on the stack. A requestCode of -1 means no result is delivered. resumed records
	 * whether pause and stop still have to be driven when it finishes.
	 */
	static class Entry {
		final ActivityController<? extends Activity> ctrl;
		final int requestCode;
		boolean resumed = true;
		Entry(ActivityController<? extends Activity> ctrl, int requestCode) { this.ctrl = ctrl; this.requestCode = requestCode; }
	}

	/**
	 * Bottom first, so the last element is the top activity.
	 */
	public final List<Entry> stack = new ArrayList<>();
	/**
	 * Intents without an explicit component are only collected here for tests to inspect; they are
	 * never started.
	 */
	public final List<Intent> external = new ArrayList<>();
	public PushServer pushServer;

	/** Starts as a new process would (no sessions, empty lists, the cameras as their settings file gives them), starts the push-server stand-in, points the app at it, keeps System.exit from ending the JVM. */
	public AppHost() throws Exception {
		MyCamera.uninit();
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		for (SimCamera s : SimCamera.all()) s.reset();
		// Port 0 lets the server take a free port, which url() then reports so TPNSManager talks
		// to it.
		pushServer = new PushServer(0);
		TPNSManager.URL = pushServer.url();
		System.setSecurityManager(new SecurityManager() {
			// Every permission check passes; only exit is intercepted.
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new ExitCalled(); }
		});
	}

	/** Ends the app as the end of its process would: the main screen's status thread, the sessions, the static lists. */
	public void close() {
		for (Entry e : stack)
			if (e.ctrl.get() instanceof NewMultiViewActivity) ReflectionHelpers.callInstanceMethod(e.ctrl.get(), "stopStatusThread");
		MyCamera.uninit();
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		// Must run before the JVM or a later test calls System.exit, or that call would throw
		// ExitCalled too.
		System.setSecurityManager(null);
		pushServer.stop();
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
	public Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
	}

	/**
	 * Returns null on an empty stack; step() checks isEmpty before relying on it.
	 */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).ctrl.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		// Scans from the bottom, so with several instances the oldest one is returned.
		for (Entry e : stack) if (cls.isInstance(e.ctrl.get())) return (T) e.ctrl.get();
		return null;
	}

	Activity start(Intent intent, int requestCode) throws Exception {
		if (intent.getComponent() == null) {
			external.add(intent);
			return null;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		// Scans from the top. A singleTask activity matches at any depth; FLAG_ACTIVITY_SINGLE_TOP
		// matches only the top entry. For example, with [Main, Edit, Rec] and Main singleTask, Rec
		// and then Edit are finished (their results delivered) and Main gets onNewIntent instead
		// of a second instance.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			boolean top = i == stack.size() - 1;
			if (e.ctrl.get().getClass() == cls && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| top && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
				while (stack.size() > i + 1) finish(stack.size() - 1);
				e.ctrl.newIntent(intent);
				return e.ctrl.get();
			}
		}
		Activity caller = top();
		if (caller != null) {
			// The caller is paused before the new activity is set up and stopped only after it,
			// matching Android's order: A.onPause, B created through resumed, then A.onStop.
			stack.get(stack.size() - 1).ctrl.pause();
			stack.get(stack.size() - 1).resumed = false;
		}
		ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(cls, intent);
		stack.add(new Entry(ctrl, requestCode));
		// setup() drives the new activity through create, start and resume, so it is the live top
		// by the time the caller is stopped.
		ctrl.setup();
		if (caller != null) stack.get(stack.size() - 2).ctrl.stop();
		return ctrl.get();
	}

	/** Finishes entry i as Android would: its result goes to the one below, which comes back if it was under the top. */
	private void finish(int i) {
		// Removing first makes stack.size() equal i exactly when the child was the top, which is
		// the test below.
		Entry child = stack.remove(i);
		// Entries under the top were already paused, and stopped, in start(), so those calls are
		// skipped for them.
		if (child.resumed) child.ctrl.pause();
		if (i > 0) {
			Entry parent = stack.get(i - 1);
			Activity a = child.ctrl.get();
			// Only activities started for a result (requestCode 0 or more) report back to the one
			// below.
			if (child.requestCode >= 0)
				shadowOf(parent.ctrl.get()).callOnActivityResult(child.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			// The parent comes back only if the child was on top and the parent is not finishing
			// itself.
			if (i == stack.size() && !parent.ctrl.get().isFinishing()) {
				parent.ctrl.restart().start().resume();
				parent.resumed = true;
			}
		}
		if (child.resumed) child.ctrl.stop();
		child.ctrl.destroy();
	}

	/** One step of the host: idles the main looper, starts what was started, closes what finished. */
	public void step() throws Exception {
		// Runs messages due within the next 50 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		IntentForResult next;
		// Loops because a newly started activity may start another at once; only the current top's
		// requests are read.
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			start(next.intent, next.requestCode);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Walks downward so finishing one entry does not shift the indexes still to visit; the
		// size check guards against the stack having shrunk.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).ctrl.get().isFinishing()) {
				finish(i);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Lets the app run for about the given real time. */
	public void run(long millis) throws Exception {
		// Rounds up to steps of 50 ms: for example 120 gives three steps. The real sleep lets the
		// simulated cameras and the push server run between steps.
		for (long i = 0; i < millis; i += 50) {
			step();
			Thread.sleep(50);
		}
	}
}
