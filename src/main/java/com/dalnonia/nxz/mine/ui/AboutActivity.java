/*
 * Shows one of three web pages in a WebView, with a back button and a button that opens customer
 * service. Callers start it through launch, which puts an int "type" extra on the intent, and
 * onCreate reads that extra to choose the page once the WebView settings are in place.
 */
package com.dalnonia.nxz.mine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dalvoro.base.component.BaseActivity;
import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Type 0 loads the about page and type 1 the range page; any other value loads the
     * qualification page.
     */
    public static void launch(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context,AboutActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_back_btn:
                // Does the same as the system back key, closing this screen.
                onBackPressed();
                break;
            case R.id.about_service_btn:
                startActivity(new Intent(this, CustomerServiceActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_about);

        findViewById(R.id.about_back_btn).setOnClickListener(this);
        findViewById(R.id.about_service_btn).setOnClickListener(this);

        WebView webView = findViewById(R.id.about_web_view);
        WebSettings mWebSettings = webView.getSettings();
        // Used with overview mode, the page takes its viewport width and is zoomed out to fit the
        // screen.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportZoom(false);    //不支持缩放
        mWebSettings.setBuiltInZoomControls(false);    //不支持变焦
        mWebSettings.setBlockNetworkImage(false);
        // Each load fetches the page from the network and ignores cached copies.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra counts as 0, so a plain intent without launch still shows the about
            // page.
            int type = intent.getIntExtra("type", 0);
            if (type == 0) {
                webView.loadUrl("https://www.vendor.example/app-html5/about-us.html");
            }else if (type == 1) {
                webView.loadUrl("https://www.vendor.example/app-html5/range.html");
            }else {
                webView.loadUrl("https://www.vendor.example/app-html5/qualification.html");
            }
        }

    }

}
