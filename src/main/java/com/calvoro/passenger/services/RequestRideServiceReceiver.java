/*
 * Forwards each alarm broadcast from RequestRideService.startAlarm to RequestRideService as one
 * start command, carrying the pickup coordinates along.
 */
package com.calvoro.passenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RequestRideServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RequestRideReceiver", "----------- Service started -----------");
        Intent rideIntent = new Intent(context, RequestRideService.class);
        // Both values are copied even when null, so the service's hasExtra("latitude") check still
        // passes.
        rideIntent.putExtra("latitude", intent.getStringExtra("latitude"));
        rideIntent.putExtra("longitude", intent.getStringExtra("longitude"));
        context.startService(rideIntent);
    }
}
