package fr.ralvatec.newage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import fr.ralvatec.basegame.R;

/**
 * Shows the splash image while MainActivity unpacks, until the unpacking thread calls
 * finishPlease(); hands back "ResumeInit".
 */
public class SplashActivity extends Activity
{
	private static SplashActivity msInstance = null;
	/**
	 * A finish request can come before the splash exists. It is held until onCreate consumes it.
	 */
	private static boolean msFinishRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.splash_android_1_1280x800);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(image);
		// The result is set before any finish, so the caller gets "ResumeInit" either way.
		setResult(RESULT_OK, new Intent().putExtra("ResumeInit", "yes"));
		// Uses the same class lock as finishPlease(), so a request is neither lost nor applied
		// twice.
		synchronized (SplashActivity.class) {
			if (msFinishRequested) {
				msFinishRequested = false;
				finish();
			}
			else
				msInstance = this;
		}
	}

	/**
	 * Ends the splash, now or as soon as it starts; may be called from any thread.
	 */
	public static synchronized void finishPlease()
	{
		if (msInstance == null)
			msFinishRequested = true;
		else {
			final SplashActivity splash = msInstance;
			msInstance = null;
			// finish() is posted to the UI thread because the caller may be on another thread.
			splash.runOnUiThread(new Runnable() { public void run() { splash.finish(); } });
		}
	}
}
