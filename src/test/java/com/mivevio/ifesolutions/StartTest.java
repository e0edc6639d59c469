package com.mivevio.ifesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.PluginHandle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsWithEveryPluginAndAnswersACall() throws Exception {
        AppHost app = new AppHost();
        for (String name : new String[] {"Alarm", "Bubble", "Speech", "Tts", "LocalAi", "AudioRoute",
                "TaskWidget", "BillingGate", "AppPermissions", "MediaPicker", "PostingTask", "StatusSaver"}) {
            PluginHandle handle = app.activity.getBridge().getPlugin(name);
            assertNotNull(name, handle);
        }
        JSONObject data = app.data("LocalAi", "available", null);
        assertFalse(data.getBoolean("available"));
    }
}
