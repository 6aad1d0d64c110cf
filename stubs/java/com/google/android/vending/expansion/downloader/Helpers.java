/*
 * Stand-in for Google's APK-expansion downloader library (not served by any registry): only the
 * member this project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	/**
	 * @return The path of the given name in the app's OBB folder.
	 */
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
				+ File.separator + fileName;
	}
}
