/*
 * Robolectric tests that drive the app's background services and check what each one leaves
 * behind: posted notifications, database rows, shared preferences, local broadcasts, server
 * requests and log lines. Server replies are scripted through the base class with answer() and the
 * answers map, and the tests poll with waitFor because the services finish their work after the
 * call that starts them. The receive and push helpers are shared. receive registers a
 * local-broadcast listener before the service runs. push starts the GCM listener with one message
 * and returns the single notification it posted. The ride-updates test is ordered: each scripted
 * answer is consumed by the next alarm firing.
 */
package com.calvoro.passenger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.calvoro.passenger.AppTestBase;
import com.calvoro.passenger.R;
import com.calvoro.passenger.activities.NotificationsActivity;
import com.calvoro.passenger.bean.CalvoRoNotification;
import com.calvoro.passenger.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends AppTestBase {

    /**
     * Returns a live list that the receiver appends to whenever a local broadcast with this action
     * arrives. It must be called before the service is started so that no broadcast is missed, and
     * callers poll its size rather than reading it once.
     */
    private List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * The extras are alternating key and value strings, so push("x", "type", "offer") adds
     * type=offer. An odd count throws ArrayIndexOutOfBoundsException when extras[i + 1] is read.
     */
    private Notification push(String from, String... extras) {
        Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", from);
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // startCommand hands the intent to onStartCommand, which passes the "from" value and the
        // remaining extras to the listener's onMessageReceived.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() > 0);
        // The wait ends as soon as one notification exists, and this check then fails the test if
        // the message produced more than one.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void offerMessageIsStoredAndNotifiedAsBulk() {
        Notification notification = push("/topics/global", "type", "offer", "title", "Half fare",
                "message", "50% off today", "expiryDate", "2026-12-31");
        assertEquals("50% off today", notification.extras.getString(Notification.EXTRA_TEXT));
        // A content PendingIntent can hold a back stack of intents, and the last saved intent is
        // the activity shown on top, so that is the one compared.
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NotificationsActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        CalvoRoNotification stored = new DatabaseHandler(app).getAllNotifications().get(0);
        assertEquals("Half fare", stored.getTitle());
        assertEquals("2026-12-31", stored.getExpiryDate());
        // The Tracker stub logs each hit as "hit screen=<name>" followed by its fields in
        // insertion order; screen=null means no screen name was set on that tracker.
        assertTrue(logs("Tracker").contains("hit screen=null type=event category=Notification action=Bulk label=Bulk"));
    }

    @Test
    public void imageMessagePostsThePictureAndCountsAsTargeted() {
        // The bytes are served under the path offer.png, so the imageUrl built below from the
        // server property resolves to them.
        answers.put("offer.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        // The sender here is a plain id rather than a /topics/ path, and no type is given. The
        // expected result is a picture-style notification, no stored row, and a Targeted event
        // instead of Bulk.
        Notification notification = push("12345", "title", "New", "message", "Look",
                "imageUrl", System.getProperty("calvoro.server") + "offer.png");
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertTrue(new DatabaseHandler(app).getAllNotifications().isEmpty());
        assertTrue(logs("Tracker").contains("hit screen=null type=event category=Notification action=Targeted label=Targeted"));
    }

    @Test
    public void notificationsScreenListsTheStoredRowsNewestFirst() {
        DatabaseHandler db = new DatabaseHandler(app);
        db.addNotification(new CalvoRoNotification("offer", "Half fare", "50% off", "2026-12-17 09:00", null));
        // This row is added second and has the later timestamp. Its apostrophes check that quoted
        // text survives the database round trip unchanged.
        db.addNotification(new CalvoRoNotification("notification", "Driver's note", "It's 'late'", "2026-12-17 10:00", null));
        ListView list = (ListView) Robolectric.setupActivity(NotificationsActivity.class).findViewById(R.id.notificationList);
        assertEquals(2, list.getAdapter().getCount());
        // Adapter items are maps with "title" and "detail" keys. Item 0 is the 10:00 row, which
        // shows that the list is ordered newest first.
        Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Driver's note", newest.get("title"));
        // detail is the message, a newline, then the stored timestamp.
        assertEquals("It's 'late'\n2026-12-17 10:00", newest.get("detail"));
    }

    private void register(String phone) {
        Intent intent = new Intent(app, RegistrationIntentService.class).putExtra("sendToken", true).putExtra("phone", phone);
        // Calls onHandleIntent directly on the created service instead of going through the
        // IntentService queue. The call is legal because the test shares the service's package.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void pushTokenIsSentAndOnlySuccessCountsAsSent() {
        List<Intent> completed = receive("registration_complete");
        answer("updateGcmToken", "{\"success\":1}");
        register("9845000000");
        waitFor(() -> prefs.contains("sent_token_to_server"));
        assertTrue(prefs.getBoolean("sent_token_to_server", false));
        // The InstanceID stub's token is a UUID with its dashes removed, so it is only letters and
        // digits and matches \w+.
        assertTrue(last("updateGcmToken").matches("updateGcmToken\\?phone=9845000000&gcmtoken=\\w+"));
        assertTrue(logs("GcmPubSub").contains("subscribed /topics/global"));
        // A successful send produces exactly one registration_complete broadcast.
        assertEquals(1, completed.size());

        // An error reply must clear the sent flag, yet the completion broadcast is still expected,
        // so the count reaches 2.
        answer("updateGcmToken", "{\"error\":\"no phone\"}");
        register("9845000000");
        // The default of true means the wait ends only once the key is present and stored as
        // false, not merely when it is absent.
        waitFor(() -> !prefs.getBoolean("sent_token_to_server", true));
        assertEquals(2, completed.size());
    }

    @Test
    public void rideRequestServiceStopsOnlyOnceADriverIsAllotted() {
        // The service reads p_id from preferences; the request URL checked below shows it sent as
        // p_id=42.
        prefs.edit().putString("p_id", "42").commit();
        List<Intent> allotted = receive("requestRide");
        // Code 1 is expected to leave the service running and broadcast nothing. Code 4 below is
        // expected to broadcast and stop it.
        answer("requestRide", "{\"responseCode\":1}");
        Intent start = new Intent(app, RequestRideService.class).putExtra("latitude", "12.9").putExtra("longitude", "77.6");
        RequestRideService service = Robolectric.buildService(RequestRideService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> count("requestRide") == 1);
        // Only negative checks follow, so pending work is allowed to run first; otherwise a late
        // broadcast or stopSelf could go unseen.
        settle();
        assertEquals("requestRide?p_id=42&lat=12.9&lon=77.6", last("requestRide"));
        assertTrue(allotted.isEmpty());
        assertTrue(!shadowOf(service).isStoppedBySelf());

        answer("requestRide", "{\"responseCode\":4,\"rideId\":7,\"driverId\":1,\"driverName\":\"Anita\","
                + "\"driverPhone\":\"9845012301\",\"dlat\":12.975,\"dlon\":77.599,\"avgRating\":4.5}");
        // A second start command with startId 2 makes the already-running service send its request
        // again, this time receiving the allotted-driver answer.
        service.onStartCommand(start, 0, 2);
        waitFor(() -> allotted.size() == 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // rideId 7 from the reply is carried as a long extra, while the latitude is echoed from
        // the start intent.
        assertEquals(7, allotted.get(0).getLongExtra("ride_id", 0));
        assertEquals("12.9", allotted.get(0).getStringExtra("latitude"));
    }

    @Test
    public void rideDetailsAreStoredByCodeAndEndedOrCancelledStopTheAlarm() {
        List<Intent> updates = receive("rideUpdates");
        // These are the only two preferences, which is why the code 9 step expects prefs.getAll()
        // to still hold exactly 2: an unknown code stores nothing.
        prefs.edit().putLong("ride_id", 7).putInt("trip_booked", 1).commit();
        RideUpdatesService.startAlarm(app);
        // The answers are consumed in order, one per alarm firing: code 9 (unknown), 0 (driver
        // details), 1 (trip started), then 2 (trip ended with fare).
        String[] answers = {"{\"responseCode\":9}",
                "{\"responseCode\":0,\"dlat\":12.98,\"dlon\":77.6,\"driverName\":\"Anita\",\"driverPhone\":\"9845012301\","
                        + "\"vehicleNumber\":\"KA 01 AB 1234\",\"avgRating\":4}",
                "{\"responseCode\":1,\"dlat\":12.99,\"dlon\":77.61}", "{\"responseCode\":2,\"fare\":\"36.00\"}"};
        for (int i = 0; i < answers.length; i++) {
            answer("rideDetails", answers[i]);
            fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
            // The lambda needs an effectively final copy of the changing loop index.
            final int sent = i + 1;
            // Every poll broadcasts one rideUpdates intent whatever the code, so after answer i
            // the count is i + 1.
            waitFor(() -> updates.size() == sent);
            if (i == 0) {
                assertEquals(2, prefs.getAll().size());
            } else if (i == 1) {
                // The JSON value 4 is stored as the string "4.0", so the rating passes through a
                // floating-point type.
                assertEquals("4.0", prefs.getString("avgRating", ""));
                assertEquals("12.98", prefs.getString("driver_latitude", ""));
                assertEquals("KA 01 AB 1234", prefs.getString("driver_vehicle", ""));
                assertEquals("9845012301", prefs.getString("driver_phone", ""));
            } else if (i == 2) {
                assertEquals(1, prefs.getInt("trip_started", 0));
                assertEquals("77.61", prefs.getString("driver_longitude", ""));
            }
            // The alarm must remain after the answers at i = 0, 1 and 2, and be gone after the
            // ended-trip answer at i = 3.
            assertEquals(i < 3, alarm(RideUpdatesServiceReceiver.class) != null);
        }
        // The last answer was the ended trip.
        assertEquals("rideDetails?ride_id=7", last("rideDetails"));
        assertEquals("36.00", prefs.getString("fare", ""));
        assertEquals(1, prefs.getInt("feed_back_status", 0));
        // The defaults of 1 make a missing key fail this check, so both flags must be explicitly
        // stored as 0.
        assertEquals(0, prefs.getInt("trip_booked", 1) + prefs.getInt("trip_started", 1));
        assertNull(alarm(RideUpdatesServiceReceiver.class));

        RideUpdatesService.startAlarm(app);
        answer("rideDetails", "{\"responseCode\":3}");
        fireAlarm(RideUpdatesServiceReceiver.class, RideUpdatesService.class);
        // This is the fifth broadcast overall: four from the loop plus this cancelled-trip poll,
        // which must also cancel the alarm.
        waitFor(() -> updates.size() == 5);
        assertEquals(1, prefs.getInt("trip_cancelled", 0));
        assertNull(alarm(RideUpdatesServiceReceiver.class));
    }
}
