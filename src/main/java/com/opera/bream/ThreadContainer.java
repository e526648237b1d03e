/*
 * Lazily creates a singleton holding the display, Gogi and Bream threads plus a Handler on the
 * main looper. createThreads must run before the getters return non-null threads or startThreads
 * can start them. startThreads starts the Gogi and display threads, in that order, and the Bream
 * thread is not started here.
 */
package com.opera.bream;

import android.os.Handler;
import android.os.Looper;

public class ThreadContainer {

    static private ThreadContainer instance = null;
    
    private DisplayThread displayThread = null;
    private GogiThread gogiThread = null;
    private BreamThread breamThread = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());  
      
    private ThreadContainer() {
    }
    
    static public ThreadContainer GetInstance() {
        if (instance == null) {
            instance = new ThreadContainer();
        }
        return instance;
    }
    
    public final Handler getMainHandler() {
        return mainHandler;
    }
    
    public final void createThreads() {
      displayThread = new DisplayThread();
      gogiThread = new GogiThread();
      breamThread = new BreamThread();
    }
    
    public final DisplayThread getDisplayThread() {
        return displayThread;
    }

    public final BreamThread getBreamThread() {
        return breamThread;
    }
    
    public final GogiThread getGogiThread() {
        return gogiThread;
    }
    
    /**
     * Calling this twice makes Thread.start throw IllegalThreadStateException.
     */
    public synchronized final void startThreads() {
        // start the threads
        gogiThread.start();
        displayThread.start();
    }
}
