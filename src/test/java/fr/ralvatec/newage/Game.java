/*
 * Writes zipped expansion files where the app looks for them, then brings the game up through
 * Device, idling the main looper so queued frames run.
 */
package fr.ralvatec.newage;

import android.os.Environment;
import android.os.Looper;

import fr.ralvatec.host.Device;
import fr.ralvatec.host.ObbServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: expansion files in the OBB folder, the game started with one, frames drawn. */
public class Game {
	public static File obb(String name, Map<String, byte[]> entries) throws Exception {
		// The OBB folder under external storage; mkdirs lets the first file written create it.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/fr.ralvatec.newage/" + name);
		obb.getParentFile().mkdirs();
		Files.write(obb.toPath(), ObbServer.zip(entries));
		return obb;
	}

	public static Device started(Map<String, byte[]> obbEntries) throws Exception {
		obb("main.1.fr.ralvatec.newage.obb", obbEntries);
		Device device = new Device();
		device.runStartedActivities(20000);
		frames();
		return device;
	}

	public static void frames() {
		// Advances the paused main looper's clock by 100 ms, running each task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
