package com.mivevio.ifesolutions;

/** "Today" widget — undated, overdue and today's undone tasks; header shows the current date. */
public class TodayWidgetProvider extends TaskWidgetProvider {
    @Override protected int layoutId() { return R.layout.widget_today; }
    /**
     * Selects MODE_TODAY for the list and the date header in render.
     */
    @Override protected boolean todayOnly() { return true; }
}
