/** Stand-in for Google Play services' Plus (Robolectric host). */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Scope;

public class Plus {
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("login");
}
