/*
 * Gives every app test one fake server and one prepared device. A static block starts an HTTP
 * server on a free loopback port and points the calvoro.server property at it, so every app URL
 * reaches this server. The server answers each request by the last segment of its path, from the
 * answers map, and logs it into requests. Before each test setUpDevice clears both maps, grants
 * fine location, fixes a GPS position and stores a gender. The helpers then drive the main looper
 * and the shadowed alarm manager and services, letting a test wait for background network replies
 * and fire repeating alarms as Android would.
 */
package com.calvoro.passenger;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host for the app's tests: an HTTP server on 127.0.0.1 that answers each endpoint
 * (the last part of its path) with what the test set and records the requests, a device placed
 * at 12.9716,77.5946 with the location permission granted, a stored gender, and the alarms and
 * services that Android would run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Device position every test starts from, and the value tests expect in lat and lon query
     * parameters.
     */
    protected static final double LAT = 12.9716, LNG = 77.5946;

    /**
     * Keyed by the last segment of the request path; shared by every test class, hence cleared
     * before each test.
     */
    protected static final Map<String, byte[]> answers = new ConcurrentHashMap<>();

    /**
     * Thread-safe list, because the server thread appends while the test thread reads.
     */
    protected static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 lets the system choose a free port, read back below to build the base
            // address.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Keeps the part after the last slash; for example "/passenger/nearestDrivers"
                // gives "nearestDrivers", and a directions call ending in "json" gives "json".
                String name = path.substring(path.lastIndexOf('/') + 1);
                // getQuery returns null when there is no query, which is recorded as "name?null".
                requests.add(name + "?" + exchange.getRequestURI().getQuery());
                // An endpoint with no answer gets the empty JSON object "{}".
                byte[] body = answers.getOrDefault(name, "{}".getBytes(StandardCharsets.UTF_8));
                // Sends the exact body length, so the client reads a fixed-length body instead of
                // a chunked one.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Constants reads this property once, when its class is first loaded, so it has to be
            // set here before any app code touches Constants.
            System.setProperty("calvoro.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    protected SharedPreferences prefs;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // The maps are static, so answers and requests left over from an earlier test would
        // otherwise leak into this one.
        answers.clear();
        requests.clear();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        // A current time keeps the simulated fix recent for code that checks its age.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // With a gender stored, launch goes straight to the map instead of the gender choice; the
        // routing test clears it to see the other branch.
        app.getSharedPreferences("p_gender", 0).edit().putString("p_gender", "female").commit();
        prefs = app.getSharedPreferences("CalvoRoPassengerSharedPrefs", 0);
    }

    protected static void answer(String endpoint, String json) {
        answers.put(endpoint, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests made so far to the endpoint, as "endpoint?query". */
    protected static long count(String endpoint) {
        // The "?" after the name keeps one endpoint from also matching a longer one that starts
        // with it.
        return requests.stream().filter(r -> r.startsWith(endpoint + "?")).count();
    }

    protected static String last(String endpoint) {
        // Returns null when the endpoint was never requested.
        String found = null;
        for (String request : requests) {
            if (request.startsWith(endpoint + "?")) {
                found = request;
            }
        }
        return found;
    }

    /** Runs the main looper, and lets the network and background threads work, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails the test after ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs work already posted to the main looper, such as replies handed back by
            // network threads; the sleep lets those threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last idle so work posted by the thread that made the condition true runs before the
        // test checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets answers already on their way arrive, for a check that nothing happens. */
    protected static void settle() {
        // Waits 300 ms of real time while still draining the main looper each round.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void idleFor(long millis) {
        // Advances the looper's fake clock, so delayed posts and countdowns due within that span
        // run at once without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }

    protected ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Matches each scheduled alarm by the receiver class named in its saved PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // Null when no such alarm is scheduled, which tests use to check that an alarm was
        // cancelled.
        return null;
    }

    /** Fires the receiver's scheduled alarm and runs the service its receiver starts, as the system would. */
    protected <T extends Service> T fireAlarm(Class<?> receiver, Class<T> service) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver);
        if (alarm == null) {
            fail("no alarm for " + receiver.getSimpleName());
        }
        // The receiver started by the alarm only asks for the service to start; the shadow records
        // that request instead of creating the service.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            // getNextStartedService removes each recorded start from the queue, so starts of other
            // services are skipped until the wanted one turns up.
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        // Builds the service from the recorded intent and runs onCreate, then onStartCommand with
        // flags 0 and start id 1, as the system would after the alarm.
        return Robolectric.buildService(service, started).create().startCommand(0, 1).get();
    }
}
