/*
 * Runs on the executor from MAudioPlayer.load, giving the path to native conversion with a
 * LoadCallback that prepares the player.
 */
package com.dalnonia.nxz.main.audio.player;

import com.dalnonia.nxz.common.utils.JNI;

public class LoadTask implements Runnable {
    public final MAudioPlayer player;
    public final String path;

    public LoadTask(MAudioPlayer player, String path) {
        this.player = player;
        this.path = path;
    }

    @Override
    public void run() {
        new JNI().convertFile(path, new LoadCallback(this));
    }
}
