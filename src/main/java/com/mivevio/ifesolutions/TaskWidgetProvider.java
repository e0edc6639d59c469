/*
 * Renders the home-screen task widgets from the WidgetStore cache. onUpdate calls render for each
 * placed instance. render binds the list to WidgetTasksService and sets a broadcast template that
 * WidgetClickReceiver receives for row taps. It also fills the header and summary from a count of
 * undone tasks and wires the add and voice buttons to open MainActivity with a quick-action extra.
 * refreshAll is the entry point after the cache changes: it marks the list data stale for each
 * concrete provider, then broadcasts an update so onUpdate rebuilds the header too. Subclasses
 * supply only the layout and whether the today filter applies.
 */
package com.mivevio.ifesolutions;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Single shared implementation for the Today and Upcoming widgets. Subclasses only
 * pick the remote-views layout and whether the list is filtered to "today".
 */
public abstract class TaskWidgetProvider extends AppWidgetProvider {

    static final String ACTION_REFRESH = "com.mivevio.ifesolutions.WIDGET_REFRESH";
    /**
     * Action of the click template intent; WidgetClickReceiver decides what to do from
     * EXTRA_ACTION, not from this action string.
     */
    static final String ACTION_ITEM_CLICK = "com.mivevio.ifesolutions.WIDGET_ITEM_CLICK";

    // Extras carried on the per-item fill-in intent (see WidgetTasksService).
    static final String EXTRA_ACTION = "widget_action";
    /**
     * Values of EXTRA_ACTION: toggle queues a new check state, open_task launches the app at that
     * task.
     */
    static final String ACTION_TOGGLE = "toggle";
    static final String ACTION_OPEN_TASK = "open_task";
    static final String EXTRA_TASK_ID = "widget_task_id";
    /**
     * Holds the state to set, which is the inverse of the row's current completed flag; the
     * receiver falls back to true when it is absent.
     */
    static final String EXTRA_DONE = "widget_done";

    // Quick-action extras passed to the launched MainActivity.
    static final String LAUNCH_ACTION = "mivevio_launch_action";
    static final String LAUNCH_TASK_ID = "mivevio_launch_task_id";
    /**
     * Values of LAUNCH_ACTION: open-task comes from a row tap through WidgetClickReceiver, while
     * new-task and pulse-voice come from the header buttons.
     */
    static final String LAUNCH_OPEN_TASK = "open-task";
    static final String LAUNCH_NEW_TASK = "new-task";
    static final String LAUNCH_PULSE_VOICE = "pulse-voice";

    /** The widget's layout resource id. */
    protected abstract int layoutId();

    /** True for the today-style widget (today's tasks, date header), false for upcoming. */
    protected abstract boolean todayOnly();

