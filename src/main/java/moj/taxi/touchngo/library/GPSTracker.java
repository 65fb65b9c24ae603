/*
 * Wraps the system LocationManager. getLocation registers this object for updates from whichever
 * of the GPS and network providers are enabled, then reports the most recent last-known fix at
 * once. After that, onLocationChanged forwards each fix to the delegate as latitude and longitude.
 * Fixes that arrive while the delegate is null are dropped.
 */
package moj.taxi.touchngo.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Asks the device's location service for the last known location and for each new one, and hands
 * each to the delegate.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates are requested with a minimum spacing of 10 seconds and 10 metres.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private GPSTrackerDelegate delegate;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setDelegate(GPSTrackerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Call only once the location permissions are granted.
     */
    @SuppressLint("MissingPermission")
    public void getLocation() {
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            Location location = locationManager.getLastKnownLocation(provider);
            // Of the providers' last-known fixes, the one with the later timestamp wins. For
            // example, a network fix 30 seconds newer than the GPS fix is the one reported.
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) lastKnown = location;
        }
        // This runs after both providers are registered. When neither has a last-known fix,
        // nothing is reported until the first update arrives.
        if (lastKnown != null) onLocationChanged(lastKnown);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (delegate != null) delegate.locationUpdatedWithCoordinates(location.getLatitude(), location.getLongitude());
    }
}
