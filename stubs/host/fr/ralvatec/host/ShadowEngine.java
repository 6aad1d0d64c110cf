/*
 * Stand-in for the native engine (libAppTestEclipse on Ogre), which can't be had here: a
 * Robolectric shadow of MainActivity's native AE_* methods. It computes nothing of the game and
 * answers as an engine with no content; every call is logged under the tag "Engine" and kept in
 * calls, so a run shows what reached the engine.
 */
package fr.ralvatec.host;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import fr.ralvatec.newage.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replaces MainActivity's native AE_* methods under Robolectric: each one appends a line of its
 * name and some of its arguments, space-separated, to the shared calls list and logs that line. It
 * then returns a fixed answer instead of running engine code; AE_removeAlphaToRGB throws instead.
 * The static reached method lets a test check by prefix whether a matching call was recorded.
 */
@Implements(MainActivity.class)
public class ShadowEngine extends ShadowActivity {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void log(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg);
		calls.add(line.toString());
		Log.i("Engine", line.toString());
	}

	/** @return Whether a call starting with this text reached the engine. */
	public static boolean reached(String call) {
		synchronized (calls) {
			for (String line : calls)
				if (line.startsWith(call))
					return true;
		}
		return false;
	}

	@Implementation
	public boolean AE_init(int width, int height) { log("AE_init", width, height); return true; }

	@Implementation
	public boolean AE_render(int width, int height, boolean allowOnDemandRendering) { log("AE_render", width, height); return true; }

	@Implementation
	public void AE_cleanup() { log("AE_cleanup"); }

	@Implementation
	public boolean AE_inputEvent(int id, int action, float x, float y, MotionEvent event) { log("AE_inputEvent", id, action, x, y); return true; }

	@Implementation
	public boolean AE_keyEvent(int id, int action, int keyCode, KeyEvent event) { log("AE_keyEvent", id, action, keyCode); return false; }

	@Implementation
	public boolean AE_cheatsEnabled() { log("AE_cheatsEnabled"); return false; }

	@Implementation
	public void AE_onTogglePause(boolean pause) { log("AE_onTogglePause", pause); }

	@Implementation
	public void AE_executeVoidFunction(long callback, long param) { log("AE_executeVoidFunction", callback, param); }

	@Implementation
	public int AE_keyboardValidate(String text) { log("AE_keyboardValidate", text); return 0; }

	@Implementation
	public String AE_getLocalizedString(String id) { log("AE_getLocalizedString", id); return "*INVALID*"; }

	@Implementation
	public boolean AE_onBackPressed() { log("AE_onBackPressed"); return false; }

	@Implementation
	public int AE_purchaseResult(int hint, String message) { log("AE_purchaseResult", hint, message); return 0; }

	@Implementation
	public void AE_removeAlphaToRGB(byte[] bgra) { log("AE_removeAlphaToRGB"); throw new UnsatisfiedLinkError("no native converter"); }

	@Implementation
	public boolean AE_callGenericCB(String name, long param1, long param2) { log("AE_callGenericCB", name, param1, param2); return true; }

	@Implementation
	public static void AE_setAssertResult(long ptr, int result) { log("AE_setAssertResult", ptr, result); }

	@Implementation
	public static void AE_setActivityInstance(Object activity) { log("AE_setActivityInstance", activity != null); }

	@Implementation
	public static void AE_setExternalFilesDir(String path, Object assetManager) { log("AE_setExternalFilesDir", path); }

	@Implementation
	public static String AE_getBuildDateTime() { log("AE_getBuildDateTime"); return "engine stand-in"; }

	@Implementation
	public static void AE_addResourceLocation(String name, String group, String type) { log("AE_addResourceLocation", name, group, type); }

	@Implementation
	public static boolean AE_nativeOnReceive(String tag) { log("AE_nativeOnReceive", tag); return false; }
}
