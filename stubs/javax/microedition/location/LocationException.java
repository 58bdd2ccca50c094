// Stand-in for the Location API (JSR-179) class javax.microedition.location.LocationException.
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
