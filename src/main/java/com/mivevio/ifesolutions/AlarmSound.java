package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Which sound the reminder alarm plays.
 *
 *   {@link #BUNDLED} ""         → the bundled res/raw/mivevio_alert (default)
 *   {@link #SYSTEM}  "system"   → the handset's default alarm sound
 *   custom          uri string  → a sound the user picked
 */
final class AlarmSound {

    /**
     * An empty string means the bundled sound. set() stores it when given a null uri.
     */
    static final String BUNDLED = "";
    static final String SYSTEM = "system";

    private static final String PREFS = "mivevio_alarm_sound";
    private static final String KEY_URI = "uri";
    private static final String KEY_TITLE = "title";

    private AlarmSound() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Uri bundledUri(Context context) {
        // android.resource URIs resolve the raw resource by name under this package.
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/mivevio_alert");
    }

    /** Stored value: "" | "system" | a custom URI. */
    static String storedValue(Context context) {
        // A missing key reads as BUNDLED, so a fresh install plays the bundled sound.
        return prefs(context).getString(KEY_URI, BUNDLED);
    }

    /** Human-readable chosen title for the settings row. */
    static String storedTitle(Context context) {
        String uri = storedValue(context);
        if (BUNDLED.equals(uri)) return "MiveVio Alert";
        if (SYSTEM.equals(uri)) return "Phone's alarm sound";
        String title = prefs(context).getString(KEY_TITLE, "");
        return TextUtils.isEmpty(title) ? "Custom sound" : title;
    }

    /**
     * A null uri resets to the bundled default. A null title is stored as empty, which
     * storedTitle() shows as "Custom sound".
     */
    static void set(Context context, String uri, String title) {
        prefs(context).edit()
                .putString(KEY_URI, uri == null ? BUNDLED : uri)
                .putString(KEY_TITLE, title == null ? "" : title)
                .apply();
    }

    /** Best-effort display title for a ringtone URI. */
    static String titleOf(Context context, Uri uri) {
        try {
            // getRingtone may return null or throw for an unreadable URI. Both fall through to the
            // generic title.
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                String title = ringtone.getTitle(context);
                if (!TextUtils.isEmpty(title)) return title;
            }
        } catch (Throwable ignored) { /* unknown title is acceptable */ }
        return "Custom sound";
    }

    /** The playable Uri for the stored choice: bundled, system alarm or custom,
     *  falling back to the default alarm and then notification sound. */
    static Uri resolve(Context context) {
        String stored = storedValue(context);
        if (BUNDLED.equals(stored)) return bundledUri(context);
        Uri choice = null;
        if (SYSTEM.equals(stored)) {
            choice = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            try {
                // Uri.parse does not check reachability, so an unplayable custom URI is returned
                // as-is. The fallbacks below only cover null.
                choice = Uri.parse(stored);
            } catch (Throwable ignored) { choice = null; }
        }
        if (choice == null) choice = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // This can still return null if the handset has neither default sound.
        if (choice == null) choice = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return choice;
    }
}
