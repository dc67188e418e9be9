/*
 * Checks the video preview screen opened by tapping a file in the device video list. The clip's
 * date, size, hint and player path are checked, and a non-member's video stays paused after the
 * screen pauses and resumes. Recovery passes the same gates as the list screens: login, then the
 * pay screen for membership type 2, then a copy into the recovery folder. Last, recovery states
 * posted straight to the view model show that a started, running and cancelled recovery brings the
 * button back.
 */
package com.dalnonia.nxz.main.video.ui;

import static com.dalnonia.nxz.main.MediaTestSupport.dialogView;
import static com.dalnonia.nxz.main.MediaTestSupport.put;
import static com.dalnonia.nxz.main.MediaTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.MediaTestSupport;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;
import com.dalnonia.nxz.main.video.player.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.FormatUtils;
import unnamed.PrivacyManager;
import unnamed.RecoveryProgress;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.prepare();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void aTappedVideoPlaysWithTheHintAndIsRecoveredBehindTheGates() throws Exception {
        // The 3000 bytes set the size label: 3000 / 1024 ≈ 2.93, shown as "2.9KB".
        File video = put("DCIM/Camera/clip.mp4", 3, new byte[3000]);
        // A second video 20 days back gives the list two day groups: header, clip, header, old.
        put("Movies/old.mp4", 20);
        DeviceVideoActivity device = Robolectric.buildActivity(DeviceVideoActivity.class).setup().get();
        // The scan dialog closing shows that the device scan has finished and the list is filled.
        TestSupport.waitUntil(() -> dialogView(R.id.tv_scan_dialog_num) == null);
        // Row 1 is clip.mp4, and clicking the row itself with View.NO_ID, not a check box, is what
        // opens the preview.
        MediaTestSupport.clickInRow((RecyclerView) device.findViewById(R.id.rv_video_list_all), 1, View.NO_ID);
        Intent open = shadowOf(device).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<VideoPreviewActivity> screen = Robolectric.buildActivity(VideoPreviewActivity.class, open);
        // setup() runs through resume, so playback has already started when the state is checked.
        VideoPreviewActivity preview = screen.setup().get();

        assertEquals(FormatUtils.formatDate(video.lastModified()), text(preview, R.id.tv_video_date));
        assertEquals("2.9KB", text(preview, R.id.tv_video_size));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tv_video_preview).getVisibility());
        // The VideoView inside VideoPlayer is reached directly so that its Robolectric shadow can
        // report the path and the playback state.
        VideoView player = ((VideoPlayer) preview.findViewById(R.id.video_player)).videoView;
        ShadowVideoView shadow = shadowOf(player);
        assertEquals(video.getPath(), shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // a non-member's video stays paused on coming back
        screen.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());

        View recover = preview.findViewById(R.id.btn_recovery_video_preview);
        recover.performClick();
        Intent login = shadowOf(preview).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The second click must see the user signed in by this login, and it must lead on to the
        // pay screen.
        MediaTestSupport.logIn(login);
        recover.performClick();
        Intent pay = shadowOf(preview).getNextStartedActivity();
        assertEquals(PayMemberActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("type", 0));
        // The membership is set before the result arrives, because the result itself carries no
        // data.
        PrivacyManager.getInstance().setMemberType(2);
        shadowOf(preview).receiveResult(pay, Activity.RESULT_OK, null);
        // Once recovery is unlocked, the preview hint is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.tv_video_preview).getVisibility());
        assertEquals("Saved to: " + AppPaths.RECOVERY_PATH, MediaTestSupport.recoveredTo(1));
        // The copy keeps the original file name.
        assertTrue(new File(AppPaths.RECOVERY_PATH, "clip.mp4").exists());

        // a recovery that started, went on and was cancelled gives the button back
        for (int state : new int[]{1, 2, 3}) {
            // Each state is posted through setValue on the main thread, so the screen handles the
            // three in order; the total of 2 goes with each one.
            RecoveryProgress progress = new RecoveryProgress();
            progress.setState(state);
            progress.setTotal(2);
            preview.videoVM.getRecoveryState().setValue(progress);
        }
        // After the last state posted, 3, the button is enabled again and shows its usual label.
        assertTrue(recover.isEnabled());
        assertEquals(preview.getString(R.string.recovery_now), ((TextView) recover).getText().toString());
    }
}
