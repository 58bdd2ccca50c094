package unnamed;

import com.mot.iden.device.StatusManager;
import com.motorola.iden.position.AggregatePosition;

import javax.microedition.io.Connector;

/**
 * Motorola iDEN-specific position source.
 * It extends GpsReader although it does not really get NMEA sentences.
 */
public class IdenPositionSource extends GpsReader {
    /** Asynch position polling thread */
    private PositionPollThread positionThread;

    /** pending position data */
    AggregatePosition pendingPosition;

    // last position with a valid fix
    private AggregatePosition lastPosition;

    /**
     * Opens the iDEN positioning connection and wakes up the polling thread.
     */
    public final boolean connect() {
        if (!connected) {
            try {
                // The delay parameter follows device status 1: "low" when it is 1 or more, "high"
                // otherwise.
                connection = Connector.open("mposition:delay="
                                + ((StatusManager.getStatus(1) >= 1) ? "low" : "high"));

                connected = true;

                // The polling thread waits on its own monitor, so it is notified under that lock.
                // run() creates it before connect() is first called.
                synchronized (positionThread) {
                    positionThread.notify();
                }
            } catch (Exception ex) {
                Logger.log(ex, false, "Error initializing iDEN positioning");
            }
        }

        return connected;
    }

    /*
      Overriden to use iDEN Java extensions for positioning instead of using NMEA.
     */
    public void run() {
        started = true;
        // start auxillary thread to poll APIs asynchronously
        positionThread = new PositionPollThread(this);
        // Must exist before connect() or closeConnection(), since both synchronize on it.
        positionThread.start();

        AggregatePosition locus = null;

        // working loop
        boolean connectFirstTime = true;

        while (!isCancelled()) {
            fixReceived = false;
            fixValid = false;

            if (!isActive()) {
                waitForData();
                continue;
            }

            while (!isConnected() && !isCancelled()) {
                // The first pass connects at once. Later passes wait for data before retrying.
                if (!connectFirstTime) {
                    waitForData();
                } else {
                    connectFirstTime = false;
                }

                // try to connect
                connect();
            }

            locus = null;
            while (isConnected() && !isCancelled()) {
                // wait for the polling thread to deliver a position
                synchronized (this) {
                    // Same handoff as for fixes: the polling thread sets pendingPosition and
                    // notifies, and only the latest is kept.
                    if (pendingPosition == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // interrupted
                        }
                    }

                    locus = pendingPosition;
                    pendingPosition = null;
                }

                if (locus == null) {
                    fixValid = false;
                    continue; // try again
                }

                if (locus.hasLatLon()) {
                    fixReceived = true;
                    fixValid = true;

                    fixTime = (int) (System.currentTimeMillis() / 1000);
                    lastPosition = locus;

                    // The level-1 strings start with a hemisphere letter. They are turned into
                    // signed decimals and parsed with six decimals, so "S 33.5" becomes "-33.5"
                    // first.
                    latitude = TextUtils.parseFixed(toSignedDecimal(locus.getLatitude(1)), 6);
                    longitude = TextUtils.parseFixed(toSignedDecimal(locus.getLongitude(1)), 6);

                } else {
                    // Without latitude and longitude, getPosition returns null until a fix arrives.
                    lastPosition = null;
                }

                // obtain speed and course
                if (locus.hasSpeedUncertainty()) {
                    // Without speed data, speed is zero and course takes the same value used when
                    // a stationary fix is stored.
                    speed = locus.getSpeed() * 1000;
                    course = locus.getTravelDirection() * 1000;
                } else {
                    speed = 0;
                    course = -1000000000;
                }

                if (locus.hasAltitudeUncertainty()) {
                    altitude = locus.getAltitude() * 1000;
                }
            }
        } // end of LOOP
    }

    /**
     * Converts a coordinate string starting with a hemisphere letter to a signed decimal string;
     * 'S' and 'W' give a negative value.
     *
     * @param decimal coordinate string with a leading hemisphere letter
     * @return normalized String for use with parseFixed
     */
    private static String toSignedDecimal(String decimal) {
        char direction = decimal.charAt(0);

        return (direction == 'S' || direction == 'W' ? "-" : "") + decimal.substring(1).trim();
    }

    /*
      Override GpsReader.getPosition(): we should only send position updates after
      we pass valid coordinates.
     */
    public final GeoPoint getPosition() {
        if (lastPosition == null) {
            return null;
        }

        return super.getPosition();
    }

    /**
     * overriden to also wake up the position polling thread.
     *
     * @param awaken passed on to GpsReader.closeConnection()
     */
    public synchronized final void closeConnection(boolean awaken) {
        super.closeConnection(awaken);

        // obtain mutex to notify the thread

        synchronized (positionThread) {
            positionThread.notify();
        }
    }
}
