/*
 * Checks the route from WelcomeActivity into MainActivity and MainActivity's own behaviour. Its
 * three tabs must each drive the ViewPager to the right fragment and title, and the selected tab's
 * icon must change. Two back presses must end the process, and a denied storage permission must
 * lead to an offer to open settings. The main looper is idled after each tab selection so the
 * pager and fragment manager catch up before the asserts.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnonia.nxz.bill.BillFragment;
import com.dalnonia.nxz.main.MainFragment;
import com.dalnonia.nxz.mine.MineFragment;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensMainActivityWhoseThreeTabsShowTheirFragments() {
        // Welcome forwards to MainActivity and finishes itself.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Built from the forwarded intent, so whatever welcome put in it reaches MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tab);
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        Class<?>[] fragments = {MainFragment.class, BillFragment.class, MineFragment.class};
        int[] titles = {R.string.main, R.string.bill, R.string.mine};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            // Fragments sit in the fragment manager in tab order, so index i belongs to tab i.
            assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().getFragments().get(i)));
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title_tv);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
    }

    @Test
    public void selectedTabIconDiffersBackTwiceEndsTheProcessAndDeniedStorageOffersSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tab);
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        // With the third tab selected, the first tab shows its normal icon and the third its
        // selected icon.
        assertEquals(R.mipmap.tab_main_normal, tabIcon(tabs, 0));
        assertEquals(R.mipmap.tab_mine_select, tabIcon(tabs, 2));

        main.onBackPressed();
        // The first back press only shows a hint toast, and the process must still be alive.
        assertEquals(main.getString(R.string.click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.onBackPressed();
        List<String> events = MobclickAgent.getEvents();
        // The second press logs kill_process as the latest event and ends the process.
        assertEquals("kill_process", events.get(events.size() - 1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // MainActivity requested the storage permissions on start, with request code 0x1831.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0x1831, request.requestCode);
        // Denying just the first permission is enough to bring up the dialog, even though the
        // second is granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's right button dismisses it and opens this app's details page in system
        // settings through a package: URI.
        dialog.findViewById(R.id.dialog_permission_right_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    /**
     * Returns the mipmap resource id the tab's icon drawable was created from, so icons can be
     * compared by id.
     */
    private static int tabIcon(TabLayout tabs, int position) {
        ImageView icon = tabs.getTabAt(position).getCustomView().findViewById(R.id.tab_icon_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
