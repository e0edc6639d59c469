/*
 * Starts MainActivity through AppHost and checks how it is set up. Every named plugin is
 * registered on the bridge, and the web view loads the local root whose page comes from the
 * assets. Launch-action extras are consumed once, the billing flag matches the build, and the
 * media picker turns a content uri into a data URL. The picker tests post pick, take the activity
 * Robolectric recorded as started for a result, and feed a result back before they await the
 * callback reply.
 */
package com.mivevio.ifesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsWithEveryPluginAndOpensItsPage() throws Exception {
        AppHost app = new AppHost();
        for (String name : new String[] {"Alarm", "Bubble", "Speech", "Tts", "LocalAi", "AudioRoute",
                "TaskWidget", "BillingGate", "AppPermissions", "MediaPicker", "PostingTask", "StatusSaver"}) {
            // getPlugin gives null for a name that is not registered, and the name serves as the
            // failure message.
            assertNotNull(name, app.activity.getBridge().getPlugin(name));
        }
        // The bridge opens its local server's root, which serves public/index.html from the assets.
        assertEquals("https://localhost", shadowOf(app.activity.getBridge().getWebView()).getLastLoadedUrl());
        // With \A as the delimiter, next() returns the whole stream as one token.
        try (Scanner page = new Scanner(app.activity.getAssets().open("public/index.html"), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>MiveVio</h1>"));
        }
        assertFalse(app.data("LocalAi", "available", null).getBoolean("available"));
    }

    @Test
    public void launchActionIsHandedOverOnceAndUnknownOnesAreDropped() throws Exception {
        // TaskWidget reads the launch extras from the starting intent; after the first
        // consumeLaunchAction returns them, a second call gets an empty action.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("mivevio_launch_action", "open-task").putExtra("mivevio_launch_task_id", "t1");
        AppHost app = new AppHost(launch);
        JSONObject first = app.data("TaskWidget", "consumeLaunchAction", null);
        assertEquals("open-task", first.getString("action"));
        assertEquals("t1", first.getString("taskId"));
        assertEquals("", app.data("TaskWidget", "consumeLaunchAction", null).getString("action"));

        // An unknown action arriving through onNewIntent is dropped, so the action stays empty.
        app.activity.onNewIntent(new Intent().putExtra("mivevio_launch_action", "format-disk"));
        assertEquals("", app.data("TaskWidget", "consumeLaunchAction", null).getString("action"));
    }

    @Test
    public void billingGateTellsWhetherThisIsThePlayBuild() throws Exception {
        // The reply has to match the compile-time flag in whichever build variant the test runs.
        assertEquals(BuildConfig.PLAY_BUILD,
                new AppHost().data("BillingGate", "isPlayBuild", null).getBoolean("playBuild"));
    }

    /** Serves one picked image's type, as a gallery's provider does. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Only getType carries data here; the other operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaPickerHandsThePickedImageOverAsADataUrl() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri image = Uri.parse("content://gallery/images/1");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(image, new ByteArrayInputStream(bytes));
        AppHost app = new AppHost();

        String callbackId = app.post("MediaPicker", "pick", null);
        ShadowActivity.IntentForResult picker = app.startedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // RESULT_OK with the image uri as the result's data is what the picker turns into its
        // reply.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));

        JSONObject data = app.awaitReply(callbackId, 5000).getJSONObject("data");
        assertTrue(data.getBoolean("picked"));
        assertEquals(image.toString(), data.getString("uri"));
        assertEquals("image/png", data.getString("mimeType"));
        // The data URL's type comes from the provider's getType, and everything after the first
        // comma has to decode back to exactly the registered bytes.
        String dataUrl = data.getString("dataUrl");
        assertTrue(dataUrl, dataUrl.startsWith("data:image/png;base64,"));
        assertTrue(Arrays.equals(bytes, Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT)));
    }

    @Test
    public void mediaPickerCancelledPicksNothing() throws Exception {
        AppHost app = new AppHost();
        String callbackId = app.post("MediaPicker", "pick", null);
        // RESULT_CANCELED with no data intent still answers the callback, with picked false.
        shadowOf(app.activity).receiveResult(app.startedForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(app.awaitReply(callbackId, 5000).getJSONObject("data").getBoolean("picked"));
    }
}
