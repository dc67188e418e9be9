package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnonia.nxz.bill.BillFragment;
import com.dalnonia.nxz.main.MainFragment;
import com.dalnonia.nxz.mine.MineFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensMainActivityWhoseThreeTabsShowTheirFragments() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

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
            assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().getFragments().get(i)));
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title_tv);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
    }
}
