/*
 * Checks MainActivity's home page under Robolectric: how the storage tiles handle the permission,
 * the banner's pages and timing, the reservation type each service tile opens, and the help popup
 * opened from both the home page and MemberActivity. setUp builds the activity, takes the first
 * fragment's view as the home page and drains the started-activity queue. After that, each
 * getNextStartedActivity call sees only what a test's clicks started. popup and assertStarted read
 * the newest popup window and the next started intent, asserting on each as they go.
 */
package com.dalnonia.nxz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;
import com.dalnonia.nxz.TestSupport;
import com.dalnonia.nxz.main.audio.ui.DeviceAudioActivity;
import com.dalnonia.nxz.main.common.ui.PayReserveActivity;
import com.dalnonia.nxz.main.common.widget.SystemLockTabPagerView;
import com.dalnonia.nxz.main.doc.ui.DeviceDocActivity;
import com.dalnonia.nxz.main.photo.ui.DevicePhotoActivity;
import com.dalnonia.nxz.main.video.ui.WeChatVideoActivity;
import com.dalnonia.nxz.mine.ui.MemberActivity;
import com.ms.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private MainActivity main;
    private View home;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home = main.getSupportFragmentManager().getFragments().get(0).getView();
        shadowOf(main).getNextStartedActivity(); // MainActivity's own storage permission request
    }

    @Test
    public void storageTilesAskForThePermissionUntilGrantedThenOpenTheirScreens() {
        int[] tiles = {R.id.main_photo_ll, R.id.main_video_ll, R.id.main_audio_btn, R.id.main_doc_btn};
        for (int tile : tiles) {
            // Reset before each click so that the latest dialog is the one this tile opened.
            ShadowDialog.reset();
            home.findViewById(tile).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Without the permission, each tile shows the app's permission dialog instead of
            // opening its screen.
            assertTrue(dialog.findViewById(R.id.dialog_permission_right_btn).isShown());
        }
        // Null here proves that none of the four clicks started a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Denied once (not for good): the tile asks the system again, with no settings dialog.
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Marks both permissions as refused once but not for good, which is how the system
            // reports a plain refusal.
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowDialog.reset();
        // Kept so the test can check by identity that the next click makes a new request.
        ShadowActivity.PermissionsRequest atStart = shadowOf(main).getLastRequestedPermission();
        home.findViewById(R.id.main_photo_ll).performClick();
        assertNotSame(atStart, shadowOf(main).getLastRequestedPermission());
        // The new request asks for both storage permissions.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertNull(ShadowDialog.getLatestDialog());

        // Once both are granted, the photo and video tiles open a source popup first, while the
        // audio and doc tiles open their screens directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.main_photo_ll).performClick();
        popup().getContentView().findViewById(R.id.tv_scan_source_device).performClick();
        assertStarted(DevicePhotoActivity.class);
        home.findViewById(R.id.main_video_ll).performClick();
        popup().getContentView().findViewById(R.id.tv_scan_source_wechat).performClick();
        assertStarted(WeChatVideoActivity.class);
        home.findViewById(R.id.main_audio_btn).performClick();
        assertStarted(DeviceAudioActivity.class);
        home.findViewById(R.id.main_doc_btn).performClick();
        assertStarted(DeviceDocActivity.class);
    }

    @Test
    public void bannerShowsTwoPagesWithIndicatorsAndTurnsEveryThreeSeconds() throws Exception {
        Banner banner = home.findViewById(R.id.main_banner);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        LinearLayout indicators = (LinearLayout) banner.getChildAt(1);
        // The banner's first child is taken as its ViewPager and its second child as the indicator
        // row. Two pages give two indicators, with the first one checked.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(R.drawable.home_banner_check, imageRes(indicators.getChildAt(0)));
        assertEquals(R.drawable.home_banner_uncheck, imageRes(indicators.getChildAt(1)));
        // The remote picture shows the bundled banner while it loads and if it fails; no test waits on it.
        assertEquals(R.mipmap.banner1, imageRes(pager.getChildAt(1)));
        ImageView first = (ImageView) pager.getChildAt(0);
        // The first page loads a remote picture, and this wait only needs some drawable to be set.
        TestSupport.waitUntil(() -> first.getDrawable() != null);

        // Worked timing: at 2900 ms the page has not yet turned. 100 ms more reaches 3000 ms, and
        // page 1 shows with its indicator checked. Another 3000 ms wraps back to page 0.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.home_banner_check, imageRes(indicators.getChildAt(1)));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void serviceTilesOpenTheReservationOfTheirType() {
        int[] tiles = {R.id.main_wechat_ll, R.id.main_sms_ll, R.id.main_contacts_ll,
                R.id.main_calllog_ll, R.id.main_udisk_ll, R.id.main_wxid_ll};
        // Tile i opens PayReserveActivity with type i + 1, so the wechat tile gives 1 and the wxid
        // tile gives 6. The default of 0 makes a missing extra fail.
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(i + 1, assertStarted(PayReserveActivity.class).getIntExtra("type", 0));
        }
    }

    @Test
    public void phoneSystemAndLockRowsOfHomeAndMemberCentreOpenTheHelpPopupOnTheirPage() {
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        View[] rows = {home.findViewById(R.id.main_phone_system), home.findViewById(R.id.main_phone_lock),
                member.findViewById(R.id.member_phone_system), member.findViewById(R.id.member_phone_lock)};
        // On both screens the rows go system then lock, so i % 2 gives 0 for the system rows and 1
        // for the lock rows.
        for (int i = 0; i < rows.length; i++) {
            int type = i % 2;
            rows[i].performClick();
            ShadowLooper.idleMainLooper();
            PopupWindow popup = popup();
            SystemLockTabPagerView pagerView = popup.getContentView().findViewById(R.id.system_check_pager);
            assertEquals(2, pagerView.tabLayout.getTabCount());
            assertEquals(type, pagerView.viewPager.getCurrentItem());
            assertTrue(pagerView.tabLayout.getTabAt(type).getCustomView()
                    .findViewById(R.id.pay_select_tab_tv).isSelected());
            // This view is found through the pager whichever page is current, which only works
            // while both pages exist inside the pager.
            TextView lockTop = pagerView.viewPager.findViewById(R.id.lock_pager_top_tv);
            assertEquals(main.getString(R.string.system_pager_top_text), lockTop.getText().toString());
            // Closed so that the next row has to show a popup of its own.
            popup.dismiss();
        }
    }

    /**
     * Returns the application's newest popup window and asserts that it is showing.
     */
    private PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Takes the next started intent off the queue and checks its target. If a click started
     * nothing, the intent is null and getComponent fails.
     */
    private Intent assertStarted(Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int imageRes(View view) {
        // Returns the resource id that Robolectric's drawable shadow records for a drawable built
        // from a resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
