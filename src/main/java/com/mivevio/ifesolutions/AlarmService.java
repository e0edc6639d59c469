package com.mivevio.ifesolutions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * The ringing engine. Plays the alarm via {@link Ringer}, shows the foreground
 * notification, and launches the full-screen takeover Activity.
 */
public class AlarmService extends Service {

    static final String CHANNEL_ID = "mivevio_alarm_v1";
    /**
     * One id is shared by the foreground notification, the refused-start fallback and the
     * leftover, so each one replaces the one before instead of stacking.
     */
    static final int NOTIF_ID = 7742;

    static final String ACTION_START = "com.mivevio.ifesolutions.ALARM_START";
    static final String ACTION_STOP = "com.mivevio.ifesolutions.ALARM_STOP";
    static final String ACTION_DISMISS = "com.mivevio.ifesolutions.ALARM_DISMISS";
    static final String ACTION_SNOOZE = "com.mivevio.ifesolutions.ALARM_SNOOZE";

    /**
     * Static, so other components can check whether an alarm is sounding without a service
     * reference.
     */
    static volatile boolean ringing = false;
    /**
     * These hold the details of the last started alarm. The stop paths rebuild the notification
     * from them, so a stop before any start uses the defaults below.
     */
    static int currentId = 0;
    static String currentTitle = "Reminder";
    static String currentBody = "";
    static String currentRef = "";
    static int currentSnoozeMin = 10;

    private final Handler autoStopHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper 60 s after startRinging(), unless a stop path cancels it first.
     */
    private final Runnable autoStopRunnable = () -> {
        stopRinging();
        // The reminder is still unattended — keep an actionable notification so it
        // can't be silently lost.
        showSilentLeftover();
        stopSelf();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A start without an intent still owes startForeground() before stopping.
            satisfyForegroundContract();
            stopRinging();
            stopEverything(true);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // Stop, Dismiss and Snooze all end ringing the same way here. The intent's extras are not
        // read on this path.
        if (ACTION_STOP.equals(action) || ACTION_DISMISS.equals(action) || ACTION_SNOOZE.equals(action)) {
            satisfyForegroundContract();
            stopRinging();
            stopEverything(true);
            return START_NOT_STICKY;
        }

        // Each start overwrites the shared fields, so a second alarm replaces the first one's
        // content in the single notification. A missing id becomes 0 and a missing snooze becomes
        // 10 minutes.
        currentId = intent.getIntExtra("alarm_id", 0);
        currentTitle = orDefault(intent.getStringExtra("alarm_title"), "Reminder");
        currentBody = orDefault(intent.getStringExtra("alarm_body"), "");
        currentRef = orDefault(intent.getStringExtra("alarm_ref_id"), "");
        currentSnoozeMin = intent.getIntExtra("alarm_snooze_min", 10);

        ensureChannel(this);
        Notification notification = build(this, currentId, currentTitle, currentBody, currentRef, currentSnoozeMin);
        try {
            // From Q the service type is passed explicitly. Media playback matches the service
            // playing the alarm audio.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Throwable t) {
            // startForeground was refused: post the notification best-effort, ring
            // anyway, launch the takeover UI, and hand the ringer off so that
            // onDestroy() does not silence it.
            Log.w("AlarmService", "startForeground refused: " + t);
            try {
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIF_ID, notification);
            } catch (Throwable ignored) { /* best effort */ }
            ringing = true;
            Ringer.start(this);
            if (canDrawOverlays(this)) {
                launchAlarmUi(this, currentId, currentTitle, currentBody, currentRef, currentSnoozeMin);
            }
            // Set before stopSelf(), so onDestroy() skips stopRinging().
            ringerHandedOff = true;
            // startRinging() is not called on this path, so no 60 s auto-stop is posted. Only
            // stop() or a dismiss path silences the ringer.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Ringing starts only after startForeground() succeeded, so the auto-stop timer belongs to
        // a live foreground service.
        startRinging();

        // Without overlay permission, the takeover relies on the notification's full-screen
        // intent.
        if (canDrawOverlays(this)) {
            launchAlarmUi(this, currentId, currentTitle, currentBody, currentRef, currentSnoozeMin);
        }
        // NOT_STICKY: if the process is killed, the service is not restarted to ring again.
        return START_NOT_STICKY;
    }

