/** Stand-in for Google Play services' Polyline (Robolectric host). */
package com.google.android.gms.maps.model;

public class Polyline {
}
