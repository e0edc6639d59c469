/*
 * Shows a full-screen alarm over the lock screen. Alarm details are read from intent extras, with
 * AlarmService static fields and fixed defaults as fallbacks. onCreate fills in the time, date,
 * title and body and wires the snooze-length buttons, the snooze button and a slide-to-dismiss
 * thumb. It then calls Ringer.start and starts AlarmService with the same details. Snooze,
 * slide-to-dismiss and back all end in finishWith, which reschedules on snooze, stops ringer and
 * service, queues the action, refreshes widgets for non-post dismisses, may open the post screen,
 * and finishes.
 */
package com.mivevio.ifesolutions;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

/**
 * Over-lock-screen full-screen alarm activity.
 *
 * Shows: time, date, todo title + body.
 * Snooze: re-schedules the alarm N minutes from now and stops ringing.
 * Dismiss: stops ringing, finishes activity.
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Alarm details are resolved once in onCreate; finishWith reuses them after the intent is no
     * longer consulted.
     */
    private int    aId;
    private String aTitle;
    private String aBody;
    private String aRef;
    /**
     * Snooze length in minutes, changed by the minus/plus buttons and used for both rescheduling
     * and the queued action.
     */
    private int    snoozeMinutes = 10;
    private Button snoozeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        aId    = intent != null ? intent.getIntExtra("alarm_id", AlarmService.currentId) : AlarmService.currentId;
        // hasExtra decides the fallback here, so an extra that is present with a null value stays
        // null and gets the fixed default below rather than AlarmService's field.
        aTitle = (intent != null && intent.hasExtra("alarm_title")) ? intent.getStringExtra("alarm_title") : AlarmService.currentTitle;
        aBody  = (intent != null && intent.hasExtra("alarm_body"))  ? intent.getStringExtra("alarm_body")  : AlarmService.currentBody;
        aRef   = (intent != null && intent.hasExtra("alarm_ref_id")) ? intent.getStringExtra("alarm_ref_id") : AlarmService.currentRef;
        int snoozeMin = intent != null ? intent.getIntExtra("alarm_snooze_min", AlarmService.currentSnoozeMin) : AlarmService.currentSnoozeMin;

        if (aTitle == null) aTitle = "Reminder";
        if (aBody  == null) aBody  = "";
        if (aRef   == null) aRef   = "";

        // Make it show over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use these activity methods; older releases use window flags, which
            // additionally keep the screen on.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // With a null callback this asks the system to drop a non-secure keyguard or show the
            // unlock prompt for a secure one.
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        setContentView(R.layout.activity_alarm);

        TextView timeView  = findViewById(R.id.alarm_time);
        TextView dateView  = findViewById(R.id.alarm_date);
        TextView titleView = findViewById(R.id.alarm_title);
        TextView bodyView  = findViewById(R.id.alarm_body);
        snoozeBtn          = findViewById(R.id.alarm_snooze);
        Button minusBtn    = findViewById(R.id.alarm_snooze_minus);
        Button plusBtn     = findViewById(R.id.alarm_snooze_plus);

        Date now = new Date();
        try { timeView.setText(DateFormat.getTimeFormat(this).format(now)); } catch (Throwable t) {}
        try { dateView.setText(DateFormat.format("EEE, MMM d", now)); } catch (Throwable t) {}
        titleView.setText(aTitle);
        if (aBody.isEmpty()) {
            bodyView.setVisibility(android.view.View.GONE);
        } else {
            bodyView.setText(aBody);
        }

        snoozeMinutes = (snoozeMin > 0) ? snoozeMin : 10;
        updateSnoozeLabel();

        // Snooze length adjuster (tap – / +).
        minusBtn.setOnClickListener(v -> {
            // Steps of 5, clamped to 1..60: from 10, minus gives 5 and then 1; from 1, plus gives
            // 6, so values can leave multiples of 5.
            snoozeMinutes = Math.max(1, snoozeMinutes - 5);
            updateSnoozeLabel();
        });
        plusBtn.setOnClickListener(v -> {
            snoozeMinutes = Math.min(60, snoozeMinutes + 5);
            updateSnoozeLabel();
        });

        // Snooze — tap to re-schedule.
        snoozeBtn.setOnClickListener(v -> finishWith("snooze"));

        // Dismiss — slide the thumb fully right to stop the alarm.
        setupSlideToDismiss();

        // Ringer.start runs before the service start, which is wrapped so that a failure there
        // does not abort onCreate.
        Ringer.start(this);

        try {
            Intent svc = new Intent(this, AlarmService.class);
            svc.setAction("com.mivevio.ifesolutions.ALARM_START");
            svc.putExtra("alarm_id", aId);
            svc.putExtra("alarm_title", aTitle);
            svc.putExtra("alarm_body", aBody);
            svc.putExtra("alarm_ref_id", aRef);
            svc.putExtra("alarm_snooze_min", snoozeMinutes);
            // On API 26 and later startForegroundService is used, which obliges the service to
            // call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Throwable t) {}
    }

    private void updateSnoozeLabel() {
        if (snoozeBtn != null) {
            snoozeBtn.setText("Snooze " + snoozeMinutes + (snoozeMinutes == 1 ? " min" : " mins"));
        }
    }

    /** Slide-to-dismiss: drag the thumb all the way right to stop the alarm. */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSlideToDismiss() {
        final android.widget.FrameLayout track = findViewById(R.id.dismiss_track);
        final android.widget.FrameLayout thumb = findViewById(R.id.dismiss_thumb);
        final TextView hint = findViewById(R.id.dismiss_hint);
        // If either view is absent, no slide gesture is installed and there is no dismiss control
        // on this screen.
        if (track == null || thumb == null) return;

        thumb.setOnTouchListener(new android.view.View.OnTouchListener() {
            float downX;
            float startTx;
            float maxTravel;

            @Override
            public boolean onTouch(android.view.View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        startTx = thumb.getTranslationX();
                        // Travel is the track width minus the thumb width minus a 12dp inset; for
                        // example, a 300px track and a 60px thumb at density 2 give 216px.
                        maxTravel = track.getWidth() - thumb.getWidth() - dp(12);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX;
                        // Clamped to 0..maxTravel; if maxTravel is negative, min yields that
                        // negative value and max then pins the thumb at 0.
                        float next = Math.max(0, Math.min(maxTravel, startTx + dx));
                        thumb.setTranslationX(next);
                        if (hint != null && maxTravel > 0) {
                            // Fade the prompt as the thumb moves right.
                            hint.setAlpha(1f - (next / maxTravel));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Commit if dragged ~80% of the way; otherwise spring back.
                        if (maxTravel > 0 && thumb.getTranslationX() >= maxTravel * 0.8f) {
                            thumb.animate().translationX(maxTravel).setDuration(90).start();
                            // finishWith runs right away rather than after the 90 ms animation, so
                            // the activity can finish mid-animation.
                            finishWith("dismiss");
                        } else {
                            thumb.animate().translationX(0)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(180).start();
                            if (hint != null) hint.animate().alpha(1f).setDuration(180).start();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void finishWith(String action) {
        // A ref prefixed with "post:" marks a post reminder; the text after the prefix is the id
        // handed to MainActivity.
        boolean isPost = aRef != null && aRef.startsWith("post:");

        if ("snooze".equals(action)) {
            try {
                long fireAt = System.currentTimeMillis() + snoozeMinutes * 60_000L;
                // Scheduling failures are swallowed, so ringing still stops and the action is
                // still queued.
                AlarmScheduler.schedule(this, aId, fireAt, aTitle, aBody, aRef, snoozeMinutes);
            } catch (Throwable t) {}
        }

        Ringer.stop();
        AlarmService.stop(this);

        // Queue the action durably so it syncs when the app next runs.
        AlarmActionStore.queue(this, action, aRef, snoozeMinutes);
        // Optimistic widget refresh (non-post todos).
        if ("dismiss".equals(action) && !isPost && aRef != null && !aRef.isEmpty()) {
            // Same local completion as the receiver's dismiss path; empty refs, which onCreate
            // substitutes for null, are skipped.
            WidgetStore.markCompletedInCache(this, aRef);
            TaskWidgetProvider.refreshAll(this);
        }

        // A dismissed post reminder opens the post screen, unless the device is still locked.
        if (isPost && "dismiss".equals(action)) {
            boolean locked = false;
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // If the keyguard state can't be read, locked stays false and the post screen is
                // opened.
                locked = km != null && km.isKeyguardLocked();
            } catch (Throwable t) {}
            if (!locked) {
                try {
                    Intent main = new Intent(this, MainActivity.class);
                    // SINGLE_TOP lets a MainActivity already on top take these extras through
                    // onNewIntent instead of stacking a new instance.
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    main.putExtra("mivevio_launch_action", "open-post");
                    main.putExtra("mivevio_launch_task_id", aRef.substring("post:".length()));
                    startActivity(main);
                } catch (Throwable t) {}
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never dismisses; it snoozes with the current snooze length.
        finishWith("snooze");
    }
}
