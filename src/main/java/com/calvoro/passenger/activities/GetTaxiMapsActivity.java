/*
 * Passenger home map: decides on launch whether to stay here or forward to gender setup, the
 * on-ride screen or billing, based on saved preference flags. When it stays, the map camera centre
 * becomes the pickup point. Each move of more than about 8 m triggers a nearby-driver fetch
 * through Volley and a reverse-geocode task. Their results fill driversList, pickUpTime and the
 * address bar, which in turn drive the markers, the zoom and the Ride Now button. Confirming a
 * ride starts a one-minute countdown dialog, a RequestRideService alarm with its "requestRide"
 * receiver, and a direct ride request. Whichever first reports a ride saves it into
 * sharedPreferences and opens the on-ride screen; cancel and timeout tear these down in the same
 * order and restart this activity.
 */
package com.calvoro.passenger.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.Plus;
import com.calvoro.passenger.R;
import com.calvoro.passenger.app.AppController;
import com.calvoro.passenger.bean.DriverDetails;
import com.calvoro.passenger.bean.Place;
import com.calvoro.passenger.gettaxi.BillingActivity;
import com.calvoro.passenger.gettaxi.OnRideMapsActivity;
import com.calvoro.passenger.gps.GPSTracker;
import com.calvoro.passenger.location.LocationData;
import com.calvoro.passenger.location.LocationServiceTimer;
import com.calvoro.passenger.services.GetDriversService;
import com.calvoro.passenger.services.RequestRideService;
import com.calvoro.passenger.services.RideUpdatesService;
import com.calvoro.passenger.utility.Constants;
import com.calvoro.passenger.utility.Utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button on the screen, the camera listener for the map,
 * and the callback target of the location-settings GoogleApiClient, whose connection callbacks
 * have empty bodies.
 */
