/*
 * Checks that PostingTask begin and end start and stop PostingService as a foreground data-sync
 * service, and that only the end matching the last open begin stops it. A ten-minute watchdog on
 * the main looper also stops it when end never comes. Robolectric records service starts without
 * running them, so each test builds the service from the started intent and runs its commands by
 * hand.
 */
package com.mivevio.ifesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void postingKeepsTheAppInTheForegroundUntilTheLastPostEnds() throws Exception {
        AppHost app = new AppHost();
        app.data("PostingTask", "begin", null);
        Intent start = shadowOf(context).getNextStartedService();
        // Running the first begin's intent as start id 1 has to put the service in the foreground
        // with a notification and the data-sync type.
        ServiceController<PostingService> service = Robolectric.buildService(PostingService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());

        app.data("PostingTask", "begin", null);
        app.data("PostingTask", "end", null);
        // Two begins and one end leave one post open, so no further service intent is sent yet.
        assertNull("one post is still publishing", shadowOf(context).getNextStartedService());

        app.data("PostingTask", "end", null);
        // The last end sends a new intent, and running it as start id 2 makes the service leave
        // the foreground and stop itself.
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void watchdogStopsProtectionAfterTenMinutesWithoutEnd() throws Exception {
        AppHost app = new AppHost();
        app.data("PostingTask", "begin", null);
        ServiceController<PostingService> service = Robolectric.buildService(PostingService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // Advancing the main looper by ten minutes with no end is enough for the watchdog to stop
        // the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The next post starts protection again.
        app.data("PostingTask", "begin", null);
        assertNotNull(shadowOf(context).getNextStartedService());
        // Ends the post begun above, closing the count again.
        app.data("PostingTask", "end", null);
    }
}
