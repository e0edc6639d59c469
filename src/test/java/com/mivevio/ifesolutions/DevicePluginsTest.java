/*
 * Drives the device plugins through AppHost under Robolectric and checks both the JSON they send
 * back and the platform calls they make. Each test sets up device state with shadows: granted
 * permissions, an installed recogniser service, text-to-speech voices, audio output devices,
 * app-op modes and files on external storage. Some of that state, such as the voices or the
 * storage root, is set before AppHost is built so the plugins see it when they start. Replies come
 * straight back from call or data, or later under the callback id that post returns, where replies
 * and awaitReply read them.
 */
package com.mivevio.ifesolutions;

import static com.mivevio.ifesolutions.AppHost.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    /**
     * A fresh directory per test, used as the external storage root in the status saver test so
     * its folder tree and files stay out of the other tests.
     */
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Reads data.text from each event reply, in order; getJSONObject and getString throw on a
     * reply without them, so a malformed event fails the test instead of being skipped.
     */
    private static List<String> texts(List<JSONObject> replies) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject r : replies) out.add(r.getJSONObject("data").getString("text"));
        return out;
    }

    @Test
    public void speechNeedsTheMicrophoneAndSendsPartialAndFinalResultsAsEvents() throws Exception {
        AppHost app = new AppHost();
        // Nothing is granted yet, so start fails with an error message and hasPermission reports
        // false.
        JSONObject refused = app.call("Speech", "start", null);
        assertEquals("microphone-permission-denied", refused.getJSONObject("error").getString("message"));
        assertFalse(app.data("Speech", "hasPermission", null).getBoolean("granted"));

        // Because RECORD_AUDIO is already held, requestPermission answers granted at once and the
        // test feeds no permission result back.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(app.data("Speech", "requestPermission", null).getBoolean("granted"));
        // The callback ids from post stay open, so every later partial or result event is
        // collected under its id and read with replies.
        String partial = app.post("Speech", "addListener", json("{eventName:'partial'}"));
        String result = app.post("Speech", "addListener", json("{eventName:'result'}"));
        assertTrue(app.call("Speech", "start", null).getBoolean("success"));
        // The plugin creates its recogniser in start, so the shadow's latest instance is the one
        // it listens on.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle words = new Bundle();
        words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy milk")));
        // One Bundle holding a single string feeds both callbacks, so each listener should get
        // exactly one event with the text 'buy milk'.
        shadowOf(recognizer).triggerOnPartialResults(words);
        shadowOf(recognizer).triggerOnResults(words);
        // Idling the main looper runs any event dispatch the callbacks queued; without it the
        // replies read below could still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("buy milk"), texts(app.replies(partial)));
        assertEquals(List.of("buy milk"), texts(app.replies(result)));
        app.data("Speech", "stop", null);
        // Destroying the activity has to destroy the recogniser; stop alone is not checked for
        // this.
        app.controller.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void speechIsAvailableWhenARecogniserIsInstalled() throws Exception {
        AppHost app = new AppHost();
        // With no service resolving the RecognitionService intent, available is false.
        assertFalse(app.data("Speech", "available", null).getBoolean("available"));
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.example.voice";
        recogniser.serviceInfo.name = "Recogniser";
        // Registering one service for RecognitionService.SERVICE_INTERFACE is enough for available
        // to turn true.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        assertTrue(app.data("Speech", "available", null).getBoolean("available"));
    }

    @Test
    public void ttsSpeaksWhatWasAskedBeforeTheEngineWasReadyOnceItIs() throws Exception {
        AppHost app = new AppHost();
        // The plugin makes its TextToSpeech engine when AppHost starts, so the last shadow
        // instance is the plugin's, and its init listener has not fired yet.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(app.data("Tts", "available", null).getBoolean("available"));
        // Text spoken before init is held back rather than spoken; after onInit only 'Second' is
        // spoken, so a newer pending text replaces an older one.
        app.data("Tts", "speak", json("{text:'First'}"));
        app.data("Tts", "speak", json("{text:'Second'}"));
        assertNull(shadowOf(engine).getLastSpokenText());

        // Calling onInit with SUCCESS by hand is what makes the engine ready here and releases the
        // pending text.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("Second"), shadowOf(engine).getSpokenTextList());
        assertTrue(app.data("Tts", "available", null).getBoolean("available"));
        app.data("Tts", "speak", json("{text:'Third'}"));
        assertEquals("Third", shadowOf(engine).getLastSpokenText());
        app.data("Tts", "stop", null);
        assertTrue(shadowOf(engine).isStopped());
        // For setAudioMode with call true, only success is checked, not the mode it sets.
        assertTrue(app.call("Tts", "setAudioMode", json("{call:true}")).getBoolean("success"));
    }

    @Test
    public void ttsListsEachInstalledVoiceOnce() throws Exception {
        // The voices are added before AppHost so the plugin finds them. Two entries share the name
        // en-gb-x-a and differ only in quality and network need, and the German voice carries the
        // notInstalled feature, so one voice is listed.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-a", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-a", Locale.UK, Voice.QUALITY_LOW, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-b", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false,
                Collections.singleton("notInstalled")));
        AppHost app = new AppHost();
        JSONArray voices = app.data("Tts", "voices", null).getJSONArray("voices");
        assertEquals(1, voices.length());
        assertEquals("en-gb-x-a", voices.getJSONObject(0).getString("name"));
        // Locale.UK is reported as the language tag en-GB, with a hyphen.
        assertEquals("en-GB", voices.getJSONObject(0).getString("locale"));
    }

    @Test
    public void audioRouteFallsBackToTheSpeakerWithoutBluetoothPermissionAndResetRestoresNormal() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A single A2DP output device makes bluetoothAvailable true while BLUETOOTH_CONNECT is
        // still not granted.
        shadowOf(audio).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        AppHost app = new AppHost();
        assertTrue(app.data("AudioRoute", "bluetoothAvailable", null).getBoolean("available"));
        assertFalse(app.data("AudioRoute", "hasBluetoothPermission", null).getBoolean("granted"));

        // Without the permission, a bluetooth request still switches to communication mode, but it
        // routes to the speaker and leaves SCO off.
        app.data("AudioRoute", "setRoute", json("{route:'bluetooth'}"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(app.data("AudioRoute", "requestBluetoothPermission", null).getBoolean("granted"));
        // After the grant, the same request turns SCO on and the speaker off, so the two routes
        // never stay on together.
        app.data("AudioRoute", "setRoute", json("{route:'bluetooth'}"));
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // reset puts the mode back to MODE_NORMAL and turns SCO off.
        app.data("AudioRoute", "reset", null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void photoAccessFollowsTheGrantIncludingPartialAccess() throws Exception {
        AppHost app = new AppHost();
        assertFalse(app.data("AppPermissions", "hasPhotos", null).getBoolean("granted"));

        // requestPhotos waits on the permission result, so it is posted and its reply is read
        // later through the callback id.
        String callbackId = app.post("AppPermissions", "requestPhotos", null);
        // Waits up to 5000 ms for the activity's last permission request to appear before
        // answering it.
        ShadowActivity.PermissionsRequest asked = AppHost.await(() -> shadowOf(app.activity).getLastRequestedPermission(), 5000);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        // Only partial access is granted, and every result in the array is reported denied, so
        // granted true has to come from the plugin checking READ_MEDIA_VISUAL_USER_SELECTED
        // itself.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue("a partial grant counts", app.awaitReply(callbackId, 5000).getJSONObject("data").getBoolean("granted"));
        assertTrue(app.data("AppPermissions", "hasPhotos", null).getBoolean("granted"));
    }

    @Test
    public void localAiReportsNoModelAndRejectsGenerate() throws Exception {
        AppHost app = new AppHost();
        // With no model present, available is false and modelPath is the empty string, not null or
        // missing.
        JSONObject available = app.data("LocalAi", "available", null);
        assertFalse(available.getBoolean("available"));
        assertEquals("", available.getString("modelPath"));
        // generate fails with a fixed error message instead of producing output.
        JSONObject generate = app.call("LocalAi", "generate", json("{prompt:'hi'}"));
        assertFalse(generate.getBoolean("success"));
        assertEquals("on-device-ai-not-installed", generate.getJSONObject("error").getString("message"));
    }

    @Test
    public void statusSaverAsksForAllFilesAccess() throws Exception {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for this uid and package makes all-files access read as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHost app = new AppHost();
        assertFalse(app.data("StatusSaver", "checkPermission", null).getBoolean("granted"));
        // opened true goes with starting the per-app all-files access settings screen, addressed
        // by a package: URI for this app.
        assertTrue(app.data("StatusSaver", "openAllFilesSettings", null).getBoolean("opened"));
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.getAction());
        assertEquals("package:" + context.getPackageName(), screen.getDataString());

        // The check after switching the op to MODE_ALLOWED reports granted, so the earlier denial
        // is not kept.
        shadowOf(appOps).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(app.data("StatusSaver", "checkPermission", null).getBoolean("granted"));
    }

    @Test
    public void statusSaverListsTheFirstStatusFolderWithMediaAndSavesOnlyFromThere() throws Exception {
        File root = storage.getRoot();
        // Points external storage at the temp folder so the plugin scans only the files built
        // below.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Three status folders are built: the first is empty, the business one holds a JPG, an MP4
        // and a text file, and the legacy one holds a PNG. Only the business folder's media is
        // listed: the empty folder is passed over, the legacy PNG is not reached, the text file is
        // dropped, and the upper-case .JPG still counts as an image.
        new File(root, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses").mkdirs();
        File business = new File(root, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
        business.mkdirs();
        File photo = new File(business, "a.JPG");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(business, "b.mp4").toPath(), new byte[] {4});
        Files.write(new File(business, "notes.txt").toPath(), new byte[] {5});
        File legacy = new File(root, "WhatsApp/Media/.Statuses");
        legacy.mkdirs();
        Files.write(new File(legacy, "c.png").toPath(), new byte[] {6});
        // A real file outside every status folder, so the refusal below depends on where the file
        // is, not on whether it exists.
        File outside = storage.newFile("x.jpg");

        AppHost app = new AppHost();
        JSONArray statuses = app.data("StatusSaver", "getStatuses", null).getJSONArray("statuses");
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < statuses.length(); i++) {
            listed.add(statuses.getJSONObject(i).getString("name") + " " + statuses.getJSONObject(i).getString("type"));
        }
        // Sorted because the order of the listing is not part of what is checked.
        Collections.sort(listed);
        assertEquals(List.of("a.JPG image", "b.mp4 video"), listed);

        JSONObject refused = app.call("StatusSaver", "saveToGallery", new JSONObject().put("path", outside.getPath()));
        assertEquals("Not a status file", refused.getJSONObject("error").getString("message"));
        // This path begins in the business folder and climbs out of it with .. segments, so a
        // check that only compares the path's start would accept it; the save has to fail.
        String sneaky = new File(business, "../../../../../../../x.jpg").getPath();
        assertFalse(app.call("StatusSaver", "saveToGallery", new JSONObject().put("path", sneaky)).getBoolean("success"));

        // The stream registration and the expected uri both use the external_primary images
        // collection, so the save has to insert there.
        Uri images = MediaStore.Images.Media.getContentUri("external_primary");
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        ContentResolver resolver = app.activity.getContentResolver();
        // Robolectric's resolver gives the first row it inserts the id 1.
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(images, "1"), gallery);
        // Saving copies the bytes 1, 2, 3 into the stream registered for row 1 and returns that
        // row's uri.
        JSONObject saved = app.data("StatusSaver", "saveToGallery", new JSONObject().put("path", photo.getPath()));
        assertEquals(Uri.withAppendedPath(images, "1").toString(), saved.getString("uri"));
        assertArrayEquals(new byte[] {1, 2, 3}, gallery.toByteArray());
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // RELATIVE_PATH puts the file under Pictures/MiveVio, and DISPLAY_NAME keeps the original
        // name after an underscore, behind a prefix whose value is not checked.
        assertEquals(Environment.DIRECTORY_PICTURES + "/MiveVio", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("_a.JPG"));
    }
}
