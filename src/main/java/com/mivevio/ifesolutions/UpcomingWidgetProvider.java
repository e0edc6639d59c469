package com.mivevio.ifesolutions;

/** "Upcoming" widget — every dated undone task, grouped by day. */
public class UpcomingWidgetProvider extends TaskWidgetProvider {
    @Override protected int layoutId() { return R.layout.widget_upcoming; }
    /**
     * Selects MODE_UPCOMING for the list; render shows no date header for this kind.
     */
    @Override protected boolean todayOnly() { return false; }
}
