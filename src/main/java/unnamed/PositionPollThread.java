/*
 * Polls a device position connection in a loop for an IdenPositionSource, handing each result to
 * the source and tuning how hard it asks. While the source is disconnected, the thread waits on
 * its own monitor, so whatever connects the source must notify this thread. While connected, it
 * requests a position, publishes it as pendingPosition under the source's lock, notifies waiters
 * on the source and then waits between polls. It runs until the source is cancelled.
 */
package unnamed;

import com.mot.iden.device.StatusManager;
import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.PositionConnection;

final class PositionPollThread extends Thread {
    private final IdenPositionSource source;
    /**
     * Counts failed fixes. It is kept across reconnects and reset only by a success or by the long
     * pause.
     */
    private int failCount;
    /**
     * Counts successful fixes in a row; above 2, a high request also adds the extended fix option.
     */
    private int stableCount;
    private int waitMillis;

    public PositionPollThread(IdenPositionSource source) {
        this.source = source;
    }

    public final void run() {
        while (!source.isCancelled()) {
            while (!source.isConnected() && !source.isCancelled()) {
                synchronized (this) {
                    try {
                        if (!source.connected) wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }

            PositionConnection conn = (PositionConnection) source.connection;
            waitMillis = 2000;
            String delay = "low";

            while (source.isConnected() && !source.isCancelled()) {
                int status = StatusManager.getStatus(1);
                // A high request is used whenever the device status is below 1 or no failures are
                // pending; otherwise the previous delay setting carries over.
                if (status < 1 || failCount == 0) {
                    delay = "high";
                    if (stableCount > 2) {
                        delay = new StringBuffer().append(delay).append(";fix=extended").toString();
                    }
                }

                AggregatePosition pos = conn.getPosition(new StringBuffer().append("delay=").append(delay).toString());

                synchronized (source) {
                    int rc = conn.getStatus();
                    if (rc == 1 && pos != null) {
                        source.pendingPosition = pos;
                    } else {
                        source.pendingPosition = null;
                    }

                    if (pos != null) {
                        int code = pos.getResponseCode();
                        switch (rc) {
                            case -3:
                                switch (code) {
                                    case 1:
                                    case 3:
                                        stableCount = 0;
                                        failCount++;
                                        break;
                                }
                                break;
                            case 1:
                                switch (code) {
                                    case 0:
                                        stableCount++;
                                        failCount = 0;
                                        break;
                                    case 2:
                                    case 4:
                                        stableCount = 0;
                                        break;
                                }
                                break;
                        }
                    }

                    // Backs off as failures pile up. Take a device status of 1 or more with every
                    // poll failing: polls go out as high until the count reaches 5, then as low.
                    // At 15 the next poll is no, after a 1.5 s wait. At 17 the thread waits 20 s,
                    // resets the count and polls high again. A delay carrying the extended suffix
                    // matches none of these and keeps the 2 s wait.
                    if (delay.equals("high") && failCount >= 5) {
                        delay = "low";
                    } else if (delay.equals("low") && failCount >= 15 && failCount < 17) {
                        delay = "no";
                        waitMillis = 1500;
                    } else if (delay.equals("no") && failCount >= 17) {
                        waitMillis = 20000;
                        failCount = 0;
                        delay = "low";
                    } else {
                        waitMillis = 2000;
                    }

                    source.notify();
                }

                if (source.isConnected() && !source.isCancelled()) {
                    synchronized (this) {
                        try {
                            wait(waitMillis);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        }
    }
}
