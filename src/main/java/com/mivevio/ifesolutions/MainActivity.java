package com.mivevio.ifesolutions;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register every plugin before super.onCreate() so bridge init picks them up.
        registerPlugin(AlarmPlugin.class);
        registerPlugin(BubblePlugin.class);
        registerPlugin(SpeechPlugin.class);
        registerPlugin(TtsPlugin.class);
        registerPlugin(LocalAiPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(TaskWidgetPlugin.class);
        registerPlugin(BillingGatePlugin.class);
        registerPlugin(AppPermissionsPlugin.class);
        registerPlugin(MediaPickerPlugin.class);
        registerPlugin(PostingTaskPlugin.class);
        registerPlugin(StatusSaverPlugin.class);
        super.onCreate(savedInstanceState);
        captureWidgetAction(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent, not the launch one.
        setIntent(intent);
        captureWidgetAction(intent);
    }

    /** Pulls a widget tap's action out of the launch intent onto the TaskWidget
     * plugin's static pending slot. The extras are then removed so a re-delivered
     * intent can't replay a stale action. */
    private void captureWidgetAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("mivevio_launch_action");
        if (action == null || action.isEmpty()) return;
        // Allow-list the action — an unexpected extra shouldn't poison the slot.
        if ("new-task".equals(action) || "pulse-voice".equals(action)
                || "open-task".equals(action) || "open-post".equals(action)) {
            TaskWidgetPlugin.pendingLaunchAction = action;
            // The task id may be null and is stored as is, alongside the action.
            TaskWidgetPlugin.pendingLaunchTaskId = intent.getStringExtra("mivevio_launch_task_id");
        }
        // Removed whether or not the action passed the allow-list, so a rejected value is consumed
        // too and can't come back on a re-delivered intent.
        intent.removeExtra("mivevio_launch_action");
        intent.removeExtra("mivevio_launch_task_id");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is back in the app — lift the suppression set when the bubble was dismissed.
        BubbleService.suppressedUntilResume = false;
    }
}
