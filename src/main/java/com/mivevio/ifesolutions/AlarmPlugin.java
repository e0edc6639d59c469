/*
 * Exposes alarm scheduling, alarm-sound selection and device-permission checks to the Capacitor
 * web layer under the plugin name "Alarm". Each method reads its arguments from the PluginCall,
 * delegates to AlarmScheduler, AlarmSound, AlarmPreview, AlarmActionStore or AlarmService, and
 * then resolves or rejects the call. The ACTION_FIRE and EXTRA_* constants are the shared keys for
 * the intents that AlarmScheduler builds and AlarmReceiver reads back. Alarm-sound values are
 * either a ringtone URI string or one of two reserved strings, "" and "system". The settings
 * methods start system or vendor screens and fall back to broader screens when a specific one
 * cannot be opened.
 */
package com.mivevio.ifesolutions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for true-alarm scheduling (AlarmManager.setAlarmClock).
 */
@CapacitorPlugin(name = "Alarm")
public class AlarmPlugin extends Plugin {
    /**
     * Action set on every fire broadcast built by AlarmScheduler.pendingIntent; it is part of how
     * AlarmManager matches the PendingIntent, so changing it would stop cancel() from finding
     * alarms already registered under the old value.
     */
    static final String ACTION_FIRE = "com.mivevio.ifesolutions.ALARM_FIRE";
    static final String EXTRA_BODY = "alarm_body";
    static final String EXTRA_ID = "alarm_id";
    static final String EXTRA_REF_ID = "alarm_ref_id";
    static final String EXTRA_SNOOZE_MIN = "alarm_snooze_min";
    static final String EXTRA_TITLE = "alarm_title";

