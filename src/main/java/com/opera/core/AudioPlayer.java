/*
 * Android service that plays audio for one client through Messenger messages. Requests 201 to 206
 * arrive on RequestHandler and create, start, pause, stop, seek and close players stored by
 * integer id. Replies go to the Messenger that sent the latest create request. A timer sends the
 * positions of playing players every second, and a phone-state listener pauses players during
 * calls and restarts them afterwards. Both are set up by the first create and torn down when the
 * last player closes. The players map is shared by the handler, timer and listener threads, and
 * each of them locks it on itself.
 */
package com.opera.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Registered on the first create request and unregistered when the last player closes.
     */
    OpMediaPhoneListener phoneListener = null;
    /**
     * Maps player id to player. Id 0 is never stored, so 0 also serves as "not found". Code that
     * iterates the map holds its lock.
     */
    HashMap<Integer, OpMediaPlayer> players = new HashMap<Integer, OpMediaPlayer>();
    Timer timeupdateTimer;
    /**
     * The current client, taken from replyTo of create requests. It is null until then and again
     * after unbind, and sendMessage needs it to be non-null.
     */
    Messenger clientMessenger = null;
    /**
     * Incoming requests go to RequestHandler, and onBind hands out its binder to clients.
     */
    private final Messenger requestMessenger = new Messenger(
            new RequestHandler(this));

    /**
     * Finds a player by identity with a linear search. Returns 0 when the player is not in the
     * map, for example after it was closed.
     */
    private int findPlayerId(MediaPlayer p) {
        synchronized (players) {
            for (Map.Entry<Integer, OpMediaPlayer> entry : players.entrySet()) {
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

        // Completion is reported as 302 with arg2 set to 1. Players not in the map are ignored,
        // and nothing is sent when there is no client.
        if (clientMessenger != null && id != 0) {
            sendMessage(302, id, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the whole process when the service is destroyed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int id = findPlayerId(mp);

        if (clientMessenger != null && id != 0) {
            // The progressive-playback error is reported as 304, the same code as a failed start;
            // every other error is reported as 303.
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
     * Drops all players and the client. Returning false means onRebind is not called for a later
     * bind.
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
     * A RemoteException, such as one from a client whose process has died, is ignored. Callers
     * check first that clientMessenger is non-null.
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
            synchronized (players) {
                for (Map.Entry<Integer, OpMediaPlayer> entry : players.entrySet()) {
                    try {
                        // Each message is 306 with the id and the position in milliseconds. A
                        // player in an invalid state throws IllegalStateException and is skipped.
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

    /**
     * Pauses every playing player when a call rings or is answered. When the call state returns to
     * idle, it starts each player whose autoResume is false, that is, one started by a 202 request
     * and not paused by a 203 since.
     */
    static class OpMediaPhoneListener extends PhoneStateListener {
        private AudioPlayer player;

        OpMediaPhoneListener(AudioPlayer o) {
            player = o;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // dont break, we want to do the same as in ringing.
                case TelephonyManager.CALL_STATE_RINGING:

                    synchronized (player.players) {
                        for (Map.Entry<Integer, OpMediaPlayer> entry : player.players.entrySet()) {
                            try {
                                if (entry.getValue().isPlaying()) {
                                    entry.getValue().pause();
                                }
                            } catch (IllegalStateException e) {
                                // Not important, just skip it...
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    synchronized (player.players) {
                        for (Map.Entry<Integer, OpMediaPlayer> entry : player.players.entrySet()) {
                            try {
                                if (!entry.getValue().isAutoResume()) {
                                    entry.getValue().start();
                                }
                            } catch (IllegalStateException e) {
                                // Not important, just skip it...
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * MediaPlayer that keeps its source URL and cookies so it can be prepared lazily on the first
     * start. It also tracks whether it is prepared and whether calls and seeks should leave it
     * alone.
     */
    static class OpMediaPlayer extends MediaPlayer {
        /**
         * True until a 202 request starts the player, and set back to true by a 203 pause. Only
         * players whose value is false are restarted after a call or a seek.
         */
        private boolean autoResume = true;
        private AudioPlayer owner;
        private String url, cookies;
        private boolean prepared = false;

        OpMediaPlayer(AudioPlayer o, String u, String c) {
            owner = o;
            url = u;
            cookies = c;
        }

        public final void setAutoResume(boolean ar) {
            autoResume = ar;
        }

        public final boolean isAutoResume() {
            return autoResume;
        }

        public final boolean isPrepared() {
            return prepared;
        }

        /**
         * A stopped player has to be prepared again before it can start.
         */
        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            prepared = false;
        }

        /**
         * Prepares once, and again after a stop; other calls do nothing. prepare() blocks until the
         * source is ready and throws IOException on failure.
         */
        public final void prepareDataSource() throws IOException {
            if (!prepared) {
                // Back to idle, so that a stopped or failed player takes its source again.
                reset();
                Class<?> cls;
                Map<String, String> eHeaders = null;
                if (cookies != null) {
                    eHeaders = new HashMap<String, String>();
                    eHeaders.put("Cookie", cookies);
                }

                // Use setDataSource(Context, Uri, Map) when available so the cookies
                // are sent as headers; otherwise fall back to the plain URL.
                try {
                    cls = Class.forName("android.media.MediaPlayer");
                    Method method = cls.getMethod("setDataSource",
                            new Class[] {
                                    Context.class,
                                    Uri.class,
                                    Class.forName("java.util.Map")
                            });
                    // owner is the service, passed as the Context. eHeaders stays null when there
                    // are no cookies.
                    method.invoke(this,
                            owner,
                            Uri.parse(url),
                            eHeaders);
                } catch (ClassNotFoundException e) {
                    this.setDataSource(url);
                } catch (IllegalAccessException e) {
                    this.setDataSource(url);
                } catch (InvocationTargetException e) {
                    // An exception raised inside the header-aware setDataSource also lands here,
                    // and the source is then set from the URL alone without the cookies.
                    this.setDataSource(url);
                } catch (NoSuchMethodException e) {
                    this.setDataSource(url);
                }

                // prepared becomes true only after prepare returns. A failure leaves it false, so
                // the next start request resets the player and tries again.
                this.prepare();
                prepared = true;
            }
        }
    }

    /**
     * Runs on the looper of the thread that created the service, so requests are handled one at a
     * time. The prepare call in a 202 request blocks this handler until the source is ready.
     */
    static class RequestHandler extends Handler {
        private AudioPlayer player;

        public RequestHandler(AudioPlayer p) {
            player = p;
        }

        @Override
        public void handleMessage(Message msg) {
            OpMediaPlayer pl;

            switch (msg.what) {
                case 201: // create a player for id arg1
                    final String url = msg.getData().getString("URL");
                    final String cookies = msg.getData().getString("COOKIES");

                    // Id 0 and a missing or empty URL are ignored without any reply.
                    if (msg.arg1 == 0
                            || (url == null || url.length() == 0)) {
                        break;
                    }

                    // A new client replaces the old one: stop, release and drop its players
                    if (player.clientMessenger != null && msg.replyTo != null
                            && !player.clientMessenger.equals(msg.replyTo)) {
                        synchronized (player.players) {
                            for (Map.Entry<Integer, OpMediaPlayer> entry : player.players.entrySet()) {
                                try {
                                    entry.getValue().stop();
                                } catch (IllegalStateException e) {
                                    // A player that never started cannot stop
                                }
                                entry.getValue().release();
                                // clientMessenger still points at the old client here, so the old
                                // client receives a 302 with arg2 set to 0 for each dropped
                                // player.
                                player.sendMessage(
                                        302,
                                        entry.getKey(),
                                        0);
                            }
                        }
                        synchronized (player.players) {
                            player.players.clear();
                        }
                    }

                    // A request without replyTo sets the client to null, and no replies are sent
                    // until a later create request supplies one.
                    player.clientMessenger = msg.replyTo;

                    pl = new OpMediaPlayer(player, url, cookies);
                    pl.setOnCompletionListener(player);
                    pl.setOnErrorListener(player);

                    synchronized (player.players) {
                        // Reusing an id replaces its map entry, and releases the player it held.
                        OpMediaPlayer replaced = player.players.put(msg.arg1, pl);
                        if (replaced != null) {
                            replaced.release();
                        }
                    }

                    // One timer serves all players. It first fires after 1000 ms and then every
                    // 1000 ms, on its own thread, until the last player closes.
                    if (player.timeupdateTimer == null) {
                        player.timeupdateTimer = new Timer();
                        TimeupdateTask task = new TimeupdateTask(
                                player);
                        player.timeupdateTimer.schedule(task,
                                1000,
                                1000);
                    }

                    // Call-state listening is registered once and lasts until the last player is
                    // closed.
                    if (player.phoneListener == null) {
                        player.phoneListener = new OpMediaPhoneListener(player);
                        ((TelephonyManager) player
                                .getSystemService(Context.TELEPHONY_SERVICE)).listen(
                                player.phoneListener,
                                PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    break;

                case 202: // start playback
                    pl = player.players.get(msg.arg1);
                    if (pl != null) {
                        try {
                            // A player that is not yet prepared, or has been stopped, is prepared
                            // here before it starts. An IOException or an IllegalStateException is
                            // reported as 304 and leaves autoResume unchanged.
                            pl.prepareDataSource();
                            pl.start();
                            pl.setAutoResume(false);
                        } catch (IOException e) {
                            player.sendMessage(
                                    304,
                                    msg.arg1, 0);
                        } catch (IllegalStateException e) {
                            player.sendMessage(
                                    304,
                                    msg.arg1, 0);
                        }
                    }
                    break;

                case 203: // pause
                    pl = player.players.get(msg.arg1);
                    if (pl != null) {
                        try {
                            // An unprepared player is never asked whether it is playing.
                            // autoResume is set to true even when nothing was playing, so calls
                            // and seeks no longer restart this player.
                            if (pl.isPrepared() && pl.isPlaying()) {
                                pl.pause();
                            }
                            pl.setAutoResume(true);
                        } catch (IllegalStateException e) {
                            // Not important, just skip it...
                        }
                    }
                    break;

                case 204: // stop
                    pl = player.players.get(msg.arg1);
                    if (pl != null) {
                        try {
                            // Stopping clears prepared, so the next start request prepares the
                            // source again. A paused player is not stopped.
                            if (pl.isPrepared() && pl.isPlaying()) {
                                pl.stop();
                            }
                        } catch (IllegalStateException e) {
                            // Not important, just skip it...
                        }
                    }
                    break;

                case 205: // seek to arg2
                    pl = player.players.get(msg.arg1);
                    // Only prepared players seek, and arg2 is the target position in milliseconds.
                    // A player started by 202 and not paused since is started again after the
                    // seek.
                    if (pl != null && pl.isPrepared()) {
                        try {
                            pl.seekTo(msg.arg2);
                            if (!pl.isAutoResume()) {
                                pl.start();
                            }
                        } catch (IllegalStateException e) {
                            // Not important, just skip it...
                        }
                    }
                    break;

                case 206: // close and release the player
                    pl = player.players.get(msg.arg1);
                    if (pl != null) {
                        try {
                            pl.stop();
                        } catch (IllegalStateException e) {
                            // Not important, just skip it...
                        }
                        // The player is released and removed from the map whether or not stop
                        // succeeded.
                        pl.release();

                        synchronized (player.players) {
                            player.players.remove(Integer.valueOf(msg.arg1));
                        }

                        // When the last player closes, the client is sent 301 and both the timer
                        // and the call listener are shut down. The next create request sets them
                        // up again.
                        if (player.players.size() == 0) {
                            if (player.clientMessenger != null) {
                                player.sendMessage(
                                        301,
                                        0, 0);
                            }

                            if (player.timeupdateTimer != null) {
                                player.timeupdateTimer.cancel();
                                player.timeupdateTimer = null;
                            }

                            if (player.phoneListener != null) {
                                ((TelephonyManager) player
                                        .getSystemService(Context.TELEPHONY_SERVICE)).listen(
                                        player.phoneListener,
                                        PhoneStateListener.LISTEN_NONE);
                                player.phoneListener = null;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the timer's own thread, which is why sendTimeUpdate locks the players map.
     */
    static class TimeupdateTask extends TimerTask {
        private AudioPlayer player;

        public TimeupdateTask(AudioPlayer p) {
            player = p;
        }

        @Override
        public void run() {
            player.sendTimeUpdate();
        }
    }
}
