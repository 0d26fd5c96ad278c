/*
 * Runs a bound foreground service that speaks text chunks through TextToSpeech and mirrors
 * playback of either spoken text or web media into a media session and a media-style notification.
 * A client binds, gets the service from LocalBinder, registers one OnChunkEndCallback, then calls
 * speakChunk per chunk; finished or failed utterances, pauses, session stops and resumes are all
 * reported through that callback, as the utterance id or a keyword such as "pause", "stop" or
 * "resume". A looping muted MediaPlayer runs alongside, and its playing state together with
 * isWebMediaPlaying decides whether updateState publishes a paused state. Pause requests from the
 * media session, the notification button and audio-focus loss all lead into pauseAll.
 */
package com.example.fuyinjiayuan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.Locale;

public class TtsService extends Service implements TextToSpeech.OnInitListener {

    public static final String ACTION_PLAY = "com.example.fuyinjiayuan.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.example.fuyinjiayuan.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.example.fuyinjiayuan.ACTION_STOP";
    private static final String TAG = "TtsService";
    private static final String CHANNEL_ID = "tts_channel";
    private static final int NOTIF_ID = 1;
    private final IBinder binder = new LocalBinder();
    private MediaPlayer silentPlayer;
    private boolean isWebMediaPlaying = false;
    private MediaSessionCompat mediaSession;
    private String currentTitle = "福音家园";
    private OnChunkEndCallback callback;
    private AudioManager audioManager;
    public TextToSpeech tts;
    /**
     * Every kind of focus loss, including transient and duckable ones, pauses everything instead
     * of lowering volume; the same listener instance is needed later so onDestroy can abandon
     * focus with it.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            pauseAll();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine initialises asynchronously, so until onInit runs with SUCCESS no utterance
        // listener is attached and spoken chunks report nothing back.
        tts = new TextToSpeech(this, this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createNotificationChannel();

        mediaSession = new MediaSessionCompat(this, TAG);
        // Session play does not restart speech here; it sends "resume" to the client, which
        // chooses the next chunk to speak.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (callback != null) {
                    callback.onChunkEnd("resume");
                }
            }

            @Override
            public void onPause() {
                pauseAll();
            }

            @Override
            public void onStop() {
                stopEverything();
                if (callback != null) {
                    callback.onChunkEnd("stop");
                }
            }
        });
        mediaSession.setActive(true);

        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, which is why
            // every later use of silentPlayer checks for null; its playing state is consulted by
            // updateState.
            silentPlayer = MediaPlayer.create(this, R.raw.silent);
            if (silentPlayer != null) {
                silentPlayer.setLooping(true);
                silentPlayer.setVolume(0, 0);
                silentPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Init error", e);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINESE);
            // onDone and onError both pass the utterance id to the callback, so the client
            // advances the same way whether a chunk finished or failed.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    updateState(true, currentTitle + " (朗读中)");
                }

                @Override
                public void onDone(String id) {
                    if (callback != null) callback.onChunkEnd(id);
                }

                @Override
                public void onError(String id) {
                    if (callback != null) callback.onChunkEnd(id);
                }
            });
        }
    }

    public void setCallback(OnChunkEndCallback callback) {
        this.callback = callback;
    }

    public void setCurrentTitle(String title) {
        // Null or empty titles are ignored, so the previous title, initially the default, keeps
        // showing.
        if (title != null && !title.isEmpty()) this.currentTitle = title;
    }

    public void speakChunk(String text, float rate, String id) {
        if (tts != null) {
            // QUEUE_FLUSH drops any utterance still queued or speaking, so each call replaces the
            // previous chunk; the rate is applied per call, for example 1.0f normal and 2.0f
            // double speed.
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (silentPlayer != null) silentPlayer.start();
            tts.setSpeechRate(rate);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        }
    }

    /**
     * 同步网页 Title
     */
    public void updateMediaMetadata(String title) {
        // The page reports pause or stop by sending these exact title strings; any other title is
        // taken to mean web media is playing.
        if ("播放已暂停".equals(title) || "已停止".equals(title)) {
            pauseAll();
            return;
        }
        isWebMediaPlaying = true;
        setCurrentTitle(title);
        if (silentPlayer != null && !silentPlayer.isPlaying()) silentPlayer.start();
        updateState(true, currentTitle);
    }

