package com.opera.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A MediaPlayer that keeps its URL and cookies and prepares on the first start. autoResume is
 * false while the client wants it playing.
 */
class AudioPlayer$OpMediaPlayer extends MediaPlayer {
    private boolean autoResume = true;
    private AudioPlayer owner;
    private String url, cookies;
    private boolean prepared = false;

    AudioPlayer$OpMediaPlayer(AudioPlayer o, String u, String c) {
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
                // eHeaders is null when there are no cookies.
                method.invoke(this,
                        owner,
                        Uri.parse(url),
                        eHeaders);
            } catch (ClassNotFoundException e) {
                this.setDataSource(url);
            } catch (IllegalAccessException e) {
                this.setDataSource(url);
            } catch (InvocationTargetException e) {
                this.setDataSource(url);
            } catch (NoSuchMethodException e) {
                this.setDataSource(url);
            }

            this.prepare();
            // Set only after prepare succeeds, so a failed attempt is tried again on the next
            // start.
            prepared = true;
        }
    }
}
