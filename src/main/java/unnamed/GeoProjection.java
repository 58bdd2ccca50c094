package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point helpers that convert between microdegree coordinates and a tile grid of 2^(25-zoom)
 * units per 360°, plus distance and drawing helpers.
 */
public final class GeoProjection implements PositionListener {
    private static FixedFloat EARTH_CIRCUMFERENCE = new FixedFloat(40075016685578L, -6);
    private static FixedFloat EARTH_DIAMETER = new FixedFloat(12756274000L, -6);

    /**
     * Inverse of geoToTile. X wraps modulo 2^(25-zoom). X = 2^(24-zoom) gives lon 0. TileY =
     * 2^(24-zoom) gives lat 0, because atan(exp 0) = 45° and 2·45° − 90° = 0.
     */
    protected static GeoPoint tileToGeo(TileCoord tile) {
        int shift = 24 - tile.zoom;
        int size  = 1 << (25 - tile.zoom);
        int x = tile.tileX & (size - 1);
        int lon = (int) new FixedFloat(x)
                .divideLong(1 << shift)
                .subtract(FixedFloat.ONE)
                .multiplyLong(180000000)
                .toLong();
        int lat = (int) (FixedFloat.toDegrees(FixedFloat.atan(FixedFloat.exp(new FixedFloat(tile.tileY)
                .divideLong(1 << shift)
                .subtract(FixedFloat.ONE)
                .multiply(FixedFloat.PI))))
                .multiplyLong(2000000)
                .toLong() - 90000000L);
        // Negated because grid y grows southward.
        return new GeoPoint(lon, -lat);
    }

    /**
     * Lon 0 maps to x = 2^(24-zoom), the same midpoint that tileToGeo reads back. The latitude
     * clamp below writes into the caller's point.
     */
    protected static TileCoord geoToTile(GeoPoint point, int zoom, int sizeLevel) {
        int shift = 24 - zoom;
        int x = (int) new FixedFloat(point.lon + 180000000L, -6)
                .divideLong(180)
                .multiplyLong(1 << shift)
                .toLong();
        // Check limits for Mercator
        if (point.lat > 85051128)
            point.lat = 85051128;
        if (point.lat < -85051128)
            point.lat = -85051128;
        // The clamp to ±85.051128° keeps 1 − sinLat above zero and bounds y to [0, 2^(25-zoom)].
        // Using -lat puts north at small y.
        FixedFloat sinLat = FixedFloat.sin(FixedFloat.toRadians(new FixedFloat(-point.lat, -6)));
        int y = (int) FixedFloat.ln(FixedFloat.ONE.add(sinLat)
                .divide(FixedFloat.ONE.subtract(sinLat)))
                .divide(FixedFloat.TAU)
                .add(FixedFloat.ONE)
                .multiplyLong(1 << shift)
                .toLong();
        // Size is a power of two, so for non-negative x, masking with size-1 equals x modulo size.
        int size = 1 << (25 - zoom);
        // keep x inside the tile range of this zoom
        x = x < 0 ? (size - x & (size - 1)) : x & (size - 1);
        return new TileCoord(x, y, zoom, sizeLevel);
    }

    /**
     * Returns the square root of value as an int.
     */
    protected static int fixedToInt(long value) {
        return (int) FixedFloat.sqrt(new FixedFloat(value)).toLong();
    }

    /**
     * Ground length of one grid unit at this latitude, times 10^6: circumference · cos(lat) /
     * 2^(25-zoom). At zoom 24 on the equator: 40075016.69 / 2 → 20037508342789.
     */
    protected static long scaleToMeters(int latitude, int zoom) {
        FixedFloat latRad = FixedFloat.toRadians(new FixedFloat(Math.abs(latitude), -6));
        long meters = EARTH_CIRCUMFERENCE.multiply(FixedFloat.cos(latRad))
                .divideLong(1 << (25 - zoom))
                .multiplyLong(1000000).toLong();
        // 0.3048 m per foot
        if (!MapApp.initialized)
            meters = new FixedFloat(meters).divideLong(304800).multiplyLong(1000000).toLong();
        return meters;
    }

    protected static long distanceBetween(GeoPoint p1, GeoPoint p2) {
        // haversine formula
        FixedFloat lat1 = FixedFloat.toRadians(new FixedFloat(p1.lat, -6));
        FixedFloat lat2 = FixedFloat.toRadians(new FixedFloat(p2.lat, -6));
        FixedFloat sinHalfLat = FixedFloat.sin(lat2.subtract(lat1).divideLong(2));
        FixedFloat sinHalfLon = FixedFloat.sin(FixedFloat.toRadians(new FixedFloat(p2.lon - p1.lon, -6).divideLong(2)));
        FixedFloat h = sinHalfLat.multiply(sinHalfLat).add(FixedFloat.cos(lat1).multiply(FixedFloat.cos(lat2)).multiply(sinHalfLon).multiply(sinHalfLon));
        // atan2(√h, √(1−h)) is half the central angle, so multiplying by the diameter (12756.274)
        // gives the arc length. The result carries that unit times 10^6.
        FixedFloat angle = FixedFloat.atan2(FixedFloat.sqrt(h), FixedFloat.sqrt(FixedFloat.ONE.subtract(h))).multiply(EARTH_DIAMETER);
        if (!MapApp.initialized)
            angle = angle.divideLong(304800);
        return angle.multiplyLong(1000000).toLong();
    }

    /**
     * Rotates (x, y) about origin by angle in thousandths of a degree (90000 = 90°). This is p' =
     * R·(p − o) + o, expanded so each term multiplies a raw coordinate.
     */
    protected static GeoPoint rotatePoint(int x, int y, GeoPoint origin, int angle) {
        FixedFloat angleRad = FixedFloat.toRadians(new FixedFloat(angle, -3));
        FixedFloat cosA = FixedFloat.cos(angleRad);
        FixedFloat sinA = FixedFloat.sin(angleRad);

        FixedFloat newX = cosA.multiplyLong(x).subtract(sinA.multiplyLong(y))
                .add(FixedFloat.ONE.subtract(cosA).multiplyLong(origin.lon)).add(sinA.multiplyLong(origin.lat));
        FixedFloat newY = cosA.multiplyLong(y).add(sinA.multiplyLong(x))
                .add(FixedFloat.ONE.subtract(cosA).multiplyLong(origin.lat)).subtract(sinA.multiplyLong(origin.lon));

        return new GeoPoint((int) newX.toLong(), (int) newY.toLong());
    }

    /**
     * Draws three 1-px lines offset by (−1,−1), (0,0) and (+1,+1). For lines running diagonally
     * down-right the offsets fall along the line, so it stays about 1 px wide.
     */
    protected static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }
}
