/*
 * A FrameLayout that inflates the audio player layout and drives an IMediaPlayer through a
 * play/pause button, a time label and a seek bar. The button chooses between start and pause from
 * isPlaying. start begins a progress loop on progressHandler that refreshes the label and the bar
 * while the player is playing. Each entry point returns at once while mediaPlayer is null, so
 * nothing happens until that field is assigned.
 */
package com.dalnonia.nxz.main.audio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.common.widget.RecoverSeekBar;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import unnamed.FormatUtils;

public class IjkAudioPlayer extends FrameLayout {
    public ImageButton playButton;
    public TextView playTimeView;
    public RecoverSeekBar seekBar;

    /**
     * This class creates no player of its own; every use checks it for null first.
     */
    public IMediaPlayer mediaPlayer;

    public IjkAudioPlayer(@NonNull Context context) {
        this(context, null);
    }

    public IjkAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor chains here, so the layout is inflated and wired exactly once
     * however the view is built.
     */
    public IjkAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public void start() {
        if (mediaPlayer == null) return;

        mediaPlayer.start();
        playButton.setImageResource(R.mipmap.icon_media_pause);
        // First progress tick comes after 500 ms; the handler then reschedules itself every 200 ms
        // while playing. A tick still pending from before a pause is dropped, so one loop runs.
        progressHandler.removeMessages(1);
        progressHandler.sendEmptyMessageDelayed(1, 500);
    }

    public void pause() {
        if (mediaPlayer == null) return;

        // Pending ticks are left in place. The next tick sees that the player is not playing and
        // does not reschedule, so the loop ends.
        mediaPlayer.pause();
        playButton.setImageResource(R.mipmap.icon_media_play);
    }

    public final void initView(Context context) {
        View root = inflate(context, R.layout.layout_audio_player, null);
        addView(root);
        playTimeView = root.findViewById(R.id.tv_audio_play_time);
        seekBar = root.findViewById(R.id.seek_audio_play);

        playButton = root.findViewById(R.id.btn_audio_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null)
                    return;

                if (mediaPlayer.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so ticks and
     * their view updates run on that thread.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                if (mediaPlayer == null) return;

                if (mediaPlayer.isPlaying()) {
                    // The position in milliseconds becomes whole seconds by integer division; for
                    // example, 65,300 ms is passed as 65.
                    playTimeView.setText(FormatUtils.formatTime((int) (mediaPlayer.getCurrentPosition() / 1000)));
                    // The duration goes first and the current position second, the same order used
                    // in MAudioPlayer.
                    seekBar.setProgressAndMax(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                    // A tick reschedules only while the player is still playing, which is the only
                    // thing that keeps the loop alive.
                    sendEmptyMessageDelayed(1, 200);
                }
            }
        }
    };
}
