package veldedor.app.prayertimes.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import veldedor.app.prayertimes.R;
import veldedor.app.prayertimes.model.Times;

/**
 * Arms one alarm for each of the day's prayers still ahead, as many minutes early as the prayer's
 * time_adjust_* setting says. Each prayer has its own PendingIntent, so arming again replaces it
 * and a time already past cancels it.
 */
public class AlarmSet {
    private static final String[] ADJUST_KEYS = {"time_adjust_fajr", "time_adjust_sunrise",
            "time_adjust_dhuhr", "time_adjust_asr", "time_adjust_maghrib", "time_adjust_isha"};
    private static final int[] NAMES = {R.string.time_fajr, R.string.time_sunrise,
            R.string.time_dhuhr, R.string.time_asr, R.string.time_maghrib, R.string.time_isha};

    private Context context;

    public AlarmSet(Context context) {
        this.context = context;
    }

    public void initAlarm(Times times) {
        long[] prayerTimes = {times.getSubuh(), times.getSyuruk(), times.getZohor(),
                times.getAsar(), times.getMaghrib(), times.getIsyak()};
        SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < prayerTimes.length; i++) {
            long alarmTime = prayerTimes[i] - settingPrefs.getInt(ADJUST_KEYS[i], 0) * 60 * 1000L;
            Intent intent = new Intent(context, AlarmReceiver.class)
                    .putExtra(AlarmReceiver.EXTRA_NAME, context.getString(NAMES[i]))
                    .putExtra(AlarmReceiver.EXTRA_TIME, prayerTimes[i]);
            PendingIntent operation = PendingIntent.getBroadcast(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmTime > System.currentTimeMillis()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, operation);
            } else {
                // An alarm armed by an earlier render, for another place or day, is not left behind.
                alarmManager.cancel(operation);
            }
        }
    }
}
