// Stand-in JSR-179 location provider (javax.microedition.location): it gives the positions of
// org.microemu.cldc.location.PositionFeed to its listener, one per interval, until the input ends.
package javax.microedition.location;

import org.microemu.cldc.location.PositionFeed;

final class FeedLocationProvider extends LocationProvider {

    private Thread thread;
    private PositionFeed feed;

    /**
     * Unlike a JSR-179 provider, which honours them, this stub ignores timeout and maxAge; each
     * feed sample reaches the listener on a daemon thread, an invalid one as a Location without
     * coordinates.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        stop();
        if (listener == null || interval == 0) {
            return;
        }
        try {
            feed = PositionFeed.open(interval > 0 ? interval * 1000L : -1L);
        } catch (java.io.IOException e) {
            System.err.println("Location stand-in: " + e.getMessage());
            return;
        }
        final PositionFeed source = feed;
        thread = new Thread("location-provider") {
            public void run() {
                try {
                    PositionFeed.Sample s;
                    while ((s = source.next()) != null) {
                        listener.locationUpdated(FeedLocationProvider.this, toLocation(s));
                    }
                } catch (Exception e) {
                    System.err.println("Location stand-in: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static Location toLocation(PositionFeed.Sample s) {
        if (!s.valid) {
            return new Location(false, null, Float.NaN, Float.NaN);
        }
        return new Location(true,
                new QualifiedCoordinates(s.latitude, s.longitude, (float) s.altitude),
                (float) s.speed, (float) s.course);
    }

    private void stop() {
        if (feed != null) {
            feed.close();
            feed = null;
        }
        thread = null;
    }

    public void reset() {
        // No single-location requests are pending in the stand-in; the listener keeps getting
        // updates.
    }
}
