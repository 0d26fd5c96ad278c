/*
 * Checks MainActivity's first load: the site request and its key header, the WebView settings and
 * the delayed loading panel. It also checks the error panel shown when there is no network or the
 * main frame fails, and that retry loads the site once a network is back.
 */
package com.example.fuyinjiayuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class LaunchTest extends AppTest {

    @Test
    public void opensTheSiteWithItsKeyAndShowsLoadingUntilFinished() {
        launch();
        // The launch load has no trailing slash, while the finished page below has one; the test
        // does not depend on them matching.
        assertEquals("https://m.site.example", web().getLastLoadedUrl());
        // The key header rides on loadUrl's additional headers, so only loads made by the app
        // itself carry it.
        assertEquals("YOUR_APP_KEY", web().getLastAdditionalHttpHeaders().get("X-App-Key"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(activity.getString(R.string.browser_ua)));

        View loading = activity.findViewById(R.id.layout_loading);
        // Right after launch the panel is still hidden, because the task that shows it is posted
        // with a delay.
        assertEquals(View.GONE, loading.getVisibility());
        // Advancing the main looper by two seconds runs that delayed task; finishing the page
        // afterwards hides the panel again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, loading.getVisibility());
        finishPage("https://m.site.example/");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void withoutNetworkShowsErrorPanelAndRetryLoadsOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network inactive, the activity skips loadUrl entirely, which is why no
        // url has been recorded below.
        shadowOf(cm).setDefaultNetworkActive(false);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(null, web().getLastLoadedUrl());

        // A retry while still offline keeps the error panel; the second retry, after the network
        // is back, performs the same load as launch.
        activity.findViewById(R.id.btn_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());

        shadowOf(cm).setDefaultNetworkActive(true);
        activity.findViewById(R.id.btn_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://m.site.example", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void mainFrameLoadErrorShowsErrorPanel() {
        launch();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed sub-resource (isForMainFrame false) must leave the page visible; the same error
        // on the main frame swaps in the error panel.
        web().getWebViewClient().onReceivedError(webView, request("https://m.site.example/logo.png", false), error);
        ShadowLooper.idleMainLooper();
        assertEquals("a sub-resource's error keeps the page", View.VISIBLE, webView.getVisibility());
        web().getWebViewClient().onReceivedError(webView, request("https://m.site.example/", true), error);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }
}
