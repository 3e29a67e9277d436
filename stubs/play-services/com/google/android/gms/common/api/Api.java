/** Stand-in for Google Play services' Api (Robolectric host). */
package com.google.android.gms.common.api;

public class Api {
}
