package veldedor.app.prayertimes.calculation;

import android.content.Context;
import android.content.SharedPreferences;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Date;

import veldedor.app.prayertimes.model.Times;

/**
 * Computes a day's prayer times at the location stored in the "SolatWorldWide" prefs, with the
 * fajr 20° and isha 18° angles used in Malaysia (adhan's SINGAPORE method) and Shafi'i asr.
 */
public class Calculator {
    private static final long IMSAK_BEFORE_SUBUH = 10 * 60 * 1000L;

    private SharedPreferences prefs;

    public Calculator(Context context) {
        prefs = context.getSharedPreferences("SolatWorldWide", Context.MODE_PRIVATE);
    }

    /**
     * Takes a date in yyyy-MM-dd form. A time that cannot be computed there, as in the polar
     * night, is 0.
     */
    public Times getTimes(String date) {
        String[] parts = date.split("-");
        Coordinates coordinates = new Coordinates(prefs.getFloat("latitude", 0.0f),
                prefs.getFloat("longitude", 0.0f));
        DateComponents day = new DateComponents(Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        PrayerTimes times = new PrayerTimes(coordinates, day,
                CalculationMethod.SINGAPORE.getParameters());

        long subuh = millis(times.fajr);
        return new Times(subuh == 0 ? 0 : subuh - IMSAK_BEFORE_SUBUH, subuh,
                millis(times.sunrise), millis(times.dhuhr), millis(times.asr),
                millis(times.maghrib), millis(times.isha));
    }

    /** The package's times are whole minutes but carry the clock's current milliseconds; those are dropped. */
    private static long millis(Date time) {
        return time == null ? 0 : time.getTime() / 1000 * 1000;
    }
}
