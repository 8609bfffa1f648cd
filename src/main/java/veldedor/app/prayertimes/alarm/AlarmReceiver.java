/*
 * Turns each alarm broadcast that AlarmSet arms into a status-bar notification whose title is the
 * prayer's display name and whose text is the prayer's own time as HH:mm.
 */
package veldedor.app.prayertimes.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

/**
 * Receives AlarmSet's alarms and posts a notification naming the prayer and its time.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * These keys are shared with AlarmSet, which puts the prayer's unadjusted epoch-millisecond
     * time here, not the earlier moment at which the alarm fires.
     */
    static final String EXTRA_NAME = "name";
    static final String EXTRA_TIME = "time";

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(EXTRA_NAME);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(name)
                .setContentText(DateFormat.format("HH:mm", intent.getLongExtra(EXTRA_TIME, 0)))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is derived from the name, so a later alarm for the same prayer replaces that
        // prayer's notification, while different prayers each keep their own.
        manager.notify(name.hashCode(), notification);
    }
}
