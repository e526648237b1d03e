package com.opera.core;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Audio service for one bound client, driven by Messenger requests. Replies: 301 when the last
 * player closes, 302 finished (arg2 1 on completion, 0 when the player was dropped), 303 playback
 * error, 304 unsupported source or failed start, 306 current position.
 */
public class AudioPlayer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    AudioPlayer$OpMediaPhoneListener phoneListener = null;
    HashMap<Integer, AudioPlayer$OpMediaPlayer> players = new HashMap<Integer, AudioPlayer$OpMediaPlayer>();
    Timer timeupdateTimer;
    Messenger clientMessenger = null;
    private final Messenger requestMessenger = new Messenger(
            new AudioPlayer$RequestHandler(this, this));

    /**
     * Players are keyed by the client's id. Id 0 is never stored, so 0 means not found.
     */
    private int findPlayerId(MediaPlayer p) {
        synchronized (players) {
            for (Map.Entry<Integer, AudioPlayer$OpMediaPlayer> entry : players.entrySet()) {
                if (entry.getValue() == p) {
                    return entry.getKey().intValue();
                }
            }
        }

        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return requestMessenger.getBinder();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        int id = findPlayerId(player);

        if (clientMessenger != null && id != 0) {
            sendMessage(302, id, 1);
        }
    }

    /**
     * Ends the whole process, not only the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int id = findPlayerId(mp);

        if (clientMessenger != null && id != 0) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    sendMessage(304, id, 0);
                    break;

                default:
                    sendMessage(303, id, 0);
                    break;
            }
        }

        return true;
    }

    /**
     * Forgets the client and its players. Returning false means onRebind will not be called.
     */
    @Override
    public boolean onUnbind(Intent i) {
        synchronized (players) {
            if (clientMessenger != null) {
                players.clear();
                clientMessenger = null;
            }
        }

        return false;
    }

    /**
     * Callers check clientMessenger first. A failed send is ignored.
     */
    final void sendMessage(int msg, int v1, int v2) {
        try {
            clientMessenger.send(Message.obtain(null, msg, v1, v2));
        } catch (RemoteException e) {
        }
    }

    // Reports the position of every playing player to the client
    public final void sendTimeUpdate() {
        if (clientMessenger != null) {
            // Runs on the timer thread while requests change the map on the handler thread, hence
            // the lock.
            synchronized (players) {
                for (Map.Entry<Integer, AudioPlayer$OpMediaPlayer> entry : players.entrySet()) {
                    try {
                        if (entry.getValue().isPlaying()) {
                            sendMessage(
                                    306,
                                    entry.getKey(),
                                    entry.getValue().getCurrentPosition());
                        }
                    } catch (IllegalStateException e) {
                        // Not important, just skip it...
                    }
                }
            }
        }
    }
}
