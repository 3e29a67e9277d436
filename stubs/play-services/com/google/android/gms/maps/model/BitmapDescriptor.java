/** Stand-in for Google Play services' BitmapDescriptor (Robolectric host). */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    // public: GoogleMap (another package) names the icon in its log
    public int getResourceId() {
        return resourceId;
    }
}
