package com.mivevio.ifesolutions;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Tells the web layer whether this is the Play build; it holds no billing or purchase state. */
@CapacitorPlugin(name = "BillingGate")
public class BillingGatePlugin extends Plugin {
    @PluginMethod
    public void isPlayBuild(PluginCall call) {
        JSObject out = new JSObject();
        out.put("playBuild", BuildConfig.PLAY_BUILD);
        call.resolve(out);
    }
}
