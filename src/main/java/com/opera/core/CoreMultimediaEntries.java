package com.opera.core;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.opera.common.CommonUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This class implements the main multimedia functionality.</p>
 *
 */
public class CoreMultimediaEntries {

    /**
     * Used as a set through containsKey, with each key mapping to itself. video/webm is blocked
     * only below SDK 10.
     */
    @SuppressWarnings("serial")
    private static HashMap blockedTypes = new HashMap() {{
        if (android.os.Build.VERSION.SDK_INT < 10) {
            put("video/webm", "video/webm");
        }
        put("audio/3gpp", "audio/3gpp");
        put("video/wmv", "video/wmv");
    }};
    
    /*
     * Native method to post message to AndroidMediaPlayer
     */
    public static native void postMMPlayerMessage(int mpId, int msg, int arg);
    
    /*
     * Construct intent addressed to the given player
     */
    private static Intent buildPlayerIntent(String aType, int playerId) {
        // The player id travels in the "AndroidMediaPlayer" extra. VideoPlayer status broadcasts
        // use the same key.
        Intent intent = new Intent(aType);
        intent.putExtra("AndroidMediaPlayer", playerId);
        return intent;
    }
    
    /**
     * Release the given video or audio player
     */
    public static void release(int playerId, boolean delayed) {
        // Delayed release goes by broadcast to the video player. Otherwise the audio service is
        // asked directly, which does nothing if it is not bound.
        if (delayed) {
            Intent intent = buildPlayerIntent("com.opera.core.VideoPlayer.release",
                                              playerId);
            CommonUtils.getActivity().sendBroadcast(intent);
        } else {
            Audio.release(playerId);
        }
    }

    /**
     * Set position for the given video player
     */
    public static void setVideoPosition(int playerId,
                                        int msecs) {
        Intent intent = buildPlayerIntent("com.opera.core.VideoPlayer.position",
                                          playerId);
        // The position is in milliseconds.
        intent.putExtra("position", msecs);
        CommonUtils.getActivity().sendBroadcast(intent);
    }


    /**
     * Shared audio service state. A non-null serviceConnection means a bind was requested. A
     * non-null serviceBinder means it is connected. Both are cleared on binder death or
     * disconnect, so the next initAudio binds again.
     */
    static Messenger replyMessenger = null; 
    static IBinder serviceBinder = null;
    static ServiceConnection serviceConnection = null;
    /**
     * Sends of initAudio calls made while the bind was still under way, run on the main thread
     * once it connects.
     */
    static ArrayList<Runnable> pendingSends = new ArrayList<Runnable>();
    
    /**
     * Check support use of the Android Media Player and determine
     * whether a file is a valid media type that can be played.
     *
     * @param relativePath the relative path or URL to the file
     * @param cookie the cookie for the file
     * @param mpId the id of the player
     * @param useMediaPlayer whether to check right away instead of in a
     *                       background thread
     */
    public synchronized static boolean checkUriSupport(String relativePath,
                                                       String cookie,
                                                       int mpId,
                                                       boolean useMediaPlayer) {
        // On the background path this stays true. The real outcome is posted later through
        // postMMPlayerMessage.
        boolean result = true;
        boolean isOtherType;
        String typeName;

        if (relativePath.startsWith("file://localhost")) {
            relativePath = relativePath.replace("file://localhost", "");
        } else if (relativePath.startsWith("file://")) {
            relativePath = relativePath.replace("file://", "");
        }

        typeName = CommonUtils.getFileTypeName(relativePath); 
            
        if (useMediaPlayer) {
            // A null type name does not count as another type, so files of unknown type still go
            // to the media player.
            isOtherType = (typeName != null) &&
                          (!typeName.contains("audio") &&
                           !typeName.contains("video"));

            // blockedTypes, non-media types and executables are rejected
            // without trying the media player.
            if (blockedTypes.containsKey(typeName) || isOtherType || 
                        relativePath.endsWith(".exe")) {
                // Message 1001 with argument 1 reports the file as not playable, and result
                // becomes false.
                postMMPlayerMessage(mpId, 1001, 1);
                result = false;
            } else {
                result = tryPlayMediaPlayer(relativePath, cookie, mpId);
            }
        } else {
            /*
             * Does the media check in a separate thread, after waiting for
             * the checks already queued.
             */
            class RunnableMediaChecker implements Runnable {
                private int playerId;
                private String url;
                private String cookies;

                RunnableMediaChecker(int pid, String theUrl, String theCookie) {
                    playerId = pid;
                    url = theUrl;
                    cookies = theCookie;
                }

                @Override
                public void run() {
                    try {
                        Thread.sleep(pendingDelay);
                    } catch (InterruptedException e) {
                        /* Didn't sleep */
                    } finally {
                        // The decrement is in finally, so it also happens when the sleep is
                        // interrupted. The >= 300 guard keeps pendingDelay from going negative.
                        // It takes the lock that checkUriSupport adds under.
                        synchronized (CoreMultimediaEntries.class) {
                            if (pendingDelay >= 300) {
                                pendingDelay -= 300;
                            }
                        }
                    }

                    tryPlayMediaPlayer(url, cookies, playerId);
                }
            }

            new Thread(new RunnableMediaChecker(mpId, relativePath, cookie)).start();
            // The increment happens after start, so the new thread may read pendingDelay before or
            // after it.
            pendingDelay += 300;
        }

        return result;
    }
    
