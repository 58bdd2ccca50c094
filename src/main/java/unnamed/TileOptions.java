package unnamed;

/**
 * Optional tile layers, one per mode 0..7, each switched by its entry in flags (saved with the
 * settings). A mode below 8 other than 1 takes the place of the base map; the other modes are
 * drawn over it. A mode takes part only while it is switched on and has a layer source. No mode
 * has a source in this build, so no mode is ever active and none adds to the tile URL.
 */
public final class TileOptions {

	/** on/off switch of each mode */
	public boolean[] flags;

	public TileOptions() {
		flags = new boolean[8];
	}

	/**
	 * Returns the modes active for the given tile, lowest first: none, as no mode has a source.
	 */
	public int[] lookup(final int x, final int y, final int zoom) {
		return new int[0];
	}

	/**
	 * Returns the URL of the mode's layer for the given tile: "", as no mode has a source.
	 */
	public static String describe(final int x, final int y, final int zoom, final int mapType,
			final int mode) {
		return "";
	}

	/**
	 * Returns the names of the layers active for the given tile.
	 */
	public String[] getLabels(final int x, final int y, final int zoom, final int mapType) {
		return new String[0];
	}
}
