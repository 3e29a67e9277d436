/** Stand-in for Google Play services' Marker (Robolectric host). */
package com.google.android.gms.maps.model;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final LatLng position;
    private GoogleMap map;

    public Marker(GoogleMap map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        if (map != null) {
            Log.d("GoogleMap", "remove marker " + position.latitude + "," + position.longitude);
            map = null;
        }
    }
}
