/*
 * Holds a position as longitude and latitude in millionths of a degree and converts it to and from
 * map pixel coordinates (TileCoord). It also measures distances, rotates points and draws thick
 * segments. Each computation has a floating-point path, used when MapApp.canCldc11 is set, and
 * otherwise hands the same job to GeoProjection. pointToTile and tileToPoint are inverses for a
 * given zoom and map type. findZoom chains both with distanceMeters to pick a zoom that fits a
 * wanted span.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GeoPoint
  implements ScaleDistances
{
  /**
   * Longitude in millionths of a degree, so 180000000 is 180°; lat uses the same scale. Both are
   * public, and pointToTile may clamp lat on the point it is given.
   */
  public int lon;
  public int lat;

  public GeoPoint(int lon, int lat)
  {
    this.lon = lon;
    this.lat = lat;
  }

  /**
   * Latitude comes first, then longitude; the second argument to formatLatLon is true for
   * latitude. A null point gives an empty string.
   */
  public static String toCoordString(GeoPoint p)
  {
    if (p == null) {
      return "";
    }
    return TextUtils.formatLatLon(p.lat, true, false) + ", " + 
      TextUtils.formatLatLon(p.lon, false, false);
  }

  public final String toString()
  {
    return toCoordString(this);
  }

  /**
   * Inverse of pointToTile. Map type 3 uses a linear layout with per-zoom offsets, and other map
   * types use Mercator on a world 2^(25 - zoom) pixels wide.
   */
  public static GeoPoint tileToPoint(TileCoord tile)
  {
    if (MapApp.canCldc11) {
      if (tile.mapType == 3) {
        // A copy is shifted so the caller's tile is not changed. The shift removes half the gap
        // between this zoom's offset size and pixel size, which pointToTile adds back.
        TileCoord adjusted = new TileCoord(tile.tileX, tile.tileY, tile.zoom, tile.mapType);
        adjusted.tileX -= (MapTile.offsetXs[tile.zoom] - MapTile.pixelWidths[tile.zoom]) / 2;
        adjusted.tileY -= (MapTile.offsetYs[tile.zoom] - MapTile.pixelHeights[tile.zoom]) / 2;
        int width = MapTile.getPixelWidth(adjusted.zoom);
        int height = MapTile.getPixelHeight(adjusted.zoom);
        int px = adjusted.tileX % width;
        // yOffset is half the vertical padding left when the scaled map height is smaller than the
        // pixel height, rounded to the nearest pixel.
        int yOffset = (int)Math.floor(height - height / MapTile.scaleFactor + 0.5D) / 2;
        // px runs from 0 to width and maps linearly onto -180° to 180°. The latitude is negated at
        // the end because pixel y grows southward.
        int resultLon = (int)(((double)px / (width / 2) - 1.0D) * 180000000.0D);
        int resultLat = (int)(((adjusted.tileY - yOffset) / (height / 2 / MapTile.scaleFactor) - 1.0D) * 90000000.0D);
        return new GeoPoint(resultLon, -resultLat);
      }
      // The world is 1 << (25 - zoom) pixels wide with its centre at 1 << shift; at zoom 17 that
      // is 256 pixels with the centre at 128.
      int shift = 24 - tile.zoom;
      int mask = 1 << 25 - tile.zoom;
      // Here - binds tighter than &, so x is wrapped into [0, mask). With tile.tileX == 1 << shift, px
      // gives longitude 0, and x == 0 gives -180°.
      int px = tile.tileX & mask - 1;
      int resultLon = (int)(((double)px / (1 << shift) - 1.0D) * 180000000.0D);
      // normY runs from -1 at the top edge to 1 at the bottom, so mercatorY runs from -π to π.
      double normY = (double)tile.tileY / (1 << shift) - 1.0D;
      double mercatorY = normY * Math.PI;
      double expY;
      if (mercatorY == 0.0D) {
        expY = 1.0D;
      } else {
        // e^mercatorY by its power series, taken on |mercatorY| and inverted for negative
        // values
        double x = mercatorY;
        boolean negative = x < 0.0D;
        if (negative) x = -x;
        double sum = 1.0D;
        double term = x;
        // The series is summed on |mercatorY| so all terms stay positive; a negative input takes
        // the reciprocal.
        for (long l = 2L; l < 50L; l += 1L) {
          sum += term;
          term = term * x / l;
        }
        expY = negative ? 1.0D / sum : sum;
      }
      // The latitude is 2·atan(e^y) - 90°, in microdegrees. For tileY equal to 1 << shift, expY is
      // 1 and atan gives 45°, so 45 × 2000000 - 90000000 = 0.
      double angle = DoubleMath.arctan(expY);
      int resultLat = (int)(angle * 180.0D / Math.PI * 2000000.0D - 90000000.0D);
      return new GeoPoint(resultLon, -resultLat);
    }

    return GeoProjection.tileToGeo(tile);
  }

  public static TileCoord pointToTile(GeoPoint point, int zoom, int mapType)
  {
    if (MapApp.canCldc11) {
      if (mapType == 3) {
        int width = MapTile.getPixelWidth(zoom);
        int height = MapTile.getPixelHeight(zoom);
        int yOffset = (int)Math.floor(height - height / MapTile.scaleFactor + 0.5D) >> 1;
        // Inverse of the type 3 branch of tileToPoint: longitude maps linearly onto 0..width and
        // latitude onto the scaled height plus yOffset, then the centring offset is added back.
        int x = (int)((point.lon / 180000000.0D + 1.0D) * (width / 2));
        int y = (int)((-point.lat / 90000000.0D + 1.0D) * (height / 2) / MapTile.scaleFactor) + yOffset;
        int wrappedX = x % width;
        TileCoord tile;
        (tile = new TileCoord(wrappedX, y, zoom, mapType)).tileX += (MapTile.offsetXs[zoom] - MapTile.pixelWidths[zoom]) / 2;
        tile.tileY += (MapTile.offsetYs[zoom] - MapTile.pixelHeights[zoom]) / 2;
        return tile;
      }
      int shift = 24 - zoom;
      // Longitude 0 lands on 1 << shift, the world centre, and -180° lands on 0.
      int x = (int)((point.lon / 180000000.0D + 1.0D) * (1 << shift));
      // Latitude is clamped to ±85.051128° on the passed point itself, which keeps ratio below
      // finite and positive.
      if (point.lat > 85051128) point.lat = 85051128;
      if (point.lat < -85051128) point.lat = -85051128;
      // The sine is taken of -lat because pixel y grows southward.
      double sin = Math.sin(DoubleMath.toRadians(-point.lat / 1000000.0D));
      // Mercator: ln((1 + sin) / (1 - sin))
      double ratio = (sin + 1.0D) / (1.0D - sin);
      double log;
      // A ratio above 1 is inverted, so lnPositive gets a value below 1 in both branches, and
      // ln(1/r) is negated back.
      if (!(ratio > 0.0D)) log = Double.NaN;
      else if (ratio == 1.0D) log = 0.0D;
      else if (ratio > 1.0D) log = -DoubleMath.lnPositive(1.0D / ratio);
      else log = DoubleMath.lnPositive(ratio);
      // ln((1+sin)/(1-sin)) is twice the Mercator y, so dividing by 2π maps it onto -1..1 before
      // scaling. Latitude 0 gives sin 0, ratio 1, log 0 and y = 1 << shift.
      int y = (int)((log / 6.283185307179586D + 1.0D) * (1 << shift));
      int mask = 1 << 25 - zoom;
      // A negative x is shifted up by one world width before masking, so x ends in [0, mask).
      if (x < 0) x = mask + x & mask - 1; else
        x &= mask - 1;
      return new TileCoord(x, y, zoom, mapType);
    }

    return GeoProjection.geoToTile(point, zoom, mapType);
  }

  /**
   * Euclidean pixel distance with midpY added to the y difference. The products are taken in long,
   * so large differences do not overflow int.
   */
  public static int tileDistance(TileCoord a, TileCoord b, int midpY)
  {
    long d = (long)(a.tileX - b.tileX) * (a.tileX - b.tileX) + (long)(a.tileY - b.tileY + midpY) * (a.tileY - b.tileY + midpY);
    if (MapApp.canCldc11) {
      return (int)Math.sqrt(d);
    }
    return GeoProjection.sqrtToInt(d);
  }

  /**
   * Planar distance in the microdegree units of lon and lat, not metres; a pure 3° east-west gap
   * returns 3000000.
   */
  public static int distance(GeoPoint a, GeoPoint b)
  {
    long d = (long)(a.lon - b.lon) * (a.lon - b.lon) + (long)(a.lat - b.lat) * (a.lat - b.lat);
    if (MapApp.canCldc11) {
      return (int)Math.sqrt(d);
    }
    return GeoProjection.sqrtToInt(d);
  }

  /**
   * This is the haversine formula. atan2 gives half the central angle, so it is multiplied by the
   * diameter 12756.274 km, then by 1e6. When MapApp.metricUnits is false, the result is divided by
   * 0.3048.
   */
  public static long distanceMeters(GeoPoint a, GeoPoint b)
  {
    if (MapApp.canCldc11) {
      double lat1 = DoubleMath.toRadians(a.lat / 1000000.0D);
      double lat2 = DoubleMath.toRadians(b.lat / 1000000.0D);
      double sinHalfDLat = Math.sin((lat2 - lat1) / 2.0D);
      // The longitude difference is halved in degrees by dividing by 2000000, while the latitude
      // difference is halved after conversion to radians.
      double sinHalfDLon = Math.sin(DoubleMath.toRadians((b.lon - a.lon) / 2000000.0D));
      double h = sinHalfDLat * sinHalfDLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfDLon * sinHalfDLon;
      // For example, two points one degree of longitude apart on the equator give h = sin²(0.5°)
      // and a half-angle of about 0.0087266 rad. The result is about 111.32 million.
      long distance = (long)(DoubleMath.atan2(Math.sqrt(h), Math.sqrt(1.0D - h)) * 12756.274D * 1000000.0D);
      if (!MapApp.metricUnits) distance = (long)(distance / 0.3048D);
      return distance;
    }
    return GeoProjection.distanceBetween(a, b);
  }

  /**
   * At zoom 17 the world is 256 pixels wide, so at the equator this gives 40075016.69 / 256 ≈
   * 156543 m per pixel, returned as about 156543033928. Non-metric mode divides that by 0.3048.
   */
  public static long pixelSizeMeters(int latitude, int zoom)
  {
    if (MapApp.canCldc11) {
      // The equatorial circumference in metres, times cos(latitude), divided by the world width in
      // pixels, gives metres per pixel, scaled by 1e6.
      long l = (long)(40075016.685578D * Math.cos(DoubleMath.toRadians(Math.abs(latitude) / 1000000.0D)) / (1 << 25 - zoom) * 1000000.0D);
      if (!MapApp.metricUnits) l = (long)(l / 0.3048D);
      return l;
    }

    return GeoProjection.scaleToMeters(latitude, zoom);
  }

  /**
   * Starting at zoom 0, converts the screen edges around currentPos to coordinates. The zoom rises
   * while the distances to the top edge and to the right edge, each divided by 1000, both stay
   * within span_m. It returns the first zoom that exceeds span_m, or 18 when none up to 17 does.
   */
  public static int findZoom(GeoPoint currentPos, long span_m, int width, int height, int mapType)
  {
    int i = 0;
    int exceeded = 0;
    while ((exceeded == 0) && (i <= 17)) {
      TileCoord tile = pointToTile(currentPos, i, mapType);
      // For an odd width such as 175, the left edge is 87 pixels from the centre and the right
      // edge is 88.
      GeoPoint gp_lu = tileToPoint(new TileCoord(tile.tileX - (width >> 1), tile.tileY - (height >> 1), i, mapType));
      GeoPoint gp_rl = tileToPoint(new TileCoord(tile.tileX + width - (width >> 1), tile.tileY + height - (height >> 1), i, mapType));
      // gp_u keeps the centre longitude and gp_r keeps the centre latitude, so each measures a
      // straight vertical or horizontal half-extent.
      GeoPoint gp_u = new GeoPoint(currentPos.lon, gp_lu.lat);
      GeoPoint gp_r = new GeoPoint(gp_rl.lon, currentPos.lat);

      long rangeToTop = distanceMeters(currentPos, gp_u) / 1000L;
      long rangeToRight = distanceMeters(currentPos, gp_r) / 1000L;
      System.out.println("rangeToTop: " + rangeToTop + ", rangeToRight: " + rangeToRight + ", Z: " + i + ", span_m: " + span_m);
      if ((rangeToTop <= span_m) && (rangeToRight <= span_m)) i++; else
        exceeded = 1;
    }
    return i;
  }

  /**
   * Rotates (x, y) about cp by brng thousandths of a degree, with x as longitude and y as
   * latitude; the formulas are cp + R·(p - cp) expanded.
   */
  public static GeoPoint rotatePoint(int x, int y, GeoPoint cp, int brng)
  {
    if (MapApp.canCldc11) {
      double angle = DoubleMath.toRadians(brng / 1000.0D);
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      double newX = x * cos - y * sin + cp.lon * (1.0D - cos) + cp.lat * sin;
      double newY = y * cos + x * sin + cp.lat * (1.0D - cos) - cp.lon * sin;
      // With brng 90000, the point (cp.lon + 1, cp.lat) maps to (cp.lon, cp.lat + 1).
      return new GeoPoint((int)newX, (int)newY);
    }
    return GeoProjection.rotatePoint(x, y, cp, brng);
  }

  /**
   * Draws the segment as a filled band about 5 pixels wide made of two triangles; fillTriangle
   * needs MIDP 2. With with_center set, it reports whether the screen centre falls inside the
   * band. Without both MIDP 2 and CLDC 1.1 it draws GeoProjection's thick line and returns false.
   */
  public static boolean drawArrow(Graphics g, int start_x, int start_y, int end_x, int end_y, boolean with_center)
  {
    if ((MapApp.canMidp2) && (MapApp.canCldc11)) {
      double angle = DoubleMath.atan2(end_y - start_y, end_x - start_x);
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      // half of the line width, perpendicular to the line
      int offsetX = (int)(sin * 2.5D);
      int offsetY = (int)(cos * 2.5D);
      // For a horizontal segment the angle is 0, so offsetX is 0 and offsetY is (int)2.5 = 2,
      // putting the corners 2 pixels above and below each end.
      int x1 = start_x + offsetX;
      int y1 = start_y - offsetY;
      int x2 = start_x - offsetX;
      int y2 = start_y + offsetY;
      int x3 = end_x + offsetX;
      int y3 = end_y - offsetY;
      int x4 = end_x - offsetX;
      int y4 = end_y + offsetY;

      // Triangles (1,2,3) and (4,2,3) share the diagonal from corner 2 to corner 3 and together
      // cover the quadrilateral.
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
      g.fillTriangle(x4, y4, x2, y2, x3, y3);

      if (with_center)
      {
        boolean bCenter = GeometryUtils.pointInTriangle(MapApp.screenWidth >> 1, MapApp.screenHeight >> 1, x1, y1, x2, y2, x3, y3);

        // The second triangle is tested only when the first one misses the screen centre.
        if (!bCenter) bCenter = GeometryUtils.pointInTriangle(MapApp.screenWidth >> 1, MapApp.screenHeight >> 1, x4, y4, x2, y2, x3, y3);

        return bCenter;
      }
      return false;
    }

    GeoProjection.drawThickLine(g, start_x, start_y, end_x, end_y);
    return false;
  }

  public final boolean equals(Object other)
  {
    // Equal only to another GeoPoint with the same lon and lat.
    if ((other == null) || (!(other instanceof GeoPoint))) return false;
    GeoPoint p = (GeoPoint)other;
    return (lon == p.lon) && (lat == p.lat);
  }
}
