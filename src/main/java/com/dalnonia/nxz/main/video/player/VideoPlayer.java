package com.dalnonia.nxz.main.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnonia.search.model.VideoFile;

/**
 * The preview's player: a VideoView centred in this frame, which keeps a start asked for before
 * the video is ready and plays once it is.
 */
public class VideoPlayer extends FrameLayout {
    public final VideoView videoView;

    public VideoPlayer(@NonNull Context context) {
        this(context, null);
    }

    public VideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoFile(VideoFile videoFile) {
        videoView.setVideoPath(videoFile.getPath());
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public void stopPlay() {
        videoView.stopPlayback();
    }

    /**
     * Frees the decoder. With clearTargetState a pending start is dropped too (as stopPlayback);
     * without it the video can be taken up again where it was.
     */
    public void release(boolean clearTargetState) {
        if (clearTargetState) {
            videoView.stopPlayback();
        } else {
            videoView.suspend();
        }
    }
}
