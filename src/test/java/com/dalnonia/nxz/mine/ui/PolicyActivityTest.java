/*
 * Uses LoginActivity only as a Context for PolicyActivity.start with type 0 and then type 1. Each
 * recorded intent is built, and the title, the loaded URL and the back button inside the
 * view_content frame are checked: type 0 is the user agreement and type 1 the privacy policy.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnonia.nxz.LoginActivity;
import com.dalnonia.nxz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    @Test
    public void startOpensTheAgreementOrThePrivacyPageInTheBaseFrame() {
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // titles and urls are indexed by type: 0 pairs setting_protocl_text with the agreement
        // page, and 1 pairs setting_secret_text with the privacy page.
        int[] titles = {R.string.setting_protocl_text, R.string.setting_secret_text};
        String[] urls = {"https://www.appvendor.example/app-html5/user-agreement.html",
                "https://www.appvendor.example/app-html5/privacy-policy.html"};
        for (int type = 0; type < 2; type++) {
            PolicyActivity.start(host, type);
            Intent intent = shadowOf(host).getNextStartedActivity();
            PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
            // Views are looked up inside the view_content frame, so the policy layout must be
            // placed in it.
            ViewGroup frame = policy.findViewById(R.id.view_content);
            TextView title = frame.findViewById(R.id.policy_title);
            WebView webView = frame.findViewById(R.id.policy_web_view);
            assertEquals(policy.getString(titles[type]), title.getText().toString());
            assertEquals(urls[type], shadowOf(webView).getLastLoadedUrl());
            frame.findViewById(R.id.policy_back_btn).performClick();
            // The back button must finish the page itself rather than start another activity.
            assertTrue(policy.isFinishing());
        }
    }
}
