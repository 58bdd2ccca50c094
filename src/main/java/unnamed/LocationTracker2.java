package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * JSR-179 location tracker.
 * Stores fix coordinates, speed and course from location updates.
 */
public class LocationTracker2 extends GpsReader
implements ScaleDistances, LocationListener {
    /** JSR-179 location criteria to get */
    private Criteria criteria;

    /** Location provider */
    private LocationProvider provider;

    // last fix position
    private Location lastLocation;

    /**
     * Last coordinates received. getPosition returns null until this is set.
     */
    private QualifiedCoordinates coordinates;

    // check Sprint API availability
    public LocationTracker2() {
        if (MapApp.canSprintLocation) {
            try {
                // Loading the class by name checks that it is present. On any failure the
                // canSprintLocation flag is cleared, which also makes connect() request high
                // power.
                Class.forName("com.sprintpcs.util.Location");
            } catch (Exception e) {
                Logger.log(e, false, "Error initializing Sprint API");
                MapApp.canSprintLocation = false;
            }
        }
    }

    /**
     * Sets up the JSR-179 location provider and registers for updates.
     */
    public final boolean connect() {
        // criteria is set before getInstance, so provider setup is tried at most once even if it
        // throws. connected becomes true either way.
        if (!connected && criteria == null) {
            try {
                // use criteria object to obtain a location provider
                criteria = new Criteria();
                criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
                if (!MapApp.canSprintLocation) {
                    criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
                }
                provider = LocationProvider.getInstance(criteria);

                // add listener for location updates
                if (MapApp.isSxg75) {
                    // use a fixed update interval on this device
                    provider.setLocationListener(this, 3, 3, -1);
                } else {
                    // -1 for interval, timeout and maximum age asks the provider for its defaults.
                    provider.setLocationListener(this, -1, -1, -1);
                }
            } catch (Exception e) {
                Logger.log(e, false, "Error initializing location services");
            }
        }

        connected = true;
        return true;
    }

    /**
     * JSR-179 keeps calling this
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        storeLocation(location);
    }

    /**
     * For LocationListener ...
     */
    public void providerStateChanged(LocationProvider provider, int newState) {
        // dummy
    }

    /**
     * Stores the location and wakes up the reading thread.
     * This is needed because locationUpdated() is called in another thread within the LocationProvider
     */
    private synchronized void storeLocation(Location location) {
        lastLocation = location;
        // Wakes run() if it waits for a fix. Only the newest location is kept; an unread older one
        // is overwritten.
        notify();
    }

    /**
     * Main loop, waits for location updates and stores the fix.
     * NMEA sentences delivered with a location are parsed as well.
     */
    public void run() {
        started = true;
        // NMEA sentence received from GPS
        String nmeaLine = null;

        // main working loop
        while (!isCancelled()) {
            if (!isActive()) {
                waitForData();
                continue;
            }

            if (!isConnected()) {
                connect();
            }

            while (isConnected() && !isCancelled()) {

                // wait for fixes
                Location locus = null;
                synchronized (this) {
                    if (lastLocation == null) {
                        try {
                            // A single wait, not a loop: a wake-up without a location leaves locus
                            // null, which counts as an invalid fix.
                            wait();
                        } catch (InterruptedException e) {
                            // interrupted
                        }
                    }

                    locus = lastLocation;
                    lastLocation = null;
                }

                if (locus == null || !locus.isValid()) {
                    fixValid = false;
                    continue; // try again
                }

                coordinates = locus.getQualifiedCoordinates();

                // JSR-179 speed is in metres per second, so times 3600 gives metres per hour (2.5
                // m/s becomes 9000). Course is kept in thousandths of a degree.
                speed = (int) (locus.getSpeed() * 3600);
                course = (int) (locus.getCourse() * 1000);
                if (speed == 0) {
                    // Without motion the course is replaced by the same value IdenPositionSource
                    // uses when speed is unavailable.
                    course = -1000000000;
                }

                if (coordinates != null) {
                    fixReceived = true;
                    fixValid = true;
                    fixTime = (int) (System.currentTimeMillis() / 1000);
                    // Latitude and longitude are kept as integer millionths of a degree, and
                    // altitude as thousandths of a metre.
                    latitude = (int) (coordinates.getLatitude() * 1000000);
                    longitude = (int) (coordinates.getLongitude() * 1000000);
                    altitude = (int) (coordinates.getAltitude() * 1000);
                }

                // also action on incoming NMEA sentence, if available
                if ((nmeaLine = locus.getExtraInfo("application/X-jsr179-location-nmea")) != null) {
                    // NMEA sentences may arrive as multi-line data, but we will separate them
                    String[] lines = TextUtils.split(nmeaLine, '$');

                    // now process each line
                    for (int i = 0; i < lines.length; ++i) {
                        // Splitting on '$' removes the separator, so it is restored before
                        // parsing.
                        String line = "$" + lines[i].trim();

                        parseSentence(line);
                    }
                }
            }

        } // end of LOOP

    }

    /**
     * Overrides GpsReader.getPosition(): we should only send position updates after we
     * pass valid coordinates.
     */
    public final GeoPoint getPosition() {
        if (coordinates == null) {
            return null;
        }

        return super.getPosition();
    }

    /**
     * Overridden to reset the JSR-179 location provider. Updates that arrive while disconnected
     * are not read; connect() reads them again.
     */
    public final synchronized void closeConnection(boolean awaken) {
        if (provider != null) {
            provider.reset();
        }
        connected = false;

        if (awaken) {
            notify();
        }
    }

}
