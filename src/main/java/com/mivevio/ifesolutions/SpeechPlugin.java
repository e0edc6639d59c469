/*
 * Connects the platform speech recognizer to the web layer. Callers check availability and
 * microphone permission, then start a recognition session. The session reports back through
 * "state", "partial", "result" and "error" listener events rather than through the start call
 * itself. One recognizer is held at a time: a new start destroys the previous one, and
 * handleOnDestroy destroys whatever remains. Creating, starting and stopping the recognizer all
 * happen on the UI thread, so the recognizer field is only touched there or at teardown.
 */
package com.mivevio.ifesolutions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(
        name = "Speech",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
        }
)
public class SpeechPlugin extends Plugin {

    // The single live recognizer, replaced on each start and destroyed at plugin teardown; null
    // until the first successful start.
    private SpeechRecognizer recognizer;
    // Partial-result preference of the most recent start, passed into the recognizer intent; true
    // unless the caller sends "partial" false.
    private boolean wantPartial = true;

    // Resolves available false both when no recognition service exists and when the check itself
    // throws, so this call never rejects.
    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        boolean available;
        try {
            available = SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (Throwable t) {
            available = false;
        }
        r.put("available", available);
        call.resolve(r);
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // When permission is already granted this resolves immediately; otherwise the system prompt
    // runs and micResult resolves this same call.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        requestPermissionForAlias("microphone", call, "micResult");
    }

    // Reads the permission state again instead of trusting the prompt outcome, so a dismissed
    // prompt resolves granted false rather than rejecting.
    @PermissionCallback
    private void micResult(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // Resolving only means listening has begun; recognized text arrives later as listener events.
    // Without permission or an activity it rejects before any recognizer is created.
    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("microphone-permission-denied");
            return;
        }
        // Boolean.TRUE.equals turns a null Boolean into false instead of throwing on unboxing.
        wantPartial = Boolean.TRUE.equals(call.getBoolean("partial", true));

        Activity act = getActivity();
        if (act == null) {
            call.reject("no-activity");
            return;
        }
        act.runOnUiThread(() -> {
            try {
                // Destroying the old recognizer first keeps a repeated start from leaving two
                // sessions feeding the one shared listener.
                if (recognizer != null) { recognizer.destroy(); recognizer = null; }
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(listener);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, wantPartial);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                intent.putExtra("calling_package", getContext().getPackageName());
                recognizer.startListening(intent);
                call.resolve();
            } catch (Throwable t) {
                call.reject(t.getMessage() != null ? t.getMessage() : "Could not start listening");
            }
        });
    }

    // Always resolves, even with no activity or no recognizer; the final text of a stopped session
    // still comes through the "result" event.
    @PluginMethod
    public void stop(PluginCall call) {
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(() -> {
                try {
                    if (recognizer != null) recognizer.stopListening();
                } catch (Throwable ignored) {}
            });
        }
        call.resolve();
    }

    // A null key sends the event with an empty payload.
    private void emit(String event, String key, String value) {
        JSObject data = new JSObject();
        if (key != null) data.put(key, value);
        notifyListeners(event, data);
    }

    // Shared by every recognizer that start creates; each event carries one field, e.g. a final
    // match "buy milk" is sent as result with text "buy milk".
    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { emit("state", "state", "listening"); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() { emit("state", "state", "ended"); }

        @Override
        public void onError(int error) {
            // The numeric code is passed through as-is, e.g. error 7 becomes "speech-error-7".
            emit("error", "message", "speech-error-" + error);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the top match is sent; a missing or empty list still emits a result with empty
            // text, so listeners always learn that recognition finished.
            String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
            emit("result", "text", text);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Empty partial lists are dropped rather than sent as blank text.
            if (matches != null && !matches.isEmpty()) emit("partial", "text", matches.get(0));
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    // Releases the recognizer's service binding when the plugin is torn down.
    @Override
    protected void handleOnDestroy() {
        try { if (recognizer != null) { recognizer.destroy(); recognizer = null; } } catch (Throwable ignored) {}
        super.handleOnDestroy();
    }
}
