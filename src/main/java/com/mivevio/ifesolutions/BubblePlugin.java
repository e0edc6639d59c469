package com.mivevio.ifesolutions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The web layer's way to the floating bubble that {@link BubbleService} draws. */
@CapacitorPlugin(name = "Bubble")
public class BubblePlugin extends Plugin {

    /** image (optional): the avatar as base64 or a data URL; without it the app icon shows. */
    @PluginMethod
    public void show(PluginCall call) {
        Context ctx = getContext();
        // A bubble dropped on the close target stays away until MainActivity resumes.
        boolean shown = !BubbleService.suppressedUntilResume && AlarmService.canDrawOverlays(ctx);
        if (shown) {
            Intent i = new Intent(ctx, BubbleService.class).setAction(BubbleService.ACTION_START);
            String image = call.getString("image");
            if (image != null) i.putExtra(BubbleService.EXTRA_IMAGE, image);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                else ctx.startService(i);
            } catch (Throwable t) {
                shown = false;
            }
        }
        JSObject out = new JSObject();
        out.put("shown", shown);
        call.resolve(out);
    }

    @PluginMethod
    public void update(PluginCall call) {
        Context ctx = getContext();
        // An update never promotes the service to the foreground, so it is a plain start.
        Intent i = new Intent(ctx, BubbleService.class).setAction(BubbleService.ACTION_UPDATE);
        i.putExtra(BubbleService.EXTRA_IMAGE, call.getString("image"));
        try { ctx.startService(i); } catch (Throwable ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        BubbleService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject out = new JSObject();
        out.put("running", BubbleService.isRunning);
        call.resolve(out);
    }
}
