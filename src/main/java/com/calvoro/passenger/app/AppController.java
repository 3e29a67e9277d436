/*
 * The Application subclass stores itself in a static field in onCreate, so services and helpers
 * can reach it through getInstance. The Volley queue and the analytics tracker are each created on
 * first use, not at startup. getInstance returns null until onCreate has run.
 */
package com.calvoro.passenger.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvoro.passenger.R;

/**
 * The application: holds the one Volley request queue and the one analytics Tracker that every
 * screen and service uses.
 */
public class AppController extends Application {

    /**
     * Every request added through addToRequestQueue carries this tag.
     */
    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue does not hold on to any activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        req.setTag(TAG);
        mRequestQueue.add(req);
    }

    /**
     * synchronized makes two first callers on different threads share one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            // The tracker is named after the app_name string resource.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.app_name));
        }
        return mTracker;
    }
}
