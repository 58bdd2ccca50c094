// Stand-in for the Location API (JSR-179) class javax.microedition.location.Coordinates, with only
// the members the app calls.
package javax.microedition.location;

public class Coordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    /**
     * @param altitude metres above sea level, NaN when unknown
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /** @return degrees, north positive */
    public double getLatitude() {
        return latitude;
    }

    /** @return degrees, east positive */
    public double getLongitude() {
        return longitude;
    }

    /** @return metres, NaN when unknown */
    public float getAltitude() {
        return altitude;
    }
}
