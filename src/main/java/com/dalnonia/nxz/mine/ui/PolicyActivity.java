/*
 * Shows either the user agreement or the privacy policy in a WebView with a matching title, chosen
 * by an int extra named type. start packs that extra, and onCreate reads it with a default of 0.
 */
package com.dalnonia.nxz.mine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvoro.base.component.BaseActivity;
import com.dalnonia.nxz.R;

/**
 * 协议界面
 */
public class PolicyActivity extends BaseActivity {
    /**
     * type 0 selects the agreement and every other value the privacy policy, so callers only need
     * to tell 0 apart from the rest.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, PolicyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.act_policy);
        findViewById(R.id.policy_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView titleText = findViewById(R.id.policy_title);
        WebView webView = findViewById(R.id.policy_web_view);
        Intent intent = getIntent();
        // A missing extra reads as 0 and shows the agreement; with no intent at all, the title and
        // page stay empty.
        if (intent != null) {
            int type = intent.getIntExtra("type", 0);
            if (type == 0) {
                titleText.setText(R.string.setting_protocl_text);
                //协议交互地址
                webView.loadUrl("https://www.appvendor.example/app-html5/user-agreement.html");
            } else {
                titleText.setText(R.string.setting_secret_text);
                //隐私交互地址
                webView.loadUrl("https://www.appvendor.example/app-html5/privacy-policy.html");
            }
        }
    }
}
