/*
 * Shows the fare that RideUpdatesService stored under "fare", or "0.00" when none is stored. The
 * OK button and the back key both run onClick. onClick resets feed_back_status and restarts the
 * map screen as the only activity in a new task. This screen never sets position, so every drawer
 * entry stays active.
 */
package com.calvoro.passenger.gettaxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvoro.passenger.R;
import com.calvoro.passenger.activities.BaseActivity;
import com.calvoro.passenger.activities.GetTaxiMapsActivity;

/**
 * Shows the fare of the ended trip. Leaving it clears the pending feedback, so the map screen
 * opens again.
 */
public class BillingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_billing, frameLayout);
        setActionBarImage();
        TextView fareView = (TextView) findViewById(R.id.fare);
        fareView.setText("Fare: " + sharedPreferences.getString("fare", "0.00"));
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears the 1 that RideUpdatesService set when the trip ended.
        editor.putInt("feed_back_status", 0);
        // Commits synchronously before the map screen starts.
        editor.commit();

        Intent intent = new Intent(BillingActivity.this, GetTaxiMapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before the map
        // screen starts. Back from the map then cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // onClick never reads its view, so null works here. super.onBackPressed is not called, so
        // back cannot simply close the screen.
        onClick(null);
    }
}
