/*
 * Hosts a native game engine inside an Android activity and bridges it through JNI. A static block
 * loads the engine libraries, and the native methods carry frames, input, pausing, localisation,
 * purchases and asset queries into the engine. Startup runs in order. onCreate hands the activity
 * and the files directory to the engine, starts a background unpacking thread and opens the splash
 * screen. That thread sets deferredInit and forceDownload. onStart may launch the downloader,
 * onResume runs the deferred systemInit, and init() registers OBB archives and posts AE_init.
 * Touch state is kept in mapPointers, which input handling and preRender share under a lock.
 */
package fr.ralvatec.newage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.ralvatec.basegame.R;
import fr.ralvatec.common.ActivityBase;
import fr.ralvatec.common.ActivityWithPurchases;
import fr.ralvatec.common.AseWrap;
import fr.ralvatec.common.Utilities;
import fr.ralvatec.downloader.AtfDownloaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several fields are static, so their values outlive one instance of the activity within the
 * process: the lifecycle log counter, the once-only init flag and deferredInit.
 */
public class MainActivity extends ActivityWithPurchases
{
	//Load the libraries the engine uses, and our main wrapper library (AppTestEclipse)
	static
	{
		// Dependencies are loaded before the libraries that link against them, and the wrapper
		// library that implements the native methods below comes last.
		try
		{
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("freetype");
			System.loadLibrary("freeimage");
			System.loadLibrary("ogre");
			System.loadLibrary("rendersystem_gles2");
			System.loadLibrary("RTShaderSystem");
			System.loadLibrary("openal");
			System.loadLibrary("AppTestEclipse");
		}
		catch(Exception e)
		{
			Log.e("NewAge", e.getMessage()); // This must not happen :-p
		}
	}

	/**
	 * Each of these calls crosses JNI into the wrapper library loaded above, so none of them may
	 * run before the static block has finished.
	 */
	public native boolean AE_init(int width, int height);
	public native boolean AE_render(int width, int height, boolean allowOnDemandRendering);
	public native void AE_cleanup();
	public native void AE_testAssert();
	/**
	 * Action codes come from actionToInt (1 down, 2 up, 3 dragged, 0 other), and x, y come already
	 * normalised to the surface. The call with id -1 and action 0 is used in this class to reset
	 * every touch at once.
	 */
	public native boolean AE_inputEvent(int id, int action, float x, float y, MotionEvent event);
    public native boolean AE_keyEvent(int id, int action, int keyCode, KeyEvent event); // ACTION_UP / ACTION_DOWN / ACTION_MULTIPLE
    public native void AE_nativeOnTouch(int id, int action, float x, float y);
    public native boolean AE_cheatsEnabled();
    public native void AE_onTogglePause(boolean pause);
    public native void AE_executeVoidFunction(long lCallback,long lParam);
    public native int AE_keyboardValidate(String text);
    public native String AE_getLocalizedString(String id);
    public native boolean AE_onBackPressed();
    public native int AE_purchaseResult(int	purchaseResultHint,String purchaseResultMsg);
    public native int AE_fakePurchase(String itemID,boolean sub);
    public native void AE_removeAlphaToRGB(byte[] bgra);
    public native int AE_getAssetSize(Object assets,String sFileName);
    public native boolean AE_initThreaded(int width,int height);
    /**
     * This overrides a method declared by the base activity, so base-class code can route a named
     * callback with two numeric arguments straight to the engine.
     */
    @Override public native boolean AE_callGenericCB(String sName, long lParam1, long lParam2);
    
	public static native void AE_setAssertResult(long lPtr, int result);
	public static native void AE_setActivityInstance(Object activity);
	public static native void AE_setExternalFilesDir(String path,Object assetManager);
	public static native String AE_getTitle();
	public static native String AE_getBuildDateTime();
	public static native void AE_addResourceLocation(String sName,String sGroup,String sType);
	public static native boolean  AE_nativeOnReceive(String sTag);
	public static native void AE_leakLocalInstances(Class<?> Class, int oldCount);
	public static native String AE_getFileFullPath(String sName);
    
    
    /**
     * Shared by every lifecycle method as a running sequence number for its debug log line.
     */
    static private int counter=0;
    /**
     * Because the flag is static, init() proceeds only once per process, even if the activity is
     * created again.
     */
    static private boolean isInitialized = false;
    
