/*
 * Builds a status line with Retry and Quit buttons in code, then downloads the main expansion file
 * for the current version code into the OBB folder. Progress updates are shown as a rounded
 * percentage. When the task ends, the file is checked as a zip: a good file finishes the activity,
 * and a bad one leaves the activity open with the buttons shown again so the player can retry.
 * Every finish goes through done, which attaches the ResumeGame extra.
 */
package fr.ralvatec.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.ralvatec.basegame.R;
import fr.ralvatec.common.Utilities;

import java.io.File;

/**
 * Downloads the main expansion file, shows its progress, checks it, and hands back "ResumeGame":
 * result OK when the file is good, 1 when the player quits.
 */
public class AtfDownloaderActivity extends Activity
{
	private TextView mStatus;
	private View mButtons;
	private String mObbPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mStatus = new TextView(this);
		Button retry = new Button(this);
		retry.setText("Retry");
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { startDownload(); }
		});
		Button quit = new Button(this);
		quit.setText("Quit");
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { done(1); }
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(retry);
		buttons.addView(quit);
		mButtons = buttons;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mStatus);
		layout.addView(buttons);
		setContentView(layout);
		mObbPath = Utilities.getOurObbFolder() + "/main" + Utilities.getObbNameSuffix(Utilities.getVersionCode());
		startDownload();
	}

	private void startDownload()
	{
		// The buttons are hidden during a download, so Retry can't start a second task while one
		// is running.
		mButtons.setVisibility(View.GONE);
		mStatus.setText("Downloading...");
		Utilities.displayNotification(getIntent());
		// The URL is the configured base plus the local file's name, so the remote and local names
		// match.
		String url = getString(R.string.obb_download_url) + new File(mObbPath).getName();
		new Utilities.FileDownloadTask<Void>() {
			@Override
			protected void onProgressUpdate(Float... values) {
				super.onProgressUpdate(values);
				mStatus.setText("Downloading... " + Math.round(values[0]) + "%");
			}

			@Override
			protected void onPostExecute(Void result) {
				// Success is decided by the zip check, not by the task's result, so a failed or
				// partial download ends up in the retry branch.
				if (Utilities.verifyZipFile(mObbPath))
					done(RESULT_OK);
				else {
					mStatus.setText("The download failed or is damaged.");
					mButtons.setVisibility(View.VISIBLE);
				}
			}
		}.execute(Utilities.autoPair(url, mObbPath));
	}

	private void done(int resultCode)
	{
		setResult(resultCode, new Intent().putExtra("ResumeGame", "yes"));
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back is treated the same as Quit.
		done(1);
	}
}
