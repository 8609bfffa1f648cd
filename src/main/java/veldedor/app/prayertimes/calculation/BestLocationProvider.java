/*
 * Wraps LocationManager. For each enabled source, one Source object both receives that source's
 * fixes and serves as its timeout task on a main-looper Handler. A source's first fix removes its
 * pending timeout, so onLocationUpdateTimeoutExceeded fires only when no fix arrived within
 * timeout milliseconds. stopLocationUpdates unregisters every Source and drops every pending
 * timeout.
 */
package veldedor.app.prayertimes.calculation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the phone's GPS and network location sources for updates and hands each fix, each source's
 * timeout and each status change on to one BestLocationListener.
 */
public class BestLocationProvider {

    public enum LocationType { GPS, NETWORK }

    /**
     * Timeouts are posted here and location callbacks are delivered on the same main looper, so a
     * fix and a timeout never run at the same time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds every Source registered since the last stop, so that stop can unregister each one.
     */
    private List<Source> sources = new ArrayList<Source>();
    private LocationManager locationManager;
    private boolean useGps, useNetwork;
    private long timeout, minTime, maxLastKnownAge;
    private float minDistance;
    private BestLocationListener listener;

    /**
     * timeout and minTime are in milliseconds, minDistance in metres; a last known location no
     * older than maxLastKnownAge milliseconds is handed on at start (0: none is).
     */
    public BestLocationProvider(Context context, boolean useGps, boolean useNetwork, long timeout,
                                long minTime, float minDistance, long maxLastKnownAge) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.useGps = useGps;
        this.useNetwork = useNetwork;
        this.timeout = timeout;
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.maxLastKnownAge = maxLastKnownAge;
    }

    /**
     * Calling this again without a stop adds further Sources. The old ones stay registered, and
     * they forward to the new listener because every Source reads this field.
     */
    public void startLocationUpdatesWithListener(BestLocationListener listener) {
        this.listener = listener;
        if (useGps) {
            start(LocationManager.GPS_PROVIDER, LocationType.GPS);
        }
        if (useNetwork) {
            start(LocationManager.NETWORK_PROVIDER, LocationType.NETWORK);
        }
    }

    public void stopLocationUpdates() {
        for (Source source : sources) {
            locationManager.removeUpdates(source);
        }
        sources.clear();
        // Passing null removes every pending timeout this handler holds, for all Sources at once.
        handler.removeCallbacksAndMessages(null);
    }

    private void start(String provider, LocationType type) {
        Source source = new Source(type);
        sources.add(source);
        locationManager.requestLocationUpdates(provider, minTime, minDistance, source, Looper.getMainLooper());
        // The Source itself is the Runnable, which lets onLocationChanged cancel exactly this
        // timeout.
        handler.postDelayed(source, timeout);

        // The last known fix does not cancel the timeout. Example: with maxLastKnownAge 60000, a
        // fix taken 30 s ago is handed on with isFresh false, and one taken 90 s ago is not.
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null && maxLastKnownAge > 0
                && System.currentTimeMillis() - last.getTime() <= maxLastKnownAge) {
            listener.onLocationUpdate(last, type, false);
        }
    }

    /** One source's updates; run() is its timeout. */
    private class Source implements LocationListener, Runnable {
        private LocationType type;

        Source(LocationType type) {
            this.type = type;
        }

        @Override
        public void run() {
            listener.onLocationUpdateTimeoutExceeded(type);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Only the pending timeout goes; later fixes keep arriving and each is forwarded as
            // fresh.
            handler.removeCallbacks(this);
            listener.onLocationUpdate(location, type, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
