/*
 * Checks that the QQ photo screen counts only photos in QQ folders, groups them by day and
 * recovers a selected one after the membership is bought. Four photos are written: two in QQ
 * paths, one hour and three days old, and a WeChat and a camera photo that must be left out. The
 * user signs in before the screen opens, so the recovery click skips login and goes straight to
 * the pay screen, whose paid result starts the copy.
 */
package com.dalnonia.nxz.main.photo.ui;

import static com.dalnonia.nxz.TestSupport.waitUntil;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.DAY;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.HOUR;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.photo;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.row;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.common.ui.PayMemberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import nxzserver.NxzServer;
import unnamed.AppPaths;

@RunWith(RobolectricTestRunner.class)
public class QQPhotoActivityTest {

    @Before
    public void setUp() throws Exception {
        PhotoTestSupport.prepare();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        NxzServer.stop();
    }

    @Test
    public void listsQqPhotosByDayAndRecoversAfterBuyingTheMembership() throws Exception {
        photo("tencent/QQ_Images/q1.jpg", HOUR);
        photo("Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/q2.png", 3 * DAY);
        // These two photos lie outside the QQ paths, so the count of 2 below shows they were
        // filtered out.
        photo("tencent/MicroMsg/WeiXin/wechat.jpg", HOUR);
        photo("DCIM/Camera/camera.jpg", HOUR);
        PhotoTestSupport.login("13800000003");

        QQPhotoActivity screen = Robolectric.buildActivity(QQPhotoActivity.class).setup().get();
        // waitUntil polls until the scan reaches status 4, and idling the main looper then runs
        // the posted UI updates before any label is read.
        waitUntil(() -> screen.scanStatus == 4);
        ShadowLooper.idleMainLooper();
        assertEquals("2 files found", text(screen, R.id.tv_scan_num_qq));
        // Two files on two different days give four rows: today's header, q1, the header for three
        // days ago, and q2.
        assertEquals(4, screen.photoAdapter.getData().size());

        RecyclerView list = screen.findViewById(R.id.rv_photo_list_qq);
        // Row 3 is the last row, q2, which is why only q2.png appears in the recovery folder
        // below.
        row(list, 3).findViewById(R.id.item_photo_check).performClick();
        assertEquals("1 selected", text(screen, R.id.tv_choose_photo_qq));
        screen.recoveryButton.performClick();
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PayMemberActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The signed-in user has no membership yet, so the paid result handed back here is what
        // lets the copy run.
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK, TestAccounts.buyMembership(pay.intent));
        assertEquals(screen.getString(R.string.recovery_path, AppPaths.RECOVERY_PATH), PhotoTestSupport.finishDialogText());
        assertArrayEquals(new String[]{"q2.png"}, PhotoTestSupport.names(new File(AppPaths.RECOVERY_PATH)));
    }
}
