/*
 * Checks that the play button of IjkAudioPlayer starts, and then pauses, whatever media player is
 * set in its mediaPlayer field.
 */
package com.dalnonia.nxz.main.audio.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.main.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IjkAudioPlayerTest {

    @Test
    public void playsAndPausesTheMediaPlayerACallerHandsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File song = MediaTestSupport.put("Music/song.mp3", 0);
        // ShadowMediaPlayer needs media info for this path: a 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        IjkAudioPlayer player = new IjkAudioPlayer(RuntimeEnvironment.getApplication());
        // Set directly, so the view never prepares a file itself and only the button's toggling is
        // under test.
        player.mediaPlayer = new AndroidMediaPlayer(song.getPath());

        player.findViewById(R.id.btn_audio_play).performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        // The second click pauses what the first click started.
        player.findViewById(R.id.btn_audio_play).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
    }
}
