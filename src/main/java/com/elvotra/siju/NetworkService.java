/*
 * Schedules and cancels a repeating ReminderScheduler alarm that sends SijuMailService the
 * reset-idle action every fifteen minutes; both methods build the same intent and request code, so
 * stopSchedule addresses the alarm that syncSchedule set.
 */
package com.elvotra.siju;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

/**
 * Periodic resynchronisation of the mail connection while internet use is on (business accounts):
 * every interval the mail service is asked to reset its IDLE connection.
 */
public class NetworkService {

    private static final int REQUEST_CODE = 7102;
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static Intent resetIdle(Context context) {
        return new Intent(context, SijuMailService.class).setAction("com.elvotra.siju.actions.action_reset_idle");
    }

    public static void syncSchedule(Context context) {
        ReminderScheduler.schedule(context, resetIdle(context), REQUEST_CODE, INTERVAL);
    }

    public static void stopSchedule(Context context) {
        ReminderScheduler.cancel(context, resetIdle(context), REQUEST_CODE);
    }
}
