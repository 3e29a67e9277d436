/** Stand-in for Google Play services' CameraUpdateFactory (Robolectric host). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // At zoom z the world (360 degrees) is 256 * 2^z px wide; latitude degrees treated alike.
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        // Zoom is clamped to the range 2..21 and latitude is not Mercator-projected, unlike the
        // map in Play services.
        double pxPerDegree = Math.min(Math.max(1, width - 2 * padding) / lngSpan,
                Math.max(1, height - 2 * padding) / latSpan);
        double zoom = Math.log(pxPerDegree * 360 / 256) / Math.log(2);
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom))));
    }
}
