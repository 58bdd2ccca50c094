/*
 * Supplies GPS sentences from a local TCP socket, opening it only when the location mode is TCP.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsSocketReader extends GpsReader {

	private boolean wasConnected, reconnectNeeded, errorReported;
	
	protected final synchronized void activate() {
		// Set before super.activate() so that the next connect() call tries a new connection.
		reconnectNeeded = true;
		super.activate();
	}

	public final synchronized boolean connect() {
		// A connection is attempted only after activate() or once a connection has succeeded.
		// Otherwise the current state is returned unchanged.
		if (reconnectNeeded || wasConnected) {
			reconnectNeeded = false;
			try {
				if (MapApp.locationMode.length() == 0 || !MapApp.locationMode.equals("TCP")) {
					return false;
				}
				connection = Connector.open("socket://127.0.0.1:20175");
				inputStream = ((StreamConnection) connection)
						.openDataInputStream();
				connected = true;
				wasConnected = true;
				Logger.log("(Re-)connected to GPS");
			} catch (Exception ioe) {
				// Only the first failure is logged, so repeated retries do not flood the log.
				if (!errorReported) {
					errorReported = true;
					Logger.log(ioe, false,
							"Error connecting to GPS");
				}
				closeConnection(false);
			}
		}
		return connected;
	}

	public final synchronized void cancel() {
		cancelled = true;
		// With waitOnExit set, pause() is called instead of waking a waiting thread through
		// notify.
		if (MapApp.waitOnExit) {
			pause();
		} else {
			this.notify();
		}
	}
}
