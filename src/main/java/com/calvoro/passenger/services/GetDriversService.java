/*
 * Drives a periodic "getDrivers" local broadcast. startAlarm schedules a repeating wake-up alarm
 * that fires GetDriversServiceReceiver, which starts this service, and onStartCommand then
 * broadcasts to in-app listeners. stopAlarm cancels that schedule; both alarm methods use the
 * static pIntent and request code 1234577.
 */
package com.calvoro.passenger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Calendar;

public class GetDriversService extends Service{
    private static final String TAG = GetDriversService.class.getSimpleName();
    private Context context;
    /**
     * Holds the last PendingIntent built by either alarm method; stopAlarm rebuilds an equal one
     * before cancelling, so it does not rely on this being set earlier.
     */
    private static PendingIntent pIntent;

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent locationIntent, int flags, int startId) {
        context = this;
        // A sticky restart can deliver a null intent, and then no broadcast is sent for that
        // start.
        if (locationIntent != null){
            updateDrivers();
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void updateDrivers(){
        Intent intent = new Intent("getDrivers");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startAlarm(Context ctx){
        Log.d(TAG, "--------------- Start Get Drivers Service ---------------");
        Intent intent = new Intent(ctx, GetDriversServiceReceiver.class);
        // This uses the same request code and target as stopAlarm, so both build matching
        // PendingIntents, and FLAG_UPDATE_CURRENT reuses an existing one rather than adding a
        // second alarm.
        pIntent = PendingIntent.getBroadcast(ctx, 1234577, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm first fires five seconds from now and then about every 5000 ms; inexact
        // repeating lets the system shift and batch these times.
        calendar.add(Calendar.SECOND, 5);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5 * 1000, pIntent);
    }

    public static void stopAlarm(Context ctx){
        Log.d(TAG, "--------------- Stop Get Drivers Service ---------------");
        Intent intent = new Intent(ctx, GetDriversServiceReceiver.class);
        pIntent = PendingIntent.getBroadcast(ctx, 1234577, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }
}
