/*
 * Checks how MainActivity drives the engine, read from the calls ShadowEngine records. Covered are
 * init and render with the content view's size once an expansion file exists, the pause callback,
 * the toast when init finds no expansion file, and the back key passed on before the quit dialog.
 */
package fr.ralvatec.newage;

import android.app.AlertDialog;
import android.view.KeyEvent;

import fr.ralvatec.host.Device;
import fr.ralvatec.host.ShadowEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	@Test
	public void engineInitialisedWithSurfaceSizeThenDrawsFrames() throws Exception {
		Device device = Game.started(Map.of());
		android.view.View content = device.main.findViewById(android.R.id.content);
		int w = content.getWidth(), h = content.getHeight();
		assertTrue(w > 0 && h > 0);
		assertTrue(ShadowEngine.reached("AE_init " + w + " " + h));
		assertTrue(ShadowEngine.reached("AE_render " + w + " " + h));
		device.controller.pause();
		assertTrue(ShadowEngine.reached("AE_callGenericCB EVENT_ON_PAUSE"));
	}

	@Test
	public void failedInitShowsItsMessage() throws Exception {
		Device device = new Device();
		device.returnFrom(device.startNext(), 20000);
		shadowOf(device.main).getNextStartedActivity(); // the downloader, left unanswered
		// With deferredInit cleared, systemInit is called directly while no expansion file has
		// been placed, which is expected to end in the toast below.
		MainActivity.deferredInit = false;
		device.main.systemInit();
		Game.frames();
		assertEquals("No OBB file(s) found, can't load game.", ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowEngine.reached("AE_init"));
	}

	@Test
	public void backReachesTheEngineThenTheQuitDialog() throws Exception {
		Device device = new Device();
		device.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Both key events carry KEYCODE_BACK, which is 4, so the engine's key call is expected to
		// end in 4.
		assertTrue(ShadowEngine.reached("AE_keyEvent 1 0 4"));
		assertTrue(ShadowEngine.reached("AE_onBackPressed"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("«Quit?»", shadowOf(dialog).getMessage().toString());
	}
}