    /**
     * Prepares the file at the given URL with the Android Media Player to
     * check whether it can be played, and posts its duration or an error.
     * 
     * @param currentUrl the URL to the file
     * @param cookie the cookie of the file
     * @param playerid the Id of the player
     */
    static boolean tryPlayMediaPlayer(String currentUrl,
                                      String cookie,
                                      int playerid) {
        // Each check uses a fresh MediaPlayer, released in finally whatever the outcome.
        MediaPlayer temp = new MediaPlayer();
        boolean res = true;

        try {
            HashMap cookies = null;
            boolean retry = false;
            
            // The cookie becomes a "Cookie" header. With no cookie the header map stays null.
            if (cookie != null) {
                cookies = new HashMap();
                cookies.put("Cookie", cookie);
            }

            try {
                // Try calling via reflection or call with url directly
                Class clsPlayer = Class.forName(MediaPlayer.class.getName());
                Method method =
                    clsPlayer.getMethod("setDataSource", new Class[] {
                        Context.class, Uri.class, Map.class
                    });
                method.invoke(temp, new Object[] {
                    CommonUtils.getActivity(), Uri.parse(currentUrl), cookies
                });
            } catch (IllegalAccessException e) {
                retry = true;
            } catch (InvocationTargetException e) {
                retry = true;
            } catch (ClassNotFoundException e) {
                retry = true;
            } catch (NoSuchMethodException e) {
                retry = true;
            }

            if (retry) {
                temp.setDataSource(currentUrl);
            }
            
            // prepare() blocks until the source is parsed. Success posts 1002 with the duration in
            // milliseconds.
            temp.prepare();
            postMMPlayerMessage(playerid,
                                1002,
                                temp.getDuration());
        } catch (IOException e) {
                // Only an IOException is turned into 1001 and a false result.
                postMMPlayerMessage(playerid,
                                    1001,
                                    1);
                res = false;
        } finally {
            temp.release();
        }
        
        return res;
    }

    /**
     * Binds to the audio service if needed and sends it the URL to play.
     *
     * @param url the URL of the audio
     * @param cookies the cookies for the URL
     * @param mpId the id of the player
     */
    public static void initAudio(final String url,
                          final String cookies,
                          final int mpId) {
        // There are three cases. With no connection, one is created and bound on the main thread.
        // With a connection but no binder yet, the send is posted to the main thread. With a
        // binder, the message is sent at once.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                private IBinder.DeathRecipient deathRecipient;
                    
                @Override
                public final void onServiceConnected(ComponentName cName, IBinder binder) {
                    // The URL sent on connect is the one captured by the initAudio call that
                    // created this connection.
                    if (binder != null) {
                        serviceBinder = binder;
                        // On binder death both statics are cleared, so the next initAudio binds
                        // again.
                        deathRecipient = new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                serviceBinder = null;
                                serviceConnection = null;
                            }
                        };
                        try {
                            serviceBinder.linkToDeath(deathRecipient, 0);
                        }
                        catch (RemoteException rex) {
                            // If linking fails the binder is still used, but its death will not
                            // reset the statics.
                            deathRecipient = null;
                        }
                    }
                    
