package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sends a command to VerveSupportService after a delay, then again at that interval until it is
 * cancelled; scheduling the same action and request code again replaces it. The alarm wakes the
 * device when the configuration says so for that action ("Configuration.Wake").
 */
public class AlarmScheduler {
    /** The alarm's intent: the action to the service, signed by this class. */
    public static PendingIntent pendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, VerveSupportService.class).setAction(action)
                .putExtra("sign", AlarmScheduler.class.getCanonicalName());
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent schedule(Context context, PendingIntent previous, long delayMs, String action, int requestCode) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (previous != null) {
            alarms.cancel(previous);
        }
        PendingIntent alarm = pendingIntent(context, action, requestCode);
        boolean wake = context.getSharedPreferences("Configuration.Wake", Context.MODE_PRIVATE).getBoolean(action, false);
        alarms.setRepeating(wake ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, System.currentTimeMillis() + delayMs, delayMs, alarm);
        return alarm;
    }
}
