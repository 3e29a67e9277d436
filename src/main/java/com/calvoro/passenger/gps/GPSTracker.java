package com.calvoro.passenger.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.calvoro.passenger.location.LocationData;

/**
 * Reads the device location from the LocationManager, GPS first, else network, and keeps it in
 * LocationData. Nothing is kept when neither provider has a location.
 */
public class GPSTracker {

    private static final String TAG = GPSTracker.class.getSimpleName();

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                LocationData.getInstance().setLatitude(location.getLatitude());
                LocationData.getInstance().setLongitude(location.getLongitude());
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission");
        }
    }
}
