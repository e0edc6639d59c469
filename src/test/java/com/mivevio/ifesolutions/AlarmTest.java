/*
 * Robolectric tests that drive the alarm feature end to end through AppHost, the bridge as the web
 * layer uses it. They cover scheduling and cancelling through the Alarm plugin, firing the
 * registered AlarmManager entry into AlarmService, and the alarm screen's snooze and dismiss
 * controls. Also covered are notification actions, sound choice and preview, permission
 * diagnostics, settings openers and rescheduling after boot. Each test builds its own AppHost.
 * ring() is the shared path that schedules, fires and starts the service, and drain() reads the
 * actions queued for the web layer. Media players are captured as they are created, so a test can
 * inspect the latest one.
 */
package com.mivevio.ifesolutions;

import static com.mivevio.ifesolutions.AppHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Robolectric's application, shared with the code under test, so its shadows see the alarms,
     * services and activities the plugin starts.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in sounds(); the last element is the player most recently
     * made, which tests read as the one now playing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        // Every sound is playable (ten minutes long), and each player made is kept for a look.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Overlay permission is granted by default; diagnosticsReportWhatBlocksAlarms turns it off
        // for itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void silence() {
        // Stops the ringing service and any preview, so a sound started by one test does not carry
        // into the next.
        AlarmService.stop(context);
        AlarmPreview.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Finds the AlarmManager entry whose PendingIntent request code equals the alarm id; null when
     * none is registered, which the cancel, dismiss and boot tests rely on.
     */
    private ScheduledAlarm registered(int id) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    /** Schedules an alarm through the bridge, fires it from AlarmManager, and starts the service it asks for. */
    private AlarmService ring(AppHost app, int id, String ref) throws Exception {
        // An hour ahead keeps the alarm in the future when it is scheduled; fireAlarm then
        // triggers it at once.
        long at = System.currentTimeMillis() + 3_600_000L;
        app.data("Alarm", "schedule", json("{id:" + id + ",at:" + at + ",title:'Call mum',body:'Sunday',refId:'" + ref + "',snoozeMin:5}"));
        // Firing sends the alarm's PendingIntent. Once the main looper idles, that has asked
        // Android to start AlarmService, and the intent is taken from the started-services queue.
        alarms().fireAlarm(registered(id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built with that
        // intent and given one start command. The returned instance is the one whose foreground
        // notification the tests read.
        return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();
    }

    private static List<JSONObject> drain(AppHost app) throws Exception {
        // consumePendingAction returns the queued actions as a JSON array string, parsed here into
        // one object per action.
        JSONArray actions = new JSONArray(app.data("Alarm", "consumePendingAction", null).getString("actions"));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) out.add(actions.getJSONObject(i));
        return out;
    }

    @Test
    public void scheduledAlarmFiresIntoTheRingingServiceAndTheAlarmScreen() throws Exception {
        AppHost app = new AppHost();
        AlarmService service = ring(app, 7, "t7");

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call mum", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Snooze", n.actions[0].title);
        assertEquals("Done", n.actions[1].title);
        assertTrue(AlarmService.ringing);
        assertTrue(Ringer.isRinging);
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(context, AlarmSound.bundledUri(context)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(7, screen.getIntExtra("alarm_id", 0));
    }

    @Test
    public void unansweredAlarmFallsSilentAfterAMinuteAndLeavesAnActionableNotification() throws Exception {
        AlarmService service = ring(new AppHost(), 7, "t7");
        // Sixty-one seconds of main-looper time passes the one-minute limit. The service then
        // stops itself and leaves a notification without the ongoing flag, so it can be swiped
        // away, that still offers Done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertFalse(Ringer.isRinging);
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification left = shadowOf(nm).getNotification(AlarmService.NOTIF_ID);
        assertEquals(0, left.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(AlarmService.CHANNEL_ID, left.getChannelId());
        assertEquals("Done", left.actions[1].title);
    }

    @Test
    public void alertToneThatFailsWhilePreparingGivesWayToThePhonesAlarmSound() throws Exception {
        DataSource tone = DataSource.toDataSource(context, AlarmSound.bundledUri(context));
        // Only the bundled tone gets a preparation delay of -1, so its player does not finish
        // preparing; any other source, the fallback included, prepares normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, source.equals(tone) ? -1 : 0));
        ring(new AppHost(), 7, "t7");
        // The error raised on the tone's player is what moves playback on; the newest player
        // afterwards must be the phone's default alarm sound, started.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowMediaPlayer fallback = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), fallback.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, fallback.getState());
    }

    @Test
    public void cancelUnregistersAndSilencesARingingAlarm() throws Exception {
        AppHost app = new AppHost();
        ring(app, 7, "t7");
        // Scheduling id 7 again while it rings registers a fresh entry, so cancel has both a
        // pending alarm and a ringing one to deal with.
        app.data("Alarm", "schedule", json("{id:7,at:" + (System.currentTimeMillis() + 60_000) + "}"));
        assertNotNull(registered(7));

        assertTrue(app.call("Alarm", "cancel", json("{id:7}")).getBoolean("success"));
        assertNull(registered(7));
        // Cancel also drops the persisted time kept under the id followed by .at in the
        // mivevio_alarms preferences.
        assertFalse(context.getSharedPreferences("mivevio_alarms", 0).contains("7.at"));
        assertFalse(Ringer.isRinging);
        assertEquals(AlarmService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scheduleWithoutIdOrTimeIsRejected() throws Exception {
        AppHost app = new AppHost();
        JSONObject noTime = app.call("Alarm", "schedule", json("{id:3}"));
        assertFalse(noTime.getBoolean("success"));
        assertEquals("id and at are required", noTime.getJSONObject("error").getString("message"));
        assertFalse(app.call("Alarm", "schedule", json("{at:123}")).getBoolean("success"));
        // A cancel without options is rejected too, and none of the three rejected calls
        // registered anything.
        assertFalse(app.call("Alarm", "cancel", null).getBoolean("success"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private AlarmActivity alarmScreen(String ref) {
        // Id 9 and a 10-minute snooze differ from ring()'s values, so the screen is checked apart
        // from the service path.
        Intent intent = new Intent(context, AlarmActivity.class).putExtra("alarm_id", 9)
                .putExtra("alarm_title", "Call mum").putExtra("alarm_body", "Sunday")
                .putExtra("alarm_ref_id", ref).putExtra("alarm_snooze_min", 10);
        // The alarm comes up over the lock screen, which the user then unlocks. (Robolectric's
        // keyguard answers a dismiss request on an unlocked device through the callback, which the
        // screen leaves null as Android allows.)
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setKeyguardLocked(true);
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        keyguard.setKeyguardLocked(false);
        return screen;
    }

    private static void slide(Activity screen, float by) {
        View thumb = screen.findViewById(R.id.dismiss_thumb);
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            // Every event starts from x 10. The move and the up land at 10 plus by, so by is the
            // slide distance in pixels along x, while y stays at 10.
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 10 + step[1] * by, 10, 0);
            thumb.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void alarmScreenShowsTheAlarmAndStepsTheSnoozeLengthWithinOneToSixty() {
        AlarmActivity screen = alarmScreen("t9");
        assertEquals("Call mum", ((TextView) screen.findViewById(R.id.alarm_title)).getText().toString());
        assertEquals("Sunday", ((TextView) screen.findViewById(R.id.alarm_body)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.alarm_time)).getText().toString().isEmpty());
        assertFalse(((TextView) screen.findViewById(R.id.alarm_date)).getText().toString().isEmpty());
        Button snooze = screen.findViewById(R.id.alarm_snooze);
        Button minus = screen.findViewById(R.id.alarm_snooze_minus);
        Button plus = screen.findViewById(R.id.alarm_snooze_plus);
        assertEquals("Snooze 10 mins", snooze.getText().toString());
        // Three presses take 10 down to the lower bound, 1. Thirteen presses of plus from there
        // are enough to reach the upper bound, 60. The label says min at 1 and mins at 10 and 60.
        minus.performClick();
        minus.performClick();
        minus.performClick();
        assertEquals("Snooze 1 min", snooze.getText().toString());
        for (int i = 0; i < 13; i++) plus.performClick();
        assertEquals("Snooze 60 mins", snooze.getText().toString());
    }

    @Test
    public void snoozeOnTheAlarmScreenReschedulesAndQueuesIt() throws Exception {
        AppHost app = new AppHost();
        AlarmActivity screen = alarmScreen("t9");
        ((Button) screen.findViewById(R.id.alarm_snooze_minus)).performClick();
        long before = System.currentTimeMillis();
        ((Button) screen.findViewById(R.id.alarm_snooze)).performClick();

        // One minus press from 10 leaves 5, so the trigger must be 300000 ms after the click,
        // bounded by the clock read before and after it.
        long at = registered(9).triggerAtTime;
        assertTrue(at >= before + 300_000L && at <= System.currentTimeMillis() + 300_000L);
        assertTrue(screen.isFinishing());
        assertFalse(Ringer.isRinging);
        List<JSONObject> queued = drain(app);
        assertEquals("snooze", queued.get(0).getString("action"));
        // The queued snooze carries the length actually used, 5, not the 10 the screen opened
        // with.
        assertEquals(5, queued.get(0).getInt("snoozeMin"));
    }

    @Test
    public void slideToDismissQueuesItAndMarksTheTaskDoneInTheWidgetCache() throws Exception {
        AppHost app = new AppHost();
        // The widget cache holds task t9, the alarm's refId, so dismissing has a task to mark
        // completed.
        WidgetStore.setTasks(context, "[{id:'t9',title:'Call mum'}]");
        AlarmActivity screen = alarmScreen("t9");
        // 20 pixels is too short to dismiss, and the screen stays; 1000 pixels carries the thumb
        // far enough to dismiss.
        slide(screen, 20);
        assertFalse("a short slide springs back", screen.isFinishing());
        slide(screen, 1000);

        assertTrue(screen.isFinishing());
        assertTrue(WidgetStore.tasks(context).get(0).completed);
        assertEquals("dismiss", drain(app).get(0).getString("action"));
        // Dismissing leaves alarm 9 unregistered, whereas a snooze registers it again.
        assertNull(registered(9));
    }

    @Test
    public void dismissedPostReminderOpensTheAppOnThatPost() {
        // A refId of the form post: plus an id makes dismiss open MainActivity with the open-post
        // action and that id as the launch task id.
        slide(alarmScreen("post:abc"), 1000);
        Intent main = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("open-post", main.getStringExtra("mivevio_launch_action"));
        assertEquals("abc", main.getStringExtra("mivevio_launch_task_id"));
    }

    @Test
    public void backOnTheAlarmScreenSnoozes() throws Exception {
        AppHost app = new AppHost();
        AlarmActivity screen = alarmScreen("t9");
        // Back is treated as a snooze: the alarm stays registered and a snooze is queued.
        screen.onBackPressed();
        assertNotNull(registered(9));
        assertEquals("snooze", drain(app).get(0).getString("action"));
    }

    @Test
    public void doneFromTheNotificationSilencesQueuesAndMarksTheTaskDone() throws Exception {
        AppHost app = new AppHost();
        WidgetStore.setTasks(context, "[{id:'t7',title:'Call mum'}]");
        Notification n = shadowOf(ring(app, 7, "t7")).getLastForegroundNotification();
        // actions[1] is Done; sending its PendingIntent and idling the main looper runs whatever
        // handles it.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Ringer.isRinging);
        assertTrue(WidgetStore.tasks(context).get(0).completed);
        assertNull(registered(7));
        List<JSONObject> queued = drain(app);
        // Exactly one action is queued, and it names the task; the second read below returns an
        // empty array, so reading the queue clears it.
        assertEquals(1, queued.size());
        assertEquals("dismiss", queued.get(0).getString("action"));
        assertEquals("t7", queued.get(0).getString("refId"));
        assertEquals("[]", app.data("Alarm", "consumePendingAction", null).getString("actions"));
    }

    @Test
    public void snoozeFromTheNotificationReschedulesWithTheAlarmsLength() throws Exception {
        AppHost app = new AppHost();
        Notification n = shadowOf(ring(app, 7, "t7")).getLastForegroundNotification();
        long before = System.currentTimeMillis();
        // actions[0] is Snooze; the new time uses the alarm's own snoozeMin of 5 from ring(),
        // hence 300000 ms.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Ringer.isRinging);
        long at = registered(7).triggerAtTime;
        assertTrue(at >= before + 300_000L && at <= System.currentTimeMillis() + 300_000L);
        assertEquals("snooze", drain(app).get(0).getString("action"));
    }

    @Test
    public void alarmSoundIsStoredPickedAndPreviewed() throws Exception {
        AppHost app = new AppHost();
        // Before any choice the sound is the bundled tone, titled MiveVio Alert.
        assertEquals("MiveVio Alert", app.data("Alarm", "getAlarmSound", null).getString("title"));
        JSONObject system = app.data("Alarm", "setAlarmSound", json("{value:'system'}"));
        assertEquals("system", system.getString("value"));
        assertEquals("Phone's alarm sound", app.data("Alarm", "getAlarmSound", null).getString("title"));

        // post returns without waiting, because the reply comes only once the picker's result
        // reaches the activity.
        String callbackId = app.post("Alarm", "pickAlarmSound", null);
        ShadowActivity.IntentForResult picker = app.startedForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        // The picker's result is fed back with a picked URI; the reply then reports picked true,
        // and the stored value becomes that URI.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertTrue(app.awaitReply(callbackId, 5000).getJSONObject("data").getBoolean("picked"));
        assertEquals(tone.toString(), app.data("Alarm", "getAlarmSound", null).getString("value"));

        // Previewing an empty value plays the bundled tone. Stopping the preview leaves that
        // player in END.
        app.data("Alarm", "previewAlarmSound", json("{value:''}"));
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(context, AlarmSound.bundledUri(context)), preview.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        app.data("Alarm", "stopAlarmPreview", null);
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
    }

    @Test
    public void diagnosticsReportWhatBlocksAlarms() throws Exception {
        // Exact alarms and overlays are denied before AppHost starts, so diagnostics report both
        // as false, while notifications and the channel stay enabled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ShadowSettings.setCanDrawOverlays(false);
        AppHost app = new AppHost();
        JSONObject d = app.data("Alarm", "diagnostics", null);
        assertEquals(35, d.getInt("sdk"));
        assertFalse(d.getBoolean("exactAlarms"));
        assertFalse(d.getBoolean("overlay"));
        assertTrue(d.getBoolean("notifications"));
        assertTrue(d.getBoolean("channelEnabled"));
        assertFalse(app.data("Alarm", "canScheduleExact", null).getBoolean("granted"));
        assertTrue(app.data("Alarm", "canUseFullScreenIntent", null).has("granted"));

        // Without exact alarms the alarm is still registered, inexactly.
        app.data("Alarm", "schedule", json("{id:4,at:" + (System.currentTimeMillis() + 60_000) + "}"));
        // Having no AlarmClockInfo shows the entry was not set as an alarm clock.
        assertNull(registered(4).getAlarmClockInfo());
    }

    @Test
    public void settingsOpenersStartTheirScreens() throws Exception {
        AppHost app = new AppHost();
        // Each pair is an opener method and the intent action it must start; each call must
        // succeed and start that action, checked in order.
        String[][] openers = {
                {"openBatterySettings", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"openNotificationSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"openOverlaySettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"openExactAlarmSettings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"openFullScreenIntentSettings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
                // No maker's auto-start screen resolves here: the app-details screen is the fallback.
                {"openAutoStartSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] opener : openers) {
            assertTrue(opener[0], app.call("Alarm", opener[0], null).getBoolean("success"));
            assertEquals(opener[0], opener[1], shadowOf(context).getNextStartedActivity().getAction());
        }

        // Once the package manager knows this maker's auto-start activity, the opener targets that
        // component instead of the app-details fallback.
        ComponentName maker = new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maker);
        app.data("Alarm", "openAutoStartSettings", null);
        assertEquals(maker, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void bootRegistersFutureAlarmsAgainAndDropsPastOnes() throws Exception {
        AppHost app = new AppHost();
        long now = System.currentTimeMillis();
        app.data("Alarm", "schedule", json("{id:1,at:" + (now + 3_600_000) + ",title:'Later'}"));
        // Alarm 2 is a minute in the past; on boot it is not registered again, and its persisted
        // time is removed.
        app.data("Alarm", "schedule", json("{id:2,at:" + (now - 60_000) + "}"));
        // A reboot clears AlarmManager.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every entry empties AlarmManager while the persisted preferences stay.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);

        // The broadcast reaches BootReceiver, which calls AlarmScheduler.reschedulePersisted.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Alarm 1 comes back at exactly its stored time.
        assertEquals(now + 3_600_000, registered(1).triggerAtTime);
        assertNull(registered(2));
        assertFalse(context.getSharedPreferences("mivevio_alarms", 0).contains("2.at"));
    }
}
