/*
 * Hosts the navigation drawer for the screens that extend it. onCreate sets the base layout, opens
 * the shared preferences file and wires the drawer list. Subclasses must call super.onCreate
 * before they inflate into frameLayout or touch mDrawerList, because those fields are null until
 * it runs. A tap on an entry closes the drawer and starts the matching screen.
 */
package com.calvoro.passenger.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calvoro.passenger.R;

/**
 * Screens with the navigation drawer. Each screen inflates its own layout into frameLayout and
 * sets position to its drawer entry: 0 Profile, 1 Book a Ride, 2 Notifications.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Entry order fixes the index-to-screen mapping used in onItemClick.
     */
    private static final String[] DRAWER_ITEMS = {"Profile", "Book a Ride", "Notifications"};

    /**
     * Points at "CalvoRoPassengerSharedPrefs". RideUpdatesService writes the ride state, including
     * the fare, into the same file.
     */
    protected SharedPreferences sharedPreferences;

    protected DrawerLayout mDrawerLayout;

    protected ListView mDrawerList;

    protected FrameLayout frameLayout;

    /**
     * -1 matches no entry, so on a screen that never sets position every entry opens a screen.
     */
    protected int position = -1;

    protected Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        sharedPreferences = getSharedPreferences("CalvoRoPassengerSharedPrefs", MODE_PRIVATE);
        font = Typeface.create("sans-serif", Typeface.NORMAL);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The activated item layout shows the check that subclasses set with setItemChecked.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, DRAWER_ITEMS));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
                mDrawerLayout.closeDrawer(mDrawerList);
                // The entry of the screen already shown opens nothing.
                if (item != position) {
                    // 0 opens GenderActivity and 1 opens GetTaxiMapsActivity; any other index
                    // opens NotificationsActivity. For example, tapping entry 2 while
                    // NotificationsActivity (position 2) is shown only closes the drawer.
                    Class<?> screen = item == 0 ? GenderActivity.class
                            : item == 1 ? GetTaxiMapsActivity.class : NotificationsActivity.class;
                    startActivity(new Intent(BaseActivity.this, screen));
                }
            }
        });
    }

    /**
     * Shows the app's image in the action bar in place of the title.
     */
    protected void setActionBarImage() {
        ActionBar actionBar = getActionBar();
        // The action bar is null when the theme has none, and the method then changes nothing.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.calvoro_notification);
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // Nothing is hidden when no view has focus.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
