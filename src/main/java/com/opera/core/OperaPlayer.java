/*
 * Plays audio files through Android MediaPlayer objects keyed by integer ids, so several sounds
 * can play at once and be stopped one at a time or all together. play() hands out the next id at
 * once and posts the real work to the message handler. That work opens, prepares and starts the
 * file, deletes it, and stores the player in the shared map. stop() and stopAll() post to the same
 * handler, so they run after any play() work posted before them, and the map is guarded by its own
 * monitor. setMessageHandler must be called before any of these, since each one posts through it.
 */
package com.opera.core;

import android.media.MediaPlayer;

import com.opera.common.Log;
import com.opera.common.MessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class OperaPlayer
{
    /**
     * Map from play id to the MediaPlayer it started; only tasks running on the handler read or
     * change it, each under the map's monitor.
     */
    HashMap players = null;
    /**
     * Last id handed out. Ids start at 1 and grow with every play() call, whether or not that
     * playback later succeeds.
     */
    int playerCount = 0;

    private MessageHandler messageHandler;

    private static OperaPlayer instance = null;

    public OperaPlayer() {
        Log.d("OperaPlayer", "Create OperaPlayer");
        players = new HashMap();
    }

    public static synchronized OperaPlayer getInstance() {
        if (instance == null) {
            instance = new OperaPlayer();
        }
        return instance;
    }

    /**
     * Synchronized so the increment, the capture into the task and the returned value all see the
     * same count: the first call returns 1, and its task stores the player under 1.
     */
    final synchronized int play(final String path, final int loops) {
        Log.d("OperaPlayer", "filepath:" + path + " loopnumber:" + loops);
        playerCount++;
        messageHandler.post(new Runnable() {
            final private String filePath = path;
            final private int loopCount = loops;
            // Captured when the task is built, while play() still holds the lock, not when the
            // task later runs.
            final private int playerId = playerCount;
            public void run() {
                MediaPlayer mp = null;
                int retry = 3;

                // retry to request a MediaPlayer instance
                while (retry-- > 0) {
                    mp = new MediaPlayer();
                    if (mp != null)
                        break;
                }
                // Each task keeps its own flag, so a later play() cannot reset it mid-task: true
                // once a player exists and back to false if setting the source or preparing
                // fails. Only a true value lets playback start.
                boolean playing = true;
                try {
                    File audioFile = new File(filePath);
                    FileInputStream audioStream = new FileInputStream(audioFile);
                    try {
                        mp.setDataSource(audioStream.getFD());
                    } finally {
                        audioStream.close();
                    }
                    // prepare() runs synchronously on the handler's thread, so a slow file delays
                    // every task posted after it.
                    mp.prepare();
                } catch (IllegalStateException e) {
                    Log.d("OperaPlayer", e.getMessage());
                    e.printStackTrace();
                    mp.release();
                    playing = false;
                } catch (IOException e) {
                    Log.d("OperaPlayer", e.getMessage());

                    e.printStackTrace();
                    mp.release();
                    playing = false;
               }

                if (playing) {
                    mp.setLooping(false);
                    mp.start();
                    // The file is deleted only after playback has started; when setting the source
                    // or preparing fails, the file stays on disk.
                    File file = new File(filePath);
                    // remove file
                    file.delete();

                    // save MediaPlayer object
                    synchronized (players) {
                        players.put(playerId, mp);
                    }

                    // handle looping
                    if (loopCount > 1) {
                        // With loopCount 3 the listener restarts playback when the count reaches 2
                        // and 1, and stops at 0, so the sound plays three times and then leaves
                        // the map. With 0 or 1 no listener is set, and the player stays in the map
                        // until stop() or stopAll().
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            int remaining = loopCount;
                            final int id = playerId;

                            public void onCompletion(MediaPlayer mp) {
                                remaining--;

                                if ( remaining > 0) {
                                    mp.start();
                                } else {
                                    // Posts another removal task rather than releasing the player
                                    // directly inside the callback.
                                    stop(id);
                                }
                            }
                        });
                    }
                }
            }
        });
        return playerCount;
    }

    final void stopAll() {
        messageHandler.post(new Runnable()
        {
           public void run() {

               synchronized (players) {
                   Log.d("OperaPlayer", "stopAll");
                   for (int id : (Set<Integer>) players.keySet()) {
                           MediaPlayer mp = (MediaPlayer) players.get(id);
                           mp.stop();
                           mp.release();
                   }
                   players.clear();
               }
           }
        });

    }

    /**
     * Unknown ids, including ones already removed by a finished loop, are only logged.
     */
    final void stop(final int id) {
        messageHandler.post(new Runnable()
        {
           public void run() {
               // remove the MediaPlayer object from list
               synchronized (players) {
                   MediaPlayer mp = (MediaPlayer) players.get(id);
                   Log.d("OperaPlayer", "" + id + " stop");
                   if (mp != null) {
                       mp.stop();
                       mp.release();
                       players.remove(id);
                   } else
                       Log.d("OperaPlayer", "" + id + " no exists");
                }
            }
        });
    }

    public final void setMessageHandler(MessageHandler mh) {
        messageHandler = mh;
    }
}
