/*
 * Mutable holder for one driver, filled one setter at a time. Numbers stay 0 and strings stay null
 * until their setter runs.
 */
package com.calvoro.passenger.bean;

/**
 * A nearby driver as reported by the nearest-drivers request.
 */
public class DriverDetails {

    private long driverId;
    /**
     * The driver's position as a latitude and longitude pair.
     */
    private double driverLat, driverLon;
    private String driverName, driverGender;
    private int pickupTime;

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public double getDriverLat() {
        return driverLat;
    }

    public void setDriverLat(double driverLat) {
        this.driverLat = driverLat;
    }

    public double getDriverLon() {
        return driverLon;
    }

    public void setDriverLon(double driverLon) {
        this.driverLon = driverLon;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverGender() {
        return driverGender;
    }

    public void setDriverGender(String driverGender) {
        this.driverGender = driverGender;
    }

    public void setPickupTime(int pickupTime) {
        this.pickupTime = pickupTime;
    }
}
