/*
 * Converts between microdegree GeoPoints and a spherical Mercator grid whose width at zoom z is
 * 2^(25-z) units, with 2^(24-z) units per 180 degrees. It also has fixed-point distance, scale,
 * rotation and line-drawing helpers. TileToGeo and geoToTile invert each other, and both length
 * helpers switch to feet when MapApp.metricUnits is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GeoProjection implements ScaleDistances {
    private static ScaledDecimal EARTH_CIRCUMFERENCE = new ScaledDecimal(40075016685578L, -6);
    /**
     * After scaling this is 12756.274, the Earth's diameter in kilometres; multiplied by atan2(√h,
     * √(1-h)) it equals 2R times that angle, which is the great-circle distance.
     */
    private static ScaledDecimal EARTH_DIAMETER = new ScaledDecimal(12756274000L, -6);

    protected static GeoPoint tileToGeo(TileCoord tile) {
        int shift = 24 - tile.zoom;
        int size  = 1 << (25 - tile.zoom);
        int x = tile.tileX & (size - 1);
        // Example at zoom 0: x = 2^24 gives 2^24/2^24 - 1 = 0, so lon is 0; x = 0 gives -180
        // degrees.
        int lon = (int) new ScaledDecimal(x)
                .divideLong(1 << shift)
                .subtract(ScaledDecimal.ONE)
                .multiplyLong(180000000)
                .toLong();
        // Inverse Mercator in microdegrees is 2·atan(e^t) - 90 with t = (y/2^shift - 1)·π; y =
        // 2^shift gives 2·45 - 90 = 0. The sign flips on return because y grows southward.
        int lat = (int) (ScaledDecimal.toDegrees(ScaledDecimal.atan(ScaledDecimal.exp(new ScaledDecimal(tile.tileY)
                .divideLong(1 << shift)
                .subtract(ScaledDecimal.ONE)
                .multiply(ScaledDecimal.PI))))
                .multiplyLong(2000000)
                .toLong() - 90000000L);
        return new GeoPoint(lon, -lat);
    }

    protected static TileCoord geoToTile(GeoPoint point, int zoom, int mapType) {
        int shift = 24 - zoom;
        // Example at zoom 0: lon 0 gives 180·2^24/180 = 2^24, the middle of the grid.
        int x = (int) new ScaledDecimal(point.lon + 180000000L, -6)
                .divideLong(180)
                .multiplyLong(1 << shift)
                .toLong();
        // Check limits for Mercator
        if (point.lat > 85051128)
            point.lat = 85051128;
        if (point.lat < -85051128)
            point.lat = -85051128;
        // The clamp writes into the caller's point and keeps |sinLat| below 1, so the quotient
        // below stays finite. Negating lat puts north at smaller y, which inverts tileToGeo.
        ScaledDecimal sinLat = ScaledDecimal.sin(ScaledDecimal.toRadians(new ScaledDecimal(-point.lat, -6)));
        int y = (int) ScaledDecimal.ln(ScaledDecimal.ONE.add(sinLat)
                .divide(ScaledDecimal.ONE.subtract(sinLat)))
                .divide(ScaledDecimal.TAU)
                .add(ScaledDecimal.ONE)
                .multiplyLong(1 << shift)
                .toLong();
        // For negative x, adding size before masking maps -1 to size - 1.
        int size = 1 << (25 - zoom);
        // keep x inside the tile range of this zoom
        x = x < 0 ? (size + x & (size - 1)) : x & (size - 1);
        return new TileCoord(x, y, zoom, mapType);
    }

    protected static int sqrtToInt(long value) {
        return (int) ScaledDecimal.sqrt(new ScaledDecimal(value)).toLong();
    }

    /**
     * Circumference·cos(lat) over the 2^(25-zoom) grid width gives the ground length of one unit;
     * it is returned scaled by 10^6, and divided by 0.3048 to give feet.
     */
    protected static long scaleToMeters(int latitude, int zoom) {
        ScaledDecimal latRad = ScaledDecimal.toRadians(new ScaledDecimal(Math.abs(latitude), -6));
        long meters = EARTH_CIRCUMFERENCE.multiply(ScaledDecimal.cos(latRad))
                .divideLong(1 << (25 - zoom))
                .multiplyLong(1000000).toLong();
        // 0.3048 m per foot
        if (!MapApp.metricUnits)
            meters = new ScaledDecimal(meters).divideLong(304800).multiplyLong(1000000).toLong();
        return meters;
    }

    protected static long distanceBetween(GeoPoint p1, GeoPoint p2) {
        // haversine formula
        ScaledDecimal lat1 = ScaledDecimal.toRadians(new ScaledDecimal(p1.lat, -6));
        ScaledDecimal lat2 = ScaledDecimal.toRadians(new ScaledDecimal(p2.lat, -6));
        ScaledDecimal sinHalfLat = ScaledDecimal.sin(lat2.subtract(lat1).divideLong(2));
        ScaledDecimal sinHalfLon = ScaledDecimal.sin(ScaledDecimal.toRadians(new ScaledDecimal(p2.lon - p1.lon, -6).divideLong(2)));
        ScaledDecimal h = sinHalfLat.multiply(sinHalfLat).add(ScaledDecimal.cos(lat1).multiply(ScaledDecimal.cos(lat2)).multiply(sinHalfLon).multiply(sinHalfLon));
        ScaledDecimal distance = ScaledDecimal.atan2(ScaledDecimal.sqrt(h), ScaledDecimal.sqrt(ScaledDecimal.ONE.subtract(h))).multiply(EARTH_DIAMETER);
        if (!MapApp.metricUnits)
            distance = distance.divideLong(304800).multiplyLong(1000000);
        return distance.multiplyLong(1000000).toLong();
    }

    /**
     * Angle is in thousandths of a degree; the terms expand origin + R·(p - origin). Example:
     * angle 90000 moves (origin.lon + 1, origin.lat) to (origin.lon, origin.lat + 1).
     */
    protected static GeoPoint rotatePoint(int x, int y, GeoPoint origin, int angle) {
        ScaledDecimal angleRad = ScaledDecimal.toRadians(new ScaledDecimal(angle, -3));
        ScaledDecimal cosA = ScaledDecimal.cos(angleRad);
        ScaledDecimal sinA = ScaledDecimal.sin(angleRad);

        ScaledDecimal newX = cosA.multiplyLong(x).subtract(sinA.multiplyLong(y))
                .add(ScaledDecimal.ONE.subtract(cosA).multiplyLong(origin.lon)).add(sinA.multiplyLong(origin.lat));
        ScaledDecimal newY = cosA.multiplyLong(y).add(sinA.multiplyLong(x))
                .add(ScaledDecimal.ONE.subtract(cosA).multiplyLong(origin.lat)).subtract(sinA.multiplyLong(origin.lon));

        return new GeoPoint((int) newX.toLong(), (int) newY.toLong());
    }

    protected static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }
}
