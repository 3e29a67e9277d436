/*
 * Exercises the ride and bill screens and the directions parser against the fake server of the
 * base class. startRide stores the preferences that a booked ride leaves behind and sets up the
 * ride screen, keeping its controller so a test can pause, stop, restart or destroy it. The tests
 * then fire the ride-updates alarm with different rideDetails codes and check the driver details,
 * map log lines, cancel flow, calling, and which screen opens next. The last test feeds a
 * directions JSON object straight to the parser.
 */
package com.calvoro.passenger.gettaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvoro.passenger.AppTestBase;
import com.calvoro.passenger.R;
import com.calvoro.passenger.activities.GetTaxiMapsActivity;
import com.calvoro.passenger.services.RideUpdatesService;
import com.calvoro.passenger.services.RideUpdatesServiceReceiver;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RideScreenTest extends AppTestBase {

    /**
     * Kept in a field so the tracking test can drive the same screen through pause, stop, restart
     * and destroy.
     */
    private ActivityController<OnRideMapsActivity> ride;

    private OnRideMapsActivity startRide() {
        // Pickup coordinates are stored as strings, and the ride id as a long.
        prefs.edit().putInt("trip_booked", 1).putLong("ride_id", 7).putString("pickup_latitude", "" + LAT)
                .putString("pickup_longitude", "" + LNG).putString("driver_name", "Anita")
                .putString("driver_phone", "9845012301").putString("avgRating", "4.5").commit();
        // setup runs create, start, postCreate, resume and visible.
        ride = Robolectric.buildActivity(OnRideMapsActivity.class).setup();
        return ride.get();
    }

    private static String startedActivity(android.app.Activity activity) {
        // Pops the next started intent, so each call sees a later one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rideScreenTracksTheDriverUntilTheBill() {
        answer("rideDetails", "{\"responseCode\":0,\"dlat\":12.98,\"dlon\":77.6,\"driverName\":\"Anita\","
                + "\"driverPhone\":\"9845012301\",\"vehicleNumber\":\"KA 01 AB 1234\",\"avgRating\":3.5}");
        // The directions request's last path segment is "json", so this answer serves the route
        // drawing checked by the polyline log line below.
        answer("json", "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_dfnA_gsxMns@v`@\"}}]}]}]}");
        OnRideMapsActivity activity = startRide();
        assertEquals("Anita", activity.driverNameView.getText().toString());
        assertTrue(logs("Tracker").contains("hit screen=Image~ON TRIP VIEW type=screenview"));

        // While stopped the screen makes no ride-details request, even after ten seconds of fake
        // clock.
        ride.pause().stop();
        idleFor(10000);
        settle();
        assertEquals(0, count("rideDetails"));
        // Once resumed, polling restarts and the answer fills vehicle number and rating.
        ride.restart().resume();
        idleFor(10000);
        waitFor(() -> activity.vehicleNumView.getText().length() > 0);
        assertEquals("rideDetails?ride_id=7", last("rideDetails"));
        assertEquals("KA 01 AB 1234", activity.vehicleNumView.getText().toString());
        assertEquals(3.5f, activity.ratingBar.getRating(), 0.01f);
        assertTrue(logs("GoogleMap").contains("marker 12.98,77.6 ic_bob_pointer"));
        waitFor(() -> logs("GoogleMap").contains("polyline 2 points 12.98,77.6 -> 12.9716,77.5946"));
        // Directions are asked from the driver position to the stored pickup, with sensor=false.
        assertEquals("json?origin=12.98,77.6&destination=" + LAT + "," + LNG + "&sensor=false", last("json"));

        // Code 1 hides the cancel button and moves the camera to the driver's new position at zoom
        // 15.
        answer("rideDetails", "{\"responseCode\":1,\"dlat\":12.99,\"dlon\":77.61}");
        fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
        waitFor(() -> activity.cancelRideButton.getVisibility() == View.GONE);
        assertTrue(logs("GoogleMap").contains("camera 12.99,77.61 zoom 15.0"));

        // Code 2 carries the fare, opens the bill screen and cancels the updates alarm.
        answer("rideDetails", "{\"responseCode\":2,\"fare\":\"36.00\"}");
        fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
        waitFor(activity::isFinishing);
        assertEquals(BillingActivity.class.getName(), startedActivity(activity));
        assertNull(alarm(RideUpdatesServiceReceiver.class));

        ride.pause().stop().destroy();
        // A fresh ride screen meets the same code 2 answer on its first tick, and only one bill
        // screen is started.
        OnRideMapsActivity second = startRide();
        fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
        waitFor(second::isFinishing);
        assertEquals(BillingActivity.class.getName(), startedActivity(second));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void rideCancelledByTheServerAlertsThenOpensTheMap() {
        // Code 3 shows the cancelled alert; OK sets trip_cancelled to 0 and opens the map.
        answer("rideDetails", "{\"responseCode\":3}");
        OnRideMapsActivity activity = startRide();
        fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        View alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertMessage).getRootView();
        assertEquals("Ride has been cancelled. Please try again. Thanks.",
                ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
        alert.findViewById(R.id.ok).performClick();
        assertEquals(0, prefs.getInt("trip_cancelled", 1));
        assertEquals(GetTaxiMapsActivity.class.getName(), startedActivity(activity));

        // After destroy no further ride-details requests are made.
        ride.pause().stop().destroy();
        long polls = count("rideDetails");
        idleFor(10000);
        settle();
        assertEquals(polls, count("rideDetails"));
    }

    @Test
    public void callViewDialsTheDriverOnceCallingIsAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnRideMapsActivity activity = startRide();
        // The first tap only asks for CALL_PHONE; once granted, a tap starts ACTION_CALL to the
        // stored driver phone.
        activity.callView.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.callView.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9845012301", call.getDataString());
    }

    /**
     * Taps cancel, confirms with OK, then picks the list item at index reason from the next
     * dialog.
     */
    private static void cancelWithReason(OnRideMapsActivity activity, int reason) {
        activity.cancelRideButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason);
    }

    @Test
    public void cancellingSendsTheReasonAndOnlySuccessClearsTheRide() {
        // Any success value other than 1 shows a toast and keeps the ride booked.
        answer("cancelRide", "{\"success\":999}");
        OnRideMapsActivity activity = startRide();
        cancelWithReason(activity, 3);
        waitFor(() -> "Sorry ..! You cant cancel the ride..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, prefs.getInt("trip_booked", 0));

        answer("cancelRide", "{\"success\":1}");
        cancelWithReason(activity, 4);
        waitFor(activity::isFinishing);
        // The chosen index is sent as reason, and success 1 clears trip_booked and opens the map.
        assertEquals("cancelRide?req_id=7&reason=4", last("cancelRide"));
        assertEquals(0, prefs.getInt("trip_booked", 1));
        assertEquals(GetTaxiMapsActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void billShowsTheFareAndLeavingClearsTheFeedback() {
        prefs.edit().putInt("feed_back_status", 1).putString("fare", "36.00").commit();
        // The bill reads the stored fare, and OK resets feed_back_status to 0 and opens the map.
        BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
        assertEquals("Fare: 36.00", ((TextView) activity.findViewById(R.id.fare)).getText().toString());
        activity.findViewById(R.id.ok).performClick();
        assertEquals(0, prefs.getInt("feed_back_status", 1));
        assertEquals(GetTaxiMapsActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void directionsDecodeEveryStepOfEveryLeg() throws Exception {
        // One route with one leg of two steps; the points of every step join into one list of
        // three, each a map with "lat" and "lng" held as strings.
        List<List<HashMap<String, String>>> routes = new DirectionJsonParser().parse(new JSONObject(
                "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U\"}},"
                        + "{\"polyline\":{\"points\":\"_flwFn`faV_mqNvxq`@\"}}]}]}]}"));
        assertEquals(1, routes.size());
        assertEquals(3, routes.get(0).size());
        assertEquals("38.5", routes.get(0).get(0).get("lat"));
        assertEquals("-120.2", routes.get(0).get(0).get("lng"));
        assertEquals("40.7", routes.get(0).get(1).get("lat"));
        assertEquals("-126.453", routes.get(0).get(2).get("lng"));
    }
}
