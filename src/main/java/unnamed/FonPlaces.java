/*
 * Keeps a list of place-search URLs without duplicates, extends each with the bounding box of the
 * visible map, and parses the reply into labelled map points. hasPlaces sets active from whether
 * any URL is stored, and rebuildLayers reads that flag. If it is set, rebuildLayers queues this
 * object on the network thread, which later calls handleResponse or handleError; otherwise it
 * clears the places and refreshes the layers at once.
 */
package unnamed;

public final class FonPlaces extends PoiLayer2 implements ByteSink {

	/** The URLs to get a list of the nearby open places */
	public String urls[] = new String[0];
	
	public FonPlaces() {
		super();
		initPlaces(Localization.getMessage("NO_PLACES"));
	}

	/**
	 * This sets active as a side effect, and rebuildLayers decides whether to fetch based on
	 * it.
	 */
	public final boolean hasPlaces() {
		if (urls.length > 0) {
			active = true;
		} else {
			active = false;
		}
		return active;
	}
	
	public final void addUrl(final String url) {
		boolean found = false;
		for (int i = 0; i < urls.length; i++) {
			if (url.equals(urls[i])) {
				found = true;
				break;
			}
		}
		if (!found) {
			final String[] narr = new String[urls.length + 1];
			System.arraycopy(urls, 0, narr, 0, urls.length);
			narr[urls.length] = url;
			urls = narr;
		}
	}
	
	public final String getName() {
		final StringBuffer sb = new StringBuffer();
		// This emits one bounding-box URL per place, joined by '|', or null while there is no box.
		for (int i = 0; i < urls.length; i++) {
			final String url = appendBbox(urls[i]);
			if (url == null) return null;
			sb.append(url);
			if (i != urls.length - 1) {
				sb.append('|');
			}
		}
		Logger.log("The concatenated FON URL is: " + sb.toString());
		return sb.toString();
	}

	private static String appendBbox(final String s) {
		try {
			// The box covers the screen around the map position: south-west is halfWidth left and
			// halfHeight-1 down, north-east is halfWidth-1 right and halfHeight up; any exception
			// returns null.
			final TileCoord c0 = midlet.mapCanvas.mapPosition,
				c1 = new TileCoord(c0.tileX - MapApp.halfWidth, c0.tileY
						+ MapApp.halfHeight - 1, c0.zoom, c0.mapType);
			final GeoPoint sw = GeoPoint.tileToPoint(c1), ne = GeoPoint
					.tileToPoint(new TileCoord(c0.tileX + MapApp.halfWidth
							- 1, c0.tileY - MapApp.halfHeight, c0.zoom,
							c0.mapType));
			final StringBuffer sb = new StringBuffer(s);
			sb.append("&bbox=");
			sb.append(TextUtils.formatDecimal(sw.lon, 6));
			sb.append(',');
			sb.append(TextUtils.formatDecimal(sw.lat, 6));
			sb.append(',');
			sb.append(TextUtils.formatDecimal(ne.lon, 6));
			sb.append(',');
			sb.append(TextUtils.formatDecimal(ne.lat, 6));
			// The limit of 25 matches the size of the parse buffer in handleResponse.
			sb.append("&limit=");
			sb.append(25);
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	public final void handleResponse(final byte[][] lines) {
		final MapPoint parsed[] = new MapPoint[25];
		int max = 0;
		
		final String resp = TextUtils.decodeUtf8(lines[0]);
		final String line[] = TextUtils.split(resp, '\n');
		if (line.length > 1) {
			final int min = Math.min(line.length - 1, 25);
			for (int j = 1; j < min; j++) {
				final String ln = line[j];
				final int s0 = ln.indexOf(',');
				// A line without a comma ends parsing, and the points already read are kept.
				if (s0 < 0) {
					break;
				}
				final int lat = TextUtils.parseFixed(ln.substring(0, s0), 6);
				final String ln2 = ln.substring(s0 + 1);
				final int s1 = ln2.indexOf(','); 
				if (s1 < 0) {
					break;
				}
				final int lon = TextUtils.parseFixed(ln2.substring(0, s1), 6);
				try {
					// The label skips one character after the second comma and drops the line's
					// last character; a line too short for that throws and also ends parsing.
					final String label = ln2.substring(s1 + 2, ln2.length() - 1);
					parsed[max++] = new LabelItem(lat, lon, label);
				} catch (Exception e) {
					break;
				}
			}
			places = new MapPoint[max];
			System.arraycopy(parsed, 0, places, 0, max);
		} else {
			places = BaseScreen.EMPTY_PLACES;
		}
		midlet.updateLayers(true, false);
	}

	public final void handleError(final byte state) {
		super.notifyError("Error retrieving FON places.",
			null, null, false);
	}

	public final void rebuildLayers() {
		if (active) {
			MapApp.netThread.enqueueRequest(this);
		} else {
			places = BaseScreen.EMPTY_PLACES;
			midlet.updateLayers(true, false);
		}
	}
}
