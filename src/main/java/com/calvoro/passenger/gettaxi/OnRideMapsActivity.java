/*
 * Tracks a ride on a map for the passenger and reacts to changes in the ride's status. onCreate
 * reads the pickup point and driver details from shared preferences, draws the pickup marker and
 * registers a local receiver for the rideUpdates action. onStart starts a ten-second Handler loop
 * that asks the server for the ride status and passes each response to
 * RideUpdatesService.updateRideDetails with a rideUpdates intent. On each broadcast the receiver
 * re-reads flags from shared preferences and picks a path: feedback opens billing, a started trip
 * stops polling and follows the driver, a cancelled trip shows an alert, and otherwise the driver
 * marker and a route line are redrawn. The route comes from two chained AsyncTasks, one
 * downloading directions JSON and one parsing it into points, and cancelling runs through a
 * confirmation dialog, a reason list and a server request that clears the trip flags.
 */
package com.calvoro.passenger.gettaxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvoro.passenger.R;
import com.calvoro.passenger.activities.BaseActivity;
import com.calvoro.passenger.activities.GetTaxiMapsActivity;
import com.calvoro.passenger.app.AppController;
import com.calvoro.passenger.gps.GPSTracker;
import com.calvoro.passenger.services.RideUpdatesService;
import com.calvoro.passenger.utility.Constants;
import com.calvoro.passenger.utility.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This shows the Drivers location on map, till the driver reaches the passenger/location.
 *
 */
public class OnRideMapsActivity extends BaseActivity implements OnClickListener
{
    private static String TAG = "OnRideMapsActivity";
    private GoogleMap mMap;
    /**
     * Coordinates are parsed from strings in shared preferences. A missing key gives 0.0, which
     * places a marker at latitude 0, longitude 0.
     */
    double driverLatitude, driverLongitude, passLatitude, passLongitude;
    TextView driverNameView, driverPhoneView, vehicleNumView, cancelRideView;
    RatingBar ratingBar;
    RelativeLayout cancelRideButton;
    /**
     * Holds the polyline returned by the latest addPolyline call in ParserTask.onPostExecute.
     */
    Polyline polylineFinal;

    /**
     * Delay in milliseconds before the first status poll and between later polls.
     */
    private final int TEN_SECONDS = 10000;
    /**
     * Set true in onCreate and cleared by the first drawDriver call, so only that first call fits
     * both markers into view with mapBound.
     */
    boolean onlyOnce;
    /**
     * Kept so each redraw can remove the previous marker before adding a new one. myLocation holds
     * the pickup marker, not the device position.
     */
    Marker driverMarker, myLocation;
    double avgRating;

