package unnamed;

/**
 * Represents a rectangle given by two corner coordinates.
 */
public final class ScreenRect implements ScaleDistances {

	public int	x1;
	public int	y1;
	public int	x2;
	public int	y2;


	public ScreenRect(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// After this, x1 <= x2 and y1 <= y2 always hold.
		this.normalize();
	}


	// Ensures that the parameters are in the correct order
	public final void normalize() {
		if (this.x2 < this.x1) {
			int temp = this.x1;
			this.x1 = this.x2;
			this.x2 = temp;
		}
		if (this.y2 < this.y1) {
			int temp = this.y1;
			this.y1 = this.y2;
			this.y2 = temp;
		}
	}


	// Gets the center coordinate.
	public final GeoPoint center() {
		// Each center coordinate is the midpoint rounded down, for example (10 + 21) >> 1 = 15.
		return new GeoPoint((this.x1 + this.x2) >> 1, (this.y1 + this.y2) >> 1);
	}


	// Calculates the minimum zoom level to fit the rectangle on the screen.
	public final int zoomLevel() {
		TileCoord tc1 = GeoPoint.pointToTile(new GeoPoint(this.x1, this.y1),
				0, 1);
		TileCoord tc2 = GeoPoint.pointToTile(new GeoPoint(this.x2, this.y2),
				0, 1);
		int zoom = 0;
		int width = Math.abs(tc1.tileX - tc2.tileX);
		int height = Math.abs(tc1.tileY - tc2.tileY);
		// The tile span at zoom 0 is halved per step until it fits within the maximum, for at most
		// 17 steps. For example, a width of 20 against a limit of 4 goes 20, 10, 5, 2 and gives
		// zoom 3.
		while (zoom < 17
				&& (width > MapApp.screenWidth || height > MapApp.screenHeight)) {
			zoom = zoom + 1;
			width = width >> 1;
			height = height >> 1;
		}
		return zoom;
	}
}
