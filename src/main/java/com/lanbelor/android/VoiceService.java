/*
 * Keeps a voice connection alive in the background as a foreground service. onCreate prepares the
 * notification channel, the audio focus request and a partial wake lock. Each start command either
 * disconnects and stops, or posts the call notification, enters the foreground and then takes the
 * wake lock, communication audio mode and focus. onDestroy undoes all of these, restoring the
 * audio mode saved in onCreate.
 */
package com.lanbelor.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Foreground voice-call service. While connected to a voice channel it keeps
 * the phone awake, holds audio focus in communication mode and shows an ongoing
 * notification with a disconnect action. */
public class VoiceService extends Service {
    /**
     * An intent carrying this action, as sent by the notification's disconnect button, disconnects
     * the call and stops the service.
     */
    public static final String STOP = "com.lanbelor.android.STOP_VOICE";
    private PowerManager.WakeLock wake;
    private AudioManager audio; private int previousMode = AudioManager.MODE_NORMAL; private AudioFocusRequest focus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each acquire restarts the 45-minute timeout, and re-running every 20 minutes keeps the lock
     * from lapsing during a long call.
     */
    private final Runnable renewWake = new Runnable(){@Override public void run(){if(wake!=null){wake.acquire(45*60*1000L);handler.postDelayed(this,20*60*1000L);}}};

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                "voice", "Голосовой канал", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Показывается только во время подключения к голосовому каналу");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        audio = getSystemService(AudioManager.class); previousMode = audio.getMode();
        // Transient gain with voice-communication attributes; the listener deliberately ignores
        // focus changes.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(c->{}).build();
        PowerManager pm = getSystemService(PowerManager.class);
        // Not reference counted, so the repeated acquires from start commands and renewals are all
        // undone by the single release in onDestroy.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TheOrder:Voice"); wake.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated the same as an explicit stop.
        if (intent == null || STOP.equals(intent.getAction())) {
            MainActivity.disconnectVoice(); stopSelf(); return START_NOT_STICKY;
        }
        // Without microphone permission the service stops before ever entering the foreground.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) { stopSelf(); return START_NOT_STICKY; }
        // The camera is used only when it is both requested and granted.
        boolean camera = intent.getBooleanExtra("camera", false)
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        String name = intent.getStringExtra("channel");
        if (name == null) name = "Голосовой канал";
        // Long names are cut to 80 characters, so a 100-character name keeps only its first 80.
        if (name.length() > 80) name = name.substring(0, 80);
        // The distinct request codes 1 and 2 keep the tap intent and the stop intent from
        // replacing each other.
        PendingIntent tap = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, VoiceService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(this, "voice")
                .setSmallIcon(R.drawable.ic_stat_order)
                .setContentTitle("The Order · " + name)
                .setContentText(camera ? "Микрофон и камера включены в голосовом канале"
                        : "Подключено к голосовому каналу")
                .setContentIntent(tap)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(new Notification.Action.Builder(null, "Отключиться", stop).build())
                .build();
        try {
            // From Android R on, the microphone type is always declared, with the camera type
            // added only when camera is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(100, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                        (camera ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
            else startForeground(100, note);
            wake.acquire(45 * 60 * 1000L);
            // Removing first prevents a second start command from leaving two renewal chains
            // running.
            handler.removeCallbacks(renewWake); handler.postDelayed(renewWake, 20 * 60 * 1000L);
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION); audio.requestAudioFocus(focus);
        } catch (RuntimeException e) {
            // If any step fails, the error is reported and the service stops, and onDestroy
            // releases whatever was already taken.
            MainActivity.nativeError("Не удалось сохранить голосовую связь в фоне. Вернитесь в приложение и переподключитесь."); stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task ends the call as well.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { MainActivity.disconnectVoice(); stopSelf(); }
    @Override public void onDestroy() {
        handler.removeCallbacks(renewWake);
        // The lock may already have timed out, or may never have been acquired.
        if (wake != null && wake.isHeld()) wake.release();
        if (audio != null) { audio.abandonAudioFocusRequest(focus); audio.setMode(previousMode); }
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
