/*
 * The device's part, for the tests and the launcher under Robolectric: a fresh process for each
 * run, MainActivity started as the launcher intent starts it (its unpacking waited for, so no run
 * overlaps the next), and the activities it asks for run
 * in turn, their results handed back before it starts again (as Android 4.4, the app's target,
 * does).
 */
package fr.ralvatec.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fr.ralvatec.common.Utilities;
import fr.ralvatec.newage.MainActivity;
import fr.ralvatec.newage.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	public final ActivityController<MainActivity> controller;
	public final MainActivity main;

	/** What the host is told at each step; the launcher prints it. */
	public interface Watcher { void step(String what, Activity shown); }

	public Watcher watcher = (what, shown) -> { };

	public Device() {
		ReflectionHelpers.setStaticField(MainActivity.class, "isInitialized", false);
		ReflectionHelpers.setStaticField(Utilities.class, "allPaks", null);
		ReflectionHelpers.setStaticField(Utilities.class, "mNotificationManager", null);
		Utilities.msAssetFiles = new HashMap<>();
		Utilities.mFoundAssetOBB = false;
		ReflectionHelpers.setStaticField(SplashActivity.class, "msFinishRequested", false);
		ShadowEngine.calls.clear();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		// The unpacking ends by asking the splash, not started yet, to finish: wait for it
		waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(SplashActivity.class, "msFinishRequested"), 20000);
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts the next activity MainActivity asked for and returns it, MainActivity stopped behind
	 * it; null when it asked for none.
	 */
	public Activity startNext() throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		if (next == null)
			return null;
		controller.pause().stop();
		Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity child = Robolectric.buildActivity(type, next.intent).setup().get();
		watcher.step("started " + type.getSimpleName(), child);
		return child;
	}

	/** Waits for the child to finish, hands its result back to MainActivity and resumes it. */
	public void returnFrom(Activity child, long timeoutMs) {
		waitFor(child::isFinishing, timeoutMs);
		watcher.step("finished " + child.getClass().getSimpleName(), child);
		ShadowActivity shadow = shadowOf(child);
		shadowOf(main).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		controller.restart().resume();
	}

	/** Hands a result to MainActivity as Android does, such as a purchase screen's. */
	public void result(int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "onActivityResult", ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
	}

	/** Runs each activity MainActivity asks for, in turn, until it asks for none. */
	public void runStartedActivities(long timeoutMs) throws ClassNotFoundException {
		for (Activity child = startNext(); child != null; child = startNext())
			returnFrom(child, timeoutMs);
	}
}
