package com.calvoro.passenger.utility;

/**
 * Addresses of the app's server. The base address is the system property calvoro.server, by
 * default the server on this machine's port 8080.
 */
public class Constants {

    public static final String BASE_URL = System.getProperty("calvoro.server", "http://localhost:8080/");

    public static final String URL_GET_NEAREST_DRIVERS = BASE_URL + "passenger/nearestDrivers";
    public static final String URL_RIDE_REQUEST = BASE_URL + "passenger/requestRide";
    public static final String URL_RIDE_DETAILS = BASE_URL + "passenger/rideDetails";
    public static final String URL_CANCEL_RIDE = BASE_URL + "passenger/cancelRide";
    public static final String URL_UPDATE_GCM_TOKEN = BASE_URL + "passenger/updateGcmToken";
    public static final String URL_DIRECTIONS = BASE_URL + "maps/api/directions/";

    public static final int SOCKET_TIME_OUT = 60 * 1000;
}
