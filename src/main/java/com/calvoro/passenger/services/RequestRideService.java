/*
 * Polls the server for a ride allocation at a pickup point. startAlarm schedules a repeating alarm
 * whose broadcast reaches RequestRideServiceReceiver, which starts this service with the pickup
 * latitude and longitude, and each start sends one GET that carries the passenger id from shared
 * preferences. When the reply has response code 0, 4 or 5, the ride and driver details go out as a
 * "requestRide" local broadcast and the service stops. Other codes leave it waiting for the next
 * alarm tick, and stopAlarm cancels the polling.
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
import android.widget.Toast;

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

public class RequestRideService extends Service {
    private static final String TAG = RequestRideService.class.getSimpleName();
    private Context context;
    /**
     * Loaded in onCreate and read for "p_id" on every request.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("CalvoRoPassengerSharedPrefs", MODE_PRIVATE);
    }
    @Override
    public int onStartCommand(Intent locationIntent, int flags, int startId) {
        context = this;
        // The receiver always copies both keys, so hasExtra is true even when the value is null or
        // empty. A null intent from a sticky restart, or an intent without the key, stops the
        // service instead.
        if (locationIntent != null && locationIntent.hasExtra("latitude")){
            // The coordinates are stored in fields because the response callback reads them later,
            // and a new start command overwrites them while an earlier request may still be
            // pending.
            latitude = locationIntent.getStringExtra("latitude");
            longitude = locationIntent.getStringExtra("longitude");
            requestForRide();
        }else {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public boolean onUnbind(Intent intent) {
        // onBind returns null, and returning false here means onRebind is not requested.
        stopSelf();
        return false;
    }

    /**
     * Shared between onStartCommand and the response listener; the strings pass through unchanged
     * from the alarm intent.
     */
    String latitude, longitude;
    private void requestForRide(){
        String url = Constants.URL_RIDE_REQUEST;
        // A missing p_id gives an empty value. For example, p_id "42" with latitude "6.9" and
        // longitude "79.8" yields "...?p_id=42&lat=6.9&lon=79.8", and none of the three values is
        // URL-encoded.
        String p_id = sharedPreferences.getString("p_id", "");
        url += "?p_id="+p_id+"&lat="+latitude+"&lon="+longitude;
        Log.d(TAG,"URL"+url);
        // Preparing the json object request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            if(response!=null){
                                // A missing "responseCode" throws JSONException, which is printed
                                // and ignored, so the service keeps running.
                                int responseCode = response.getInt("responseCode");
                                Log.d(TAG, "///// success  "+responseCode);
                                // Codes 0, 4 and 5 are handled the same way. Each needs all seven
                                // fields, and a missing one throws before the broadcast, so no
                                // partial broadcast goes out.
                                if(responseCode == 0) {
                                    long ride_id = response.getLong("rideId");
                                    long driver_id = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driver_lat = response.getDouble("dlat");
                                    double driver_long = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    // Notify when ride is allotted
                                    Intent rideIntent = new Intent("requestRide");
                                    rideIntent.putExtra("ride_id", ride_id);
                                    rideIntent.putExtra("driver_id", driver_id);
                                    rideIntent.putExtra("driverName", driverName);
                                    rideIntent.putExtra("driverPhone", driverPhone);
                                    rideIntent.putExtra("driver_lat", driver_lat);
                                    rideIntent.putExtra("driver_long", driver_long);
                                    // The pickup coordinates come from this service's fields at
                                    // callback time, not from the server reply.
                                    rideIntent.putExtra("latitude", latitude);
                                    rideIntent.putExtra("longitude", longitude);
                                    rideIntent.putExtra("avgRating", avgRating);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(rideIntent);
                                    // This stops only the running instance; the repeating alarm
                                    // keeps firing until stopAlarm is called, and each tick starts
                                    // the service again.
                                    stopSelf();
                                } else if(responseCode == 4){
                                    long ride_id = response.getLong("rideId");
                                    long driver_id = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driver_lat = response.getDouble("dlat");
                                    double driver_long = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    // Notify when ride is allotted
                                    Intent rideIntent = new Intent("requestRide");
                                    rideIntent.putExtra("ride_id", ride_id);
                                    rideIntent.putExtra("driver_id", driver_id);
                                    rideIntent.putExtra("driverName", driverName);
                                    rideIntent.putExtra("driverPhone", driverPhone);
                                    rideIntent.putExtra("driver_lat", driver_lat);
                                    rideIntent.putExtra("driver_long", driver_long);
                                    rideIntent.putExtra("latitude", latitude);
                                    rideIntent.putExtra("longitude", longitude);
                                    rideIntent.putExtra("avgRating", avgRating);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(rideIntent);
                                    stopSelf();
                                } else if(responseCode == 5){
                                    long ride_id = response.getLong("rideId");
                                    long driver_id = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driver_lat = response.getDouble("dlat");
                                    double driver_long = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    // Notify when ride is allotted
                                    Intent rideIntent = new Intent("requestRide");
                                    rideIntent.putExtra("ride_id", ride_id);
                                    rideIntent.putExtra("driver_id", driver_id);
                                    rideIntent.putExtra("driverName", driverName);
                                    rideIntent.putExtra("driverPhone", driverPhone);
                                    rideIntent.putExtra("driver_lat", driver_lat);
                                    rideIntent.putExtra("driver_long", driver_long);
                                    rideIntent.putExtra("latitude", latitude);
                                    rideIntent.putExtra("longitude", longitude);
                                    rideIntent.putExtra("avgRating", avgRating);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(rideIntent);
                                    stopSelf();
                                } else {
                                    // Any other code sends nothing and leaves the service running,
                                    // and the next alarm tick, about five seconds later, sends the
                                    // request again.
                                    Log.d(TAG, "Waiting for bob allocation.");
                                }
                            }else {
                                // A null reply stops the service and shows a toast on the
                                // application context.
                                stopSelf();
                                Toast.makeText(getApplicationContext(), "Server is busy", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; nothing is stopped, and the alarm drives the
                // next attempt.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        // Setting retry policy, adding request in the queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The timeout comes from Constants.SOCKET_TIME_OUT, with Volley's default retry count and
        // backoff; the listeners above run later on the main thread.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Holds the last PendingIntent built by either alarm method; cancel works on an equal one
     * rebuilt in stopAlarm.
     */
    static PendingIntent pendingIntent;
    public static void stopAlarm(Context ctx){
        Log.d("TAG", "---------------   Stop Request Ride Service   ---------------");
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, RequestRideServiceReceiver.class);
        // Extras play no part in PendingIntent matching, so these empty values still match the
        // intent built in startAlarm with the same request code 1245689 and target, and cancel
        // removes that alarm.
        intent.putExtra("latitude", "");
        intent.putExtra("longitude", "");
        pendingIntent = PendingIntent.getBroadcast(ctx, 1245689, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingIntent);
    }

    public static void startAlarm(Context ctx, String pickUpLat, String pickUpLong){
        Log.d(TAG, "---------------   Start Request Ride Service   ---------------");
        Intent intent = new Intent(ctx, RequestRideServiceReceiver.class);
        intent.putExtra("latitude",pickUpLat);
        intent.putExtra("longitude", pickUpLong);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // calling startAlarm again with a new pickup makes later ticks carry the new coordinates.
        pendingIntent = PendingIntent.getBroadcast(ctx, 1245689, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is now and later ones follow about every 5000 ms. RTC_WAKEUP wakes the
        // device, and inexact repeating lets the system shift the times.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5000L, pendingIntent);
    }
}