public class GetTaxiMapsActivity extends BaseActivity implements View.OnClickListener,
        GoogleMap.OnCameraChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for Log and VolleyLog output, taken from the simple class name.
     */
    private static String TAG = GetTaxiMapsActivity.class.getSimpleName();

    /**
     * Fetched from AppController in onCreate before any of the redirect branches, so it is set
     * whenever onCreate has run; it receives the screen view and the ride request and cancel
     * events.
     */
    private Tracker mTracker; // Google analytics

    /**
     * Assigned at most once per instance by setUpMapIfNeeded or setUpMapWithLocation from onStart;
     * both skip their work while it is non-null, so later onStart calls keep the existing map and
     * camera.
     */
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.

    /**
     * Turns green when the camera centre matches the device location at three decimals and black
     * otherwise; tapping it calls setMyLocation.
     */
    ImageView myLocationImg;

    /**
     * Its visibility doubles as the panel state: GONE means the confirmation panel is expanded,
     * which onBackPressed relies on to decide whether to collapse the panel or leave the screen.
     */
    Button rideNowBtn;

    /**
     * Shows the address joined by GetAddress for the current pickup point; tapping it opens
     * SearchActivity.
     */
    TextView addressBar;

    ImageView searchIcon;

    //---- Ride Now confirmation view items-------
    LinearLayout rideNowConfirmationView;
    /**
     * Tapping it only shows a toast that cash is the sole payment option.
     */
    LinearLayout paymentOptionsView;
    /**
     * Opens the coupon prompt; showCouponCodePrompt declares a local view with the same name,
     * which hides this field inside that method.
     */
    TextView couponCodeView;
    /**
     * Carries the id R.id.cancel, so onClick collapses the confirmation panel and restores the
     * Ride Now button when it is tapped.
     */
    TextView cancelConfirmationView;
    /**
     * Carries the id R.id.confirm, which starts the ride request flow in onClick once the stored
     * login details are present.
     */
    TextView confirmView;
    //---------------------------------------

    public AlertDialog alertDialog;

    /**
     * Holds the last camera centre given to loadDriversOnMap plus the address GetAddress found for
     * it; the driver fetch, the ride request URL and every camera zoom in mapBounding read their
     * coordinates from here.
     */
    Place pickUpLocation;

    /**
     * Camera centre at the time of the last driver fetch; onCameraChange measures each new centre
     * against it and moves it only after a move of more than 0.008 km.
     */
    double anchorLat, anchorLon;
    /**
     * Makes the first camera change only set the anchor, so that change measures zero distance and
     * does not fetch.
     */
    boolean first = true;

    /**
     * Shows the wait in whole minutes when drivers are listed, or the text held in message when
     * none are.
     */
    TextView pickUpTimeView;

    /**
     * Set to this activity in onCreate; dialogs, inflaters, broadcast registration and the ride
     * alarms all use it.
     */
    Context context;

    GPSTracker gpsTracker;

    /**
     * Reused for each marker in drawMarkers; holds the options of the last driver drawn.
     */
    MarkerOptions markerOption;

    /**
     * Whole minutes parsed from the server's "min_dist"; it sets the label, the zoom band in
     * mapBounding and the pickupTime parameter of the ride request.
     */
    int pickUpTime = 0;

    /**
     * Reverse geocoder for the default locale, used only on the background thread of GetAddress.
     */
    Geocoder geocoder;

    /**
     * Written by GetAddress.doInBackground and read by its onPostExecute; with maxResults of 1 it
     * holds at most one address.
     */
    List<Address> addresses;

    Utilities utilities;

    /**
     * Request code passed to startResolutionForResult when the location settings can be fixed by a
     * system dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Matches the "getDrivers" action; registered with mReceiver in onResume and released in
     * onPause.
     */
    IntentFilter intentFilter;

    /**
     * Request code passed with the fine-location permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Rebuilt from each driver response and read by markRidersOnMap and drawMarkers; its size
     * decides whether the Ride Now state or the empty state is shown.
     */
    ArrayList<DriverDetails> driversList = new ArrayList<DriverDetails>();

    /**
     * Created in onCreate; kept registered only between onResume and onPause.
     */
    public BroadcastReceiver mReceiver;
    /**
     * Countdown length for a ride request: 1 * 60 * 1000 = 60000 ms, one minute.
     */
    private final long startTime = 1 * 60 * 1000;
    /**
     * Countdown tick of 1000 ms, so the time label updates once per second.
     */
    private final long interval = 1 * 1000;

    /**
     * Created by showRequestingRidePromptWithCountDownTimer; dismissed by a ride response, by the
     * ride broadcast, by the cancel button or by the timer finishing.
     */
    private AlertDialog rideRequestAlertDialog;

    /**
     * Started together with the ride request dialog; each path that dismisses that dialog also
     * cancels it, so onFinish does not restart the screen after a ride is found.
     */
    private CountDownTimer countDownTimer;

    /**
     * Assigned by createCancelProgressDialog each time that method runs.
     */
    ProgressDialog cancelDialog;

    /**
     * Built once in showDialog and disconnected in onDestroy; because it is never set back to
     * null, the settings check runs at most once per instance.
     */
    GoogleApiClient googleApiClient;

    /**
     * Latest text for the empty state: the server's errorMessage, or a fixed text after a network
     * error; markRidersOnMap puts it on the time label.
     */
    String message;

    /**
     * True after activateRideNowButton and false after deActivateRideNowButton.
     */
    boolean riderAvailable;

    String latitude;
    String longitude;

    // ------------------------ onCreate method starts here ------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first and provides sharedPreferences, the drawer and frameLayout
        // that the rest of onCreate uses.
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        try {
            // getStringExtra returns null when the extra is absent, so .equals throws and the
            // empty catch absorbs it; the store listing opens only for an explicit "yes".
            if (i.getStringExtra("playstore").equals("yes")) {
                openPlayStorePlace();
            }
        } catch (Exception e) {

        }

        // Passenger id from the inherited preferences, forwarded to the gender screen when no
        // gender is stored.
        String p_id = sharedPreferences.getString("p_id", "");
        // Gender lives in its own preferences file named "p_gender", apart from the inherited
        // sharedPreferences.
        SharedPreferences genderPreferences = getSharedPreferences("p_gender", MODE_PRIVATE);
        String p_gender = genderPreferences.getString("p_gender", "");

        // An empty gender sends the user to GenderActivity with a cleared task; finish() does not
        // return, so the rest of onCreate still runs for this instance.
        if (p_gender.isEmpty()) {
            Intent genderIntent = new Intent(GetTaxiMapsActivity.this, GenderActivity.class);
            genderIntent.putExtra("PID", p_id);
            genderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            genderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            genderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(genderIntent);
            finish();
        }

        // obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();

        // Lets the analytics tracker collect the advertising id with its hits.
        mTracker.enableAdvertisingIdCollection(true);


        // Each flag defaults to 0 when absent, so a fresh install falls through to the map branch.
        int rideBooked = sharedPreferences.getInt("trip_booked", 0);
        int rideStarted = sharedPreferences.getInt("trip_started", 0);
        int feedBackStatus = sharedPreferences.getInt("feed_back_status", 0);

        // A booked or started trip takes precedence over pending feedback; with a cleared task the
        // on-ride screen replaces this one.
        if (rideBooked == 1 || rideStarted == 1) {
            Intent driverDetailIntent = new Intent(GetTaxiMapsActivity.this, OnRideMapsActivity.class);
            driverDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            driverDetailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            driverDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(driverDetailIntent);

        } else if (feedBackStatus == 1) {
            Intent billPage = new Intent(GetTaxiMapsActivity.this, BillingActivity.class);
            billPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            billPage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            billPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(billPage);

        } else {
            try {
                // The map layout is inflated into the base class's frameLayout instead of being
                // set as the content view; a failure is swallowed, and the view lookups below then
                // find nothing.
                getLayoutInflater().inflate(R.layout.activity_get_taxi_maps, frameLayout);
            } catch (Exception e) {
            }
            // The permission result arrives later, so the map setup in onStart checks the
            // permission again before enabling the my-location layer.
            if (!checkPermission()) {
                requestPermission();
            }
            // Created before onStart, which feeds the first camera position through
            // loadDriversOnMap into this object.
            pickUpLocation = new Place();
            //Setting the checked Navigation Drawer Item
            position = 1;
            mDrawerList.setItemChecked(position, true);

            context = this;

            // Addresses come back in the device locale, so the address bar follows the phone
            // language.
            geocoder = new Geocoder(this, Locale.getDefault());

            // Helper for network checks, toasts and the progress dialog used while cancelling.
            utilities = new Utilities(GetTaxiMapsActivity.this);

            setActionBarImage();

            // Created here and held for the activity's lifetime.
            gpsTracker = new GPSTracker(GetTaxiMapsActivity.this);

            addressBar = (TextView) findViewById(R.id.addressBar);

            myLocationImg = (ImageView) findViewById(R.id.myLocation);

            pickUpTimeView = (TextView) findViewById(R.id.pickUpTime);

            rideNowBtn = (Button) findViewById(R.id.rideNowBtn);

            searchIcon = (ImageView) findViewById(R.id.searchicon);

            rideNowConfirmationView = (LinearLayout) findViewById(R.id.ride_now_confirmation);
            paymentOptionsView = (LinearLayout) findViewById(R.id.payment_option);
            couponCodeView = (TextView) findViewById(R.id.coupon_code);
            cancelConfirmationView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);

            TextView cashTitleView = (TextView) findViewById(R.id.cash_title);

            // Each "getDrivers" tick of GetDriversService reloads the drivers for the pickup point.
            intentFilter = new IntentFilter("getDrivers");
            // Registered from onResume, so GetDriversService ticks only redraw while the screen is
            // in front; passing false keeps periodic refreshes from moving the camera.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    requestToFetchRiders(false);
                }
            };

            // Clears any ride-request polling carried over from an earlier request before this
            // screen starts fresh; onResume and onPause repeat it.
            RequestRideService.stopAlarm(this);
            // Started here and stopped only when back press leaves the screen from the map state.
            startService(new Intent(GetTaxiMapsActivity.this, LocationServiceTimer.class));

            //--Click Listeners----
            addressBar.setOnClickListener(this);
            // Every listener is this activity, so onClick dispatches by view id; the cancel and
            // confirm ids share names with views in other layouts that use their own listeners.
            myLocationImg.setOnClickListener(this);
            rideNowBtn.setOnClickListener(this);
            searchIcon.setOnClickListener(this);
            paymentOptionsView.setOnClickListener(this);
            couponCodeView.setOnClickListener(this);
            cancelConfirmationView.setOnClickListener(this);
            confirmView.setOnClickListener(this);


            //----perform Validations-------
            performValidations();
            //--------------------------------------

            sendScreenImageName();

        }
    }

    //---------onCreate method ends here-----------------


    private boolean checkPermission() {
        // Checks against the application context; true only for PERMISSION_GRANTED.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // Asks for fine location alone; the system shows its own dialog and replies through
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);

    }


    @Override
    protected void onPause() {
        // Undoes what onResume set up, in the same order: the driver receiver, then its alarm.
        super.onPause();
        // mReceiver was registered in onResume; unregistering here keeps driver ticks from
        // reaching a paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        GetDriversService.stopAlarm(this);
        // A pending ride request ends when the screen is left, as onResume would end it anyway, so
        // an allotted ride is not requested again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        RequestRideService.stopAlarm(this);
    }

    @Override
    protected void onDestroy() {
        // Runs after the base class teardown; only a client that showDialog actually built is
        // disconnected.
        super.onDestroy();
        // The location-settings client, built once per instance, is let go with it.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Neither branch acts on the result; the map setup methods check the permission themselves
        // when they run.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // All good!
                } else {
                    // Oups permission denied
                }
                break;
        }
    }

    /**
     * Uses checkCallingOrSelfPermission on this activity rather than ContextCompat, so it also
     * passes when an IPC caller holds the permission.
     */
    public boolean checkLocationPermission() {
        int res = this.checkCallingOrSelfPermission(ACCESS_FINE_LOCATION);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    //--------------- performValidations ---------------------

    private void performValidations() {

        // Network is checked first; when offline the dialog's OK finishes the screen and the GPS
        // check is skipped.
        if (!utilities.isNetworkAvailable()) {
            showAlertDialog(GetTaxiMapsActivity.this, "Failed to detect internet connection.", "Please enable Wi-Fi or Data to continue.", false);
        } else {
                // GPS is checked only with a working network; when it is off, showDialog starts
                // the location-settings check.
                if (!Utilities.isGPSEnabled()) {
                    Log.d(TAG, "Before enabling gps");
                    showDialog();
                    Log.d(TAG, "After enabling gps");
                }
        }
    }

    /**
     * The status argument is not read; every dialog from here gets the fail icon and an OK that
     * finishes the activity.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        // Stored in the public field, so each call replaces the reference to the previous dialog.
        alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        alertDialog.setIcon(R.drawable.fail);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK leaves the screen, since the map cannot load without a connection;
                // dismissing the dialog another way keeps the screen open.
                finish();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }


    //----------------showDialog() ---------------
    private void showDialog() {
        // The whole check sits inside the null test, so once a client exists, later calls while
        // GPS is still off do nothing.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addScope(Plus.SCOPE_PLUS_PROFILE).addScope(Plus.SCOPE_PLUS_LOGIN).
                            addOnConnectionFailedListener(this).build();
            // The settings request below is passed this client before it reports connected.
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            // The second setPriority replaces the first, so the request checked is for balanced
            // power accuracy.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The settings check covers exactly the one location request built above.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                    .checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {

                    // Only two status codes are handled; SUCCESS and any other code fall out of
                    // the switch with no action.
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(GetTaxiMapsActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Shows the constant's name as plain text when the settings cannot be
                            // changed from the app.
                            Toast.makeText(getApplicationContext(), "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }
    }


    //--------------- sendScreenImageName() -----------------

    private void sendScreenImageName() {
        // Screen name sent with the view hit; it identifies this screen in the analytics reports.
        mTracker.setScreenName("Image~GET ME BOB");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    //---------------onStart() ------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // A starting intent that carries coordinates centres the map there; otherwise the stored
        // device location is used.
        Intent intent = getIntent();
        try {
            // Only "latitude" is tested; a missing longitude reads as 0.0, and loadDriversOnMap
            // then skips the fetch.
            if (intent.hasExtra("latitude")) {
                double latitude = intent.getDoubleExtra("latitude", 0.0);
                double longitude = intent.getDoubleExtra("longitude", 0.0);

                setUpMapWithLocation(latitude, longitude);

            } else {

                // Falls back to the location LocationData holds; any exception from the setup is
                // absorbed by the empty catch.
                setUpMapIfNeeded();
            }

        } catch (Exception e) {

        }
    }

    //----------------------onResume() -- Starts ------------------------------
    @Override
    protected void onResume() {
        // Each return to the front rechecks network and GPS, stops ride-request polling, and
        // resumes the periodic driver refresh that onPause stopped.
        super.onResume();
        performValidations();
        RequestRideService.stopAlarm(GetTaxiMapsActivity.this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // Started after the receiver is registered, so the first "getDrivers" broadcast already
        // has a listener.
        GetDriversService.startAlarm(this);

    }

    //----------------- onResume() -- ends ------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back closes, in order of priority, the drawer, then the confirmation panel, and only
        // then leaves the screen.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawers();
        } else {
            // GONE here means the confirmation panel is open, so back collapses it instead of
            // leaving.
            if (rideNowBtn.getVisibility() == View.GONE) {
                collapse(rideNowConfirmationView);
                rideNowBtn.setVisibility(View.VISIBLE);

            } else {

                // Leaving stops the location timer service that onCreate started, then finishes
                // the screen.
                stopService(new Intent(GetTaxiMapsActivity.this, LocationServiceTimer.class));
                finish();

            }
        }
    }

    //-----------------onBackPressed ----

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();

            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // The my-location layer throws SecurityException before the location permission
                // is granted, so it is left off until then.
                if (checkPermission()) mMap.setMyLocationEnabled(true);
                // The Map is verified. It is now safe to manipulate the map.
                double latitude = LocationData.getInstance().getLatitude(GetTaxiMapsActivity.this);
                double longitude = LocationData.getInstance().getLongitude(GetTaxiMapsActivity.this);
                // The first camera change only sets the anchor in onCameraChange, so the explicit
                // loadDriversOnMap below makes the initial fetch.
                mMap.setOnCameraChangeListener(this);

                // The built-in my-location button is hidden; myLocationImg takes its place.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);

                // Zoom 15 is the starting view; mapBounding later changes it from the server's
                // pickup time.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.0f));

                // Green because the camera starts at the device's stored location.
                myLocationImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_green));

                // Passing true lets the first driver response zoom the camera to the wait time.
                loadDriversOnMap(new LatLng(latitude, longitude), true);
            }
        }
    }

    //---------setUpMapWithLocation() --------------------------------
    private void setUpMapWithLocation(double latitude, double longitude) {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // The my-location layer throws SecurityException before the location permission
                // is granted, so it is left off until then.
                if (checkPermission()) mMap.setMyLocationEnabled(true);
                // The Map is verified. It is now safe to manipulate the map.
                mMap.setOnCameraChangeListener(this);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Starts at the supplied point instead of the device location.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.0f));
                // Black because the supplied point is not taken to be the device location.
                myLocationImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_black));
                // As in setUpMapIfNeeded, the first load zooms to fit the wait once drivers
                // arrive.
                loadDriversOnMap(new LatLng(latitude, longitude), true);
            }

        }

    }

    //-----------------setUpMapWithLocation() ends here ----------------------------------------------------

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        try {
            // The camera target is the pickup point shown under the fixed centre of the screen.
            LatLng centerLatLng = cameraPosition.target;
            double latitude = centerLatLng.latitude;
            double longitude = centerLatLng.longitude;

            if (first) {
                first = false;
                anchorLat = centerLatLng.latitude;
                anchorLon = centerLatLng.longitude;
            }
            // Distance in kilometres from the anchor. For example, a pan of 0.0001 degrees of
            // latitude gives 0.0001 * 60 * 1.1515 * 1.609344 ≈ 0.0111 km, above 0.008, so it
            // fetches.
            double movedKm = distance(anchorLat, anchorLon, latitude, longitude, "K");
            // Only moves over about 8 m re-anchor and refetch; a NaN distance from acos of a value
            // just above 1 fails this test, so the camera stays put without a fetch.
            if (movedKm > 0.008) {

                anchorLat = latitude;
                anchorLon = longitude;
                // Hides any open keyboard once the pickup point has really moved.
                hideKeyboard();

                // The camera centre counts as the device's own location when that is known and
                // both coordinates match at three decimals, roughly 110 m of latitude. For example, 12.34567 and
                // 12.34612 both round to 12.346, so the icon turns green.
                if (mMap.getMyLocation() != null && getRoundedDouble(latitude) == getRoundedDouble(mMap.getMyLocation().getLatitude()) && getRoundedDouble(longitude) == getRoundedDouble(mMap.getMyLocation().getLongitude())) {

                    myLocationImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_green));

                } else {

                    myLocationImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_black));
                }

                // Passing false keeps a user's pan from being overridden by the zoom bands in
                // mapBounding.
                loadDriversOnMap(centerLatLng, false);
            }
        } catch (Exception e) {
            // Any failure, such as a null map, is only logged and the camera change is ignored.
            e.printStackTrace();
        }
    }

    //--------------onCameraChange ---

    private double getRoundedDouble(double value) {
        // Locale.US fixes '.' as the decimal separator so parseDouble can read the text back. For
        // example, 12.34567 formats as "12.346" and parses to 12.346.
        DecimalFormat threeDecimals = new DecimalFormat("##.000", DecimalFormatSymbols.getInstance(Locale.US));
        String roundedText = threeDecimals.format(value);
        return Double.parseDouble(roundedText);
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 nautical miles per degree
     * times 1.1515 gives statute miles; "K" converts to kilometres, "N" to nautical miles, and any
     * other unit returns miles.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // When both points are equal, rounding can push the cosine sum just over 1 and acos then
        // returns NaN.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if (unit.equals("N")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    // --------------deg2rad() & rad2deg() ------------------------

    private double deg2rad(double deg) {
        // Degrees to radians for the trigonometric calls in distance.
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        // Radians back to degrees, so the arc can be scaled by 60 nautical miles per degree.
        return (rad * 180.0 / Math.PI);
    }

    //--------------- loadDriversOnMap ----------------

    private void loadDriversOnMap(LatLng centerLatLng, boolean bounding) {
        // Updates pickUpLocation even for 0.0 coordinates, but fetches and geocodes only when both
        // are non-zero.
        double latitude = centerLatLng.latitude;
        double longitude = centerLatLng.longitude;

        pickUpLocation.setLatitude(latitude);
        pickUpLocation.setLongitude(longitude);

        if (latitude != 0.0 && longitude != 0.0) {
            requestToFetchRiders(bounding);
            // Each call starts a new geocode task; every task writes the shared addresses field.
            new GetAddress().execute();
        }
    }


    //-------------- drawMarkers()----------------------

    private void drawMarkers(ArrayList<DriverDetails> driversList, boolean bounding) {

        // An empty list draws nothing; markRidersOnMap has already cleared the map before calling
        // here.
        if (driversList.size() > 0) {
            for (DriverDetails driverDetails : driversList) {
                markerOption = new MarkerOptions().position(new LatLng(driverDetails.getDriverLat(), driverDetails.getDriverLon()));
                // Only the exact text "female" selects the female pointer; any other gender uses
                // the default pointer.
                if (driverDetails.getDriverGender().equals("female")) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bob_pointer_female));
                } else {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bob_pointer));
                }
                mMap.addMarker(markerOption);

                // mapBounding runs once per driver inside the loop, and each time animates to the
                // same pickup point and zoom.
                if (bounding) {
                    mapBounding();
                }
            }
        }
    }

    /**
     * pickUpTime is an int, so only whole minutes reach these bands: over 4 gives 11.5, 4 gives
     * 12.5, 3 gives 12.8, 2 gives 13.2, 1 gives 13.8, 0 gives 16.5, and a negative value leaves
     * the camera unchanged. Longer waits zoom out further.
     */
    private void mapBounding() {
        if (pickUpTime > 4.0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 11.5f));

        } else if (pickUpTime > 3.0 && pickUpTime <= 4.0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 12.5f));

        } else if (pickUpTime > 2.5 && pickUpTime <= 3.0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 12.8f));

        } else if (pickUpTime > 2.0 && pickUpTime <= 2.5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 13.0f));

        } else if (pickUpTime > 1.5 && pickUpTime <= 2.0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 13.2f));

        } else if (pickUpTime > 1.0 && pickUpTime <= 1.5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 13.5f));

        } else if (pickUpTime > 0.8 && pickUpTime <= 1.0) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 13.8f));

        } else if (pickUpTime > 0.5 && pickUpTime <= 0.8) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 14.2f));

        } else if (pickUpTime > 0.3 && pickUpTime <= 0.5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 14.7f));

        } else if (pickUpTime > 0.2 && pickUpTime <= 0.3) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 15.4f));

        } else if (pickUpTime > 0.1 && pickUpTime <= 0.2) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 15.8f));

        } else if (pickUpTime >= 0.0 && pickUpTime <= 0.1) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 16.5f));

        }
    }

    //--------------- requestToFetchRiders () -----------------------------

    private void requestToFetchRiders(final boolean bounding) {

        PackageInfo pInfo = null;
        try {
            // The installed version code travels with every driver fetch.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = pInfo.versionCode;

        String phoneNumber = sharedPreferences.getString("p_phone_number", "");
        // Only the phone number is URL-encoded; the coordinates are Java's default text for a
        // double, such as lat=12.3456&lon=77.1234.
        String url = Constants.URL_GET_NEAREST_DRIVERS + "?phone=" + Uri.encode(phoneNumber) + "&lat="+pickUpLocation.getLatitude()+"&lon="+pickUpLocation.getLongitude()+"&version=" + versionCode;

        // The list is emptied before the request is queued and again when a response arrives, so
        // it only ever holds the drivers of the latest response. Until that arrives it is empty.
        driversList.clear();
        JsonObjectRequest nearbyDriversRequest = new JsonObjectRequest(Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                driversList.clear();

                                // A non-zero code keeps the list empty and stores the server's
                                // errorMessage, so markRidersOnMap shows that text and the
                                // "Request Ride" label.
                                int responseCode = response.getInt("responseCode");
                                if (responseCode == 0) {

                                    JSONArray driverArray = response.getJSONArray("drivers");
                                    // "min_dist" is read as text and parsed as an integer; text
                                    // such as "2.5" throws NumberFormatException, caught below,
                                    // and nothing is redrawn.
                                    pickUpTime = Integer.valueOf(response.getString("min_dist"));

                                    for (int i = 0; i < driverArray.length(); i++) {
                                        JSONObject driverObj = driverArray.getJSONObject(i);
                                        DriverDetails driverDetails = new DriverDetails();
                                        driverDetails.setDriverId(driverObj.getLong("driverId"));
                                        driverDetails.setDriverLat(driverObj.getDouble("lat"));
                                        driverDetails.setDriverLon(driverObj.getDouble("lon"));
                                        driverDetails.setDriverName(driverObj.getString("name"));
                                        driverDetails.setDriverGender(driverObj.getString("gender"));
                                        // Every driver gets the same pickup time from the
                                        // response.
                                        driverDetails.setPickupTime(pickUpTime);
                                        driversList.add(driverDetails);
                                    }
                                } else {
                                    message = response.getString("errorMessage");
                                }
                                // Runs for both success and error codes, after the list is
                                // complete; bounding is passed through from the caller.
                                markRidersOnMap(bounding);

                            } else {
                                // A null body shows a busy toast and leaves the map as it was.
                                Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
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
                // A network error only sets the text; nothing is redrawn here, so it appears the
                // next time an empty list is drawn.
                message = "NO BOBS AROUND";

            }
        });
        // 5000 ms per try, 3 retries, with Volley's default backoff multiplier.
        nearbyDriversRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the app-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue(nearbyDriversRequest);

    }

    //--------------- requestToFetchRiders ends here -----------------------------


    //--------------- markRidersOnMap------------------------

    private void markRidersOnMap(boolean bounding) {
        try {
            // Both branches clear the map first, so markers from an earlier response never stay
            // behind.
            if (driversList.size() > 0) {
                mMap.clear();
                activateRideNowButton();

                // Values below 1 minute show as "0 min".
                if (pickUpTime > 0) {
                    pickUpTimeView.setText(pickUpTime + " min");
                } else {
                    pickUpTimeView.setText("0 min");
                }

                drawMarkers(driversList, bounding);
            } else {
                mMap.clear();

                if (bounding) {
                    // With no drivers and bounding on, the camera centres on the pickup point at
                    // zoom 15.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickUpLocation.getLatitude(), pickUpLocation.getLongitude()), 15.0f));
                }
                // The empty state keeps the button clickable but labels it "Request Ride" and sets
                // riderAvailable false.
                deActivateRideNowButton();
                // Shows the server or network error text kept in message.
                pickUpTimeView.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------- markRidersOnMap()---------------------

    private void activateRideNowButton() {
        // Both button states use the same colour, background and clickability; only the label and
        // riderAvailable differ.
        riderAvailable = true;
        rideNowBtn.setTextColor(getResources().getColor(R.color.ninja_green));
        rideNowBtn.setBackgroundResource(R.drawable.ridenow_active);
        rideNowBtn.setClickable(true);
        rideNowBtn.setText("Ride Now");
    }

    private void deActivateRideNowButton() {
        // Marks that the last response listed no drivers; the button itself stays clickable.
        riderAvailable = false;
        rideNowBtn.setTextColor(getResources().getColor(R.color.ninja_green));
        rideNowBtn.setBackgroundResource(R.drawable.ridenow_active);
        rideNowBtn.setClickable(true);
        rideNowBtn.setText("Request Ride");
    }

    public static void expand(final View v) {
        // Measures the panel's natural height before it is shown, to know the target of the
        // animation.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Starts from 1 px and makes the view visible, so the panel grows from almost nothing.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets height to the fraction of the target; the last frame switches to
                // WRAP_CONTENT so later content changes can resize the panel.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp per 4ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 4);
        // Duration is dp height times 4 ms; for example, 150 px at density 1.5 is 100 dp, giving
        // 400 ms.
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Uses the last measured height, so the panel must have been laid out for the shrink to be
        // visible.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0; the small height left
                // behind is reset to 1 by the next expand.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        // Duration equals dp height in ms; for example, 300 px at density 2 is 150 dp, giving 150
        // ms.
        v.startAnimation(a);
    }

    /**
     * Runs the reverse geocode off the main thread; the parameters and the returned text are not
     * used, and the result passes through the addresses field.
     */
    class GetAddress extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Asks for at most one address at the current pickup point; a lookup failure is
                // swallowed and onPostExecute runs anyway.
                addresses = geocoder.getFromLocation(pickUpLocation.getLatitude(),
                        pickUpLocation.getLongitude(), 1);
            } catch (Exception ex) {

            }
            return "success";

        }

        @Override
        protected void onPostExecute(String text) {

            try {
                // size() is called first, so a null list throws and the empty catch leaves the
                // address bar unchanged.
                if (addresses.size() > 0 && addresses != null) {
                    String localityString = "";

                    // Joins up to the first three address lines with ", "; for example, "12 Main
                    // St" and "Springfield" give "12 Main St, Springfield". Lines past the last
                    // one come back null and are skipped.
                    if (addresses.get(0).getAddressLine(0) != null && addresses.get(0).getAddressLine(0).length() > 0) {
                        localityString = addresses.get(0).getAddressLine(0);
                    }
                    if (addresses.get(0).getAddressLine(1) != null && addresses.get(0).getAddressLine(1).length() > 0) {
                        localityString += ", " + addresses.get(0).getAddressLine(1);
                    }
                    if (addresses.get(0).getAddressLine(2) != null && addresses.get(0).getAddressLine(2).length() > 0) {
                        localityString += ", " + addresses.get(0).getAddressLine(2);
                    }
                    // The same text goes to the bar and to pickUpLocation, so both show the latest
                    // completed lookup.
                    addressBar.setText(localityString);
                    pickUpLocation.setAddress(localityString);
                }
            } catch (Exception e) {
            }
        }
    }

    //----------------- showCouponCodePrompt () -----------

    private void showCouponCodePrompt() {

        // The prompt cannot be dismissed by back or outside taps; only its cancel button closes
        // it.
        LayoutInflater li = LayoutInflater.from(context);
        // This local view shadows the couponCodeView field for the rest of the method.
        View couponCodeView = li.inflate(R.layout.coupon_code_prompt, null);

        // set the prompt view to alertdialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setCancelable(false).setView(couponCodeView);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // get the views
        TextView heading = (TextView) couponCodeView.findViewById(R.id.heading);
        final EditText couponCode = (EditText) couponCodeView.findViewById(R.id.couponCodeInput);
        final TextView errorView = (TextView) couponCodeView.findViewById(R.id.error);
        Button submitButton = (Button) couponCodeView.findViewById(R.id.submit);
        Button cancelButton = (Button) couponCodeView.findViewById(R.id.cancel);

        //----Set typeFace of views----//
        heading.setTypeface(font);
        couponCode.setTypeface(font);
        errorView.setTypeface(font);
        submitButton.setTypeface(font);
        cancelButton.setTypeface(font);

        // Set button onClick Listener
        errorView.setVisibility(View.INVISIBLE);
        // Submit only reveals the error view; it does not close the dialog or send the code
        // anywhere.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String couponCodeString = couponCode.getText().toString();
                if (couponCodeString == null || couponCodeString.isEmpty()) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Centres on the map's own location fix at zoom 15; with no fix yet, getMyLocation is null,
     * the call throws, and the catch leaves the camera where it was.
     */
    private void setMyLocation() {

        try {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude())).zoom(15.0f).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------onClick--------------------------
    @Override
    public void onClick(View view) {

        // Every clickable view on the screen routes here, chosen by its resource id.
        switch (view.getId()) {

            case R.id.addressBar:
                Intent sourceIntent = new Intent(GetTaxiMapsActivity.this, SearchActivity.class);
                startActivity(sourceIntent);
                break;

            case R.id.rideNowBtn:
                // Hiding the button marks the panel as open for onBackPressed and the cancel case.
                rideNowBtn.setVisibility(View.GONE);
                expand(rideNowConfirmationView);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RIDE")
                        .setAction("Ride Request")
                        .setLabel("Ride Request")
                        .build());
                break;

            case R.id.cancel:
                // Reverses the rideNowBtn case and logs a cancellation event to analytics.
                collapse(rideNowConfirmationView);
                rideNowBtn.setVisibility(View.VISIBLE);
                //send Event to analytics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cancellation")
                        .setAction("Cancel Ride")
                        .setLabel("Cancel Ride")
                        .build());
                break;

            case R.id.searchicon:
                Intent searchIntent = new Intent(GetTaxiMapsActivity.this, SearchActivity.class);
                startActivity(searchIntent);
                break;

            case R.id.myLocation:
                // Moves the camera only; the resulting camera change triggers the driver fetch.
                setMyLocation();
                break;
            case R.id.confirm:

                String phoneNumber = sharedPreferences.getString("p_phone_number", "");
                String pId = sharedPreferences.getString("p_id", "");
                String name = sharedPreferences.getString("p_name", "");
                // All three login values must be non-empty; otherwise the user is told to log in
                // and the screen closes.
                if (phoneNumber.length() > 0 && pId.length() > 0 && name.length() > 0) {
                    // The countdown dialog starts first, so its timer exists before any response
                    // can cancel it.
                    showRequestingRidePromptWithCountDownTimer();
                    // The receiver is registered before the alarm starts, so the broadcast that
                    // the alarm leads to already has a listener.
                    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("requestRide"));
                    // The pickup coordinates are handed to the service as strings.
                    RequestRideService.startAlarm(context, "" + pickUpLocation.getLatitude(), "" + pickUpLocation.getLongitude());
                    // The direct request runs alongside the alarm polling; whichever reports a
                    // ride first finishes this screen.
                    requestForRide();
                } else {
                    Toast.makeText(GetTaxiMapsActivity.this, " Please Login ....", Toast.LENGTH_LONG).show();
                    finish();

                }

                break;

            case R.id.coupon_code:
                showCouponCodePrompt();
                break;

            case R.id.payment_option:
                utilities.showToast("Only Cash payment is allowed for now.", false);
                break;

        }
    }

    //-----------------onClick ends here----------------

    private void requestForRide() {

        // Pickup coordinates are copied into LocationData so the response saves the point captured
        // at request time, not a later camera position.
        LocationData.getInstance().setPickup_lat(pickUpLocation.getLatitude());
        LocationData.getInstance().setPickup_lon(pickUpLocation.getLongitude());

        String pId = sharedPreferences.getString("p_id", "");
        // Only the id and the rounded-minute pickup time join the coordinates in the query.
        String rideRequestUrl = Constants.URL_RIDE_REQUEST + "?p_id=" + pId + "&lat=" + pickUpLocation.getLatitude() + "&lon=" + pickUpLocation.getLongitude() + "&pickupTime=" + pickUpTime;

        JsonObjectRequest rideBookingRequest = new JsonObjectRequest(Request.Method.GET, rideRequestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Hides the helper's progress dialog, if one is showing, before
                            // handling the response.
                            utilities.hideProgressDialog();
                            if (response != null) {
                                int responseCode = response.getInt("responseCode");
                                // Codes 0, 4 and 5 are handled the same way; any other code leaves
                                // the dialog and timer running, so the broadcast or the timeout
                                // decides.
                                if (responseCode == 0) {
                                    // Cancelling before dismissing keeps onFinish from firing and
                                    // restarting this screen after the ride is found.
                                    countDownTimer.cancel();
                                    rideRequestAlertDialog.dismiss();
                                    long rideId = response.getLong("rideId");
                                    long driverId = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driverLat = response.getDouble("dlat");
                                    double driverLon = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    // Saves the ride so a later launch routes straight to the
                                    // on-ride screen.
                                    updateRideDetails(rideId, driverId, driverName, driverPhone,
                                            avgRating, driverLat, driverLon, LocationData.getInstance().getPickup_lat(),
                                            LocationData.getInstance().getPickup_lon());

                                    Intent onRequestedRideIntent = new Intent(GetTaxiMapsActivity.this, OnRideMapsActivity.class);
                                    // No flags are set here, unlike the other routes; finish()
                                    // removes this screen from the back stack.
                                    startActivity(onRequestedRideIntent);
                                    finish();

                                } else if (responseCode == 4) {
                                    countDownTimer.cancel();
                                    rideRequestAlertDialog.dismiss();
                                    long rideId = response.getLong("rideId");
                                    long driverId = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driverLat = response.getDouble("dlat");
                                    double driverLon = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    updateRideDetails(rideId, driverId, driverName, driverPhone,
                                            avgRating, driverLat, driverLon, LocationData.getInstance().getPickup_lat(),
                                            LocationData.getInstance().getPickup_lon());

                                    Intent onRequestedRideIntent = new Intent(GetTaxiMapsActivity.this, OnRideMapsActivity.class);
                                    startActivity(onRequestedRideIntent);
                                    finish();

                                } else if (responseCode == 5) {
                                    countDownTimer.cancel();
                                    rideRequestAlertDialog.dismiss();
                                    long rideId = response.getLong("rideId");
                                    long driverId = response.getLong("driverId");
                                    String driverName = response.getString("driverName");
                                    String driverPhone = response.getString("driverPhone");
                                    double driverLat = response.getDouble("dlat");
                                    double driverLon = response.getDouble("dlon");
                                    double avgRating = response.getDouble("avgRating");
                                    updateRideDetails(rideId, driverId, driverName, driverPhone,
                                            avgRating, driverLat, driverLon, LocationData.getInstance().getPickup_lat(),
                                            LocationData.getInstance().getPickup_lon());

                                    Intent onRequestedRideIntent = new Intent(GetTaxiMapsActivity.this, OnRideMapsActivity.class);
                                    startActivity(onRequestedRideIntent);
                                    finish();

                                }

                            } else {

                                // A null body shows a busy toast; the countdown keeps running.
                                Toast.makeText(getApplicationContext(), "Server is busy", Toast.LENGTH_LONG).show();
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
                // A failure is only logged; the alarm and the countdown keep running, so the
                // broadcast or the timeout still ends the request.
                VolleyLog.d(TAG, "Error: " + error.getMessage());

            }
        });
        // Timeout comes from Constants, with Volley's default retries and backoff.
        rideBookingRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(rideBookingRequest);
    }


    /**
     * Writes the trip_booked flag that onCreate reads to open the on-ride screen; the driver
     * coordinates are accepted but not stored.
     */
    private void updateRideDetails(long rideId, long driverId, String driverName, String driverPhone, double avgRating,
                                   double driverLat, double driverLon, double pickUpLatitude, double pickUpLongitude) {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putInt("trip_booked", 1);
        // Resets the started and cancelled flags, so a new booking does not inherit the state of
        // an earlier trip.
        sharedPrefsEditor.putInt("trip_started", 0);
        sharedPrefsEditor.putInt("trip_cancelled", 0);
        sharedPrefsEditor.putLong("ride_id", rideId);
        sharedPrefsEditor.putLong("driver_id", driverId);
        sharedPrefsEditor.putString("driver_name", driverName);
        sharedPrefsEditor.putString("driver_phone", driverPhone);
        // Rating and pickup coordinates are stored as text by string concatenation.
        sharedPrefsEditor.putString("avgRating", "" + avgRating);
        sharedPrefsEditor.putString("pickup_latitude", "" + pickUpLatitude);
        sharedPrefsEditor.putString("pickup_longitude", "" + pickUpLongitude);
        // commit writes synchronously, so the flags are on disk before the on-ride screen starts.
        sharedPrefsEditor.commit();
    }

    /**
     * Registered when a ride is confirmed and unregistered by cancel, by timeout and by onPause;
     * only intents carrying "ride_id" act.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a ride id are ignored, leaving the countdown running.
            if (intent.hasExtra("ride_id")) {
                countDownTimer.cancel();
                rideRequestAlertDialog.dismiss();

                long rideId = intent.getLongExtra("ride_id", 0);
                long driverId = intent.getLongExtra("driver_id", 0);
                String driverName = intent.getStringExtra("driverName");
                String driverPhone = intent.getStringExtra("driverPhone");
                double driverLat = intent.getDoubleExtra("driver_lat", 0);
                double driverLon = intent.getDoubleExtra("driver_long", 0);
                // Pickup coordinates arrive as strings and are parsed back to doubles here.
                double pickUpLatitude = Double.parseDouble(intent.getStringExtra("latitude"));
                double pickUpLongitude = Double.parseDouble(intent.getStringExtra("longitude"));
                double avgRating = intent.getDoubleExtra("avgRating", 0.0);

                updateRideDetails(rideId, driverId, driverName, driverPhone, avgRating, driverLat, driverLon, pickUpLatitude, pickUpLongitude);

                Intent onRequestedRideIntent = new Intent(GetTaxiMapsActivity.this, OnRideMapsActivity.class);
                startActivity(onRequestedRideIntent);
                finish();


            }
        }
    };

    //------------------------- showRequestingRidePrompt() --------------------

    private void showRequestingRidePromptWithCountDownTimer() {
        // Builds the countdown dialog; back and outside taps cannot close it, only its cancel
        // button.
        LayoutInflater li = LayoutInflater.from(context);
        View rideRequestPromptView = li.inflate(R.layout.request_ride_prompt, null);

        // set the prompt view to alertdialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setCancelable(false).setView(rideRequestPromptView);

        // create alert dialog
        rideRequestAlertDialog = alertDialogBuilder.create();

        // get the views
        TextView heading = (TextView) rideRequestPromptView.findViewById(R.id.heading);
        final TextView timeLeft = (TextView) rideRequestPromptView.findViewById(R.id.timeView);

        ProgressBar progressBar = (ProgressBar) rideRequestPromptView.findViewById(R.id.progressBar);
        // The spinner is shown for the whole wait.
        progressBar.setVisibility(View.VISIBLE);

        Button cancelRequestButton = (Button) rideRequestPromptView.findViewById(R.id.cancelPrompt);

        //----Set typeFace of views----//
        heading.setTypeface(font);
        timeLeft.setTypeface(font);
        cancelRequestButton.setTypeface(font);


        // Set button onClick Listener

        cancelRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Stops the polling and drops the receiver before closing, so no ride
                    // broadcast acts on the dismissed dialog.
                    RequestRideService.stopAlarm(context);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);

                    rideRequestAlertDialog.dismiss();
                    countDownTimer.cancel();
                    // Runs last, after everything else has stopped, to cancel a ride that may
                    // already have been booked.
                    cancelRideIfRegistered();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // show it
        rideRequestAlertDialog.show();


        // Ticks show minutes and seconds without padding; for example, 59400 ms left gives 59 s
        // and "0 : 59", and 5000 ms left gives "0 : 5".
        countDownTimer = new CountDownTimer(startTime, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;

                timeLeft.setText("" + minutes + " : " + seconds);
            }

            @Override
            public void onFinish() {
                try {
                    // A timeout tears down in the same order as the cancel button.
                    RequestRideService.stopAlarm(context);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
                    rideRequestAlertDialog.dismiss();
                    countDownTimer.cancel();
                    utilities.showToast("Unable to register ride. Please try again.", true);

                    // Restarts this screen in a cleared task, so the map reloads from scratch.
                    Intent intent = new Intent(context, GetTaxiMapsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // This instance finishes before its replacement starts.
                    finish();
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        countDownTimer.start();
    }

    private void cancelRideIfRegistered() {
        // The progress dialog cannot be cancelled by the user and stays until a later
        // hideProgressDialog or the restart.
        utilities.showProgressDialog("", "Please wait", false);
        // The 5000 ms delay gives a ride-request response still in flight time to set trip_booked
        // before it is read here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                int tripBooked = sharedPreferences.getInt("trip_booked", 0);
                // Booked rides are cancelled on the server; otherwise the screen simply restarts.
                if (tripBooked == 1) {

                    long rideId = sharedPreferences.getLong("ride_id", 0);
                    // A booked trip is cancelled only when its stored ride id is positive.
                    if (rideId > 0) {
                        cancelRideRequest(rideId);
                    }
                } else {
                    // With no booking, the cancel ends with a fresh copy of this screen.
                    Intent orderTaxiActivity = new Intent(GetTaxiMapsActivity.this, GetTaxiMapsActivity.class);
                    orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(orderTaxiActivity);
                }
            }
        }, 5000);
    }

    /**
     * Every outcome, including JSON errors and network failure, ends by restarting this screen;
     * the success path returns early so it restarts only once.
     */
    private void cancelRideRequest(long rideId) {
        JsonObjectRequest cancelRequest = new JsonObjectRequest(Request.Method.GET, Constants.URL_CANCEL_RIDE + "?req_id=" + rideId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {

                            if (result != null) {
                                int status = result.getInt("success");
                                // "success" 1 stops ride update polling and clears the trip flags
                                // before restarting; 999 and 0 only show a toast and fall through
                                // to the restart below.
                                if (status == 1) {
                                    RideUpdatesService.stopAlarm(context);
                                    updateRideCancelledStatus();
                                    Intent orderTaxiActivity = new Intent(GetTaxiMapsActivity.this, GetTaxiMapsActivity.class);
                                    orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    finish();
                                    startActivity(orderTaxiActivity);
                                    // Hidden after the restart starts, then the return skips the
                                    // shared restart below.
                                    utilities.hideProgressDialog();
                                    return;
                                } else if (status == 999) {
                                    Toast.makeText(GetTaxiMapsActivity.this, "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                                } else if (status == 0) {
                                    Toast.makeText(GetTaxiMapsActivity.this, "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(GetTaxiMapsActivity.this, "Sorry ..! You cant cancel the ride..", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached for every non-success result, after the toast if one was shown.
                        utilities.hideProgressDialog();
                        Intent orderTaxiActivity = new Intent(GetTaxiMapsActivity.this, GetTaxiMapsActivity.class);
                        orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivity(orderTaxiActivity);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure also closes the progress dialog and restarts, so the user is
                // never left waiting.
                utilities.hideProgressDialog();
                Intent orderTaxiActivity = new Intent(GetTaxiMapsActivity.this, GetTaxiMapsActivity.class);
                orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                orderTaxiActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(orderTaxiActivity);

            }
        });
        cancelRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(cancelRequest);
    }

    /**
     * Resetting all three flags makes the next onCreate stay on the map instead of routing to the
     * on-ride or billing screen.
     */
    private void updateRideCancelledStatus() {
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putInt("trip_booked", 0);
        sharedPrefsEditor.putInt("trip_started", 0);
        sharedPrefsEditor.putInt("trip_cancelled", 0);
        // Synchronous commit, so the reset is saved before this screen restarts.
        sharedPrefsEditor.commit();

    }

    /**
     * Its one button has an empty listener, so pressing it just lets the dialog close.
     */
    private void createCancelProgressDialog(String title, String message, String buttonMsg) {
        cancelDialog = new ProgressDialog(this);
        cancelDialog.setTitle(title);
        cancelDialog.setMessage(message);
        cancelDialog.setButton(buttonMsg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        cancelDialog.show();
    }

    public void openPlayStorePlace() {

        // Opens the app's store listing in whichever app handles the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calvoro.passenger"));
        startActivity(intent);
    }

    /**
     * Nothing is done on connect; the settings check relies on its PendingResult callback instead.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * A suspended connection is ignored.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, so the settings dialog simply does not appear.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


}
