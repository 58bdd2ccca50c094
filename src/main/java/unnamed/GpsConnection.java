package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsConnection extends GpsReader {

    /** should connection be reopened? */
    private boolean reconnectNeeded;

    /** Was an error message already displayed? */
    private boolean errorReported;

    /**
     * Opens connection, does nothing unless a reconnect was requested or a
     * connection was established before.
     *
     * @return true if connected, false otherwise
     */
    public final synchronized boolean connect() {
        // Nothing is tried unless a reconnect was requested or a connection existed before;
        // otherwise the current state is returned.
        if (reconnectNeeded || wasConnected) {
            reconnectNeeded = false;
            try {
                if (MapApp.locationMode.length() == 0
                        || !MapApp.locationMode.startsWith("btspp://")) {
                    return false;
                }

                // connected to GPS via bluetooth
                connection = Connector.open(MapApp.locationMode);
                inputStream = ((StreamConnection) connection)
                        .openDataInputStream();

                connected = true;
                wasConnected = true;
                Logger.log("(Re-)connected to GPS");
                return connected;
            } catch (Exception e) {
                // do not flash error repeatedly
                if (!errorReported) {
                    // Only the first failure is logged. A later success does not clear
                    // errorReported.
                    errorReported = true;

                    Logger.log( e, false, "Error connecting to GPS" );
                }
                // wasConnected stays true, so the next connect call tries again.
                closeConnection(false);
            }
        }
        return connected;
    }

    /**
     * was a connection established before?
     */
    private boolean wasConnected;

    /**
     * flag to regain connection
     */
    protected final synchronized void activate() {
        // The flag is set before the superclass handles the request.
        reconnectNeeded = true;
        super.activate();
    }

    public final synchronized void cancel() {
        cancelled = true;
        // waitOnExit chooses between a full shutdown and only waking a waiting thread.
        if (MapApp.waitOnExit) {
            pause();
        } else {
            this.notify();
        }
    }
}
