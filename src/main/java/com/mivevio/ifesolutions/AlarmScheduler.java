/*
 * Registers, cancels and snoozes alarms with AlarmManager and keeps a copy of each in
 * SharedPreferences so they can be registered again. schedule() builds a broadcast PendingIntent
 * keyed by the alarm id, tries setAlarmClock or the inexact setAndAllowWhileIdle, then persists
 * the alarm's fields. cancel() and unpersist() remove both pieces. reschedulePersisted() walks the
 * stored ids, drops past-due ones and calls schedule() again for the rest. snoozeCurrent() reads
 * the static "currently firing" fields that AlarmReceiver sets on AlarmService.
 */
package com.mivevio.ifesolutions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Thin wrapper over AlarmManager. Uses setAlarmClock() where exact alarms are
 * allowed, otherwise setAndAllowWhileIdle(). Each alarm is persisted so it can
 * be re-registered later by {@link #reschedulePersisted(Context)}.
 */
final class AlarmScheduler {

    /**
     * Layout: the IDS string set holds every alarm id as text, and each id has keys "<id>.at",
     * ".title", ".body", ".ref" and ".snooze"; for example, id 7 stores its time under "7.at".
     */
    private static final String PREFS = "mivevio_alarms";
    private static final String IDS = "ids";

    private AlarmScheduler() {}

    static PendingIntent pendingIntent(Context ctx, int id, String title, String body, String refId, int snoozeMin) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(AlarmPlugin.ACTION_FIRE);
        i.putExtra(AlarmPlugin.EXTRA_ID, id);
        i.putExtra(AlarmPlugin.EXTRA_TITLE, title);
        i.putExtra(AlarmPlugin.EXTRA_BODY, body);
        i.putExtra(AlarmPlugin.EXTRA_REF_ID, refId);
        i.putExtra(AlarmPlugin.EXTRA_SNOOZE_MIN, snoozeMin);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The id is the request code, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras when the same id is scheduled again. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        return PendingIntent.getBroadcast(ctx, id, i, flags);
    }

    static void schedule(Context ctx, int id, long at, String title, String body, String refId, int snoozeMin) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Returns before persisting, so nothing is recorded when AlarmManager is unavailable.
        if (am == null) return;
        PendingIntent pi = pendingIntent(ctx, id, title, body, refId, snoozeMin);
        // Prefer setAlarmClock (doze-exempt) when exact alarms are allowed. If the
        // OS forbids it at the AlarmManager layer, fall back to setAndAllowWhileIdle
        // (still fires in doze, just inexact) so the user is never silently NOT scheduled.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // The same PendingIntent serves as both the alarm-clock "show" intent and the
                // operation that fires.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, pi), pi);
            }
        } catch (Throwable t) {
            // Covers setAlarmClock throwing (for example a SecurityException when exact alarms are
            // refused); this inexact alarm still fires in Doze.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } catch (Throwable ignored) {}
        }
        // Runs whichever setter succeeded, even if both threw, so the alarm remains available to
        // reschedulePersisted.
        persist(ctx, id, at, title, body, refId, snoozeMin);
    }

    static void cancel(Context ctx, int id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // PendingIntent matching ignores extras, so placeholder values still find the alarm
            // registered with the same id, component and action.
            am.cancel(pendingIntent(ctx, id, "", "", "", 10));
        }
        unpersist(ctx, id);
    }

    /** Snooze the currently-ringing alarm by re-scheduling it snoozeMin from now. */
    static void snoozeCurrent(Context ctx) {
        // Non-positive snooze values fall back to 10 minutes; for example, 10 gives now + 600,000
        // ms. The long literal keeps the multiplication from overflowing an int.
        int mins = AlarmService.currentSnoozeMin > 0 ? AlarmService.currentSnoozeMin : 10;
        long at = System.currentTimeMillis() + mins * 60_000L;
        // Reusing the ringing alarm's id overwrites its PendingIntent and persisted entry rather
        // than adding a second alarm.
        schedule(ctx, AlarmService.currentId, at, AlarmService.currentTitle,
                AlarmService.currentBody, AlarmService.currentRef, mins);
    }

    // ── Persistence ───────────────────────────────────────────────────────
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void persist(Context ctx, int id, long at, String title, String body, String refId, int snoozeMin) {
        SharedPreferences sp = prefs(ctx);
        // The set returned by getStringSet must not be modified, so it is copied before adding the
        // id.
        Set<String> ids = new HashSet<>(sp.getStringSet(IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        // commit() writes synchronously, so the record is on disk before schedule() returns;
        // unpersist uses the asynchronous apply().
        sp.edit()
                .putStringSet(IDS, ids)
                .putLong(id + ".at", at)
                .putString(id + ".title", title == null ? "" : title)
                .putString(id + ".body", body == null ? "" : body)
                .putString(id + ".ref", refId == null ? "" : refId)
                .putInt(id + ".snooze", snoozeMin)
                .commit();
    }

    static void unpersist(Context ctx, int id) {
        SharedPreferences sp = prefs(ctx);
        Set<String> ids = new HashSet<>(sp.getStringSet(IDS, new HashSet<String>()));
        ids.remove(String.valueOf(id));
        sp.edit()
                .putStringSet(IDS, ids)
                .remove(id + ".at")
                .remove(id + ".title")
                .remove(id + ".body")
                .remove(id + ".ref")
                .remove(id + ".snooze")
                .apply();
    }

    /** Re-register every persisted alarm. Past-due alarms are dropped — we
     *  never replay a missed alarm by ringing late. */
    static void reschedulePersisted(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Iterates over a copy because unpersist() and schedule() rewrite the stored set during
        // the loop.
        Set<String> ids = new HashSet<>(sp.getStringSet(IDS, new HashSet<String>()));
        long now = System.currentTimeMillis();
        for (String s : ids) {
            // A non-numeric id string or any failure skips only that entry; the remaining alarms
            // are still processed.
            try {
                int id = Integer.parseInt(s);
                // A missing time reads as 0 and is therefore dropped as past-due.
                long at = sp.getLong(id + ".at", 0L);
                if (at <= now) {
                    unpersist(ctx, id);
                    continue;
                }
                String title = sp.getString(id + ".title", "Reminder");
                String body = sp.getString(id + ".body", "");
                String refId = sp.getString(id + ".ref", "");
                int snoozeMin = sp.getInt(id + ".snooze", 10);
                // schedule() persists the same values again, so the stored entry is unchanged.
                schedule(ctx, id, at, title, body, refId, snoozeMin);
            } catch (Throwable ignored) {}
        }
    }
}
