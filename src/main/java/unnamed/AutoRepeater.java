package unnamed;

/**
 * Handles auto-repeat when zooming.
 * 
 */
final class AutoRepeater extends Thread implements ScaleDistances {

	/** Owning map canvas */
	private final MapCanvas owner;

	/** zoom level to set when repeat is done */
	int targetZoom;

	/** should the thread stop? */
	boolean stopped;

	/** is auto zoom pending? */
	private boolean pending;

	/**
	 * Creates auto repeater.
	 * 
	 * @param owner
	 *            owning map canvas
	 */
	AutoRepeater(final MapCanvas owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Called when zooming in.
	 */
	public final synchronized void stepUp() {
		// determine number of "clicks" to perform
		// (mode 3: always, mode 1: on odd zoom levels, mode 2: on even zoom levels)
		final int clicks;
		// Two steps per press in mode 3, in mode 1 only from an odd zoom, and in mode 2 only from
		// an even zoom; any other mode always takes one step.
		if (MapApp.doubleZoomMode == 3
				|| (MapApp.doubleZoomMode == 1
						&& (owner.mapPosition.zoom & 1) == 1)
				|| (MapApp.doubleZoomMode == 2 && (owner.mapPosition.zoom & 1) == 0)) {

			// emulate double ZoomIn from single click
			clicks = 2;
		} else {
			clicks = 1;
		}

		for (int i = 0; i < clicks; i++) {
			// emulate "clicks" of double ZoomIn
			int nextZoom = owner.mapPosition.zoom;
			// The first step of a burst starts from the current zoom and starts the scroll. Later
			// steps build on targetZoom, so repeated presses add up before anything is applied.
			if (!pending) {
				// initiate map scroll
				owner.setScrollOffset(owner.mapPosition.zoom, true);
				pending = true;
			} else {
				nextZoom = targetZoom;
			}

			// limit zoom to sensible values
			if (nextZoom > MapCanvas.minZoom(owner.mapPosition.mapType)) {
				// Zooming in lowers the zoom number, never below minZoom for the map type.
				targetZoom = nextZoom - 1;
			} else {
				targetZoom = nextZoom;
			}
		}

		// redraw and repeat soon
		owner.repaint();
		// Wakes run(), which restarts its one-second quiet period.
		this.notify();
	}

	/**
	 * Called when zooming out.
	 */
	public final synchronized void stepDown() {
		// determine number of "clicks" to perform
		// (mode 3: always, mode 1: on odd zoom levels, mode 2: on even zoom levels)
		final int clicks;
		if (MapApp.doubleZoomMode == 3
				|| (MapApp.doubleZoomMode == 1
						&& (owner.mapPosition.zoom & 1) == 1)
				|| (MapApp.doubleZoomMode == 2 && (owner.mapPosition.zoom & 1) == 0)) {
			// emulate double ZoomOut from single click
			clicks = 2;
		} else {
			clicks = 1;
		}

		for (int i = 0; i < clicks; i++) {
			// emulate "clicks" of double ZoomOut
			int nextZoom = owner.mapPosition.zoom;
			if (!pending) {
				// initiate map scroll
				owner.setScrollOffset(owner.mapPosition.zoom, true);
				pending = true;
			} else {
				nextZoom = targetZoom;
			}

			// limit zoom to sensible values
			if (nextZoom < MapCanvas.maxZoom(owner.mapPosition.mapType)) {
				// Zooming out raises the zoom number, never above maxZoom for the map type.
				targetZoom = nextZoom + 1;
			} else {
				targetZoom = nextZoom;
			}
		}

		// redraw and repeat soon
		owner.repaint();
		this.notify();
	}

	/**
	 * Checks for zoom is pending?
	 * 
	 * @return the pending
	 */
	public final synchronized boolean isPending() {
		return pending;
	}

	/**
	 * Applies the pending zoom once no further input arrived for a second.
	 */
	public final void run() {
		stopped = false;
		while (!stopped) {
			// wait for pending zoom
			while (!stopped && !pending) {
				try {
					synchronized (this) {
						// Checked under the lock the steps notify with, so a step just before
						// the wait is not missed. The loop re-checks after each wake, so a
						// notify without a pending zoom only goes back to waiting.
						if (!pending) {
							this.wait();
						}
					}
				} catch (final InterruptedException e) {
				}
			}
			if (stopped) {
				// don't continue if user has signalled to stop
				return;
			}

			// wait for no further input
			try {
				final long timer = System.currentTimeMillis();
				synchronized (this) {
					this.wait(1000L);
				}
				// A step within the second wakes the wait early. The elapsed time is then under
				// 1000 ms, and pending stays true, so the loop waits again.
				if (System.currentTimeMillis() - timer >= 1000L) {
					// no zoom request within 1 second => really do zoom

					synchronized (this) {
						// Cleared before setZoom, so the next press starts a new burst from the
						// applied zoom.
						pending = false;
						owner.repaint();
						owner.setZoom(targetZoom);
						owner.reloadTiles();
					}
				}
			} catch (final InterruptedException e) {
			}
		}
	}
}
