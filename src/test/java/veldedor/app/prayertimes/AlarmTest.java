/*
 * Checks AlarmSet through the running app. Only times still ahead get an RTC_WAKEUP alarm, each
 * moved earlier by its time_adjust_* minutes. Pausing and resuming leaves the same set, and firing
 * the first alarm posts a notification with the prayer's name and its unadjusted time.
 */
package veldedor.app.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends AppTestBase {
    private final ShadowAlarmManager alarmManager =
            shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    /**
     * Returns the trigger times of every scheduled alarm in ascending order, after asserting each
     * alarm's type. Sorting makes the comparison independent of the order in which the shadow
     * lists them.
     */
    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            times.add(alarm.triggerAtTime);
        }
        Collections.sort(times);
        return times;
    }

    @Test
    public void armsOneAlarmForEachTimeStillAheadLessItsAdjustment() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("time_adjust_fajr", 10).putInt("time_adjust_dhuhr", 30)
                .putInt("time_adjust_isha", 5).commit();
        // An hour before imsak all six prayers are still ahead, subuh included, since its alarm
        // lands 10 minutes early, exactly at imsak. Imsak itself gets no alarm.
        startBefore(0, 60);
        assertEquals(6, alarmTimes().size());
        // An hour before zohor, subuh and syuruk have passed, so four alarms remain: zohor 30
        // minutes early, isyak 5 minutes early. rows is indexed like ROWS, so rows[3] is zohor.
        long[] rows = rowTimes(startBefore(3, 60));

        List<Long> expected = Arrays.asList(rows[3] - 30 * 60000L, rows[4], rows[5], rows[6] - 5 * 60000L);
        assertEquals(expected, alarmTimes());
        // Going through pause and resume must leave the same four alarms, with no duplicates.
        controller.pause().resume();
        assertEquals(expected, alarmTimes());

        // The first alarm goes off: its receiver names the prayer and its time.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ZOHOR", notification.extras.getString(Notification.EXTRA_TITLE));
        // The row shows the time with its adjustment suffix, while the notification shows the bare
        // time, so the suffix is appended before comparing.
        assertEquals(text(ROWS[3]), notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -30 min");
    }
}
