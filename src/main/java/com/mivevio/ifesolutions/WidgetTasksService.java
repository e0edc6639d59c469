/*
 * Supplies the rows of both widget lists. onGetViewFactory reads the mode and builds a Factory.
 * The notifies in TaskWidgetProvider make the host call onDataSetChanged, which rebuilds the row
 * list from WidgetStore; getCount and getViewAt then read that list. Today mode keeps undone tasks
 * that are undated or due before the next local midnight. Upcoming keeps every undone dated task
 * and inserts a date header before each new day. Tasks sort by due time with undated ones last,
 * and each task row carries fill-in intents for its check box and its body that complete the
 * provider's click template.
 */
package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Feeds the widget list. Both the Today and Upcoming widgets dispatch here; the mode
 * extra picks which slice of the cache to show. Rows are either section headers
 * (Upcoming only) or task rows; the check button carries a fill-in intent the
 * {@link WidgetClickReceiver} handles, and the row body opens the app to that task.
 */
public class WidgetTasksService extends RemoteViewsService {

    static final String EXTRA_MODE = "widget_mode";
    static final String MODE_TODAY = "today";
    static final String MODE_UPCOMING = "upcoming";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Any mode other than "today", a missing extra included, gives upcoming mode.
        String mode = intent.getStringExtra(EXTRA_MODE);
        int widgetId = intent.getIntExtra(
                android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
                android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID);
        return new Factory(getApplicationContext(), MODE_TODAY.equals(mode), widgetId);
    }

    /**
     * A header row uses only headerText; a task row uses only task, and the other field stays
     * null.
     */
    private static final class Row {
        boolean header;
        String headerText;          // header rows
        WidgetStore.Item task;      // task rows
    }

    private static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private final boolean todayOnly;
        /**
         * Rebuilt in place by onDataSetChanged; getCount and getViewAt read the same list.
         */
        private final List<Row> rows = new ArrayList<>();

        Factory(Context ctx, boolean todayOnly, int widgetId) {
            this.ctx = ctx;
            this.todayOnly = todayOnly;
        }

        @Override public void onCreate() { }
        @Override public void onDestroy() { rows.clear(); }
        @Override public int getCount() { return rows.size(); }
        @Override public long getItemId(int position) { return position; }
        /**
         * One type for the header layout, one for the task layout.
         */
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Ids are positions, which shift whenever rows are added or removed, so they are not
         * stable.
         */
        @Override public boolean hasStableIds() { return false; }
        @Override public RemoteViews getLoadingView() { return null; }

        @Override
        public void onDataSetChanged() {
            rows.clear();
            // Signed out gives zero rows, so the provider's empty view shows.
            if (!WidgetStore.isSignedIn(ctx)) return;

            List<WidgetStore.Item> all = WidgetStore.tasks(ctx);
            long now = System.currentTimeMillis();
            // Start of local "today" (midnight) — cached dueAt is epoch millis.
            long startOfToday = startOfDay(now);
            // Next local midnight: a day is 23 to 25 hours long across a clock change, so 36 hours on
            // is always tomorrow.
            long startOfTomorrow = startOfDay(startOfToday + 36 * 3600000L);

            List<WidgetStore.Item> kept = new ArrayList<>();
            for (WidgetStore.Item t : all) {
                // completed already includes pending widget toggles, so a task checked on the
                // widget drops out of the list at the next refresh.
                if (t.completed) continue;
                if (todayOnly) {
                    // Undated, overdue, or due anytime today.
                    if (t.dueAt != 0 && t.dueAt >= startOfTomorrow) continue;
                    kept.add(t);
                } else {
                    // Every dated task; undated excluded.
                    if (t.dueAt > 0) kept.add(t);
                }
            }
            // Undated tasks map to Long.MAX_VALUE and sort last; equal times keep cache order
            // because the sort is stable. For example, 9:00, undated and 8:00 become 8:00, 9:00,
            // undated.
            Collections.sort(kept, (a, b) -> Long.compare(
                    a.dueAt == 0 ? Long.MAX_VALUE : a.dueAt,
                    b.dueAt == 0 ? Long.MAX_VALUE : b.dueAt));

            if (todayOnly) {
                for (WidgetStore.Item t : kept) rows.add(taskRow(t));
            } else {
                // Group consecutive same-day tasks under a date header.
                long lastDay = -1;
                // lastDay starts at -1, so the first task opens a header; because the list is
                // sorted, each day gets one header.
                for (WidgetStore.Item t : kept) {
                    long day = startOfDay(t.dueAt);
                    if (day != lastDay) {
                        Row h = new Row();
                        h.header = true;
                        // The month follows the device locale, so March 4 becomes MAR 4.
                        h.headerText = DateFormat.format("MMM d", new Date(day)).toString().toUpperCase();
                        rows.add(h);
                        lastDay = day;
                    }
                    rows.add(taskRow(t));
                }
            }
        }

        private Row taskRow(WidgetStore.Item t) {
            Row r = new Row();
            r.task = t;
            return r;
        }

        /**
         * Local midnight in the default time zone for the given instant; a midnight passed in
         * comes back unchanged.
         */
        private static long startOfDay(long ms) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Guards against a position taken from a row list that has since been rebuilt shorter.
            if (position < 0 || position >= rows.size()) return null;
            Row row = rows.get(position);

            if (row.header) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_item_header);
                v.setTextViewText(R.id.header_text, row.headerText);
                return v;
            }

            WidgetStore.Item t = row.task;
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_item_task);
            v.setTextViewText(R.id.item_title, t.title);

            if (t.dueAt > 0) {
                // Shows only the time, in the device's 12- or 24-hour format, lowercased, so 9:30
                // PM shows as 9:30 pm; the date comes from the header or, in today mode, is
                // implied.
                v.setTextViewText(R.id.item_time,
                        DateFormat.getTimeFormat(ctx).format(new Date(t.dueAt)).toLowerCase());
                v.setViewVisibility(R.id.item_time, android.view.View.VISIBLE);
            } else {
                v.setViewVisibility(R.id.item_time, android.view.View.GONE);
            }

            // Priority accent bar.
            int bar = R.drawable.widget_bar_medium;
            // Any priority other than high or low, a missing one included, gets the medium bar.
            if ("high".equals(t.priority)) bar = R.drawable.widget_bar_high;
            else if ("low".equals(t.priority)) bar = R.drawable.widget_bar_low;
            v.setInt(R.id.item_bar, "setBackgroundResource", bar);

            // Checkbox: unchecked or checked background, with a check icon when done.
            boolean done = t.completed;
            v.setInt(R.id.item_check, "setBackgroundResource",
                    done ? R.drawable.widget_check_on : R.drawable.widget_check_off);
            // A transparent image clears the check icon on an unchecked box.
            v.setImageViewResource(R.id.item_check,
                    done ? R.drawable.ic_widget_check : android.R.color.transparent);

            // Fill-ins: drop on top of the row's PendingIntent template from TaskWidgetProvider.
            Intent toggle = new Intent()
                    .putExtra(TaskWidgetProvider.EXTRA_ACTION, TaskWidgetProvider.ACTION_TOGGLE)
                    .putExtra(TaskWidgetProvider.EXTRA_TASK_ID, t.id)
                    .putExtra(TaskWidgetProvider.EXTRA_DONE, !done);
            // EXTRA_DONE carries the flipped state, so tapping an unchecked box queues completed =
            // true.
            v.setOnClickFillInIntent(R.id.item_check, toggle);

            Intent open = new Intent()
                    .putExtra(TaskWidgetProvider.EXTRA_ACTION, TaskWidgetProvider.ACTION_OPEN_TASK)
                    .putExtra(TaskWidgetProvider.EXTRA_TASK_ID, t.id);
            // A tap anywhere else on the row opens the task; the check view's own fill-in takes
            // taps on the box.
            v.setOnClickFillInIntent(R.id.item_root, open);

            return v;
        }
    }
}
