/*
 * Drives the audio recovery screen end to end under Robolectric. setUp resets the shared media
 * test state and places six files of known ages; the first test goes from the home button through
 * the scan dialog, the source and time filters and row selection, then past the login and
 * membership gates to the recovered files. The second test checks that recreating the screen
 * cancels the scanner the old screen started. tearDown stops NxzServer after each test, so no
 * server outlives a test.
 */
package com.dalnonia.nxz.main.audio.ui;

import static com.dalnonia.nxz.main.MediaTestSupport.assertCount;
import static com.dalnonia.nxz.main.MediaTestSupport.dialogView;
import static com.dalnonia.nxz.main.MediaTestSupport.pick;
import static com.dalnonia.nxz.main.MediaTestSupport.put;
import static com.dalnonia.nxz.main.MediaTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.MediaTestSupport;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.FileScanner;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceAudioActivityTest {

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.prepare();
        // put's second argument works as the file's age in days, as the time filters below show:
        // msg2 at 12 days is the one WeChat file in the 7 to 30 day range. cover.jpg is there to
        // be left out, since the scan counts five audio files.
        put("tencent/MicroMsg/voice2/ab/msg1.amr", 0);
        put("tencent/MicroMsg/voice2/cd/msg2.amr", 12);
        put("tencent/QQfile_recv/talk.mp3", 1);
        put("Recordings/meeting.m4a", 0);
        put("Music/song.mp3", 40);
        put("Music/cover.jpg", 0);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void homeButtonScanSourcesTimesSelectAndRecoverBehindTheGates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_audio_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceAudioActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<DeviceAudioActivity> screen = Robolectric.buildActivity(DeviceAudioActivity.class, open).create();
        // Cancelling opens the pause dialog and continuing resumes the scan, all while the screen
        // is only created and not yet shown.
        dialogView(R.id.ib_scan_dialog_cancel).performClick();
        dialogView(R.id.btn_scan_continue).performClick();
        DeviceAudioActivity audio = MediaTestSupport.show(screen);
        // The dialog's count view disappears once the scan is over, but the count view the
        // activity holds still reads the final total.
        TestSupport.waitUntil(() -> dialogView(R.id.tv_scan_dialog_num) == null);
        assertEquals("5", audio.dialogNumView.getText().toString());
        assertCount(audio, R.id.tv_scan_num_all_audio, 5);
        RecyclerView list = audio.findViewById(R.id.rv_audio_list_all);
        // Nine rows: the five files plus one day header for each distinct age, 0, 1, 12 and 40
        // days.
        assertEquals(9, list.getAdapter().getItemCount());

        // sources: WeChat, QQ, recordings; WeChat and 7 to 30 days; the custom range; all
        View sourceBar = audio.findViewById(R.id.ll_scan_filter_source_all_audio);
        View timeBar = audio.findViewById(R.id.ll_scan_filter_time_all_audio);
        pick(sourceBar, 1);
        assertCount(audio, R.id.tv_scan_num_all_audio, 2);
        assertEquals(audio.getString(R.string.wechat_audio), text(audio, R.id.tv_title_audio));
        pick(sourceBar, 2);
        assertCount(audio, R.id.tv_scan_num_all_audio, 1);
        pick(sourceBar, 3);
        assertCount(audio, R.id.tv_scan_num_all_audio, 1);
        pick(sourceBar, 1);
        pick(timeBar, 2);
        assertCount(audio, R.id.tv_scan_num_all_audio, 1);
        // customRange takes start and end ages in days, so 0 then 1 is an end before the start and
        // a toast refuses it; 13 to 11 keeps msg2 alone.
        MediaTestSupport.customRange(timeBar, 0, 1);
        assertEquals(audio.getString(R.string.last_time_smaller), ShadowToast.getTextOfLatestToast());
        MediaTestSupport.customRange(timeBar, 13, 11);
        assertCount(audio, R.id.tv_scan_num_all_audio, 1);
        pick(sourceBar, 0);
        // With all sources, 1 to 0 days keeps msg1, meeting and talk, giving 3; rows 1 and 2 below
        // are then today's two files under today's header.
        MediaTestSupport.customRange(timeBar, 1, 0);
        assertCount(audio, R.id.tv_scan_num_all_audio, 3);

        // two rows of today
        MediaTestSupport.clickInRow(list, 1, R.id.item_audio_check);
        MediaTestSupport.clickInRow(list, 2, R.id.item_audio_check);
        assertEquals("2 selected", text(audio, R.id.tv_choose_audio_all));

        View recover = audio.findViewById(R.id.btn_recovery_scan_all_audio);
        // Logged out, recovery first goes to LoginActivity; once logged in, the same click opens
        // PayMemberActivity with type 3. Setting member type 3 before the OK result lets the two
        // selected files be written.
        recover.performClick();
        Intent login = shadowOf(audio).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        MediaTestSupport.logIn(login);
        recover.performClick();
        Intent pay = shadowOf(audio).getNextStartedActivity();
        assertEquals(PayMemberActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(3, pay.getIntExtra("type", 0));
        PrivacyManager.getInstance().setMemberType(3);
        shadowOf(audio).receiveResult(pay, Activity.RESULT_OK, null);
        assertEquals("Saved to: " + AppPaths.RECOVERY_PATH, MediaTestSupport.recoveredTo(2));
        // the files keep the names the list gave them: day_number.extension
        for (String name : new File(AppPaths.RECOVERY_PATH).list()) {
            // The extension is amr or m4a because the two selected files were msg1.amr and
            // meeting.m4a.
            assertTrue(name, name.matches("\\d{8}_\\d{6}\\.(amr|m4a)"));
        }
    }

    @Test
    public void theScreenMadeAnewStopsTheScanItStartedBefore() throws Exception {
        ActivityController<DeviceAudioActivity> screen = Robolectric.buildActivity(DeviceAudioActivity.class).setup();
        // scanner is read from the view model, which recreate keeps, so a second read shows
        // whether a new scanner replaced this one.
        FileScanner first = screen.get().audioViewModel.scanner;
        // turning the phone makes the screen anew, and it scans again with the same view model
        screen.recreate();
        assertNotSame(first, screen.get().audioViewModel.scanner);
        // cancelled is private in FileScanner, so reflection reads it to prove the first scan was
        // told to stop.
        Field cancelled = FileScanner.class.getDeclaredField("cancelled");
        cancelled.setAccessible(true);
        assertTrue(cancelled.getBoolean(first));
    }
}
