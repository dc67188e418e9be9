/*
 * Drives the document recovery screen end to end under Robolectric, like the audio test, but adds
 * a filter on document type. Here the scan is given up rather than resumed. setUp places seven
 * files of known ages in phone, WeChat, QQ and Weibo folders; one of them is a song the scan must
 * skip. The second test checks that recreating the screen cancels the old FileScanner.
 */
package com.dalnonia.nxz.main.doc.ui;

import static com.dalnonia.nxz.main.MediaTestSupport.assertCount;
import static com.dalnonia.nxz.main.MediaTestSupport.dialogView;
import static com.dalnonia.nxz.main.MediaTestSupport.pick;
import static com.dalnonia.nxz.main.MediaTestSupport.put;
import static com.dalnonia.nxz.main.MediaTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import nxzserver.NxzServer;
import unnamed.AppPaths;
import unnamed.FileScanner;
import unnamed.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceDocActivityTest {

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.prepare();
        // put's second argument acts as the age in days; the six documents have ages 0, 0, 1, 3,
        // 10 and 40.
        put("Documents/report.docx", 0);
        put("tencent/MicroMsg/Download/list.xlsx", 0);
        put("Documents/data.csv", 1);
        put("Download/plan.pdf", 3);
        put("tencent/QQfile_recv/notes.txt", 10);
        put("sina/weibo/slides.pptx", 40);
        put("Music/song.mp3", 0);
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void homeButtonScanSourcesTimesTypesSelectAndRecoverBehindTheGates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_doc_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDocActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<DeviceDocActivity> screen = Robolectric.buildActivity(DeviceDocActivity.class, open).create();
        // give up once the walk is through (the screen, only created, doesn't see it yet): all found stay
        TestSupport.waitUntil(() -> Integer.valueOf(4).equals(screen.get().viewModel.getScanState().getValue()));
        // Cancel opens the pause dialog, and give up closes it along with the scan dialog, so the
        // dialog's count view is gone at once.
        dialogView(R.id.ib_scan_dialog_cancel).performClick();
        dialogView(R.id.btn_scan_give_up).performClick();
        assertNull(dialogView(R.id.tv_scan_dialog_num));
        DeviceDocActivity doc = MediaTestSupport.show(screen);
        // Eleven rows: six documents plus a header for each of the five distinct ages.
        assertCount(doc, R.id.tv_scan_num_all_doc, 6);
        RecyclerView list = doc.findViewById(R.id.rv_doc_list_all);
        assertEquals(11, list.getAdapter().getItemCount());

        // sources WeChat, QQ, phone, Weibo; then every type; then types after a time filter
        View sourceBar = doc.findViewById(R.id.ll_scan_filter_source_all_doc);
        View timeBar = doc.findViewById(R.id.ll_scan_filter_time_all_doc);
        View typeBar = doc.findViewById(R.id.ll_scan_filter_type_all_doc);
        // Index 0, all sources, is skipped by the loop starting at 1 and checked when source 0
        // returns. WeChat holds list.xlsx, QQ notes.txt, the phone report, data and plan, and
        // Weibo slides.
        int[] perSource = {6, 1, 1, 3, 1};
        for (int source = 1; source < perSource.length; source++) {
            pick(sourceBar, source);
            assertCount(doc, R.id.tv_scan_num_all_doc, perSource[source]);
        }
        // The title follows the last source picked, index 4.
        assertEquals(doc.getString(R.string.sina_doc), text(doc, R.id.tv_title_doc));
        pick(sourceBar, 0);
        // Each of the six types matches exactly one file, since every document has a different
        // extension.
        for (int type = 1; type <= 6; type++) {
            pick(typeBar, type);
            assertCount(doc, R.id.tv_scan_num_all_doc, 1);
        }
        // Time 1 with type 6 still picked leaves one file; clearing the type then shows the four
        // files aged 0 to 3 days.
        pick(timeBar, 1);
        assertCount(doc, R.id.tv_scan_num_all_doc, 1);
        pick(typeBar, 0);
        assertCount(doc, R.id.tv_scan_num_all_doc, 4);
        MediaTestSupport.customRange(timeBar, 0, 1);
        assertEquals(doc.getString(R.string.last_time_smaller), ShadowToast.getTextOfLatestToast());
        // A range of 12 to 8 days ago keeps only notes.txt at 10 days.
        MediaTestSupport.customRange(timeBar, 12, 8);
        assertCount(doc, R.id.tv_scan_num_all_doc, 1);
        pick(timeBar, 0);
        assertCount(doc, R.id.tv_scan_num_all_doc, 6);

        // today's header takes its two files, then yesterday's one
        MediaTestSupport.clickInRow(list, 0, R.id.item_date_check);
        MediaTestSupport.clickInRow(list, 4, R.id.item_doc_check);
        assertEquals("3 selected", text(doc, R.id.tv_choose_doc_all));

        View recover = doc.findViewById(R.id.btn_recovery_scan_all_doc);
        recover.performClick();
        Intent login = shadowOf(doc).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        MediaTestSupport.logIn(login);
        recover.performClick();
        Intent pay = shadowOf(doc).getNextStartedActivity();
        assertEquals(PayMemberActivity.class.getName(), pay.getComponent().getClassName());
        // The payment screen asks for member type 4 here; setting that type before the OK result
        // lets the three selected files be recovered.
        assertEquals(4, pay.getIntExtra("type", 0));
        PrivacyManager.getInstance().setMemberType(4);
        shadowOf(doc).receiveResult(pay, Activity.RESULT_OK, null);
        assertEquals("Saved to: " + AppPaths.RECOVERY_PATH, MediaTestSupport.recoveredTo(3));
    }

    @Test
    public void theScreenMadeAnewStopsTheScanItStartedBefore() throws Exception {
        ActivityController<DeviceDocActivity> screen = Robolectric.buildActivity(DeviceDocActivity.class).setup();
        // docScanner lives in the view model, which recreate keeps, so a different instance
        // afterwards shows the scan was restarted.
        FileScanner first = screen.get().viewModel.docScanner;
        // turning the phone makes the screen anew, and it scans again with the same view model
        screen.recreate();
        assertNotSame(first, screen.get().viewModel.docScanner);
        // Reflection reads the private cancelled flag of the first scanner.
        Field cancelled = FileScanner.class.getDeclaredField("cancelled");
        cancelled.setAccessible(true);
        assertTrue(cancelled.getBoolean(first));
    }
}