	static boolean touchLog = false; 
    int dbgFrameCounter = 0;
    /**
     * Set from AE_init's result on the handler's thread; render() draws nothing while it stays
     * false.
     */
    private boolean isGameInitialized = false;
    private TextView mTextViewLoading = null;
    /**
     * Maps a pointer id to its last action and normalised position. Code synchronizes on the map
     * itself, because preRender may read it from the rendering side while inputEvent writes it.
     */
    Map<Integer, Pointer> mapPointers = new HashMap<Integer, Pointer>();
    /**
     * While true, systemInit() refuses to run. onCreate, the unpacking thread, onResume and
     * onActivityResult each set it.
     */
    public static boolean deferredInit = true;
	private BroadcastReceiver messageReceiver;
    boolean changedMapPointers = false;
    /**
     * When true, inputEvent only records touches, and preRender replays them to the engine. When
     * false, inputEvent pushes each touch immediately.
     */
    boolean threadSafeTouches = false;
    /**
     * When set, this listener receives every MotionEvent, and the engine sees no touches from
     * inputEvent.
     */
    public View.OnTouchListener touchListener = null;
    
    
    @Override
    public void onBackPressed() {
        // If the engine returns true, it has consumed the back press. Otherwise a three-way dialog
        // asks whether to quit, go home or cancel.
        if(!AE_onBackPressed()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);    
	        // getLocString falls back to the literal text when the engine has no translation for
	        // the resource id.
	        builder.setMessage(getLocString(getString(R.string.loc_quit_ask), "«Quit?»"))
	            .setPositiveButton(getLocString(getString(R.string.loc_quit_yes), "«Yes»"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
                        // The quit path runs in a fixed order: the stop event, release of the
                        // store helper, clearing the engine's activity pointer, and only then
                        // process exit.
                        MainActivity.this.onActivityEvent(ActivityBase.EActivityEvent.EVENT_ON_STOP);
                        preCleanup();
                        AE_setActivityInstance(null);
                        System.exit(0);
                    }
	            }).setNegativeButton(getLocString(getString(R.string.loc_quit_no), "Home"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    // Home only sends the task to the background, so the process and game
	                    // state stay alive.
	                    MainActivity.this.moveTaskToBack(true);
	                }
	            }).setNeutralButton(getLocString(getString(R.string.loc_quit_cancel), "«Cancel»"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                } 
	            });
	        AlertDialog alert = builder.create();
	        alert.show();
        }
    }
	/**
	 * Replays the full touch state only when something changed and touches are thread-safe.
	 * Example with fingers 0 and 1 moving: the engine receives (-1,0,0,0), then (0,3,x0,y0) and
	 * (1,3,x1,y1).
	 */
	public void preRender()
    {
        if(changedMapPointers && threadSafeTouches)
        {
            int savedPointerId = 0;
        	synchronized (mapPointers) {
                // Reset all touches, then push every active one again
                savedPointerId = -1;
                AE_inputEvent(savedPointerId,0,0,0,null);
        		for(Integer i : mapPointers.keySet())
        		{
        			savedPointerId = i;
        			Pointer p = mapPointers.get(i);
        			AE_inputEvent(savedPointerId, p.mAction, p.mCoords.x, p.mCoords.y, null);
        		}
        	}
            changedMapPointers = false;
        }
    }

    public void postRender() {}

    /**
     * Ordered as post, swap, then pre, so the replayed touches are ready before the next frame
     * starts.
     */
    public void onJustRendered()
    {
        postRender();
        swap(); // perform eglSwapBuffers
        preRender();
    }

	/**
	 * Returns false and skips the pre and post hooks until the posted AE_init has succeeded. After
	 * that it wraps one engine frame between preRender and postRender and counts it.
	 */
	@Override
    public boolean render(int width,int height,boolean ondemand)
    {
		boolean ret = false;
		if(isGameInitialized)
		{
			preRender();
			ret = AE_render(width,height,ondemand);
			dbgFrameCounter++;
            postRender();
		}
		return ret;
    }
	
    /**
     * Nulls each reference after releasing it, so a second call, from quitting and then from
     * cleanup, does nothing.
     */
    public void preCleanup() {
        if(mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
        
        if(mStoreRetryThread != null) {
            mStoreRetryThread.interrupt();
            mStoreRetryThread = null;
        }
    }

	/**
	 * Store resources are released before the engine is torn down.
	 */
	@Override
	public void cleanup() {
		Utilities.Debug.logMethod(this, counter++);
        preCleanup();
		AE_cleanup();
	}
	
	
	/**
	 * Keeps only the newest main and newest patch archive for this package, deletes every other
	 * .obb file in the folder, and registers the survivors as zip resource locations.
	 */
	private void addOBBsAsResourceLocations() {
    	List<String> obbFiles=new ArrayList<String>();
    	
        FilenameFilter obbFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".obb");
            }
        };
        File obbFolder = Utilities.getOurObbFolder();
        String[] obbs = obbFolder.list(obbFilter);
    	if(obbs != null)
    	{
			obbFiles.addAll( Arrays.asList( obbs ));
			int[] obbVersions = new int[] {-1,-1};
			String[] keptOBBs = new String[] {null,null};
			String packageFilter = getPackageName();
			// For package p this matches names such as "main.12.p.obb" or "patch.3.p.obb". Group 1
			// is the type and group 2 the version.
			String rx = "(main|patch)\\.([0-9]+)\\." + packageFilter + "\\.obb";
			
			for(String obbFile : obbFiles)
			{
				if (obbFile.matches(rx))
				{
	    			//Obtain the type ("main" 0 or "patch" 1), then store the version
	    			
	    			String[] typeAndVersion = obbFile.replaceFirst(rx, "$1 $2").split(" ");
	    			Log.d("OBB", TextUtils.join(".", typeAndVersion));
					// The pattern allows only main or patch, so anything that is not main goes
					// into slot 1.
					int i = (typeAndVersion[0].equals("main")) ? 0 : 1;
					int version = Integer.parseInt(typeAndVersion[1]);
	    			// Example: with main.3 and main.5 present, the slot goes from -1 to 3 to 5,
	    			// and main.5 is kept.
	    			if (obbVersions[i] < version)
	    			{
	    				obbVersions[i] = version;
	    				keptOBBs[i] = obbFile;
	    			}
				}
			}

			// Remove all OBBs except the latest main and patch
			for(String obbFile : obbFiles)
			{
				// Files ending in .obb that never matched the pattern are never kept, so they are
				// deleted too. An empty slot holds null, and equals(null) is false.
				if (!(obbFile.equals(keptOBBs[0]) || obbFile.equals(keptOBBs[1])))
				{
					File f = new File(obbFolder+"/"+obbFile);
					long len = f.length();
					boolean did = f.delete();
					Log.i("OBB","Deleting "+obbFile + " of "+ len + " bytes in "+obbFolder + " (success="+did+")");
				}
			}
			
	        // Add remaining OBBs as resource locations    
			for(String obbFile : obbFiles)
			{
	            String filePath = obbFolder.getAbsolutePath() + "/" +obbFile;
	            // The loop walks the original list, which still names the files just deleted, so
	            // this existence check is what filters them out.
	            if (!(new File(filePath).exists()))
	            	Log.wtf("OBB",filePath + " doesn't exist anymore.");	
	            else
	            	addResourceLocation(filePath, "Zip", "General");	
			}
    	}	
    }
  
    /**
     * Runs its body once per process and returns true once the engine start is posted. It returns
     * false, with mInitFailedMessage set, when no OBB is found anywhere and no asset OBB was
     * found.
     */
    @Override
    public boolean init()
    {
        boolean success = false;
        if(isInitialized) {
            Log.wtf("Debug!","init() called more than once");
        }
        else {
            isInitialized = true;
        	// Mapping all paks can take a while, so do it in a thread
        	new Thread()
            {
        		@Override
                public void run()
                {
        			if(!Utilities.isDebuggable()) {
        				Utilities.mapAllPaks();
        			}        			
                }
            }.start();
        	addOBBsAsResourceLocations();
        	
        	// The instance initializer of the anonymous subclass styles the splash image. The
        	// image stays on screen until the posted AE_init finishes.
        	final ImageView imageView	= new ImageView( this ) {
        		{
        			this.setBackgroundColor(Color.WHITE);
        			this.setImageResource( R.drawable.splash_android_1_1280x800 );
        			this.setScaleType( ImageView.ScaleType.FIT_XY );
        		}
        	};

        	this.addContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        	
            mTextViewLoading = new TextView(this) {
                {
                    this.setTextColor(0xFF1F003F);
                    this.setTextSize(16f);
                    // The engine's build date is shown only in debuggable builds; release builds
                    // show an empty label.
                    this.setText(Utilities.isDebuggable() ? AE_getBuildDateTime() : "");  
                }
            };

            this.addContentView(mTextViewLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        	
    		File dir = new File(Utilities.getOurObbFolder().getAbsolutePath());
    		if(!dir.exists())
    		{
    			dir.mkdirs();
    			if(Utilities.isDebuggable())
    			    Toast.makeText(this, "Created OBB folder", Toast.LENGTH_LONG).show();
    		}
    		
    		
    		// The same naming rule as in addOBBsAsResourceLocations, used here only to decide
    		// whether any usable archive exists.
    		String rx = "(main|patch)\\.([0-9]+)\\." + getPackageName() + "\\.obb";
    	    FilenameFilter obbFilter = new FilenameFilter() {
    	        public boolean accept(File dir, String filename) {
    	            return filename.matches(rx);
    	        }
    	    };
    	    
    	    File[] obbs = dir.listFiles(obbFilter);
    	    // The public Download folder is a fallback for developer archives, consulted only when
    	    // the game's own folder has no match.
    	    File[] moreOBBs = (new File(Environment.getExternalStorageDirectory().getPath() + "/Download")).listFiles(obbFilter);
    	    
    	    
    	    
    	    // Three cases follow. If the own folder has a match, init continues, since those files
    	    // were already registered. If only Download has matches, those are registered. If
    	    // neither has one, init fails unless an asset OBB was found.
    	    if(obbs == null || obbs.length==0) {
    	    	if(moreOBBs != null && moreOBBs.length!=0) {
    	    		Toast.makeText(this, "Mapping developer OBB files from /sdcard/Download", Toast.LENGTH_LONG).show();
    	    		for(File obbFile: moreOBBs) {
    		    		addResourceLocation(obbFile.getAbsolutePath(), "Zip", "General");    	    			
    	    		}
    	    	}
    	    	else {
    	    		if(!Utilities.mFoundAssetOBB) {
    	    		    Toast.makeText(this, "Retry or reinstall", Toast.LENGTH_LONG).show();
                        mInitFailedMessage = "No OBB file(s) found, can't load game.";
        	    		// isInitialized is already true at this point, so a later call to init()
        	    		// only logs.
        	    		return false;
    	    		}
    	    	}
    	    }	
        	
        	// Posted so the engine starts after the current message, with the surface size current
        	// at that time. The splash views are then removed, and the label reference is cleared
        	// so notifyProgress returns early.
        	handler.post( new Runnable(){
        		@Override
        		public void run() {
        			isGameInitialized = AE_init(surfaceWidth,surfaceHeight);
        			removeView(imageView);
        			removeView(mTextViewLoading);
					mTextViewLoading = null;
        		}
        	});
        	success = true;
        }
        
        return success;
    }

	
	public void pointerEvent(int id, int action, float x, float y) {
		Log.i("Pointer", String.format("ev: id=%d act=%d x=%f y=%f", id, action, x, y));
	}
	
	/**
	 * Converts a masked MotionEvent action to the engine's code: down 1, up 2, move 3. Every other
	 * action, including cancel, becomes 0.
	 */
	private int actionToInt(int action) {
		int act = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN :
		case MotionEvent.ACTION_POINTER_DOWN :
			act = 1;
			break;
		case MotionEvent.ACTION_UP :
		case MotionEvent.ACTION_POINTER_UP :
			act = 2;
			break;
		case MotionEvent.ACTION_MOVE :
			act = 3; // dragged
			break;
		default:
			break;
		}
		return act;
	}
	
	/**
	 * Divides by the surface size, so a point at x=640 on a 1280-wide surface becomes 0.5.
	 * statusBarHeight is 0, so y is only scaled; the fetched display metrics do not enter the
	 * result.
	 */
	Pair<Float, Float> normalizedXY(float x, float y) {
    	DisplayMetrics dm = getResources().getDisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int statusBarHeight = 0;
		Pair<Float, Float> xy = new Pair<Float, Float>(x/surfaceWidth, (y-statusBarHeight)/surfaceHeight);
		return xy;
    }
	
	
	/**
	 * Updates mapPointers from the event and, unless touches are thread-safe, pushes it to the
	 * engine at once. Debug gestures, closing the edit box and hiding the system UI follow. It
	 * always returns true.
	 */
	@Override
	public boolean inputEvent(int action, float x, float y, MotionEvent ev) //action = motionevent action ; x,y = touch coordinates
	{
        if(touchListener!=null) {
        	touchListener.onTouch(null, ev);
        }
		else {
			int inputEventAction = actionToInt( ev.getActionMasked() );

            // The pointer index lives in the action's index bits. For plain down, up, move and
            // cancel those bits are zero, so index 0 is used.
            int index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int savedPointerId = ev.getPointerId(index);
            if(ev.getAction() != action) {
            	Log.i("MTouch", "Action Mismatch?");
            }

            // Read x, y from index
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            ev.getPointerCoords(index, coords);
            Pair<Float, Float> xy = normalizedXY(coords.x, coords.y); // Normalize x, y within the screen bounds
            
            // Cleared before the switch; each handled action sets it again. An unhandled action
            // leaves it false, so preRender will not replay.
            changedMapPointers = false;
            
            synchronized (mapPointers) {
	            int maskedAction=ev.getActionMasked();
	            switch(maskedAction) {
	            	case MotionEvent.ACTION_MOVE: {
	            		// A move event carries every active pointer, so all of them are refreshed,
	            		// not only the one at the action index.
	            		for(int i=0;i < ev.getPointerCount();i++) {
	            			int  id = ev.getPointerId(i);
	            			xy = normalizedXY(ev.getX(i), ev.getY(i)); // Normalize x, y within the screen bounds
	            			Pointer ptr = new Pointer(inputEventAction, xy.first, xy.second);		            			
	            			mapPointers.put(id, ptr);
	            			if(!threadSafeTouches)
		            			AE_inputEvent(id, inputEventAction, xy.first, xy.second, null);
	            		}
	            		changedMapPointers = true;
	            	}
	    			break;
	            	case MotionEvent.ACTION_POINTER_UP:
    				case MotionEvent.ACTION_UP : {
    					// Up removes only the lifted pointer; the others keep their last state.
    					mapPointers.remove(savedPointerId);
    					changedMapPointers = true;
    				}
    				break;
    				case MotionEvent.ACTION_DOWN:
    				case MotionEvent.ACTION_POINTER_DOWN : {
    					Pointer ptr = new Pointer(inputEventAction, xy.first, xy.second);
    					mapPointers.put(savedPointerId, ptr);
    					changedMapPointers = true;
    				}
    				break;
    				case MotionEvent.ACTION_CANCEL:
    				{
    					Log.i("MTouch","in case MotionEvent.ACTION_CANCEL");
    	            	if(!threadSafeTouches)
    		            	AE_inputEvent(-1,0,0,0,null);
    	            	// Cancel drops every tracked pointer, after the engine is told to reset
    	            	// when touches are pushed directly.
    	            	mapPointers.clear();
	    				changedMapPointers = true;
    				}
    				break;
	            }
	            // ACTION_CANCEL equals 3, the code actionToInt gives moves, so moves are not
	            // pushed again here; they were pushed per pointer above. A cancel maps to 0 and
	            // still passes this test.
	            if(!threadSafeTouches && inputEventAction!=MotionEvent.ACTION_CANCEL)
	            	AE_inputEvent(savedPointerId, inputEventAction, xy.first, xy.second, (touchLog)?null:ev); // Push now into ogre so the app is responsive on this event.
            }
			
            // Debug gestures: multi-finger releases trigger test notifications
            if ((ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) && ev.getPointerCount() >= 3) {
                // In debuggable builds, with three or more pointers, lifting the second finger
                // schedules a notification whose delay is (count-2)*5. For example, 4 pointers
                // give 10. Lifting the third finger cancels it.
                if (ev.getActionIndex() == 1) {
                    if(Utilities.isDebuggable()) { 
                        int numTexts = ev.getPointerCount() - 2;
                        int delay = numTexts * 5;
                        showSimpleNotification(-1, "You are hereby notified.", delay);
                    }
                }
                else if (ev.getActionIndex() == 2) {
                    if(Utilities.isDebuggable()) { 
                        cancelNotification(-1);
                    }
                }
            }
            // In debuggable builds, lifting any finger while ten or more are down opens the back
            // dialog.
            if ((ev.getPointerCount() >= 10) && (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {
                if(Utilities.isDebuggable()) { 
                    onBackPressed();
                }
            }
            
            // A touch outside validates and hides the edit box
            if ((editBox != null && editBox.getVisibility() == View.VISIBLE) && 
                    (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN 
                            || ev.getActionMasked() == MotionEvent.ACTION_DOWN)) {
                    // A new touch while the edit box is visible hides the keyboard, sends the
                    // typed text to the engine and hides the box.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
                    AE_keyboardValidate(editBox.getText().toString());
                    editBox.setVisibility(View.INVISIBLE);
            }
            
			// Called after every handled touch, so system bars that reappeared are hidden again.
			hideSystemUI();
		}
		return true;
	}

	/**
	 * Finds the view among its parent's children by identity and removes it. It returns false for
	 * null, for a detached view, or when the view is not found.
	 */
	public static boolean removeView(View removeMe) {
		boolean res = false;
		if(removeMe != null) {
			ViewGroup rootView = (ViewGroup) removeMe.getParent();
			if(rootView != null) {
			    int numChilds = rootView.getChildCount();
			    for(int i=0; i<numChilds; i++) {
			    	View v = rootView.getChildAt(i);
			    	if(v==removeMe) {
			    		rootView.removeViewAt(i);
			    		res = true;
			    		break;
			    	}
			    }			
			}
		}
		return res;
	}

	/**
	 * At most one edit box exists; keyboardInput replaces it on each call.
	 */
	EditText editBox = null;
    /**
     * Creates a fresh edit box limited to 8 characters. It returns 0 only when initText is
     * non-null and the keyboard was requested. With null text, the box is added but gets no focus
     * or keyboard, and 1 is returned.
     */
    public int keyboardInput(String initText, int position, int keyboardType) {
    	int res = 1;
    	
    	// Make sure only one EditText box is visible
    	removeView(editBox);
    	
    	editBox = new EditText(this) {
    		{
    			this.setTextSize(48f);
    			this.setGravity(Gravity.CENTER);
    			this.setSingleLine();
    			this.setBackgroundColor(0xFFC0C0C0);
    			this.setTextColor(0xFF000000);
    			this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
    		}
    	};

		// Type 1 opens a phone-style numeric pad. Any other value gives text with capitalised
		// words.
		if(keyboardType == 1) // 1-digit
			editBox.setInputType(android.text.InputType.TYPE_CLASS_PHONE | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			editBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    	
    	this.addContentView(editBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	// The watcher only logs; text reaches the engine through enter, or through a tap outside
    	// in inputEvent.
    	editBox.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable s) {
    			Log.d("dbg", "afterTextChanged -> \"" + s.toString() + "\"");
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    			Log.d("dbg", "beforeTextChanged -> \"" + s.toString() + "\"");
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			Log.d("dbg", "onTextChanged -> \"" + s.toString() + "\"");
    		}
    	});
    	editBox.setOnKeyListener(new View.OnKeyListener() {
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			Log.i("dbg keyCode =",String.valueOf(keyCode));
    			// Only the key-up of Enter validates, so the text is sent once per press.
    			// Returning false lets the view handle the key as well.
    			if(event.getAction() == KeyEvent.ACTION_UP )
    			{
    				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        AE_keyboardValidate(editBox.getText().toString()); 
                        editBox.setVisibility(View.INVISIBLE);
                    }
    			}
    			return false;
    		}
    	});

    	if(initText != null) {
    		editBox.setText(initText);
    		// The whole initial text is selected, so the first keystroke replaces it.
    		editBox.setSelection(0, editBox.getText().length());
    		editBox.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editBox, InputMethodManager.SHOW_FORCED);
            res = 0;
    	}
    	
		return res;
    }

    /**
     * Every callback here is empty except onPress, which logs the key code.
     */
    KeyboardView.OnKeyboardActionListener keyboardListener = new KeyboardView.OnKeyboardActionListener() {
    	
    	@Override
    	public void swipeUp() {
    	}
    	
    	@Override
    	public void swipeRight() {
    	}
    	
    	@Override
    	public void swipeLeft() {
    	}
    	
    	@Override
    	public void swipeDown() {
    	}
    	
    	@Override
    	public void onText(CharSequence text) {
    	}
    	
    	@Override
    	public void onRelease(int primaryCode) {
    	}
    	
    	@Override
    	public void onPress(int primaryCode) {
    		Log.i("mkay",Integer.toString(primaryCode));
    	}
    	
    	@Override
    	public void onKey(int primaryCode, int[] keyCodes) {
    	}
    };    
    
    
    /**
     * toggleSoftInput flips the keyboard's state, so a second call would hide it again; the window
     * mode asks for it to stay visible.
     */
    void showSoftKeyboardAlone() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);  
    }
    
    @Override
	public boolean keyEvent(int action, int unicodeChar, int keyCode,
			KeyEvent event) {
		return AE_keyEvent(action, unicodeChar, keyCode, event);
	}    

	public void addResourceLocation(String sName,String sGroup,String sType) {
    	AE_addResourceLocation(sName, sGroup, sType);
    }
    
    /**
     * While deferredInit is true, base initialisation is skipped and false is returned. onResume
     * later clears the flag and calls this method again.
     */
    @Override
	protected boolean systemInit()
    {
        return (deferredInit) ? false : super.systemInit();
    }
    
    /**
     * The order matters. The engine gets the activity and the external files path before the
     * unpacking thread starts, and the splash screen opens with request code 0. A receiver for
     * "cheat" broadcasts is registered last and unregistered in onDestroy.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		Utilities.Debug.logMethod(this, counter++);
		setContentView(R.layout.activity_main);
        String title = getString(R.string.app_name);
        TextView v=(TextView) findViewById(R.id.text1);
        v.setText(title);
        setTitle(title);
		
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        // These flags let the game window show over the lock screen and turn the screen on.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        Utilities.mContext = this;
        Utilities.checkStorage(); 
        AseWrap.setActivityInstance(this);
        AE_setActivityInstance(this);
        
        // Set the external path to the game
        String path = getExternalFilesDir(null).getPath();
        // Only the files path is passed here; the asset manager argument is null.
        AE_setExternalFilesDir(path,null);
        
        // Cleared for now; the unpacking thread later sets it to whether a main pak exists.
        deferredInit = false; // Bypassing
        // Start unpacking assets to extra system
        startUnpacking();
        Intent i = new Intent(this, SplashActivity.class) {
        	{
        		putExtra("atf.Activity", getClass().getName());
        		addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	}
        };
        startActivityForResult(i, 0);
        
		// Listen for cheat code broadcasts
		IntentFilter cheatFilter = new IntentFilter("cheat");
		// For any broadcast with action "cheat", the "code" extra is shown as a toast and handed
		// to the engine, and an engine refusal is logged.
		messageReceiver = new BroadcastReceiver () {
			@Override
			public void onReceive(Context context, Intent intent) {
				String code = intent.getStringExtra("code");
			    Toast.makeText(MainActivity.this, code, Toast.LENGTH_LONG).show();
				if(!MainActivity.AE_nativeOnReceive(code))
				    Log.e("DS12","Unintelligible!");
			}	
		};
		registerReceiver(messageReceiver, cheatFilter);	        
    }
    
    void unpackingProgress(int percent) {
    }
    
    private boolean forceDownload = false;
    
    /**
     * On a background thread, this clears and re-extracts assets, converts packed images, then
     * checks for a main OBB at the current version code or at version 0. It sets forceDownload and
     * deferredInit from that result and finally closes the splash screen.
     */
    void startUnpacking() {
        new Thread() {
            public void run() {
                // A constant false, so only the media subfolder is wiped before extraction.
                final boolean deleteAllFiles = false;
                if(deleteAllFiles) {
                    Utilities.deleteDirectory(getExternalFilesDir(null).getPath(), true);
                }
                else {
                    Utilities.deleteDirectory(getExternalFilesDir(null).getPath() + "/media", true);
                }
                Utilities.extractAssets("", false, true);
                Utilities.extractAssets("media", true, false);
                // Extract JPEG-packed maps to TGA/PNG
                boolean thereAre = false;
                try {
                    String[] files = getAssets().list("tga.jpg");
                    // With |=, one successful extraction is enough to register the folder in the
                    // finally block, even if a later file throws.
                    for (String f : files)
                        thereAre |= extractAssetJPEG("tga.jpg" + "/" + f, true);
                }
                catch (Exception e) {
                    // Missing or unreadable assets are skipped
                } finally {
                    // Add the location if any were extracted
                    if (thereAre) addResourceLocation("tga.jpg", "FileSystem", "General");
                }

                String mainPakPrefix = Utilities.getOurObbFolder() + "/main";
                String mainPakName = mainPakPrefix + Utilities.getObbNameSuffix(Utilities.getVersionCode());
                boolean mainPakExists = new File(mainPakName).exists();
                Log.d("NewAge","Main OBB " + (mainPakExists ? "exists" : "doesn't exist"));
                
                String fakePakName = mainPakPrefix + Utilities.getObbNameSuffix(0);
                boolean fakePakExists = new File(fakePakName).exists();
                Log.d("NewAge","Fake version 0 debug OBB " + (fakePakExists ? "exists" : "doesn't exist"));
                                
                boolean somePakExists = mainPakExists || fakePakExists;
                // A download is forced only when neither pak exists and no asset OBB was found.
                // onStart and onActivityResult read this flag.
                forceDownload = !somePakExists && !Utilities.mFoundAssetOBB;

                // If a pak exists, onResume will run the deferred systemInit.
                deferredInit = somePakExists;
                
                // Don't wait for onDestroy()
                SplashActivity.finishPlease(); 
            }
        }.start(); 
    }

	/**
	 * When a download is forced, the downloader starts with "RestartMe" set, and the flag is
	 * cleared so it launches only once.
	 */
	@Override
    public void onStart()
    {
		Utilities.Debug.logMethod(this, counter++);
		if(forceDownload) {
            Intent i = new Intent(this, AtfDownloaderActivity.class) {
                {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    putExtra("atf.Activity", getClass().getName());
                    putExtra("RestartMe", "yes");
                }
            };
		    startActivityForResult(i, 0);
		    forceDownload=false;
		}
        super.onStart();
    }
    
	@Override
    public void onPause()
    {
		Utilities.Debug.logMethod(this, counter++);
		super.onPause();
		// Streaming audio is paused through a command string addressed to id -1, and the engine is
		// paused right after.
		Utilities.StreamClip.invoke(-1, "pauseAll" + " " + true);
		AE_onTogglePause(true);
    }
    
	@Override
	public void onResume()
	{
        Utilities.Debug.logMethod(this, counter++);
	    super.onResume();
		Utilities.StreamClip.invoke(-1, "pauseAll" + " " + false);
	    AE_onTogglePause(false);
	    // The flag is cleared both here and inside the runnable, so a second onResume before the
	    // runnable runs does not post it again.
	    if(deferredInit) {
	    	handler.post( new Runnable(){ public void run() { // Execute after current events have been processed
	        	MainActivity.deferredInit=false;
	        	MainActivity.this.systemInit();
	    	}});
	    	deferredInit=false;
	    }
		hideSystemUI();
	}
	
	@Override
	public void onStop()
	{
        Utilities.Debug.logMethod(this, counter++);
		super.onStop();
	}	
	
	
	
	@Override
    public void onDestroy()
    {
		Utilities.Debug.logMethod(this, counter++);
        super.onDestroy();
        if (messageReceiver != null) {
        	unregisterReceiver(messageReceiver);
        }
    }
    
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	}	

    /**
     * Three cases are handled. A "ResumeGame" extra exits when resultCode is 1 and otherwise
     * defers init. A "ResumeInit" extra defers init unless a download is forced. Any other result
     * is treated as a purchase: RESPONSE_CODE is recorded (-1 if absent), and the result goes to
     * the billing helper, then to the base class if the helper does not take it.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        Log.d("DS12","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(data != null && data.getStringExtra("ResumeGame") != null) {
            if(resultCode == 1) System.exit(0);
            deferredInit = true;
        } else
            if(data != null && data.getStringExtra("ResumeInit") != null) {
             deferredInit = !forceDownload;
        }
        else {
    		msPurchaseResultHint = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", -1); // -1=Unknown
    		if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
    			super.onActivityResult(requestCode, resultCode, data);
    	    }
    		else Log.d("DS12","onActivityResult handled by IABUtil.");    	
        }
    }    
    
    @Override
    public boolean cheatsEnabled() {
    	return AE_cheatsEnabled();
    }
    
    @Override
    public int purchaseResult(int eResult, String itemIdVerify) {
        return AE_purchaseResult(eResult, itemIdVerify);
    }
  
    @Override
    public int requestStoreItemPurchase(String itemId,boolean isConsumable) {
        // Multi-touch purchases use the test item when cheats or debugging are on
        String iabItem = (cheatsEnabled() || Utilities.isDebuggable()) && (mapPointers.size() > 1) ? "android.test.purchased" : itemId;
        return super.requestStoreItemPurchase(iabItem,isConsumable);
    }
// Utilities
    
    public long getUniqueDeviceId()
	{
	    String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
	    // The id string's hashCode is widened to long, so the value stays within int range.
	    return androidId.hashCode();
	}
	
    /**
     * Returns false when the intent cannot be started, for example when no app handles the URI.
     */
    public boolean openUri(String sUri)
    {
    	boolean ok = false;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
            startActivity(browserIntent);
            ok = true;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        return ok;
    }
    
	/**
	 * The engine returns "*INVALID*" or an empty string for an unknown id; either one yields def.
	 */
	public String getLocString(String id, String def) {
		String s = AE_getLocalizedString(id);
		if(s.equals("*INVALID*") ||s.equals(""))
			s=def;
		return s;
	}
	
	/**
	 * Does nothing beyond its null check, which returns once the loading label has been removed.
	 */
	public void notifyProgress(int percent, String eventString) {
		if(mTextViewLoading == null)
			return;
	}
	
	/**
	 * Shows the assert text with three answers: 0 crash, 1 continue, 2 nevermind. show() returns
	 * without waiting, so res is normally 2 at once, and the chosen answer reaches the engine
	 * later through AE_setAssertResult with the saved pointer.
	 */
	public int showAssertDialog(long lPtr, String sRes) {
        int res = 1;
        // A dialog is already open, so this new assert is answered with continue (1) straight
        // away.
        if(assertResultPtr != 0) {
            AE_setAssertResult(lPtr, res); // Reentrency assumes continue
        }
        else {
            assertResult = -1;
            assertResultPtr = lPtr;        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(sRes)
                   .setTitle("Assert!")
                   .setCancelable(false)
                   .setPositiveButton("Crash", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                   		assertResult = 0;
                		AE_setAssertResult(assertResultPtr, assertResult);
                		assertResultPtr = 0;
                   }
               })
               .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   assertResult = 1;
                	   AE_setAssertResult(assertResultPtr, assertResult);
                	   assertResultPtr = 0;
                   }
               })
               .setNeutralButton("Nevermind", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   assertResult = 2;
                	   AE_setAssertResult(assertResultPtr, assertResult);
                	   assertResultPtr = 0;
                   }
            });
           
            AlertDialog alert = builder.create();
            
            alert.show();
           
            if(assertResult == -1)
            	assertResult = 2;
            res = assertResult;
        }
          
        return res;
	}	
	private int assertResult = -1;
	/**
	 * Non-zero while an assert dialog is open. Each button resets it to 0 after reporting.
	 */
	private long assertResultPtr = 0;
	
	 /**
	  * Queues the native callback and its data on the UI thread. Even when already on that thread
	  * it still posts, so the callback runs later and never inline.
	  */
	 public void callOnUiThread(final long cb, final long data) {
	        if(areWeInMainThread())
	        	Log.e("NewAge", "We're already in the main thread!");

	        this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AE_executeVoidFunction(cb, data);
			}
	        });
	}

    public int mapAssetFiles(String subpath, boolean includeSubDirs) {
	    return Utilities.mapAssets(subpath,includeSubDirs);
    }
    /**
     * Asset lists are grouped by subpath, then by extension. "*" returns everything. Other masks
     * become a case-insensitive regex, with dots escaped and * as .*, and matching uses find(), so
     * "a*.png" also matches "data.png". A concrete extension searches only its bucket, and gives
     * nothing if that bucket is absent.
     */
    public String[] findAssetsMatching(String subpath, String mask)
    {
        Map<String, HashSet<String>> oAssetFiles = Utilities.msAssetFiles.get(subpath);
        List<String> tmpAssets = new ArrayList<String>();        
        if(oAssetFiles != null) {
	        if(mask.equals("*")) {
	        	for(HashSet<String> bucket: oAssetFiles.values()) {
	        		tmpAssets.addAll(bucket);
	        	}
	        }
	        else {
	            Pattern pat = Pattern.compile(mask.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*"), Pattern.CASE_INSENSITIVE);
	            Matcher match = pat.matcher("");
	            String ext = Utilities.getExtension(mask);
	            HashSet<String> extList = oAssetFiles.get(ext);
	            if(extList == null && (!ext.isEmpty() && !ext.contains("*"))) {
	                extList = new HashSet<String>();
	            }
	            if(extList != null) {
	            	oAssetFiles = new HashMap<String, HashSet<String>>();
	            	oAssetFiles.put("Fake",extList);
	            }
	            for(HashSet<String> bucket: oAssetFiles.values()) {
                    Iterator<String> it = bucket.iterator();
                    while(it.hasNext()) {
                        String sPath = it.next();
                        match.reset(sPath);
                        if(match.find()) {
                            tmpAssets.add(sPath);
                        }
                    }
	            }
	        }
        }
        String[] assetFiles = tmpAssets.toArray( new String[0] );
        Log.i("DS12","Mask = " + mask + "; Num files = " + assetFiles.length);
        return assetFiles;
    }
    public boolean assetFileExists(String subpath, String name)
    {
        Map<String, HashSet<String>> oAssetFiles = Utilities.msAssetFiles.get(subpath);
        // A subpath that was never mapped reports false.
        if(oAssetFiles == null) return false; // subpath never mapped
        // Only the file's extension bucket is searched when it exists; otherwise every bucket is
        // checked for an exact name.
        HashSet<String> list = oAssetFiles.get(Utilities.getExtension(name));
        if(list!=null) {
        	oAssetFiles = new HashMap<String, HashSet<String>>();
        	oAssetFiles.put("key", list);
        }
        boolean result = false;
        for(HashSet<String> bucket: oAssetFiles.values()) {
            if(result) break;
            result = bucket.contains(name);
        }
        return result;
    }

    /**
     * Reads the length from a file descriptor. For compressed assets it falls back to the stream's
     * available() count. It returns 0 when both fail, and the length is cast to int.
     */
    public int getAssetSize(String sFilename) {
        int res =0;
        try {
            AssetFileDescriptor file = getAssets().openFd(sFilename);
            long len = file.getLength();
            file.close();
            res = (int)len;
        } catch (IOException e) {
        	// Compressed assets can't be opened as a descriptor, fall back to a stream
        	try {
        		InputStream is = getAssets().open(sFilename);
        		long len = is.available();
        		is.close();
        		res = (int)len;
        	} catch (IOException e1) {
        	}
        }
        return res;
    }
    
    /**
     * Decodes a JPEG asset and writes it under the external files dir, using its name without the
     * .jpg suffix. The remaining extension picks .tga raw output or .png compression; any other
     * extension throws. Example: "tga.jpg/foo.tga.jpg" becomes "tga.jpg/foo.tga". It returns false
     * on any IOException.
     */
    public boolean extractAssetJPEG(String sFilenameJPEG, boolean overwrite) {
        boolean ok = false;
        try {
            InputStream ins = getAssets().open(sFilenameJPEG);
            Bitmap bmp = BitmapFactory.decodeStream(ins);
            ins.close();
            // The greedy group backtracks to the last .jpg or .jpeg, so a folder name that also
            // contains .jpg is left intact.
            String sFilenamePNG = sFilenameJPEG.replaceFirst("(.+)\\.jpe?g", "$1");
            String sFilesPath = "";
            if(sFilenamePNG.contains("/")) {
            	sFilesPath = sFilenamePNG.substring(0, sFilenamePNG.lastIndexOf('/'));
            }
            sFilesPath = getExternalFilesDir(null).getPath() + "/" + sFilesPath;
            File f = new File(sFilesPath);
            // A missing directory is created; a plain file already at that path aborts the
            // extraction.
            if(!f.exists()) f.mkdirs(); else if(!f.isDirectory()) throw new IOException("Invalid asset extraction directory!");
            sFilenamePNG = getExternalFilesDir(null).getPath() + "/" + sFilenamePNG;
            // An existing output is kept unless overwrite is set.
            if(overwrite || !new File(sFilenamePNG).exists()) {
	            OutputStream out = new FileOutputStream(sFilenamePNG);
                if (sFilenamePNG.endsWith(".tga")) {
                    // The buffer receives four bytes per pixel in R,G,B,A order for the default
                    // ARGB_8888 decode.
                    ByteBuffer buf = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
                    bmp.copyPixelsToBuffer(buf);

                    short w = (short) bmp.getWidth();
                    short h = (short) bmp.getHeight();

                    // Uncompressed true-color TGA header, 24 bpp, top-left origin
                    byte[] tgaHeader = new byte[18];
                    tgaHeader[2]=2;
                    // Each 16-bit size is stored low byte first. A width of 1280 (0x0500) gives
                    // 0x00 then 0x05.
                    tgaHeader[12]=(byte)((w >> 0) & 0xFF);
                    tgaHeader[13]=(byte)((w >> 8) & 0xFF);	
                    tgaHeader[14]=(byte)((h >> 0) & 0xFF);
                    tgaHeader[15]=(byte)((h >> 8) & 0xFF);
                    tgaHeader[16] = 0x18;
                    tgaHeader[17] = 0x20;
                    out.write(tgaHeader);

                        byte[] array=buf.array();
                        //array[0] red first then blue, swap them
                        byte tmp = array[0];
                        array[0]=array[2];
                        array[2]=tmp;
                        try {
                            // The native call converts the buffer in place. If the library lacks
                            // it, the Java loop below does the same packing.
                            AE_removeAlphaToRGB(array);
                        } catch (java.lang.UnsatisfiedLinkError e) {
                            // Pack the remaining RGBA pixels as BGR
                            int offset=3;
                            // Pixel 0 is already in place at bytes 0 to 2. Pixel i is written at
                            // 3i, never past its read position 4i, so packing in place is safe:
                            // pixel 1 reads bytes 4 to 6 and writes 3 to 5.
                            for (int i=1; i<w*h; i++)
                            {                   
                                byte red=array[i*4+0]; // read first: pixel 1's green lands on its red
                                array[offset++]=array[i*4+2];
                                array[offset++]=array[i*4+1];
                                array[offset++]=red;
                            }
                        }
                        // Only the packed prefix is written, three bytes per pixel.
                        out.write(array, 0, w * h * 3);
                    
                } else if(sFilenamePNG.endsWith(".png")) {
                    // PNG is lossless, so the quality value has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                } else {
                    out.close();
                    throw new IOException("Unsupported image format extraction!");
                }
	            out.flush();
	            out.close();
	            ok = true;
            }
        } catch (IOException e) {
        	Log.d("DS12",e.toString());
        }
        return ok;
    }    
    
	public String getLanguage()
    {
    	// Returns the default locale's language code, for example "fr".
    	return Locale.getDefault().getLanguage();
    }
    
    public String getTimeStamp() {
    	// A new formatter on each call gives local time in 24-hour form.
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	return sdf.format(System.currentTimeMillis());
    }
    
    // Pointer stuff
    private class Pointer
    {
    	/**
    	 * mAction holds an actionToInt code and mCoords holds coordinates normalised by
    	 * normalizedXY.
    	 */
    	public int mAction = 0;
    	public MotionEvent.PointerCoords mCoords = new MotionEvent.PointerCoords();
    	public boolean changed=true;
    	public Pointer(int action, float x, float y)
    	{
    		this.mAction = action;
    		this.mCoords.x = x;
    		this.mCoords.y = y;
    	}
    }
    
}
