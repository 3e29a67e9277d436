/** Stand-in for Google Play services' LocationSettingsStates (Robolectric host). */
package com.google.android.gms.location;

public class LocationSettingsStates {
}
