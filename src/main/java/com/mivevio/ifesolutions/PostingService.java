package com.mivevio.ifesolutions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the app in the foreground while a post is finishing.
 *
 *   - Reference-counted, so overlapping / retried posts cannot stop the service
 *     out from under an in-flight upload.
 *   - Hard wall-clock timeout, so the service and its notification stop even if
 *     end() is never called.
 *   - The counter is stored statically, not on the service instance.
 */
public class PostingService extends Service {

    /**
     * Channel settings are fixed once the channel exists on a device, so changing its importance,
     * sound or visibility needs a new CHANNEL_ID.
     */
    static final String CHANNEL_ID = "mivevio_posting_v1";
    static final int NOTIF_ID = 7756;
    static final String ACTION_STOP = "com.mivevio.ifesolutions.POSTING_STOP";
    // Upper bound on how long we will hold foreground protection; only matters
    // if end() never arrives.
    static final long MAX_MS = 10 * 60 * 1000L;

    // >0 == at least one post in flight. Static, not per service instance.
    private static final AtomicInteger active = new AtomicInteger(0);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutStop;

    /** Called by PostingTaskPlugin.begin(). Safe to call redundantly. */
    static void begin(Context ctx) {
        // getAndIncrement returns the old count, so only the 0 to 1 step starts the service; two
        // overlapping begins leave the count at 2 with one start.
        if (active.getAndIncrement() != 0) return; // already protecting an in-flight post
        Intent svc = new Intent(ctx, PostingService.class);
        try {
            // A service started this way must promote itself with startForeground soon after,
            // which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable t) {
            // No grounds to crash the publish path over us failing to start.
        }
    }

    /** Called by PostingTaskPlugin.end(). Tolerates unbalanced / early calls. */
    static void end(Context ctx) {
        // Only the end() that brings the count to zero or below sends the stop; with the count at
        // 2, the first end() leaves 1 and returns.
        if (active.decrementAndGet() > 0) return;   // another post still in flight
        // An extra end() can leave -1; resetting to 0 lets the next begin() see 0 and start the
        // service again.
        active.set(0);
        Intent svc = new Intent(ctx, PostingService.class);
        svc.setAction(ACTION_STOP);
        try {
            // If the service is not running, this starts it just long enough for onStartCommand to
            // see ACTION_STOP and stop.
            ctx.startService(svc); // a running service receives ACTION_STOP
        } catch (Throwable t) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // A begin() after the end() that sent this stop has a post in flight again; keep it.
            if (active.get() == 0) stopFg();
            return START_NOT_STICKY;
        }

        ensureChannel(this);
        Notification note = buildNotification(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Foreground type dataSync for the upload.
                ServiceCompat.startForeground(this, NOTIF_ID, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, note);
            }
        } catch (Throwable t) {
            // Promotion refused. Post itself is unaffected.
        }

        // Arm (or re-arm) the watchdog. If end() is never called, this guarantees
        // the service — and its notification — cannot live forever.
        if (timeoutStop != null) handler.removeCallbacks(timeoutStop);
        timeoutStop = this::stopFg;
        // 10 * 60 * 1000 = 600000 ms, i.e. ten minutes after the latest start command.
        handler.postDelayed(timeoutStop, MAX_MS);

        return START_NOT_STICKY; // never auto-resurrect after the OS reaps us
    }

    private void stopFg() {
        // Clears the count too, so after a watchdog stop the next begin() restarts protection even
        // if earlier end() calls never came.
        active.set(0);
        if (timeoutStop != null) {
            handler.removeCallbacks(timeoutStop);
            timeoutStop = null;
        }
        try {
            // REMOVE also takes the ongoing notification down instead of leaving it behind.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Throwable t) { /* already stopped */ }
        stopSelf();
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Publishing", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown briefly while a post is being published");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        nm.createNotificationChannel(ch);
    }

    private static Notification buildNotification(Context ctx) {
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is required
        // for PendingIntents on API 31 and up.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("Publishing…")
                .setContentText("Finishing your post in the background")
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setColor(0xFF0D9488)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pi)
                .build();
    }
}
