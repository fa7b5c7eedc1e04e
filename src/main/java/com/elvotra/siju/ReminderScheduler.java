/*
 * Registers an hourly inexact repeating alarm that starts SijuMailService, and removes it again.
 * The alarm is identified by its PendingIntent, which matches on the request code and the intent.
 * Schedule and cancel must therefore be given the same pair to refer to the same alarm. The
 * package-private overloads let other services schedule alarms of their own under other request
 * codes.
 */
package com.elvotra.siju;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Periodic wake-up of the mail service for business accounts, so that their mail keeps being
 * received while the app is not in use.
 */
public class ReminderScheduler {

    /**
     * Together with the intent, this code identifies the PendingIntent, and so the alarm.
     */
    private static final int REQUEST_CODE = 7101;
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR;

    /** Replaces any earlier schedule; the first run is one interval from now. */
    public static void schedule(Context context) {
        schedule(context, new Intent(context, SijuMailService.class), REQUEST_CODE, INTERVAL);
    }

    public static void cancel(Context context) {
        cancel(context, new Intent(context, SijuMailService.class), REQUEST_CODE);
    }

    /** Starts the service with this intent every interval (also used by NetworkService). */
    static void schedule(Context context, Intent intent, int requestCode, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent. Setting an alarm with an equal
        // PendingIntent replaces the earlier alarm, which is why calling schedule again never adds
        // a second alarm.
        PendingIntent operation = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // Inexact repeating lets the system batch wake-ups, so runs can drift from exact one-hour
        // steps.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, operation);
    }

    static void cancel(Context context, Intent intent, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With FLAG_NO_CREATE, null comes back when nothing was scheduled, so cancelling without
        // an earlier schedule does nothing.
        PendingIntent operation = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            if (alarmManager != null) {
                alarmManager.cancel(operation);
            }
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
            // finds nothing.
            operation.cancel();
        }
    }
}
