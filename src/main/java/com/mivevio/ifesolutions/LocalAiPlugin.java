/*
 * Web code can call available first and read the false flag and empty modelPath to skip generate,
 * which otherwise always fails with the error string on-device-ai-not-installed.
 */
package com.mivevio.ifesolutions;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Placeholder: reports no on-device model and rejects every generate call.
@CapacitorPlugin(name = "LocalAi")
public class LocalAiPlugin extends Plugin {
    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", false);
        result.put("modelPath", "");
        call.resolve(result);
    }

    @PluginMethod
    public void generate(PluginCall call) {
        call.reject("on-device-ai-not-installed");
    }
}
