// Stand-in for the Motorola location API class com.motorola.location.AggregatePosition, with only
// the members the app calls. Integer.MIN_VALUE marks a missing value. Units: latitude and
// longitude in 1/100000 minutes of arc (degrees times 6000000), speed in millimetres per second,
// travel direction in thousandths of a degree, altitude in metres.
package com.motorola.location;

public class AggregatePosition {

    private final int latitude;
    private final int longitude;
    private final int speed;
    private final int travelDirection;
    private final int altitude;

    public AggregatePosition(int latitude, int longitude, int speed, int travelDirection, int altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.travelDirection = travelDirection;
        this.altitude = altitude;
    }

    public boolean hasLatLon() {
        return latitude != Integer.MIN_VALUE && longitude != Integer.MIN_VALUE;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public boolean hasSpeed() {
        return speed != Integer.MIN_VALUE;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean hasTravelDirection() {
        return travelDirection != Integer.MIN_VALUE;
    }

    public int getTravelDirection() {
        return travelDirection;
    }

    public boolean hasAltitude() {
        return altitude != Integer.MIN_VALUE;
    }

    public int getAltitude() {
        return altitude;
    }
}
