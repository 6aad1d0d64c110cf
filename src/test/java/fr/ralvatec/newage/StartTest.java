/*
 * Checks the first screen a new Device shows: New Age in text1 and as the activity title, and a
 * queued request to start SplashActivity.
 */
package fr.ralvatec.newage;

import android.widget.TextView;

import fr.ralvatec.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTitleAndAsksForSplash() {
		Device device = new Device();
		assertEquals("New Age", ((TextView) device.main.findViewById(fr.ralvatec.basegame.R.id.text1)).getText().toString());
		assertEquals("New Age", device.main.getTitle().toString());
		// Device starts no child itself, so the request is still queued.
		assertEquals(SplashActivity.class.getName(), shadowOf(device.main).getNextStartedActivity().getComponent().getClassName());
	}
}
