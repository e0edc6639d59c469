/*
 * Keeps a draggable round avatar in a system overlay window while the service runs in the
 * foreground. Intents drive it: onStartCommand stores any image extra, then a stop action tears
 * the overlay down, an update action only redraws the avatar, and any other action posts the
 * notification and adds the overlay once. A touch listener moves the window with the finger and
 * shows a second overlay as a drop target while dragging. On release it either opens MainActivity,
 * snaps to the nearest side edge, or shrinks the bubble away and stops the service. Screen size
 * and bubble size are captured when the overlay is added and reused by the snap and drop-zone
 * math.
 */
package com.mivevio.ifesolutions;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;

/**
 * The native floating "bubble" — a small draggable avatar drawn as a system overlay.
 * It shows the user's account photo (or the app icon when there is none) and a single
 * tap opens the app. Runs as a foreground service.
 */
public class BubbleService extends Service {

    /**
     * Intent actions read by onStartCommand: STOP is checked before the image extra and UPDATE
     * after it, and any action other than STOP or UPDATE shows the bubble.
     */
    static final String ACTION_START = "com.mivevio.ifesolutions.BUBBLE_START";
    static final String ACTION_STOP = "com.mivevio.ifesolutions.BUBBLE_STOP";
    static final String ACTION_UPDATE = "com.mivevio.ifesolutions.BUBBLE_UPDATE";
    static final String EXTRA_IMAGE = "bubble_image"; // avatar, base64 or data URL

    /**
     * The channel that ensureChannel creates; OLD_CHANNEL_ID is only ever deleted there, never
     * created.
     */
    static final String CHANNEL_ID = "mivevio_bubble_v2";
    static final String OLD_CHANNEL_ID = "mivevio_bubble_v1";
    /**
     * The same id goes to startForeground on every start, so a repeated start replaces the one
     * notification.
     */
    static final int NOTIF_ID = 7755;

    /** True while the bubble is on screen. */
    static boolean isRunning = false;

    /**
     * Set when the user drags the bubble into the close zone; cleared again by
     * MainActivity.onResume.
     */
    static boolean suppressedUntilResume = false;

    /**
     * Last avatar string received; null selects the app-icon fallback in loadImage. It survives
     * between commands, so a start intent without the extra reuses the previous image.
     */
    private String imageB64;

    // --- bubble view + layout -----------------------------------------------------
    private WindowManager windowManager;
    private View bubbleView;             // the floating avatar
    private WindowManager.LayoutParams params;
    /**
     * Display size in pixels, read once in addBubble; snapToEdge, closeTargetTop, inDismissZone
     * and the magnet position all depend on these values.
     */
    private int screenWidth;
    private int screenHeight;
    private int bubbleSize;
    private ValueAnimator snapAnim;      // the running edge snap, cancelled when a new drag starts

    // --- drag-to-close --------------------------------------------------------------
    private View closeView;
    private WindowManager.LayoutParams closeParams;
    /**
     * Kept so ACTION_UPDATE can swap the avatar on the live bubble; it is null whenever the bubble
     * is not shown, and then an update is only stored.
     */
    private ImageView imageView;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not bindable
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent ends the service at once; START_NOT_STICKY on every path means the system
        // does not recreate the service after killing it.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();

        if (ACTION_STOP.equals(action)) {
            removeBubble();
            stopSelf();
            return START_NOT_STICKY;
        }

        // hasExtra, not the value, decides: a missing extra keeps imageB64, while a present but
        // null or empty one clears it to the icon fallback.
        if (intent.hasExtra(EXTRA_IMAGE)) {
            String img = intent.getStringExtra(EXTRA_IMAGE);
            imageB64 = (img == null || img.isEmpty()) ? null : img;
        }

        // Update never calls startForeground or addBubble, so it cannot bring up a bubble that is
        // not shown; the stored image is then used by the next addBubble.
        if (ACTION_UPDATE.equals(action)) {
            // Just refresh the avatar on the live bubble.
            if (imageView != null) {
                imageView.setImageDrawable(new BitmapDrawable(getResources(), loadImage()));
            }
            return START_NOT_STICKY;
        }

