package com.calvoro.passenger.location;

import android.content.Context;

import com.calvoro.passenger.gps.GPSTracker;

/**
 * Keeps the device location read by GPSTracker and the pickup point of the last ride request.
 */
public class LocationData {

    private static LocationData instance;

    private double latitude, longitude, pickup_lat, pickup_lon;

    public static synchronized LocationData getInstance() {
        if (instance == null) {
            instance = new LocationData();
        }
        return instance;
    }

    /**
     * The device location, read afresh when the device has one, else the one kept last.
     */
    public double getLatitude(Context context) {
        new GPSTracker(context);
        return latitude;
    }

    public double getLongitude(Context context) {
        new GPSTracker(context);
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getPickup_lat() {
        return pickup_lat;
    }

    public void setPickup_lat(double pickup_lat) {
        this.pickup_lat = pickup_lat;
    }

    public double getPickup_lon() {
        return pickup_lon;
    }

    public void setPickup_lon(double pickup_lon) {
        this.pickup_lon = pickup_lon;
    }
}
