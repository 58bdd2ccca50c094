package unnamed;

import java.util.Vector;

/**
 * Optional tile layers, one per mode 0..7, each switched by its entry in flags (saved with the
 * settings). A mode below 8 other than 1 takes the place of the base map; the other modes are
 * drawn over it. A mode takes part only while it is switched on and has a layer source. No mode
 * has a source in this build, so no mode is ever active and none adds to the tile URL.
 */
public final class TileOptions {

	/** on/off switch of each mode */
	public boolean[] flags;

	/** display name of each mode's layer; null where no source is known */
	private static final String[] layerNames = new String[8];

	/** URL template of each mode's layer; null where no source is known */
	private static final String[] layerUrls = new String[8];

	public TileOptions() {
		flags = new boolean[8];
	}

	/**
	 * Returns the modes active for the given tile, lowest first.
	 */
	public int[] lookup(final int x, final int y, final int zoom) {
		final Vector v = new Vector();
		for (int i = 0; i < flags.length && i < layerUrls.length; i++) {
			if (flags[i] && layerUrls[i] != null) {
				v.addElement(new Integer(i));
			}
		}
		final int[] modes = new int[v.size()];
		for (int i = 0; i < modes.length; i++) {
			modes[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return modes;
	}

	/**
	 * Returns the URL of the mode's layer for the given tile, or "" when the mode has no source.
	 * The template gets the tile's x, y and zoom the way custom map types do.
	 */
	public static String describe(final int x, final int y, final int zoom, final int mapType,
			final int mode) {
		if (mode < 0 || mode >= layerUrls.length || layerUrls[mode] == null) {
			return "";
		}
		final String url = layerUrls[mode];
		final StringBuffer sb = new StringBuffer(url);
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		sb.append("x=");
		sb.append(x);
		sb.append("&y=");
		sb.append(y);
		sb.append("&zoom=");
		sb.append(zoom);
		return sb.toString();
	}

	/**
	 * Returns the names of the layers active for the given tile.
	 */
	public String[] getLabels(final int x, final int y, final int zoom, final int mapType) {
		final int[] modes = lookup(x, y, zoom);
		final String[] labels = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			labels[i] = layerNames[modes[i]];
		}
		return labels;
	}
}
