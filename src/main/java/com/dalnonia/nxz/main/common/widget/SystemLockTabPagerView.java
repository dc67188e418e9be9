/*
 * Inflates a tab strip above a two-page ViewPager and, once setupPager is called, fills the pager
 * with two prebuilt pages, links the tabs to them and marks the chosen tab by toggling the
 * selected state of its title text. Construction only finds the two views, so setupPager must run
 * before the pager shows anything. The same updateTabState path serves both the tab listener and
 * the initial page, and each call wraps the tab's custom view in a new SelectTabHolder.
 */
package com.dalnonia.nxz.main.common.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalnonia.nxz.R;

import java.util.ArrayList;
import java.util.List;

public class SystemLockTabPagerView extends LinearLayout {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public SelectTabHolder tabHolder;

    public SystemLockTabPagerView(Context context) {
        this(context, null);
    }

    public SystemLockTabPagerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SystemLockTabPagerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SystemLockTabPagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public final void initView(Context context) {
        // Inflating with this view as the root attaches the layout's children here, so the lookups
        // below search them.
        View view = inflate(context, R.layout.view_pay_tab_pager, this);
        tabLayout = view.findViewById(R.id.pay_reserve_tab);
        viewPager = view.findViewById(R.id.pay_reserve_viewpager);
    }


    public void setupPager(int currentItem) {
        int[] titleIds = {
                R.string.main_other_service_pager1,
                R.string.main_other_service_pager2,
        };
        List<View> pageViews = new ArrayList<>();
        // Pages are inflated without a parent; the adapter adds them to the pager when a position
        // is requested.
        View systemPagerView = inflate(getContext(), R.layout.view_system_pager, null);
        View lockPagerView = inflate(getContext(), R.layout.view_lock_pager, null);
        TextView systemTopTv = systemPagerView.findViewById(R.id.system_pager_top_tv);
        TextView lockTopTv = lockPagerView.findViewById(R.id.lock_pager_top_tv);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String text = getContext().getString(R.string.system_pager_top_text);
        ssb.append(text);
        // Colours from character 17 to the end of the string, so the string must be at least 17
        // characters long or setSpan throws.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_deep_blue)), 17, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        systemTopTv.setMovementMethod(LinkMovementMethod.getInstance());
        systemTopTv.setText(ssb);
        lockTopTv.setMovementMethod(LinkMovementMethod.getInstance());
        lockTopTv.setText(ssb);
        pageViews.add(systemPagerView);
        pageViews.add(lockPagerView);

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The object returned by instantiateItem is the page view itself, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
                container.removeView(pageViews.get(position));
            }
        };
        // With a limit equal to the page count, both pages stay attached while swiping, so
        // destroyItem is not reached during normal paging.
        viewPager.setOffscreenPageLimit(pageViews.size());
        viewPager.setAdapter(adapter);
        // setupWithViewPager rebuilds the tabs from the adapter, so custom views must be set after
        // this call. The adapter supplies no page titles, so the loop below sets them.
        tabLayout.setupWithViewPager(viewPager);
        // titleIds is indexed by adapter position, so it needs at least as many entries as there
        // are pages (two here).
        for (int i = 0; i < adapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.item_pay_select_tab);
                View view = tab.getCustomView();
                if (view != null) {
                    tabHolder = new SelectTabHolder(view);
                    tabHolder.tabText.setText(titleIds[i]);
                }
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabState(tab, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabState(tab, true);
            }
        });
        viewPager.setCurrentItem(currentItem);
        // When currentItem is the tab that setupWithViewPager already selected, no selection event
        // fires, so the chosen tab is marked here directly. currentItem must be 0 or 1, because
        // any other value makes getTabAt return null, which updateTabState dereferences.
        updateTabState(tabLayout.getTabAt(currentItem), true);
    }

    /**
     * tab must not be null; a tab without a custom view is left unchanged.
     */
    public final void updateTabState(TabLayout.Tab tab, boolean select) {
        View view = tab.getCustomView();
        if (view == null) {
            return;
        }
        tabHolder = new SelectTabHolder(view);
        tabHolder.tabText.setSelected(select);
    }

    /**
     * Finds the title TextView inside a tab's custom view.
     */
    public static class SelectTabHolder {
        public TextView tabText;

        public SelectTabHolder(View itemView) {
            tabText = itemView.findViewById(R.id.pay_select_tab_tv);
        }
    }
}
