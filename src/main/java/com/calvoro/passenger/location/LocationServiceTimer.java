/*
 * Runs a Runnable on a Handler that reads the location through GPSTracker and then schedules
 * itself to run again after INTERVAL. Starting the service begins the chain and destroying it ends
 * the chain.
 */
package com.calvoro.passenger.location;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.calvoro.passenger.gps.GPSTracker;

/**
 * Reads the device location into LocationData at once and then every ten seconds while it runs.
 */
public class LocationServiceTimer extends Service {

    /**
     * 10 * 1000 = 10000 ms.
     */
    private static final long INTERVAL = 10 * 1000;

    /**
     * Bound to the looper of the thread that creates the service, here the main thread.
     */
    private final Handler handler = new Handler();

    private final Runnable readLocation = new Runnable() {
        @Override
        public void run() {
            new GPSTracker(LocationServiceTimer.this);
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing first keeps a single chain running even when the service is started many times.
        handler.removeCallbacks(readLocation);
        handler.post(readLocation);
        // Asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the chain so the Runnable does not outlive the service.
        handler.removeCallbacks(readLocation);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
