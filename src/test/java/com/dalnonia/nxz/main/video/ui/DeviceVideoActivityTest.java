/*
 * Exercises the three video scan screens that the home video tile's chooser opens. setUp writes
 * six videos and one text file, spread over 0, 2, 10 and 40 days back, and the choose helper opens
 * a screen through MainActivity exactly as a user would. The first test covers the scan dialog,
 * grouping by day, the time and source filters, selection by header and by file, and the login and
 * membership gates in front of recovery. The second test checks that the WeChat and QQ screens
 * pick only their own folders, and that giving up after a finished scan keeps the results.
 */
package com.dalnonia.nxz.main.video.ui;

import static com.dalnonia.nxz.main.MediaTestSupport.dialogView;
import static com.dalnonia.nxz.main.MediaTestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.dalnonia.search.model.VideoFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceVideoActivityTest {

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.prepare();
        // The offsets put the videos on four days: three on day 0, and one each on days 2, 10 and
        // 40.
        put("DCIM/Camera/a.mp4", 0);
        put("DCIM/Camera/b.mp4", 0);
        put("tencent/QQfile_recv/q1.mp4", 0);
        put("tencent/MicroMsg/video/w1.mp4", 2);
        put("tencent/MobileQQ/shortvideo/q2.mp4", 10);
        put("tencent/MicroMsg/video/w2.mp4", 40);
        // notes.txt is not a video, so it is left out of the counts of 6 below.
        put("Movies/notes.txt", 0);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    /** The screen the home video tile's chooser opens with the option of that id, created: its scan runs. */
    private static <T extends Activity> ActivityController<T> choose(int optionId, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_video_ll).performClick();
        // latestPopup is the chooser that the tile click just opened, and each option id picks one
        // screen.
        MediaTestSupport.latestPopup().findViewById(optionId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Only create() runs here, so the scan and its dialog start while the caller still
        // controls when the screen is shown.
        return Robolectric.buildActivity(screen, intent).create();
    }

    @Test
    public void chooserScanFilterSelectAndRecoverBehindTheGates() throws Exception {
        ActivityController<DeviceVideoActivity> screen = choose(R.id.tv_scan_source_device, DeviceVideoActivity.class);
        // pause and go on: the scan dialog counts to the end and closes
        dialogView(R.id.ib_scan_dialog_cancel).performClick();
        dialogView(R.id.btn_scan_continue).performClick();
        DeviceVideoActivity device = MediaTestSupport.show(screen);
        // 6 is the number of videos in setUp, so the counter has reached the end of the scan.
        TestSupport.waitUntil(() -> "6".equals(device.scanDialogNum.getText().toString()));
        TestSupport.waitUntil(() -> dialogView(R.id.tv_scan_dialog_num) == null);
        MediaTestSupport.assertCount(device, R.id.tv_scan_num_all_video, 6);
        // four days, a header each, newest first
        RecyclerView list = device.findViewById(R.id.rv_video_list_all);
        // Four day headers plus six files give 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());
        // Position 4 is the day-2 header, coming after today's header and its three files, and 2
        // is the view type that header rows report.
        assertEquals(2, list.getAdapter().getItemViewType(4));
        // the last list can arrive before status 4 (each LiveData posts on its own): 4 still groups it
        List<VideoFile> all = new ArrayList<>(device.scannedFiles);
        // setValue on the main thread delivers at once, so these three calls replay one exact
        // order of state and list.
        device.viewModel.getScanState().setValue(2);
        device.viewModel.getScanFiles().setValue(all.subList(0, 1));
        device.viewModel.getScanState().setValue(4);
        // The one-file list, arriving just before status 4, is grouped into one header and one
        // file.
        assertEquals(2, list.getAdapter().getItemCount());
        device.viewModel.getScanFiles().setValue(all);
        // The full list, arriving after status 4, is still grouped, back to 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());

        // time: last 7 days; a custom range ending before it starts; 12 to 5 days ago; all
        View timeBar = device.findViewById(R.id.ll_scan_filter_time_all_video);
        MediaTestSupport.pick(timeBar, 1);
        // Last 7 days keeps days 0 and 2: 3 + 1 = 4 files.
        MediaTestSupport.assertCount(device, R.id.tv_scan_num_all_video, 4);
        // A range from 0 to 1 day back ends before it starts, so it is refused with a toast and
        // the popup stays open.
        MediaTestSupport.customRange(timeBar, 0, 1);
        assertEquals(device.getString(R.string.last_time_smaller), ShadowToast.getTextOfLatestToast());
        assertTrue(device.timePopup.isShowing());
        MediaTestSupport.customRange(timeBar, 12, 5);
        // The range 12 to 5 days back keeps only q2, which is dated 10 days back.
        MediaTestSupport.assertCount(device, R.id.tv_scan_num_all_video, 1);
        MediaTestSupport.pick(timeBar, 0);
        // source: thumbnail caches (none here), then all again
        View sourceBar = device.findViewById(R.id.ll_scan_filter_source_all_video);
        MediaTestSupport.pick(sourceBar, 1);
        // None of the six files lies in a thumbnail cache, so this source filter shows 0.
        MediaTestSupport.assertCount(device, R.id.tv_scan_num_all_video, 0);
        MediaTestSupport.pick(sourceBar, 0);
        MediaTestSupport.assertCount(device, R.id.tv_scan_num_all_video, 6);

        // today's header takes its three files, then one file of another day
        MediaTestSupport.clickInRow(list, 0, R.id.item_date_check);
        // Row 5 is w1, the first file under the day-2 header at row 4, which makes 3 + 1 = 4
        // selected.
        MediaTestSupport.clickInRow(list, 5, R.id.item_video_check);
        assertEquals("4 selected", MediaTestSupport.text(device, R.id.tv_choose_video_all));

        // recover: signed out → login; no membership → PayMemberActivity; member → the recovery folder
        View recover = device.findViewById(R.id.btn_recovery_scan_all_video);
        recover.performClick();
        Intent login = shadowOf(device).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        MediaTestSupport.logIn(login);
        recover.performClick();
        Intent pay = shadowOf(device).getNextStartedActivity();
        assertEquals(PayMemberActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen is asked for membership type 2.
        assertEquals(2, pay.getIntExtra("type", 0));
        // The member type is set before RESULT_OK with null data is delivered, so the screen finds
        // a member when it handles the result.
        PrivacyManager.getInstance().setMemberType(2);
        shadowOf(device).receiveResult(pay, Activity.RESULT_OK, null);
        // The 4 matches the four selected files.
        assertEquals("Saved to: " + AppPaths.RECOVERY_PATH, MediaTestSupport.recoveredTo(4));
    }

    @Test
    public void weChatAndQqScreensScanTheirOwnFoldersGroupByDayAndFilterTimeAlike() throws Exception {
        // The WeChat screen is shown straight away, without touching its scan dialog.
        WeChatVideoActivity weChat = MediaTestSupport.show(choose(R.id.tv_scan_source_wechat, WeChatVideoActivity.class));
        TestSupport.waitUntil(() -> dialogView(R.id.tv_scan_dialog_num) == null);
        // Only w1 (day 2) and w2 (day 40) are in WeChat folders, so 2 files on two days give 4
        // rows.
        MediaTestSupport.assertCount(weChat, R.id.tv_scan_num_wc_video, 2);
        assertEquals(4, ((RecyclerView) weChat.findViewById(R.id.rv_video_list_wc)).getAdapter().getItemCount());
        MediaTestSupport.pick(weChat.findViewById(R.id.ll_scan_filter_time_wc_video), 1);
        // Last 7 days keeps w1 and drops w2.
        MediaTestSupport.assertCount(weChat, R.id.tv_scan_num_wc_video, 1);

        ActivityController<QQVideoActivity> screen = choose(R.id.tv_scan_source_qq, QQVideoActivity.class);
        // The scan must reach state 4 before giving up, so this checks giving up on a finished
        // scan rather than one still running.
        TestSupport.waitUntil(() -> Integer.valueOf(4).equals(screen.get().videoVM.getScanState().getValue()));
        dialogView(R.id.ib_scan_dialog_cancel).performClick();
        dialogView(R.id.btn_scan_give_up).performClick();
        // The scan dialog is gone after giving up.
        assertNull(dialogView(R.id.tv_scan_dialog_num));
        QQVideoActivity qq = MediaTestSupport.show(screen);
        // Even after giving up, q1 (day 0) and q2 (day 10) are both still listed, as two files on
        // two days.
        MediaTestSupport.assertCount(qq, R.id.tv_scan_num_qq_video, 2);
        assertEquals(4, ((RecyclerView) qq.findViewById(R.id.rv_video_list_qq)).getAdapter().getItemCount());
        MediaTestSupport.pick(qq.findViewById(R.id.ll_scan_filter_time_qq_video), 2);
        // Filter item 2 leaves one of the two QQ files.
        MediaTestSupport.assertCount(qq, R.id.tv_scan_num_qq_video, 1);
    }
}