    GPSTracker gpsTracker;
    Handler handler;
    /**
     * Static reference set to the newest instance in onCreate. The receiver, callBillingActivity
     * and confirmationAlert use it as their context or as the activity to finish.
     */
    static Activity activity;
    String driverName, driverPhone, vehicleNum;
    ImageView callIconView;
    RelativeLayout callView;
    /**
     * Set once a cancellation is known, either from the server flag in a broadcast or from a
     * successful cancel request. It keeps the alert from reopening on later broadcasts and blocks
     * the cancel confirmation.
     */
    boolean rideCancelled = false;
    Context context;
    private SharedPreferences sharedPreferences;
    Utilities utilities;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        // The tracker comes from AppController, and advertising id collection is switched on for
        // the hits this screen sends.
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        //To view two parts in single layout, fist we will create parent linear layout
        //and to add dynamic content , we are using frame layout as shown below.
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_on_ride_maps, frameLayout);
        // position and mDrawerList are inherited from BaseActivity. Drawer item 1 is shown as
        // checked while this screen is open.
        position = 1;
        mDrawerList.setItemChecked(position, true);


        activity = this;
        // The same file name must be used wherever the ride keys are written.
        sharedPreferences =  getSharedPreferences("CalvoRoPassengerSharedPrefs", MODE_PRIVATE);
        onlyOnce = true;
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        cancelRideButton = (RelativeLayout)findViewById(R.id.cancelRideButton);
        driverNameView = (TextView)findViewById(R.id.r_name);
        driverPhoneView = (TextView)findViewById(R.id.r_phone);
        vehicleNumView = (TextView)findViewById(R.id.veh_num);
        callIconView = (ImageView)findViewById(R.id.call_icon);
        callView = (RelativeLayout)findViewById(R.id.call_view);
        cancelRideView = (TextView)findViewById(R.id.cancelRideView);
        cancelRideButton.setOnClickListener(this);
        callView.setOnClickListener(this);
        // The call row starts out not clickable and is enabled by activateCallButton at the end of
        // onCreate.
        callView.setClickable(false);
        setActionBarImage();

        utilities = new Utilities(this);
        // Double.parseDouble throws NumberFormatException for a stored value that is not numeric,
        // and nothing here catches it.
        passLatitude = Double.parseDouble(sharedPreferences.getString("pickup_latitude", "0.0"));
        passLongitude = Double.parseDouble(sharedPreferences.getString("pickup_longitude", "0.0"));
        driverName = sharedPreferences.getString("driver_name", "");
        driverPhone = sharedPreferences.getString("driver_phone", "");

        driverLatitude = Double.parseDouble(sharedPreferences.getString("driver_latitude", "0.0"));
        driverLongitude = Double.parseDouble(sharedPreferences.getString("driver_longitude", "0.0"));
        // Name and rating are shown only when a driver name is stored. The vehicle number is not
        // read here and first appears after a status broadcast reaches the default branch.
        if(!driverName.isEmpty())
        {
            driverNameView.setText(driverName);
            avgRating = Double.parseDouble(sharedPreferences.getString("avgRating", "0.0"));
            ratingBar.setRating((float) avgRating);
        }
        context = this;
        gpsTracker = new GPSTracker(this);
        setUpMapIfNeeded();
        // drawPassenger dereferences mMap. If the map fragment gave no map, the exception is
        // swallowed here, and ParserTask calls drawPassenger again later.
        try
        {
            drawPassenger();
        }
        catch (Exception e)
        {

        }
        activateCallButton();
        // Registered here and unregistered in onDestroy, so broadcasts are handled even while the
        // activity is stopped, though polling runs only between onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("rideUpdates"));
        // Paired with stopAlarm in onBackPressed and after a successful cancellation.
        RideUpdatesService.startAlarm(this);
        sendScreenImageName();
    }

    private void sendScreenImageName()
    {
        // Sends one screen view to analytics under a fixed screen name. onCreate calls it once per
        // instance.
        Log.i(TAG, "Setting screen name: ON TRIP VIEW");
        mTracker.setScreenName("Image~ON TRIP VIEW");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling starts here, not in onCreate. The first status request runs TEN_SECONDS ms
        // after the activity becomes visible.
        scheduleSendLocation();
    }

    /**
     * Builds a dialog that cannot be cancelled, with the second button hidden, so OK is the way
     * out. OK resets the trip flags, opens GetTaxiMapsActivity and finishes this screen.
     */
    public void showRideCancelledAlert(Context context)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.alert_message, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(false);
        // set prompts.xml to alert dialog builder
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertD = alertDialogBuilder.create();

        TextView heading = (TextView) promptView.findViewById(R.id.heading);
        TextView alertMessage = (TextView) promptView.findViewById(R.id.alertMessage);
        Button ok = (Button) promptView.findViewById(R.id.ok);
        Button cancel = (Button) promptView.findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);

        heading.setText("Alert!!");
        alertMessage.setText("Ride has been cancelled. Please try again. Thanks.");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRideCancelledStatus();
                Intent intent = new Intent(OnRideMapsActivity.this, GetTaxiMapsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        alertD.show();
    }
    private void activateCallButton()
    {
        callView.setClickable(true);
    }
    /**
     * Hides the cancel control and blanks the text of its first child. getChildAt(0) is cast to
     * TextView, so the layout must keep a TextView as that first child.
     */
    private void deActivateCancelRideButton() {
        cancelRideButton.setClickable(false);
        cancelRideButton.setVisibility(View.GONE);
        ((TextView)cancelRideButton.getChildAt(0)).setText("");
    }

    /**
     * Back stops RideUpdatesService and its alarm before finishing, which ends background ride
     * updates. super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        stopService(new Intent(this, RideUpdatesService.class));
        RideUpdatesService.stopAlarm(this);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Tried again on each resume because getMap can return null, for example before Play
        // services are ready. Once a map is obtained it is kept.
        setUpMapIfNeeded();
    }
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // The my-location layer needs a location permission granted at runtime. Without
                // it, the maps library would throw SecurityException, so the layer is left off.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    mMap.setMyLocationEnabled(true);
                // The built-in button stays hidden even when the layer is on. Camera moves come
                // from drawPassenger, drawDriver and mapBound.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
    }

    /**
     * Replaces the pickup marker and zooms the camera to level 15 on it. It runs from onCreate and
     * again after every route is drawn, so each route refresh moves the camera back to the pickup
     * point.
     */
    private synchronized void drawPassenger()
    {
        if(myLocation != null)
        {
            myLocation.remove();
        }
        LatLng position = new LatLng(passLatitude,passLongitude);
        MarkerOptions marker = new MarkerOptions().position(position);

        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cur_location_cropped));
        myLocation = mMap.addMarker(marker);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(passLatitude, passLongitude), 15));
    }

    /**
     * Replaces the driver marker. cameraUpdate true, used once the trip has started, zooms to the
     * driver at level 15. false leaves the camera where it is, apart from the one-time fit.
     */
    private synchronized void drawDriver(boolean cameraUpdate)
    {
        if(driverMarker != null)
        {
            driverMarker.remove();
        }
        LatLng position = new LatLng(driverLatitude,driverLongitude);
        MarkerOptions marker = new MarkerOptions().position(position);

        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bob_pointer));
        driverMarker = mMap.addMarker(marker);

        // The first call fits both markers with 200 px padding. mapBound reads myLocation's
        // position, so the pickup marker must exist before this first call.
        if(onlyOnce)
        {
            mapBound(200);
            onlyOnce = false;
        }

        if(cameraUpdate)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(driverLatitude, driverLongitude), 15));
    }
    /**
     * Each broadcast re-reads the flags in a fixed priority: feedback, then trip started, then
     * trip cancelled, then the default refresh. For example, with feed_back_status 1 and
     * trip_started 1, only the billing branch runs.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int tripStarted =  sharedPreferences.getInt("trip_started", 0);
            int tripCancelled =  sharedPreferences.getInt("trip_cancelled", 0);

            int feedBack =  sharedPreferences.getInt("feed_back_status", 0);
            if(feedBack == 1)
            {
                // callBillingActivity starts billing and then finishes this activity.
                callBillingActivity(activity);
            }
            else if(tripStarted == 1)
            {
                // Polling stops once the trip has started. onStart schedules it again if the
                // screen becomes visible again.
                handler.removeCallbacks(runnable);
                deActivateCancelRideButton();

                // After the trip starts, the pickup marker is removed, leaving the driver marker,
                // which the camera follows.
                if(myLocation != null)
                {
                    myLocation.remove();
                }
                driverLatitude = Double.parseDouble(sharedPreferences.getString("driver_latitude", "0.0"));
                driverLongitude = Double.parseDouble(sharedPreferences.getString("driver_longitude", "0.0"));
                drawDriver(true);
            }
            else if(tripCancelled == 1)
            {
                // The cancelled flag stays 1 on later broadcasts until the alert's OK clears it,
                // so this guard keeps the alert from being shown once per broadcast.
                if(!rideCancelled)
                {
                    rideCancelled = true;
                    try
                    {
                        showRideCancelledAlert(activity);
                    }
                    catch (Exception e)
                    {
                        // The next broadcast tries the alert again.
                        rideCancelled = false;
                    }
                }
            }
            else
            {
                // None of the flags is 1, so the driver details are refreshed and the route from
                // driver to pickup is fetched again on every such broadcast.
                driverLatitude = Double.parseDouble(sharedPreferences.getString("driver_latitude", "0.0"));
                driverLongitude = Double.parseDouble(sharedPreferences.getString("driver_longitude", "0.0"));
                driverName = sharedPreferences.getString("driver_name", "");
                driverPhone = sharedPreferences.getString("driver_phone", "");
                vehicleNum = sharedPreferences.getString("driver_vehicle", "");
                avgRating = Double.parseDouble(sharedPreferences.getString("avgRating", "0.0"));

                vehicleNumView.setText(vehicleNum);
                ratingBar.setRating((float) avgRating);
                // Consuming every touch makes the bar display-only. The listener is set again on
                // each broadcast and replaces the earlier one.
                ratingBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                ratingBar.setFocusable(false);
                // The camera stays still here, apart from the first-call fit. The route request
                // that follows runs asynchronously and later re-centres on the pickup point
                // through drawPassenger.
                drawDriver(false);
                drawpolyLine(driverLatitude, driverLongitude);
            }
        }
    };
    Runnable runnable = new Runnable()
    {
        public void run()
        {
            // Each tick only queues a Volley request. Responses arrive later on the main thread,
            // so a tick does not wait for earlier requests to finish.
            requestDriverTrackStatus();
            // The runnable re-posts itself, so polling continues every TEN_SECONDS ms until
            // removeCallbacks is called with this same runnable.
            handler.postDelayed(runnable, TEN_SECONDS);
        }
    };

    private void requestDriverTrackStatus(){

        getRideStatus();
    }
    /**
     * A new Handler is created on each call, and onStart calls this every time the activity
     * becomes visible. onStop removes the runnable from the handler held at that moment.
     */
    public void scheduleSendLocation()
    {
        handler = new Handler();
        handler.postDelayed(runnable,TEN_SECONDS);
    }
    /**
     * The download and the parse each run on a background thread. ParserTask.onPostExecute adds
     * the line and redraws the pickup marker on the main thread.
     */
    private void drawpolyLine(double latitude, double longitude)
    {
        String url = getDirectionsUrl(latitude, longitude);
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.execute(url);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // onStart schedules the poll again.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sends ride_id from preferences, or 0 when it is absent, as a query parameter. The response
     * goes whole to RideUpdatesService.updateRideDetails with an Intent whose action matches the
     * receiver's filter.
     */
    private void getRideStatus() {

        long rideId = sharedPreferences.getLong("ride_id", 0);
        JsonObjectRequest rideStatusRequest = new JsonObjectRequest(Request.Method.GET,
                Constants.URL_RIDE_DETAILS + "?ride_id="+rideId, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.d(TAG, response.toString());
                        if(response != null) {
                            try {
                                // getInt throws JSONException when responseCode is missing. That
                                // exception also skips updateRideDetails for that response,
                                // because the read comes first.
                                int responseCode = response.getInt("responseCode");
                                System.out.println("///// Response Code : " + responseCode);
                                RideUpdatesService.updateRideDetails(context, response, new Intent("rideUpdates"));
                                switch (responseCode) {
                                    default:

                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        // The timeout is 60000 ms with one retry and backoff multiplier 1. Volley doubles the
        // timeout for the retry to 120000 ms, so one status call can take about 180 s before the
        // error listener runs.
        rideStatusRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT, 1, 1f));
        AppController.getInstance().addToRequestQueue(rideStatusRequest);
    }

    /**
     * Fits the pickup and driver markers into the full display size, with padding in pixels on
     * each side, and both marker fields must be non-null. For example, on a 1080×1920 display with
     * padding 200, the markers are framed inside a 680×1520 area.
     */
    private synchronized void mapBound(int padding)
    {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(myLocation.getPosition());
        builder.include(driverMarker.getPosition());
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
        mMap.animateCamera(cu);

    }



    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.call_view:
                try
                {
                    String uri;
                    boolean callPermitted = true;
                    // A call is placed only when the stored number has more than 9 characters.
                    // Shorter numbers do nothing except send the analytics event below.
                    if(driverPhone != null)
                    {
                        int length = driverPhone.length();
                        if(length >9)
                        {
                            uri = "tel:" + driverPhone;
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                            // Without CALL_PHONE, the call is skipped for this tap. Permission is
                            // requested only when no rationale is due, and even after a grant the
                            // user must tap again, since onRequestPermissionsResult does not place
                            // the call.
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                callPermitted = false;

                                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE))
                                {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                }
                            }
                            if(callPermitted)
                            {
                                startActivity(callIntent);
                            }
                        }
                    }
                    // Sent on every tap of the call row, whether or not a call was started.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Call")
                            .setAction("Call rider")
                            .setLabel("Call rider").build());
                }
                catch (Exception e)
                {
                    Log.d(TAG,e.getLocalizedMessage());
                }
                break;

            case R.id.cancelRideButton:
                // Once the trip has started, a tap only hides the button. Otherwise the
                // confirmation opens only when trip_booked is 1 and no cancellation is known.
                int rideBookedFlag = sharedPreferences.getInt("trip_booked", 0);
                int rideStarted = sharedPreferences.getInt("trip_started", 0);
                if(rideStarted == 1)
                {
                    deActivateCancelRideButton();
                }
                else if(rideBookedFlag == 1 && rideStarted != 1 && !rideCancelled)
                {
                    confirmationAlert();

                }
                break;

            default:
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. The static
     * activity is then finished, not the context passed in.
     */
    public void callBillingActivity(Context context) {


        Intent intent = new Intent(context, BillingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        activity.finish();
    }
    /**
     * Sends the reason index chosen in confirmationAlert's list together with ride_id, and a
     * progress dialog stays up until one of the listeners hides it. Success 1 stops the alarm,
     * clears the trip flags and returns to GetTaxiMapsActivity. 0, 999 or a null response show a
     * toast, and any other value changes nothing on screen.
     */
    private void cancelRideRequest(int reason) {
        utilities.showProgressDialog("","Please wait",false);

        long rideId = sharedPreferences.getLong("ride_id", 0);
        JsonObjectRequest cancelRide = new JsonObjectRequest(Request.Method.GET,
                Constants.URL_CANCEL_RIDE +"?req_id=" + rideId + "&reason=" + reason,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "&&&&&&&&&&& Response" + response.toString());
                        try {
                            // Hiding the dialog first means it is already gone when reading
                            // success throws JSONException.
                            utilities.hideProgressDialog();
                            if(response != null)
                            {
                                int success = response.getInt("success");
                                Log.d(TAG, "Success : " + success);
                                if(success == 1)
                                {
                                    System.out.println("Response success 1 : " + success);
                                    RideUpdatesService.stopAlarm(context);
                                    // Set before finishing, so a broadcast that arrives in between
                                    // skips the cancelled alert.
                                    rideCancelled = true;
                                    updateRideCancelledStatus();
                                    Intent intent = new Intent(OnRideMapsActivity.this, GetTaxiMapsActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                                else if(success == 999)
                                {
                                    Toast.makeText(getApplicationContext(), "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                                    System.out.println("Response success 999 : " + success);
                                }
                                else if(success == 0)
                                {
                                    Toast.makeText(getApplicationContext(), "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                                    System.out.println("Response success 0 : " + success);
                                }
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                                System.out.println("Response success Nothing : ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                utilities.hideProgressDialog();
            }
        });

        // Adding request to request queue
        cancelRide.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT, 1, 1f));
        AppController.getInstance().addToRequestQueue(cancelRide);
    }
    /**
     * Resets the three trip flags to 0. commit writes synchronously, so the values are stored
     * before the next activity starts.
     */
    private void updateRideCancelledStatus()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("trip_booked", 0);
        editor.putInt("trip_started", 0);
        editor.putInt("trip_cancelled", 0);
        editor.commit();
    }

    /**
     * Cancelling takes two steps: this yes/no dialog, then a list of reasons whose tap sends the
     * request.
     */
    private void confirmationAlert()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View promptView = layoutInflater.inflate(R.layout.alert_message, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);
        // set prompts.xml to alert dialog builder
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertD = alertDialogBuilder.create();

        TextView heading = (TextView) promptView.findViewById(R.id.heading);
        TextView alertMessage = (TextView) promptView.findViewById(R.id.alertMessage);
        Button ok = (Button) promptView.findViewById(R.id.ok);
        Button cancel = (Button) promptView.findViewById(R.id.cancel);

        heading.setText("Confirmation");
        alertMessage.setText("Are you sure, you want to cancel the ride?");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();

                // The tapped item's index, 0 for the first entry up to 4 for the last, is the
                // reason sent to the server. Reordering this array changes what is sent.
                final CharSequence[] items = {"Driver unreachable", "Driver denied service", "Driver arrived late", "Drive too far", "Changed my mind"};

                AlertDialog.Builder builder = new AlertDialog.Builder(OnRideMapsActivity.this);
                builder.setTitle("Reason for cancellation");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        cancelRideRequest(item);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Cancellation")
                                .setAction("Ride Booking Cancelled")
                                .setLabel("Ride Booking Cancelled").build());
                    }
                });
                builder.show();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        // The dialog is shown only while the activity is not finishing.
        WeakReference<OnRideMapsActivity> weakActivity = new WeakReference<OnRideMapsActivity>(this);
        if(weakActivity.get() != null && !weakActivity.get().isFinishing()) {
            alertD.show();
        }
    }
    // Downloads the route used to draw the polyline
    private class DownloadTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // Stays empty when the download fails. ParserTask then fails to build a JSONObject
            // from it and its routes stay null.
            String data = "";

            try{
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            // Parsing runs in a second AsyncTask, keeping the JSON work off the main thread.
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);
        }
    }
    /**
     * Origin is the point passed in and destination is the pickup point. For a driver at 12.5,80.1
     * and pickup at 12.6,80.2, the query is origin=12.5,80.1&destination=12.6,80.2&sensor=false,
     * placed after URL_DIRECTIONS followed by json and a question mark.
     */
    private String getDirectionsUrl(double latitude, double longitude) {

        // Origin of route
        String str_origin = "origin=" + latitude + "," + longitude;

        // Destination of route
        String str_dest = "destination=" + passLatitude + "," + passLongitude;

        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = Constants.URL_DIRECTIONS + output + "?" + parameters;
        return url;
    }
    /** A method to download json data from url */
    private String downloadUrl(String strUrl) throws IOException {
        // Reads the whole body line by line into one string, dropping line breaks, which JSON
        // parsing does not need. Any exception inside the try leaves the empty string as the
        // result.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
        }finally{
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /** A class to parse the Google Directions in JSON format */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>> >{

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try{
                // An empty or non-JSON string throws here, so routes stays null.
                jObject = new JSONObject(jsonData[0]);
                // The parser's result is read in onPostExecute as a list of routes, each a list of
                // point maps holding lat and lng strings.
                DirectionJsonParser parser = new DirectionJsonParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();

            // Traversing through all the routes
            for(int i=0;i<result.size();i++){
                // Points are collected anew for each route, and lineOptions is replaced each time,
                // so after the loop it holds the last route, which is the one added to the map.
                points = new ArrayList<LatLng>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for(int j=0;j<path.size();j++){
                    HashMap<String,String> point = path.get(j);

                    // Each point map must hold numeric strings under lat and lng, or parseDouble
                    // throws.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // Line width is 10 pixels, and the colour is an opaque grey given in ARGB.
                lineOptions.width(10);
                lineOptions.color(0xff444444);

            }

            // Drawing polyline in the Google Map for the i-th route
            if(mMap != null && lineOptions != null)
                polylineFinal = mMap.addPolyline(lineOptions);
            // Runs even when no route was drawn, so the pickup marker is replaced and the camera
            // zooms to it after every route download.
            drawPassenger();

        }
    }
    /**
     * Both outcomes return without further action, so a granted CALL_PHONE takes effect on the
     * next tap of the call row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }
}
