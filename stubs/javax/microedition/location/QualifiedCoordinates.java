// Stand-in for the Location API (JSR-179) class javax.microedition.location.QualifiedCoordinates.
// The app calls only members it inherits from Coordinates; the accuracies are unknown (NaN) here.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    public QualifiedCoordinates(double latitude, double longitude, float altitude) {
        super(latitude, longitude, altitude);
    }
}
