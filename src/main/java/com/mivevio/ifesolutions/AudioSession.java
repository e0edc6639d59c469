package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Holds Android in MODE_IN_COMMUNICATION while a session is active and pins
 * the chosen route ("bluetooth", "speaker" or "earpiece"). Routes can be
 * re-asserted during the session and are fully released when it ends.
 */
final class AudioSession {
    /**
     * Non-null from the first begin() on O+ until end(). This guards against requesting focus
     * twice.
     */
    private static AudioFocusRequest focusRequest;
    /** The requested route; any value other than "bluetooth" or "earpiece" is
     *  treated as the speaker. */
    private static volatile String route; // "bluetooth" | "speaker" | "earpiece"; null = idle
    /**
     * For example, max 7 gives ceil(6.3) = 7 and max 15 gives ceil(13.5) = 14.
     */
    private static final double TARGET = 0.9; // fraction of the call stream's max volume

    private AudioSession() {}

    static boolean active() {
        return route != null;
    }

    private static AudioManager am(Context context) {
        return (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /** Bluetooth needs BLUETOOTH_CONNECT on API 31+; never throws. */
    private static boolean canUseBluetooth(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Acquire audio focus and enter the call route. If Bluetooth was requested
     *  without permission, the route falls back to speaker. */
    static void begin(Context context, String requested) {
        if (requested == null) {
            requested = "speaker";
        }
        // Permission is checked only at begin(). A later revocation is not rechecked by
        // reassert().
        route = "bluetooth".equals(requested) && !canUseBluetooth(context) ? "speaker" : requested;
        AudioManager m = am(context);
        if (m == null) return;
        // Order: focus first, then mode and route, then volume.
        requestFocus(m);
        apply(m);
        raiseCallVolume(m);
    }

    /** Re-assert the mode and route while a session is active. Does not request focus. */
    static void reassert(Context context) {
        if (!active()) return;
        AudioManager m = am(context);
        if (m == null) return;
        apply(m);
    }

    private static void apply(AudioManager m) {
        try {
            // Skipped when already in communication mode, so repeated reasserts don't reset the
            // mode.
            if (m.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                m.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Throwable ignored) {}

        // Pre-S always uses the legacy route; S+ tries the explicit pin, and the
        // legacy route runs only when that pin fails.
        boolean pinned = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pinned = pinModern(m);
        }
        if (!pinned) {
            legacy(m);
        }
    }

    /** Raise the call stream to TARGET of its max — only ever raise, never lower. */
    private static void raiseCallVolume(AudioManager m) {
        try {
            int max = m.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int cur = m.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int target = (int) Math.ceil(max * TARGET);
            if (cur < target) {
                // Flags 0: the volume change shows no system UI.
                m.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
            }
        } catch (Throwable ignored) {}
    }

    /** Android 12+ communication-device pin. Returns true if a route is now pinned. */
    private static boolean pinModern(AudioManager m) {
        try {
            int wantType;
            if ("bluetooth".equals(route)) wantType = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            else if ("earpiece".equals(route)) wantType = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            else wantType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER; // speaker

            // 1. The requested device is already pinned.
            AudioDeviceInfo cur = m.getCommunicationDevice();
            // Returning early avoids re-pinning the same device on every reassert().
            if (cur != null && cur.getType() == wantType) return true;

            // 2. Pin the requested route if the OS offers it right now.
            for (AudioDeviceInfo d : m.getAvailableCommunicationDevices()) {
                if (d.getType() == wantType) {
                    // A false result from setCommunicationDevice sends apply() to the legacy
                    // route, even though the device was listed.
                    return m.setCommunicationDevice(d);
                }
            }

            // 3. A non-speaker route is unavailable: fall back to the built-in speaker.
            if (!"speaker".equals(route)) {
                for (AudioDeviceInfo d : m.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        return m.setCommunicationDevice(d);
                    }
                }
            }
            // 4. Pin failed outright → false sends apply() to the legacy route.
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Pre-S (or S+ pin failure) route via the deprecated SCO/speaker pair. */
    private static void legacy(AudioManager m) {
        try {
            if ("bluetooth".equals(route)) {
                // Checked so that a reassert() does not restart SCO that is already on.
                if (!m.isBluetoothScoOn()) {
                    m.startBluetoothSco();
                    m.setBluetoothScoOn(true);
                }
                m.setSpeakerphoneOn(false);
            } else if ("earpiece".equals(route)) {
                m.stopBluetoothSco();
                m.setBluetoothScoOn(false);
                m.setSpeakerphoneOn(false);
            } else {
                m.stopBluetoothSco();
                m.setBluetoothScoOn(false);
                if (!m.isSpeakerphoneOn()) {
                    m.setSpeakerphoneOn(true);
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void requestFocus(AudioManager m) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only request once per session.
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .setWillPauseWhenDucked(false)
                        .build();
                    m.requestAudioFocus(focusRequest);
                }
            } else {
                // Below O there is no listener. abandonAudioFocus(null) in end() matches this.
                m.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable ignored) {}
    }

    static void end(Context context) {
        // Clear first so reassert() stops re-applying the route.
        route = null;
        AudioManager m = am(context);
        if (m == null) return;
        // Unconditional unwind: communication device, Bluetooth SCO, speaker,
        // communication mode and focus.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) m.clearCommunicationDevice(); } catch (Throwable ignored) {}
        try { m.stopBluetoothSco(); } catch (Throwable ignored) {}
        try { m.setBluetoothScoOn(false); } catch (Throwable ignored) {}
        try { m.setSpeakerphoneOn(false); } catch (Throwable ignored) {}
        try { m.setMode(AudioManager.MODE_NORMAL); } catch (Throwable ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) m.abandonAudioFocusRequest(focusRequest);
                // Cleared, so the next begin() builds and requests fresh focus.
                focusRequest = null;
            } else {
                m.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
    }
}