    /**
     * Runs for the system's periodic updates and for the explicit update broadcast sent by
     * refreshAll, with the ids of this provider's instances.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            render(context, appWidgetManager, id);
        }
    }

    /** Re-render and re-query every placed instance of both widgets (called after the cache changes). */
    static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Both concrete providers are listed by hand, so a new widget subclass must be added here
        // or it will not refresh.
        Class<?>[] providers = { TodayWidgetProvider.class, UpcomingWidgetProvider.class };
        for (Class<?> cls : providers) {
            try {
                ComponentName cn = new ComponentName(context, cls);
                int[] ids = mgr.getAppWidgetIds(cn);
                if (ids == null || ids.length == 0) continue;
                // Marks the list stale so each instance's factory reruns onDataSetChanged and
                // re-reads the cache, including pending toggles.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list);
                // onUpdate re-binds the remote adapter + header.
                Intent upd = new Intent(context, cls)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                // The intent names the provider class, so only that provider's onUpdate runs for
                // these ids; a failure for one kind is swallowed and the loop moves on to the
                // other.
                context.sendBroadcast(upd);
            } catch (Throwable ignored) { }
        }
    }

    private void render(Context context, AppWidgetManager mgr, int appWidgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId());

        // List adapter. setRemoteAdapter requires a uniquely-identifiable intent, so encode the
        // widget kind + id in the data URI.
        Intent svc = new Intent(context, WidgetTasksService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(WidgetTasksService.EXTRA_MODE,
                        todayOnly() ? WidgetTasksService.MODE_TODAY : WidgetTasksService.MODE_UPCOMING);
        // Intents that differ only in extras compare as equal, so encoding the whole intent, with
        // its id and mode, as the data URI gives each instance its own adapter binding.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.w_list, svc);
        // w_empty is shown whenever the factory returns zero rows, for example when signed out or
        // when no task matches.
        views.setEmptyView(R.id.w_list, R.id.w_empty);

        // Template for per-item click fill-ins (check toggle / open task).
        Intent click = new Intent(context, WidgetClickReceiver.class).setAction(ACTION_ITEM_CLICK);
        // Using the widget id as request code keeps one template per instance; FLAG_MUTABLE is
        // required because each row's fill-in intent adds its extras at click time.
        views.setPendingIntentTemplate(R.id.w_list, PendingIntent.getBroadcast(context, appWidgetId, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // Header + summary.
        int count = countUndone(context, todayOnly());
        if (todayOnly()) {
            Date today = new Date();
            // Weekday short name, day of month and short month name in the device locale, for
            // example Tue, 4 and Mar.
            views.setTextViewText(R.id.w_weekday, DateFormat.format("EE", today).toString());
            views.setTextViewText(R.id.w_day, DateFormat.format("d", today).toString());
            views.setTextViewText(R.id.w_month, DateFormat.format("MMM", today).toString());
            views.setTextViewText(R.id.w_summary, summary(context, count, "today"));
        } else {
            views.setTextViewText(R.id.w_summary, summary(context, count, "upcoming"));
        }

        // Quick actions.
        views.setOnClickPendingIntent(R.id.w_add, launchPending(context, appWidgetId, LAUNCH_NEW_TASK, 1));
        views.setOnClickPendingIntent(R.id.w_voice, launchPending(context, appWidgetId, LAUNCH_PULSE_VOICE, 2));

        // Pushes the whole view set; the notify that follows makes the list re-query even when the
        // adapter intent is unchanged.
        mgr.updateAppWidget(appWidgetId, views);
        mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_list);
    }

    private static String summary(Context context, int count, String mode) {
        // The signed-out text wins over any count. Otherwise 0 gives the mode's empty text, 1
        // gives "1 undone task" and 3 gives "3 undone tasks".
        if (!WidgetStore.isSignedIn(context)) return "Sign in to see your tasks";
        if (count == 0) return "today".equals(mode) ? "No tasks today" : "Nothing scheduled";
        return count + (count == 1 ? " undone task" : " undone tasks");
    }

    /** Count of not-completed tasks relevant to this widget (cache-only, for the header). */
    private static int countUndone(Context context, boolean todayOnly) {
        // Reads the cache with pending widget toggles already applied, so a task checked on the
        // widget stops counting at once.
        List<WidgetStore.Item> items = WidgetStore.tasks(context);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        long tomorrow = today.getTimeInMillis() + 86400000L;
        int n = 0;
        for (WidgetStore.Item it : items) {
            if (it.completed) continue;
            if (todayOnly) {
                // Undated tasks (dueAt 0) and anything due before the next midnight count, so
                // overdue tasks do too; a task due yesterday adds 1.
                if (it.dueAt == 0 || it.dueAt < tomorrow) n++;
            } else {
                // Counts every dated task whatever its date, past ones included.
                if (it.dueAt > 0) n++;
            }
        }
        return n;
    }

    private PendingIntent launchPending(Context context, int appWidgetId, String action, int slot) {
        Intent i = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(LAUNCH_ACTION, action);
        // The request code widgetId * 10 + slot keeps the add and voice intents apart per
        // instance; widget 7 uses 71 and 72. With equal codes, FLAG_UPDATE_CURRENT would let one
        // button's extra overwrite the other's, since the intents differ only in extras.
        return PendingIntent.getActivity(context, appWidgetId * 10 + slot, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
