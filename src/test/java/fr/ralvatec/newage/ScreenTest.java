/*
 * Drives MainActivity's screen services and checks what reaches the engine through ShadowEngine,
 * or what Android is asked to do. Covered are the quit dialog's buttons, touches as fractions of
 * the content size, the text box and its validation, the cheat broadcast, assert dialog answers,
 * work posted from another thread, opening a URI, and a device id that follows ANDROID_ID. Only
 * the touch test starts the game fully; the others use a bare Device.
 */
package fr.ralvatec.newage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import fr.ralvatec.host.Device;
import fr.ralvatec.host.ShadowEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Builds one event with a pointer per x, y pair, ids 0, 1 and so on. For example,
	 * touch(ACTION_MOVE, a, b, c, d) gives pointer 0 at (a, b) and pointer 1 at (c, d). Both times
	 * are 0 and precision is 1.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void quitDialogCancelsOrGoesHome() {
		MainActivity main = new Device().main;
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("«Yes»", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Home", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The neutral button only closes the dialog; the task stays in front.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Game.frames();
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.frames();
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void touchesReachTheEngineNormalisedAndATouchOutsideValidatesTheEditBox() throws Exception {
		MainActivity main = Game.started(Map.of()).main;
		View content = main.findViewById(android.R.id.content);
		float w = content.getWidth(), h = content.getHeight();
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 2));
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 2, w, h / 4));
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, w / 4, h / 2));
		// Each call holds the pointer index, a code that differs per action, then x / w and y / h.
		// The move's second pointer, at (w, h / 4), gives 1.0 0.25.
		for (String call : new String[] { "0 1 0.5 0.5", "0 3 0.25 0.5", "1 3 1.0 0.25", "0 2 0.25 0.5" })
			assertTrue(call, ShadowEngine.reached("AE_inputEvent " + call));
		main.keyboardInput("a long name", 0, 0);
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h - 1)); // below the box
		// The engine receives only the first eight characters, a long n, of the text given to
		// keyboardInput.
		assertTrue(ShadowEngine.reached("AE_keyboardValidate a long n"));
		assertEquals(View.INVISIBLE, main.editBox.getVisibility());
	}

	@Test
	public void textEntryShowsTheTextSelectedAndEnterValidates() {
		MainActivity main = new Device().main;
		assertEquals(0, main.keyboardInput("Conan", 0, 0));
		assertTrue(main.editBox.isShown());
		assertEquals("Conan", main.editBox.getText().toString());
		// The whole text is selected: end minus start equals its length, 5.
		assertEquals(5, main.editBox.getSelectionEnd() - main.editBox.getSelectionStart());
		main.editBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(ShadowEngine.reached("AE_keyboardValidate Conan"));
		assertFalse(main.editBox.isShown());
		assertEquals(1, main.keyboardInput(null, 0, 1));
	}

	@Test
	public void cheatBroadcastShowsTheCodeAndReachesTheEngine() {
		MainActivity main = new Device().main;
		main.sendBroadcast(new Intent("cheat").putExtra("code", "idkfa"));
		// sendBroadcast only queues delivery on the main looper; frames lets the receiver run.
		Game.frames();
		assertEquals("idkfa", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowEngine.reached("AE_nativeOnReceive idkfa"));
	}

	@Test
	public void assertDialogHandsEachAnswerToTheEngine() {
		MainActivity main = new Device().main;
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int answer = 0; answer < 3; answer++) {
			main.showAssertDialog(40 + answer, "boom");
			// While a dialog is open, a further request is answered at once with 1, both as the
			// return value and to the engine under its own id.
			assertEquals(1, main.showAssertDialog(99, "again"));
			assertTrue(ShadowEngine.reached("AE_setAssertResult 99 1"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[answer]).performClick();
			Game.frames();
			// Buttons give answers 0, 1, 2 in positive, negative, neutral order: for answer 1 the
			// dialog id is 41 and the engine gets 41 1.
			assertTrue(ShadowEngine.reached("AE_setAssertResult " + (40 + answer) + " " + answer));
		}
	}

	@Test
	public void engineServicesRunOnTheMainThreadAndOpenUris() throws Exception {
		MainActivity main = new Device().main;
		Thread engine = new Thread(() -> main.callOnUiThread(7, 9));
		engine.start();
		engine.join();
		// The call was posted from the other thread but has not run yet; it runs only when frames
		// idles the main looper.
		assertFalse(ShadowEngine.reached("AE_executeVoidFunction"));
		Game.frames();
		assertTrue(ShadowEngine.reached("AE_executeVoidFunction 7 9"));
		// Drops the splash request Device left queued, so the next started activity is the one
		// openUri asks for.
		shadowOf(main).clearNextStartedActivities();
		assertTrue(main.openUri("market://details?id=fr.ralvatec.newage"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=fr.ralvatec.newage", view.getDataString());
		Secure.putString(main.getContentResolver(), Secure.ANDROID_ID, "9774d56d682e549c");
		long first = main.getUniqueDeviceId();
		Secure.putString(main.getContentResolver(), Secure.ANDROID_ID, "1b3f5c7e9a2d4f60");
		assertTrue(first != main.getUniqueDeviceId());
	}
}
