/*
 * Opens the system picker for one image and answers the web layer's call with the picked file as a
 * data URL. pick starts the picker and ties the pending call to its result. imagePicked, reached
 * by name when the picker returns, reads the whole stream into memory and base64-encodes it. It
 * then resolves with picked, uri, mimeType and dataUrl, or with picked false when nothing was
 * chosen.
 */
package com.mivevio.ifesolutions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Lets the user pick one image with the system picker and hands it to the web layer. */
@CapacitorPlugin(name = "MediaPicker")
public class MediaPickerPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            // The result arrives in imagePicked, which is named here by string.
            startActivityForResult(call, i, "imagePicked");
        } catch (Throwable t) {
            call.reject("No image picker on this device");
        }
    }

    @ActivityCallback
    private void imagePicked(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        Uri uri = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            uri = result.getData().getData();
        }
        // A cancelled picker, or one that returns no URI, is not an error: the call resolves with
        // picked false.
        if (uri == null) {
            out.put("picked", false);
            call.resolve(out);
            return;
        }
        String mimeType = getContext().getContentResolver().getType(uri);
        // With an unknown type the data URL still gets a MIME part, the generic binary one.
        if (mimeType == null) mimeType = "application/octet-stream";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) throw new Exception("no stream");
            // Closes the stream, on failure as well.
            StatusSaverPlugin.copyStream(in, bytes);
        } catch (Throwable t) {
            call.reject("Could not read the picked image");
            return;
        }
        out.put("picked", true);
        out.put("uri", uri.toString());
        out.put("mimeType", mimeType);
        // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks inside it.
        out.put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        call.resolve(out);
    }
}
