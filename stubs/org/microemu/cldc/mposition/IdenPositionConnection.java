// Stand-in for an iDEN position connection (com.motorola.iden.position.PositionConnection): each
// getPosition waits for the next PositionFeed reading.
package org.microemu.cldc.mposition;

import org.microemu.cldc.location.PositionFeed;

import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.PositionConnection;

/**
 * getPosition blocks for the next PositionFeed reading; getStatus then gives 1 for a fix, and -3
 * initially, without a fix, or at the end.
 */
final class IdenPositionConnection implements PositionConnection {

    private final PositionFeed feed;
    private int status = -3;

    IdenPositionConnection(PositionFeed feed) {
        this.feed = feed;
    }

    public AggregatePosition getPosition(String params) {
        PositionFeed.Sample s;
        try {
            s = feed.next();
        } catch (Exception e) {
            s = null;
        }
        if (s == null) {
            // end of the input, or closed
            status = -3;
            return null;
        }
        if (!s.valid) {
            status = -3;
            return new AggregatePosition(false, 0, 0, false, 0, 0, false, 0, 1);
        }
        status = 1;
        boolean moving = !Double.isNaN(s.speed);
        return new AggregatePosition(true, s.latitude, s.longitude, moving,
                moving ? (int) Math.round(s.speed * 3.6) : 0,
                Double.isNaN(s.course) ? 0 : (int) Math.round(s.course),
                !Double.isNaN(s.altitude), Double.isNaN(s.altitude) ? 0 : (int) Math.round(s.altitude), 0);
    }

    public int getStatus() {
        return status;
    }

    public void close() {
        feed.close();
    }
}
