package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Label displayed on a map.
 * 
 */
public final class LabelItem extends MapPoint {

	/**
	 * Creates new label.
	 * 
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param label
	 *            label
	 */
	public LabelItem(final int lat, final int lon, final String label) {
		super(6, "", 17, false);
		// GeoPoint takes longitude first, the reverse of this constructor's lat, lon order.
		this.location = new GeoPoint(lon, lat);
		this.setLabel(label);
	}

	/**
	 * @param g
	 * @param mapReference
	 * @see unnamed.MapPoint#drawMarker(javax.microedition.lcdui.Graphics,
	 *      unnamed.TileCoord)
	 */
	public final void drawMarker(final Graphics g, final TileCoord mapReference) {
		// highlight marker when focused
		markerIndex = (MapPoint.focusedPoint == this) ? 18 : 17;
		// markerIndex must be chosen before the superclass draws, because the drawn marker depends
		// on it.
		super.drawMarker(g, mapReference);
	}
}
