/*
 * Exercises CustomerServiceActivity's WebView chat through Robolectric's WebView shadow. While
 * offline no page loads; online the chat page loads with a progress bar driven by the chrome
 * client. Non-web links leave for other apps, the page's file input opens an image picker, and
 * back walks WebView history before finishing. History is pushed by hand after each load because
 * the shadow does not record it.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest {
    @Test
    public void chatLoadsOnlineWithProgressHandsAppLinksOutPicksAnImageAndStepsBackThroughThePages() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the activity sees offline; the original info is kept so the
        // second launch can be online again.
        shadowOf(cm).setActiveNetworkInfo(null);
        CustomerServiceActivity offline = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        assertNull(shadowOf(offline.webView).getLastLoadedUrl());
        // Offline the activity adds no child views to the WebView, not even the progress bar.
        assertEquals(0, offline.webView.getChildCount());
        shadowOf(cm).setActiveNetworkInfo(online);

        CustomerServiceActivity chat = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        WebView webView = chat.webView;
        ShadowWebView shadow = shadowOf(webView);
        String page = shadow.getLastLoadedUrl();
        assertTrue(page.startsWith("https://chatlink-new.meiqia.cn/"));
        shadow.pushEntryToHistory(page); // what a real WebView records as each page loads
        // The progress bar lives inside the WebView as its first child.
        ProgressBar progressBar = (ProgressBar) webView.getChildAt(0);
        WebChromeClient chrome = shadow.getWebChromeClient();
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        // At 100 the bar hides; below that it stays visible and shows the percentage, as 40 did
        // above.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        WebViewClient client = shadow.getWebViewClient();
        for (String link : new String[]{"weixin://dl/chat", "alipays://platformapi", "mailto://help@example.com",
                "tel://10086", "mqqwpa://im/chat", "tel:10086", "mailto:help@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent view = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        assertEquals(page, shadow.getLastLoadedUrl());

        // A one-element holder, since the lambda can only assign into an effectively final
        // variable.
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(webView, value -> picked[0] = value, null);
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        // The started intent is a chooser; the actual GET_CONTENT request is carried in its
        // EXTRA_INTENT extra.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Feeds the picker's result back to the activity as if the user had chosen this image.
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
        // Cancelled: the page's file input is answered with no file, and can ask again.
        chrome.onShowFileChooser(webView, value -> picked[0] = value, null);
        chooser = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        String next = "https://chatlink-new.meiqia.cn/widget/history.html";
        // An https link on the chat host is also intercepted, but it is loaded into the same
        // WebView instead of being sent out.
        assertTrue(client.shouldOverrideUrlLoading(webView, next));
        assertEquals(next, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(next);
        chat.onBackPressed();
        assertFalse(chat.isFinishing());
        assertEquals(page, webView.getUrl());
        // With only the first page left in history, back finishes the activity.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }
}
