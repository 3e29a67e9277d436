/*
 * Both gender buttons share one click handler. It maps the clicked view to a gender string and
 * commits that string. It then starts the map screen with CLEAR_TOP and finishes itself.
 */
package com.calvoro.passenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvoro.passenger.R;

/**
 * Asks the passenger's gender, stores it as p_gender in its own preferences file and returns to
 * the map screen.
 */
public class GenderActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        findViewById(R.id.female).setOnClickListener(this);
        findViewById(R.id.male).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view other than female, including male, yields "male".
        String gender = view.getId() == R.id.female ? "female" : "male";
        // commit writes synchronously, so the value is stored before the map screen starts. The
        // value goes into a file named "p_gender", not the file the drawer screens share.
        getSharedPreferences("p_gender", MODE_PRIVATE).edit().putString("p_gender", gender).commit();

        Intent mapIntent = new Intent(GenderActivity.this, GetTaxiMapsActivity.class);
        // If a map screen is already on the back stack, the activities above it are removed.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
        finish();
    }
}
