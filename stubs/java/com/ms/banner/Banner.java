/*
 * Stand-in for the banner library com.ms.banner (com.ms.banner.Banner), which no registry
 * serves: only the members the project calls.
 */
package com.ms.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ms.banner.holder.BannerViewHolder;

import java.util.ArrayList;
import java.util.List;

/** A paging banner: a ViewPager of pages with a row of indicator images, optionally auto-playing. */
public class Banner extends FrameLayout {

    private static final int GRAVITY_LEFT = 5;
    private static final int GRAVITY_RIGHT = 7;

    private final ViewPager viewPager;
    private final LinearLayout indicators;
    private final List<Object> pages = new ArrayList<>();
    private BannerViewHolder<Object> holder;
    private int selectedRes;
    private int unselectedRes;
    private boolean autoPlay;
    private int delayTime = 2000;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                // In this stub the step after the last page wraps to page 0 by the modulo, so with
                // 3 pages it goes 0, 1, 2, then back to 0 with a scroll across all the pages. The
                // library instead loops on seamlessly from the last page to the first.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
                postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicators = new LinearLayout(context);
        indicators.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dp(8);
        addView(indicators, params);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }
        });
    }

    /** The indicator images of the selected and the other pages. */
    public Banner setIndicatorRes(int selectedRes, int unselectedRes) {
        this.selectedRes = selectedRes;
        this.unselectedRes = unselectedRes;
        return this;
    }

    /** Where the indicators sit along the bottom: 5 left, 6 centre, 7 right. */
    public Banner setIndicatorGravity(int gravity) {
        LayoutParams params = (LayoutParams) indicators.getLayoutParams();
        int horizontal = gravity == GRAVITY_LEFT ? Gravity.START
                : gravity == GRAVITY_RIGHT ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        params.gravity = Gravity.BOTTOM | horizontal;
        indicators.setLayoutParams(params);
        return this;
    }

    /** How many pages are kept alive beside the shown one. */
    public Banner setOffscreenPageLimit(int count) {
        viewPager.setOffscreenPageLimit(Math.max(1, count));
        return this;
    }

    /** The pages' data and the holder that makes and fills each page's view. */
    @SuppressWarnings("unchecked")
    public Banner setPages(List<?> pages, BannerViewHolder<?> holder) {
        this.pages.clear();
        this.pages.addAll(pages);
        this.holder = (BannerViewHolder<Object>) holder;
        return this;
    }

    public Banner setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /** The time a page stays before the next, in milliseconds. */
    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    /** Shows the pages and their indicators, and starts playing if asked to. */
    public Banner start() {
        removeCallbacks(playTask);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = holder.createView(getContext());
                holder.onBind(getContext(), position, pages.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        indicators.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            ImageView indicator = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicators.addView(indicator, params);
        }
        updateIndicators(viewPager.getCurrentItem());
        if (autoPlay) {
            postDelayed(playTask, delayTime);
        }
        return this;
    }

    private void updateIndicators(int selected) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            ((ImageView) indicators.getChildAt(i)).setImageResource(i == selected ? selectedRes : unselectedRes);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(playTask);
        if (autoPlay && viewPager.getAdapter() != null) {
            postDelayed(playTask, delayTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(playTask);
        super.onDetachedFromWindow();
    }
}
