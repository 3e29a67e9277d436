/** Stand-in for Google Play services' LocationRequest (Robolectric host). */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is ignored in this stub.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
