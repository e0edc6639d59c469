/*
 * Reports whether the app can read the photo library and, when asked, shows the system permission
 * dialog. Both plugin methods and the permission callback end in resolveGranted, which answers
 * with a single "granted" flag. requestPhotos answers at once if access is already present;
 * otherwise it asks for the "photos" alias and photosResult finishes the call. photosGranted
 * chooses the permission to check by API level.
 */
package com.mivevio.ifesolutions;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Photo-library access permission: {@code READ_MEDIA_IMAGES} on 33+,
 * {@code READ_EXTERNAL_STORAGE} below.
 */
@CapacitorPlugin(
    name = "AppPermissions",
    permissions = {
        @Permission(
            alias = "photos",
            strings = {
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            }
        )
    }
)
public class AppPermissionsPlugin extends Plugin {

    /** Current grant state of photo access. */
    @PluginMethod
    public void hasPhotos(PluginCall call) {
        resolveGranted(call, photosGranted());
    }

    /** Requests the "photos" permission group unless access is already granted. */
    @PluginMethod
    public void requestPhotos(PluginCall call) {
        if (photosGranted()) {
            resolveGranted(call, true);
            return;
        }
        // The last argument must match the name of the photosResult method, which receives this
        // call once the dialog closes.
        requestPermissionForAlias("photos", call, "photosResult");
    }

    @PermissionCallback
    private void photosResult(PluginCall call) {
        // Answers from the live check, so a partial "Select photos" grant on Android 14+ still
        // resolves true.
        resolveGranted(call, photosGranted());
    }

    private boolean photosGranted() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Full access, or on Android 14+ the "Select photos" partial grant.
                return has(android.Manifest.permission.READ_MEDIA_IMAGES)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            && has(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
            }
            // Below API 33, only the legacy storage read permission decides.
            return has(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        } catch (Throwable ignored) {
            // A failing check counts as not granted.
            return false;
        }
    }

    private boolean has(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resolveGranted(PluginCall call, boolean granted) {
        JSObject ret = new JSObject();
        // None of these methods rejects the call itself.
        ret.put("granted", granted);
        call.resolve(ret);
    }
}
