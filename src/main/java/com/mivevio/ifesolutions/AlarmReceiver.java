package com.mivevio.ifesolutions;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Fires the alarm by handing off to {@link AlarmService}. The service is
 * started regardless of overlay permission, so ringing never depends on it.
 * Only if the service can't be started does the receiver ring and notify itself.
 *
 * A partial wakelock guards the hand-off so the CPU can't sleep between the
 * broadcast and the service/notification coming up (important in Doze).
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final long WAKE_MS = 15_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as 0.
        int id = intent.getIntExtra(AlarmPlugin.EXTRA_ID, 0);
        String title = intent.getStringExtra(AlarmPlugin.EXTRA_TITLE);
        String body = intent.getStringExtra(AlarmPlugin.EXTRA_BODY);
        String refId = intent.getStringExtra(AlarmPlugin.EXTRA_REF_ID);
        int snoozeMin = intent.getIntExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, 10);

        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mivevio:alarm");
                // The timeout releases the lock after 15 seconds even if the finally block below
                // is never reached.
                wl.acquire(WAKE_MS);
            }
        } catch (Throwable ignored) {}

        try {
            // Stamp the "currently firing" identity (used by Snooze). Also consume
            // the one-shot record so a later reschedule won't register it again.
            AlarmService.currentId = id;
            AlarmService.currentTitle = title != null ? title : "Reminder";
            AlarmService.currentBody = body != null ? body : "";
            AlarmService.currentRef = refId != null ? refId : "";
            AlarmService.currentSnoozeMin = snoozeMin;
            try {
                AlarmScheduler.unpersist(context, id);
            } catch (Throwable ignored) {}

            // The channel is ensured before either path below can post a notification.
            AlarmService.ensureChannel(context);

            // 1) Start the ringing service.
            boolean serviceStarted = true;
            try {
                Intent svc = new Intent(context, AlarmService.class);
                svc.setAction("com.mivevio.ifesolutions.ALARM_START");
                svc.putExtra(AlarmPlugin.EXTRA_ID, id);
                svc.putExtra(AlarmPlugin.EXTRA_TITLE, title);
                svc.putExtra(AlarmPlugin.EXTRA_BODY, body);
                svc.putExtra(AlarmPlugin.EXTRA_REF_ID, refId);
                svc.putExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, snoozeMin);
                // From API 26 a background start needs startForegroundService. The service then
                // has to call startForeground promptly or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
            } catch (Throwable t) {
                // Only a refused start switches to the fallback. An exception thrown later inside
                // the service is not seen here.
                serviceStarted = false;
                Log.w("AlarmReceiver", "ringing service refused: " + t);
            }

            if (!serviceStarted) {
                // 2) The service was refused: ring directly via Ringer instead.
                boolean canFsi = AlarmService.canDrawOverlays(context);
                Ringer.start(context);

                // 3) Best-effort direct activity launch, gated on overlay permission.
                if (canFsi) {
                    AlarmService.launchAlarmUi(context, id, title, body, refId, snoozeMin);
                }

                // 4) Post the notification; without overlay permission use the
                //    ringing variant as the fallback surface.
                try {
                    Notification n = canFsi
                            ? AlarmService.build(context, id, title, body, refId, snoozeMin)
                            : AlarmService.buildRinging(context, id, title, body, refId, snoozeMin);
                    NotificationManager nm = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fallback notification always uses NOTIF_ID, so a second fallback replaces
                    // the first.
                    if (nm != null) nm.notify(AlarmService.NOTIF_ID, n);
                } catch (Throwable t) {
                    // If even this fails, the Ringer above still rang.
                }
            }
        } finally {
            try {
                // This releases early once the hand-off is done. isHeld avoids releasing a lock
                // that already timed out.
                if (wl != null && wl.isHeld()) wl.release();
            } catch (Throwable ignored) {}
        }
    }
}
