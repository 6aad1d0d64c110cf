package fr.ralvatec.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.util.Printer;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utilities {
	private static NotificationManager mNotificationManager = null;
	public static Context mContext = null;
	public static PendingIntent mBackIntent = null;

	// notifications by id; only id 0 is used for now
	public static Map<Integer, Notification> mapOfNotifications = new HashMap<Integer, Notification>();

	public static Map<String, Map<String, HashSet<String>>> msAssetFiles = new HashMap<String, Map<String, HashSet<String>>>();

	public static String msMappedPath = "";
	public static boolean mFoundAssetOBB = false;

	public static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see android.content.pm.ApplicationInfo#flags
	 */
	public static boolean isDebuggable() {
		boolean debuggable = false;

		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);

			// use the result analysis method on the queried information
			int flags = pi.applicationInfo.flags;
			debuggable = (0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
			debuggable = false;
		}

		return debuggable;
	}

	/**
	 * Dump the currently installed set of application packages to LogCat.
	 */
	public static void listPackages() {
		PackageManager pmgr = mContext.getPackageManager();

		File appsDir = new File("/data/app");
		String[] files = appsDir.list();
		// ----
		if (files == null) // not listable
			files = new String[0];
		// ----
		for (String file : files) {
			Log.d("NewAge", "File: " + file);
		}

		List<ApplicationInfo> apps = pmgr.getInstalledApplications(
				PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES
						| PackageManager.GET_UNINSTALLED_PACKAGES);

		Printer print = new AppInfoPrinter();
		// ----
		for (ApplicationInfo item : apps) {
			item.dump(print, item.toString() + "  ");
		}
	}

	public static int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionCode = pinfo.versionCode;
			Log.i("NewAge", "versionCode = " + Integer.toString(versionCode));
		} catch (Exception e) {
			Log.e("NewAge", "Problem retrieving versionCode");
		}

		return versionCode;
	}

	public static long doesNonEmptyFileExist(String filename) {
		File fileForNewFile = new File(Helpers.generateSaveFileName(mContext,
				filename));

		// Returns the size in bytes, or 0 when missing, so an empty file and a missing one look
		// the same.
		return fileForNewFile.exists() ? fileForNewFile.length() : 0;
	}

	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[10240];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Delete files in a directory, including the directory, unless told
	 * otherwise.
	 * 
	 * @param tree
	 *            The directory to clean.
	 * @param cleanOnly
	 *            Only clean the directory.
	 */
	public static void deleteDirectory(String tree, boolean cleanOnly) {
		File dir = new File(tree);

		if (dir.exists()) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				// list() returns null when the directory cannot be read, which throws here.
				for (String child : children) {
					File file = new File(tree + "/" + child);
					if (file.isDirectory())
						deleteDirectory(file.getPath(), false);
					else if (!file.delete())
						Log.i("NewAge",
								"couldn't delete " + file.getPath());

				}
			}
			// With cleanOnly the directory is deleted and created again empty; if the delete fails
			// it is kept with whatever could not be removed.
			if (dir.delete() && cleanOnly && !dir.exists())
				dir.mkdir();
		}
	}

	public static boolean verifyZipFile(String fn) {
		byte buf[] = new byte[1024 * 256];

		try {
			ZipResourceFile zrf = new ZipResourceFile(fn);
			for (ZipResourceFile.ZipEntryRO entry : zrf.getAllEntries()) {
				// Entries with a CRC of -1 are skipped and not checked.
				if (-1 == entry.mCRC32)
					continue;

				long fileSize = entry.mUncompressedLength;
				CRC32 crc = new CRC32();
				DataInputStream is = null;
				try {
					is = new DataInputStream(zrf
							.getInputStream(entry.mFileName));

					// Reads exactly the uncompressed length in chunks of at most 256 KiB, e.g. 600
					// KiB reads 256, 256 and 88 KiB; a short stream throws EOFException and fails
					// the check.
					while (fileSize > 0) {
						int readSize = (int) (fileSize > buf.length ? buf.length
								: fileSize);
						is.readFully(buf, 0, readSize);
						crc.update(buf, 0, readSize);
						fileSize -= readSize;
					}

					if (crc.getValue() != entry.mCRC32) {
						Log.e("LVLDL",
								"CRC does not match for entry: "
										+ entry.mFileName);
						Log.e("LVLDL",
								"In file: " + entry.getZipFileName());
						return false;
					}
				} finally {
					if (null != is)
						is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Log the internal and, if mounted, the external files directory.
	 */
	public static void checkStorage() {
		File oFile = mContext.getFilesDir();
		String sPrefix = oFile.getAbsolutePath();

		Log.i("NewAge", sPrefix);

		// check if we can get the external storage
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			oFile = mContext.getExternalFilesDir(null);
			if (oFile != null) {
				sPrefix = oFile.getAbsolutePath();
				Log.i("NewAge", sPrefix);
			}
		}
	}

	/**
	 * Lazily fetches the system notification manager.
	 */
	public static NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			try {
				mNotificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
			} 
			catch (Exception e) {
				Log.e("doh", e.getMessage());
			}
		}
		// ----
		return mNotificationManager;
	}

	public static void displayNotification(Intent selfIntent) {
		NotificationManager notifMgr = Utilities.getNotificationManager();

		int notifId = 0;

		// There is always a single shared notification with id 0.
		if (!mapOfNotifications.containsKey(notifId)) {
			mapOfNotifications.put(notifId, new Notification());
		}

		Notification notif = mapOfNotifications.get(notifId);

		notif.icon = android.R.drawable.stat_sys_download;
		notif.when = System.currentTimeMillis();
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE
				| Notification.FLAG_AUTO_CANCEL;

		// The pending intent is kept so progress updates can reuse it.
		Utilities.mBackIntent = PendingIntent.getActivity(mContext, 0,
				selfIntent, 0);

		notif.setLatestEventInfo(Utilities.mContext, "Downloading",
				"in progress",
				Utilities.mBackIntent);

		try {
			notifMgr.notify(notifId, notif);
		} catch (Exception e) {
			Log.e("doh", e.getMessage());
		}
	}

	/**
	 * Make a Pair for Java, letting the arguments dictate the type parameters
	 * (avoid retyping them at the constructor).
	 * 
	 * @param kay
	 *            The first half
	 * @param vee
	 *            The second half
	 * @return A ready-to-use Pair of same style as the input.
	 */
	public static <K, V> Pair<K, V> autoPair(K kay, V vee) {
		return new Pair<K, V>(kay, vee);
	}

	/**
	 * Easier to type than "try { Thread.sleep(msec) } catch(Exception exc) {
	 * exc.printStackTrace(); }" ;)
	 * 
	 * @param msec
	 *            Millisec to wait.
	 */
	public static void Sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Run the given runnable (or a no-op if null) on the activity's UI thread.
	 */
	public void callFromUiThread(Activity act, Runnable runnable) {
		act.runOnUiThread(runnable == null ? new Runnable() {
			public void run() {
				// nothing to do
			}
		} : runnable);
	}

	/**
	 * Add a file to the asset map under its extension.
	 * 
	 * @param oAssetFiles
	 *            A key-value array of existing asset files, mapping from the
	 *            extension to the list of files with that extension , relative
	 *            to this object's relative path.
	 * @param filename
	 *            The relative name of the file to add to the list.
	 */
	public static void addAsset(Map<String, HashSet<String>> oAssetFiles,
			String filename) {
		String ext = getExtension(filename);
		HashSet<String> list = oAssetFiles.get(ext);

		if (list == null) {
			list = new HashSet<String>();
			oAssetFiles.put(ext, list);
		}
		// ----
		list.add(filename);
	}

	public static String getExtension(String filename) {
		int extIdx = filename.lastIndexOf('.');
		// The extension keeps its dot, e.g. "a/b.mp3" gives ".mp3"; with no dot the result is
		// null, which is also a valid map key.
		return (extIdx >= 0) ? filename.substring(extIdx) : null;
	}

	/**
	 * Find an asset in the previously mapped list of assets.
	 * 
	 * @param filename
	 *            Filename relative to a mapped base path
	 * @return The name prefixed with its base path if found, or the original
	 *         "filename" if not found.
	 */
	public static String findAsset(String filename) {
		final String ext = getExtension(filename);
		// we don't know the exact path where the mapping occurred, so try
		// every mapped base path
		for (String basePath : msAssetFiles.keySet()) {
			Log.d("findAsset() in", basePath + "/");
			Map<String, HashSet<String>> oAssetFiles = msAssetFiles
					.get(basePath);
			// there may not be a list for this extension
			HashSet<String> list = oAssetFiles.get(ext);
			if (list != null) {
				final String[] arrList = list.toArray(new String[0]);
				for (int i = 0; i < arrList.length; i++) {
					final String fileItem = arrList[i];
					if (fileItem.equals(filename)) {
						return basePath + "/" + filename;
					}
				}
			}
		}

		Log.d("findAsset()", "Asset \"" + filename
				+ "\" not mapped.");

		return filename;
	}

	/**
	 * Map the assets under the given base path, indexed by extension, for later
	 * lookup by StreamClip. Uses "FilesMap.txt" in the base path if present,
	 * otherwise maps the assets dynamically.
	 * 
	 * @param basePath
	 *            The asset sub-path.
	 * @param recursive
	 *            Whether to only check items in this path or recurse
	 * @return The number of extensions mapped for the base path, or 0 if it
	 *         was mapped already.
	 */
	public static synchronized int mapAssets(String basePath, boolean recursive) {
		int count = 0;
		// ----
		if (msAssetFiles.containsKey(basePath)) { // someone mapping it twice?
			Log.e("NewAge", "Assets base path " + basePath
					+ " already mapped!");
		} else {
			msAssetFiles.put(basePath, new HashMap<String, HashSet<String>>());
			// ----
			Map<String, HashSet<String>> oAssetFiles = msAssetFiles
					.get(basePath);
			AssetManager assetManager = mContext.getAssets();
			// ----
			boolean bMapped = false;
			BufferedReader oReader = null;
			// Reference comparison with "", so a blank path built at runtime gets a leading slash
			// in the map file name.
			String sMapFile = (basePath == "" ? basePath : (basePath + "/")) + "FilesMap.txt";

			try {
				InputStream oStream = assetManager.open(sMapFile);
				oReader = new BufferedReader(
						new InputStreamReader(oStream, "UTF-8"));
			} catch (IOException ioe) { // no file
				Log.d("NewAge", "Failed to open " + sMapFile
						+ ", the mapping will be dynamic");
			}
			// ----
			if (oReader != null) {
				try {
					String line;
					while ((line = oReader.readLine()) != null) {
						addAsset(oAssetFiles, line);
					}

					// Set only after the whole map file was read; a partial read leaves the lines
					// already added and still falls back to dynamic mapping.
					bMapped = true;
				} catch (IOException e) { // readLine exception
					Log.d("NewAge", "Map file : can't be read, the mapping will be dynamic");
				}
				// ----
				try {
					oReader.close();
				} catch (IOException e) { // same as above except on close() this time :)
					Log.d("NewAge", "Map file : can't be closed, the mapping will be dynamic");
				}
			}
			// ----
			if (!bMapped) { // map it up dynamically
				// msMappedPath tells the extraction helpers to record files under this path in the
				// map instead of copying them; it is cleared again right after.
				msMappedPath = basePath + "/";
				extractAssets(basePath, recursive, false);
				msMappedPath = "";
			}
			// ----
			count = oAssetFiles.size();
		}
		// ----
		return count;
	}

	/**
	 * Copy the assets in the given subdirectory out so they can be accessed
	 * from the filesystem.
	 * 
	 * @param subPath
	 *            "Directory" in the assets to recurse through, blank to
	 *            collect everything.
	 * @param recursive
	 * @param overwrite
	 *            false keeps existing ones in the target
	 * @return whether something was found as an asset
	 */
	public static boolean extractAssets(String subPath,
			boolean recursive, boolean overwrite) {
		// The fast APK scan is tried first; the AssetManager walk below runs only when it finds
		// nothing.
		if (extractAssetsFast(subPath, recursive, overwrite))
			return true;
		else {
			// These asset directories are reported as found without being listed or copied.
			String[] exempt = { "images", "sounds", "webkit", "kioskmode" };
			for (String item : exempt)
				if (item.equals(subPath))
					return true;
			// ----
			boolean found = false;
			// ----
			AssetManager assetManager = mContext.getAssets();
			String files[] = null;

			Map<String, HashSet<String>> oAssetFiles;
			oAssetFiles = msAssetFiles.get(subPath);

			try {
				files = assetManager.list(subPath);
			} catch (IOException e) {
				Log.e("NewAge",
						"Failed to get asset file list" + e);
				return false;
			}
			// ----
			for (int i = 0, count2 = files.length; i < count2; i++) {
				String filename = files[i];

				try {
					// Reference comparison against "": a blank subPath built at runtime would
					// still get a trailing slash.
					String path = subPath != "" ? (subPath + "/") : subPath;

					// fails for directories, which are handled in the catch
					InputStream in = assetManager.open(path + filename);

					boolean isOBB = filename.toLowerCase(Locale.US)
							.endsWith(".obb");

					// create the pathname
					String destPath;

					try {
						destPath = mContext.getExternalFilesDir(null).getPath();

						if (isOBB)
							destPath = getOurObbFolder().getAbsolutePath();
					} catch (Exception e) {
						// Without external storage the file is skipped
						in.close();
						continue;
					}

					if (subPath != "")
						destPath = destPath + "/" + subPath;

					File dir = new File(destPath);
					// While a mapping is in progress under msMappedPath, files are only added to
					// the asset map and nothing is copied or created on disk.
					boolean stopShort = oAssetFiles != null
							&& path.startsWith(msMappedPath);
					if (!dir.exists() && !stopShort)
						dir.mkdirs();

					// create the full file name
					String outFile = destPath + "/" + filename;
					if (isOBB)
						outFile = destPath + "/" + "main.0."
								+ mContext.getPackageName() + ".obb";

					if (stopShort)
						addAsset(oAssetFiles, (path + filename)
								.substring(msMappedPath.length()));
					else {
						File fp = new File(outFile);
						// ----
						if ((overwrite && !isOBB) || !fp.exists()) {
							OutputStream out = new FileOutputStream(outFile);
							// ----
							copyFile(in, out);
							out.flush();
							out.close();
						}
					}
					in.close();
					// ----
					mFoundAssetOBB |= isOBB;
					// ----
					found = true;
				} catch (IOException e) {
					// most likely a directory; get the list for the next subpath
					String path = subPath != "" ? (subPath + "/") : subPath;
					// ----
					boolean subExtracted = recursive;

					if (recursive)
						subExtracted = extractAssets(
								path + filename, true, overwrite);

					// Without recursion a directory still counts as found; with recursion it
					// counts only if something was found beneath it.
					if (subExtracted || !recursive)
						found = true;
					else
						Log.e("NewAge",
								"Failed to copy asset file: " + filename);
				}
			}

			return found;
		} // all files
	}

	/**
	 * @return Path to the external OBB folder for this app.
	 */
	@SuppressWarnings("deprecation")
	public static File getOurObbFolder() {

		File obbsPath = Environment.getExternalStorageDirectory();

		File ourObbFolder = new File(obbsPath.getPath() + "/Android/obb/"
				+ mContext.getPackageName());

		return ourObbFolder;
	}

	public static String getObbNameSuffix(int versionCode) {
		return "." + versionCode + "." + mContext.getPackageName() + ".obb";
	}

	// expansion files opened once and kept for later lookups
	private static List<ZipResourceFile> allPaks = null;

	public static synchronized void mapAllPaks() {
		if (allPaks == null) {
			allPaks = new ArrayList<ZipResourceFile>();
			// ----
			List<String> oExpansionFiles = new ArrayList<String>();
			// the main expansion files for version 0 and the current version
			oExpansionFiles.add(Utilities.getOurObbFolder() + "/main"
					+ Utilities.getObbNameSuffix(0));
			oExpansionFiles.add(Utilities.getOurObbFolder() + "/main"
					+ Utilities.getObbNameSuffix(Utilities.getVersionCode()));
			// ----
			for (String filePath : oExpansionFiles)
				if (new File(filePath).exists()) {
					ZipResourceFile xpak;
					try {
						xpak = new ZipResourceFile(filePath);
						allPaks.add(xpak);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
	}

	/**
	 * Extract (or, while mapping, just map) the assets straight from the APK
	 * file. OBB files are skipped, only noted.
	 * 
	 * @param subPath
	 *            Relative path to "assets" that we want to extract.
	 * @param recursive
	 *            Whether to recurse into subdirectories.
	 * @param overwrite
	 *            Whether to overwrite existing files.
	 * @return whether something was extracted or mapped (true) or not (false)
	 */
	public static boolean extractAssetsFast(String subPath,
			boolean recursive, boolean overwrite) {
		String apkPath = Utilities.getAPKFilePath(mContext, false);
		// ----
		if (apkPath == null)
			return false;
		// ----
		if ((subPath.length() != 0) && !subPath.endsWith("/")) {
			subPath = subPath + "/";
		}
		// ----
		boolean found = false;
		// ----
		try {
			ZipFile apk = new ZipFile(apkPath);
			// ----
			Enumeration<?> entries = apk.entries();
			// ----
			while (entries.hasMoreElements()) {
				ZipEntry ent = (ZipEntry) entries.nextElement();
				String name = ent.getName();
				// ----
				if (!name.startsWith("assets/")
						|| !name.startsWith("assets/" + subPath))
					continue;
				// ----
				name = name.substring("assets/".length());
				// ----
				if ((!recursive && name.substring(subPath.length()).contains("/"))) {
					continue;
				}
				// ----
				boolean isOBB = name.toLowerCase(Locale.US).endsWith(".obb");
				// ----
				mFoundAssetOBB |= isOBB;
				// ----
				if (isOBB)
					continue;
				// ----
				String destPath;
				// ----
				try {
					destPath = mContext.getExternalFilesDir(null).getPath();
					if (isOBB)
						destPath = getOurObbFolder().getAbsolutePath();
				} catch (Exception e) {
					continue;
				}
				// ----
				String outFile = destPath + "/" + name;
				// ----
				if (isOBB)
					outFile = destPath + "/" + "main.0."
							+ mContext.getPackageName() + ".obb";
				// ----
				if (!msMappedPath.equals("")
						&& name.startsWith(msMappedPath)) {
					// The directory of the entry is the key into msAssetFiles, so only entries
					// whose directory was itself registered are mapped instead of extracted.
					String sdir = name.substring(0, name.lastIndexOf('/'));

					Map<String, HashSet<String>> oAssetFiles;
					oAssetFiles = msAssetFiles.get(sdir);
					// ----
					boolean stopShort = oAssetFiles != null
							&& name.startsWith(msMappedPath);
					// ----
					if (stopShort) {
						addAsset(oAssetFiles,
								name.substring(msMappedPath.length()));
						// ----
						found = true;
						continue;
					}
				}
				// ----
				File fp = new File(outFile);
				// ----
				if (!overwrite && fp.exists())
					continue;
				// ----
				File dir = fp.getParentFile();

				if (!dir.exists())
					dir.mkdirs();
				// ----
				InputStream in = apk.getInputStream(ent);
				OutputStream out = new FileOutputStream(outFile);
				// ----
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
				// ----
				found = true;
			} // all zip entries

			apk.close();
		} catch (IOException e) {
			e.printStackTrace();
			// ----
			found = false;
		}

		return found;
	}

	public static class AppInfoPrinter implements Printer {
		String key = "", acc = "";

		@Override
		public void println(String x) {
			// Lines are split on two spaces; the first part identifies the package given as prefix
			// in dump().
			String[] split = x.split("  ");

			if (!key.equals(split[0])) {
				// Reference comparison with "", which only holds for the initial literal; the
				// accumulated line is logged when the package changes.
				if (key != "")
					Log.w("NewAge", acc);
				// ----
				acc = split[0];
			} else if (!split[1].startsWith("uid=")
					&& !split[1].startsWith("flags=")
					&& !split[1].startsWith("theme=")
					&& !split[1].startsWith("requiresSmallestWidthDp=")
					&& !split[1].startsWith("compatibleWidthLimitDp=")
					&& !split[1].startsWith("largestWidthLimitDp=")
					&& !split[1].startsWith("enabled=")
					&& !split[1].startsWith("nonLocalizedLabel=")
					&& !split[1].startsWith("icon=")
					&& !split[1].startsWith("labelRes=")
					&& !split[1].startsWith("taskAffinity=")
					&& !split[1].startsWith("sharedLibraryFiles=")) {
				// ----
				acc += " " + split[1];
			}

			key = split[0];
		}
	} // AppInfoPrinter

	/**
	 * Get the full file path + name of the .apk file currently in use by this
	 * application.
	 * 
	 * @param context
	 *            App context
	 * @param doListContents
	 *            Whether to log the contents of the APK
	 * @return The full file path, or null if it could not be retrieved or
	 *         opened.
	 */
	public static String getAPKFilePath(Context context, boolean doListContents) {
		String apkPath = null;
		// ----
		PackageManager packMgmr = context.getPackageManager();

		ApplicationInfo appInfo = null;
		try {
			appInfo = packMgmr.getApplicationInfo(context.getPackageName(), 0);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.d("APK",
					"Unable to retrieve ApplicationInfo");
			return null;
		}
		// ----
		if ((appInfo != null) && (appInfo.sourceDir != null)) {
			apkPath = appInfo.sourceDir;
			// ----
			try {
				long when = System.currentTimeMillis();
				ZipFile apk = new ZipFile(apkPath);
				// ----
				if (doListContents) {
					ZipEntry ent = apk.getEntry("classes.dex");
					// ---- the build time is taken from the classes.dex entry
					if (ent != null)
						Log.d("APK", "Build of "
								+ new java.util.Date(ent.getTime())
								+ " read in "
								+ (System.currentTimeMillis() - when) + "msec");
					// ----
					Enumeration<?> entries = apk.entries();
					// ----
					while (entries.hasMoreElements()) {
						ZipEntry ent1 = (ZipEntry) entries.nextElement();
						String name = ent1.getName();
						// ----
						if (name.startsWith("assets/")) {
							InputStream in = apk.getInputStream(ent1);
							// Asset names are rewritten with "./" only in the log output; the
							// stream opened here is closed right away.
							name = "assets/./"
									+ name.substring("assets/".length());
							in.close();
						}

						Log.d("APK", name);
					}
				}
				// ----
				apk.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// ----
		Log.d("APK", appInfo.publicSourceDir + " "
				+ appInfo.sourceDir);
		// ----
		return apkPath;
	}
	// ---------------------------------------------------------------------------------------------------------------

	/**
	 * Logging helpers for tracing method calls.
	 */
	public static class Debug {
		public static boolean doLog = true; // whether to log this data

		/**
		 *
		 * @return The method that called "logMethod", the second method from
		 *         the top so to say.
		 */
		public static String getMethodName(int backDist) {
			final StackTraceElement[] ste = Thread.currentThread()
					.getStackTrace();
			// Index 3 plus backDist skips the stack-trace frames down to the caller of the logging
			// method; it is clamped to the last frame.
			final StackTraceElement e = ste[Math.min(backDist + 3,
					ste.length - 1)];

			return e.getMethodName();
		}

		/**
		 * Use this to know when a certain object-method is hit
		 * 
		 * @param number
		 *            A distinguishing number
		 */
		public static void logMethod(Object that, int number) {
			String name = that.getClass().getName();
			int k = name.lastIndexOf('.') + 1;

			String line = "#" + number + " " + name.substring(k) + "."
					+ Debug.getMethodName(1) + "() pid=" + android.os.Process.myPid();

			if (Debug.doLog)
				Log.v("Debug!", line);
		}
	}

	/**
	 * Downloads the URL in the first half of the pair to the file in the second
	 * half, reporting progress in the download notification.
	 * 
	 * @param Result
	 *            Whatever your onPostExecute() takes.
	 */
	public static class FileDownloadTask<Result> extends
			AsyncTask<Pair<String, String>, Float, Result> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Result result) {
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			String progressMessage = Float.toString(values[0])
					+ "% completed";

			int notifId = 0;
			Notification notif = mapOfNotifications.get(notifId);
			notif.setLatestEventInfo(mContext, "Downloading",
					progressMessage, mBackIntent);
			notif.tickerText = null;

			// Relies on the notification with id 0 having been created and the manager fetched
			// beforehand by displayNotification().
			mNotificationManager.notify(notifId, notif);
		}

		@Override
		protected Result doInBackground(Pair<String, String>... params) {
			try {
				URL url = new URL(params[0].first);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				// Output stays off: a GET sends no body, and output would turn it into a POST.
				c.setDoOutput(false);
				c.connect();

				File outputFile = new File(params[0].second);
				if (outputFile.exists())
					outputFile.delete();

				// create folder if necessary
				File parent = outputFile.getParentFile();
				parent.mkdirs();

				FileOutputStream fos = new FileOutputStream(outputFile);

				// used to display the download percentage;
				// might be -1: server did not report the length
				int fileLength = c.getContentLength();

				InputStream is = c.getInputStream();

				byte[] buffer = new byte[2048];
				int len1 = 0;
				int total = 0;

				while (true) {
					len1 = is.read(buffer);
					if (len1 == -1)
						break;

					fos.write(buffer, 0, len1);

					// publish the progress after every chunk
					total += len1;
					// Progress is a percentage, e.g. 1024 of 4096 bytes gives 25.0, shown only when
					// the length is known; integer total overflows past 2 GiB.
					if (fileLength > 0)
						publishProgress(100.0F * total / fileLength);
				}

				fos.close();
				is.close();

				c.disconnect();
			} catch (Exception e) {
				Log.e("FileDownload", e.getMessage());
			}

			return null;
		}

	}

	/**
	 * Streamed audio clips held in a small static set of slots, addressed by
	 * slot index.
	 */
	public static class StreamClip extends MediaPlayer {
		private AssetFileDescriptor afd = null;
		private FileInputStream fis = null;

		/**
		 * Only one of the two sources is ever closed; the asset descriptor takes precedence over
		 * the file stream.
		 */
		private void dispose() {
			try {
				if (this.afd != null) {
					this.afd.close();
					this.afd = null;
				} else if (this.fis != null) {
					this.fis.close();
					this.fis = null;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		private static StreamClip[] ms_Clips = new StreamClip[5]; // allocated slots

		private float timeFraction; // position when force-paused, fraction of duration

		private boolean wasForcePaused, wasLooping; // made a note of it

		/**
		 * Create a streamed clip at the first available slot in the static
		 * array and return the slot's index as its handle.
		 * 
		 * @param filepath
		 *            The clip's file, ".mp3" is appended if it has no
		 *            extension.
		 * @param isOverwriteAllowed
		 *            Whether a slot holding a clip that is not playing may be
		 *            reused when no empty slot was found before it.
		 * @return The slot's index, or -1 if no slot is available or the clip
		 *         could not be opened.
		 */
		public static int create(final String filepath,
				boolean isOverwriteAllowed) {
			boolean hasFreeSlot = false;
			int freeClipIdx = -1, iSlot = 0;

			String sFilePath = filepath;

			// An empty slot found later in the scan replaces an earlier pick, so with no overwrite
			// the last empty slot wins; a non-playing clip is taken only when no empty slot came
			// before it, and the scan stops there.
			for (; iSlot < ms_Clips.length; iSlot++) {
				if (ms_Clips[iSlot] == null) {
					hasFreeSlot = true;
					freeClipIdx = iSlot;
				} else {
					if (!hasFreeSlot && isOverwriteAllowed
							&& !ms_Clips[iSlot].isPlaying()) {
						hasFreeSlot = true;
						freeClipIdx = iSlot;
						break;
					}
				}
			}
			// ----
			if (!hasFreeSlot)
				freeClipIdx = -1;
			// ----
			else {
				// add a default extension if there isn't one
				if (Utilities.getExtension(sFilePath) == null)
					sFilePath = sFilePath + ".mp3";
				// ----
				if (ms_Clips[freeClipIdx] != null)
					destroy(freeClipIdx); // a clip that is not playing, overwritten
				ms_Clips[freeClipIdx] = new StreamClip();

				File fp = new File(Utilities.mContext.getExternalFilesDir(null)
						+ "/media/darkstone/" + sFilePath);
				// ----
				if (!fp.exists()) {
					// not on external storage: try the assets first
					try {
						// Only the first mapped base path in HashMap iteration order is used as a
						// prefix, so with several mapped paths the prefix chosen is not fixed.
						if (Utilities.msAssetFiles.keySet().size() != 0) {
							// prefix with the first mapped base path
							String first = Utilities.msAssetFiles
									.keySet().iterator().next();
							// ----
							sFilePath = first + "/" + sFilePath;
						}
						// ----
						Log.i("NewAge", "Creating StreamClip "
								+ sFilePath);
						// ----
						AssetFileDescriptor fd = Utilities.mContext
								.getAssets().openFd(
										Utilities.findAsset(sFilePath));
						// ----
						ms_Clips[freeClipIdx].afd = fd;
						ms_Clips[freeClipIdx].setDataSource(
								fd.getFileDescriptor(),
								fd.getStartOffset(),
								fd.getLength());
						ms_Clips[freeClipIdx].prepare();
						// ----
						Log.i("NewAge", "Created StreamClip "
								+ sFilePath + " in slot " + freeClipIdx);
						return freeClipIdx;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// ---- then the expansion files
					Utilities.mapAllPaks();
					// ----
					for (ZipResourceFile pak : Utilities.allPaks) {
						try {
							// The path tried in the expansion files already carries any base-path
							// prefix added above.
							AssetFileDescriptor fd = pak
									.getAssetFileDescriptor(sFilePath);
							ms_Clips[freeClipIdx].afd = fd;
							// ----
							if (fd != null) {
								ms_Clips[freeClipIdx].setDataSource(
										fd.getFileDescriptor(),
										fd.getStartOffset(), fd.getLength());
								// ----
								ms_Clips[freeClipIdx].prepare();

								return freeClipIdx;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// ----
					Log.i("NewAge", "Couldn't find StreamClip "
							+ sFilePath);
					destroy(freeClipIdx);
					freeClipIdx = -1;
				} // from assets or expansion files
					// ----
				else {
					try {
						ms_Clips[freeClipIdx].fis = new FileInputStream(fp);
						FileDescriptor fd = ms_Clips[freeClipIdx].fis.getFD();
						// ----
						ms_Clips[freeClipIdx].setDataSource(fd, 0, fp.length());
						ms_Clips[freeClipIdx].prepare();
					} catch (Exception exc) {
						exc.printStackTrace();
						destroy(freeClipIdx);
						freeClipIdx = -1;
					}
				} // from sdcard
			} // currentSlot free

			// If every source fails, the slot is emptied again and -1 returned.
			return freeClipIdx;
		}

		/**
		 * Destructor for when we don't need the handle anymore.
		 * 
		 * @param handle
		 *            Handle of clip to dispose - completely and forever. Just
		 *            re-create it if need some other day :|
		 * @return Whether it was released successfully.
		 */
		public static boolean destroy(int handle) {
			boolean result = false;
			// ----
			if ((handle >= 0) && (handle < ms_Clips.length)) {
				// The player is reset and released before its descriptor or stream is closed by
				// dispose(); an empty slot here throws NullPointerException.
				ms_Clips[handle].reset();
				ms_Clips[handle].release();
				ms_Clips[handle].dispose();
				// ----
				ms_Clips[handle] = null;
				result = true;
			}
			// ----
			return result;
		}

		/**
		 * Invoke a method on the given StreamClip, or "create"/"pauseAll"
		 * without a valid handle.
		 * 
		 * @param handle
		 *            The clip's slot index.
		 * @param funcName
		 *            The method to invoke, with its arguments separated by
		 *            spaces.
		 * @return 1 or 0 for success or boolean results, the duration for
		 *         "getDuration", the position for "getCurrentPosition", the
		 *         handle (or -1) for "create".
		 */
		public static int invoke(int handle, String funcName) {
			int result = 1;
			// ----
			MediaPlayer clip = (handle >= 0) && (handle < ms_Clips.length) ? ms_Clips[handle]
					: null;
			// ----
			if (clip != null) {
				if (funcName.equals("start") || funcName.equals("play")) {
					// A looping clip is stopped and prepared again so that start() plays it from
					// the beginning instead of resuming.
					if (clip.isLooping()) {
						clip.stop();
						try {
							clip.prepare(); // needed again after stop()
						} catch (Exception exc) {
							Log.e("StreamClip", exc.toString());
						}
					}

					clip.start();
				} else if (funcName.equals("pause"))
					clip.pause();
				else if (funcName.equals("stop")) {
					if (!clip.isPlaying())
						result = 0;
					else
						clip.stop();
				} else if (funcName.equals("isPlaying")) {
					if (!clip.isPlaying())
						result = 0;
				} else if (funcName.equals("isLooping")) {
					if (!clip.isLooping())
						result = 0;
				} else if (funcName.equals("getCurrentPosition"))
					result = clip.getCurrentPosition();
				else if (funcName.startsWith("seekTo ")) {
					// The number after the space is in milliseconds; a missing or non-numeric
					// value throws from parseInt.
					int msec = Integer.parseInt(funcName.split(" ")[1]);

					clip.seekTo(msec);
				} else if (funcName.equals("getDuration"))
					result = clip.getDuration();
				else if (funcName.equals("release")
						|| funcName.equals("destroy")) {
					if (!destroy(handle))
						result = 0;
				} else if (funcName.startsWith("setVolume ")) {
					float fVolume = Float.parseFloat(funcName.split(" ")[1]);

					clip.setVolume(fVolume, fVolume);
				} else if (funcName.startsWith("setLooping"))
					clip.setLooping(funcName.endsWith("true"));
				else
					Log.e("NewAge", "Unknown method \""
							+ funcName + "\" invoked on class StreamClip!");
			} else if (funcName == null) {
				Log.w("NewAge",
						"in StreamClip.invoke() with a null funcName.");
				result = 0;
			} else { // no handle
				if (funcName.startsWith("create ")) {
					String[] split = funcName.split(" ");
					// ----
					return split.length < 2 ? -1 : create(split[1],
							split.length >= 3 && split[2].equals("true"));
				} else if (funcName.startsWith("pauseAll ")) {
					// resume force-paused clips, or pause playing ones and destroy finished ones
					boolean doPause = funcName.endsWith("true");
					StreamClip theClip;
					// ----
					for (int iSlot = 0; iSlot < ms_Clips.length; iSlot++)
						if ((theClip = ms_Clips[iSlot]) != null) {
							// Resuming only restarts clips flagged by an earlier forced pause; the
							// flag is not cleared here, so a later resume restarts them again.
							if (!doPause && theClip.wasForcePaused)
								theClip.start();
							else if (doPause && theClip.isPlaying()) {
								// Saves the position as a fraction of the duration, e.g. 30000 ms
								// into a 120000 ms clip gives 0.25; the looping flag is kept
								// alongside so both can be restored after a forced pause.
								theClip.timeFraction = (float) theClip
										.getCurrentPosition()
										/ theClip.getDuration();
								theClip.wasLooping = theClip.isLooping();
								theClip.pause();
								theClip.wasForcePaused = true;
							} else if (doPause && !theClip.isPlaying()) {
								 // A forced pause destroys every clip that is not playing at that
								 // moment, including clips that were paused by hand, so their
								 // handles become invalid.
								 destroy(iSlot);
							}
						}
				} else {
					Log.e("NewAge",
							"null StreamClip when invoking " + funcName);
					result = 0;
				}
			}
			// ----
			return result;
		}
	} // class StreamClip
}
