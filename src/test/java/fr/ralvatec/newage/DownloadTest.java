/*
 * Checks the expansion-file download under Robolectric. A local ObbServer listens on the port of
 * obb_download_url, and Device steps through the splash and downloader activities that
 * MainActivity asks for. One test serves a valid zip and expects it saved in the OBB folder and
 * the engine initialised. Another serves nothing, so any request gets a 404, and expects a Retry
 * button plus a second button that ends the downloader. The third flips one zip byte and expects
 * verifyZipFile to refuse the file.
 */
package fr.ralvatec.newage;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import fr.ralvatec.basegame.R;
import fr.ralvatec.common.Utilities;
import fr.ralvatec.downloader.AtfDownloaderActivity;
import fr.ralvatec.host.Device;
import fr.ralvatec.host.ObbServer;
import fr.ralvatec.host.ShadowEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String OBB = "main.1.fr.ralvatec.newage.obb";
	private ObbServer server;

	@Before
	public void serve() throws Exception {
		// Binds to the port in the app's obb_download_url string, so requests to that port on this
		// machine reach this server.
		server = new ObbServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.obb_download_url)).getPort());
	}

	@After
	public void stop() {
		// Frees the port; the next test's server binds the same one and could not while it is
		// still held.
		server.stop();
	}

	@Test
	public void missingExpansionFileIsDownloadedCheckedThenTheGameStarts() throws Exception {
		// One stored 3000-byte entry; the server answers a request for
		// /main.1.fr.ralvatec.newage.obb with this zip.
		server.files.put(OBB, ObbServer.zip(Map.of("media/a.ogg", new byte[3000])));
		Device device = new Device();
		Activity splash = device.startNext();
		assertEquals(SplashActivity.class, splash.getClass());
		device.returnFrom(splash, 20000); // the splash ends, then the downloader is asked for
		Activity downloader = device.startNext();
		assertEquals(AtfDownloaderActivity.class, downloader.getClass());
		device.returnFrom(downloader, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
		assertTrue(new File(Utilities.getOurObbFolder(), OBB).exists());
		Game.frames();
		assertTrue(ShadowEngine.reached("AE_init"));
	}

	@Test
	public void missingOrDamagedDownloadOffersRetryAndQuit() throws Exception {
		Device device = new Device();
		device.returnFrom(device.startNext(), 20000);
		Activity downloader = device.startNext();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) downloader.findViewById(android.R.id.content)).getChildAt(0);
		buttons = (ViewGroup) buttons.getChildAt(1);
		// With nothing served, the button row is expected to appear once the download fails.
		Device.waitFor(buttons::isShown, 20000);
		assertEquals("Retry", ((Button) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(1).performClick();
		assertTrue(downloader.isFinishing());
		assertEquals(1, shadowOf(downloader).getResultCode());
		assertEquals("yes", shadowOf(downloader).getResultIntent().getStringExtra("ResumeGame"));
	}

	@Test
	public void verifyZipFileRefusesADamagedEntry() throws Exception {
		File zip = Game.obb(OBB, Map.of("a.bin", "some bytes to check".getBytes()));
		assertTrue(Utilities.verifyZipFile(zip.getPath()));
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// A local header is 30 bytes plus the 5-byte name, so with no extra field the 19 data
		// bytes sit at offsets 35 to 53. After the flip, the CRC written by ObbServer.zip no
		// longer matches them.
		bytes[40] ^= 1; // inside the entry's data
		Files.write(zip.toPath(), bytes);
		assertFalse(Utilities.verifyZipFile(zip.getPath()));
	}
}
