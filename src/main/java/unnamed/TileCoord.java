package unnamed;

// Tile position with its zoom and size level
public class TileCoord {
    public int tileX, tileY;
    public int zoom;
    public int sizeLevel;

    public TileCoord(int tileX, int tileY, int zoom, int sizeLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.sizeLevel = sizeLevel;
    }

    public String toString() {
        return GeoPoint.tileToPoint(this) + ", " + zoom + ", " + sizeLevel;
    }

    public final GeoPoint offsetTo(TileCoord tc) {
        // Grid difference to tc shifted by the map origin, returned in a GeoPoint's two fields.
        return new GeoPoint(tc.tileX - tileX + MapApp.halfWidth, tc.tileY - tileY + MapApp.halfHeight);
    }

    /**
     * Fields are public and mutable, so callers that keep a coordinate need their own copy.
     */
    public final TileCoord copy() {
        return new TileCoord(tileX, tileY, zoom, sizeLevel);
    }

    /**
     * Equal only when position, zoom and size level all match.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TileCoord))
            return false;

        TileCoord tc = (TileCoord) o;
        if (tileX != tc.tileX || tileY != tc.tileY || zoom != tc.zoom || sizeLevel != tc.sizeLevel)
            return false;

        return true;
    }

    public int hashCode() {
        return ((tileX * 31 + tileY) * 31 + zoom) * 31 + sizeLevel;
    }
}
