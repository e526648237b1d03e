package com.opera.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.opera.common.CommonUtils;
import com.opera.common.Log;

/**
 * Toggles plugin playback on a media play/pause or headset-hook key press.
 */
public class OperaPluginManager$MediaButtonIntentRec extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action))
            return;
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null)
            return;
        Log.d("PluginManager", "Media button action received, key code: " + event.getKeyCode());
        int keyAction = event.getAction();
        // Only key-down events are handled, so one button press toggles once instead of twice.
        if (KeyEvent.ACTION_DOWN == keyAction) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Goes through getInstance with the current activity. If no manager exists yet,
                // this call creates one.
                OperaPluginManager.getInstance(CommonUtils.getActivity())
                        .handlePlayPauseEvent();
                break;
            default:
                break;
            }
        }
    }
}
