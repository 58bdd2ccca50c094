// Stand-in for the Location API (JSR-179) class javax.microedition.location.Location, with only
// the members the app calls. Locations are made by the stand-in provider from its input (see
// LocationProvider).
package javax.microedition.location;

public class Location {

    private final boolean valid;
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;

    Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course) {
        this.valid = valid;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    /** @return false for a reading without a fix */
    public boolean isValid() {
        return valid;
    }

    /** @return the coordinates, null when not valid */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** @return ground speed in metres per second, NaN when unknown */
    public float getSpeed() {
        return speed;
    }

    /** @return course in degrees clockwise from north, NaN when unknown */
    public float getCourse() {
        return course;
    }

    /**
     * @return null: the stand-in has no extra information (such as NMEA sentences) of any type
     */
    public String getExtraInfo(String mimeType) {
        return null;
    }
}
