// Stand-in for a Motorola position source (com.motorola.location.PositionSource): each
// generatePosition call has the next PositionFeed reading given to the listeners on a thread of
// the source.
package org.microemu.cldc.location;

import java.util.Vector;

import com.motorola.location.AggregatePosition;
import com.motorola.location.PositionListener;
import com.motorola.location.PositionSource;

/**
 * Turns each generatePosition call into one PositionFeed reading, handed to every listener on a
 * daemon thread that the constructor starts. Calls are counted, so several calls made before the
 * thread wakes give that many readings, and close or the feed's end stops the thread.
 */
final class MotorolaPositionSource implements PositionSource {

    private final PositionFeed feed;
    private final Vector<PositionListener> listeners = new Vector<PositionListener>();
    private int requests;
    private boolean closed;

    MotorolaPositionSource(PositionFeed feed) {
        this.feed = feed;
        Thread t = new Thread("motorola-position") {
            public void run() {
                deliver();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void addPositionListener(PositionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePositionListener(PositionListener listener) {
        listeners.removeElement(listener);
    }

    public synchronized void generatePosition(int a, int b, int c) {
        requests++;
        notifyAll();
    }

    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        feed.close();
    }

    private void deliver() {
        try {
            while (true) {
                synchronized (this) {
                    while (requests == 0 && !closed) {
                        wait();
                    }
                    if (closed) {
                        return;
                    }
                    requests--;
                }
                PositionFeed.Sample s = feed.next();
                if (s == null) {
                    return;
                }
                AggregatePosition p = toPosition(s);
                Object[] ls = listeners.toArray();
                for (int i = 0; i < ls.length; i++) {
                    ((PositionListener) ls[i]).newPosition(p);
                }
            }
        } catch (Exception e) {
            System.err.println("Location stand-in: " + e);
        }
    }

    private static AggregatePosition toPosition(PositionFeed.Sample s) {
        if (!s.valid) {
            return new AggregatePosition(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        return new AggregatePosition((int) Math.round(s.latitude * 6000000.0),
                (int) Math.round(s.longitude * 6000000.0),
                Double.isNaN(s.speed) ? Integer.MIN_VALUE : (int) Math.round(s.speed * 1000.0),
                Double.isNaN(s.course) ? Integer.MIN_VALUE : (int) Math.round(s.course * 1000.0),
                Double.isNaN(s.altitude) ? Integer.MIN_VALUE : (int) Math.round(s.altitude));
    }
}
