package unnamed;

/**
 * Place of the Wikimapia layer, built from one trimmed line of its reply.
 * 
 */
public final class PlaceItem extends MapPoint {

	/**
	 * The line reads lat,lon,"name", as the lines of the Fon layer do; for example
	 * 59.437,24.753,"Town Hall". Both numbers keep six decimals. A line without two commas, with a
	 * bad number or without a quoted name throws, which ends parsing of the reply.
	 * 
	 * @param line
	 *            one non-empty line of the reply
	 */
	public PlaceItem(final String line) {
		super(6, "", 16);
		final int s0 = line.indexOf(',');
		final int s1 = line.indexOf(',', s0 + 1);
		if (s0 < 0 || s1 < 0) {
			throw new IllegalArgumentException("bad place line: " + line);
		}
		final int lat = TextUtils.parseFixed(line.substring(0, s0).trim(), 6);
		final int lon = TextUtils.parseFixed(line.substring(s0 + 1, s1).trim(), 6);
		final String label = line.substring(s1 + 1).trim();
		if (label.length() < 2 || label.charAt(0) != '"' || label.charAt(label.length() - 1) != '"') {
			throw new IllegalArgumentException("bad place name: " + line);
		}
		// GeoPoint takes longitude first.
		this.location = new GeoPoint(lon, lat);
		this.setLabel(label.substring(1, label.length() - 1));
	}
}