    /**
     * Satisfies the startForegroundService() contract on paths that stop
     * without ringing (null intents, stop/dismiss/snooze actions).
     */
    private void satisfyForegroundContract() {
        try {
            ensureChannel(this);
            // Built from the last stored fields, or the defaults if no alarm has started yet.
            Notification n = build(this, currentId, currentTitle, currentBody, currentRef, currentSnoozeMin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable ignored) {
            // Nothing more can be done here.
        }
    }

    private void stopEverything(boolean removeNotification) {
        try {
            // REMOVE clears the notification. DETACH leaves it posted after the service stops.
            ServiceCompat.stopForeground(this, removeNotification
                    ? ServiceCompat.STOP_FOREGROUND_REMOVE
                    : ServiceCompat.STOP_FOREGROUND_DETACH);
        } catch (Throwable ignored) { /* best effort */ }
        stopSelf();
    }

    private static String orDefault(String value, String fallback) {
        // An empty extra counts as missing, just like null.
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    // ── Takeover launch (SYSTEM_ALERT_WINDOW path) ─────────────────────────────

    static boolean canDrawOverlays(Context context) {
        try {
            // Catching Throwable also covers the method being absent on older platforms, which
            // then counts as no permission.
            return Settings.canDrawOverlays(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Launches the native full-screen takeover Activity, logging if it is blocked. */
    static void launchAlarmUi(Context context, int id, String title, String body, String refId, int snoozeMin) {
        try {
            Intent ui = new Intent(context, AlarmActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ui.putExtra("alarm_id", id);
            ui.putExtra("alarm_title", title);
            ui.putExtra("alarm_body", body);
            ui.putExtra("alarm_ref_id", refId);
            ui.putExtra("alarm_snooze_min", snoozeMin);
            context.startActivity(ui);
        } catch (Throwable t) {
            Log.w("AlarmService", "alarm UI blocked: " + t);
        }
    }

    // ── Ringing + notification ─────────────────────────────────────────────────

    /** The user's chosen ringtone. */
    static Uri alarmSoundUri(Context context) {
        return AlarmSound.resolve(context);
    }

    /**
     * Ensures the notification channels exist.
     *
     * {@link #CHANNEL_ID} stays silent — it backs the foreground service
     * notification, where a sounding channel would double up with {@link Ringer}.
     *
     * A separate ringing channel, versioned by the chosen sound's hash, plays the
     * user's chosen sound. A channel's sound can't be changed after creation, so
     * choosing a new sound yields a fresh channel id and stale ringing channels
     * are deleted.
     */
    static void ensureChannel(Context context) {
        // Channels exist only from O. Below that, the builder's priority and sound settings apply
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Created once. Later edits to the vibration or DnD settings here do not reach an existing
        // channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "Alarm Reminders", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Full-screen reminder alarms");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 600});
            ch.setBypassDnd(true);
            ch.setSound(null, null); // Ringer owns sound to avoid doubles
            nm.createNotificationChannel(ch);
        }

        String ringChannel = ringChannelId(context);
        if (nm.getNotificationChannel(ringChannel) == null) {
            // Sound change (or first run): retire stale ringing channels.
            try {
                // Deletion is best-effort. A failure here still lets the new channel be created
                // below.
                for (NotificationChannel c : nm.getNotificationChannels()) {
                    // Only ids with the ring prefix are deleted, so CHANNEL_ID is never removed.
                    if (c.getId().startsWith(RING_CHANNEL_PREFIX)
                            && !c.getId().equals(ringChannel)) {
                        nm.deleteNotificationChannel(c.getId());
                    }
                }
            } catch (Throwable ignored) { /* best effort */ }

            NotificationChannel ch = new NotificationChannel(ringChannel,
                    "Reminder Alarm Sound", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Reminder alarms when the ringing service can't run");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 600});
            ch.setBypassDnd(true);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(alarmSoundUri(context), attrs);
            nm.createNotificationChannel(ch);
        }
    }

    /** Prefix of the channels that carry audio for ringing notifications. */
    private static final String RING_CHANNEL_PREFIX = "mivevio_alarm_ring_";

    static String ringChannelId(Context context) {
        // Versioned by sound: the suffix only changes when the stored sound changes.
        return RING_CHANNEL_PREFIX + Integer.toHexString(
                AlarmSound.storedValue(context).hashCode());
    }

    /** Non-ongoing, actionable notification left behind after the auto-stop. */
    private void showSilentLeftover() {
        try {
            // Posted on the silent CHANNEL_ID, so the leftover makes no sound. Tapping it sends
            // the same Snooze broadcast as the Snooze button.
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(orDefault(currentTitle, "Reminder"))
                    .setContentText(currentBody != null && !currentBody.isEmpty() ? currentBody : "Tap to open")
                    .setSmallIcon(R.drawable.ic_stat_icon)
                    .setColor(0xFF0D9488)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(actionPending(this, ACTION_SNOOZE, 1, currentId, currentRef,
                            currentTitle, currentBody, currentSnoozeMin))
                    .addAction(0, "Snooze", actionPending(this, ACTION_SNOOZE, 1, currentId, currentRef,
                            currentTitle, currentBody, currentSnoozeMin))
                    .addAction(0, "Done", actionPending(this, ACTION_DISMISS, 2, currentId, currentRef,
                            currentTitle, currentBody, currentSnoozeMin))
                    .build();
            // Detaching first keeps the replacement notification posted after stopSelf(). The same
            // NOTIF_ID swaps the ongoing notification for this dismissible one.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, notification);
        } catch (Throwable ignored) { /* best effort */ }
    }

    /** Same notification as {@link #build}, but posted on the ringing (audible) channel. */
    static Notification buildRinging(Context context, int id, String title,
            String body, String refId, int snoozeMin) {
        return build(context, ringChannelId(context), id, title, body, refId, snoozeMin);
    }

    static Notification build(Context context, int id, String title, String body, String refId, int snoozeMin) {
        return build(context, CHANNEL_ID, id, title, body, refId, snoozeMin);
    }

    static Notification build(Context context, String channelId, int id, String title, String body, String refId, int snoozeMin) {
        Intent ui = new Intent(context, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ui.putExtra("alarm_id", id);
        ui.putExtra("alarm_title", title);
        ui.putExtra("alarm_body", body);
        ui.putExtra("alarm_ref_id", refId);
        ui.putExtra("alarm_snooze_min", snoozeMin);
        // Request code = alarm id, so each alarm gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent full = PendingIntent.getActivity(context, id, ui,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Snooze / Done act directly through the broadcast receiver, without
        // going through the takeover UI.
        PendingIntent snooze = actionPending(context, ACTION_SNOOZE, 1, id, refId, title, body, snoozeMin);
        PendingIntent dismiss = actionPending(context, ACTION_DISMISS, 2, id, refId, title, body, snoozeMin);

        // PRIORITY_MAX matters only below O. From O the channel's importance governs.
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(orDefault(title, "Reminder"))
                .setContentText(body != null && !body.isEmpty() ? body : "Tap to open")
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setColor(0xFF0D9488)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(full, true)
                // Tapping the body opens the takeover.
                .setContentIntent(full)
                .addAction(0, "Snooze", snooze)
                .addAction(0, "Done", dismiss)
                .build();
    }

    /** Broadcast PendingIntent for a notification action button. */
    private static PendingIntent actionPending(Context context, String action, int requestOffset,
            int id, String refId, String title, String body, int snoozeMin) {
        Intent intent = new Intent(context, AlarmActionReceiver.class);
        intent.setAction(action);
        intent.putExtra("alarm_id", id);
        intent.putExtra("alarm_ref_id", refId);
        intent.putExtra("alarm_title", title);
        intent.putExtra("alarm_body", body);
        intent.putExtra("alarm_snooze_min", snoozeMin);
        // Codes are id*10 + offset. For example, id 7 gives 71 for Snooze and 72 for Done, so
        // offsets below 10 keep alarms apart.
        return PendingIntent.getBroadcast(context, id * 10 + requestOffset, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── Audio ──────────────────────────────────────────────────────────────────

    private boolean ringerHandedOff = false; // true once the ringer outlives this service

    private void startRinging() {
        // Removing first means a repeated start restarts the 60 s window instead of queuing two
        // auto-stops.
        autoStopHandler.removeCallbacks(autoStopRunnable);
        autoStopHandler.postDelayed(autoStopRunnable, Ringer.AUTO_STOP_MS);
        ringing = true;
        Ringer.start(this);
    }

    private void stopRinging() {
        // Cancelled so a manual stop never triggers the later leftover notification.
        autoStopHandler.removeCallbacks(autoStopRunnable);
        ringing = false;
        Ringer.stop();
    }

    /** Static stop so callers can silence without holding a reference. */
    static void stop(Context context) {
        // Ringer.stop() here also silences a ringer handed off after a refused start, which
        // onDestroy() leaves playing.
        ringing = false;
        Ringer.stop();
        try {
            context.stopService(new Intent(context, AlarmService.class));
        } catch (Throwable ignored) { /* best effort */ }
    }

    @Override
    public void onDestroy() {
        // Leave the ringer playing if it was handed off when startForeground failed.
        if (!ringerHandedOff) stopRinging();
        super.onDestroy();
    }
}
