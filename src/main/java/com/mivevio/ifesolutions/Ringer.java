package com.mivevio.ifesolutions;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Plays the alarm **sound** (looping) plus a pulsing vibration until stopped.
 *
 * The sound is the MiveVio alert (AlarmService.alarmSoundUri) when it can be
 * loaded, falling back to the device alarm ringtone.
 *
 * Self-terminates at AUTO_STOP_MS so a missed dismissal cannot drone forever.
 * Every API call is wrapped individually so ringing never crashes the caller.
 */
final class Ringer {
    private Ringer() {}

    /** Auto-stop in case nobody dismisses. */
    static final long AUTO_STOP_MS = 60_000L;

    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper; stop() is synchronized, so the timed call is serialized with
     * start().
     */
    private static final Runnable autoStop = Ringer::stop;

    /** True while an alarm sound is playing or its auto-stop is pending. */
    static volatile boolean isRinging = false;

    static synchronized void start(Context ctx) {
        // If both sound sources fail, player stays null while isRinging is true, and a later
        // start() tries again.
        if (player != null) return; // already ringing — idempotent
        final Context app = ctx.getApplicationContext();
        isRinging = true;

        handler.removeCallbacks(autoStop);
        // Armed before any audio setup, so the vibration still stops after 60 s even when no sound
        // loads.
        handler.postDelayed(autoStop, AUTO_STOP_MS);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // MiveVio alert tone first; fall back to the device alarm ringtone.
        try {
            player = build(app, attrs, AlarmService.alarmSoundUri(app));
        } catch (Throwable t) {
            // build() has released its own player; this clears the field before trying the device
            // ringtone.
            release();
            try {
                player = build(app, attrs, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            } catch (Throwable t2) {
                Log.e("Ringer", "no alarm sound: " + t2.getMessage());
            }
        }

        try {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            // No initial delay, 800 ms on, 600 ms off; repeat index 0 loops the whole 1.4 s cycle.
            long[] pattern = {0, 800, 600};
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable ignored) {}
    }

    private static MediaPlayer build(Context ctx, AudioAttributes attrs, Uri uri) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(attrs);
        try { mp.setDataSource(ctx, uri); } catch (Exception e) { mp.release(); throw e; }
        mp.setLooping(true);
        // prepareAsync returns at once; playback only begins here once preparation completes.
        mp.setOnPreparedListener(m -> {
            try { m.start(); } catch (Throwable ignored) {}
        });
        mp.setOnErrorListener((m, w, e) -> {
            try { m.release(); } catch (Throwable ignored) {}
            // A sound that fails while preparing or playing gives way to the device alarm
            // ringtone; if that fails too, player is left null so a later start() tries again.
            synchronized (Ringer.class) {
                if (player == m) {
                    player = null;
                    Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (!fallback.equals(uri)) {
                        try {
                            player = build(ctx, attrs, fallback);
                        } catch (Throwable t2) {
                            Log.e("Ringer", "no alarm sound: " + t2.getMessage());
                        }
                    }
                }
            }
            // Returning true marks the error handled, so no completion callback follows.
            return true;
        });
        mp.prepareAsync();
        return mp;
    }

    static synchronized void stop() {
        isRinging = false;
        handler.removeCallbacks(autoStop);
        release();
        try {
            if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        } catch (Throwable ignored) {}
    }

    private static void release() {
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Throwable ignored) {}
        player = null;
    }
}