    // ── Schedule / cancel ─────────────────────────────────────────────────
    @PluginMethod
    public void schedule(PluginCall call) {
        // The JS caller must pass both values. "at" is wall-clock epoch milliseconds:
        // AlarmScheduler uses it with RTC_WAKEUP and compares it against
        // System.currentTimeMillis().
        Integer id = call.getInt("id");
        Long at = call.getLong("at");
        if (id == null || at == null) {
            call.reject("id and at are required");
            return;
        }
        String title = call.getString("title", "Reminder");
        String body = call.getString("body", "");
        String refId = call.getString("refId", "");
        // The default applies when the key is absent; the null check below also maps an explicit
        // JS null to 10 minutes.
        Integer snoozeMin = call.getInt("snoozeMin", 10);
        Context ctx = getContext();
        try {
            // Registers the alarm with AlarmManager and persists it so
            // AlarmScheduler.reschedulePersisted can register it again later.
            AlarmScheduler.schedule(ctx, id, at, title, body, refId, snoozeMin != null ? snoozeMin : 10);
            JSObject out = new JSObject();
            out.put("scheduled", true);
            out.put("id", id);
            call.resolve(out);
        } catch (Throwable t) {
            // Some throwables carry no message, so a fixed text is used instead of rejecting with
            // null.
            call.reject(t.getMessage() != null ? t.getMessage() : "Failed to schedule alarm");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        Context ctx = getContext();
        // Cancelling removes both the pending AlarmManager entry and the persisted record. It does
        // not silence an alarm that is already ringing, which is why the extra check below is
        // needed.
        AlarmScheduler.cancel(ctx, id);
        // If this alarm is currently ringing, stop it immediately.
        if (AlarmService.ringing && id == AlarmService.currentId) {
            AlarmService.stop(ctx);
        }
        call.resolve();
    }

    // ── Notification-action fallback ──────────────────────────────────────
    @PluginMethod
    public void consumePendingAction(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        // Whatever the store returns is passed through unchanged under the "actions" key.
        out.put("actions", AlarmActionStore.drainAndClear(ctx));
        call.resolve(out);
    }

    // ── Custom alarm sound ────────────────────────────────────────────────
    @PluginMethod
    public void getAlarmSound(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("value", AlarmSound.storedValue(ctx));
        out.put("title", AlarmSound.storedTitle(ctx));
        call.resolve(out);
    }

    @PluginMethod
    public void setAlarmSound(PluginCall call) {
        String value = call.getString("value", "");
        String title = call.getString("title", "");
        // Responds with the values read back from AlarmSound rather than echoing the input, so the
        // caller sees what was actually stored.
        AlarmSound.set(getContext(), value, title);
        JSObject out = new JSObject();
        out.put("value", AlarmSound.storedValue(getContext()));
        out.put("title", AlarmSound.storedTitle(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void pickAlarmSound(PluginCall call) {
        try {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select alarm sound");
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // "" and "system" are reserved values, not URIs (previewAlarmSound maps them to the
            // bundled sound and the system default), so only a real stored URI is offered to the
            // picker as the current choice.
            String existing = AlarmSound.storedValue(getContext());
            if (!"".equals(existing) && !"system".equals(existing)) {
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existing));
            }
            // The callback name must match the @ActivityCallback method name exactly; Capacitor
            // routes the picker result to it by that name.
            startActivityForResult(call, i, "ringtonePicked");
        } catch (Throwable t) {
            // Starting the picker throws when no activity handles ACTION_RINGTONE_PICKER, which is
            // why the reject message blames the device.
            call.reject("No ringtone picker on this device");
        }
    }

    @ActivityCallback
    private void ringtonePicked(PluginCall call, ActivityResult result) {
        // If Capacitor has no saved call to deliver the result to, there is nobody to respond to,
        // so nothing is stored.
        if (call == null) return;
        JSObject out = new JSObject();
        Uri uri = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        }
        if (uri == null) {
            // Cancelled (or "silent" selected) — leave the setting unchanged.
            out.put("picked", false);
            call.resolve(out);
            return;
        }
        Context ctx = getContext();
        // The display title is looked up before saving so that the stored value and its title are
        // written together in one set() call.
        String title = AlarmSound.titleOf(ctx, uri);
        AlarmSound.set(ctx, uri.toString(), title);
        out.put("picked", true);
        out.put("value", uri.toString());
        out.put("title", title);
        call.resolve(out);
    }

    @PluginMethod
    public void previewAlarmSound(PluginCall call) {
        // A null default is kept apart from "": null previews the current setting, "" the bundled
        // sound, "system" the system default alarm, and any other string is parsed as a URI. For
        // example, "system" resolves to RingtoneManager.getDefaultUri(TYPE_ALARM).
        String value = call.getString("value", null);
        Context ctx = getContext();
        Uri uri;
        if (value == null) {
            uri = AlarmSound.resolve(ctx);
        } else if ("".equals(value)) {
            uri = AlarmSound.bundledUri(ctx);
        } else if ("system".equals(value)) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            uri = Uri.parse(value);
        }
        // AlarmPreview.play stops any earlier preview first, so calling this again replaces the
        // sound rather than layering a second one.
        AlarmPreview.play(ctx, uri);
        call.resolve();
    }

    @PluginMethod
    public void stopAlarmPreview(PluginCall call) {
        AlarmPreview.stop();
        call.resolve();
    }

