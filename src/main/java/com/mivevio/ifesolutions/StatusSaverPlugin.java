/*
 * Lets the web layer list image and video files found in the status folders under external storage
 * and copy a chosen file into the public gallery. On Android 11 and later, reading those folders
 * needs all-files access. checkPermission reports whether that access is held, and
 * openAllFilesSettings sends the user to the system screen that grants it; both treat older
 * versions as already granted. getStatuses returns absolute paths that the web layer later passes
 * back to saveToGallery. saveToGallery copies only paths whose canonical form lies inside one of
 * the WA_PATHS folders. Copies go through MediaStore on Android 10 and later, and below that into
 * a public directory followed by a media-scan broadcast.
 */
package com.mivevio.ifesolutions;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "StatusSaver")
public class StatusSaverPlugin extends Plugin {

    /**
     * Searched in this order, relative to the primary external storage root; the same list bounds
     * which files saveToGallery will copy.
     */
    private static final String[] WA_PATHS = {
        "Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
        "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
        "WhatsApp/Media/.Statuses"
    };

    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Below API 30 there is no all-files permission to hold, so access counts as granted.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
        JSObject r = new JSObject();
        r.put("granted", granted);
        call.resolve(r);
    }

    /**
     * After opening settings this resolves with granted false; the caller has to ask
     * checkPermission again once the user returns.
     */
    @PluginMethod
    public void openAllFilesSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        if (Environment.isExternalStorageManager()) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        // Tries the per-app settings screen for this package first, then falls back to the general
        // all-files access list if that throws.
        getActivity().runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
                JSObject r = new JSObject();
                r.put("opened", true);
                r.put("granted", false);
                call.resolve(r);
            } catch (Exception e) {
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                    JSObject r = new JSObject();
                    r.put("opened", true);
                    r.put("granted", false);
                    call.resolve(r);
                } catch (Exception inner) {
                    call.reject("Cannot open settings: " + inner.getMessage());
                }
            }
        });
    }

    /**
     * Resolves an empty list when no folder exists or none holds matching files; size is the file
     * length in bytes.
     */
    @PluginMethod
    public void getStatuses(PluginCall call) {
        File root = Environment.getExternalStorageDirectory();
        JSArray statuses = new JSArray();
        // Only the first status folder that has media is listed.
        for (String folder : WA_PATHS) {
            File dir = new File(root, folder);
            if (!dir.exists() || !dir.isDirectory()) continue;
            // Names are lowercased before matching, so "A.JPG" is listed; listFiles returns null
            // for an unreadable folder, which is skipped like an empty one.
            File[] files = dir.listFiles(x -> x.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|mp4)$"));
            if (files == null || files.length == 0) continue;
            for (File file : files) {
                JSObject o = new JSObject();
                o.put("name", file.getName());
                o.put("path", file.getAbsolutePath());
                // Anything not ending in .mp4 is reported as an image.
                o.put("type", file.getName().toLowerCase().endsWith(".mp4") ? "video" : "image");
                o.put("size", file.length());
                statuses.put(o);
            }
            break;
        }
        JSObject ret = new JSObject();
        ret.put("statuses", statuses);
        call.resolve(ret);
    }

    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("Missing path"); return; }
        File source = new File(path);
        // Containment is checked before existence, so a path outside the status folders is
        // rejected as "Not a status file" even if it does not exist.
        if (!isInStatusFolder(source)) { call.reject("Not a status file"); return; }
        if (!source.exists()) { call.reject("File not found"); return; }
        try {
            boolean video = source.getName().toLowerCase().endsWith(".mp4");
            // The millisecond prefix keeps repeated saves of one file apart, e.g.
            // "MiveVio_<millis>_a.jpg".
            String name = "MiveVio_" + System.currentTimeMillis() + "_" + source.getName();
            String uriStr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // For example, .mp4 maps to video/mp4 and .png to image/png; .jpg and .jpeg both
                // map to image/jpeg.
                cv.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : source.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
                // Lands in e.g. "Movies/MiveVio" or "Pictures/MiveVio" on the primary volume.
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES + "/MiveVio" : Environment.DIRECTORY_PICTURES + "/MiveVio");
                // The collection must match the MIME type chosen above, or the insert can be
                // refused and reported as an insert failure.
                Uri collection = video ? MediaStore.Video.Media.getContentUri("external_primary") : MediaStore.Images.Media.getContentUri("external_primary");
                Uri item = getContext().getContentResolver().insert(collection, cv);
                if (item == null) throw new Exception("MediaStore insert failed");
                OutputStream os = getContext().getContentResolver().openOutputStream(item);
                if (os == null) throw new Exception("Cannot open output stream");
                // copyStream closes both streams, on failure as well. If the status cannot be read,
                // the output is closed here and the empty gallery entry removed.
                try { copyStream(new FileInputStream(source), os); }
                catch (Exception e) { os.close(); getContext().getContentResolver().delete(item, null, null); throw e; }
                // The resolved uri is a content URI on Android 10 and later but a plain file path
                // below that, so callers must accept both forms.
                uriStr = item.toString();
            } else {
                File outDir = new File(Environment.getExternalStoragePublicDirectory(
                    video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "MiveVio");
                // mkdirs returns false for an existing directory, which is expected; a directory
                // that truly cannot be made shows up when the output stream is opened.
                outDir.mkdirs();
                File out = new File(outDir, name);
                FileInputStream in = new FileInputStream(source);
                // Closes the input too when the output file cannot be created.
                try { copyStream(in, new FileOutputStream(out)); } finally { in.close(); }
                // Without this broadcast the copied file may not show in the gallery until the
                // next media scan.
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                uriStr = out.getAbsolutePath();
            }
            JSObject r = new JSObject();
            r.put("success", true);
            r.put("uri", uriStr);
            call.resolve(r);
        } catch (Exception e) {
            // Every failure in the copy path, including a MediaStore or stream error, rejects with
            // "Save failed: " followed by the message.
            call.reject("Save failed: " + e.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so ".Statuses/../x" does not pass. The
     * trailing separator keeps a sibling such as ".Statuses2" from matching. An IOException counts
     * as outside.
     */
    private static boolean isInStatusFolder(File file) {
        try {
            String canonical = file.getCanonicalPath();
            File root = Environment.getExternalStorageDirectory();
            for (String folder : WA_PATHS) {
                String base = new File(root, folder).getCanonicalPath() + File.separator;
                if (canonical.startsWith(base)) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Copies in 8 KB chunks and stops when read returns 0 or -1; any exception during read or
     * write propagates to the caller.
     */
    static void copyStream(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
        }
    }
}
