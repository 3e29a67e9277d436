/*
 * Each start that carries an intent reads ride_id and sends one GET through the shared Volley
 * queue. updateRideDetails parses the reply, writes keys in "CalvoRoPassengerSharedPrefs" and
 * sends a local broadcast. startAlarm and stopAlarm build equal PendingIntents, using the same
 * request code and receiver, so stopAlarm cancels the alarm that startAlarm set. Drawer screens
 * such as BillingActivity read the same preferences file.
 */
package com.calvoro.passenger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvoro.passenger.app.AppController;
import com.calvoro.passenger.utility.Constants;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by RideUpdatesServiceReceiver on every alarm tick. Each start asks the server for the
 * stored ride's details, stores what the answer reports and sends the local "rideUpdates"
 * broadcast that the ride screen reads.
 */
public class RideUpdatesService extends Service {
    private static final String TAG = RideUpdatesService.class.getSimpleName();
    /**
     * Overwritten by each startAlarm and stopAlarm call.
     */
    static PendingIntent pendingIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service, and then no request is
        // sent.
        if (intent != null) {
            requestRideDetails();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void requestRideDetails() {
        // Falls back to 0 when no ride is stored. For example, ride 42 gives the query
        // "?ride_id=42".
        long rideId = getSharedPreferences("CalvoRoPassengerSharedPrefs", MODE_PRIVATE).getLong("ride_id", 0);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                Constants.URL_RIDE_DETAILS + "?ride_id=" + rideId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Volley delivers replies on the main thread. A key missing for the
                            // reported code throws before commit, so nothing is stored and no
                            // broadcast is sent.
                            updateRideDetails(RideUpdatesService.this, response, new Intent("rideUpdates"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. The next alarm tick sends a fresh request.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        // Uses the timeout from Constants with Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Stores a ride-details answer by its responseCode, then sends the given "rideUpdates" intent:
     * 0 driver on the way (driver, vehicle, rating, position), 1 trip started (position), 2 trip
     * ended (fare, feedback pending, trip flags cleared), 3 cancelled. Other codes store nothing.
     * Ended and cancelled rides stop the alarm.
     */
    public static void updateRideDetails(Context context, JSONObject response, Intent rideUpdates) throws JSONException {
        // Throws if the reply has no responseCode.
        int responseCode = response.getInt("responseCode");
        SharedPreferences.Editor editor = context.getSharedPreferences("CalvoRoPassengerSharedPrefs", Context.MODE_PRIVATE).edit();
        switch (responseCode) {
            case 0:
                editor.putString("driver_name", response.getString("driverName"));
                editor.putString("driver_phone", response.getString("driverPhone"));
                editor.putString("driver_vehicle", response.getString("vehicleNumber"));
                // Doubles are stored as strings, for example 4.5 as "4.5", so readers must parse
                // them.
                editor.putString("avgRating", "" + response.getDouble("avgRating"));
                editor.putString("driver_latitude", "" + response.getDouble("dlat"));
                editor.putString("driver_longitude", "" + response.getDouble("dlon"));
                break;
            case 1:
                editor.putInt("trip_started", 1);
                editor.putString("driver_latitude", "" + response.getDouble("dlat"));
                editor.putString("driver_longitude", "" + response.getDouble("dlon"));
                break;
            case 2:
                editor.putString("fare", response.getString("fare"));
                // BillingActivity resets this flag to 0.
                editor.putInt("feed_back_status", 1);
                editor.putInt("trip_booked", 0);
                editor.putInt("trip_started", 0);
                break;
            case 3:
                editor.putInt("trip_cancelled", 1);
                break;
        }
        // Committing before the broadcast means receivers read the new values.
        editor.commit();
        // The broadcast goes out for every code, including codes that stored nothing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(rideUpdates);
        // Runs after the broadcast, so the final update still reaches the ride screen.
        if (responseCode == 2 || responseCode == 3) {
            stopAlarm(context);
        }
    }

    public static void startAlarm(Context ctx) {
        Log.d(TAG, "---------------   Start Ride Updates Service   ---------------");
        Intent intent = new Intent(ctx, RideUpdatesServiceReceiver.class);
        // The same request code, target and FLAG_UPDATE_CURRENT give an equal PendingIntent. A
        // second startAlarm call replaces the schedule rather than adding a second alarm.
        pendingIntent = PendingIntent.getBroadcast(ctx, 1245690, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first tick is due 5 seconds from now.
        calendar.add(Calendar.SECOND, 5);
        // Inexact repeating lets the system deliver ticks later than every 5000 ms. RTC_WAKEUP
        // wakes the device for them.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5000L, pendingIntent);
    }

    public static void stopAlarm(Context ctx) {
        Log.d(TAG, "---------------   Stop Ride Updates Service   ---------------");
        Intent intent = new Intent(ctx, RideUpdatesServiceReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(ctx, 1245690, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancels any alarm registered with an equal PendingIntent.
        alarm.cancel(pendingIntent);
    }
}
