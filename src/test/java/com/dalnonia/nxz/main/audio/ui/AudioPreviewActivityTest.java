/*
 * Exercises AudioPreviewActivity as opened from the DeviceAudioActivity scan list. It covers
 * playback with the non-member time limit, converting a voice note to WAV before playing it,
 * refusing an unplayable file, and the login, pay and recover path. The second test closes a
 * preview before its file is loaded. setUp prepares storage, permissions, a signed-out state and
 * the server through MediaTestSupport. open relies on the list and audio fields that the first
 * test sets.
 */
package com.dalnonia.nxz.main.audio.ui;

import static com.dalnonia.nxz.main.MediaTestSupport.dialogView;
import static com.dalnonia.nxz.main.MediaTestSupport.put;
import static com.dalnonia.nxz.main.MediaTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.MediaTestSupport;
import com.dalnonia.nxz.main.audio.player.MAudioPlayer;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.search.model.AudioFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class AudioPreviewActivityTest {
    private RecyclerView list;
    private DeviceAudioActivity audio;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.prepare();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    /** The preview the scan list opens for the row at position, playing its file once prepared. */
    private AudioPreviewActivity open(int position) throws Exception {
        // NO_ID makes clickInRow click the row itself.
        MediaTestSupport.clickInRow(list, position, View.NO_ID);
        Intent intent = shadowOf(audio).getNextStartedActivity();
        assertEquals(AudioPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AudioPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void playsStopsANonMemberConvertsSilkRefusesTheUnplayableAndRecovers() throws Exception {
        // As the list lays out these three files at these ages, positions 5, 1 and 3 below reach
        // the song, the voice note and the broken file.
        File song = put("Music/song.mp3", 2);
        // a WeChat voice note: SILK header and three frames of 2, 1 and 3 bytes
        File voice = put("tencent/MicroMsg/voice2/ab/msg1.amr", 0,
                new byte[]{2, '#', '!', 'S', 'I', 'L', 'K', '_', 'V', '3', 2, 0, 9, 9, 1, 0, 9, 3, 0, 9, 9, 9});
        File broken = put("Music/broken.wav", 1);
        // This is where the voice conversion writes, and its media info is registered below so the
        // converted file can play.
        File converted = new File(AppPaths.CACHE_DIR, "dest.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(converted.getPath()), new ShadowMediaPlayer.MediaInfo(60, 0));
        // Setting this path as a data source throws, and the preview turns that into its
        // not-supported toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("not audio"));
        audio = Robolectric.buildActivity(DeviceAudioActivity.class).setup().get();
        // Scanning is over once the count view of the scan dialog is gone.
        TestSupport.waitUntil(() -> dialogView(R.id.tv_scan_dialog_num) == null);
        list = audio.findViewById(R.id.rv_audio_list_all);

        // the song plays, and a non-member's stops after 1.5 s
        AudioPreviewActivity preview = open(5);
        TestSupport.waitUntil(() -> preview.audioPlayer.mediaPlayer != null && preview.audioPlayer.mediaPlayer.isPlaying());
        // The 3000 ms in the song's media info shows as 00:03.
        assertEquals("00:03", text(preview, R.id.tv_audio_duration));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tv_audio_preview).getVisibility());
        // The user is not a member yet, so 1.5 s of playback stops the player and disables play.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(preview.audioPlayer.mediaPlayer.isPlaying());
        assertFalse(preview.findViewById(R.id.btn_audio_play).isEnabled());

        // the voice note goes through JNI: a silent WAV of 3 frames × 20 ms at 24 kHz plays
        AudioPreviewActivity voicePreview = open(1);
        TestSupport.waitUntil(() -> voicePreview.audioPlayer.mediaPlayer != null
                && voicePreview.audioPlayer.mediaPlayer.isPlaying());
        // The length is 44 header bytes plus 3 frames of 960 bytes each: 20 ms at 24 kHz is 480
        // samples, at 2 bytes per sample.
        assertEquals(44 + 3 * 960, converted.length());
        assertEquals(DataSource.toDataSource(converted.getPath()),
                shadowOf(voicePreview.audioPlayer.mediaPlayer).getDataSource());

        // an unplayable file: the toast, and the screen closes
        AudioPreviewActivity brokenPreview = open(3);
        TestSupport.waitUntil(brokenPreview::isFinishing);
        assertEquals(brokenPreview.getString(R.string.audio_not_support), ShadowToast.getTextOfLatestToast());

        // Back on the song's preview while still signed out, recovering asks for a login first.
        View recover = preview.findViewById(R.id.btn_recovery_audio_preview);
        recover.performClick();
        Intent login = shadowOf(preview).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        MediaTestSupport.logIn(login);
        recover.performClick();
        Intent pay = shadowOf(preview).getNextStartedActivity();
        assertEquals(PayMemberActivity.class.getName(), pay.getComponent().getClassName());
        // Once signed in but not a member, recovering opens the member purchase with type 3.
        assertEquals(3, pay.getIntExtra("type", 0));
        // Makes the account a type 3 member before the purchase result arrives, as a completed
        // purchase would.
        PrivacyManager.getInstance().setMemberType(3);
        shadowOf(preview).receiveResult(pay, Activity.RESULT_OK, null);
        assertEquals(View.GONE, preview.findViewById(R.id.tv_audio_preview).getVisibility());
        // The result hides the preview label and recovers the song into the recovery folder, whose
        // path the finish dialog shows.
        assertEquals("Saved to: " + AppPaths.RECOVERY_PATH, MediaTestSupport.recoveredTo(1));
        // under the name the list gave it
        File copy = new File(AppPaths.RECOVERY_PATH).listFiles()[0];
        assertTrue(copy.getName(), copy.getName().endsWith(".mp3"));
        // The copy holds all of the song's bytes.
        assertEquals(song.length(), copy.length());
    }

    @Test
    public void aPreviewClosedBeforeItsFileIsLoadedLeavesNoPlayer() throws Exception {
        File song = put("Music/song.mp3", 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PrivacyManager.getInstance().setMemberType(3);
        AudioFile file = new AudioFile();
        file.setPath(song.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPreviewActivity.class).putExtra("audio", file);
        ActivityController<AudioPreviewActivity> screen = Robolectric.buildActivity(AudioPreviewActivity.class, intent).setup();
        // Kept before destroy so the player can still be called after the screen is gone.
        MAudioPlayer player = screen.get().audioPlayer;
        screen.pause().stop().destroy();

        // the file's conversion ends only after the screen has closed
        player.prepareMediaPlayer(song.getPath());
        // Gives the conversion time to finish in the background, and idling then runs what it
        // posted to the main thread.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The player of the destroyed screen does not take up the loaded media player.
        assertNull(player.mediaPlayer);
    }
}
