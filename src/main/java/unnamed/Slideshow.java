package unnamed;

/**
 * Plays a GPS history track on the map: each frame shows one more track point, and once the
 * whole track is shown it starts again from the first point. A RefreshThread repaints the map
 * and moves the frames on. Only one slideshow plays at a time.
 */
public final class Slideshow {

	/** Milliseconds between two repaints. */
	private static final int DELAY = 500;

	/** Repaints the whole track stays on screen before the replay starts. */
	private static final int END_HOLD = 6;

	/** The slideshow that plays now, or null. */
	private static Slideshow current;

	/** The track played. */
	public GpsTrack currentTrack;

	/** Number of track points shown (read by GpsTrack.drawMarker). */
	public int count;

	/** Repaints the current frame has been shown. */
	public int frameIndex;

	/** Repaints the current frame is shown before the next one. */
	public int frameCount;

	/** While set, frames do not move on. */
	private boolean suspended;

	private RefreshThread player;

	/**
	 * Stops the slideshow that plays now, if any.
	 */
	public static synchronized void reset() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	/**
	 * Shows currentTrack on the map and starts playing it from the first point.
	 */
	public final void start() {
		reset();
		final GpsTrack track = currentTrack;
		if (track == null || track.points == null || track.points.length == 0) {
			return;
		}
		synchronized (Slideshow.class) {
			current = this;
		}
		track.slideshow = this;
		count = 0;
		setFrame(0);
		nextFrame();
		final MapController midlet = BaseScreen.midlet;
		synchronized (midlet.placesLock) {
			if (!midlet.places.contains(track)) {
				midlet.places.addElement(track);
			}
		}
		synchronized (this) {
			player = new RefreshThread(this, DELAY);
			player.start();
		}
		midlet.refreshMapLayers(false, false);
	}

	/**
	 * Stops playing. The points shown so far stay on the map.
	 */
	public final synchronized void stop() {
		if (player != null) {
			player.stopThread();
			player = null;
		}
	}

	/** Holds the frames where they are, while the map keeps being repainted. */
	public final synchronized void suspend() {
		suspended = true;
	}

	/** Lets the frames move on again after suspend. */
	public final synchronized void resume() {
		suspended = false;
	}

	/**
	 * @param index number of repaints the current frame counts as shown
	 */
	public final void setFrame(int index) {
		frameIndex = index;
	}

	/**
	 * Shows one more track point, or the first one again after the whole track was shown.
	 */
	public final synchronized void nextFrame() {
		if (suspended || currentTrack == null || currentTrack.points == null) {
			return;
		}
		final int n = currentTrack.points.length;
		count = count >= n ? 1 : count + 1;
		frameCount = count >= n ? END_HOLD : 0;
	}
}