    public void updateNotification(String text) {
        // For example "Title (暂停)" or null gives a paused state; a null text is passed on as the
        // notification text.
        boolean isPlaying = text != null && !text.contains("暂停") && !text.contains("停止");
        updateState(isPlaying, text);
    }

    public void pauseAll() {
        try {
            if (tts != null) tts.stop();
            // The silent loop is paused before updateState, so the guard there, which drops paused
            // updates while the loop still plays, lets this update through; "pause" is sent even
            // if nothing was playing.
            if (silentPlayer != null && silentPlayer.isPlaying()) silentPlayer.pause();
            isWebMediaPlaying = false;
            if (callback != null) callback.onChunkEnd("pause");
            updateState(false, currentTitle + " (已暂停)");
        } catch (Exception e) {
            Log.e(TAG, "pauseAll error: " + e.getMessage());
        }
    }

    public void stopEverything() {
        try {
            isWebMediaPlaying = false;
            if (tts != null) tts.stop();
            if (silentPlayer != null) {
                // Unlike pauseAll, this rewinds the silent loop, drops foreground status and its
                // notification, and sends no callback; the session's onStop adds "stop" itself.
                silentPlayer.pause();
                silentPlayer.seekTo(0);
            }
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception e) {
            Log.e(TAG, "stopEverything error: " + e.getMessage());
        }
    }

    public void stopTts() {
        pauseAll();
    }

    private void updateState(boolean isPlaying, String text) {
        // A paused update is dropped while the silent loop still plays and no web media is
        // flagged, e.g. updateNotification with a pause text during TTS playback leaves the
        // playing notification in place.
        if (!isPlaying && silentPlayer != null && silentPlayer.isPlaying() && !isWebMediaPlaying) return;
        setMediaPlaybackState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        // The session is set active in onCreate and nothing shown deactivates it, so this branch
        // runs for paused states too; playing promotes the service to foreground, paused only
        // reposts the notification, which is then not ongoing and can be dismissed.
        if (isPlaying || mediaSession.isActive()) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, text)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "福音家园")
                    .build());
            Notification n = buildNotification(isPlaying, text);
            if (isPlaying) startForeground(NOTIF_ID, n);
            else {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIF_ID, n);
            }
        }
    }

    private void setMediaPlaybackState(int state) {
        // Play, pause and stop are advertised in every state; position stays 0 and speed 1.0.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(state, 0L, 1.0f).build());
    }

    private Notification buildNotification(boolean isPlaying, String text) {
        // Request code 1 with FLAG_UPDATE_CURRENT lets each rebuild replace the toggle intent; the
        // single action is pause while playing and play otherwise, and index 0 shows it in the
        // compact view.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Intent toggle = new Intent(this, TtsService.class);
        toggle.setAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY);
        PendingIntent pt = PendingIntent.getService(this, 1, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("福音家园").setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pi)
                .setOngoing(isPlaying).setSilent(true)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying ? "暂停" : "继续", pt).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, hence the checks; the play button only resumes when a client callback is
        // registered.
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) pauseAll();
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && callback != null)
            callback.onChunkEnd("resume");
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no sound keeps updates silent; channels exist only from API 26.
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW);
            c.setSound(null, null);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(c);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Playback and the notification are stopped first, then engine, player, focus and session
        // are freed; none may be used afterwards.
        stopEverything();
        if (tts != null) tts.shutdown();
        if (silentPlayer != null) silentPlayer.release();
        audioManager.abandonAudioFocus(focusChangeListener);
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Receives either an id given to speakChunk or a keyword "pause", "stop" or "resume"; an id
     * equal to a keyword cannot be told apart from it.
     */
    public interface OnChunkEndCallback {
        void onChunkEnd(String id);
    }

    /**
     * Hands back the service object itself, so it serves only clients in the same process.
     */
    public class LocalBinder extends Binder {
        public TtsService getService() {
            return TtsService.this;
        }
    }
}
