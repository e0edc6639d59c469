/*
 * Exercises the two task widgets under Robolectric. Tasks synced through the TaskWidget plugin are
 * drawn by TodayWidgetProvider and UpcomingWidgetProvider into the views the shadow widget manager
 * keeps. List rows come from running WidgetTasksService's factory by hand and placing its rows in
 * the widget's ListView. The broadcasts the app sends reach a new instance of the named provider
 * through deliverUpdates, and a running count makes sure each intent is handled once. Tests then
 * tap checkboxes, rows and buttons and read back the summary, the rows, the pending toggles and
 * the launch actions.
 */
package com.mivevio.ifesolutions;

import static com.mivevio.ifesolutions.AppHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * One hour in milliseconds, used to place the due times in sync.
     */
    private static final long HOUR = 3_600_000L;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's widget manager; widgets created on it are built as real views
     * that the tests read.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * How many broadcast intents have already been handed to providers; getBroadcastIntents keeps
     * every intent ever sent, so this marks where the next delivery starts.
     */
    private int delivered;

    /**
     * Robolectric hands a broadcast that names its receiver to every receiver whose filter takes
     * its action, so both providers would get each other's updates. Android hands it to a new
     * instance of the receiver it names, which {@link #deliverUpdates} does instead.
     */
    @Before
    public void providersReceiveOnlyTheirOwnUpdates() {
        for (ShadowApplication.Wrapper w : shadowOf(context).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof TaskWidgetProvider) context.unregisterReceiver(w.broadcastReceiver);
        }
    }

    private void deliverUpdates() throws Exception {
        // Idles first, so broadcasts still queued on the main looper are sent before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        for (Intent update : sent.subList(delivered, sent.size())) {
            // An intent without a component yields the empty name, and Class.forName throws on it,
            // so such an intent fails the test.
            Class<?> receiver = Class.forName(update.getComponent() != null ? update.getComponent().getClassName() : "");
            // Only TaskWidgetProvider subclasses are run, each on a fresh instance made with its
            // no-argument constructor.
            if (TaskWidgetProvider.class.isAssignableFrom(receiver)) {
                ((TaskWidgetProvider) receiver.getDeclaredConstructor().newInstance()).onReceive(context, update);
            }
        }
        delivered = sent.size();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Syncs five tasks: undated, overdue, due now, due in two days, and one already done. */
    private void sync(AppHost app, boolean signedIn) throws Exception {
        // With HOUR at 3,600,000 ms, b is due 108,000,000 ms before now and d 180,000,000 ms
        // after, more than a full day on either side of now.
        long now = System.currentTimeMillis();
        JSONArray tasks = new JSONArray()
                .put(json("{id:'a',title:'Undated'}"))
                .put(json("{id:'b',title:'Overdue',priority:'high',dueAt:" + (now - 30 * HOUR) + "}"))
                .put(json("{id:'c',title:'Soon',priority:'low',dueAt:" + now + "}"))
                .put(json("{id:'d',title:'Later',dueAt:" + (now + 50 * HOUR) + "}"))
                .put(json("{id:'e',title:'Done',completed:true}"));
        // With signedIn false, the summary keeps the sign-in text and the lists stay empty.
        app.data("TaskWidget", "sync", new JSONObject().put("tasks", tasks).put("signedIn", signedIn));
        // The widgets redraw only once the update broadcasts sent by sync are delivered.
        deliverUpdates();
    }

    /**
     * The launcher's side of a placed widget's list: the rows that WidgetTasksService's factory
     * makes, shown in the widget's own ListView, whose row template the provider set.
     */
    private ListView list(int widgetId, String mode) {
        // The view the shadow manager built from the provider's RemoteViews.
        View widget = host.getViewFor(widgetId);
        ListView list = widget.findViewById(R.id.w_list);
        Intent bind = new Intent(context, WidgetTasksService.class).putExtra(WidgetTasksService.EXTRA_MODE, mode)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The service is created directly with the same extras the widget binds with, and the
        // factory's onCreate and onDataSetChanged run before any row is read.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetTasksService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Applies each row with the collection-child flag so fill-in click intents on it take
            // effect, which the checkbox and row-tap tests rely on.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, list));
        }
        // The adapter hands out the rows built above instead of asking the factory again.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return factory.getItemId(i); }
            @Override public View getView(int i, View convert, ViewGroup parent) { return rows.get(i); }
        });
        // Measuring and laying out at 600 by 1600 makes the ListView create the children that
        // rowTexts reads.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 1600);
        return list;
    }

    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that is a bare TextView is a day header and gets a '# ' prefix; any other row
            // gives its item_title text.
            out.add(row instanceof TextView ? "# " + ((TextView) row).getText() : text(row, R.id.item_title));
        }
        return out;
    }

    @Test
    public void syncedTasksFillBothWidgets() throws Exception {
        // Before any sync, the summary shows the signed-out text.
        int today = host.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        int upcoming = host.createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);
        assertEquals("Sign in to see your tasks", text(host.getViewFor(today), R.id.w_summary));

        sync(new AppHost(), true);
        assertEquals("3 undone tasks", text(host.getViewFor(today), R.id.w_summary));
        assertFalse(text(host.getViewFor(today), R.id.w_day).isEmpty());
        assertEquals("3 undone tasks", text(host.getViewFor(upcoming), R.id.w_summary));
    }

    @Test
    public void todayListsUndatedOverdueAndTodaysTasksAndUpcomingGroupsByDay() throws Exception {
        int today = host.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        int upcoming = host.createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);
        sync(new AppHost(), true);

        // Today's list is overdue, then due now, then undated; the done task and the one 50 hours
        // ahead are left out.
        assertEquals(List.of("Overdue", "Soon", "Undated"), rowTexts(list(today, WidgetTasksService.MODE_TODAY)));
        List<String> upcomingRows = rowTexts(list(upcoming, WidgetTasksService.MODE_UPCOMING));
        // The expected header for d's day is its date in MMM d form, upper-cased below.
        String laterDay = DateFormat.format("MMM d", new Date(System.currentTimeMillis() + 50 * HOUR)).toString();
        // Six rows: a header before each of the three dated tasks, so the tasks sit at positions
        // 1, 3 and 5 and the undated task has no row here.
        assertEquals(upcomingRows.toString(), 6, upcomingRows.size());
        assertEquals(List.of("Overdue", "Soon", "Later"), List.of(upcomingRows.get(1), upcomingRows.get(3), upcomingRows.get(5)));
        assertEquals("# " + laterDay.toUpperCase(), upcomingRows.get(4));
    }

    @Test
    public void signedOutShowsTheSignInSummaryAndNoRows() throws Exception {
        int today = host.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        sync(new AppHost(), false);
        assertEquals("Sign in to see your tasks", text(host.getViewFor(today), R.id.w_summary));
        assertEquals(0, list(today, WidgetTasksService.MODE_TODAY).getChildCount());
    }

    @Test
    public void checkBoxTapQueuesTheToggleAndShowsItAtOnce() throws Exception {
        int today = host.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        AppHost app = new AppHost();
        sync(app, true);
        ListView list = list(today, WidgetTasksService.MODE_TODAY);
        // The row is found by its title, so the test does not depend on where the undated task
        // sits.
        int undated = rowTexts(list).indexOf("Undated");
        // Clicking the checkbox sends a broadcast, delivered next, that marks a done at once and
        // queues the toggle for the app.
        list.getChildAt(undated).findViewById(R.id.item_check).performClick();
        deliverUpdates();

        // The summary falls from 3 to 2 undone tasks, and the toggled task leaves today's list.
        assertEquals("2 undone tasks", text(host.getViewFor(today), R.id.w_summary));
        assertFalse(rowTexts(list(today, WidgetTasksService.MODE_TODAY)).contains("Undated"));
        // consumePending returns the queue as a JSON string that maps each task id to its queued
        // value, here a to true.
        assertEquals(true, json(app.data("TaskWidget", "consumePending", null).getString("pending")).get("a"));
        // After clearPending with a's id, the queue reads back as the empty object {}.
        app.data("TaskWidget", "clearPending", json("{taskIds:['a']}"));
        assertEquals("{}", app.data("TaskWidget", "consumePending", null).getString("pending"));
    }

    @Test
    public void rowTapOpensTheAppOnThatTask() throws Exception {
        int today = host.createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        sync(new AppHost(), true);
        ListView list = list(today, WidgetTasksService.MODE_TODAY);
        int overdue = rowTexts(list).indexOf("Overdue");
        // Clicks the row with its position used as both the position and the id.
        list.performItemClick(list.getChildAt(overdue), overdue, overdue);
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity's intent is handed to a new AppHost, which reads the open-task
        // action for b from it once.
        AppHost opened = new AppHost(shadowOf(context).getNextStartedActivity());
        JSONObject launch = opened.data("TaskWidget", "consumeLaunchAction", null);
        assertEquals("open-task", launch.getString("action"));
        assertEquals("b", launch.getString("taskId"));
        assertEquals("", opened.data("TaskWidget", "consumeLaunchAction", null).getString("action"));
    }

    @Test
    public void addAndVoiceButtonsOpenTheAppWithTheirActions() throws Exception {
        int upcoming = host.createWidget(UpcomingWidgetProvider.class, R.layout.widget_upcoming);
        // Each pair holds a button id and 0 for add or 1 for voice, which picks the expected
        // launch action.
        for (int[] button : new int[][] {{R.id.w_add, 0}, {R.id.w_voice, 1}}) {
            host.getViewFor(upcoming).findViewById(button[0]).performClick();
            Intent launch = shadowOf(context).getNextStartedActivity();
            AppHost opened = new AppHost(launch);
            assertEquals(button[1] == 0 ? "new-task" : "pulse-voice",
                    opened.data("TaskWidget", "consumeLaunchAction", null).getString("action"));
        }
    }
}
