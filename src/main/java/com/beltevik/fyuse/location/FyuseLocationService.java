package com.beltevik.fyuse.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;

/**
 * The device's location, from its GPS and network providers: each fix is posted on
 * AppController.eventBus as an EventLocationRetrieved until stopUpdates.
 */
public class FyuseLocationService {

    private static final String TAG = "FyuseLocationService";

    private final LocationManager locationManager;
    private Location currentLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            AppController.eventBus.post(new EventLocationRetrieved(location, location.getProvider()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public FyuseLocationService(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the enabled providers for fixes; the last known one, if any, is posted at once. With no
     * provider on, a null location is posted.
     */
    public void startUpdates() {
        boolean anyProvider = false;
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                anyProvider = true;
                locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (lastKnown == null || last.getTime() > lastKnown.getTime())) {
                    lastKnown = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                DLog.e(TAG, "provider " + provider + ": " + e);
            }
        }
        if (lastKnown != null) {
            listener.onLocationChanged(lastKnown);
        } else if (!anyProvider) {
            AppController.eventBus.post(new EventLocationRetrieved(null, "none"));
        }
    }

    public void stopUpdates() {
        locationManager.removeUpdates(listener);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }
}
