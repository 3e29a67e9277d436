package com.calvoro.passenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarm target of RideUpdatesService.startAlarm. Each tick starts the service for one ride-details
 * request.
 */
public class RideUpdatesServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RideUpdatesReceiver", "----------- Service started -----------");
        context.startService(new Intent(context, RideUpdatesService.class));
    }
}
