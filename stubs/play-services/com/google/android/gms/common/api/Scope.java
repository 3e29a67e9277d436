/** Stand-in for Google Play services' Scope (Robolectric host). */
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String uri) {
    }
}
