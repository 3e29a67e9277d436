/*
 * Immutable holder whose five strings are set once, through the constructor. DatabaseHandler
 * inserts its fields and builds new instances from query rows. NotificationsActivity shows only
 * the title, message and timestamp. No field is parsed, so nulls pass through as they are.
 */
package com.calvoro.passenger.bean;

/**
 * An offer or notification received as a push message and stored in the database.
 */
public class CalvoRoNotification {

    /**
     * The order matches the constructor and the column order that DatabaseHandler queries.
     */
    private String type, title, message, timestamp, expiryDate;

    public CalvoRoNotification(String type, String title, String message, String timestamp, String expiryDate) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.expiryDate = expiryDate;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
