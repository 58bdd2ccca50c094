package unnamed;

/**
 * Holds the position readers, one slot per location protocol (see MapApp.protocolType), and the
 * tracker that polls the active one. Only one reader is active at a time.
 */
public final class LocationSource {

	/**
	 * Reader per protocol: 0 Bluetooth NMEA, 1 serial (no reader), 2 internal, 3 TCP NMEA.
	 * Readers are created on first use and kept for later switches.
	 */
	public final WorkerThread2[] sources = new WorkerThread2[4];

	/**
	 * The tracker that polls the active reader, shows the position marker and uploads the
	 * position.
	 */
	public final LocationTracker monitor;

	/** Index of the active reader in sources, or -1 when there is none. */
	private int index = -1;

	public LocationSource() {
		// sources is set before the tracker starts, since its thread reads it at once.
		monitor = new LocationTracker(this, BaseScreen.midlet);
	}

	/**
	 * Makes the reader for the given protocol the active one.
	 * The previous reader is paused, which closes its connection.
	 *
	 * @param type protocol index from MapApp.protocolType, -1 for none
	 */
	public final synchronized void setSource(int type) {
		if (index >= 0 && index != type && sources[index] != null) {
			sources[index].pause();
		}
		index = -1;
		if (type < 0 || type >= sources.length) {
			return;
		}
		if (sources[type] == null) {
			sources[type] = createReader(type);
		}
		if (sources[type] != null) {
			index = type;
			// The NMEA readers try to connect only after activate.
			sources[type].activate();
		}
	}

	private static WorkerThread2 createReader(int type) {
		switch (type) {
			case 0:
				return new GpsConnection();
			case 2:
				// The vendor readers are loaded by name, so a phone without the vendor API never
				// loads them.
				try {
					if (MapApp.canMotoGps) {
						return (WorkerThread2) Class.forName("unnamed.IdenPositionSource").newInstance();
					} else if (MapApp.canMotoGpsInfo) {
						return (WorkerThread2) Class.forName("unnamed.LocationTracker3").newInstance();
					}
				} catch (Exception e) {
					Logger.log(e, false, "Position reader");
					return null;
				}
				return new LocationTracker2();
			case 3:
				return new GpsSocketReader();
			default:
				// No reader reads a serial port.
				Logger.log("No position reader for protocol " + type);
				return null;
		}
	}

	/**
	 * Pauses the active reader and closes its connection. setSource activates it again.
	 */
	public final synchronized void reset() {
		if (index >= 0 && sources[index] != null) {
			sources[index].pause();
		}
	}

	/**
	 * Stops every reader and the tracker.
	 */
	public final synchronized void shutdown() {
		for (int i = 0; i < sources.length; i++) {
			if (sources[i] != null) {
				sources[i].cancel();
			}
		}
		index = -1;
		monitor.stopTracking();
	}

	/**
	 * @return index of the active reader in sources, or -1 when there is none
	 */
	public final synchronized int getIndex() {
		return index;
	}

	/**
	 * @return true when a reader is active
	 */
	public final synchronized boolean hasTracks() {
		return index >= 0 && sources[index] != null;
	}

	/**
	 * @return the position marker points; none before the first fix (a marker without a location
	 * cannot be placed, and would end the collecting of every other layer)
	 */
	public final MapPoint[] getPoints() {
		return monitor.getPosition() == null ? BaseScreen.EMPTY_PLACES : monitor.locationSlots;
	}

	/**
	 * @return the own position, or null before the first fix
	 */
	public final GeoPoint getPosition() {
		return monitor.getPosition();
	}

	/**
	 * Shows the form that sends the own position by SMS.
	 */
	public final void showSmsForm() {
		monitor.locationSlots[0].showSmsForm();
	}

	/**
	 * Wraps the labels of the position markers again after the screen size changed.
	 */
	public final void restart() {
		MapPoint[] points = getPoints();
		for (int i = 0; i < points.length; i++) {
			points[i].setLabel(points[i].name);
		}
	}

	/**
	 * Centres the map on the own position ("where am I"); does nothing before the first fix.
	 */
	public final void toggleRecording() {
		GeoPoint position = BaseScreen.midlet.getCurrentLocation();
		if (position != null) {
			BaseScreen.midlet.mapCanvas.setMap(position, true, false);
		}
	}
}
