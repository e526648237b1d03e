/*
 * Main activity that brings up the native browser runtime and forwards lifecycle events to it.
 * onCreate reads the package version code, creates the worker threads, initialises the common,
 * core and Bream layers, shows the splash layout and looks up the media-button methods by
 * reflection. It then hands the slower work to OperaLoader on a background thread. OperaLoader
 * moves an older profile aside after an upgrade, registers direct assets, extracts the rest when
 * upgraded and stores the new version. Only then does it start the threads and set the static
 * loaded flag, which onPause and onResume check before making native hide, show and geolocation
 * calls.
 */
package com.opera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.opera.bream.AssetProcessor;
import com.opera.bream.Bream;
import com.opera.bream.BreamNative;
import com.opera.bream.NativeInput;
import com.opera.bream.ThreadContainer;
import com.opera.browser_demo_orient_and_device.R;
import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.common.OperaException;
import com.opera.core.Core;
import com.opera.core.Geolocation;
import com.opera.core.camera.Manager;
import com.opera.plugins.OperaPluginManager;
import com.opera.plugins.OperaPluginSurfacesGroup;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class Opera extends Activity {
	/**
	 * Read from the package info in onCreate, and saved to preferences under "version" once
	 * extraction has run after an upgrade.
	 */
	int versionCode = 0;
	/**
	 * True when the saved version differs from versionCode; a missing saved value reads as 0, so a
	 * first run with a nonzero code also counts as upgraded.
	 */
	boolean upgraded = false;
	
	/**
	 * Assigned in onCreate after setContentView, so hideSplash must not be called before then.
	 */
	ImageView splashView=null;
	
	public final void hideSplash() {
		// Posting to the view runs the change on the UI thread, so hideSplash may be called from
		// other threads.
		splashView.post(new Runnable() {
			@Override public void run() {
				splashView.setVisibility(View.GONE);
			}
		});
    }
	
	private boolean hardKeyboardAttached = false;
	private boolean fullscreen = false;

	public final void setFullscreen(boolean requested) {
		// The request is masked by BreamNative.fullScreen, so fullscreen turns on only when both
		// are true. Window flags change only when that effective state changes; for example,
		// requested=true with fullScreen false does nothing if the window is already
		// non-fullscreen.
		if (fullscreen != (requested & BreamNative.fullScreen)) {
			fullscreen = requested & BreamNative.fullScreen;
			android.view.Window wnd = this.getWindow();
			if (wnd != null) {
				// Each branch clears the opposite flag before adding its own, so the two flags are
				// never set at the same time.
				if (fullscreen) {
					wnd.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					wnd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					wnd.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					wnd.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		// Note that New and Old config may have different hardKeyboardHidden values.
		boolean newHardKeyboardAttached = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		// Only a real change is sent to native input, so configuration changes that do not touch
		// the keyboard send nothing.
		if (hardKeyboardAttached != newHardKeyboardAttached) {
			hardKeyboardAttached = newHardKeyboardAttached;
			NativeInput.getInstance().setHardwareKeyboardAttached(hardKeyboardAttached);
		}
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Static, so they are resolved once per process. When either lookup fails both stay null, and
     * onPause and onResume then skip the media-button calls.
     */
    private static Method registerButtonMethod;
	private static Method unregisterButtonMethod;
	private AudioManager audioManager;
	/**
	 * Names the plugin manager's receiver class for media-button intents.
	 */
	private ComponentName mediaButtonReceiver;
	
	/**
	 * Threads are created before the subsystems initialise, but OperaLoader starts them only once
	 * assets are in place. An OperaException finishes the activity before the keyboard state below
	 * is read, since the native input view is not there yet.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			try{
				PackageInfo p=getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode=p.versionCode;
			}catch (PackageManager.NameNotFoundException e) {
				// Fallback used when the package cannot be found; the comparison with the saved
				// version then uses this value.
				versionCode = 666;
			}
			// For example, versionCode 12 with a saved 11 gives upgraded=true; equal values give
			// false.
			upgraded=(versionCode!=getPreferences(MODE_PRIVATE).getInt("version", 0));
			
			ThreadContainer.GetInstance().createThreads();
			
	    	CommonUtils.init(this);
			Core.init();
			Bream.init();
			
			setContentView(R.layout.sw);
			splashView = (ImageView) findViewById(R.id.splash_view);
			
			try {
				if (registerButtonMethod == null) {
					registerButtonMethod =
							AudioManager.class.getMethod("registerMediaButtonEventReceiver",
									ComponentName.class);
				}
				if (unregisterButtonMethod == null) {
					unregisterButtonMethod =
							AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
									ComponentName.class);
				}
			} catch (NoSuchMethodException e) {
				registerButtonMethod = null;
				unregisterButtonMethod = null;
			}
			
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mediaButtonReceiver = new ComponentName(getPackageName(),
					OperaPluginManager.MediaButtonIntentRec.class.getName());
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			
			// Asset and profile work runs off the UI thread; onPostExecute finishes the activity
			// if the loader returns an exception.
			new OperaLoader(this).execute();
		}
		catch(OperaException exc) {
			finish();
			return;
		}
		hardKeyboardAttached = getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		NativeInput.getInstance().setHardwareKeyboardAttached(hardKeyboardAttached);
	}

	/**
	 * Static, so it keeps its value across activity recreation within the process. It is set only
	 * in onPostExecute on the UI thread and read by onPause and onResume.
	 */
	static boolean loaded = false;
	
	private class OperaLoader extends AsyncTask<Void, Void, OperaException> {
		private Opera opera;
		OperaLoader(Opera opera) {
			this.opera = opera;
		}
		
		/**
		 * Returns null on success, or the OperaException that stopped loading; it does not throw
		 * that type, which leaves onPostExecute to decide what to do.
		 */
		private OperaException load() {
			try {
				// Reuse the profile of the previous version after an upgrade
				if (opera.upgraded) {
					ApplicationInfo ai=CommonUtils.getApplicationInfo();
					File tmpDir = new File(ai.dataDir, "opera_tmp");
					File profileDir=new File(ai.dataDir, "opera/profiles/smartphone");
					File operaDir=new File(ai.dataDir, "opera");
					File movedProfileDir=new File(ai.dataDir, "opera_tmp/profiles/smartphone");
					// The whole opera directory is moved to opera_tmp only when a profile exists;
					// a failed rename is logged and loading continues.
					if (profileDir.exists() && !operaDir.renameTo(tmpDir))
						Log.e("OPERA", "Failed to reuse settings from previous version.");
					// Only the listed profile entries are moved back, and they land at the top of
					// opera rather than under profiles/smartphone; everything else left in
					// opera_tmp is deleted further down.
					if (movedProfileDir.exists()) {
						List<String> l=Arrays.asList("cache","etc","download","opera.ini","optrb.dat","override_downloaded.ini","browser.js");
						if (!operaDir.exists())
							operaDir.mkdir();
						for(String s:l)
							new File(movedProfileDir, s).renameTo(new File(operaDir, s));
					}
				}
				
				// Load assets
				{
					// Both native layers must accept the APK path before any asset offsets are
					// registered against it; a refusal aborts loading.
					if (!BreamNative.setApkPath(CommonUtils.getApkPath())
							|| !Core.setApkPath(CommonUtils.getApkPath()))
						throw new AssetProcessor.Exc();
					// Direct assets are registered on every start, while extraction runs only
					// after an upgrade, so an unchanged install reuses the files already written
					// to disk.
					AssetProcessor.processAssets("direct_list.txt", "direct", new DirectAssetListener());
					if (opera.upgraded) {
						AssetProcessor.processAssets("extract_list.txt", "extract", new ExtractAssetListener());
						if (opera.upgraded) {
							// The version is saved only after extraction has succeeded, so a
							// failed extraction leaves upgraded true on the next start and the
							// extraction is tried again.
							SharedPreferences.Editor editor = opera.getPreferences(MODE_PRIVATE).edit();
							editor.putInt("version", opera.versionCode);
							editor.commit();
						}
					}
				}
				
				ApplicationInfo ai=CommonUtils.getApplicationInfo();
				{
					// Leftovers from the previous version are deleted on a separate lower-priority
					// thread so startup does not wait for them; errors are only logged.
					final File tmpDir = new File(ai.dataDir, "opera_tmp");
					if (tmpDir.exists()) {
						new Thread() {
							public void run() {
								Process.setThreadPriority(1);
								try { CommonUtils.deleteFileR(tmpDir); }
								catch (OperaException e) { Log.e("OPERA", "Error cleaning files from previous version."); }
							}
						}.start();
					}
				}
				
				ThreadContainer.GetInstance().startThreads();
				return null;
				
			}
			catch(OperaException exc) {
				Log.e("OPERA", "Opera was unable to start - your installation might be corrupted. Try a fresh opera install.");
				return exc;
			}
		}


		@Override
		protected OperaException doInBackground(Void... v) 
		{
			return load();
		}


		@Override
		protected void onPostExecute(final OperaException exc) {
			// Any load failure closes the activity.
			if(exc != null) {
				opera.finish();
				return;
			}

            // The launch intent is replayed through onNewIntent with intent_is_old set, so a URL
            // it carries is opened or queued once loading is done.
            Intent intent = opera.getIntent();
            if (intent != null){
                intent.putExtra("intent_is_old", true);
                opera.onNewIntent(intent);
            }

			// Set last, so onPause and onResume skip native calls until startup has fully
			// completed.
			loaded = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
	protected void onDestroy(){
		super.onDestroy();
		
		// The JNI queue is shut down and the process is killed, so native threads do not outlive
		// the activity and static state such as loaded starts fresh in the next process.
		Core.shutdownJNIQueue();
        Process.killProcess(Process.myPid());
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		
		OperaPluginManager.getInstance(this).freePluginsMemory();
	}


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        BreamNative.saveState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents relaunched from recent history are ignored. While the Bream thread runs, the URL
        // is opened at once; otherwise the intent is queued on that thread.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
            if (ThreadContainer.GetInstance().getBreamThread().isRunning()){
                BreamNative.openUrl(intent.getDataString());
            } else
                ThreadContainer.GetInstance().getBreamThread().addIntent(intent);
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
		// Before loading finishes there is no native state to commit or hide.
		if (loaded) {
			BreamNative.commitPrefs();

			BreamNative.hide();
			Geolocation.suspend();
		}
		
		try {
			// Unregistering here pairs with registering in onResume, so the receiver is active
			// only while the activity is in the foreground.
			if (unregisterButtonMethod != null) {
				unregisterButtonMethod.invoke(audioManager, mediaButtonReceiver);
			}
		} catch (InvocationTargetException ite) {
			// Unwraps the reflected call's failure and rethrows unchecked causes as they are; a
			// checked cause is wrapped in a RuntimeException.
			Throwable cause = ite.getCause();
			
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			else if (cause instanceof Error)
				throw (Error) cause;
			else
				throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			Log.e("OPERA", "Unexpected exception " + ie);
		}
		
		Manager.onPause();
		OperaPluginManager.getInstance(this).pauseAllPlugins(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The display and Gogi threads are unpaused before Bream is shown.
		if (loaded) {
			ThreadContainer.GetInstance().getDisplayThread().unpause();
			ThreadContainer.GetInstance().getGogiThread().unpause();
			BreamNative.show();
			Geolocation.resume();
			Manager.onResume();
		}
		
		try {
			if (registerButtonMethod != null) {
				registerButtonMethod.invoke(audioManager, mediaButtonReceiver);
			}
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			else if (cause instanceof Error)
				throw (Error) cause;
			else
				throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			Log.e("OPERA", "Unexpected exception " + ie);
		}
		
		// Plugins resume after the native show, and plugin surfaces are then reordered if the
		// surfaces group exists.
		OperaPluginManager.getInstance(this).resumeAllPlugins();
		
		if(OperaPluginSurfacesGroup.getInstance() != null )
			OperaPluginSurfacesGroup.getInstance().reorderSurfaces(); 
	}
}
