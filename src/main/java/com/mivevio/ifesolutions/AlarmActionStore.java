/*
 * Keeps a JSON array of snooze/dismiss records in private SharedPreferences under one key. queue
 * appends a record, and drainAndClear returns the raw JSON text and removes the key. Both methods
 * are synchronized on the class, so an append cannot interleave with a drain.
 */
package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent queue of snooze/dismiss alarm actions. */
final class AlarmActionStore {
    private static final String PREFS = "mivevio_alarm_actions";
    private static final String KEY   = "queue";
    private static final int    MAX   = 50;

    private AlarmActionStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized void queue(Context ctx, String action, String refId, int snoozeMin) {
        if (ctx == null || action == null || refId == null || refId.isEmpty()) return;
        try {
            JSONArray arr = read(ctx);
            JSONObject o = new JSONObject();
            o.put("action", action);
            o.put("refId", refId);
            o.put("snoozeMin", snoozeMin > 0 ? snoozeMin : 10);
            o.put("at", System.currentTimeMillis());
            arr.put(o);
            while (arr.length() > MAX) arr.remove(0);
            prefs(ctx).edit().putString(KEY, arr.toString()).apply();
        } catch (Throwable t) {}
    }

    private static JSONArray read(Context ctx) {
        // A missing or unparsable stored value gives an empty array, so a corrupt queue is
        // overwritten on the next append instead of blocking it.
        try { return new JSONArray(prefs(ctx).getString(KEY, "[]")); } catch (Throwable t) {}
        return new JSONArray();
    }

    static synchronized String drainAndClear(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String raw = p.getString(KEY, "[]");
        p.edit().remove(KEY).apply();
        return raw;
    }
}
