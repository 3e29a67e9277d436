/** Stand-in for Google Play services' Tracker (Robolectric host). */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Logs the hit to Logcat instead of dispatching it to Analytics.
     */
    public void send(Map<String, String> hit) {
        StringBuilder line = new StringBuilder("hit screen=" + screenName);
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            line.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
        }
        Log.d("Tracker", line.toString());
    }
}
