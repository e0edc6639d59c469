/*
 * Handles the snooze or dismiss broadcast from the alarm notification. Alarm details come from
 * intent extras, falling back to the static current* fields on AlarmService. The receiver calls
 * Ringer.stop and AlarmService.stop and cancels notification AlarmService.NOTIF_ID. A snoozed
 * alarm is then rescheduled through AlarmScheduler. The action is queued in AlarmActionStore, and
 * a non-post dismiss also marks the ref completed in the widget cache.
 */
package com.mivevio.ifesolutions;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        int alarmId = intent.getIntExtra("alarm_id", AlarmService.currentId);
        String refId    = intent.getStringExtra("alarm_ref_id");
        String title    = intent.getStringExtra("alarm_title");
        String body     = intent.getStringExtra("alarm_body");
        int snoozeMin   = intent.getIntExtra("alarm_snooze_min", AlarmService.currentSnoozeMin);

        if (refId    == null) refId    = AlarmService.currentRef;
        if (title    == null) title    = AlarmService.currentTitle;
        if (body     == null) body     = AlarmService.currentBody;
        // A zero or negative snooze length falls back to 10 minutes, the same default
        // AlarmActionStore applies.
        if (snoozeMin <= 0)   snoozeMin = 10;

        Ringer.stop();
        AlarmService.stop(ctx);
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AlarmService.NOTIF_ID);
        } catch (Throwable t) {}

        // Only this exact action string means snooze; every other action, a null one included, is
        // handled as dismiss.
        boolean wasSnooze = "com.mivevio.ifesolutions.ALARM_SNOOZE".equals(action);
        if (wasSnooze) {
            try {
                // The 60_000L literal keeps the math in long; for example, 10 minutes puts fireAt
                // 600000 ms after now.
                long fireAt = System.currentTimeMillis() + snoozeMin * 60_000L;
                AlarmScheduler.schedule(ctx, alarmId, fireAt, title, body, refId, snoozeMin);
            } catch (Throwable t) {}
        }

        String actionStr = wasSnooze ? "snooze" : "dismiss";
        AlarmActionStore.queue(ctx, actionStr, refId, snoozeMin);

        // Mark done locally for non-post dismisses.
        boolean isPost = refId != null && refId.startsWith("post:");
        if ("dismiss".equals(actionStr) && !isPost && refId != null && !refId.isEmpty()) {
            WidgetStore.markCompletedInCache(ctx, refId);
            TaskWidgetProvider.refreshAll(ctx);
        }

        // Close the notification shade.
        try {
            ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Throwable t) {}
    }
}
