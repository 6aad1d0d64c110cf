package fr.ralvatec.common;

import android.app.Activity;

/**
 * Holds the game's activity for the engine's side.
 */
public class AseWrap
{
	/**
	 * Null until setActivityInstance is called; holds the last activity given.
	 */
	public static Activity mActivity = null;

	public static void setActivityInstance(Activity activity)
	{
		mActivity = activity;
	}
}
