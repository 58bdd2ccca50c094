/*
 * Feeds fixes from a Motorola location API position source into the GpsReader fields. connect
 * opens a location connection, registers this object as position listener and requests a position;
 * newPosition callbacks hand each result to the run thread through pendingPosition under this
 * object's lock. run waits up to two seconds for a position, converts its latitude, longitude,
 * speed, heading and altitude into the reader's fields, then requests the next one, looping until
 * cancelled.
 */
package unnamed;

import com.motorola.location.AggregatePosition;
import com.motorola.location.PositionSource;

import javax.microedition.io.Connector;

public class LocationTracker3 extends GpsReader implements com.motorola.location.PositionListener {

    private PositionSource source;
    /**
     * Latest position from the listener not yet taken by run; a newer one replaces an unread one.
     */
    private AggregatePosition pendingPosition;
    private AggregatePosition lastPosition;

    public final boolean connect() {
        // closeConnection closes the source and removes the listener, so each connect opens it anew.
        if (!connected) {
            try {
                connection = Connector.open("location://");

                source = (PositionSource) connection;
                source.addPositionListener(this);
                source.generatePosition(5, 1000, 0);
                // Set only after every step succeeded; on any failure it stays false, the error is
                // logged and run calls waitForData.
                connected = true;
            } catch (Exception e) {
                Logger.log(e, false, "Error initializing location services");
            }
        }
        return connected;
    }

    public void newPosition(final AggregatePosition position) {
        offerPosition(position);
    }

    private synchronized void offerPosition(final AggregatePosition p) {
        pendingPosition = p;
        notify();
    }

    public final synchronized void closeConnection(final boolean awaken) {
        if (source != null) {
            // The listener is removed before the superclass closes the connection, under the same
            // lock offerPosition uses.
            source.removePositionListener(this);
        }
        super.closeConnection(awaken);
    }

    public void run() {
        started = true;
        AggregatePosition newPosition = null;

        while (!isCancelled()) {
            if (isActive()) {
                if (!isConnected() && !connect()) {
                    waitForData();
                }
                while (isConnected() && !isCancelled()) {
                    synchronized (this) {
                        if (pendingPosition == null) {
                            try {
                                // Wakes on notify from offerPosition or after 2000 ms; a timeout
                                // leaves newPosition null, which marks the fix invalid.
                                wait(2000);
                            } catch (InterruptedException interruptedexception) {
                                // don't care
                            }
                        }
                        newPosition = pendingPosition;
                        pendingPosition = null;
                    }
                    if (newPosition != null) {
                        if ((newPosition.hasLatLon())) {
                            fixReceived = true;
                            fixValid = true;
                            // Whole seconds since the epoch, truncated to int.
                            fixTime = (int) (System.currentTimeMillis() / 1000);

                            int latVal = newPosition.getLatitude();
                            int lonVal = newPosition.getLongitude();
                            // Integer.MIN_VALUE marks a missing value here and below; the previous
                            // latitude and longitude are then kept.
                            if (latVal != Integer.MIN_VALUE && lonVal != Integer.MIN_VALUE) {
                                longitude = lonVal / 6;
                                latitude = latVal / 6;
                            }

                            lastPosition = newPosition;
                        } else {
                            lastPosition = newPosition;
                        }
                        if (lastPosition.hasSpeed()) {
                            int speed = lastPosition.getSpeed();
                            if (speed != Integer.MIN_VALUE) {
                                // Multiplying first keeps precision: a raw speed of 10 becomes
                                // 36000 / 1000 = 36.
                                speed = speed * 3600 / 1000;
                                this.speed = speed;
                            } else {
                                this.speed = 0;
                            }
                        } else {
                            this.speed = 0;
                        }
                        if (lastPosition.hasTravelDirection()) {
                            int heading = lastPosition.getTravelDirection();
                            if (heading != Integer.MIN_VALUE) {
                                course = heading;
                            } else {
                                // -1000000000 is stored whenever the position has no usable travel
                                // direction.
                                course = -1000000000;
                            }

                        } else {
                            course = -1000000000;
                        }
                        if (lastPosition.hasAltitude()) {
                            int altitudeVal = lastPosition.getAltitude();
                            if (altitudeVal != Integer.MIN_VALUE) {
                                // Without a usable altitude the previous value stays.
                                altitude = altitudeVal * 1000;
                            }
                        }
                    } else {
                        fixValid = false;
                    }
                    // The next position is requested after every pass, whether or not one arrived.
                    source.generatePosition(5, 1000, 0);
                }
            } else {
                waitForData();
            }
        }
    }
}
