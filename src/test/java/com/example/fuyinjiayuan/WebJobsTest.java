/*
 * Covers what MainActivity does for the page beyond speech: link routing in
 * shouldOverrideUrlLoading, the history and favourites dialogs opened through the AndroidHost
 * bridge, the update check against a release page, and back-press handling. Loads are checked
 * through the shadow WebView's last loaded url and headers. The launch update check talks to a
 * local HttpServer reached through a JVM-wide URL handler. Because that check runs off the main
 * thread, tests wait for its dialog by polling the main looper.
 */
package com.example.fuyinjiayuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class WebJobsTest extends AppTest {

    private boolean route(String url) {
        // Main-frame navigation only; true means the app took the link over, either loading it
        // itself or handing it to another app.
        boolean handled = web().getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private void assertOpened(String action, String url) {
        // Takes the oldest started intent not yet checked, so each link that leaves the app needs
        // exactly one matching call, in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void routesLinksByHostMarkerAndScheme() {
        launch();
        assertTrue(route("https://m.site.example/page2"));
        // A same-site link is reloaded by the app with the key header.
        assertEquals("https://m.site.example/page2", web().getLastLoadedUrl());
        assertEquals("YOUR_APP_KEY", web().getLastAdditionalHttpHeaders().get("X-App-Key"));
        assertTrue(route("https://other.example/x"));
        assertEquals("https://other.example/x", web().getLastLoadedUrl());
        // A link to another host is loaded in place without extra headers, and still counts as
        // handled.
        assertNull(web().getLastAdditionalHttpHeaders());
        assertFalse("an iframe goes on in its frame",
                web().getWebViewClient().shouldOverrideUrlLoading(webView, request("https://m.site.example/frame", false)));
        assertEquals("https://other.example/x", web().getLastLoadedUrl());

        // Three cases go to a browser: an #externalOpen marker, a #forceOut marker even on the
        // site's own host, and a path ending in .pdf, here written .PDF. The marker is dropped
        // from the opened url, and the WebView loads nothing.
        route("https://other.example/a#externalOpen");
        assertOpened(Intent.ACTION_VIEW, "https://other.example/a");
        route("https://m.site.example/b#forceOut");
        assertOpened(Intent.ACTION_VIEW, "https://m.site.example/b");
        route("https://m.site.example/book.PDF");
        assertOpened(Intent.ACTION_VIEW, "https://m.site.example/book.PDF");
        assertEquals("https://other.example/x", web().getLastLoadedUrl());

        assertTrue(route("tel:10086"));
        // tel is sent out as ACTION_SENDTO.
        assertOpened(Intent.ACTION_SENDTO, "tel:10086");
        // From here Robolectric resolves intents against installed apps; none handles mailto, so
        // the app shows a toast instead of starting one.
        shadowOf(app).checkActivities(true);
        assertTrue(route("mailto:a@site.example"));
        assertEquals("未找到相关应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsFinishedPagesNewestFirstAndOpensThem() throws Exception {
        launch();
        callBridge("AndroidHost", "showHistory");
        // With no finished pages, the history bridge shows only a toast and no dialog.
        assertEquals("暂无最近访问记录", ShadowToast.getTextOfLatestToast());

        finishPage("https://m.site.example/");
        finishPage("about:blank");
        finishPage("https://m.site.example/a");
        finishPage("https://m.site.example/b");
        finishPage("https://m.site.example/a");
        callBridge("AndroidHost", "showHistory");
        // Of five finished pages the list shows two: about:blank and the site root are left out,
        // and the second finish of the a page moves it to the top instead of adding a row.
        assertEquals("最近访问  2 条", findText("最近访问").getText().toString());
        // The first text in layout order that starts with the site's address belongs to the top
        // row, which must be the a page followed by two spaces and more text.
        assertTrue(findText("https://m.site.example/").getText().toString().startsWith("https://m.site.example/a  "));

        // The ✕ text closes the dialog; findText returns null once it is no longer showing.
        findText("✕").performClick();
        assertNull(findText("最近访问"));
        callBridge("AndroidHost", "showHistory");
        ((View) findText("https://m.site.example/b").getParent()).performClick();
        assertNull(findText("最近访问"));
        assertEquals("https://m.site.example/b", web().getLastLoadedUrl());
        assertEquals("YOUR_APP_KEY", web().getLastAdditionalHttpHeaders().get("X-App-Key"));
    }

    @Test
    public void favouritesAddWithoutRepeatsDeleteAndOpen() throws Exception {
        launch();
        callBridge("AndroidHost", "showFavorites");
        assertEquals("收藏夹是空的", ShadowToast.getTextOfLatestToast());

        callBridge("AndroidHost", "addFavorite", "https://m.site.example/a", "甲");
        callBridge("AndroidHost", "addFavorite", "https://m.site.example/b", "乙");
        callBridge("AndroidHost", "addFavorite", "https://m.site.example/a", "甲");
        // Adding a url already saved is ignored, so three adds give two entries; the dialog with
        // the count is showing without showFavorites being called.
        assertEquals("我的收藏  2 条", findText("我的收藏").getText().toString());
        assertEquals(true, callBridge("AndroidHost", "isFavorited", "https://m.site.example/a"));
        assertEquals(true, callBridge("AndroidHost", "isFavorited", "https://m.site.example/b"));
        assertEquals(false, callBridge("AndroidHost", "isFavorited", "https://m.site.example/c"));

        ViewGroup row = (ViewGroup) findText("甲").getParent();
        // The third child of a row deletes it; the page is then told to refresh its favourite
        // button through a script containing updateFavBtn(), and the title's count drops to 1.
        row.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(web().getLastEvaluatedJavascript().contains("updateFavBtn()"));
        assertEquals("我的收藏  1 条", findText("我的收藏").getText().toString());
        assertEquals(false, callBridge("AndroidHost", "isFavorited", "https://m.site.example/a"));

        ((View) findText("乙").getParent()).performClick();
        assertEquals("https://m.site.example/b", web().getLastLoadedUrl());
    }

    /**
     * System property that carries the local server's port into the stream handler, which is
     * installed once per JVM and stays installed.
     */
    private static final String SERVER_PORT = "test.update.server.port";

    /** Points requests for https://site.example at a server on this machine; other hosts go out as usual. */
    private static void routeSiteToLocalServer() throws IOException {
        final URL usual = new URL("https://localhost/");
        try {
            // Non-https protocols get null, so the JVM keeps its default handlers; a factory can
            // be set only once per JVM, and a second attempt throws an Error, caught below.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(SERVER_PORT);
                    if ("site.example".equals(u.getHost()) && port != null) {
                        // https requests to site.example become plain http to the loopback address
                        // at the server's port, keeping path and query; without the property they
                        // fall through.
                        return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
                    }
                    // Other https urls are reopened relative to a URL made before the factory was
                    // set, so they use the default https handler instead of recursing into this
                    // one.
                    return new URL(usual, u.toExternalForm()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    private void awaitDialog(String title) throws InterruptedException {
        // Polls for up to 200 × 50 ms, ten seconds in all; each idle lets a dialog posted by the
        // background check appear.
        for (int i = 0; i < 200 && findText(title) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void launchUpdateCheckOffersNewReleaseUntilRefusedTwice() throws Exception {
        routeSiteToLocalServer();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port, read back when the property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", exchange -> {
            requests.incrementAndGet();
            // The release date is carried in the datetime attribute of a time element; the offer
            // dialog is expected to quote that value.
            byte[] page = "<p>发布于 <time datetime=\"2026-06-01\">6月1日</time></p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.setProperty(SERVER_PORT, String.valueOf(server.getAddress().getPort()));
        try {
            SharedPreferences config = app.getSharedPreferences("update_config", 0);
            // Clears the reject count of 2 set in grantAndBind, so the launch check runs.
            config.edit().clear().commit();
            // Each round: launch shows the offer, and refusing raises reject_count to the round
            // number. A relaunch makes no request, since the refusal is within 24 hours.
            // Back-dating last_ignore_timestamp by one day plus 1 ms reopens the window for the
            // next round. After round 2 the count stays 2 and no request follows.
            for (int refusal = 1; refusal <= 2; refusal++) {
                launch();
                awaitDialog("发现新版本");
                assertTrue(findText("最新发布日期").getText().toString().contains("2026-06-01"));
                clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
                assertEquals(refusal, config.getInt("reject_count", 0));
                controller.pause().stop().destroy();
                launch();
                // A request that should not happen has no event to wait for, so a fixed pause
                // gives a stray check time to reach the server.
                Thread.sleep(300);
                assertEquals("no check within 24 h of a refusal", refusal, requests.get());
                controller.pause().stop().destroy();
                config.edit().putLong("last_ignore_timestamp", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - 1).commit();
            }
            launch();
            Thread.sleep(300);
            assertEquals("no check after two refusals", 2, requests.get());
        } finally {
            // Cleared so the handler, which stays installed, stops rewriting site.example for
            // later tests.
            System.clearProperty(SERVER_PORT);
            server.stop(0);
        }
    }

    @Test
    public void manualCheckComparesDatesAndDownloadOpensBrowser() throws Exception {
        launch();
        // The app's version date is compared with the date the page passes in; an equal date only
        // toasts that the app is current.
        assertEquals("2026-05-01", callBridge("AndroidTTS", "getAppVersionDate"));
        callBridge("AndroidTTS", "manualCheckUpdate", "2026-05-01");
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        callBridge("AndroidTTS", "manualCheckUpdate", "2026-07-15");
        // A later date opens the same offer dialog, quoting the page's date; its positive button
        // opens the apk download in a browser.
        assertTrue(findText("最新发布日期").getText().toString().contains("2026-07-15"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertOpened(Intent.ACTION_VIEW, "https://site.example/app/app.apk");

        callBridge("AndroidTTS", "manualCheckUpdate", "2026-07-15");
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // A refusal from a manual check leaves reject_count at the 2 set in grantAndBind.
        assertEquals("a manual check's refusal is not counted", 2,
                app.getSharedPreferences("update_config", 0).getInt("reject_count", 0));
    }

    @Test
    public void backLeavesVideoThenGoesBackThenExitsOnSecondPress() {
        launch();
        FrameLayout container = activity.findViewById(R.id.custom_view_container);
        boolean[] hidden = {false};
        View video = new View(activity);
        // Showing a custom view moves the video into the full-screen container and hides the
        // WebView; the callback records when the app ends it.
        web().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());

        web().setCanGoBack(true);
        // The first press only leaves full screen, calling the callback and restoring the WebView,
        // even though the WebView could go back.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, web().getGoBackInvocations());

        // The next press goes back in the WebView's history instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // With no history left, the first press only shows a toast asking for another press, and
        // the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
