/*
 * Full-screen video activity that plays one URI, optionally with a cookie header, and reports its
 * status to the rest of the app by broadcast. The intent supplies the URI, a start position and a
 * player id. onNewIntent loads the URI; onPrepared hides the loading view, seeks, starts playback
 * and registers a receiver for seek and release requests addressed to that id. Static fields track
 * the prepared player and how many players are alive. A new URI closes the previous player, a
 * repeat of the playing URI closes the new one, and the process is killed when the last player is
 * destroyed.
 */
package com.opera.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayer 
extends 
Activity
implements 
MediaPlayer.OnErrorListener,
Thread.UncaughtExceptionHandler,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener
{ 
    VideoView videoView; 
    private MediaController mediaController = null;
    private View loadingView = null;     
    private BroadcastReceiver statusReceiver = null;
    /**
     * Id passed in with the intent. It is sent with every status broadcast and compared against
     * incoming broadcasts, so several players can share the same actions.
     */
    int mediaPlayerId = 0;
    /**
     * Milliseconds to seek to. Taken from the intent, then refreshed on each pause so that resume
     * and prepare continue from there.
     */
    private int position = 0;
    private String videoUri = null;
    private String cookies = null;
    /**
     * Whether video was playing at the last pause; onResume restarts playback only when this is
     * true.
     */
    private boolean wasPlaying = false;

    /**
     * Set in onPrepared, so a player that is still loading is not current and is not seen by the
     * duplicate checks in onNewIntent.
     */
    static private VideoPlayer currentInstance = null;

    /**
     * Players created and not yet destroyed. They share one process, which ends with the last.
     */
    static private int liveInstances = 0;
 
    /**
     * Each status carries the reason code and this player's id, under the same extra name that
     * incoming broadcasts are matched on.
     */
    private void broadcastStatus(int code) {
        // broadcast the status change to listeners
        Intent intent = new Intent("com.opera.core.VideoPlayer.status");
        intent.putExtra("reason", code);
        intent.putExtra("AndroidMediaPlayer", mediaPlayerId);
        sendBroadcast(intent);
    }

    
    static public VideoPlayer getCurrentInstance() {
        return currentInstance;
    }
    
    /**
     * Playback ending closes the activity; onDestroy then reports the finish.
     */
    public void onCompletion(MediaPlayer  mp) {
        finish();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        if (mediaController != null)
            mediaController.hide();
        super.onConfigurationChanged(newConfig);
    }

    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted at creation so that the decrement in onDestroy is balanced.
        liveInstances++;
        mediaController = new MediaController(this);
        
        setContentView(com.opera.browser_demo_orient_and_device.R.layout.videoplayer); 
          
        videoView = (VideoView) findViewById(com.opera.browser_demo_orient_and_device.R.id.surface_view);         
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
      
        // loading view covers the video until it is prepared
        loadingView = getLayoutInflater().inflate(com.opera.browser_demo_orient_and_device.R.layout.video_loading_screen, null);
        // Added on top of the layout at fill-parent size, so it hides the video view until
        // onPrepared sets it to GONE.
        getWindow().addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        Intent intent = getIntent();
        // The launching intent goes through the same path as intents delivered later to the
        // running activity.
        if (intent != null)
            onNewIntent(intent);
    }
    
    
    public void onDestroy() {
        // Another player may be current by now; it stays so.
        if (currentInstance == this)
            currentInstance = null;
        
        if (statusReceiver != null) {
            try {
                unregisterReceiver(statusReceiver);
            } catch(SecurityException se) {
            }
            statusReceiver = null;
        }
        
        // report pause and finish to listeners
        broadcastStatus(100);
        broadcastStatus(103);
        
        super.onDestroy();
        // terminate the process, unless another player still plays in it
        if (--liveInstances == 0)
            android.os.Process.killProcess(android.os.Process.myPid());        
    }
    
    
    public boolean onError(MediaPlayer  mp, int what, int extra) {
        // report the error to listeners
        switch (what)
        {
        // Error code 200 gets its own status, 102; every other code reports 101.
        case 200:
            broadcastStatus(102);
            break;
        default:
            broadcastStatus(101);
        }
        
        finish();
        // Returning true tells MediaPlayer the error is handled, so the completion listener is not
        // also called.
        return true;
    }

    
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // All extras are read before the URI check, so an intent without data still updates the
        // id, cookies and position but loads nothing.
        mediaPlayerId = intent.getIntExtra("AndroidMediaPlayer", 0);
        cookies = intent.getStringExtra("AndroidMPCookies");
        position = intent.getIntExtra("position", 0);
        videoUri = intent.getDataString();
        
        if (videoUri != null)
        {
            // Duplicates are detected by string equality of the data URIs.
            if (currentInstance != null && currentInstance.videoUri != null && currentInstance.videoUri.equals(videoUri))
            {
                // same url is already playing, close this one
                finish();
                return;
            } else
            if (currentInstance != null)
                // new instance of other url, kill previous
                currentInstance.finish();
            
            Uri uri = intent.getData();
            // Stays null when the intent has no cookies, so the header map passed by reflection
            // may be null.
            Map<String, String> headers = null;
            
            if (cookies != null)
            {
                 headers = new HashMap<String, String>();
                 headers.put("Cookie", cookies);
            }
            
            // setVideoURI with headers is looked up by reflection; fall back to the plain call if it is missing
            try {
                    // Any of the four lookup or call failures below falls back to the same plain
                    // setVideoURI, which sends no cookies.
                    Class vc = Class.forName(VideoView.class.getName());
                    Method m = vc.getMethod("setVideoURI", new Class[] {Uri.class, Map.class});
                    m.invoke(videoView, new Object[] {uri, headers});
                } catch (IllegalAccessException ie) {
                    videoView.setVideoURI(uri);
                } catch (InvocationTargetException ite) {    
                    videoView.setVideoURI(uri);
                } catch (ClassNotFoundException cn) {
                    videoView.setVideoURI(uri);
                } catch (NoSuchMethodException nsm) {
                    videoView.setVideoURI(uri);
                }
        }
    }

    
    protected void onPause() {
        super.onPause();
        
        broadcastStatus(100);
        
        if (videoView != null) {
            // The position is saved before pausing, so onResume and a later onPrepared can seek
            // back to it.
            position = videoView.getCurrentPosition();
            if (videoView.isPlaying()) {
                videoView.pause();
                wasPlaying = true;
            } else
                wasPlaying = false;
        }
    }
    
    
    public void onPrepared(MediaPlayer mp) {
        currentInstance = this;
        loadingView.setVisibility(View.GONE);
        mediaController.show();
        
        // Registered once per activity; onDestroy unregisters it and clears the field.
        if (statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {            
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (videoView == null)
                        return;
                    
                    // only react to broadcasts addressed to this player
                    if (intent.getIntExtra("AndroidMediaPlayer", 0) != mediaPlayerId)
                         return;
                    
                    // A position request seeks to the given milliseconds (0 when the extra is
                    // missing) and always resumes playback, even if the video was paused.
                    if (action.equals("com.opera.core.VideoPlayer.position")) {
                        videoView.seekTo(intent.getIntExtra("position", 0));
                        videoView.start();
                    } else
                    if (action.equals("com.opera.core.VideoPlayer.release")) {
                        finish();
                    }
                }
            };
            
            IntentFilter statusIntentFilter = new IntentFilter();
            statusIntentFilter.addAction("com.opera.core.VideoPlayer.position");
            statusIntentFilter.addAction("com.opera.core.VideoPlayer.release");
            registerReceiver(statusReceiver,  statusIntentFilter);
        }
        
        // On the first prepare this is the intent's start position; after a pause it is the saved
        // one.
        videoView.seekTo(position);
        videoView.start();
    }
    
    
    protected void onResume() {
        super.onResume();

        // seek back to the saved position and resume if it was playing
        if (videoView != null)
        {
            videoView.seekTo(position);
            
            if (wasPlaying && ! videoView.isPlaying())
              videoView.start();
        }
    }
    
    
    protected void onStop() {
        super.onStop();
        
        if (videoView != null && videoView.isPlaying())
        {
            videoView.stopPlayback();
        }
    }
    
    
    /**
     * Reports status 101 and closes the activity, the same as a player error with any code other
     * than 200.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        broadcastStatus(101);
        finish();
    }
}
