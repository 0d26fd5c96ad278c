/*
 * Wraps one WebView around the configured site and links it to a bound TtsService speech service,
 * to local history and favorites lists kept as JSON strings in SharedPreferences, and to a
 * date-based update check. Page JavaScript calls into two injected objects, "AndroidTTS" and
 * "AndroidHost"; the activity answers with evaluateJavascript, for example calling
 * window.onChunkEnd when the service reports a chunk event. onStart starts and binds TtsService
 * and onDestroy stops and unbinds it. onStop takes a partial wake lock only while speech or page
 * media is playing, and most other paths release it. Every main-frame http load is routed through
 * loadWithAppKey, which adds an extra header for the target host.
 */
package com.example.fuyinjiayuan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the WebView and keeps all state shared by the bridge objects, the WebView callbacks, the
 * service connection and the dialogs, so every field below is read and written from several of
 * these paths.
 */
public class MainActivity extends AppCompatActivity {

    private WebView myWebView;
    private LinearLayout layoutError, layoutLoading;
    private FrameLayout customViewContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created with the looper of the thread that builds the activity. checkAndLoad posts
     * loadingRunnable with a 2000 ms delay and onPageFinished removes it, so the loading layout
     * only appears when a page takes longer than two seconds.
     */
    private final Handler loadingHandler = new Handler();
    private final Runnable loadingRunnable = () -> {
        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Non-null exactly while a fullscreen custom view from the WebView is attached; the back
     * handler checks it first so that Back leaves fullscreen before it navigates.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private MyWebChromeClient mWebChromeClient;
    /**
     * Written synchronously by showErrorPage; onPageFinished reads it to skip history saving and
     * to avoid hiding an error layout that a failed load has just shown.
     */
    private boolean isErrorPageShowing = false;
    /**
     * Time of the first Back press of a possible double press; exitAppLogic compares the next
     * press against it.
     */
    private long lastBackPressedTime = 0;

    /**
     * Held only while the activity is stopped and audio is running; it is set to null after
     * release so the next onStop creates a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    // ==================== 【服务器配置】 ====================
    private final String TARGET_URL = "https://m.site.example";
    /**
     * Sent as the X-App-Key request header, and only by loadWithAppKey for URLs whose host matches
     * the host of TARGET_URL.
     */
    private final String APP_SECRET_KEY = "YOUR_APP_KEY";
    /**
     * This page is fetched by checkUpdateDaily and scanned for a datetime attribute holding a
     * yyyy-MM-dd date.
     */
    private final String VERSION_CHECK_URL = "https://site.example/app/";

    // 当前客户端版本
    private final String CURRENT_VERSION_DATE = "2026-05-01";

    /**
     * Opened in an external app when the user accepts an update; the WebView never loads it
     * itself.
     */
    private final String DOWNLOAD_URL = "https://site.example/app/app.apk";
    // =======================================================

    private TtsService ttsService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onDestroy; every call into
     * ttsService checks it together with a null check.
     */
    private boolean ttsServiceBound = false;
    /**
     * Set by the page through notifyMediaStatus and cleared when speech starts or stops or the
     * page changes; onStop uses it to decide whether to hold a wake lock.
     */
    private boolean isWebMediaPlaying = false;
    /**
     * Last URL seen by onPageFinished; a finished load with a different URL counts as a navigation
     * and stops any playback.
     */
    private String lastLoadedUrl = "";

    /**
     * Exposed to page scripts as "AndroidTTS". The WebView calls these methods on a background
     * bridge thread, so any code that touches views or shows dialogs is posted with runOnUiThread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public String getAppVersionDate() { return CURRENT_VERSION_DATE; }

        @JavascriptInterface
        public void manualCheckUpdate(final String serverDate) {
            runOnUiThread(() -> {
                // Dates are compared as yyyy-MM-dd strings, which sort the same as the dates:
                // "2026-06-01".compareTo("2026-05-01") is positive, so the dialog opens. Passing
                // false means that declining does not count toward the auto-check reject limit.
                if (serverDate != null && serverDate.compareTo(CURRENT_VERSION_DATE) > 0) {
                    showUpdateDialog(serverDate, false);
                } else {
                    Toast.makeText(MainActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void notifyMediaStatus(final boolean isPlaying, final String title) {
            runOnUiThread(() -> {
                isWebMediaPlaying = isPlaying;
                // A paused page player no longer needs the CPU in the background, so the wake lock
                // is dropped at once rather than at the next onStop.
                if (!isPlaying) releaseWakeLock();
                if (ttsServiceBound && ttsService != null) {
                    if (isPlaying) {
                        // Falls back to a fixed label when the page sends no title, so the
                        // service's media metadata always receives a non-null string.
                        ttsService.updateMediaMetadata(title != null ? title : "内容播放中");
                    } else {
                        ttsService.updateNotification("播放已暂停");
                    }
                }
            });
        }

        @JavascriptInterface
        public void speakChunk(String text, float rate, String id) {
            runOnUiThread(() -> {
                // The hint is posted to the UI thread because it shows a dialog; the speech
                // request below runs directly on the bridge thread.
                showBatteryOptimizationHint();
            });
            if (ttsServiceBound && ttsService != null) {
                // Speech takes over from page media, so onStop now judges activity by the
                // service's speaking state alone.
                isWebMediaPlaying = false;
                ttsService.speakChunk(text, rate, id);
            }
        }

        @JavascriptInterface
        public void stop() {
            if (ttsServiceBound && ttsService != null) {
                isWebMediaPlaying = false;
                // Only the speech service is stopped here; page media elements are untouched.
                ttsService.stopTts();
            }
        }

        @JavascriptInterface
        public void setNowPlaying(String title) {
            if (ttsServiceBound && ttsService != null) {
                ttsService.updateMediaMetadata(title);
            }
        }
    }

    /**
     * Shows fullscreen video by swapping the WebView and refresh layout for customViewContainer,
     * and reverses the swap on hide.
     */
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a custom view is already showing, this request hides the current one and returns
            // without showing the new view.
            if (mCustomView != null) { onHideCustomView(); return; }
            mCustomView = view;
            customViewCallback = callback;
            myWebView.setVisibility(View.GONE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.GONE);
            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(mCustomView);
            }
            // Fullscreen is added only after the custom view is attached, and onHideCustomView
            // clears the same flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            // Guards against a second hide, for example a Back press after the WebView has already
            // hidden the view, which would otherwise use a stale callback.
            if (mCustomView == null) return;
            mCustomView.setVisibility(View.GONE);
            if (customViewContainer != null) {
                customViewContainer.removeView(mCustomView);
                customViewContainer.setVisibility(View.GONE);
            }
            mCustomView = null;
            // Tells the WebView the fullscreen view is gone so it can restore inline playback;
            // mCustomView is cleared first so a nested call returns at the guard.
            customViewCallback.onCustomViewHidden();
            myWebView.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Links the activity to the local TtsService binder; bound in onStart, bound again in onResume
     * if the link was lost, and unbound in onDestroy.
     */
    private final android.content.ServiceConnection ttsConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
            TtsService.LocalBinder binder = (TtsService.LocalBinder) service;
            ttsService = binder.getService();
            ttsServiceBound = true;
            // The service's callback can fire off the main thread, so it is posted to the UI
            // thread before it touches the wake lock or the WebView.
            ttsService.setCallback(text -> runOnUiThread(() -> {
                // "pause" and "stop" mean speech has ended, so the background CPU lock is no
                // longer needed.
                if ("pause".equals(text) || "stop".equals(text)) releaseWakeLock();
                if (myWebView != null) {
                    // Forwards the event text to the page. The default window.onChunkEnd installed
                    // in onPageFinished pauses every audio and video element on "pause" and plays
                    // them on "resume"; a handler the page defines itself is kept instead.
                    myWebView.evaluateJavascript("javascript:if(window.onChunkEnd) window.onChunkEnd('" + text + "');", null);
                }
            }));
        }
        @Override
        public void onServiceDisconnected(android.content.ComponentName arg0) {
            // Only the flag is cleared; ttsService keeps its old reference, which is why the calls
            // check both values.
            ttsServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the transparent status bar and layout flags apply from the
        // first frame.
        setupStatusBar();
        setContentView(R.layout.activity_main);
        customViewContainer = findViewById(R.id.custom_view_container);
        myWebView = findViewById(R.id.webview);
        layoutError = findViewById(R.id.layout_error);
        layoutLoading = findViewById(R.id.layout_loading);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeColors(android.graphics.Color.parseColor("#0078d4"));
            // Pull-to-refresh is turned off; the color only matters if it is enabled later, and
            // onPageFinished still clears the refreshing state.
            swipeRefreshLayout.setEnabled(false);
        }
        // The WebView must be configured and both JavaScript bridges registered before
        // checkAndLoad at the end starts the first load, or the first page would run without them.
        setupWebView();
        setupCookieManager();
        tryAutoCheckUpdate();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes in this order: leave fullscreen, go back in WebView history, then the
                // double-press exit.
                if (mCustomView != null) {
                    mWebChromeClient.onHideCustomView();
                } else if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    exitAppLogic();
                }
            }
        });
        if (findViewById(R.id.btn_retry) != null) {
            // Retry re-runs the same network check and load as the initial start.
            findViewById(R.id.btn_retry).setOnClickListener(v -> checkAndLoad());
        }
        checkAndLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is visible again, so any wake lock taken in onStop is dropped.
        releaseWakeLock();
        // On Android 13 and later notifications need a runtime permission. The explanation dialog
        // appears on each start until the permission is granted or the user taps the negative
        // button, which stores a flag in "app_data" so it is not asked again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences sp = getSharedPreferences("app_data", MODE_PRIVATE);
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    && !sp.getBoolean("notify_permission_declined", false)) {
                new AlertDialog.Builder(this)
                        .setTitle("需要通知权限")
                        .setMessage("如需熄屏后仍能继续听音频或朗读，请在接下来的弹窗中选择「允许」。\n\n本应用不会向您推送任何骚扰通知。")
                        .setPositiveButton("好的", (dialog, which) -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 100))
                        .setNegativeButton("不需要", (dialog, which) -> sp.edit().putBoolean("notify_permission_declined", true).apply())
                        .show();
            }
        }
        Intent serviceIntent = new Intent(this, TtsService.class);
        // Starting the service before binding keeps it running after unbindService; onDestroy
        // calls stopService explicitly to end it.
        startService(serviceIntent);
        bindService(serviceIntent, ttsConnection, Context.BIND_AUTO_CREATE);
        // Audio focus is requested on every start; the result is not checked.
        requestAudioFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reads the service's tts field directly; speech counts as active only if it is speaking
        // at the moment the activity stops.
        boolean isTtsActive = ttsServiceBound && ttsService != null && ttsService.tts != null && ttsService.tts.isSpeaking();
        if (isTtsActive || isWebMediaPlaying) {
            try {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                // A new lock is created only when none is held, so repeated stops do not stack
                // locks.
                if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
                    wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "FuyinApp:audio");
                    // 3 * 60 * 60 * 1000 = 10,800,000 ms, so the lock releases itself after three
                    // hours even if no release path runs.
                    wakeLock.acquire(3 * 60 * 60 * 1000L);
                }
            } catch (Exception ignored) {
                android.util.Log.w("FuyinApp", "WakeLock acquire failed");
            }
        } else {
            // Nothing is playing, so the CPU is allowed to sleep while the activity is in the
            // background.
            releaseWakeLock();
        }
    }

    /**
     * Releases the lock and drops the reference; any exception from release is swallowed so that
     * lifecycle methods calling this never fail.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ignored) {}
    }
    /**
     * Run one second after each navigation to catch media that autoplayed without a play event
     * reaching the hooks; the first element that is neither paused nor ended is reported through
     * notifyMediaStatus(true), and the loop stops there.
     */
    private void checkAutoPlayingMedia() {
        if (myWebView == null || !ttsServiceBound || ttsService == null) return;
        myWebView.evaluateJavascript(
                "javascript:(function() {" +
                        "    var elements = document.querySelectorAll('audio, video');" +
                        "    for(var i = 0; i < elements.length; i++) {" +
                        "        if(!elements[i].paused && !elements[i].ended) {" +
                        "            window.AndroidTTS.notifyMediaStatus(true, document.title);" +
                        "            break;" +
                        "        }" +
                        "    }" +
                        "})();", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's timers and media after a pause.
        myWebView.onResume();
        // Rebinds when the service connection was lost while the activity stayed alive.
        if (!ttsServiceBound) {
            Intent intent = new Intent(this, TtsService.class);
            bindService(intent, ttsConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks for permanent media focus for speech. On API 26 and later it uses an AudioFocusRequest
     * that accepts delayed gain and has a listener that ignores focus changes; older releases use
     * the stream-based call.
     */
    private void requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> {})
                    .build();
            am.requestAudioFocus(req);
        } else {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * Makes the status bar transparent and draws the layout beneath it with dark status icons.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    /**
     * Prepends a visit to the "history_list" JSON array in "app_data". Example: with 100 stored
     * entries, one of them already for this URL, that entry is removed, 99 remain, and the new
     * array holds the new record plus those 99.
     */
    private void saveToHistory(String url, String title) {
        android.content.SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);
        String historyData = prefs.getString("history_list", "[]");
        try {
            org.json.JSONArray oldArray = new org.json.JSONArray(historyData);
            // 防重复：若已存在相同 URL，先移除旧条目（再插到最前）
            for (int i = oldArray.length() - 1; i >= 0; i--) {
                if (oldArray.getJSONObject(i).optString("url").equals(url)) {
                    oldArray.remove(i);
                }
            }
            JSONObject newRecord = new JSONObject();
            newRecord.put("url", url);
            // A null page title falls back to the URL, so every stored record has a title.
            newRecord.put("title", title != null ? title : url);
            newRecord.put("time", System.currentTimeMillis());
            org.json.JSONArray newArray = new org.json.JSONArray();
            newArray.put(newRecord);
            // 新记录放在首位，其后最多保留 99 条旧记录
            for (int i = 0; i < oldArray.length() && i < 99; i++) {
                newArray.put(oldArray.get(i));
            }
            prefs.edit().putString("history_list", newArray.toString()).apply();
        } catch (Exception e) {
            // A corrupt stored string makes the parse fail; the visit is then skipped and the old
            // data stays unchanged.
            android.util.Log.e("FuyinApp", "saveToHistory error: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //  收藏系统（存储在独立的 SharedPreferences: "app_favorites"）
    // ════════════════════════════════════════════════════════════

    /**
     * 将页面添加到收藏，添加后打开收藏弹窗。
     * 若已存在则只打开收藏弹窗。
     */
    private void addFavoriteItem(String url, String title) {
        // Favorites are a separate "fav_list" array in "app_favorites", newest first, with no size
        // limit.
        android.content.SharedPreferences prefs = getSharedPreferences("app_favorites", MODE_PRIVATE);
        String data = prefs.getString("fav_list", "[]");
        try {
            org.json.JSONArray old = new org.json.JSONArray(data);
            // 检查是否重复
            for (int i = 0; i < old.length(); i++) {
                if (old.getJSONObject(i).optString("url").equals(url)) {
                    openFavoritesDialog();
                    return;
                }
            }
            JSONObject rec = new JSONObject();
            rec.put("url", url);
            rec.put("title", title != null ? title : url);
            rec.put("time", System.currentTimeMillis());
            org.json.JSONArray newArr = new org.json.JSONArray();
            newArr.put(rec);
            // All old entries are copied behind the new record; unlike history, nothing is
            // dropped.
            for (int i = 0; i < old.length(); i++) newArr.put(old.get(i));
            prefs.edit().putString("fav_list", newArr.toString()).apply();
            openFavoritesDialog();
        } catch (Exception e) {
            android.util.Log.e("FuyinApp", "addFavoriteItem: " + e.getMessage());
        }
    }

    /**
     * 展示收藏弹窗（样式参照历史记录弹窗）。
     */
    private void openFavoritesDialog() {
        // Builds the dialog by hand from the stored array each time it opens, so after any change
        // the dialog is dismissed and rebuilt rather than updated in place.
        SharedPreferences prefs = getSharedPreferences("app_favorites", MODE_PRIVATE);
        String data = prefs.getString("fav_list", "[]");
        try {
            org.json.JSONArray arr = new org.json.JSONArray(data);
            if (arr.length() == 0) {
                // With an empty list a toast replaces the dialog.
                Toast.makeText(this, "收藏夹是空的", Toast.LENGTH_SHORT).show();
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // The click listeners are created before the Dialog exists and lambdas need
            // effectively final locals, so a one-slot array holds the dialog once it is built.
            final Dialog[] dialogHolder = new Dialog[1];

            // ── 标题栏 ────────────────────────────────────────────
            LinearLayout titleBar = new LinearLayout(this);
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            titleBar.setGravity(Gravity.CENTER_VERTICAL);
            titleBar.setPadding(dp(20), dp(14), dp(8), dp(14));
            TextView tvTitle = new TextView(this);
            tvTitle.setText("我的收藏  " + arr.length() + " 条");
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setTextColor(Color.parseColor("#333333"));
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView tvClose = new TextView(this);
            tvClose.setText("✕");
            tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvClose.setTextColor(Color.parseColor("#333333"));
            tvClose.setPadding(dp(12), dp(8), dp(16), dp(8));
            tvClose.setClickable(true);
            tvClose.setFocusable(true);
            // The borderless ripple is read from the theme; the TypedArray is recycled right after
            // its drawable is taken.
            TypedArray taC = obtainStyledAttributes(
                    new int[]{android.R.attr.selectableItemBackgroundBorderless});
            tvClose.setBackground(taC.getDrawable(0));
            taC.recycle();
            tvClose.setOnClickListener(v -> { if (dialogHolder[0] != null) dialogHolder[0].dismiss(); });
            titleBar.addView(tvTitle);
            titleBar.addView(tvClose);
            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            mainLayout.addView(titleBar);
            mainLayout.addView(divider);

            // ── 列表 ─────────────────────────────────────────────
            ScrollView scrollView = new ScrollView(this);
            LinearLayout listLayout = new LinearLayout(this);
            listLayout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject rec = arr.getJSONObject(i);
                final String url = rec.optString("url");
                final String favTitle = rec.optString("title", url);
                long favTime = rec.optLong("time", 0);
                String timeStr = favTime > 0 ? "  " + sdf.format(new Date(favTime)) : "";
                // The row's index into the array read when the dialog opened; deleting relies on
                // that array still matching storage.
                final int favPos = i;

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(20), dp(13), dp(16), dp(13));
                row.setClickable(true);
                row.setFocusable(true);
                TypedArray taRow = obtainStyledAttributes(
                        new int[]{android.R.attr.selectableItemBackground});
                row.setBackground(taRow.getDrawable(0));
                taRow.recycle();

                // 收藏图标
                TextView tvStar = new TextView(this);
                tvStar.setText("⭐");
                tvStar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvStar.setMinWidth(dp(28));
                tvStar.setGravity(Gravity.CENTER);

                // 标题 + 时间
                TextView tvName = new TextView(this);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(favTitle);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#5B9BD5")),
                        0, favTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Records stored without a time show only the title.
                if (!timeStr.isEmpty()) {
                    int s = ssb.length(); ssb.append(timeStr);
                    ssb.setSpan(new RelativeSizeSpan(0.7f), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#AAAAAA")), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvName.setText(ssb);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvName.setSingleLine(true);
                tvName.setEllipsize(TextUtils.TruncateAt.END);
                tvName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                // 删除按钮
                TextView tvDel = new TextView(this);
                tvDel.setText("🗑");
                tvDel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvDel.setPadding(dp(8), dp(4), dp(4), dp(4));
                tvDel.setClickable(true);
                tvDel.setFocusable(true);
                TypedArray taDel = obtainStyledAttributes(
                        new int[]{android.R.attr.selectableItemBackgroundBorderless});
                tvDel.setBackground(taDel.getDrawable(0));
                taDel.recycle();
                // Deletes by rebuilding the array without index favPos and saving it, then closes
                // this dialog and reopens a fresh one so the positions of the remaining rows stay
                // correct.
                tvDel.setOnClickListener(v -> {
                    try {
                        org.json.JSONArray newArr = new org.json.JSONArray();
                        for (int k = 0; k < arr.length(); k++) {
                            if (k != favPos) newArr.put(arr.get(k));
                        }
                        prefs.edit().putString("fav_list", newArr.toString()).apply();
                        Toast.makeText(MainActivity.this, "已删除", Toast.LENGTH_SHORT).show();
                        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                        // 更新 WebView 里的收藏按钮状态
                        if (myWebView != null) {
                            // Lets the page refresh its favorite button if it defines
                            // updateFavBtn; otherwise the script does nothing.
                            myWebView.evaluateJavascript(
                                    "if(typeof updateFavBtn==='function') updateFavBtn();", null);
                        }
                        // After the last item is deleted no dialog is reopened, and the toast
                        // confirms the deletion.
                        if (newArr.length() > 0) openFavoritesDialog();
                    } catch (Exception e) {
                        android.util.Log.e("FuyinApp", "delFav: " + e.getMessage());
                    }
                });

                row.addView(tvStar);
                row.addView(tvName);
                row.addView(tvDel);
                listLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Dividers go only between rows, indented by dp(48) to line up past the icon
                // column.
                if (i < arr.length() - 1) {
                    View d = new View(this);
                    d.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                    dividerParams.setMarginStart(dp(48));
                    d.setLayoutParams(dividerParams);
                    listLayout.addView(d);
                }
                row.setOnClickListener(v -> {
                    if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                    // Favorites reload through loadWithAppKey so target-host pages get the header.
                    loadWithAppKey(myWebView, url);
                });
            }

            scrollView.addView(listLayout);

            // 尺寸：与历史弹窗一致
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The dialog is 92% of screen width and 70% of height, and the list gets the height
            // minus dp(56) for the title bar and divider. Example: 1080×2400 px at density 2.75
            // gives 993×1680 and a list of 1680 − 154 = 1526 px.
            int dlgW = (int)(dm.widthPixels * 0.92f);
            int dlgH = (int)(dm.heightPixels * 0.70f);
            int scrollH = dlgH - dp(56);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollH));
            mainLayout.addView(scrollView);

            // A no-action-bar dialog theme, so the custom title bar is the only header.
            Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            dialogHolder[0] = dialog;
            dialog.setContentView(mainLayout);
            dialog.setCanceledOnTouchOutside(true);
            Window w = dialog.getWindow();
            if (w != null) {
                // Replaces the window background with a white rectangle rounded by dp(16); the
                // size is set through the window attributes so it overrides the theme's wrap size.
                w.setBackgroundDrawable(new android.graphics.drawable.GradientDrawable() {
                    { setColor(Color.WHITE); setCornerRadius(dp(16)); }
                });
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width  = dlgW;
                lp.height = dlgH;
                w.setAttributes(lp);
                w.setGravity(Gravity.CENTER);
            }
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(this, "读取收藏失败", Toast.LENGTH_SHORT).show();
            android.util.Log.e("FuyinApp", "openFavoritesDialog: " + e.getMessage());
        }
    }

    /**
     * Configures the WebView once: settings, user agent, both JavaScript bridges and the
     * navigation client. It must run before any load.
     */
    private void setupWebView() {
        WebSettings ws = myWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        // Allows the injected play() calls from onChunkEnd and page autoplay to start media
        // without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Fixes text zoom at 100% so the system font size does not rescale page text.
        ws.setTextZoom(100);

        // WebView 内部的网页深色适配
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ws.setAlgorithmicDarkeningAllowed(true);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                ws.setForceDark(android.webkit.WebSettings.FORCE_DARK_AUTO);
            } catch (Throwable ignored) {
            }
        }
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // A custom token from resources is appended to the default user agent, so the site can
        // detect the app while keeping the normal browser string.
        String browserUa   = getString(R.string.browser_ua);

        // 在系统 UA 后追加自定义浏览器标识
        ws.setUserAgentString(ws.getUserAgentString() + " " + browserUa);

        mWebChromeClient = new MyWebChromeClient();
        myWebView.setWebChromeClient(mWebChromeClient);
        // The same WebAppInterface instance serves every page under the name "AndroidTTS".
        myWebView.addJavascriptInterface(new WebAppInterface(), "AndroidTTS");

        // ===== 历史与收藏接口（AndroidHost）=====
        myWebView.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void showHistory() {
                runOnUiThread(() -> openHistoryDialog());
            }
            @android.webkit.JavascriptInterface
            public void addFavorite(String url, String title) {
                runOnUiThread(() -> addFavoriteItem(url, title));
            }
            @android.webkit.JavascriptInterface
            public void showFavorites() {
                runOnUiThread(() -> openFavoritesDialog());
            }
            @android.webkit.JavascriptInterface
            public boolean isFavorited(String url) {
                // Runs on the bridge thread and returns synchronously to the page; a parse failure
                // is logged and reported as not favorited.
                android.content.SharedPreferences prefs =
                        getSharedPreferences("app_favorites", MODE_PRIVATE);
                String d = prefs.getString("fav_list", "[]");
                try {
                    org.json.JSONArray a = new org.json.JSONArray(d);
                    for (int i = 0; i < a.length(); i++) {
                        if (a.getJSONObject(i).optString("url").equals(url)) return true;
                    }
                } catch (Exception e) {
                    android.util.Log.e("FuyinApp", "isFavorited: " + e.getMessage());
                }
                return false;
            }
        }, "AndroidHost");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored, so only a failed main document replaces the
                // page with the error layout.
                if (request.isForMainFrame()) showErrorPage(true);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The older callback reports main-frame errors only, so it always shows the error
                // layout.
                showErrorPage(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String lowerUrl = url.toLowerCase();
                // The marker is added by the click hook injected in onPageFinished for links with
                // data-target="browser"; it is stripped before the URL is handed to another app.
                if (url.contains("#externalOpen")) {
                    openInExternalBrowser(url.replace("#externalOpen", "")); return true;
                }
                // Mail, phone and SMS links go to the system through ACTION_SENDTO; if no app
                // handles them, a toast is shown and the WebView still skips the URL.
                if (lowerUrl.startsWith("mailto:") || lowerUrl.startsWith("tel:") || lowerUrl.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "未找到相关应用", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // Files by extension, any URL containing "download", and URLs with the #forceOut
                // marker open outside the WebView.
                if (lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".apk") || lowerUrl.endsWith(".pdf") ||
                        lowerUrl.contains("download") || url.contains("#forceOut")) {
                    openInExternalBrowser(url.replace("#forceOut", "")); return true;
                }
                // ===== 注入自定义应用凭证 =====
                if (url.startsWith("http") && request.isForMainFrame()) {
                    loadWithAppKey(view, url);
                    return true;
                }
                return false;
            }
           @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 页面跳转时停止当前的 TTS
                if (!url.equals(lastLoadedUrl)) {
                    if (ttsServiceBound && ttsService != null) {
                        ttsService.stopEverything();
                        isWebMediaPlaying = false;
                        releaseWakeLock();
                    }
                    lastLoadedUrl = url;
                    // The one-second delay gives autoplaying media time to start before
                    // checkAutoPlayingMedia looks for it.
                    new Handler().postDelayed(() -> checkAutoPlayingMedia(), 1000);
                }

                if (ttsServiceBound && ttsService != null && view.getTitle() != null) {
                    // Keeps the service's current title in step with the page on every finished
                    // load, including reloads.
                    ttsService.setCurrentTitle(view.getTitle());
                }
                
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                // Cancels the delayed spinner if it has not fired yet, then hides it in case it
                // has.
                loadingHandler.removeCallbacks(loadingRunnable);
                if (layoutLoading != null) layoutLoading.setVisibility(View.GONE);
               // Error loads, the blank page and the site home page are left out of history.
               if (!isErrorPageShowing && url != null && !url.equals("about:blank") && !url.equals("https://m.site.example/")) {
                   saveToHistory(url, view.getTitle());
               }
                // A successful load makes the WebView visible again in case an earlier error had
                // hidden it.
                if (!isErrorPageShowing) showErrorPage(false);
                // Injected on every finished page. It hooks play and pause on each audio and video
                // element once (marked with data-hooked) and re-runs through a MutationObserver
                // for elements added later. It redirects data-target="browser" links through the
                // #externalOpen marker, and installs a default onChunkEnd unless the page already
                // has one.
                view.evaluateJavascript(
                        "javascript:(function() {" +
                                "    var notify = function(p) { if(window.AndroidTTS) window.AndroidTTS.notifyMediaStatus(p, document.title); };" +
                                "    var setup = function() {" +
                                "        var ms = document.querySelectorAll('audio, video');" +
                                "        ms.forEach(function(m) {" +
                                "            if(m.dataset.hooked) return;" +
                                "            m.dataset.hooked = 'true';" +
                                "            m.addEventListener('play', function() { notify(true); });" +
                                "            m.addEventListener('pause', function() { notify(false); });" +
                                "        });" +
                                "    };" +
                                "    setup();" +
                                "    document.addEventListener('click', function(e) {" +
                                "        var target = e.target.closest('a');" +
                                "        if(target && target.getAttribute('data-target') === 'browser') {" +
                                "            e.preventDefault();" +
                                "            var href = target.getAttribute('href');" +
                                "            if(href) window.location.href = href + '#externalOpen';" +
                                "        }" +
                                "    }, true);" +
                                "    var obs = new MutationObserver(setup);" +
                                "    obs.observe(document.body, { childList: true, subtree: true });" +
                                "    window.onChunkEnd = window.onChunkEnd || function(id) {" +
                                "        var ms = document.querySelectorAll('audio, video');" +
                                "        if(id === 'pause') ms.forEach(m => m.pause());" +
                                "        if(id === 'resume') ms.forEach(m => m.play());" +
                                "    };" +
                                "})();", null);
            }
        });
    }

    /**
     * Auto-checks at most once a day after a decline and stops after two declines. Example:
     * reject_count 1 and a decline 10 hours ago skips the check; 25 hours ago it runs; at
     * reject_count 2 it never runs again.
     */
    private void tryAutoCheckUpdate() {
        SharedPreferences sp = getSharedPreferences("update_config", MODE_PRIVATE);
        int rejectCount = sp.getInt("reject_count", 0);
        long lastReject = sp.getLong("last_ignore_timestamp", 0);
        if (rejectCount < 2 && (System.currentTimeMillis() - lastReject) >= DateUtils.DAY_IN_MILLIS) {
            checkUpdateDaily();
        }
    }

    /**
     * Network I/O runs on a new background thread; only the dialog is posted back to the UI
     * thread.
     */
    private void checkUpdateDaily() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(VERSION_CHECK_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 " + getString(R.string.browser_ua));
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                // Takes the first datetime="yyyy-MM-dd" or single-quoted form in the response; a
                // page without a match shows nothing.
                Pattern pattern = Pattern.compile("datetime\\s*=\\s*[\"'](\\d{4}-\\d{2}-\\d{2})[\"']");
                Matcher matcher = pattern.matcher(response.toString());
                if (matcher.find()) {
                    String remoteDate = matcher.group(1);
                    if (remoteDate != null && remoteDate.compareTo(CURRENT_VERSION_DATE) > 0) {
                        runOnUiThread(() -> showUpdateDialog(remoteDate, true));
                    }
                }
            } catch (Exception e) {
                Log.e("UpdateCheck", "Error: " + e.getMessage());
            } finally {
                // The connection is closed in finally, so a failed read also releases it.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so the user must pick one of the
     * two buttons.
     */
    private void showUpdateDialog(String newDate, boolean isAutoCheck) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage("最新发布日期: " + newDate + "\n建议立即更新。")
                .setPositiveButton("立即下载", (d, w) -> openInExternalBrowser(DOWNLOAD_URL))
                .setNegativeButton("以后再说", (d, w) -> {
                    // Only declines of the automatic check count; tryAutoCheckUpdate reads this
                    // count and timestamp.
                    if (isAutoCheck) {
                        SharedPreferences sp = getSharedPreferences("update_config", MODE_PRIVATE);
                        int count = sp.getInt("reject_count", 0) + 1;
                        sp.edit().putLong("last_ignore_timestamp", System.currentTimeMillis()).putInt("reject_count", count).apply();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Reloads the WebView's current URL if it has one, so Retry returns to the failed page, and
     * otherwise loads TARGET_URL.
     */
    private void checkAndLoad() {
        if (isNetworkAvailable()) {
            showErrorPage(false);
            // Starts the two-second spinner delay; onPageFinished removes it.
            loadingHandler.postDelayed(loadingRunnable, 2000);

            // ===== 注入自定义应用凭证 =====
            // 执行带 Header 的加载
            loadWithAppKey(myWebView, myWebView.getUrl() == null ? TARGET_URL : myWebView.getUrl());

        } else {
            // Without a usable network the error layout is shown and nothing is loaded.
            showErrorPage(true);
        }
    }

    /**
     * Builds the history dialog from "history_list" in the same way as the favorites dialog, but
     * rows show a 1-based number instead of an icon and have no delete button.
     */
    private void openHistoryDialog() {
        android.content.SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);
        String data = prefs.getString("history_list", "[]");
        try {
            org.json.JSONArray arr = new org.json.JSONArray(data);
            if (arr.length() == 0) { Toast.makeText(this, "暂无最近访问记录", Toast.LENGTH_SHORT).show(); return; }
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

            // ── 外层容器：白色背景 ──
            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // ── 持有 Dialog 引用（供条目 listener 闭包使用） ──
            final Dialog[] dialogHolder = new Dialog[1];

            // ── 自定义标题栏（内嵌关闭按钮） ──
            LinearLayout titleBar = new LinearLayout(this);
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            titleBar.setGravity(Gravity.CENTER_VERTICAL);
            titleBar.setPadding(dp(20), dp(14), dp(8), dp(14));

            TextView tvTitle = new TextView(this);
            tvTitle.setText("最近访问  " + arr.length() + " 条");
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setTextColor(Color.parseColor("#333333"));
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView tvClose = new TextView(this);
            tvClose.setText("✕");
            tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvClose.setTextColor(Color.parseColor("#333333"));
            tvClose.setPadding(dp(12), dp(8), dp(16), dp(8));
            tvClose.setClickable(true);
            tvClose.setFocusable(true);
            TypedArray ta = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
            tvClose.setBackground(ta.getDrawable(0));
            ta.recycle();
            tvClose.setOnClickListener(v -> {
                if (dialogHolder[0] != null) dialogHolder[0].dismiss();
            });

            titleBar.addView(tvTitle);
            titleBar.addView(tvClose);

            // ── 标题分隔线 ──
            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));

            mainLayout.addView(titleBar);
            mainLayout.addView(divider);

            // ── 列表区 ──
            ScrollView scrollView = new ScrollView(this);
            scrollView.setVerticalScrollBarEnabled(true);
            LinearLayout listLayout = new LinearLayout(this);
            listLayout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject rec = arr.getJSONObject(i);
                final String url = rec.optString("url");
                String title = rec.optString("title", url);
                long time = rec.optLong("time", 0);
                String timeStr = time > 0 ? "  " + sdf.format(new Date(time)) : "";

                // 整行容器
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(20), dp(13), dp(16), dp(13));
                row.setClickable(true);
                row.setFocusable(true);
                TypedArray rowTa = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                row.setBackground(rowTa.getDrawable(0));
                rowTa.recycle();

                // 左侧序号
                TextView tvIndex = new TextView(this);
                // The numbers follow storage order, so 1 is the most recent visit.
                tvIndex.setText(String.valueOf(i + 1));
                tvIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvIndex.setTextColor(Color.parseColor("#BBBBBB"));
                tvIndex.setMinWidth(dp(28));
                tvIndex.setGravity(Gravity.CENTER);

                // 右侧名称
                TextView tvTitle2 = new TextView(this);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(title);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#5B9BD5")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!timeStr.isEmpty()) {
                    int s = ssb.length(); ssb.append(timeStr);
                    // The time suffix here is 0.9 of the title size, compared with 0.7 in the
                    // favorites dialog.
                    ssb.setSpan(new RelativeSizeSpan(0.9f), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#AAAAAA")), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTitle2.setText(ssb);
                tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvTitle2.setSingleLine(true);
                tvTitle2.setEllipsize(TextUtils.TruncateAt.END);
                tvTitle2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                row.addView(tvIndex);
                row.addView(tvTitle2);
                listLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (i < arr.length() - 1) {
                    View d = new View(this);
                    d.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                    dividerParams.setMarginStart(dp(48));
                    d.setLayoutParams(dividerParams);
                    listLayout.addView(d);
                }

                row.setOnClickListener(v -> {
                    if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                    // History entries load through loadWithAppKey, which adds the header for
                    // target-host URLs.
                    loadWithAppKey(myWebView, url);
                });
            }

            scrollView.addView(listLayout);

            // 计算对话框尺寸：占屏幕宽 92%、高 70%，列表可滚动
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dlgW = (int)(dm.widthPixels * 0.92f);
            int dlgH = (int)(dm.heightPixels * 0.70f);
            int listHeight = dlgH - dp(56); // 减去标题栏+分隔线

            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));
            mainLayout.addView(scrollView);

            // ── 创建并展示 Dialog ──
            Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            dialogHolder[0] = dialog;
            dialog.setContentView(mainLayout);
            dialog.setCanceledOnTouchOutside(true);
            Window w = dialog.getWindow();
            if (w != null) {
                // 白色圆角背景
                w.setBackgroundDrawable(new android.graphics.drawable.GradientDrawable() {
                    { setColor(Color.WHITE); setCornerRadius(dp(16)); }
                });
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width  = dlgW;
                lp.height = dlgH;
                w.setAttributes(lp);
                w.setGravity(Gravity.CENTER);
            }
            dialog.show();

        } catch (Exception e) {
            Toast.makeText(this, "读取历史失败", Toast.LENGTH_SHORT).show();
            android.util.Log.e("FuyinApp", "openHistoryDialog error: " + e.getMessage());
        }
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel: at density
     * 2.75, dp(16) = 44 and dp(56) = 154.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Compares hosts without case, so a URL on the target host in any case gets the header, while
     * other hosts and URLs without a host (null) load plainly.
     */
    private void loadWithAppKey(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse(TARGET_URL).getHost();
        if (host != null && host.equalsIgnoreCase(appHost)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-App-Key", APP_SECRET_KEY);
            view.loadUrl(url, headers);
        } else {
            view.loadUrl(url);
        }
    }


    /**
     * Hands the URL to any app that handles ACTION_VIEW; if none exists, a toast is shown.
     */
    private void openInExternalBrowser(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {
            Toast.makeText(this, "未找到相关应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown at most once: the flag is stored before the dialog appears, so dismissing it by any
     * means still counts.
     */
    private void showBatteryOptimizationHint() {
        SharedPreferences sp = getSharedPreferences("app_data", MODE_PRIVATE);
        if (sp.getBoolean("battery_hint_shown", false)) return;
        sp.edit().putBoolean("battery_hint_shown", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("建议开启后台运行")
                .setMessage("为确保朗读熄屏不中断，建议允许本应用后台运行。")
                .setPositiveButton("去设置", (d, w) -> {
                    try {
                        // Opens this app's system details page, where the user can change the
                        // background settings; failure to start it is ignored.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    /**
     * The WebView accepts cookies so login state on the site persists.
     */
    private void setupCookieManager() { CookieManager.getInstance().setAcceptCookie(true); }

    /**
     * A second Back within 2000 ms finishes the activity. Example: presses at t=0 and t=1500 exit;
     * at t=0 and t=2500 the second press only shows the toast again and restarts the window.
     */
    private void exitAppLogic() {
        if (System.currentTimeMillis() - lastBackPressedTime < 2000) { finish(); }
        else {
            lastBackPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The flag is set at once on the calling thread so onPageFinished sees it, while the view swap
     * is posted to the UI thread because WebView error callbacks may call this from elsewhere.
     */
    private void showErrorPage(boolean show) {
        this.isErrorPageShowing = show;
        runOnUiThread(() -> {
            if (show) {
                if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.GONE);
                myWebView.setVisibility(View.GONE);
                if (layoutError != null) layoutError.setVisibility(View.VISIBLE);
            } else {
                if (layoutError != null) layoutError.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.VISIBLE);
                myWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Counts the network as usable only when the active network has cellular, Wi-Fi or Ethernet
     * transport; any other transport, or no active network, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Speech is stopped before unbinding so the service does not keep talking. The WebView is
     * destroyed and nulled, then stopService ends the service that onStart started, and any wake
     * lock is released last.
     */
    @Override
    protected void onDestroy() {
        if (ttsServiceBound) {
            try {
                // 解绑前先停止朗读
                if (ttsService != null) ttsService.stopEverything();
                unbindService(ttsConnection);
            } catch (Exception ignored) {}
            ttsServiceBound = false;
        }

        if (myWebView != null) {
            myWebView.destroy();
            myWebView = null;
        }

        stopService(new Intent(this, TtsService.class));
        releaseWakeLock();
        super.onDestroy();
    }
}
