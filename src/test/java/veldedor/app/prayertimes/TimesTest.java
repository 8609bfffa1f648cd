/*
 * Checks what the time screen shows. The date uses Malay month names. The seven rows rise in
 * order, with imsak ten minutes before subuh. The next time's row and label turn green while every
 * other row stays white. Where the times cannot be computed, the screen shows "--:--" and no alarm
 * is set. Each positive adjustment appears as a " -N min" suffix.
 */
package veldedor.app.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TimesTest extends AppTestBase {
    private static final String[] MONTHS = {"JANUARI", "FEBRUARI", "MAC", "APRIL", "MEI", "JUN",
            "JULAI", "OGOS", "SEPTEMBER", "OKTOBER", "NOVEMBER", "DISEMBER"};
    /**
     * Indexed like ROWS; row 0, imsak, is announced under the name SUBUH.
     */
    private static final String[] NEXT_NAMES = {"SUBUH", "SUBUH", "SYURUK", "ZOHOR", "ASAR", "MAGHRIB", "ISYAK"};
    private static final int GREEN = Color.parseColor("#55751E");

    @Test
    public void showsTodaysTimesInKualaLumpur() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        startAt(3.139f, 101.6869f);

        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DATE) + " " + MONTHS[now.get(Calendar.MONTH)] + " "
                + now.get(Calendar.YEAR), text(R.id.tf_today_date));
        int[] minutes = new int[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            minutes[i] = minutes(text(ROWS[i]));
            // Strictly rising minutes also rule out any row wrapping past midnight.
            assertTrue(i == 0 || minutes[i] > minutes[i - 1]);
        }
        assertEquals(minutes[1] - 10, minutes[0]);
        // The loose bounds around subuh and isyak catch a wrong place, zone or angle, not small
        // drifts.
        assertTrue(text(ROWS[1]), minutes[1] >= minutes("05:35") && minutes[1] <= minutes("06:10"));
        assertTrue(text(ROWS[6]), minutes[6] >= minutes("20:05") && minutes[6] <= minutes("20:45"));
        assertEquals("CITY STATE COUNTRY", text(R.id.tf_current_location));
    }

    @Test
    public void highlightsTheFirstRowNotYetPassed() {
        for (int row = 0; row < ROWS.length; row++) {
            startBefore(row, 5);
            assertNext(row);
        }
        // Half an hour after isyak, the last row stays the next one; nothing rolls over to the
        // next day's subuh.
        startBefore(6, -30);
        assertNext(6);
    }

    @Test
    public void leavesTheLayoutAsItIsWhereTheTimesCannotBeComputed() {
        // This is so near the pole that some times cannot be computed. The screen then keeps every
        // row, the next time and the place exactly as laid out.
        startAt(89.9f, 15f);

        for (int row : ROWS) {
            assertEquals("--:--", text(row));
        }
        assertEquals("--:--", text(R.id.tf_next_prayer_time));
        assertEquals("", text(R.id.tf_current_location));
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }

    @Test
    public void showsEachPositiveAdjustmentBesideItsRows() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("time_adjust_fajr", 10).putInt("time_adjust_sunrise", 0)
                .putInt("time_adjust_dhuhr", 3).putInt("time_adjust_asr", -4)
                .putInt("time_adjust_maghrib", 5).putInt("time_adjust_isha", 6).commit();
        startAt(3.139f, 101.6869f);

        // Subuh takes fajr's adjustment, and imsak shows it too; zero and negative values show no
        // suffix. Example: time_adjust_fajr 10 puts " -10 min" on both imsak and subuh, while asr
        // at −4 gets none.
        String[] suffixes = {" -10 min", " -10 min", "", " -3 min", "", " -5 min", " -6 min"};
        for (int i = 0; i < ROWS.length; i++) {
            assertTrue(text(ROWS[i]), text(ROWS[i]).matches("\\d\\d:\\d\\d" + suffixes[i]));
        }
    }

    /**
     * The next row's name and time are copied to the header, and only that row's label and value
     * turn green.
     */
    private void assertNext(int row) {
        assertEquals(NEXT_NAMES[row], text(R.id.tf_next_prayer_name));
        assertEquals(text(ROWS[row]), text(R.id.tf_next_prayer_time));
        for (int i = 0; i < ROWS.length; i++) {
            int color = i == row ? GREEN : Color.WHITE;
            assertEquals(color, view(LABELS[i]).getCurrentTextColor());
            assertEquals(color, view(ROWS[i]).getCurrentTextColor());
        }
    }

    /**
     * Returns the minutes after midnight of an HH:mm string; "05:35" gives 335.
     */
    private static int minutes(String time) {
        assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }
}
