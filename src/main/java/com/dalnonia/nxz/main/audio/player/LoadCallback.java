package com.dalnonia.nxz.main.audio.player;

import unnamed.ConvertCallback;

/**
 * Every outcome leads to preparation: success uses realPath, while failure or an invalid format
 * fall back to the original path.
 */
public class LoadCallback implements ConvertCallback {
    public final LoadTask task;

    public LoadCallback(LoadTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String realPath) {
        task.player.prepareMediaPlayer(realPath);
    }

    @Override
    public void onFailure() {
        task.player.prepareMediaPlayer(task.path);
    }

    @Override
    public void onInvalidFormat() {
        task.player.prepareMediaPlayer(task.path);
    }
}
