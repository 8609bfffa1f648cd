/*
 * Covers the location path. A fix handed to the running app is stored, reverse-geocoded through
 * GeocodeStub and shown. A fix far from every stub place keeps the stored place names. A
 * BestLocationProvider source that never gets a fix reports its timeout exactly at the deadline.
 * The stub is reached as an HTTP proxy on the loopback address, set before each test and cleared
 * after.
 */
package veldedor.app.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.GeocodeStub;
import veldedor.app.prayertimes.calculation.BestLocationListener;
import veldedor.app.prayertimes.calculation.BestLocationProvider;

public class LocationTest extends AppTestBase {
    private HttpServer geocoder;

    @Before
    public void startGeocoder() throws Exception {
        geocoder = GeocodeStub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + geocoder.getAddress().getPort());
    }

    @After
    public void stopGeocoder() {
        // Cleared so that later tests in the same JVM do not send requests through a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        geocoder.stop(0);
    }

    @Test
    public void aFixIsStoredGeocodedAndShown() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        start();
        assertEquals("CITY STATE COUNTRY", text(R.id.tf_current_location));
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Stopping the activity must unregister every location listener. Restart and resume must
        // register them again, or the fix handed in below would reach nobody.
        controller.pause().stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.restart().resume();

        handFix(3.139, 101.6869);

        SharedPreferences prefs = placePrefs();
        assertEquals("3.139 101.6869 Kuala Lumpur Wilayah Persekutuan Malaysia", prefs.getFloat("latitude", 0)
                + " " + prefs.getFloat("longitude", 0) + " " + prefs.getString("city", null) + " "
                + prefs.getString("state", null) + " " + prefs.getString("country", null));
        // Once a fix has been stored, the app no longer listens for location.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals("KUALA LUMPUR WILAYAH PERSEKUTUAN MALAYSIA", text(R.id.tf_current_location));
    }

    @Test
    public void aFixFarFromEveryPlaceKeepsTheStoredPlace() {
        // These names must survive: at (0, −30) no table place is within 50 km, so the stub
        // answers ZERO_RESULTS.
        placePrefs().edit().putString("city", "Kuching").putString("state", "Sarawak")
                .putString("country", "Malaysia").commit();
        start();

        handFix(0, -30);

        // The fix's coordinates are still stored even though geocoding found no place.
        assertEquals(-30f, placePrefs().getFloat("longitude", 0), 1e-5f);
        assertEquals("Kuching", placePrefs().getString("city", null));
        assertEquals("KUCHING SARAWAK MALAYSIA", text(R.id.tf_current_location));
    }

    @Test
    public void aSourceWithoutAFixTimesOut() {
        List<String> calls = new ArrayList<String>();
        BestLocationListener listener = (BestLocationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BestLocationListener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)));
        // GPS only, with a 10 s timeout, 1 s and 2 m between updates, and maxLastKnownAge 0, so no
        // last known fix is handed on at start.
        BestLocationProvider provider = new BestLocationProvider(app(), true, false, 10000L, 1000, 2, 0);
        provider.startLocationUpdatesWithListener(listener);

        // At 9999 ms nothing has fired. One more millisecond reaches the timeout, and because no
        // fix was ever delivered, the GPS timeout is the only call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(Arrays.asList(), calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("onLocationUpdateTimeoutExceeded[GPS]"), calls);
    }
}
