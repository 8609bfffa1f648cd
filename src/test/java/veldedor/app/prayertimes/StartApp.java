/*
 * Asserts nothing, so it passes whenever starting and rendering do not throw; its output is meant
 * to be read. The zone comes from user.timezone when that is set and non-empty.
 */
package veldedor.app.prayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start command (README), outside the default test run: the host's part only. Starts
 * MainActivity, hands it a GPS fix when -Dlat and -Dlng are given, and prints the screen and alarms.
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() {
        // An empty user.timezone is skipped, so the JVM's default zone stays in place.
        String zone = System.getProperty("user.timezone");
        if (zone != null && !zone.isEmpty()) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
        }
        start();
        if (System.getProperty("lat") != null && System.getProperty("lng") != null) {
            handFix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lng")));
        }

        System.out.println("date:  " + text(R.id.tf_today_date));
        System.out.println("place: " + text(R.id.tf_current_location));
        System.out.println("next:  " + text(R.id.tf_next_prayer_name) + " " + text(R.id.tf_next_prayer_time));
        for (int i = 0; i < ROWS.length; i++) {
            // The mask drops the alpha byte, so white prints as #FFFFFF and the next-prayer green
            // as #55751E.
            System.out.printf("  %-8s %-15s #%06X%n", text(LABELS[i]), text(ROWS[i]),
                    view(ROWS[i]).getCurrentTextColor() & 0xFFFFFF);
        }
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm is printed at its adjusted trigger time, next to the prayer name that
            // AlarmSet put in the intent.
            System.out.println("alarm: " + DateFormat.format("yyyy-MM-dd HH:mm", alarm.triggerAtTime)
                    + " " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"));
        }
    }
}
