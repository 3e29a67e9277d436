/** Stand-in for Google Play services' GcmPubSub (Robolectric host). */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("invalid token");
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("invalid topic " + topic);
        }
        // Stores the topic and token in local preferences instead of subscribing through the GCM
        // servers.
        context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).edit().putString(topic, token).commit();
        Log.d("GcmPubSub", "subscribed " + topic);
    }
}
