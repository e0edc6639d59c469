package com.mivevio.ifesolutions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start (see the README): MainActivity comes up under Robolectric and is handed the web
 * layer's calls from the file named by -Dcalls, one JSON object a line; every reply and event the
 * bridge sends back is printed. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.jsonl")));
        AppHost app = new AppHost();
        int printed = AppHost.scripts().size();
        for (String line : calls) {
            if (line.trim().isEmpty()) continue;
            JSONObject call = new JSONObject(line);
            System.out.println("> " + line.trim());
            // A call that waits on the user (a picker, a permission) gets no reply here.
            app.awaitReply(app.post(call.getString("pluginId"), call.getString("methodName"),
                    call.optJSONObject("options")), 2000);
            List<String> scripts = AppHost.scripts();
            for (String script : scripts.subList(printed, scripts.size())) System.out.println("< " + script);
            printed = scripts.size();
        }
    }
}
