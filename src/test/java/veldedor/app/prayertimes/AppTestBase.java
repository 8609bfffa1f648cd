/*
 * Shared Robolectric setup for the app tests. start and startAt launch MainActivity after the
 * place prefs are written. startBefore picks a zone and longitude so that the real clock falls a
 * chosen number of minutes before one row's time. handFix feeds a GPS fix and drains the main
 * looper. ROWS, LABELS and rowTimes share one order, so a single index addresses a row, its label
 * and its time.
 */
package veldedor.app.prayertimes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import veldedor.app.prayertimes.calculation.Calculator;
import veldedor.app.prayertimes.model.Times;

/** Starts MainActivity as the phone does and reads its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int[] ROWS = {R.id.tf_imsak, R.id.tf_subuh, R.id.tf_syuruk, R.id.tf_zohor,
            R.id.tf_asar, R.id.tf_maghrib, R.id.tf_isyak};
    static final int[] LABELS = {R.id.tf_imsak_label, R.id.tf_subuh_label, R.id.tf_syuruk_label,
            R.id.tf_zohor_label, R.id.tf_asar_label, R.id.tf_maghrib_label, R.id.tf_isyak_label};

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences placePrefs() {
        return app().getSharedPreferences("SolatWorldWide", Context.MODE_PRIVATE);
    }

    protected void start() {
        // setup() runs create, start, postCreate, resume and visible, so the screen is already
        // rendered when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected void startAt(float latitude, float longitude) {
        placePrefs().edit().putFloat("latitude", latitude).putFloat("longitude", longitude).commit();
        start();
    }

    /**
     * Starts at latitude 3 in a zone that keeps the sun's time there, `minutes` before row `row`'s
     * time (after it when negative), and returns that day's times.
     */
    protected Times startBefore(int row, int minutes) {
        // local is the wall-clock time of day, in milliseconds after midnight, that the chosen
        // zone should show now; it starts at noon.
        long hour = 3600000L, local = 12 * hour;
        Times times = null;
        for (int pass = 0; pass < 3; pass++) {
            // The offset makes now read as local, folded into −12 h to +12 h and cut to whole
            // minutes. Example: at 03:00 UTC with local at noon, (12 − 3 + 12) mod 24 − 12 gives 9
            // h.
            long offset = (Math.floorMod(local - System.currentTimeMillis() + 12 * hour, 24 * hour) - 12 * hour) / 60000 * 60000;
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "Sun"));
            // Setting the longitude to 15° per hour of offset keeps the zone's clock near the
            // sun's time there; a 9 h offset gives 135°.
            placePrefs().edit().putFloat("latitude", 3).putFloat("longitude", offset * 15f / hour).commit();
            times = new Calculator(app()).getTimes(DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString());
            // Moves the target by the gap between the row's time and now-minus-minutes. The
            // repeated passes let the date and the computed times settle after the zone moves.
            local += rowTimes(times)[row] - System.currentTimeMillis() - minutes * 60000L;
        }
        // The app starts only after the last pass, so it reads the final zone and place.
        start();
        return times;
    }

    static long[] rowTimes(Times times) {
        return new long[] {times.getImsak(), times.getSubuh(), times.getSyuruk(), times.getZohor(),
                times.getAsar(), times.getMaghrib(), times.getIsyak()};
    }

    /** Hands the app a GPS fix and runs the geocoding task that it starts to its end. */
    protected void handFix(double latitude, double longitude) {
        // Runs AsyncTasks on the calling thread, so the geocoding work completes inside the idle()
        // below instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Delivers the queued location callback, and with it the task that callback starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TextView view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return view(id).getText().toString();
    }
}
