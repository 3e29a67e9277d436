/** Stand-in for Google Play services' ConnectionResult (Robolectric host). */
package com.google.android.gms.common;

public class ConnectionResult {
}
