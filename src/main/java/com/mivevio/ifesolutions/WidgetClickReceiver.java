package com.mivevio.ifesolutions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles per-item taps fired from the widget list's fill-in intents:
 *  - "toggle": queue the new check state (overlaid on the cache when the list is read),
 *    then refresh the list.
 *  - "open_task": launch the app focused on that task.
 */
public class WidgetClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra(TaskWidgetProvider.EXTRA_ACTION);
        String taskId = intent.getStringExtra(TaskWidgetProvider.EXTRA_TASK_ID);
        // Fill-ins without an action or a non-empty task id are ignored.
        if (action == null || taskId == null || taskId.isEmpty()) return;

        if (TaskWidgetProvider.ACTION_TOGGLE.equals(action)) {
            // EXTRA_DONE is the state after the tap. A missing extra counts as completed.
            boolean completed = intent.getBooleanExtra(TaskWidgetProvider.EXTRA_DONE, true);
            WidgetStore.queueToggle(context, taskId, completed);
            // Both widget kinds redraw so the row shows the overlaid toggle at once.
            TaskWidgetProvider.refreshAll(context);
        } else if (TaskWidgetProvider.ACTION_OPEN_TASK.equals(action)) {
            try {
                // NEW_TASK is required to start an activity from a receiver context.
                Intent i = new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(TaskWidgetProvider.LAUNCH_ACTION, TaskWidgetProvider.LAUNCH_OPEN_TASK)
                        .putExtra(TaskWidgetProvider.LAUNCH_TASK_ID, taskId);
                context.startActivity(i);
            } catch (Throwable ignored) { }
        }
    }
}
