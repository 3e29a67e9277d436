/*
 * Drives the app from a Robolectric test, which runs it without a device. It simulates a GPS fix
 * and the location permission first. It then builds the launcher activity through start, which
 * follows any screen that finishes in onCreate to the activity it started. Next it may click a
 * button located by find, and pumps the main looper against real time. It ends by printing the
 * visible texts through print and drawing the decor view into a PNG. The location setup has to
 * come before the first activity, so that screens reading the last known location during creation
 * already find it.
 */
package com.calvoro.passenger;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric: the manifest's Application, then its
 * launcher activity, on a device placed at -Dlocation=lat,lng (default 12.9716,77.5946) with the
 * location permission granted. Where the app asks for a gender, the button -Dgender names is
 * pressed. The main looper then runs -Dseconds (default 5) while the app talks to the server at
 * -Dcalvoro.server; the screen's texts and the map's markers are printed and the window is saved
 * as target/app-screen.png. Not part of the test run: mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Splits on commas, so "48.85,2.35" gives point[0] "48.85" and point[1] "2.35". A value
        // without a comma throws at point[1].
        String[] point = System.getProperty("location", "12.9716,77.5946").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(point[0]));
        location.setLongitude(Double.parseDouble(point[1]));
        location.setTime(System.currentTimeMillis());
        // The permission and the enabled provider let location reads made during onCreate succeed
        // rather than being refused.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        // Resolves the launcher activity from the manifest. start may return a later activity if
        // that one hands over.
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The match ignores case, so the default "Female" also matches a button labelled "FEMALE".
        // The result is null when no such button exists, and then no click happens.
        Button gender = find(activity.getWindow().getDecorView(), System.getProperty("gender", "Female"));
        if (gender != null) {
            gender.performClick();
            // Under Robolectric a click only records the started intent. getNextStartedActivity
            // takes that intent and start builds the activity from it.
            activity = start(shadowOf(app).getNextStartedActivity());
        }
        // With seconds=5, end is 5000 ms after now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Each pass runs the tasks due within the next 100 ms of looper time. It then sleeps
            // 100 ms of wall time so background threads, such as network replies, can post their
            // results. Posted delays therefore roughly track real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // Echoes each line logged under the tag "GoogleMap".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            System.out.println("map: " + item.msg);
        }
        // Only the most recent toast is reported; earlier ones are not.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/app-screen.png");
    }

    /** Starts the activity as the system does, following it on when it hands over in onCreate. */
    private Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent whose component names an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that calls finish in onCreate is not resumed. The intent it started is built
        // instead, and the recursion follows a chain of such hand-overs.
        if (controller.get().isFinishing()) {
            return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // Runs the remaining lifecycle steps in the order the system uses. visible attaches the
        // decor view so it is laid out and can be drawn later.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Searches depth-first in child order and returns the first matching button.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // Returns without printing anything below an invisible or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print as well. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
