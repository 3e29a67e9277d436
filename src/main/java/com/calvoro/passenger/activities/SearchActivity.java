/*
 * Takes the typed place name and refuses an empty one. It asks the Geocoder for at most one
 * address, through a listener on Android 13 and later or a blocking call before that. Both paths
 * end in showPlace. showPlace either shows a toast or starts the map screen with the coordinates
 * as extras and finishes this screen.
 */
package com.calvoro.passenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvoro.passenger.R;
import com.calvoro.passenger.utility.Utilities;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up a place by name and reopens the map screen centred on the first place found.
 */
public class SearchActivity extends Activity implements View.OnClickListener {

    EditText placeInput;

    Utilities utilities;

    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        placeInput = (EditText) findViewById(R.id.placeInput);
        findViewById(R.id.searchButton).setOnClickListener(this);
        utilities = new Utilities(this);
        // Addresses are looked up in the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    public void onClick(View view) {
        // Trimming makes input of only spaces count as empty.
        final String place = placeInput.getText().toString().trim();
        if (place.isEmpty()) {
            utilities.showToast("Please enter a place", false);
            return;
        }
        // From Android 13 on, the lookup answers through a listener; before, by the blocking call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(place, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    // The listener may be called on a thread other than the main one. showPlace
                    // shows toasts and starts an activity, so it is run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPlace(place, addresses);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed lookup goes through onGeocode with null, so it ends in the same "No
                    // place found" toast.
                    onGeocode(null);
                }
            });
        } else {
            List<Address> addresses = null;
            try {
                // An IOException leaves addresses null, which also gives the not-found toast.
                addresses = geocoder.getFromLocationName(place, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            showPlace(place, addresses);
        }
    }

    private void showPlace(String place, List<Address> addresses) {
        // For example, input "Xyz" with no match shows "No place found for Xyz".
        if (addresses == null || addresses.isEmpty()) {
            utilities.showToast("No place found for " + place, false);
            return;
        }
        // GetTaxiMapsActivity's onStart centres the map on these extras.
        Intent mapIntent = new Intent(SearchActivity.this, GetTaxiMapsActivity.class);
        // Only the first address is used, which is the most that was asked for.
        mapIntent.putExtra("latitude", addresses.get(0).getLatitude());
        mapIntent.putExtra("longitude", addresses.get(0).getLongitude());
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
        finish();
    }
}
