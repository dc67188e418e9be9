/*
 * Checks that the WeChat photo screen counts only photos in WeChat folders, narrows them with the
 * time filter and recovers a whole day at once. Five photos are written: three in WeChat paths,
 * two from one hour ago and one from twelve days ago, plus a camera and a QQ photo that must not
 * count. The membership is bought before the screen opens, so the recovery click leads straight to
 * the finish dialog with no pay screen.
 */
package com.dalnonia.nxz.main.photo.ui;

import static com.dalnonia.nxz.TestSupport.waitUntil;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.DAY;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.HOUR;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.choose;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.photo;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.row;
import static com.dalnonia.nxz.main.photo.ui.PhotoTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestAccounts;
import com.dalnonia.nxz.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import nxzserver.NxzServer;
import unnamed.AppPaths;

@RunWith(RobolectricTestRunner.class)
public class WeChatPhotoActivityTest {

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
    public void listsWeChatPhotosByDayAndRecoversAWholeDayForAMember() throws Exception {
        photo("tencent/MicroMsg/WeiXin/w1.jpg", HOUR);
        photo("Pictures/WeiXin/w2.jpg", HOUR);
        // Twelve days back puts w3 in a day group of its own, separate from w1 and w2.
        photo("Android/data/com.tencent.mm/MicroMsg/abc/image2/w3.png", 12 * DAY);
        photo("DCIM/Camera/camera.jpg", HOUR);
        photo("tencent/MobileQQ/qq.jpg", HOUR);
        PhotoTestSupport.login("13800000002");
        // Buying the membership here, after the login, means the recovery click below never starts
        // PayMemberActivity.
        TestAccounts.buyMembership(new Intent().putExtra("type", 1));

        WeChatPhotoActivity screen = Robolectric.buildActivity(WeChatPhotoActivity.class).setup().get();
        waitUntil(() -> screen.scanStatus == 4);
        ShadowLooper.idleMainLooper();
        assertEquals("3 files found", text(screen, R.id.tv_scan_num_wc));
        // Three files on two days make five rows: today's header, w1, w2, then the header for
        // twelve days ago and w3.
        assertEquals(5, screen.photoAdapter.getData().size());

        screen.findViewById(R.id.ll_scan_filter_time_wc).performClick();
        // Item 2 of the time popup leaves one of the three files, and item 0 restores all of them
        // before the selection is made.
        choose(screen.timePopup, 2);
        assertEquals("1 files found", text(screen, R.id.tv_scan_num_wc));
        screen.findViewById(R.id.ll_scan_filter_time_wc).performClick();
        choose(screen.timePopup, 0);

        RecyclerView list = screen.findViewById(R.id.rv_photo_list_wc);
        // Row 0 is today's header, and its date check selects both files of that day, w1 and w2.
        row(list, 0).findViewById(R.id.item_date_check).performClick();
        assertEquals("2 selected", text(screen, R.id.tv_choose_photo_wc));
        screen.recoveryButton.performClick();
        assertEquals(screen.getString(R.string.recovery_path, AppPaths.RECOVERY_PATH), PhotoTestSupport.finishDialogText());
        assertArrayEquals(new String[]{"w1.jpg", "w2.jpg"}, PhotoTestSupport.names(new File(AppPaths.RECOVERY_PATH)));
    }
}
