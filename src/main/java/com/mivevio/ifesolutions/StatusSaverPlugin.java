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
     * Relative to the external storage root. Order matters: getStatuses lists only the first
     * folder that holds matching media, and the legacy path is tried last.
     */
    private static final String[] WA_PATHS = {
        "Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
        "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
        "WhatsApp/Media/.Statuses"
    };

    @PluginMethod
    public void checkPermission(PluginCall c) {
        // Below API 30 there is no all-files access permission, so this reports granted without
        // checking any runtime storage permission.
        boolean g = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
        JSObject r = new JSObject();
        r.put("granted", g);
        c.resolve(r);
    }

    @PluginMethod
    public void openAllFilesSettings(PluginCall c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            JSObject r = new JSObject();
            r.put("granted", true);
            c.resolve(r);
            return;
        }
        if (Environment.isExternalStorageManager()) {
            JSObject r = new JSObject();
            r.put("granted", true);
            c.resolve(r);
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // Tries the app's own settings page first and falls back to the general all-files
                // access list, which takes no package data.
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
                JSObject r = new JSObject();
                r.put("opened", true);
                r.put("granted", false);
                // Resolves as soon as the screen opens; the user decides afterwards, so callers
                // must call checkPermission again to learn the outcome.
                c.resolve(r);
            } catch (Exception e) {
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                    JSObject r = new JSObject();
                    r.put("opened", true);
                    r.put("granted", false);
                    c.resolve(r);
                } catch (Exception inner) {
                    c.reject("Cannot open settings: " + inner.getMessage());
                }
            }
        });
    }

    @PluginMethod
    public void getStatuses(PluginCall c) {
        File e = Environment.getExternalStorageDirectory();
        JSArray r = new JSArray();
        // Only the first status folder that has media is listed.
        for (String p : WA_PATHS) {
            File d = new File(e, p);
            if (!d.exists() || !d.isDirectory()) continue;
            // Names are lowercased first, so "A.JPG" matches; only names ending in jpg, jpeg, png
            // or mp4 are kept.
            File[] f = d.listFiles(x -> x.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|mp4)$"));
            // listFiles returns null when the folder cannot be read, which is treated like an
            // empty folder.
            if (f == null || f.length == 0) continue;
            for (File s : f) {
                JSObject o = new JSObject();
                o.put("name", s.getName());
                o.put("path", s.getAbsolutePath());
                o.put("type", s.getName().toLowerCase().endsWith(".mp4") ? "video" : "image");
                o.put("size", s.length());
                r.put(o);
            }
            break;
        }
        JSObject rs = new JSObject();
        rs.put("statuses", r);
        c.resolve(rs);
    }

    @PluginMethod
    public void saveToGallery(PluginCall c) {
        String p = c.getString("path");
        if (p == null) { c.reject("Missing path"); return; }
        File s = new File(p);
        // Checked before existence, so paths outside the status folders are refused whether or not
        // they exist.
        if (!isInStatusFolder(s)) { c.reject("Not a status file"); return; }
        if (!s.exists()) { c.reject("File not found"); return; }
        try {
            boolean v = s.getName().toLowerCase().endsWith(".mp4");
            // The millisecond prefix keeps repeated saves of one file apart, e.g.
            // "MiveVio_<millis>_a.jpg".
            String n = "MiveVio_" + System.currentTimeMillis() + "_" + s.getName();
            String uriStr;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, n);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, v ? "video/mp4" : s.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
                // Lands in e.g. "Movies/MiveVio" or "Pictures/MiveVio" on the primary volume.
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, v ? Environment.DIRECTORY_MOVIES + "/MiveVio" : Environment.DIRECTORY_PICTURES + "/MiveVio");
                Uri col = v ? MediaStore.Video.Media.getContentUri("external_primary") : MediaStore.Images.Media.getContentUri("external_primary");
                Uri nu = getContext().getContentResolver().insert(col, cv);
                if (nu == null) throw new Exception("MediaStore insert failed");
                OutputStream os = getContext().getContentResolver().openOutputStream(nu);
                if (os == null) throw new Exception("Cannot open output stream");
                // copyStream closes both streams, on failure as well. If the status cannot be read,
                // the output is closed here and the empty gallery entry removed.
                try { copyStream(new FileInputStream(s), os); }
                catch (Exception e) { os.close(); getContext().getContentResolver().delete(nu, null, null); throw e; }
                uriStr = nu.toString();
            } else {
                File outDir = new File(Environment.getExternalStoragePublicDirectory(
                    v ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "MiveVio");
                outDir.mkdirs();
                File out = new File(outDir, n);
                FileInputStream in = new FileInputStream(s);
                // Closes the input too when the output file cannot be created.
                try { copyStream(in, new FileOutputStream(out)); } finally { in.close(); }
                // The file is written directly on older versions, so the scan broadcast is what
                // makes the gallery index it.
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                uriStr = out.getAbsolutePath();
            }
            JSObject r = new JSObject();
            r.put("success", true);
            r.put("uri", uriStr);
            c.resolve(r);
        } catch (Exception e) {
            c.reject("Save failed: " + e.getMessage());
        }
    }

    private static boolean isInStatusFolder(File f) {
        try {
            String fp = f.getCanonicalPath();
            File e = Environment.getExternalStorageDirectory();
            for (String p : WA_PATHS) {
                // Canonical paths resolve ".." and symlinks; the trailing separator keeps a
                // sibling such as ".Statuses2" from matching.
                String base = new File(e, p).getCanonicalPath() + File.separator;
                if (fp.startsWith(base)) return true;
            }
        } catch (IOException ignored) {}
        // Any path that cannot be resolved counts as outside the status folders.
        return false;
    }

    static void copyStream(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] b = new byte[8192];
            int l;
            while ((l = in.read(b)) > 0) out.write(b, 0, l);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
        }
    }
}
