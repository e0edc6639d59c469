package com.mivevio.ifesolutions;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Routes playback to the device speaker, earpiece or a connected Bluetooth
 * device via {@link AudioSession}, and resets it again.
 *
 * On API 31+ Bluetooth routing needs BLUETOOTH_CONNECT, requested on demand
 * through the "bluetooth" alias.
 */
@CapacitorPlugin(
    name = "AudioRoute",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = { android.Manifest.permission.BLUETOOTH_CONNECT }
        )
    }
)
public class AudioRoutePlugin extends Plugin {

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Below API 31 there is no BLUETOOTH_CONNECT runtime permission — always true. */
    private boolean btGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        // Uses Capacitor's state for the alias, which the permission callback also relies on.
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void hasBluetoothPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", btGranted());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestBluetoothPermission(PluginCall call) {
        if (btGranted()) {
            // Already granted (or API < 31) — answer immediately, no dialog.
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias("bluetooth", call, "btPermCallback");
    }

    @PermissionCallback
    private void btPermCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", btGranted());
        call.resolve(ret);
    }

    /** Is a Bluetooth output device currently connected? */
    @PluginMethod
    public void bluetoothAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", isBluetoothConnected());
        call.resolve(ret);
    }

    // Only SCO and A2DP outputs count. Other Bluetooth device types report false.
    private boolean isBluetoothConnected() {
        try {
            AudioManager m = am();
            if (m == null) return false;
            AudioDeviceInfo[] devices = m.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices == null) return false;
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // A connected device does not promise a pinned route. AudioSession pins SCO
                    // only when it is offered as a communication device.
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Enumeration failure: report "no Bluetooth".
        }
        return false;
    }

    /** Starts an audio session on the requested route (default "speaker"). */
    @PluginMethod
    public void setRoute(PluginCall call) {
        AudioManager m = am();
        // Checked here because AudioSession.begin() returns silently without a manager, which
        // would resolve the call as success.
        if (m == null) {
            call.reject("no-audio-manager");
            return;
        }
        try {
            // A missing route defaults to speaker. Unknown strings are also treated as speaker by
            // AudioSession.
            String route = call.getString("route", "speaker");
            // There is no permission check here. Without BLUETOOTH_CONNECT, begin() falls back to
            // speaker rather than failing.
            AudioSession.begin(getContext(), route);
            call.resolve();
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : "Could not set audio route");
        }
    }

    /** Ends the audio session, restoring normal mode. */
    @PluginMethod
    public void reset(PluginCall call) {
        // Resolves even with no active session, since end() unwinds unconditionally.
        AudioSession.end(getContext());
        call.resolve();
    }
}
