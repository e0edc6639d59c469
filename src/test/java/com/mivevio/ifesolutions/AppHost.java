package com.mivevio.ifesolutions;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity under Robolectric, driven as the web layer drives it: each call goes in through the
 * bridge's androidBridge interface, and replies and events come back as the scripts the bridge
 * evaluates in the WebView.
 */
final class AppHost {
    static final String REPLY = "window.Capacitor.fromNative(";

    /** Keeps every script the bridge evaluates, in order (Robolectric's shadow keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler androidBridge;
    private int nextCallbackId = 1;

    AppHost() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN));
    }

    AppHost(Intent launch) {
        // Robolectric has no WebView provider, and Capacitor refuses to start without a recent one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android always has a primary external volume.
        ShadowEnvironment.addExternalDir("primary");
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
    }

    /** Sends one call as the web layer does and returns its callback id. */
    String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options != null ? options : new JSONObject());
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its reply. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = awaitReply(post(pluginId, methodName, options), 5000);
        if (reply == null) throw new AssertionError("no reply to " + pluginId + "." + methodName);
        return reply;
    }

    /** The data of a successful reply; a rejection fails the test with its message. */
    JSONObject data(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    /** What the code shows once the bridge's thread has done its work. */
    interface Probe<T> {
        T get() throws Exception;
    }

    /** Runs the main looper until the probe finds something, or null after the wait. */
    static <T> T await(Probe<T> probe, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            T found = probe.get();
            if (found != null) return found;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The latest reply for the callback id, or null when none came within the wait. */
    JSONObject awaitReply(String callbackId, long waitMs) throws Exception {
        return await(() -> {
            List<JSONObject> found = replies(callbackId);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }, waitMs);
    }

    /** Every reply so far sent to the callback id (a listener gets one per event). */
    List<JSONObject> replies(String callbackId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String script : scripts()) {
            if (!script.startsWith(REPLY)) continue;
            JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
            if (callbackId.equals(reply.optString("callbackId"))) out.add(reply);
        }
        return out;
    }

    /** Waits for the activity that a plugin started for a result, from the bridge's thread. */
    ShadowActivity.IntentForResult startedForResult() throws Exception {
        ShadowActivity.IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult(), 5000);
        if (started == null) throw new AssertionError("no activity started for a result");
        return started;
    }

    static List<String> scripts() {
        synchronized (RecordingWebView.scripts) { return new ArrayList<>(RecordingWebView.scripts); }
    }

    static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }
}