    // ── Device-health diagnostics ─────────────────────────────────────────
    @PluginMethod
    public void diagnostics(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        // The JSObject always receives a string here, because a null manufacturer is replaced with
        // "".
        out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        out.put("sdk", Build.VERSION.SDK_INT);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notif;
        try {
            // Each check in this method defaults to true when the API throws or is unavailable, so
            // a false value means the OS positively reported a restriction.
            notif = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Throwable t) {
            notif = true;
        }
        out.put("notifications", notif);

        boolean chan = true;
        // Notification channels exist only from API 26. A missing channel (null) also counts as
        // enabled; only a channel the user set to IMPORTANCE_NONE reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            try {
                NotificationChannel c = nm.getNotificationChannel("mivevio_alarm_v1");
                if (c != null && c.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    chan = false;
                }
            } catch (Throwable t) {
                chan = true;
            }
        }
        out.put("channelEnabled", chan);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        boolean exact = true;
        // The exact-alarm permission was introduced in API 31; on older releases exact alarms are
        // always allowed, so true is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            exact = am.canScheduleExactAlarms();
        }
        out.put("exactAlarms", exact);

        boolean fsi = true;
        // The full-screen-intent permission check exists only from API 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null) {
            fsi = nm.canUseFullScreenIntent();
        }
        out.put("fullScreenIntent", fsi);

        out.put("overlay", AlarmService.canDrawOverlays(ctx));

        boolean unrestricted = true;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // True means the app is exempt from battery optimisation, which is the state this
                // result calls "unrestricted".
                unrestricted = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
            }
        } catch (Throwable t) {
            unrestricted = true;
        }
        out.put("batteryUnrestricted", unrestricted);

        call.resolve(out);
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // First tries the direct per-app exemption prompt. If starting it throws, the empty
            // catch below lets execution fall through to the general battery-optimisation list.
            Intent i = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            // Needed because the activity may be started from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
            return;
        } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Could not open battery settings");
        }
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE makes the screen open on this app's own notification settings.
            i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Could not open notification settings");
        }
    }

    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // The package: URI opens the overlay permission page for this app directly.
            Intent i = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Could not open overlay settings");
        }
    }

    @PluginMethod
    public void openAutoStartSettings(PluginCall call) {
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        // Known OEM auto-start / protected-apps screens (best-effort). We try
        // each and stop at the first that resolves on this device.
        String[][] candidates = new String[][] {
                {"com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity", "true"},
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", "false"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity", "false"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity", "false"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", "false"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", "false"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager", "false"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", "false"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", "false"},
                {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity", "false"},
                {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity", "false"},
                {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity", "false"},
                {"com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity", "false"},
        };
        // Each row holds the package, the activity class, and whether to pass this app's package
        // as "extra_pkgname". Rows are tried in order, so for a vendor listed twice the earlier
        // screen wins when both exist.
        for (String[] c : candidates) {
            try {
                Intent i = new Intent();
                i.setClassName(c[0], c[1]);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if ("true".equals(c[2])) i.putExtra("extra_pkgname", pkg);
                // Only launch if it actually resolves (avoid ActivityNotFound).
                if (ctx.getPackageManager().resolveActivity(i, 0) != null) {
                    // Resolving succeeded, but starting the screen can still throw (for example
                    // when the activity is not exported); the catch then moves on to the next
                    // candidate.
                    ctx.startActivity(i);
                    call.resolve();
                    return;
                }
            } catch (Throwable ignored) {}
        }
        // Fallback: the stock app-details screen where the user can restrict
        // "battery" / enable auto-start manually.
        try {
            // Reached only when no candidate resolved or every one that resolved failed to start.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Could not open app settings");
        }
    }

    // ── Exact-alarm + full-screen-intent (Android 12 / 14) ────────────────
    @PluginMethod
    public void canScheduleExact(PluginCall call) {
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Reported as granted below API 31, where the exact-alarm permission does not exist.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
            ok = am.canScheduleExactAlarms();
        }
        JSObject out = new JSObject();
        out.put("granted", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // On releases before API 31 nothing is opened, but the call still resolves because no
            // permission is needed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent i = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not open settings");
        }
    }

    @PluginMethod
    public void canUseFullScreenIntent(PluginCall call) {
        Context ctx = getContext();
        boolean ok = true;
        // Below API 34 full-screen intents need no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) ok = nm.canUseFullScreenIntent();
        }
        JSObject out = new JSObject();
        out.put("granted", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            // As with exact alarms, older releases resolve without opening any screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent i = new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not open settings");
        }
    }
}
