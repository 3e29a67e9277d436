/*
 * Inflates its layout into the drawer frame and marks entry 2, so tapping that entry opens nothing
 * new. It reads every stored notification once, in onCreate, and maps each one to a two-line row.
 * Notifications stored while the screen is open do not appear until it is created again.
 */
package com.calvoro.passenger.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calvoro.passenger.R;
import com.calvoro.passenger.bean.CalvoRoNotification;
import com.calvoro.passenger.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stored offers and notifications: title, then message and time.
 */
public class NotificationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets frameLayout.
        getLayoutInflater().inflate(R.layout.activity_notifications, frameLayout);
        position = 2;
        mDrawerList.setItemChecked(position, true);
        setActionBarImage();

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Rows arrive newest first. An empty table leaves the list empty.
        for (CalvoRoNotification notification : new DatabaseHandler(this).getAllNotifications()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", notification.getTitle());
            // Joins message and timestamp with a newline. For example, "Ride offer" and "10:30"
            // show as two lines under the title. A null part prints as "null".
            row.put("detail", notification.getMessage() + "\n" + notification.getTimestamp());
            rows.add(row);
        }
        ListView notificationList = (ListView) findViewById(R.id.notificationList);
        // "title" fills text1 and "detail" fills text2, matched by position in the two arrays.
        notificationList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
