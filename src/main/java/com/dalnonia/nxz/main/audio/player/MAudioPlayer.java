/*
 * A FrameLayout audio player built on android.media.MediaPlayer. load hands the path to a LoadTask
 * on the TaskExecutor, and its callback always calls prepareMediaPlayer, with either the converted
 * path or the original one. Preparation runs as a second executor task under the widget's lock. It
 * replaces any earlier player and wires the prepared, error and completion listeners; once the
 * player is prepared, it shows the duration and starts playback. play, pause, the button and
 * progressHandler all share mediaPlayer. stop sets stopped, releases the player and clears every
 * message on the handler.
 */
package com.dalnonia.nxz.main.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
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

import java.io.IOException;

import unnamed.FormatUtils;
import unnamed.PlaybackListener;
import unnamed.PrivacyManager;
import unnamed.TaskExecutor;

public class MAudioPlayer extends FrameLayout {
    public ImageButton playButton;
    public TextView playTimeView;
    public TextView durationView;
    public RecoverSeekBar seekBar;
    /**
     * Set when the player is prepared and reused on completion, so the time label ends on the full
     * length.
     */
    public String durationText;

    public MediaPlayer mediaPlayer;
    /**
     * Called without a null check from both the error listener and the prepare failure path, so it
     * has to be set before load.
     */
    public ErrorListener errorListener;
    /**
     * Created in initView, so it exists from construction on; it is told onPlay and onPause.
     */
    public PlaybackListener playbackListener;
    // Set by stop(); a preparation that starts later leaves the player unmade.
    public boolean stopped;

    public MAudioPlayer(@NonNull Context context) {
        this(context, null);
    }

    public MAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MAudioPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Returns at once; conversion and preparation both happen on executor threads.
     */
    public void load(String path) {
        TaskExecutor.getInstance().execute(new LoadTask(this, path));
    }

    public void prepareMediaPlayer(final String path) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // stop() holds the same lock, so it cannot release the player while it is set up
                // here; once stop() has run the screen is gone and nothing is prepared.
                synchronized (MAudioPlayer.this) {
                    if (stopped) {
                        return;
                    }
                    try {
                        // The earlier player is stopped and released before it is replaced, so
                        // repeated loads leave only one live player.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                playTimeView.setText(FormatUtils.formatTime(0));
                                // Durations from 1 to 999 ms would become 0 seconds, so a fixed
                                // string is shown instead. For example, 650 ms shows
                                // min_play_time, while 65,000 ms shows formatTime(65). A duration
                                // of 0 or -1 also gives formatTime(0).
                                if (mp.getDuration() > 0 && mp.getDuration() < 1000) {
                                    durationText = getContext().getString(R.string.min_play_time);
                                } else {
                                    durationText = FormatUtils.formatTime(mp.getDuration() / 1000);
                                }
                                durationView.setText(durationText);
                                // The duration comes first and the position second; a position of
                                // 0 puts the bar at its start.
                                seekBar.setProgressAndMax(mp.getDuration(), 0.0F);
                                playButton.setImageResource(R.mipmap.icon_media_pause);
                                // When hasMembership(3) is false, playback still starts, then is paused
                                // after 1500 ms and the button disabled; the runnable sits on
                                // progressHandler, so stop() cancels it.
                                if (!PrivacyManager.getInstance().hasMembership(3)) {
                                    progressHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pause();
                                            playButton.setEnabled(false);
                                        }
                                    }, 1500);
                                } else {
                                    playButton.setEnabled(true);
                                }
                                // Playback starts here, in both branches, so the progress loop and
                                // onPlay come from play() right away.
                                play();
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                errorListener.onError();
                                // Returning true marks the error as handled, which keeps
                                // MediaPlayer from also calling the completion listener.
                                return true;
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // The progress loop stops as soon as the player is no longer
                                // playing, so without this the label and bar would stay at the
                                // last tick's values instead of the end.
                                playTimeView.setText(durationText);
                                seekBar.setProgressAndMax(mp.getDuration(), mp.getDuration());
                                playButton.setImageResource(R.mipmap.icon_media_play);
                            }
                        });
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unplayable file makes prepare throw instead of calling the error listener,
                        // so the listener is told here, on the main thread.
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorListener.onError();
                            }
                        });
                    }
                }
            }
        });
    }

    public void setOnErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * After start, playbackListener hears onPlay. A player that has not finished preparing still
     * causes the call when one is set.
     */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            playButton.setImageResource(R.mipmap.icon_media_pause);
            // First progress tick comes after 500 ms; the handler then polls every 200 ms while
            // playing. A tick still pending from before a pause is dropped, so one loop runs.
            progressHandler.removeMessages(1);
            progressHandler.sendEmptyMessageDelayed(1, 500);

            if (playbackListener != null) {
                playbackListener.onPlay();
            }
        }
    }

    /**
     * Pending progress ticks are not removed here; the next tick sees that the player is not
     * playing and ends the loop.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playButton.setImageResource(R.mipmap.icon_media_play);

            if (playbackListener != null) {
                playbackListener.onPause();
            }
        }
    }

    /**
     * This takes the same monitor as the block in prepareMediaPlayer, so it waits for any
     * preparation in progress to finish.
     */
    public synchronized void stop() {
        stopped = true;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // a released player must not be used again
            mediaPlayer = null;

            if (playbackListener != null) {
                playbackListener.onPause();
            }
        }
        // This runs even when no player exists, which clears both progress ticks and any runnable
        // posted to the handler.
        progressHandler.removeCallbacksAndMessages(null);
    }

    public final void initView(Context context) {
        View root = inflate(context, R.layout.layout_audio_player, null);
        addView(root);
        playTimeView = root.findViewById(R.id.tv_audio_play_time);
        durationView = root.findViewById(R.id.tv_audio_duration);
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
                    play();
                }
            }
        });

        // Clicks before a player is prepared do nothing, because mediaPlayer is still null.
        playbackListener = new PlaybackListener(context);
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the view. The error
     * runnable and the timed pause are posted here too, which is why stop can clear them.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                // A tick that arrives after stop finds no player and ends without rescheduling.
                if (mediaPlayer == null) return;

                if (mediaPlayer.isPlaying()) {
                    // Milliseconds become whole seconds by integer division; for example, 65,300
                    // ms is shown as formatTime(65).
                    playTimeView.setText(FormatUtils.formatTime(mediaPlayer.getCurrentPosition() / 1000));
                    seekBar.setProgressAndMax(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                    sendEmptyMessageDelayed(1, 200);
                }
            }
        }
    };

    /**
     * One callback with no details; both a prepare IOException and a MediaPlayer error lead here.
     */
    public interface ErrorListener {
        void onError();
    }
}
