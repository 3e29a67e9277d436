/*
 * Receives each alarm broadcast scheduled by GetDriversService.startAlarm and starts
 * GetDriversService with a non-null intent, so every tick yields one "getDrivers" broadcast.
 */
package com.calvoro.passenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GetDriversServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GetDriversReceiver", "----------- Service started -----------");
        Intent rideIntent = new Intent(context, GetDriversService.class);
        context.startService(rideIntent);
    }
}
