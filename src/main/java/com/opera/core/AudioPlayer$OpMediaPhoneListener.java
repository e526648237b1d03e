package com.opera.core;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Map;

class AudioPlayer$OpMediaPhoneListener extends PhoneStateListener {
    private AudioPlayer player;

    AudioPlayer$OpMediaPhoneListener(AudioPlayer o) {
        player = o;
    }

    /**
     * Pauses every playing player when a call rings or goes off-hook, and restarts some of them
     * when the call ends.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // dont break, we want to do the same as in ringing.
            case TelephonyManager.CALL_STATE_RINGING:

                synchronized (player.players) {
                    for (Map.Entry<Integer, AudioPlayer$OpMediaPlayer> entry : player.players.entrySet()) {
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
            // Restarts only players whose auto-resume is false, meaning the client last started
            // them. Players the client paused stay paused.
            case TelephonyManager.CALL_STATE_IDLE:
                synchronized (player.players) {
                    for (Map.Entry<Integer, AudioPlayer$OpMediaPlayer> entry : player.players.entrySet()) {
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
