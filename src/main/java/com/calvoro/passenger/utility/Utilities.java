/*
 * Offers a screen a few shared helpers: whether a network is connected, whether GPS is switched
 * on, short or long toasts, and one progress dialog that can be shown and later hidden. Every
 * instance method works on the context given at construction. The GPS check is static and asks the
 * application singleton instead, so it can be called without an instance.
 */
package com.calvoro.passenger.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.calvoro.passenger.app.AppController;

/**
 * Network and GPS checks, toasts and the progress dialog of a screen.
 */
public class Utilities {

    /**
     * Context behind the connectivity lookup, the toasts and the dialog, so an activity context is
     * needed for the dialog to display.
     */
    private Context context;

    /**
     * Holds only the dialog most recently shown; each call to showProgressDialog replaces the
     * reference, so hideProgressDialog can dismiss only that one.
     */
    private ProgressDialog progressDialog;

    public Utilities(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showToast(String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog(String title, String message, boolean cancelable) {
        // The fourth argument makes the dialog indeterminate (a spinner with no progress value).
        progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    public void hideProgressDialog() {
        // The null check lets hide be called before any show; the isShowing check skips a dialog
        // already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
