/*
 * Keeps received notifications in one SQLite table that the helper creates on first open. A
 * version change drops the table and recreates it, losing every stored row. Each public method
 * opens the database and closes it before returning.
 */
package com.calvoro.passenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvoro.passenger.bean.CalvoRoNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the offers and notifications received as push messages.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calvoroPassenger";
    /**
     * Raising this number runs onUpgrade, which deletes all stored notifications.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICATIONS = "notifications";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id follows insertion order, which getAllNotifications sorts on to put
        // the newest first.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                + " title TEXT, message TEXT, timestamp TEXT, expiry_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with its data and does not migrate it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(db);
    }

    /**
     * Null fields are stored as SQL NULL.
     */
    public void addNotification(CalvoRoNotification notification) {
        ContentValues values = new ContentValues();
        values.put("type", notification.getType());
        values.put("title", notification.getTitle());
        values.put("message", notification.getMessage());
        values.put("timestamp", notification.getTimestamp());
        values.put("expiry_date", notification.getExpiryDate());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_NOTIFICATIONS, null, values);
        db.close();
    }

    /**
     * All stored notifications, newest first.
     */
    public List<CalvoRoNotification> getAllNotifications() {
        List<CalvoRoNotification> notifications = new ArrayList<CalvoRoNotification>();
        SQLiteDatabase db = getReadableDatabase();
        // Indexes 0 to 4 in the loop rely on this column order. Reordering one list without the
        // other swaps fields between them.
        Cursor cursor = db.query(TABLE_NOTIFICATIONS, new String[]{"type", "title", "message", "timestamp", "expiry_date"},
                null, null, null, null, "id DESC");
        // An empty table returns an empty list.
        while (cursor.moveToNext()) {
            notifications.add(new CalvoRoNotification(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        db.close();
        return notifications;
    }
}
