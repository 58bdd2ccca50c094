// Stand-in for the Location API (JSR-179) class javax.microedition.location.LocationProvider, with
// only the members the app calls. The one provider reads positions from the file named by the
// system property standin.location.file at a fixed pace (see
// org.microemu.cldc.location.PositionFeed for the format).
package javax.microedition.location;

import java.io.IOException;

import org.microemu.cldc.location.PositionFeed;

public abstract class LocationProvider {

    protected LocationProvider() {
    }

    /**
     * @throws LocationException when there is no position input
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        try {
            PositionFeed.inputFile();
        } catch (IOException e) {
            throw new LocationException(e.getMessage());
        }
        return new FeedLocationProvider();
    }

    /**
     * Sets the listener given every new location, replacing any earlier one; null stops updates.
     *
     * @param interval seconds between updates, -1 for the provider's default
     * @param timeout  not used by the stand-in
     * @param maxAge   not used by the stand-in
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);

    /** Cancels pending location requests. The stand-in has none apart from the listener's. */
    public abstract void reset();
}
