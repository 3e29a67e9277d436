/** Stand-in for Google Play services' GoogleMap (Robolectric host). */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class GoogleMap {
    private static final String TAG = "GoogleMap";

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition position = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener listener;
    private boolean myLocationEnabled;

    public GoogleMap(Context context) {
        this.context = context;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.listener = listener;
    }

    /** The my-location layer needs a location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Jumps to the target at once and calls the listener synchronously; Play services animates
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        position = update.position;
        Log.d(TAG, "camera " + format(position.target) + " zoom " + position.zoom);
        if (listener != null) {
            listener.onCameraChange(position);
        }
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    public Marker addMarker(MarkerOptions options) {
        String icon = options.getIcon() == null ? "default"
                : context.getResources().getResourceEntryName(options.getIcon().getResourceId());
        Log.d(TAG, "marker " + format(options.getPosition()) + " " + icon);
        return new Marker(this, options.getPosition());
    }

    /**
     * Logs instead of drawing anything.
     */
    public Polyline addPolyline(PolylineOptions options) {
        List<LatLng> points = options.getPoints();
        String ends = points.isEmpty() ? ""
                : " " + format(points.get(0)) + " -> " + format(points.get(points.size() - 1));
        Log.d(TAG, "polyline " + points.size() + " points" + ends);
        return new Polyline();
    }

    /**
     * Only logs; markers and polylines added earlier stay, unlike Play services, where clear
     * removes them.
     */
    public void clear() {
        Log.d(TAG, "clear");
    }

    /** The location the my-location layer shows; null while the layer is off, as on a device. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // Reads the last known GPS fix, then the network fix; Play services uses its fused
        // location provider.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    private static String format(LatLng point) {
        return point.latitude + "," + point.longitude;
    }
}
