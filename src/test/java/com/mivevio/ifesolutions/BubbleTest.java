/*
 * Robolectric tests of the floating bubble as the web layer drives it through the Bubble plugin
 * and AppHost. The plugin only asks Android to start BubbleService. deliver() plays each such
 * start into a single ServiceController built on first use. The bubble is then found among the
 * window manager's views by its overlay window type. Tests cover showing, swapping and hiding the
 * avatar, the overlay permission check, tap versus drag with edge snapping, and a drop on the
 * close target, which keeps the bubble away until MainActivity resumes.
 */
package com.mivevio.ifesolutions;

import static com.mivevio.ifesolutions.AppHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    /** A 4x4 red PNG, as the web layer sends an avatar. */
    private static final String RED = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR42mO4o6b2HxkzkC4AAJAYInHI/mIdAAAAAElFTkSuQmCC";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built by the first deliver() and reused for every later start, so all starts reach one
     * service instance; destroyed after each test.
     */
    private ServiceController<BubbleService> service;

    @Before
    public void overlaysAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopService() {
        // Null when a test never delivered a start, as in the no-permission test.
        if (service != null) service.destroy();
    }

    /** Hands the service the start that the plugin asked Android for. */
    private void deliver() {
        // Takes the next queued start, so each plugin call that starts the service needs its own
        // deliver().
        Intent start = shadowOf(context).getNextStartedService();
        if (service == null) service = Robolectric.buildService(BubbleService.class, start).create();
        service.withIntent(start).startCommand(0, 1);
        // Idling the main looper lets work the service posts finish before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows (MainActivity's own window is among the views too). */
    private List<View> windows() {
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows are kept, which leaves out the activity's own
            // window.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(v);
        }
        return overlays;
    }

    private View bubble() {
        // The first overlay window is taken as the bubble.
        return windows().get(0);
    }

    /** What the bubble's image was drawn from (Robolectric's bitmaps record it). */
    private String shownImage() {
        // Walks from the bubble window to its first child ImageView and that view's
        // BitmapDrawable; the bitmap's description says what it was made from.
        Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) bubble()).getChildAt(0)).getDrawable()).getBitmap();
        return shadowOf(shown).getDescription();
    }

    private static void touch(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // With both offsets zero there is no move, so the touch is a plain tap; otherwise one move
        // and the up both land at (dx, dy) from a down at (0, 0).
        if (dx != 0 || dy != 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    private static int dp(int v) {
        // Converts dp to pixels with the test display's density, rounding, for comparing with
        // window positions.
        return Math.round(v * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    @Test
    public void showPutsTheAvatarBubbleUpUpdateSwapsItAndHideRemovesIt() throws Exception {
        AppHost app = new AppHost();
        assertTrue(app.data("Bubble", "show", json("{image:'" + RED + "'}")).getBoolean("shown"));
        deliver();
        assertEquals(1, windows().size());
        assertTrue(app.data("Bubble", "isRunning", null).getBoolean("running"));
        // A description naming bytes shows a bitmap decoded from the avatar data, where the app
        // icon would name its resource.
        assertTrue(shownImage(), shownImage().contains("Bitmap for 75 bytes"));

        // An empty image falls back to the app icon, as a missing one does for show.
        app.data("Bubble", "update", json("{image:''}"));
        deliver();
        assertTrue("the app icon", shownImage().contains("mipmap/ic_launcher"));

        app.data("Bubble", "hide", null);
        deliver();
        assertTrue(windows().isEmpty());
        assertFalse(app.data("Bubble", "isRunning", null).getBoolean("running"));
    }

    @Test
    public void withoutOverlayPermissionTheBubbleIsNotShown() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        AppHost app = new AppHost();
        assertFalse(app.data("Bubble", "show", null).getBoolean("shown"));
        // The plugin checks the permission itself, so no service start is even requested.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void tapOpensTheAppAndDragSnapsToTheNearestEdge() throws Exception {
        new AppHost().data("Bubble", "show", null);
        deliver();
        // A touch without movement counts as a tap and starts MainActivity.
        touch(bubble(), 0, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Dragging right by 60% of the width ends past the middle. After the second of idle time
        // the bubble snaps to the right edge, with x at the width less half its 56dp size, and y
        // keeps the 40-pixel drag from its 160dp start.
        touch(bubble(), screen.widthPixels * 0.6f, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble().getLayoutParams();
        assertEquals(screen.widthPixels - dp(56) / 2, at.x);
        assertEquals(dp(160) + 40, at.y);
        assertNull("a drag opens nothing", shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void dropOnTheCloseTargetDismissesUntilTheAppResumes() throws Exception {
        AppHost app = new AppHost();
        app.data("Bubble", "show", null);
        deliver();
        // The target's centre is half the width across and at the height less 104dp plus 32dp
        // down; the bubble's centre starts 28dp, half its 56dp size, inside its corner.
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // From its start (16dp, 160dp) to the centre of the close target at the bottom.
        touch(bubble(), screen.widthPixels / 2f - dp(16) - dp(28),
                screen.heightPixels - dp(104) + dp(32) - dp(160) - dp(28));
        // The second of idle time lets the drop's handling finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(windows().isEmpty());
        // The service stops itself, and the suppression it leaves makes the next show answer
        // false.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.data("Bubble", "show", null).getBoolean("shown"));
        // Pausing and resuming MainActivity lifts the suppression, so show succeeds again.
        app.controller.pause().resume();
        assertTrue(app.data("Bubble", "show", null).getBoolean("shown"));
    }
}
