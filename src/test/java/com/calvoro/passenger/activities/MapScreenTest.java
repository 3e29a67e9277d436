/*
 * Exercises the ride-booking screen against the fake server of the base class. Each test builds
 * the map activity through startMap, which stubs the geocoder on the new activity and waits until
 * the first nearest-drivers reply has filled the pickup time. The test then acts through views,
 * camera moves, fired alarms or the looper clock, and checks the recorded requests, stored
 * preferences, toasts, dialogs, the next started activity and the logs written by the map and
 * tracker. The tests cover launch routing, driver loading and reloading, the address line, camera
 * moves and the location icon, search, the ride request with its answer codes, cancel and
 * countdown, the confirmation panel, zoom bands, and the location and network checks.
 */
package com.calvoro.passenger.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.calvoro.passenger.AppTestBase;
import com.calvoro.passenger.R;
import com.calvoro.passenger.gettaxi.BillingActivity;
import com.calvoro.passenger.gettaxi.OnRideMapsActivity;
import com.calvoro.passenger.services.GetDriversService;
import com.calvoro.passenger.services.GetDriversServiceReceiver;
import com.calvoro.passenger.services.RequestRideService;
import com.calvoro.passenger.services.RequestRideServiceReceiver;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MapScreenTest extends AppTestBase {

    /**
     * Nearest-drivers answer with code 0, a min_dist of "3" and one female and one male driver;
     * the tests expect "3 min" and a female pointer icon for the first driver only.
     */
    private static final String TWO_DRIVERS = "{\"responseCode\":0,\"min_dist\":\"3\",\"drivers\":["
            + "{\"driverId\":1,\"lat\":12.975,\"lon\":77.599,\"name\":\"Anita\",\"gender\":\"female\"},"
            + "{\"driverId\":2,\"lat\":12.965,\"lon\":77.588,\"name\":\"Ravi\",\"gender\":\"male\"}]}";

    /** Starts the map screen, the geocoder answering with the given address lines, and waits for its first driver load. */
    private GetTaxiMapsActivity startMap(Intent intent, String... addressLines) {
        // putIfAbsent keeps an answer the test set before calling, falling back to the two-driver
        // answer.
        answers.putIfAbsent("nearestDrivers", TWO_DRIVERS.getBytes());
        // The activity is only created at this point, so its geocoder field exists and can be
        // stubbed before start and resume use it.
        ActivityController<GetTaxiMapsActivity> controller = Robolectric.buildActivity(GetTaxiMapsActivity.class, intent).create();
        Address address = new Address(Locale.getDefault());
        for (int i = 0; i < addressLines.length; i++) {
            address.setAddressLine(i, addressLines[i]);
        }
        shadowOf(controller.get().geocoder).setFromLocation(Arrays.asList(address));
        GetTaxiMapsActivity activity = controller.start().postCreate(null).resume().visible().get();
        // A non-empty pickup time marks the end of the first driver load; a reply with no usable
        // minutes would never end this wait.
        waitFor(() -> activity.pickUpTimeView.getText().length() > 0);
        return activity;
    }

    private static GoogleMap map(GetTaxiMapsActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Creating the map activity lets its launch check redirect; started intents without a
     * component are skipped, and any target other than the gender or ride screen is reported as
     * BillingActivity.
     */
    private Class<?> routedTo() {
        Robolectric.buildActivity(GetTaxiMapsActivity.class).create();
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next.getComponent() == null);
        return next.getComponent().getClassName().equals(GenderActivity.class.getName()) ? GenderActivity.class
                : next.getComponent().getClassName().equals(OnRideMapsActivity.class.getName()) ? OnRideMapsActivity.class
                : BillingActivity.class;
    }

    @Test
    public void launchIsRoutedByStoredState() {
        // With no stored gender the launch has to go to the gender choice.
        app.getSharedPreferences("p_gender", 0).edit().clear().commit();
        assertEquals(GenderActivity.class, routedTo());
        // Picking male is expected to store "male" and then open the map.
        Robolectric.setupActivity(GenderActivity.class).findViewById(R.id.male).performClick();
        assertEquals("male", app.getSharedPreferences("p_gender", 0).getString("p_gender", ""));
        assertEquals(GetTaxiMapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // trip_booked 1 means a ride is in progress and goes to the ride screen; with trip_booked
        // 0 and feed_back_status 1 the bill screen opens instead.
        prefs.edit().putInt("trip_booked", 1).commit();
        assertEquals(OnRideMapsActivity.class, routedTo());
        prefs.edit().putInt("trip_booked", 0).putInt("feed_back_status", 1).commit();
        assertEquals(BillingActivity.class, routedTo());

        // With cleared preferences the map itself opens: a three-item drawer with item 1 checked,
        // the action bar showing and a screen-view hit in the tracker log.
        prefs.edit().clear().commit();
        answer("nearestDrivers", TWO_DRIVERS);
        GetTaxiMapsActivity activity = startMap(new Intent());
        assertEquals(3, activity.mDrawerList.getCount());
        assertEquals(1, activity.mDrawerList.getCheckedItemPosition());
        assertTrue(activity.getActionBar().isShowing());
        assertTrue(logs("Tracker").contains("hit screen=Image~GET ME BOB type=screenview"));
    }

    @Test
    public void nearbyDriversAreMarkedAndReloadedOnEachTick() {
        answer("nearestDrivers", TWO_DRIVERS);
        GetTaxiMapsActivity activity = startMap(new Intent());
        // The first load asks for drivers around the device's own position.
        assertTrue(last("nearestDrivers").contains("lat=" + LAT + "&lon=" + LNG));
        // The female driver gets the female pointer and the male driver the plain one, at the
        // coordinates from the answer.
        assertTrue(logs("GoogleMap").contains("marker 12.975,77.599 ic_bob_pointer_female"));
        assertTrue(logs("GoogleMap").contains("marker 12.965,77.588 ic_bob_pointer"));
        assertEquals("3 min", activity.pickUpTimeView.getText().toString());
        assertEquals("Ride Now", activity.rideNowBtn.getText().toString());

        // A non-zero code on the next alarm tick shows the server's errorMessage as the pickup
        // time and turns the button into "Request Ride".
        answer("nearestDrivers", "{\"responseCode\":1,\"errorMessage\":\"No drivers around\"}");
        fireAlarm(GetDriversServiceReceiver.class, GetDriversService.class);
        waitFor(() -> activity.rideNowBtn.getText().toString().equals("Request Ride"));
        assertEquals("No drivers around", activity.pickUpTimeView.getText().toString());

        // Pausing the screen is expected to cancel the drivers alarm.
        activity.onPause();
        assertNull(alarm(GetDriversServiceReceiver.class));
    }

    @Test
    public void pickupAddressJoinsTheGeocoderLines() {
        // Three address lines from the geocoder are expected joined with ", ".
        GetTaxiMapsActivity activity = startMap(new Intent(), "12 Main St", "Springfield", "560001");
        waitFor(() -> activity.addressBar.getText().length() > 0);
        assertEquals("12 Main St, Springfield, 560001", activity.addressBar.getText().toString());
    }

    @Test
    public void cameraMovesReloadPastEightMetresAndColourTheLocationIcon() {
        Locale locale = Locale.getDefault();
        // Under a German locale, where formatted decimals would use a comma, the lat and lon query
        // values are expected to keep a dot, matching Java's plain string form of a double.
        Locale.setDefault(Locale.GERMANY);
        GetTaxiMapsActivity activity = startMap(new Intent());
        GoogleMap map = map(activity);
        // 0.00005 degrees of latitude is about 5.6 m (one degree is about 111 km), below the
        // eight-metre threshold, so no reload; the count stays at 1.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.00005, LNG), 15));
        idleFor(100);
        assertEquals(1, count("nearestDrivers"));

        // 0.01 degrees is about 1.1 km, so a second load follows at the new centre and the
        // location icon turns black.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG), 15));
        waitFor(() -> count("nearestDrivers") == 2);
        assertTrue(last("nearestDrivers").contains("lat=" + (LAT + 0.01)));
        assertEquals(R.drawable.ic_location_black, shadowOf(activity.myLocationImg.getDrawable()).getCreatedFromResId());

        // Tapping the location icon returns the camera to the device, reloads at LAT and turns the
        // icon green.
        activity.myLocationImg.performClick();
        waitFor(() -> count("nearestDrivers") == 3);
        assertTrue(last("nearestDrivers").contains("lat=" + LAT + "&"));
        assertEquals(R.drawable.ic_location_green, shadowOf(activity.myLocationImg.getDrawable()).getCreatedFromResId());
        Locale.setDefault(locale);
    }

    @Test
    public void mapLoadsAndFollowsTheCameraBeforeTheLocationPermission() {
        // With the location permission denied the screen asks for it, yet drivers still load and
        // follow camera moves.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        GetTaxiMapsActivity activity = startMap(new Intent());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG), 15));
        waitFor(() -> count("nearestDrivers") == 2);
        assertEquals(R.drawable.ic_location_black, shadowOf(activity.myLocationImg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchReopensTheMapOnThePlaceFound() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        // An empty search is refused with a toast and the search screen stays open.
        search.findViewById(R.id.searchButton).performClick();
        assertEquals("Please enter a place", ShadowToast.getTextOfLatestToast());
        assertTrue(!search.isFinishing());

        Address place = new Address(Locale.getDefault());
        place.setLatitude(13.0);
        place.setLongitude(77.5);
        // The search screen has its own geocoder, stubbed here to return one place.
        shadowOf(search.geocoder).setFromLocation(Arrays.asList(place));
        search.placeInput.setText("Airport");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(search::isFinishing);

        // The intent the search screen started opens the map at the place found, zoom 15, loads
        // drivers around it and shows the black location icon.
        GetTaxiMapsActivity activity = startMap(shadowOf(app).getNextStartedActivity());
        assertTrue(logs("GoogleMap").contains("camera 13.0,77.5 zoom 15.0"));
        assertTrue(last("nearestDrivers").contains("lat=13.0&lon=77.5"));
        assertEquals(R.drawable.ic_location_black, shadowOf(activity.myLocationImg.getDrawable()).getCreatedFromResId());
    }

    /**
     * Allotted-ride answer; the %d slot takes the response code under test.
     */
    private static final String ALLOTTED = "{\"responseCode\":%d,\"rideId\":7,\"driverId\":1,\"driverName\":\"Anita\","
            + "\"driverPhone\":\"9845012301\",\"dlat\":12.975,\"dlon\":77.599,\"avgRating\":4.5}";

    private GetTaxiMapsActivity confirmRide(String answer) {
        // Phone, id and name are the login data a request needs; without them the request is
        // refused.
        prefs.edit().putString("p_phone_number", "9845000000").putString("p_id", "42").putString("p_name", "Asha").commit();
        answer("requestRide", answer);
        GetTaxiMapsActivity activity = startMap(new Intent());
        // Ride Now opens the confirmation panel and confirm sends the request.
        activity.rideNowBtn.performClick();
        activity.confirmView.performClick();
        waitFor(() -> count("requestRide") == 1);
        return activity;
    }

    @Test
    public void confirmedRideRepeatsUntilADriverIsAllotted() {
        GetTaxiMapsActivity activity = confirmRide("{\"responseCode\":1}");
        // pickupTime carries the 3 minutes from the driver answer.
        assertTrue(last("requestRide").contains("p_id=42&lat=" + LAT + "&lon=" + LNG + "&pickupTime=3"));
        // Code 1 means no driver yet, so a waiting dialog shows while the request alarm repeats.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(logs("Tracker").contains("hit screen=Image~GET ME BOB type=event category=RIDE action=Ride Request label=Ride Request"));

        // On the next alarm tick code 0 allots a driver: the ride id, driver and trip_booked flag
        // are stored and the ride screen opens.
        answer("requestRide", String.format(ALLOTTED, 0));
        fireAlarm(RequestRideServiceReceiver.class, RequestRideService.class);
        waitFor(activity::isFinishing);
        assertEquals(1, prefs.getInt("trip_booked", 0));
        assertEquals(7, prefs.getLong("ride_id", 0));
        assertEquals("Anita", prefs.getString("driver_name", ""));
        assertEquals(OnRideMapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Leaving the screen is expected to cancel the request alarm.
        activity.onPause();
        assertNull(alarm(RequestRideServiceReceiver.class));
    }

    @Test
    public void rideRequestWithoutLoginIsRefused() {
        GetTaxiMapsActivity activity = startMap(new Intent());
        activity.confirmView.performClick();
        // The test expects this exact toast text, leading space included, and no request sent.
        assertEquals(" Please Login ....", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, count("requestRide"));
    }

    @Test
    public void allottedCodesOpenTheRideScreenAndOthersKeepWaiting() {
        // Codes 0, 4 and 5 all count as allotted and open the ride screen.
        for (int code : new int[]{0, 4, 5}) {
            GetTaxiMapsActivity activity = confirmRide(String.format(ALLOTTED, code));
            waitFor(activity::isFinishing);
            assertEquals(1, prefs.getInt("trip_booked", 0));
            assertEquals(OnRideMapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // A minute of fake clock proves the countdown was stopped: no further activity and no
            // toast.
            idleFor(60000);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(ShadowToast.getTextOfLatestToast());
            // One test method runs all three codes, so preferences and requests are reset between
            // rounds.
            prefs.edit().clear().commit();
            requests.clear();
        }
        // Code 3 is not one of the allotted codes, so the map keeps waiting and nothing is booked.
        GetTaxiMapsActivity activity = confirmRide(String.format(ALLOTTED, 3));
        settle();
        assertTrue(!activity.isFinishing());
        assertEquals(0, prefs.getInt("trip_booked", 0));
    }

    @Test
    public void cancellingThePromptCancelsAStoredRideAndRestartsTheMap() {
        GetTaxiMapsActivity activity = confirmRide("{\"responseCode\":1}");
        assertNotNull(alarm(RequestRideServiceReceiver.class));
        // A ride id stored while waiting is what the cancel prompt sends to the server.
        prefs.edit().putInt("trip_booked", 1).putLong("ride_id", 9).commit();
        answer("cancelRide", "{\"success\":1}");
        // Cancelling the prompt stops the request alarm at once.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancelPrompt).performClick();
        assertNull(alarm(RequestRideServiceReceiver.class));

        // The cancel request follows after fake-clock time passes, with req_id=9 and no reason,
        // and trip_booked goes back to 0 before the map restarts.
        idleFor(5000);
        waitFor(activity::isFinishing);
        assertEquals("cancelRide?req_id=9", last("cancelRide"));
        assertEquals(0, prefs.getInt("trip_booked", 1));
    }

    @Test
    public void countdownRunningOutRestartsTheMap() {
        GetTaxiMapsActivity activity = confirmRide("{\"responseCode\":1}");
        // After 60 s of fake clock with no driver, the countdown shows a toast, closes the screen
        // and cancels the alarm.
        idleFor(60000);
        assertEquals("Unable to register ride. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(alarm(RequestRideServiceReceiver.class));
    }

    @Test
    public void confirmationPanelOffersCashCouponAndCancel() {
        GetTaxiMapsActivity activity = startMap(new Intent());
        // Ride Now hides itself while the confirmation panel is open; cancelling the panel shows
        // it again.
        activity.rideNowBtn.performClick();
        assertEquals(View.GONE, activity.rideNowBtn.getVisibility());
        activity.paymentOptionsView.performClick();
        assertEquals("Only Cash payment is allowed for now.", ShadowToast.getTextOfLatestToast());
        activity.couponCodeView.performClick();
        AlertDialog coupon = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting an empty coupon shows the dialog's error view.
        coupon.findViewById(R.id.submit).performClick();
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.error).getVisibility());
        coupon.findViewById(R.id.cancel).performClick();
        activity.cancelConfirmationView.performClick();
        assertEquals(View.VISIBLE, activity.rideNowBtn.getVisibility());
    }

    @Test
    public void zoomFollowsTheNearestDriversMinutes() {
        // Pairs of min_dist and expected zoom; for example 5 minutes gives 11.5 and 0 minutes
        // gives 16.5.
        String[][] bands = {{"5", "11.5"}, {"4", "12.5"}, {"3", "12.8"}, {"2", "13.2"}, {"1", "13.8"}, {"0", "16.5"}};
        for (String[] band : bands) {
            answer("nearestDrivers", TWO_DRIVERS.replace("\"3\"", "\"" + band[0] + "\""));
            GetTaxiMapsActivity activity = startMap(new Intent());
            assertEquals(band[1], String.valueOf(map(activity).getCameraPosition().zoom));
        }
        ShadowLog.clear();
        requests.clear();
        // A min_dist of "3.5" is not a whole number: the pickup time stays empty and the map is
        // never cleared.
        answer("nearestDrivers", TWO_DRIVERS.replace("\"3\"", "\"3.5\""));
        // Built directly rather than through startMap, whose wait for pickup text would never end
        // with this answer.
        GetTaxiMapsActivity activity = Robolectric.setupActivity(GetTaxiMapsActivity.class);
        waitFor(() -> count("nearestDrivers") == 1);
        settle();
        assertEquals("", activity.pickUpTimeView.getText().toString());
        assertTrue(!logs("GoogleMap").contains("clear"));
    }

    @Test
    public void locationChecksAskForGpsAndNetwork() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off the screen opens the location settings for a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GetTaxiMapsActivity activity = startMap(new Intent());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows an alert with this title.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        activity = startMap(new Intent());
        assertEquals("Failed to detect internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
