/*
 * Checks services beyond the screen: pruning older expansion files and registering the rest with
 * the engine, and audio clips reached through StreamClip.invoke by handle and command string. It
 * also covers audio paused and resumed with the activity, alarms that post notifications, and the
 * choice of store name. Clip tests write small files for clips to be created from.
 */
package fr.ralvatec.newage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import fr.ralvatec.common.Utilities.StreamClip;
import fr.ralvatec.host.Device;
import fr.ralvatec.host.ShadowEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The OBB folder relative to external storage, the same one Game.obb writes to.
	 */
	private static final String OBB = "Android/obb/fr.ralvatec.newage/";

	@Before
	public void mediaInfo() {
		// Every source ShadowMediaPlayer meets gets a 1000 ms duration and no preparation delay;
		// getDuration later reports the 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static int clip(MainActivity main, String name) throws Exception {
		File song = new File(main.getExternalFilesDir(null), "media/darkstone/" + name);
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[64]);
		// Creates a clip from the file just written, named without .mp3 (song.mp3 gives create
		// song); later commands take the handle it returns.
		return StreamClip.invoke(-1, "create " + name.replace(".mp3", ""));
	}

	@Test
	public void olderExpansionFilesArePrunedAndTheNewestRegistered() throws Exception {
		for (String name : new String[] { "main.0", "patch.1", "patch.2" })
			Game.obb(name + ".fr.ralvatec.newage.obb", Map.of());
		Game.started(Map.of("music.ogg", new byte[100]));
		String folder = android.os.Environment.getExternalStorageDirectory() + "/" + OBB;
		// main.0 and patch.1 are removed, leaving main.1 and patch.2, the highest numbers for main
		// and for patch.
		assertEquals(2, new File(folder).list().length);
		assertTrue(ShadowEngine.reached("AE_addResourceLocation " + folder + "main.1.fr.ralvatec.newage.obb Zip"));
		assertTrue(ShadowEngine.reached("AE_addResourceLocation " + folder + "patch.2.fr.ralvatec.newage.obb Zip"));
		// music.ogg exists only as an entry of main.1, so playing it shows clips are found through
		// the registered zip.
		int music = StreamClip.invoke(-1, "create music.ogg");
		// With 0 or 1 answers, & gives 1 only when both calls return 1.
		assertEquals(1, StreamClip.invoke(music, "play") & StreamClip.invoke(music, "isPlaying"));
		assertEquals(1, StreamClip.invoke(music, "release"));
	}

	@Test
	public void audioClipsPlayPauseSeekLoopAndRelease() throws Exception {
		MainActivity main = new Device().main;
		int h = clip(main, "song.mp3");
		assertEquals(1, StreamClip.invoke(h, "play"));
		assertEquals(1, StreamClip.invoke(h, "isPlaying"));
		StreamClip.invoke(h, "pause");
		assertEquals(0, StreamClip.invoke(h, "isPlaying"));
		assertEquals(1, StreamClip.invoke(h, "seekTo 500") & StreamClip.invoke(h, "setVolume 0.5"));
		StreamClip.invoke(h, "setLooping true");
		assertEquals(1, StreamClip.invoke(h, "isLooping"));
		assertEquals(1000, StreamClip.invoke(h, "getDuration"));
		assertEquals(1, StreamClip.invoke(h, "release"));
		assertEquals(0, StreamClip.invoke(h, "isPlaying"));
		// Handle -1 names no clip, so play answers 0.
		assertEquals(0, StreamClip.invoke(-1, "play"));
		for (int i = 0; i < 5; i++)
			clip(main, "song.mp3");
		// Reads the clip in the first slot of the static ms_Clips table before the next create
		// reuses that slot.
		StreamClip idle = ReflectionHelpers.<StreamClip[]>getStaticField(StreamClip.class, "ms_Clips")[0];
		assertEquals(0, StreamClip.invoke(-1, "create song true")); // all slots taken: the idle clip is overwritten
		// END means the slot's old player was released before the slot was reused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());
		for (int i = 0; i < 5; i++)
			StreamClip.invoke(i, "release");
	}

	@Test
	public void pauseAndResumePauseAndResumeAudioAndEngine() throws Exception {
		Device device = Game.started(Map.of());
		int h = clip(device.main, "theme.mp3");
		StreamClip.invoke(h, "play");
		device.controller.pause();
		assertEquals(0, StreamClip.invoke(h, "isPlaying"));
		assertTrue(ShadowEngine.reached("AE_onTogglePause true"));
		// Clearing the record leaves only calls made by the resume.
		ShadowEngine.calls.clear();
		device.controller.resume();
		assertEquals(1, StreamClip.invoke(h, "isPlaying"));
		assertTrue(ShadowEngine.reached("AE_onTogglePause false"));
		StreamClip.invoke(h, "release");
	}

	@Test
	public void scheduledNotificationFiresUnderItsIdAndIsCancelled() {
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		AlarmManagerBroadcastReceiver.setSingleAlarm(app, 5, "Your army is ready", 60000);
		// The alarm is not fired by time: the saved intent of its pending intent is passed
		// straight to a new receiver.
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals("Your army is ready", ShadowToast.getTextOfLatestToast());
		// The notification id is the alarm id plus 1337, here 1342.
		assertNotNull(shadowOf(notifications).getNotification(5 + 1337));
		AlarmManagerBroadcastReceiver.cancelAlarm(app, 5);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(5 + 1337));
		// No id (-1): the notification posted is the one cancelled.
		AlarmManagerBroadcastReceiver.setSingleAlarm(app, -1, "You are hereby notified.", 60000);
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals(1, shadowOf(notifications).size());
		AlarmManagerBroadcastReceiver.cancelAlarm(app, -1);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).size());
		// An id set again fires once, with its new message.
		AlarmManagerBroadcastReceiver.setSingleAlarm(app, 9, "Harvest done", 120000);
		// Setting id 9 again replaces the first alarm rather than adding one, even with a shorter
		// delay.
		AlarmManagerBroadcastReceiver.setSingleAlarm(app, 9, "Harvest done twice", 30000);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals("Harvest done twice", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A MainActivity created directly, not through Robolectric, with only its package name
	 * changed.
	 */
	public static class AmazonNamed extends MainActivity {
		@Override
		public String getPackageName() {
			return "com.amazon.games.newage";
		}
	}

	@Test
	public void storeIsGoogleUnlessAmazonShowsOrTheManifestSays() {
		MainActivity main = new Device().main;
		assertEquals("Google", main.getStoreName());
		// The package name alone is enough to give Amazon here.
		assertEquals("Amazon", new AmazonNamed().getStoreName());
		main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.amazon.venezia");
		assertEquals("Amazon", main.getStoreName());
		main.getPackageManager().setInstallerPackageName(main.getPackageName(), null);
		// With no installer set, the build's manufacturer alone gives Amazon.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("Amazon", main.getStoreName());
		Bundle meta = new Bundle();
		meta.putString("InAppStore", "Google");
		// InAppStore metadata set to Google wins over the Amazon manufacturer; set to Auto,
		// detection runs again and still finds Amazon.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("Google", main.getStoreName());
		meta.putString("InAppStore", "Auto");
		assertEquals("Amazon", main.getStoreName());
	}
}
