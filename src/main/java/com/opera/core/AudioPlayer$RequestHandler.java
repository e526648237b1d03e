package com.opera.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;

/**
 * Handles client requests on the service's Messenger. arg1 is the player id in every request; ids
 * with no player are ignored.
 */
class AudioPlayer$RequestHandler extends Handler {
    private AudioPlayer player;
    private AudioPlayer service;

    public AudioPlayer$RequestHandler(AudioPlayer p, AudioPlayer s) {
        player = p;
        service = s;
    }

    @Override
    public void handleMessage(Message msg) {
        AudioPlayer$OpMediaPlayer pl;

        switch (msg.what) {
            case 201: // create a player for id arg1
                final String url = msg.getData().getString("URL");
                final String cookies = msg.getData().getString("COOKIES");

                // Id 0 is reserved for not-found lookups, and a player needs a non-empty URL.
                if (msg.arg1 == 0
                        || (url == null || url.length() == 0)) {
                    break;
                }

                // A new client replaces the old one: stop, release and drop its players
                if (player.clientMessenger != null && msg.replyTo != null
                        && !player.clientMessenger.equals(msg.replyTo)) {
                    synchronized (player.players) {
                        for (Map.Entry<Integer, AudioPlayer$OpMediaPlayer> entry : player.players.entrySet()) {
                            try {
                                entry.getValue().stop();
                            } catch (IllegalStateException e) {
                                // A player that never started cannot stop
                            }
                            entry.getValue().release();
                            // These replies still go to the old client, because clientMessenger is
                            // replaced only afterwards.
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

                player.clientMessenger = msg.replyTo;

                // The data source is not set here; prepareDataSource runs on the first start
                // request.
                pl = new AudioPlayer$OpMediaPlayer(player, url, cookies);
                pl.setOnCompletionListener(player);
                pl.setOnErrorListener(player);

                synchronized (player.players) {
                    // Reusing an id replaces its map entry, and releases the player it held.
                    AudioPlayer$OpMediaPlayer replaced = player.players.put(msg.arg1, pl);
                    if (replaced != null) {
                        replaced.release();
                    }
                }

                // One timer serves all players: position updates every second, the first after one
                // second.
                if (player.timeupdateTimer == null) {
                    player.timeupdateTimer = new Timer();
                    AudioPlayer$TimeupdateTask task = new AudioPlayer$TimeupdateTask(
                            (AudioPlayer) service);
                    player.timeupdateTimer.schedule(task,
                            1000,
                            1000);
                }

                // Call state is watched once, for as long as any player exists.
                if (player.phoneListener == null) {
                    player.phoneListener = new AudioPlayer$OpMediaPhoneListener(player);
                    ((TelephonyManager) service
                            .getSystemService(Context.TELEPHONY_SERVICE)).listen(
                            player.phoneListener,
                            PhoneStateListener.LISTEN_CALL_STATE);
                }

                break;

            case 202: // start playback
                pl = player.players.get(msg.arg1);
                if (pl != null) {
                    try {
                        // Prepares on first start; an IOException or IllegalStateException is
                        // reported as 304.
                        pl.prepareDataSource();
                        pl.start();
                        // Auto-resume off marks the player as wanted playing, so later seeks and
                        // call ends restart it.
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
                        if (pl.isPrepared() && pl.isPlaying()) {
                            pl.pause();
                        }
                        // Auto-resume on keeps the player paused after seeks and calls, even if it
                        // was not playing yet.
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
                // Seeking needs a prepared player; arg2 is the position in milliseconds.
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
                    pl.release();

                    synchronized (player.players) {
                        player.players.remove(Integer.valueOf(msg.arg1));
                    }

                    // After the last player closes, the client gets 301, the timer stops and call
                    // watching ends. The next create request sets them up again.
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
                            ((TelephonyManager) service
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
