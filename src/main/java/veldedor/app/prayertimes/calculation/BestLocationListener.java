package veldedor.app.prayertimes.calculation;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives what a BestLocationProvider hears from the phone's location sources.
 */
public interface BestLocationListener {

    /** isFresh is false for a last known location handed on at start. */
    void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh);

    void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);
}
