package com.mivevio.ifesolutions;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Thin bridge so the web layer can ask native to keep the process alive while a
 * post publishes. begin/end are fire-and-forget and resolve immediately;
 * protection is bounded by the service's own watchdog.
 */
@CapacitorPlugin(name = "PostingTask")
public class PostingTaskPlugin extends Plugin {

    @PluginMethod
    public void begin(PluginCall call) {
        try { PostingService.begin(getContext()); } catch (Throwable t) { /* never fatal */ }
        // Resolves even when the service call threw, so the web layer never sees a rejection and
        // cannot tell whether protection started.
        call.resolve();
    }

    @PluginMethod
    public void end(PluginCall call) {
        try { PostingService.end(getContext()); } catch (Throwable t) { /* never fatal */ }
        call.resolve();
    }
}
