// Stand-in for the Motorola iDEN position API class com.motorola.iden.position.AggregatePosition,
// with only the members the app calls. Units: latitude and longitude as text in decimal degrees
// after a hemisphere letter ("N 59.437000"), speed in km/h, travel direction in degrees,
// altitude in metres. Response code 0 is a fix, 1 a reading without one.
package com.motorola.iden.position;

public class AggregatePosition {

    private final boolean hasLatLon;
    private final double latitude;
    private final double longitude;
    private final boolean hasSpeed;
    private final int speed;
    private final int travelDirection;
    private final boolean hasAltitude;
    private final int altitude;
    private final int responseCode;

    public AggregatePosition(boolean hasLatLon, double latitude, double longitude, boolean hasSpeed,
            int speed, int travelDirection, boolean hasAltitude, int altitude, int responseCode) {
        this.hasLatLon = hasLatLon;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasSpeed = hasSpeed;
        this.speed = speed;
        this.travelDirection = travelDirection;
        this.hasAltitude = hasAltitude;
        this.altitude = altitude;
        this.responseCode = responseCode;
    }

    public boolean hasLatLon() {
        return hasLatLon;
    }

    /** @param format 1: hemisphere letter, space, decimal degrees with 6 decimals */
    public String getLatitude(int format) {
        return format(latitude, 'N', 'S');
    }

    /** @param format 1: hemisphere letter, space, decimal degrees with 6 decimals */
    public String getLongitude(int format) {
        return format(longitude, 'E', 'W');
    }

    private static String format(double degrees, char positive, char negative) {
        long micro = Math.round(Math.abs(degrees) * 1000000.0);
        String frac = Long.toString(1000000 + micro % 1000000).substring(1);
        return (degrees < 0 ? negative : positive) + " " + (micro / 1000000) + "." + frac;
    }

    public boolean hasSpeedUncertainty() {
        return hasSpeed;
    }

    public int getSpeed() {
        return speed;
    }

    public int getTravelDirection() {
        return travelDirection;
    }

    public boolean hasAltitudeUncertainty() {
        return hasAltitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
