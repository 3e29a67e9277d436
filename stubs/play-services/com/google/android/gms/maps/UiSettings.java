/** Stand-in for Google Play services' UiSettings (Robolectric host). */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
