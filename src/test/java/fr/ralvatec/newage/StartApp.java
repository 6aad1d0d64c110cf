/*
 * Runs the whole start against a local ObbServer holding a one-file expansion zip and prints each
 * step Device reports. Each step shows the activity's title, its visible views as a flat list, the
 * latest toast, all notifications and the engine calls made since the last print. Render calls are
 * counted rather than listed.
 */
package fr.ralvatec.newage;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.ralvatec.basegame.R;
import fr.ralvatec.host.Device;
import fr.ralvatec.host.ObbServer;
import fr.ralvatec.host.ShadowEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host as a device would and prints what each screen shows. Run it
 * by name (see the README); Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Index into ShadowEngine.calls up to which calls have been printed, so each show prints only
	 * newer ones.
	 */
	private int engineCalls = 0;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ObbServer server = new ObbServer(Uri.parse(app.getString(R.string.obb_download_url)).getPort());
		server.files.put("main.1.fr.ralvatec.newage.obb", ObbServer.zip(Map.of("media/placeholder.txt", "placeholder".getBytes())));
		try {
			Device device = new Device();
			// Each activity Device starts or finishes is printed as it happens.
			device.watcher = (what, shown) -> show(what, shown);
			show("started MainActivity", device.main);
			device.runStartedActivities(60000);
			Game.frames();
			show("back in MainActivity, frames drawn", device.main);
		} finally {
			server.stop();
		}
	}

	private void show(String what, Activity shown) {
		System.out.println("\n=== " + what + " — title \"" + shown.getTitle() + "\"");
		views(shown.getWindow().getDecorView(), "  ");
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) shown.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " — " + n.extras.get(Notification.EXTRA_TEXT));
		int renders = 0;
		// Advances engineCalls itself, so the next show starts where this one stopped. For
		// example, 12 new calls including 10 renders print 2 lines plus AE_render x10.
		for (; engineCalls < ShadowEngine.calls.size(); engineCalls++)
			if (ShadowEngine.calls.get(engineCalls).startsWith("AE_render"))
				renders++;
			else
				System.out.println("  engine: " + ShadowEngine.calls.get(engineCalls));
		if (renders > 0)
			System.out.println("  engine: AE_render x" + renders);
	}

	private static void views(View v, String indent) {
		// A view not shown hides its whole subtree, which is skipped.
		if (!v.isShown())
			return;
		// Leaves and TextViews print with their size, and TextViews with their text; groups only
		// recurse, keeping the same indent.
		if (v instanceof TextView || !(v instanceof ViewGroup))
			System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
					+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
		else
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), indent);
	}
}
