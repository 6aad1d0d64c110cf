/*
 * Hosts the engine's drawing surface and drives the engine from the main thread. systemInit adds a
 * full-screen SurfaceView, and the first layout with a non-zero size calls init() once. After a
 * successful init, a self-reposting runnable calls render() while the activity is resumed;
 * onResume and onPause start and stop that runnable. Touch and key events go to the abstract input
 * handlers, each lifecycle step reaches AE_callGenericCB under its event name, and cleanup() runs
 * on destroy only if init() succeeded.
 */
package fr.ralvatec.common;

import android.app.Activity;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.ralvatec.newage.AlarmManagerBroadcastReceiver;

/**
 * The activity's frame around the engine: it adds the drawing surface, calls init() once the
 * surface has its size, then render() every frame while resumed, and forwards input and
 * lifecycle events.
 */
public abstract class ActivityBase extends Activity
{
	public enum EActivityEvent { EVENT_ON_CREATE, EVENT_ON_START, EVENT_ON_RESUME, EVENT_ON_PAUSE, EVENT_ON_STOP, EVENT_ON_DESTROY }

	/**
	 * About 60 frames a second at best, since the next post is made only after render returns, so
	 * render time adds to each interval.
	 */
	private static final long FRAME_MS = 16;

	protected Handler handler = null;
	protected int surfaceWidth = 0;
	protected int surfaceHeight = 0;
	protected String mInitFailedMessage = null;

	private SurfaceView mSurface = null;
	/**
	 * mInitCalled blocks a second init() on later layouts even if the first one failed;
	 * mInitialized records whether init succeeded.
	 */
	private boolean mInitCalled = false;
	private boolean mInitialized = false;
	private boolean mResumed = false;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			render(surfaceWidth, surfaceHeight, false);
			// Reposts itself after each render; onPause removes the pending post, which stops the
			// loop.
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public abstract boolean init();
	public abstract boolean render(int width, int height, boolean onDemand);
	public abstract void cleanup();
	public abstract boolean inputEvent(int action, float x, float y, MotionEvent ev);
	public abstract boolean keyEvent(int action, int unicodeChar, int keyCode, KeyEvent event);
	public abstract boolean AE_callGenericCB(String name, long param1, long param2);
	public abstract String getStoreName();

	/**
	 * Puts the drawing surface over the content; init() runs once it is laid out.
	 */
	protected boolean systemInit()
	{
		// Returns false and adds nothing if a surface was already added.
		if (mSurface != null)
			return false;
		mSurface = new SurfaceView(this);
		mSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				surfaceWidth = r - l;
				surfaceHeight = b - t;
				// Zero-size layouts are skipped so that init() sees real dimensions. Later layouts
				// only update surfaceWidth and surfaceHeight, which the next frame renders with.
				if (mInitCalled || surfaceWidth == 0 || surfaceHeight == 0)
					return;
				mInitCalled = true;
				mInitialized = init();
				if (!mInitialized) {
					// On failure the toast shows mInitFailedMessage, and the frame loop is never
					// started.
					Toast.makeText(ActivityBase.this, mInitFailedMessage, Toast.LENGTH_LONG).show();
					return;
				}
				// If the activity is paused at this point, onResume starts the loop later, since
				// mInitialized is now true.
				if (mResumed)
					handler.post(mFrame);
			}
		});
		addContentView(mSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	public void swap()
	{
		EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
	}

	public void hideSystemUI()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public void showSimpleNotification(int id, String msg, int delay)
	{
		// delay is in seconds; the alarm receives it in milliseconds, so 5 becomes 5000.
		AlarmManagerBroadcastReceiver.setSingleAlarm(this, id, msg, delay * 1000L);
	}

	public void cancelNotification(int id)
	{
		AlarmManagerBroadcastReceiver.cancelAlarm(this, id);
	}

	public boolean areWeInMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void onActivityEvent(EActivityEvent event)
	{
		AE_callGenericCB(event.name(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return inputEvent(ev.getAction(), ev.getX(), ev.getY(), ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Falls back to the platform's key handling when the engine doesn't consume the key.
		return keyEvent(event.getAction(), event.getUnicodeChar(), keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return keyEvent(event.getAction(), event.getUnicodeChar(), keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The handler exists before super.onCreate and before the ON_CREATE event is passed on.
		handler = new Handler(Looper.getMainLooper());
		super.onCreate(savedInstanceState);
		onActivityEvent(EActivityEvent.EVENT_ON_CREATE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		onActivityEvent(EActivityEvent.EVENT_ON_START);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mResumed = true;
		// Starts the loop only after a successful init; before that, the layout listener starts
		// it.
		if (mInitialized)
			handler.post(mFrame);
		onActivityEvent(EActivityEvent.EVENT_ON_RESUME);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mResumed = false;
		handler.removeCallbacks(mFrame);
		onActivityEvent(EActivityEvent.EVENT_ON_PAUSE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		onActivityEvent(EActivityEvent.EVENT_ON_STOP);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		onActivityEvent(EActivityEvent.EVENT_ON_DESTROY);
		// cleanup() is skipped when init() never ran or returned false.
		if (mInitialized)
			cleanup();
	}
}
