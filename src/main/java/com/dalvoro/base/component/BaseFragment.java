/*
 * Base Fragment that keeps references to its host activity and application context, so it can
 * still supply a Context and a delegate around detachment. getContext() falls back to the
 * application context captured in onCreate when the framework returns none. isDestroyedCompat()
 * uses the host and that context to decide whether UI work should be skipped, and showToast checks
 * it first. The delegate is borrowed from the host when the host is a BaseActivity.
 */
package com.dalvoro.base.component;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import unnamed.ComponentDelegate;
import unnamed.PageHost;
import unnamed.ToastHelper;

public class BaseFragment extends Fragment implements PageHost {
    /**
     * The single main-thread Handler for this fragment, returned by getHandler().
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context captured in onCreate, which is the host's context when it is attached.
     */
    public Context context;

    /**
     * Filled in onCreate and read by getContext() once the framework no longer supplies a context.
     */
    public WeakReference<Context> appContextRef;

    public FragmentActivity hostActivity;

    @Override
    public ComponentDelegate getDelegate() {
        // Returns null when the host is not a BaseActivity, or after onDetach has cleared
        // hostActivity.
        if (hostActivity instanceof BaseActivity) {
            return ((BaseActivity) hostActivity).getDelegate();
        }
        return null;
    }

    /**
     * Returns true when the host is finishing or destroyed (checked on API 17 and later only).
     * Otherwise it returns true when a context is available but the fragment is not added. It also
     * returns true when there is no context at all.
     */
    @Override
    public boolean isDestroyedCompat() {
        Activity activity = getActivity();
        // 1. 先判断 Activity 是否已 finish/destroy
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return activity.isFinishing() || activity.isDestroyed();
            }
        }

        // 2. 再看 Context
        if (getContext() != null) {
            // 还能拿到 Context，看是否还在 FragmentManager 里
            return !isAdded(); // 没 add 就相当于 detached
        }

        return true;
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Nullable
    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null && appContextRef != null) {
            context = appContextRef.get();
        }
        return context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires a FragmentActivity host; any other context makes this cast throw.
        hostActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (context != null) {
            appContextRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the host's loading dialog as the fragment leaves it.
        if (hostActivity instanceof BaseActivity) {
            ((BaseActivity) hostActivity).dismissLoading();
        }
        hostActivity = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * getString throws when the fragment is not attached, and any such exception is swallowed
     * here, so no toast is shown.
     */
    public void showToastRes(@StringRes int toast) {
        try {
            showToast(getString(toast));
        } catch (Exception ignored) {
        }
    }

    public void showToast(String msg) {
        if (isDestroyedCompat()) {
            return;
        }
        ToastHelper.showToast(getActivity(), msg);
    }
}