                    if (serviceBinder != null) {
                        Messenger messenger = new Messenger(serviceBinder);
                        try {
                            final Message msg = Message.obtain(null, 
                                             201, /* Set audio */
                                             mpId, 0);

                            // Replies from the service reach AudioResponseHandler through
                            // replyMessenger.
                            msg.replyTo = replyMessenger;

                            // Send URL to play
                            Bundle data = new Bundle();
                            // The Bundle uses the activity's class loader.
                            data.setClassLoader(CommonUtils.getActivity().getClass().getClassLoader());
                            data.putString("URL", url);
                            data.putString("COOKIES", cookies);

                            msg.setData(data);
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            /* Cannot connect/transmit to service */
                        }
                        // Then the sends of later initAudio calls that came before the connection
                        for (Runnable send : pendingSends) {
                            send.run();
                        }
                        pendingSends.clear();
                    }
                }
                public final void onServiceDisconnected(ComponentName cName) {

                    try {
                        // unbindService throws IllegalArgumentException when the connection is not
                        // bound. That exception is ignored.
                        // This connection, which binder death may already have taken out of
                        // serviceConnection.
                        CommonUtils.getActivity().unbindService(this);
                    } catch (IllegalArgumentException iae) {
                    }

                    serviceBinder = null;
                    serviceConnection = null;
                }
            };
            // This runs on the main thread, so AudioResponseHandler is created on the main looper.
            // Binding also happens there.
            CoreEntries.getHandler().post(new Runnable() {
                @Override
                public final void run() {
                    if (replyMessenger == null) {
                        replyMessenger = new Messenger(new AudioResponseHandler());
                    }
                    try {
                        CommonUtils.getActivity().bindService(
                                new Intent(Intent.ACTION_VIEW,
                                           Uri.parse(url),
                                           CommonUtils.getActivity(),
                                           AudioPlayer.class),
                                serviceConnection, Context.BIND_AUTO_CREATE);
                    } catch (SecurityException se) {
                        /* No binding */
                    }
                }
            });

        }
        /*
         * Bind has been done
         */
        else if (serviceBinder == null) {
            // This is posted behind any pending bind. If the service has still not connected when
            // it runs, the send waits in pendingSends until it does.
            CoreEntries.getHandler().post(new Runnable() {
                @Override
                public final void run() {
                    if (serviceBinder == null) {
                        pendingSends.add(this);
                    } else {
                        Messenger messenger = new Messenger(serviceBinder);
                        try {
                            final Message msg = Message.obtain(null, 
                                                201, /* Set audio */
                                                mpId, 0);

                            msg.replyTo = replyMessenger;

                            // Send URL to play
                            Bundle data = new Bundle();
                            data.setClassLoader(CommonUtils.getActivity().getClass().getClassLoader());
                            data.putString("URL", url);
                            data.putString("COOKIES", cookies);

                            msg.setData(data);
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            /* Cannot connect/transmit to service */
                        }
                    }
                }
            });
        } else {
            // Already connected, so the message is sent from the caller's thread.
            Messenger messenger = new Messenger(serviceBinder);
            try {
                final Message msg = Message.obtain(null,
                                    201, /* Set audio */
                                    mpId, 0);

                msg.replyTo = replyMessenger;

                // Send URL to play
                Bundle data = new Bundle();
                data.setClassLoader(CommonUtils.getActivity().getClass().getClassLoader());
                data.putString("URL", url);
                data.putString("COOKIES", cookies);

                msg.setData(data);
                messenger.send(msg);
            } catch (RemoteException e) {
                /* Cannot connect/transmit to service */
            }
        }
    }
    
    /**
     * Playing a video on a videoplayer.
     *
     */
    public static void playVideo(final String videoUrl,
                                 final String cookies,
                                 final int position,
                                 final int mpId) {
        // Each call registers its own status receiver on the main thread. It is removed only when
        // reason 103 arrives.
        CoreEntries.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                /* Receives status updates from the VideoPlayer */
                BroadcastReceiver webkitReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Reason 100 maps to 1004. Reason 101 maps to 1001 with argument 0, and
                        // 102 to 1001 with argument 1. Reason 103 unregisters this receiver. A
                        // missing reason reads as 0 and is ignored.
                        switch (intent.getIntExtra("reason", 0)) {
                            case 100:
                                postMMPlayerMessage(
                                        intent.getIntExtra("AndroidMediaPlayer",
                                                           0),
                                        1004,
                                        0);
                                break;

                            case 101:
                                postMMPlayerMessage(
                                        intent.getIntExtra("AndroidMediaPlayer",
                                                           0),
                                        1001, /* VideoPlayer error */
                                        0);
                                break;

                            case 102:
                                postMMPlayerMessage(
                                        intent.getIntExtra("AndroidMediaPlayer",
                                                           0),
                                        1001, /* VideoPlayer error */
                                        1);
                                break;

                            case 103:
                                try {
                                    context.unregisterReceiver(this);
                                } catch (SecurityException se) {
                                    /* No unregistration */
                                }
                                break;
                                
                            default:
                                break;
                        }
                    }
                };

                try {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.opera.core.VideoPlayer.status");
                    CommonUtils.getActivity().registerReceiver(webkitReceiver,
                                                               intentFilter);

                    /* Open the video player */
                    Intent launchPlayer =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(videoUrl),
                                CommonUtils.getActivity(),
                                VideoPlayer.class);
                    launchPlayer.putExtra("AndroidMediaPlayer",
                                          mpId);
                    launchPlayer.putExtra("AndroidMPCookies",
                                          cookies);
                    launchPlayer.putExtra("position",
                                          position);
                    CommonUtils.getActivity().startActivity(launchPlayer);
                } catch (ActivityNotFoundException anfe) {
                    // No player started, so no status will arrive. The receiver is removed here
                    // instead.
                    CommonUtils.getActivity().unregisterReceiver(webkitReceiver);
                }
            }
        });
    }
    
    /**
     * Delay in milliseconds for the next background media check, in steps of 300.
     */
    static int pendingDelay = 0;

    /**
     * <p> Commands sent to the audio player service. </p>
     *
     */
    public static class Audio {

        /**
         * Send message to service for performing "pause" on the
         * audio player.
         *
         * @param mpId the Id of the audio player
         */
        public static void pause(int mpId) {
            // Message 203 is pause. Nothing happens when the service is not connected, and a
            // failed send is posted as 1001.
            if (CoreMultimediaEntries.serviceBinder != null) {
                Messenger messenger = new Messenger(CoreMultimediaEntries.serviceBinder);
                try {
                    final Message msg = Message.obtain(null, 203, /* Pause */
                                                        mpId, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    /* Cannot connect/transmit to service */
                    CoreMultimediaEntries.postMMPlayerMessage(mpId,
                                                 1001, /* AudioPlayer error */
                                                 0);
                }
            }
        }

        /**
         * Send message to service for performing "play" on the
         * audio player.
         *
         * @param mpId the Id of the audio player
         */
        public static void play(int mpId) {
            // Message 202 is play. Nothing happens when the service is not connected, and a failed
            // send is posted as 1001.
            if (CoreMultimediaEntries.serviceBinder != null) {
                Messenger messenger = new Messenger(CoreMultimediaEntries.serviceBinder);
                try {
                    final Message msg = Message.obtain(null, 202, /* Play */
                                                        mpId, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    /* Cannot connect/transmit to service */
                    CoreMultimediaEntries.postMMPlayerMessage(mpId,
                                                 1001, /* AudioPlayer error */
                                                 0);
                }
            }
        }

        /**
         * Send message to service for performing "seekTo" on the
         * audio player.
         *
         * @param mpId the Id of the audio player
         * @param pos the position to seek to
         */
        public static void seekTo(int mpId, int pos) {
            if (CoreMultimediaEntries.serviceBinder != null) {
                Messenger messenger = new Messenger(CoreMultimediaEntries.serviceBinder);
                try {
                    // The seek position goes in arg2. A failed send is not reported.
                    final Message msg = Message.obtain(null, 205, /* Seek to */
                                                        mpId, pos);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    /* Cannot connect/transmit to service */
                }
            }
        }

        /**
         * Send message to service for performing "release" on the
         * audio player.
         *
         * @param mpId the Id of the audio player
         */
        public static void release(int mpId) {
            if (CoreMultimediaEntries.serviceBinder != null) {
                Messenger messenger = new Messenger(CoreMultimediaEntries.serviceBinder);
                try {
                    // Message 206 is release. A failed send is not reported.
                    final Message msg = Message.obtain(null, 206, /* Release */
                                                        mpId, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                     /* Cannot connect/transmit to service */
                }
            }
        }
    }

    /**
     * <p> Handles messages received from the audio player service. </p>
     *
     */
    static class AudioResponseHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            // arg1 carries the player id in every reply.
            switch (msg.what) {
                case 301: {
                    // Reply 301 unbinds the service on the main thread. Any
                    // IllegalArgumentException is ignored.
                    CoreEntries.getHandler().post(new Runnable() {
                        public void run() {
                            try {
                                CommonUtils.getActivity().unbindService(CoreMultimediaEntries.serviceConnection);
                            } catch (IllegalArgumentException iae) {
                            }
                            // No disconnect callback follows an unbind, so the next initAudio
                            // binds again.
                            CoreMultimediaEntries.serviceBinder = null;
                            CoreMultimediaEntries.serviceConnection = null;
                        }});
                    } break;

                case 302: {
                    CoreMultimediaEntries.postMMPlayerMessage(msg.arg1, 
                                                 1004,
                                                 0);
                    } break;

                case 303: {
                    CoreMultimediaEntries.postMMPlayerMessage(msg.arg1, 
                                                 1001, /* AudioPlayer error */
                                                 0);
                    } break;

                case 304: {
                    CoreMultimediaEntries.postMMPlayerMessage(msg.arg1, 
                                                 1001, /* AudioPlayer error */
                                                 1);
                    } break;

                // Replies 305 and 306 forward arg2 unchanged as the argument of 1002 and 1003.
                case 305: {
                    CoreMultimediaEntries.postMMPlayerMessage(msg.arg1, 
                                                 1002,
                                                 msg.arg2);
                    } break;

                case 306: {
                    CoreMultimediaEntries.postMMPlayerMessage(msg.arg1, 
                                                 1003,
                                                 msg.arg2);
                    } break;

                default:
                    break;
            }
        }
    }
}
