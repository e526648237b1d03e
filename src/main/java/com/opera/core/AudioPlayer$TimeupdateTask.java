package com.opera.core;

import java.util.TimerTask;

class AudioPlayer$TimeupdateTask extends TimerTask {
    private AudioPlayer player;

    public AudioPlayer$TimeupdateTask(AudioPlayer p) {
        player = p;
    }

    @Override
    public void run() {
        player.sendTimeUpdate();
    }
}
