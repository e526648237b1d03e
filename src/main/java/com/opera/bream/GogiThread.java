/*
 * Brings up the native engine thread. execute initializes it, loads fonts, creates the engine with
 * fixed font family names and reads proxy settings, and only after all that starts the thread
 * returned by ThreadContainer's getBreamThread. onFinished keeps handling native messages until
 * signaled, and onExit shuts the engine down in order and then wakes the display thread.
 */
package com.opera.bream;

import android.os.Looper;
import android.os.Process;

import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.common.OperaException;
import com.opera.core.Core;
import com.opera.core.CoreEntries;

import java.io.File;
import java.util.Collection;

public class GogiThread extends OperaThread {

	@Override
	public final synchronized void wakeUp() {
		super.wakeUp();
		// Mirrors the wake-up into native state 2; unpause() sets state 0.
		BreamNative.gogiThreadSetState(2);
	}
	
	@Override
	public final synchronized void unpause() {
		super.unpause();

		BreamNative.gogiThreadSetState(0);
	}

	@Override
	protected final void onExit() {
		
		Log.d("Cleaner:BreamNative.opTerminateOpera();");
		BreamNative.opTerminateOpera();
		Log.d("Cleaner:BreamNative.gogiShutdown();");
		BreamNative.gogiShutdown();
		Log.d("Cleaner:BreamNative.gogiThreadDestroy();");
		BreamNative.gogiThreadDestroy();
		
		ThreadContainer.GetInstance().getDisplayThread().wakeUp();
	
	}

	@Override
	protected final void execute() throws OperaException.Native {

		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		// Looper.prepare gives this thread a message queue, which any Handler created on this
		// thread needs.
		Looper.prepare();
		
		OperaException.throwIfNativeError(BreamNative.gogiThreadInit(), "gogiThreadInit()");
		OperaException.throwIfNativeError(BreamNative.gogiInit(), "gogiInit()");
		
		int successfulFonts = 0;
		
		for (File fontFile : (Collection<File>) CommonUtils.getFontFiles()) {
			
			// gogiAddFont returns 0 on success. One loaded font is enough: three files with two
			// failures still proceed, while zero loaded fonts throws.
			if (BreamNative.gogiAddFont(fontFile.getAbsolutePath()) == 0) successfulFonts++;
		}
		if (successfulFonts == 0)
		{
			throw new OperaException.Native("gogiAddFont()",-1);
		}
		
		CoreEntries.initDeviceInfoCache();
		OperaException.throwIfNativeError(BreamNative.opCreateOpera("Droid Sans", "Droid Sans", "Droid Serif", "Droid Sans Mono", "Droid Sans", "Droid Sans"),
				"CreateOpera()");
			
		Core.readProxyConfig();
			
		Core.registerProxyChangeListener();

		ThreadContainer.GetInstance().getBreamThread().start();
	}
	
	@Override
	protected final void onFinished() {
		
		boolean notExit = true;
		while (notExit)
		{
			BreamNative.handlePendingGogiMessages();
			
			// signaled is checked after a message pass, so one last pass runs after the signal
			// arrives.
			if (signaled) {
				
				notExit = false;
			}
			
			waitWhilePaused();
		}
	}
}
