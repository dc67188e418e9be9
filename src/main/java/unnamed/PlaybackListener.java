package unnamed;

import android.content.Context;
import android.media.AudioManager;

/** Holds the audio focus while a player plays, so other apps' sound steps aside. */
public class PlaybackListener {
    private final AudioManager audioManager;

    public PlaybackListener(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void onPlay() {
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void onPause() {
        audioManager.abandonAudioFocus(null);
    }
}
