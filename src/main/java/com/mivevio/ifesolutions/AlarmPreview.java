package com.mivevio.ifesolutions;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays a short, looping-free preview of an alarm sound. Uses {@link
 * MediaPlayer} with {@code USAGE_ALARM} so the preview is routed like a real
 * alarm. Auto-stops after a few seconds and on completion.
 */
final class AlarmPreview {

    private static final long MAX_MS = 5000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;

    private AlarmPreview() {}

    /** Start (or replace) the preview with the given uri. No-op for a null uri. */
    static synchronized void play(Context ctx, Uri uri) {
        // Stopping first keeps at most one player alive and cancels any pending auto-stop from the
        // previous preview.
        stop();
        if (uri == null) return;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(ctx.getApplicationContext(), uri);
            mp.setLooping(false);
            mp.setOnCompletionListener(p -> stop());
            mp.prepare();
            mp.start();
            player = mp;
            // The preview ends after 5000 ms or on completion, whichever comes first, and both
            // paths run stop().
            handler.postDelayed(autoStop, MAX_MS);
        } catch (Throwable t) {
            Log.w("AlarmPreview", "cannot play " + uri + ": " + t);
            // A player that failed before it was stored is released here; stop() only sees the field.
            if (mp != null && mp != player) mp.release();
            stop();
        }
    }

    /** Stop any in-progress preview. Safe to call repeatedly. */
    static synchronized void stop() {
        // stop() is synchronized with play(), so the timer, the completion listener and callers
        // never release the same player concurrently.
        handler.removeCallbacks(autoStop);
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Throwable ignored) {}
        player = null;
    }

    private static final Runnable autoStop = AlarmPreview::stop;
}
