/*
 * Main screen with three swipeable pages linked to a tab bar, each tab with a custom icon and
 * title. onCreate binds views, calls setupTabs, then asks for storage permissions if they are not
 * held. setupTabs builds the pages and tabs; the tab listener then calls updateTabIcon to switch
 * each tab's icon between selected and normal. Permission results list the denied permissions and
 * open a dialog that leads to the app's system settings. Two back presses within two seconds kill
 * the process.
 */
package com.dalnonia.nxz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mobads.action.BaiduAction;
import com.dalvoro.base.component.BaseActivity;
import com.dalvoro.base.dialog.BaseDialog;
import com.google.android.material.tabs.TabLayout;
import com.dalnonia.nxz.bill.BillFragment;
import com.dalnonia.nxz.common.adapter.ViewPagerAdapter;
import com.dalnonia.nxz.main.MainFragment;
import com.dalnonia.nxz.mine.MineFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import unnamed.LogUtil;
import unnamed.StoragePermissionChecker;
import unnamed.TabViewHolder;

public class MainActivity extends BaseActivity {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Rebuilt on every use around the current tab's custom view; it holds no state between calls.
     */
    public TabViewHolder tabHolder;
    /**
     * Time of the last back press that showed the exit hint, in milliseconds; 0 until the first
     * press.
     */
    public long lastBackPressTime;

    public final void bindViews() {
        viewPager = findViewById(R.id.main_viewpager);
        tabLayout = findViewById(R.id.main_tab);
    }

    /**
     * Positions 0 to 2 get their own icon pair. Any other position keeps the default, which shows
     * the main tab's selected icon in both states.
     */
    public final void updateTabIcon(TabLayout.Tab tab, boolean select) {
        View view = tab.getCustomView();
        if (view==null) return;
        tabHolder = new TabViewHolder(view);
        tabHolder.titleText.setSelected(select);
        int normal = R.mipmap.tab_main_select;
        int selected = R.mipmap.tab_main_select;
        switch (tab.getPosition()) {
            case 0:
                normal = R.mipmap.tab_main_normal;
                selected = R.mipmap.tab_main_select;
                break;
            case 1:
                normal = R.mipmap.tab_bill_normal;
                selected = R.mipmap.tab_bill_select;
                break;
            case 2:
                normal = R.mipmap.tab_mine_normal;
                selected = R.mipmap.tab_mine_select;
                break;
        }
        tabHolder.iconImage.setImageResource(select?selected:normal);
    }

    public final void setupTabs() {
        int[] resources = new int[]{R.string.main, R.string.bill, R.string.mine};
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MainFragment());
        fragments.add(new BillFragment());
        fragments.add(new MineFragment());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        // A limit equal to the page count keeps all three pages in memory, so switching tabs never
        // rebuilds them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        // This must come before the loop, because it creates the tabs that the loop fills with
        // custom views and titles.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < adapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.item_main_tab);
                View view = tab.getCustomView();
                if (view != null) {
                    tabHolder = new TabViewHolder(view);
                    tabHolder.titleText.setText(resources[i]);
                }
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabIcon(tab, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabIcon(tab, true);
            }
        });
        viewPager.setCurrentItem(0);
        // The listener only reacts to later changes, so the first icons are set by hand: tab 0
        // selected, the others normal.
        updateTabIcon(tabLayout.getTabAt(0), true);
        updateTabIcon(tabLayout.getTabAt(1), false);
        updateTabIcon(tabLayout.getTabAt(2), false);
    }

    public final void exitApp() {
        // The analytics call runs before the process is killed.
        MobclickAgent.onKillProcess(this);
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Two presses within 2000 ms exit. Example: a press at 10,000 shows the hint; a press at
        // 11,500 is 1,500 ms later and exits, while one at 12,500 is 2,500 ms later and shows the
        // hint again.
        if (now - lastBackPressTime > 2000) {
            showToast(getString(R.string.click_to_exit));
            lastBackPressTime = now;
        } else {
            exitApp();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_main);
        bindViews();
        setupTabs();
        if (!StoragePermissionChecker.isGranted(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0x1831);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes on to the ad SDK, whatever its request code.
        BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this activity's own request is checked. An empty result array is skipped, so no
        // dialog opens then.
        if (requestCode == 0x1831 && grantResults.length > 0) {
            List<String> denyPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // grantResults and permissions share the same order, so index i names the
                    // permission that was denied.
                    denyPermissions.add(permissions[i]);
                    LogUtil.debug("main_permission", "Permission denied: " + permissions[i]);
                }
            }
            if (!denyPermissions.isEmpty()) {
                showPermissionDialog(denyPermissions);
            }
        }
    }

    /**
     * Cannot be cancelled. The left button only closes it; the right button opens this app's
     * system details page in a new task.
     */
    public final void showPermissionDialog(List<String> deniedPermissions) {
        View root = View.inflate(this, R.layout.dialog_permisson_setting, null);
        BaseDialog.Builder bdb = new BaseDialog.Builder(this);
        bdb.setContentView(root);
        final BaseDialog dialog = bdb.build();

        root.findViewById(R.id.dialog_permission_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.dialog_permission_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialog.setCancelable(false);
        dialog.showDialog();
    }
}
