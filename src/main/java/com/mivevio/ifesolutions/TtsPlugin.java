/*
 * Exposes Android text-to-speech to the web layer. load creates the engine, which initialises
 * asynchronously. Until its callback reports success, ready stays false and speak parks a single
 * utterance in pendingSpeak, which the callback then runs. The callback and speak both lock on the
 * plugin instance, because a lambda's this is the enclosing object. That way an utterance is never
 * stored after the callback has already checked for one. Progress callbacks become "start" and
 * "done" events for JS listeners. The other methods act on the engine when it exists and otherwise
 * resolve quietly.
 */
package com.mivevio.ifesolutions;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "Tts")
public class TtsPlugin extends Plugin {

    /**
     * Stays null if construction threw; speak then rejects with tts-unavailable and the other
     * methods do nothing.
     */
    private TextToSpeech tts;
    /**
     * available reads this flag without taking the lock.
     */
    private boolean ready = false;
    /**
     * Holds at most one utterance: a second speak before initialisation replaces the first.
     */
    private Runnable pendingSpeak;

    @Override
    public void load() {
        try {
            tts = new TextToSpeech(getContext(), status -> {
                // Locked with speak(), so an utterance is either queued before this takes it or
                // sees ready and speaks at once.
                synchronized (this) {
                    ready = (status == TextToSpeech.SUCCESS);
                    if (ready) {
                        // A language failure is ignored, and the engine keeps its own default.
                        try { tts.setLanguage(Locale.getDefault()); } catch (Throwable ignored) { }
                        Runnable pending = pendingSpeak;
                        pendingSpeak = null;
                        // The queued utterance runs on the init callback's thread while the lock
                        // is still held.
                        if (pending != null) { try { pending.run(); } catch (Throwable ignored) { } }
                    }
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) { notifyListeners("start", new JSObject()); }
                @Override public void onDone(String utteranceId) { notifyListeners("done", new JSObject()); }
                // Errors also emit done, so listeners see the same end event for success and
                // failure; every utterance shares one id, so events can't be told apart.
                @Override public void onError(String utteranceId) { notifyListeners("done", new JSObject()); }
            });
        } catch (Throwable ignored) { }
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports false before initialisation finishes or after it failed, so a call right after
        // load can report false.
        ret.put("available", ready);
        call.resolve(ret);
    }

    @PluginMethod
    public void voices(PluginCall call) {
        JSArray arr = new JSArray();
        try {
            if (tts != null) {
                Set<Voice> vs = tts.getVoices();
                if (vs != null) {
                    List<String> seen = new ArrayList<>();
                    for (Voice v : vs) {
                        if (v == null || v.getName() == null) continue;
                        Set<String> feats = v.getFeatures();
                        // Skip voices that aren't installed on the device.
                        if (feats != null && feats.contains("notInstalled")) continue;
                        // Names already emitted are skipped, so each name appears once and the
                        // first voice with that name wins.
                        if (seen.contains(v.getName())) continue;
                        seen.add(v.getName());
                        JSObject o = new JSObject();
                        o.put("name", v.getName());
                        o.put("locale", v.getLocale() != null ? v.getLocale().toLanguageTag() : "");
                        // The platform's integer quality constant, passed through unchanged.
                        o.put("quality", v.getQuality());
                        o.put("network", v.isNetworkConnectionRequired());
                        arr.put(o);
                    }
                }
            }
        } catch (Throwable ignored) { }
        JSObject ret = new JSObject();
        ret.put("voices", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        final String text = call.getString("text", "");
        // Empty or missing text resolves without speaking and without touching the engine, even
        // when the engine is absent.
        if (text == null || text.isEmpty()) { call.resolve(); return; }
        if (tts == null) { call.reject("tts-unavailable"); return; }
        final float rate = call.getFloat("rate", 1.0f);
        final float pitch = call.getFloat("pitch", 1.0f);
        final String voiceName = call.getString("voice", "");

        // If the engine isn't ready yet, queue the utterance and resolve; it speaks once
        // initialisation succeeds.
        synchronized (this) {
            if (!ready) {
                pendingSpeak = () -> doSpeak(text, rate, pitch, voiceName);
                // The call resolves before anything is spoken; if initialisation then fails, the
                // queued utterance is dropped without any report.
                call.resolve();
                return;
            }
        }
        try {
            // Once ready, the utterance is spoken outside the lock on the caller's thread.
            doSpeak(text, rate, pitch, voiceName);
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not speak");
        }
    }

    private void doSpeak(String text, float rate, float pitch, String voiceName) {
        // Re-assert audio routing before speaking.
        AudioSession.reassert(getContext());
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        if (voiceName != null && !voiceName.isEmpty()) {
            Set<Voice> vs = tts.getVoices();
            if (vs != null) {
                for (Voice v : vs) {
                    // An unmatched name leaves the engine's current voice in place.
                    if (voiceName.equals(v.getName())) { tts.setVoice(v); break; }
                }
            }
        }
        // QUEUE_FLUSH drops whatever is speaking or queued, so each speak interrupts the previous
        // one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mivevio-utt");
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) { }
        call.resolve();
    }

    /** Switch TTS output between the voice-communication and media audio usage. */
    @PluginMethod
    public void setAudioMode(PluginCall call) {
        // A missing or false "call" selects media usage.
        boolean voiceCall = Boolean.TRUE.equals(call.getBoolean("call", false));
        try {
            if (tts != null) {
                // Only the usage changes between the two modes; the content type stays speech in
                // both.
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(voiceCall ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                tts.setAudioAttributes(attrs);
            }
        } catch (Throwable ignored) { }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Stops any output before shutting down the engine.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignored) { }
        super.handleOnDestroy();
    }
}
