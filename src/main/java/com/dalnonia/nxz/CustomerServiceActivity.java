/*
 * Shows a customer-service chat page in a WebView and lets that page upload images from the
 * device. onCreate sets the layout and calls initWebView, which configures the WebView, adds a
 * thin progress bar, hands some link schemes to other apps and loads the chat address. When the
 * page asks for a file, the chrome client keeps the page's callback in filePathCallback and opens
 * an image picker; onActivityResult answers that callback and clears it. Back presses step through
 * the page history before leaving, and onDestroy destroys the WebView.
 */
package com.dalnonia.nxz;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalvoro.base.component.BaseActivity;

import unnamed.NetworkUtil;

/**
 * 客服页面
 */
public class CustomerServiceActivity extends BaseActivity {

    /**
     * Set in initWebView and used by onBackPressed and onDestroy; onDestroy nulls it after
     * destroying it.
     */
    public WebView webView;
    /**
     * The page's pending file-input callback. It holds a value only between onShowFileChooser and
     * the matching onActivityResult.
     */
    public ValueCallback<Uri[]> filePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView() {
        webView = findViewById(R.id.wv_customer_service);
        // The WebView is looked up before this check, so back presses and onDestroy still have it.
        // Without a network the page is never configured or loaded.
        if (!NetworkUtil.isNetworkAvailable(this)) return;

        final ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // The bar spans the width and is 5 pixels tall, placed inside the WebView itself.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                5));
        // The bar's level reveals this solid color from the left edge, so the filled width grows
        // with progress.
        Drawable drawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.webView_progress)), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(drawable);
        webView.addView(progressBar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setBlockNetworkImage(false);
        // Each load goes to the network instead of the cache, so the chat page is never served
        // stale.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null)
                    return false;
                try {
                    // These schemes go to whatever app handles them through ACTION_VIEW. Returning
                    // true keeps the WebView from trying to load them itself.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")
                            || url.startsWith("mailto:") || url.startsWith("tel:")
                            || url.startsWith("mqqwpa://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // No app takes the scheme: the WebView can't load it either.
                    return true;
                }

                // Every other address loads in this same WebView instead of leaving for a browser,
                // and true marks the load as handled here.
                webView.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar shows the percentage. At 100 it hides and drops to 0, so the
                // next page starts from an empty bar.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }

            // 文件选择回调
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells the WebView a result will come later.
                // onActivityResult must then call this callback once, even with null, or the
                // page's input stays blocked.
                CustomerServiceActivity.this.filePathCallback = filePathCallback;
                openImagePicker();
                return true;
            }
        });

        webView.loadUrl("https://chatlink-new.meiqia.cn/widget/standalone.html?eid=YOUR_MEIQIA_EID");
    }

    // 打开本地图库选择图片
    public final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*"); // 只允许选择图片
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.image_chooser)), 0);
    }

    // 处理图片选择结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches openImagePicker. A cancelled pick answers null, which frees the
        // page's file input for the next try.
        if (requestCode == 0) {
            if (filePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // When the picker returns several items, each item's Uri fills the array in
                    // order.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A single data string replaces any clip list with a one-element array.
                    // Example: one picked image gives dataString set, so results holds that one
                    // Uri.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
                filePathCallback.onReceiveValue(results);
                // Cleared so a later result cannot call a callback that has already answered.
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; the activity closes only when there is nothing left
        // to go back to.
        if (webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_customer_service);
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the WebView after the base teardown; the field is then nulled so nothing keeps the
        // destroyed view.
        webView.destroy();
        webView = null;
    }
}
