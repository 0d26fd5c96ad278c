/*
 * Shared Robolectric setup for the app's tests. Before each test it grants the notification
 * permission and creates TtsService. It registers that service's binder so MainActivity's bind
 * request reaches the same instance, and it presets the update preferences. Subclasses call
 * launch() to build the activity, then use the helpers to drive the WebView's JavaScript bridges,
 * its client callbacks and the latest dialog. The main looper is idled after each step, so posted
 * work has run before assertions.
 */
package com.example.fuyinjiayuan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** Starts MainActivity as Android would, playing the system's part in binding TtsService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /**
     * Created before the activity, so the binder registered in grantAndBind belongs to this
     * instance; tests read its tts, session and notifications directly.
     */
    protected ServiceController<TtsService> service;

    @Before
    public void grantAndBind() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so launch() does not stop on the permission dialog; a test that needs
        // that dialog denies the permission again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(TtsService.class).create();
        // onBind(null) yields the binder the activity will receive; registering it under the
        // component name makes Robolectric hand it to any bindService call for TtsService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TtsService.class), service.get().onBind(null));
        // Keeps the launch-time update check off through the app's own refusal count.
        app.getSharedPreferences("update_config", 0).edit().putInt("reject_count", 2).commit();
    }

    protected void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the activity's startup
        // work has been issued when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Runs only tasks due now; work posted with a delay stays queued until a test advances the
        // clock.
        ShadowLooper.idleMainLooper();
    }

    protected ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Calls a bridge method by reflection, as the page's JavaScript does. */
    protected Object callBridge(String name, String method, Object... args) throws Exception {
        // Returns the object registered with addJavascriptInterface under this name; an
        // unregistered name gives null and the next line throws NullPointerException.
        Object target = web().getJavascriptInterface(name);
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            // Takes the first public method with this name and arity; argument types are left to
            // invoke, which unboxes Float and Boolean into float and boolean parameters.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                // Drains whatever the bridge method posted, such as dialogs or evaluateJavascript
                // calls, so callers can assert on it at once.
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // WebResourceRequest is an interface, so an anonymous class answers with fixed values: a
        // GET with a gesture, no redirect and no headers, with only the url and the main-frame
        // flag varying.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page at url loads and finishes; Robolectric's WebView reports the url as its title. */
    protected void finishPage(String url) {
        webView.loadUrl(url);
        // The shadow WebView never calls its client, so onPageFinished is invoked by hand after
        // loadUrl has recorded the url.
        web().getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text view in the latest dialog whose text starts with the given words, or null. */
    protected static TextView findText(String start) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked to let tests assert
        // that a dialog has closed.
        return d == null || !d.isShowing() ? null : findText(d.getWindow().getDecorView(), start);
    }

    private static TextView findText(View v, String start) {
        // Depth-first, parent before children, so the first match in layout order wins; in a list,
        // the topmost row whose text starts with the words is returned.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), start);
                if (t != null) return t;
            }
        }
        return null;
    }
}
