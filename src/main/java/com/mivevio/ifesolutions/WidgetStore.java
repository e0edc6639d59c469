package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small, self-contained store backing the home-screen widgets. It holds the task cache the
 * JS layer last synced plus a queue of checkbox toggles made on the widget. Everything is stored
 * as JSON under SharedPreferences and the widget re-renders from it on every update.
 */
final class WidgetStore {

    private static final String PREFS = "mivevio_widget";
    private static final String KEY_TASKS = "tasks";          // JSON array of the synced task cache
    private static final String KEY_PENDING = "pending";      // JSON object { taskId: completed } of checkbox toggles
    private static final String KEY_SIGNED_IN = "signedIn";   // boolean

    private WidgetStore() {}

    private static SharedPreferences prefs(Context ctx) {
        // The application context makes every caller reach the same preferences file, whatever
        // context it passes.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ----- sync cache (written by JS via TaskWidgetPlugin.sync) -----

    static void setTasks(Context ctx, String json) {
        // Null is stored as an empty array so tasks() always has something to parse.
        prefs(ctx).edit().putString(KEY_TASKS, json == null ? "[]" : json).apply();
    }

    static void setSignedIn(Context ctx, boolean signedIn) {
        prefs(ctx).edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }

    static boolean isSignedIn(Context ctx) {
        // False until the first sync, so a fresh widget shows the sign-in summary and an empty
        // list.
        return prefs(ctx).getBoolean(KEY_SIGNED_IN, false);
    }

    /** Parsed task cache as a list (id/title/dueAt/priority/completed). Pending toggles applied. */
    static List<Item> tasks(Context ctx) {
        List<Item> out = new ArrayList<>();
        // Cache text that cannot be parsed gives an empty list.
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_TASKS, "[]"));
            JSONObject pending = pendingJson(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optString("id", "");
                it.title = o.optString("title", "");
                // dueAt is epoch millis (0 = no date)
                it.dueAt = o.optLong("dueAt", 0);
                it.priority = o.optString("priority", "medium");
                it.completed = o.optBoolean("completed", false);
                // Overlay pending widget toggles so the list reflects checks already made on the widget.
                if (pending.has(it.id)) it.completed = pending.optBoolean(it.id, it.completed);
                // Entries without an id are dropped, since toggles and taps are keyed by id.
                if (!it.id.isEmpty()) out.add(it);
            }
        } catch (Throwable ignored) { /* bad/empty cache → empty list */ }
        return out;
    }

    // ----- pending checkbox toggles (widget → app) -----

    private static JSONObject pendingJson(Context ctx) {
        try {
            // A corrupt pending value is treated as having no toggles.
            return new JSONObject(prefs(ctx).getString(KEY_PENDING, "{}"));
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /** Record a checkbox toggle made on the widget (latest state wins per task). */
    static void queueToggle(Context ctx, String taskId, boolean completed) {
        try {
            JSONObject p = pendingJson(ctx);
            // Toggling a task twice keeps only the latest state. Toggling back does not remove the
            // entry.
            p.put(taskId, completed);
            // apply updates the in-memory copy at once, so the refresh that follows already sees
            // the toggle.
            prefs(ctx).edit().putString(KEY_PENDING, p.toString()).apply();
        } catch (Throwable ignored) { }
    }

    /** Mark a task completed in the cached task list. */
    static void markCompletedInCache(Context ctx, String taskId) {
        if (taskId == null || taskId.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_TASKS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Only the first entry with a matching id changes.
                if (o != null && taskId.equals(o.optString("id", ""))) {
                    o.put("completed", true);
                    break;
                }
            }
            prefs(ctx).edit().putString(KEY_TASKS, arr.toString()).apply();
        } catch (Throwable ignored) { }
    }

    /** JSON object of pending toggles the web app should flush and then clear. Empty JSON if none. */
    static String pending(Context ctx) {
        return prefs(ctx).getString(KEY_PENDING, "{}");
    }

    /** Clear the given pending ids once the web app has flushed them. */
    static void clearPending(Context ctx, String[] ids) {
        try {
            JSONObject p = pendingJson(ctx);
            // Ids that are not pending are ignored.
            for (String id : ids) p.remove(id);
            // Removing the key when empty lets pending() fall back to "{}".
            if (p.length() == 0) {
                prefs(ctx).edit().remove(KEY_PENDING).apply();
            } else {
                prefs(ctx).edit().putString(KEY_PENDING, p.toString()).apply();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Field defaults match the fallbacks tasks() uses when parsing.
     */
    static final class Item {
        String id = "";
        String title = "";
        long dueAt = 0;
        String priority = "medium";
        boolean completed = false;
    }
}
