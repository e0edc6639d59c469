package com.mivevio.ifesolutions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarms registered with AlarmManager do not survive a reboot; this registers the persisted ones again. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmScheduler.reschedulePersisted(context);
        }
    }
}
