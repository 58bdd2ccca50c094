/*
 * Value type for a tile-space position with its zoom and map type; it works as a hash key because
 * equals and hashCode both use all four fields.
 */
package unnamed;

// Tile position with its zoom and map type
public class TileCoord {
    public int tileX, tileY;
    public int zoom;
    public int mapType;

    public TileCoord(int tileX, int tileY, int zoom, int mapType) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.mapType = mapType;
    }

    public String toString() {
        return GeoPoint.tileToPoint(this) + ", " + zoom + ", " + mapType;
    }

    /**
     * Returns tc's offset from this tile plus half the screen size, as an x/y pair in a GeoPoint,
     * which places tc on screen when this tile sits at the centre.
     */
    public final GeoPoint offsetTo(TileCoord tc) {
        return new GeoPoint(tc.tileX - tileX + MapApp.halfWidth, tc.tileY - tileY + MapApp.halfHeight);
    }

    public final TileCoord copy() {
        return new TileCoord(tileX, tileY, zoom, mapType);
    }

    /**
     * Equal only when position, zoom and map type all match.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TileCoord))
            return false;

        TileCoord tc = (TileCoord) o;
        if (tileX != tc.tileX || tileY != tc.tileY || zoom != tc.zoom || mapType != tc.mapType)
            return false;

        return true;
    }

    public int hashCode() {
        return ((tileX * 31 + tileY) * 31 + zoom) * 31 + mapType;
    }
}