        // The channel must exist before the notification is posted on it; ensureChannel does
        // nothing below Android O.
        ensureChannel(this);
        Notification notif = buildNotification(this);
        // From UPSIDE_DOWN_CAKE the special-use foreground service type is passed, on Q through
        // the release before it 0 is passed, and older releases use the plain call. Failures are
        // swallowed so the overlay is still attempted.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_ID, notif, 0);
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Throwable ignored) {
        }
        // Returns early if the bubble is already on screen, so repeated start intents only re-post
        // the notification.
        addBubble();
        return START_NOT_STICKY;
    }

    // ---------- the floating avatar ---------------------------------------------

    /** Adds the draggable avatar if not already shown. */
    private void addBubble() {
        if (bubbleView != null) return; // already on screen
        if (!Settings.canDrawOverlays(this)) {
            // No overlay permission — nothing we can draw. Don't hang around.
            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // At density 3.0, dp(56) gives 168px; the dp(4) image inset on each side leaves a 48dp
        // area, matching the 48dp bitmap loadImage produces.
        bubbleSize = dp(56);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        FrameLayout wrap = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.parseColor("#0D9488"));
        ring.setStroke(dp(2), Color.parseColor("#E0BE6A")); // gold ring
        wrap.setBackground(ring);
        wrap.setElevation(dp(8));

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), loadImage()));
        int inner = dp(4);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ip.setMargins(inner, inner, inner, inner);
        wrap.addView(imageView, ip);

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; FLAG_LAYOUT_NO_LIMITS lets
        // the window sit partly off screen, which the half-hidden edge snap relies on.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(bubbleSize, bubbleSize, type,
            flags, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are the window's top-left offset in pixels, which all
        // position math in this class assumes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = dp(16);
        params.y = dp(160);

        wrap.setOnTouchListener(new DragTouchListener());
        bubbleView = wrap;

        try {
            windowManager.addView(bubbleView, params);
            // isRunning turns true only once the window is attached.
            isRunning = true;
        } catch (Throwable t) {
            // Couldn't attach the window — give up cleanly.
            bubbleView = null;
            stopSelf();
        }
    }

    private void removeBubble() {
        // Can be called more than once: with bubbleView already null the removal is skipped, as
        // happens when onDestroy follows animateDismiss. Clearing both references lets a later
        // addBubble build a new bubble.
        isRunning = false;
        hideCloseTarget();
        try {
            if (bubbleView != null && windowManager != null) windowManager.removeView(bubbleView);
        } catch (Throwable ignored) {}
        bubbleView = null;
        imageView = null;
    }

    private int closeTargetTop() {
        // Top y of the 64dp close target, 40dp above the bottom edge. Example at density 3.0 with
        // a 2400px-tall screen: 2400 - 192 - 120 = 2088.
        return screenHeight - dp(64) - dp(40);
    }

    // ---------- edge snap --------------------------------------------------------

    /** Glide to whichever side the bubble is nearest, clear of the nav bar. */
    private void snapToEdge() {
        if (params == null || bubbleView == null) return;
        // Example at density 3.0 on a 1080px-wide screen: half is 84; a bubble at x 400 has center
        // 484, below 540, so it goes to x -84 with half of it past the left edge; at x 700 the
        // center 784 sends it to 996, half past the right edge. y is clamped to 24dp from the top
        // and from the bottom.
        int half = bubbleSize / 2;
        int centerX = params.x + half;
        int targetX = centerX < screenWidth / 2 ? -half : screenWidth - half;
        int minY = dp(24);
        int maxY = screenHeight - bubbleSize - dp(24);
        int targetY = Math.max(minY, Math.min(params.y, maxY));
        animateTo(targetX, targetY);
    }

    /** Smoothly animate the overlay window between two on-screen positions. */
    private void animateTo(final int toX, final int toY) {
        // Starts from the current position, so an animation begun while the window is mid-move
        // picks up from where it is.
        final int fromX = params.x;
        final int fromY = params.y;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(220);
        anim.setInterpolator(new DecelerateInterpolator());
        // Each frame interpolates linearly between the endpoints by the decelerated fraction k,
        // from 0 to 1; the null check stops frames from moving a bubble that removeBubble has
        // cleared.
        anim.addUpdateListener(a -> {
            if (bubbleView == null || params == null) return;
            float k = (float) a.getAnimatedValue();
            params.x = Math.round(fromX + (toX - fromX) * k);
            params.y = Math.round(fromY + (toY - fromY) * k);
            try { windowManager.updateViewLayout(bubbleView, params); } catch (Throwable ignored) {}
        });
        // Stored so the next ACTION_DOWN can cancel it; otherwise the animation would keep
        // overwriting params while the finger drags.
        snapAnim = anim;
        anim.start();
    }

    /** Show the circular × drop zone at the bottom of the screen. */
    private void showCloseTarget() {
        // Only one drop zone exists at a time, and it needs the windowManager that addBubble sets.
        if (closeView != null || windowManager == null) return;
        int size = dp(64);
        FrameLayout wrap = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#CC1F2937"));
        bg.setStroke(dp(1), Color.parseColor("#4DFFFFFF"));
        wrap.setBackground(bg);
        wrap.setElevation(dp(6));

        ImageView x = new ImageView(this);
        x.setImageBitmap(closeIcon(dp(24)));
        int pad = dp(20);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ip.setMargins(pad, pad, pad, pad);
        wrap.addView(x, ip);

        // FLAG_NOT_TOUCHABLE makes the drop zone ignore touches, so it never takes the drag from
        // the bubble passing over it.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        closeParams = new WindowManager.LayoutParams(size, size, type, flags, PixelFormat.TRANSLUCENT);
        closeParams.gravity = Gravity.TOP | Gravity.START;
        // Centered horizontally at closeTargetTop(); inDismissZone and the magnet position in the
        // drag handler use the same geometry.
        closeParams.x = (screenWidth - size) / 2;
        closeParams.y = closeTargetTop();

        try {
            windowManager.addView(wrap, closeParams);
            // closeView is set only after addView succeeds, so a failed attach leaves nothing for
            // hideCloseTarget to remove.
            closeView = wrap;
            wrap.setAlpha(0f);
            wrap.setTranslationY(dp(32));
            // Fades in to 0.85 alpha, the same resting alpha the drag handler restores when the
            // bubble leaves the zone.
            wrap.animate().alpha(0.85f).translationY(0f).setDuration(180)
                .setInterpolator(new OvershootInterpolator(1.4f)).start();
        } catch (Throwable ignored) {
            closeView = null;
        }
    }

    private void hideCloseTarget() {
        // The field is cleared before the fade, so a following showCloseTarget builds a fresh view
        // and a second hide finds nothing; the old view is removed only when its fade ends, or at
        // once if starting the fade throws.
        final View target = closeView;
        closeView = null;
        if (target == null || windowManager == null) return;
        try {
            target.animate().alpha(0f).translationY(dp(32)).setDuration(140)
                .withEndAction(() -> {
                    try { windowManager.removeView(target); } catch (Throwable ignored) {}
                }).start();
        } catch (Throwable ignored) {
            try { windowManager.removeView(target); } catch (Throwable t) {}
        }
    }

    /** Bubble was dropped into the close zone — shrink it away and stop the service. */
    private void animateDismiss() {
        suppressedUntilResume = true;
        hideCloseTarget();
        if (bubbleView == null) {
            removeBubble();
            stopSelf();
            return;
        }
        // removeBubble and stopSelf run only after the 180 ms shrink so it can be seen; if
        // starting the animation throws they run immediately.
        try {
            bubbleView.animate().scaleX(0.2f).scaleY(0.2f).alpha(0f).setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> { removeBubble(); stopSelf(); }).start();
        } catch (Throwable ignored) {
            removeBubble();
            stopSelf();
        }
    }

    private static Bitmap closeIcon(int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // For sizePx 72 (24dp at density 3.0) the stroke is 8.64px and p is 17.28, so both
        // diagonals span 17.28 to 54.72 on each axis, forming the ×.
        paint.setStrokeWidth(Math.max(2f, sizePx * 0.12f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        float p = sizePx * 0.24f;
        canvas.drawLine(p, p, sizePx - p, sizePx - p, paint);
        canvas.drawLine(sizePx - p, p, p, sizePx - p, paint);
        return bitmap;
    }

    /** True when the bubble center is inside the bottom × dismiss zone. */
    private boolean inDismissZone() {
        if (params == null) return false;
        // Compares the squared distance from the bubble center to the close target's center (top
        // plus 32dp, half its 64dp size) with the squared radius, avoiding a square root; at
        // density 3.0 the radius is 216px, so the limit is 46656.
        int cx = params.x + bubbleSize / 2;
        int cy = params.y + bubbleSize / 2;
        int tx = screenWidth / 2;
        int ty = closeTargetTop() + dp(32);
        int dx = cx - tx;
        int dy = cy - ty;
        int radius = dp(72);
        return dx * dx + dy * dy <= radius * radius;
    }

    /** Bring the MiveVio task forward. */
    private void openApp() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses a
            // MainActivity already on top, which then receives onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable ignored) {}
    }

    /** Decode the avatar, or fall back to the app icon, shaped round. */
    private Bitmap loadImage() {
        Bitmap bmp = null;
        if (imageB64 != null) {
            try {
                String b64 = imageB64;
                // A data URL such as data:image/png;base64,... loses everything up to the first
                // comma; plain base64 is decoded as is, and a decode failure leaves bmp null.
                int comma = b64.indexOf(',');
                if (b64.startsWith("data:") && comma >= 0) b64 = b64.substring(comma + 1);
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                bmp = decodeSampledAvatar(bytes, dp(48));
            } catch (Throwable ignored) {}
        }
        // Fallback chain: decoded avatar, then the launcher icon drawn at 48dp, then a solid
        // square; whichever wins is cut to a 48dp circle.
        if (bmp == null) {
            bmp = drawableToBitmap(logoDrawable(), dp(48));
        }
        if (bmp == null) {
            bmp = Bitmap.createBitmap(dp(48), dp(48), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.parseColor("#0D9488"));
        }
        return circular(bmp, dp(48));
    }

    /** Downscale avatars by byte bounds so large photos cannot exhaust memory. */
    private Bitmap decodeSampledAvatar(byte[] bytes, int targetPx) {
        Bitmap decoded;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // First pass reads only the size. The loop doubles the sample until the longest side
            // fits within twice the target: for a 144px target a 4000px photo goes 1, 2, 4, 8, 16
            // and stops, since 4000 / 16 = 250 ≤ 288. Unreadable bytes leave the sizes at -1, so
            // the sample stays 1 and the second decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (longest / sample > targetPx * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (decoded == null) return null;
        } catch (Throwable ignored) {
            return null;
        }
        int rotation;
        try {
            // EXIF is read from the same bytes; only the three pure rotations are applied, and any
            // other orientation value or a read error returns the image as decoded.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270
                : 0;
            if (rotation == 0) return decoded;
        } catch (Throwable ignored) {
            return decoded;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // new bitmap was made; a failed rotation returns null, sending loadImage to the icon
            // fallback.
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (rotated != decoded) decoded.recycle();
            return rotated;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The app's own launcher icon. */
    private Drawable logoDrawable() {
        try {
            // Falls back to the launcher mipmap when the package manager lookup throws, and to
            // null when both fail, which loadImage handles.
            return getPackageManager().getApplicationIcon(getPackageName());
        } catch (Throwable t) {
            try {
                return getResources().getDrawable(R.mipmap.ic_launcher, getTheme());
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int sizePx) {
        if (drawable == null) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds force the drawable into a sizePx square whatever its intrinsic size.
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Bitmap circular(Bitmap src, int sizePx) {
        // The source is stretched to an exact square; the oval is painted first as an opaque mask,
        // then SRC_IN keeps the bitmap's pixels only where the mask is, leaving the corners
        // transparent.
        Bitmap scaled = Bitmap.createScaledBitmap(src, sizePx, sizePx, true);
        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(0, 0, sizePx, sizePx), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, new Rect(0, 0, sizePx, sizePx), new Rect(0, 0, sizePx, sizePx), paint);
        return output;
    }

    // ---------- touch: drag to move, tap to open, drop to dismiss -----------------

    private class DragTouchListener implements View.OnTouchListener {
        /**
         * Window position and raw screen touch point captured at ACTION_DOWN; moves apply offsets
         * from these, and raw coordinates are used because the view travels with its window, so
         * view-relative ones would shift under the finger.
         */
        private int initialX;
        private int initialY;
        private float touchX;
        private float touchY;
        private long downTime;
        private boolean moved;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (snapAnim != null) snapAnim.cancel();
                    initialX = params.x;
                    initialY = params.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    downTime = System.currentTimeMillis();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - touchX);
                    int dy = (int) (event.getRawY() - touchY);
                    // The 6dp threshold separates a tap from a drag; the drop zone appears once,
                    // on the first move past it, and moved stays true until the next ACTION_DOWN.
                    if (!moved && (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6))) {
                        moved = true;
                        showCloseTarget();
                    }
                    params.x = initialX + dx;
                    params.y = initialY + dy;
                    if (moved) {
                        // Position is recomputed from the finger on every move, so once the finger
                        // leaves the zone the bubble comes off the magnet on the next event.
                        boolean over = inDismissZone();
                        if (over) {
                            // Magnetize into the × and shrink.
                            params.x = (screenWidth - bubbleSize) / 2;
                            // Centers the bubble on the 64dp target: at density 3.0, (192 - 168) /
                            // 2 = 12px below its top.
                            params.y = closeTargetTop() + (dp(64) - bubbleSize) / 2;
                        }
                        if (bubbleView != null) {
                            bubbleView.setScaleX(over ? 0.8f : 1f);
                            bubbleView.setScaleY(over ? 0.8f : 1f);
                        }
                        if (closeView != null) {
                            closeView.setScaleX(over ? 1.25f : 1f);
                            closeView.setScaleY(over ? 1.25f : 1f);
                            closeView.setAlpha(over ? 1f : 0.85f);
                        }
                    }
                    try { windowManager.updateViewLayout(bubbleView, params); } catch (Throwable ignored) {}
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL is handled like a release. A drop inside the zone dismisses;
                    // otherwise scale and alpha are reset, a press without movement under 250 ms
                    // opens the app, a drag snaps to an edge, and a longer press without movement
                    // does nothing.
                    long elapsed = System.currentTimeMillis() - downTime;
                    if (moved && inDismissZone()) {
                        animateDismiss();
                        return true;
                    }
                    hideCloseTarget();
                    if (bubbleView != null) {
                        bubbleView.setScaleX(1f);
                        bubbleView.setScaleY(1f);
                        bubbleView.setAlpha(1f);
                    }
                    if (!moved && elapsed < 250) {
                        openApp();
                    } else if (moved) {
                        snapToEdge();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    // ---------- small helpers -----------------------------------------------------

    /** (Re)create the silent, non-intrusive bubble channel; drop the old channel. */
    static void ensureChannel(Context ctx) {
        // Channels exist only from O on. The old channel is deleted on every call, and an existing
        // current channel is left as is, since an app cannot change a channel's importance or
        // sound after creating it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        try { mgr.deleteNotificationChannel(OLD_CHANNEL_ID); } catch (Throwable ignored) {}
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Floating bubble",
            NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Keeps the MiveVio quick-access bubble on screen");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.enableLights(false);
        ch.setBypassDnd(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mgr.createNotificationChannel(ch);
    }

    private static Notification buildNotification(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is set because Android 12 and later reject a PendingIntent without a
        // mutability flag; FLAG_UPDATE_CURRENT refreshes the extras of a matching existing one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Low-profile settings that match the channel: minimum priority, hidden on the lock
        // screen, silent and ongoing; tapping it opens MainActivity as the bubble does.
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle("MiveVio bubble")
            .setContentText("Tap the bubble to reopen MiveVio")
            .setSmallIcon(R.drawable.ic_stat_icon)
            .setColor(0xFF0D9488)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setSilent(true).setShowWhen(false).setOngoing(true)
            .setContentIntent(pi)
            .build();
    }

    /** Ask the running service to remove the bubble and stop. */
    static void stop(Context ctx) {
        // Goes through onStartCommand: if the service is not running this starts it just to handle
        // ACTION_STOP, which removes nothing and stops again. Start failures are swallowed.
        Intent intent = new Intent(ctx, BubbleService.class);
        intent.setAction(ACTION_STOP);
        try { ctx.startService(intent); } catch (Throwable ignored) {}
    }

    private int dp(int value) {
        // Rounds to whole pixels: dp(56) is 147 at density 2.625 and 168 at 3.0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            value, getResources().getDisplayMetrics()));
    }

    @Override
    public void onDestroy() {
        // Removes both overlays when the service ends by any other path, such as stopSelf after a
        // failed attach.
        removeBubble();
        super.onDestroy();
    }
}
