/*
 * Worker thread that starts the native side of the app and then feeds it URLs from incoming
 * intents. execute initializes native state and loads fonts, failing if none load. It then
 * initializes with the view and screen sizes from Bream, loads, sets running and drains intents
 * queued so far. onFinished then enters the native run loop. onExit destroys the thread's native
 * state, wakes the gogi thread and asks it to stop. Intents added before running is set wait in
 * the queue.
 */
package com.opera.bream;

import android.content.Intent;
import android.os.Process;

import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.common.OperaException;

import java.io.File;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BreamThread extends OperaThread
{
    /**
     * Filled by addIntent from any thread; emptied only by drainQueue once running is true.
     */
    private final Queue intentQueue = new LinkedBlockingQueue();
    private volatile boolean   running     = false;
    
    private synchronized void drainQueue()
    {
        if(!running)
        {
            return;
        }
        Intent oldIntent = null;
        boolean wasHandled = false;
        // Each intent not flagged intent_is_old is opened in arrival order. Of the old ones only
        // the last is kept, and it opens only if no new one did: old A, new B, old C opens only B;
        // old A, old C opens only C.
        for(Intent intent = (Intent) intentQueue.poll(); intent != null; intent = (Intent) intentQueue.poll())
        {
            if(!intent.getBooleanExtra("intent_is_old", false))
            {
                BreamNative.openUrl(intent.getDataString());
                wasHandled = true;
            }
            else
            {
                oldIntent = intent;
            }
        }
        
        if(!wasHandled && oldIntent != null)
        {
            BreamNative.openUrl(oldIntent.getDataString());
        }
    }
    
    public final synchronized void addIntent(Intent intent)
    {
        intentQueue.add(intent);
        // Before execute sets running, the intent just waits in the queue for the drain at the end
        // of execute.
        if(running)
        {
            drainQueue();
        }
    }
    
    @Override
    protected final void onExit()
    {
        Log.d("Cleaner:BreamNative.breamThreadDestroy();");
        BreamNative.breamThreadDestroy();
        // The paused gogi thread is woken before gogiThreadStop is called.
        ThreadContainer.GetInstance().getGogiThread().wakeUp();
        BreamNative.gogiThreadStop();
    }
    
    @Override
    protected final void execute() throws OperaException.Native
    {
        int fontsLoaded = 0;
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        OperaException.throwIfNativeError(BreamNative.breamMdeInit(), "breamMdeInit()");
        
        // A font counts as loaded when breamAddFont returns 0; if none load, startup fails with
        // status -1.
        for(File fontFile : (Collection<File>) CommonUtils.getFontFiles())
        {
            if(BreamNative.breamAddFont(fontFile.getAbsolutePath()) == 0)
            {
                fontsLoaded++;
            }
        }
        if(fontsLoaded == 0)
        {
            throw new OperaException.Native("breamAddFont()", -1);
        }
        OperaException.throwIfNativeError(BreamNative.breamThreadInit(Bream.getWidth(), Bream.getHeight(), Bream.getScreenWidth(), Bream.getScreenHeight()),
            "breamThreadInit()");
        OperaException.throwIfNativeErrorBool(BreamNative.breamLoad("a", "debuginfo"), "breamLoad()");
        // Set only after every init step succeeded, so drainQueue and addIntent start opening URLs
        // from here on.
        running = true;
        drainQueue();
    }
    
    @Override
    protected final void onFinished()
    {
        BreamNative.breamThreadRun();
    }
    
    public final synchronized boolean isRunning()
    {
        return running;
    }
}
