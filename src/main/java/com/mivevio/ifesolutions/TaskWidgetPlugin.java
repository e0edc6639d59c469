package com.mivevio.ifesolutions;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge between the web layer and the home-screen widgets and launch actions; all state lives in
 * WidgetStore or in the two static fields below.
 */
@CapacitorPlugin(name = "TaskWidget")
public class TaskWidgetPlugin extends Plugin {

    // Launch action and task id, read once and cleared by consumeLaunchAction.
    static String pendingLaunchAction = null;
    static String pendingLaunchTaskId = null;

    /** The live tasks to show: id/title/due/priority/completed plus signedIn. */
    @PluginMethod
    public void sync(PluginCall call) {
        Context ctx = getContext();
        try {
            Object raw = call.getData().opt("tasks");
            // A missing tasks key stores an empty array, so the widgets show an empty list instead
            // of failing to parse.
            String json = (raw == null) ? "[]" : raw.toString();
            WidgetStore.setTasks(ctx, json);
            // signedIn defaults to true when omitted; Boolean.TRUE.equals turns a null result into
            // false.
            boolean signedIn = Boolean.TRUE.equals(call.getBoolean("signedIn", true));
            WidgetStore.setSignedIn(ctx, signedIn);
            TaskWidgetProvider.refreshAll(ctx);
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not update the widget");
        }
    }

    /** Checkbox toggles queued from the home screen, as a JSON string { taskId: completed }. */
    @PluginMethod
    public void consumePending(PluginCall call) {
        JSObject ret = new JSObject();
        // Returns the stored JSON text without clearing it; entries stay until clearPending
        // removes them.
        ret.put("pending", WidgetStore.pending(getContext()));
        call.resolve(ret);
    }

    /** Remove the given task ids from the pending toggles. */
    @PluginMethod
    public void clearPending(PluginCall call) {
        JSArray ids = call.getArray("taskIds", new JSArray());
        try {
            // A non-string id makes the array copy throw; that is swallowed, nothing is cleared,
            // and the call still resolves.
            List<Object> list = ids != null ? ids.toList() : new ArrayList<>();
            WidgetStore.clearPending(getContext(), list.toArray(new String[0]));
        } catch (Throwable ignored) { }
        call.resolve();
    }

    /** Quick-action buttons (new-task / open-task / pulse-voice) that launched the app. */
    @PluginMethod
    public void consumeLaunchAction(PluginCall call) {
        JSObject ret = new JSObject();
        // Empty strings, not null, tell the web side there is no pending action.
        ret.put("action", pendingLaunchAction != null ? pendingLaunchAction : "");
        ret.put("taskId", pendingLaunchTaskId != null ? pendingLaunchTaskId : "");
        // Clearing after the read delivers each launch action once; a second call returns empty
        // strings.
        pendingLaunchAction = null;
        pendingLaunchTaskId = null;
        call.resolve(ret);
    }
}
