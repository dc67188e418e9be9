/*
 * Base FragmentActivity that puts all content views into a frame inside its own fixed layout, and
 * passes activity results and back presses down the fragment tree. onCreate must run before any
 * setContentView, because it inflates R.layout.layout_activity and sets contentFrame, and each
 * setContentView override clears that frame first. Loading dialogs go through DialogHelper and are
 * closed again in onDestroy, which also empties the fragment back stack. The main-thread Handler
 * and the ComponentDelegate are created lazily on first request.
 */
package com.dalvoro.base.component;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dalnonia.nxz.R;

import java.util.List;

import unnamed.ComponentDelegate;
import unnamed.DialogHelper;
import unnamed.PageHost;
import unnamed.ToastHelper;

public class BaseActivity extends FragmentActivity implements PageHost {
    /**
     * Created lazily by getHandler() and null until then.
     */
    public Handler handler;
    /**
     * Holds the page content. It is set in onCreate and is null before that.
     */
    public FrameLayout contentFrame;

    public ComponentDelegate delegate;

    /**
     * Delivers the result to the fragment first, then recursively to each non-null child, depth
     * first. For fragment A with child B and grandchild C, the order is A, B, C.
     */
    public final void dispatchActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        fragment.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
        if (fragments == null) return;
        for (Fragment f : fragments) {
            if (f != null)
                dispatchActivityResult(f, requestCode, resultCode, data);
        }
    }

    public void showToast(String msg) {
        ToastHelper.showToast(this, msg);
    }

    /**
     * isDestroyed() only exists from API 17, so earlier versions always report false.
     */
    @Override
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }
        return false;
    }

    @Override
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Replaces all system UI flags with the light status bar flag alone, which also drops the
     * LAYOUT_STABLE and LAYOUT_FULLSCREEN flags set in onCreate.
     */
    public void setLightStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    public void dismissLoading() {
        try {
            DialogHelper.dismissLoading(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the existing children before returning, so each call starts from an empty content
     * area.
     */
    public final ViewGroup getContentContainer() {
        contentFrame.removeAllViewsInLayout();
        return contentFrame;
    }

    public void showLoading() {
        showLoadingDialog("");
    }

    /**
     * After the activity's own handling, passes the result to every top-level fragment and,
     * through dispatchActivityResult, to all of their descendants.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment != null)
                dispatchActivityResult(fragment, requestCode, resultCode, data);
        }
    }

    /**
     * Tries the child back stacks of the top-level fragments from last to first, and the first one
     * that pops consumes the press. Next it tries the activity's own back stack; only if that is
     * empty does the default handling run.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            // 先让子 Fragment 处理宿主消费
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i).getChildFragmentManager().popBackStackImmediate()) {
                    return;
                }
            }
        }
        // 最后让自己处理
        if (getSupportFragmentManager().popBackStackImmediate()) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and the layout inflation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 清除透明状态栏标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置全屏布局，使内容显示在状态栏和导航栏后面
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // 添加标志以允许设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏为透明颜色
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);

        // Calls the superclass version directly, because the overrides below write into
        // contentFrame, which does not exist yet at this point.
        super.setContentView(R.layout.layout_activity);
        contentFrame = findViewById(R.id.view_content);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogHelper.dismissLoading(this);
        // 将 Fragment 回退栈完全清空
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops one entry at a time until the back stack is empty, while the manager still allows
        // it: once stopped it counts its state as saved, refuses pops, and destroys the back
        // stack's fragments itself.
        while (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates into the cleared frame rather than the window. onContentChanged() is called by hand
     * because the framework's own setContentView is bypassed.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, getContentContainer());
        onContentChanged();
    }

    /**
     * Adds the view to the cleared frame, with the same onContentChanged() call as above.
     */
    @Override
    public void setContentView(View view) {
        getContentContainer().addView(view);
        onContentChanged();
    }

    /**
     * Builds one ComponentDelegate per activity on first request. BaseFragment instances hosted
     * here return this same delegate.
     */
    @Override
    public ComponentDelegate getDelegate() {
        if (delegate == null) {
            delegate = new ComponentDelegate(this);
        }
        return delegate;
    }

    /**
     * Same as the single-view form, but keeps the caller's layout params.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getContentContainer().addView(view, params);
        onContentChanged();
    }

    public void showLoadingDialog(String title) {
        DialogHelper.showLoading(this, title);
    }

    public void showToastRes(@StringRes int toast) {
        showToast(getString(toast));
    }

    /**
     * Starts clazz with an explicit Intent that carries no extras or flags.
     */
    public void navigateTo(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }
}
