/*
 * Exercises speech and media playback through TtsService bound to MainActivity. Bridge calls from
 * the page speak chunks and set the now-playing title. Pause, play and stop from the notification,
 * the media session or lost audio focus are reported back to the page through window.onChunkEnd.
 * The file also checks the wake lock held only while media plays in the background, and the
 * permission request made before notifications. Private fields of the service, the session and the
 * speech engine are read by name with ReflectionHelpers, so renaming them breaks these tests.
 */
package com.example.fuyinjiayuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

public class ServiceJobsTest extends AppTest {

    private String lastPageCall() {
        // Every report to the page goes through evaluateJavascript, so the newest call is the
        // page's latest notification.
        return web().getLastEvaluatedJavascript();
    }

    private static String chunkEnd(String id) {
        // The exact script expected from the app; it calls window.onChunkEnd only if the page
        // defined it, passing a chunk id or one of pause, resume and stop.
        return "javascript:if(window.onChunkEnd) window.onChunkEnd('" + id + "');";
    }

    private MediaSessionCompat session() {
        // The session is private to the service, so this string must match the service's field
        // name.
        return ReflectionHelpers.getField(service.get(), "mediaSession");
    }

    private String sessionTitle() {
        // The session's current metadata is held in the support library's implementation object,
        // read here without building a MediaControllerCompat.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
        return metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** What the system does when a media controller sends play, pause or stop to the session. */
    private void sessionCommand(String command) throws Exception {
        // mCbStub is the binder the session exposes to remote controllers; invoking onPlay,
        // onPause or onStop on it with a caller package, pid and uid takes the route a system
        // media controller takes.
        Object callbackBinder = ReflectionHelpers.getField(session().getMediaSession(), "mCbStub");
        callbackBinder.getClass().getMethod(command, String.class, int.class, int.class)
                .invoke(callbackBinder, "com.android.systemui", 1, 1000);
        ShadowLooper.idleMainLooper();
    }

    /** Android delivering the intent of the notification's only action to the service. */
    private void tapNotificationAction(Notification n, String expectedAction) {
        // The saved intent is the one the PendingIntent wraps; its action is checked before it is
        // delivered through onStartCommand with flags 0 and start id 1.
        Intent intent = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(expectedAction, intent.getAction());
        service.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is where the playback notification is expected; null means it was cancelled.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void speaksChunkAtRateAndReportsItsEndThenStopPauses() throws Exception {
        launch();
        TextToSpeech tts = service.get().tts;
        // Init is completed by hand with SUCCESS, which runs the service's setup and sets the
        // Chinese locale checked next.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINESE, shadowOf(tts).getCurrentLanguage());

        callBridge("AndroidTTS", "speakChunk", "第一段", 1.2f, "c1");
        assertEquals("第一段", shadowOf(tts).getLastSpokenText());
        // The rate is passed on scaled by 100: 1.2f arrives as 120 in the engine's params bundle.
        assertEquals(120, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(chunkEnd("c1"), lastPageCall());
        // The first chunk also opens the background-running hint; it is dismissed so the next
        // check can show it does not come back.
        assertNotNull(findText("建议开启后台运行"));
        ShadowDialog.getLatestDialog().dismiss();

        callBridge("AndroidTTS", "speakChunk", "第二段", 1.0f, "c2");
        assertEquals(chunkEnd("c2"), lastPageCall());
        assertNull("the hint shows once", findText("建议开启后台运行"));

        callBridge("AndroidTTS", "stop");
        assertTrue(shadowOf(tts).isStopped());
        // Stop from the page halts the engine but is reported to the page as pause, not stop.
        assertEquals(chunkEnd("pause"), lastPageCall());
    }

    @Test
    public void mediaControlsActOnPlaybackAndTellThePage() throws Exception {
        launch();
        callBridge("AndroidTTS", "notifyMediaStatus", true, "诗篇 23");
        assertEquals("诗篇 23", sessionTitle());
        // setNowPlaying changes only the title; the foreground notification's text follows it, and
        // its single action reads as pause while playing.
        callBridge("AndroidTTS", "setNowPlaying", "诗篇 24");
        assertEquals("诗篇 24", sessionTitle());
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("诗篇 24", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("暂停", playing.actions[0].title);

        tapNotificationAction(playing, TtsService.ACTION_PAUSE);
        assertEquals(chunkEnd("pause"), lastPageCall());
        Notification paused = posted();
        assertEquals("继续", paused.actions[0].title);
        // After a pause the notification's action switches to resume and FLAG_ONGOING_EVENT is
        // cleared, so it no longer counts as an ongoing event.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        tapNotificationAction(paused, TtsService.ACTION_PLAY);
        assertEquals(chunkEnd("resume"), lastPageCall());

        sessionCommand("onPause");
        assertEquals(chunkEnd("pause"), lastPageCall());
        sessionCommand("onPlay");
        assertEquals(chunkEnd("resume"), lastPageCall());
        sessionCommand("onStop");
        assertEquals(chunkEnd("stop"), lastPageCall());
        // Stop from the session tells the page stop and removes the notification altogether,
        // unlike pause.
        assertNull(posted());

        callBridge("AndroidTTS", "speakChunk", "第三段", 1.0f, "c3");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss that allows ducking is still handled as a pause: the engine stops and
        // the page is told pause.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get().tts).isStopped());
        assertEquals(chunkEnd("pause"), lastPageCall());

        callBridge("AndroidTTS", "notifyMediaStatus", true, "诗篇 25");
        assertNotNull(posted());
        finishPage("https://m.site.example/other");
        // Finishing a page ends playback: the notification is cancelled and the service leaves the
        // foreground.
        assertNull("another page stops everything", posted());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /** Web media plays, then the app goes to the background; returns the newest wake lock. */
    private PowerManager.WakeLock playThenLeave() throws Exception {
        callBridge("AndroidTTS", "notifyMediaStatus", true, "诗篇 23");
        // pause().stop() sends the activity to the background, where a wake lock is expected while
        // media plays.
        controller.pause().stop();
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void holdsWakeLockInBackgroundOnlyWhilePlaying() throws Exception {
        launch();
        PowerManager.WakeLock lock = playThenLeave();
        assertTrue(lock.isHeld());
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may go off.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));

        controller.restart().resume();
        assertFalse("coming back releases it", lock.isHeld());
        // After the page reports media stopped, leaving the app must not hold a new lock.
        callBridge("AndroidTTS", "notifyMediaStatus", false, null);
        controller.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.restart().resume();
        lock = playThenLeave();
        callBridge("AndroidTTS", "notifyMediaStatus", false, null);
        assertFalse("the page's media paused", lock.isHeld());

        controller.restart().resume();
        lock = playThenLeave();
        sessionCommand("onPause");
        assertFalse("paused from the media controls", lock.isHeld());

        controller.restart().resume();
        lock = playThenLeave();
        assertTrue(lock.isHeld());
        // Destroying the activity while in the background also releases the lock.
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void asksForNotificationPermissionFirst() {
        // Undoes the grant from grantAndBind so launch meets the explanatory dialog; its positive
        // button then requests exactly that one permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertNotNull(findText("需要通知权限"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
