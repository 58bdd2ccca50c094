package unnamed;

/**
 * Integer helpers for triangles in screen coordinates, used to fill polygons and line bands and to
 * test whether the screen centre lies in what was drawn.
 */
public final class GeometryUtils {
    /**
     * True when (px, py) lies inside the closed triangle, edges and corners included, whatever the
     * order of the vertices. The point is inside when the three edge cross products are not both
     * positive and negative. They are taken in long because screen coordinates of far-off vertices
     * can overflow an int product. The bounding box check keeps a flat triangle from taking in
     * points on the extension of its line.
     */
    public static boolean pointInTriangle(int px, int py, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (px < min3(x1, x2, x3) || px > max3(x1, x2, x3) || py < min3(y1, y2, y3) || py > max3(y1, y2, y3))
            return false;

        long d1 = cross(px, py, x1, y1, x2, y2);
        long d2 = cross(px, py, x2, y2, x3, y3);
        long d3 = cross(px, py, x3, y3, x1, y1);

        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    /**
     * Cross product of the edge (ax, ay) to (bx, by) with the vector from (ax, ay) to (px, py): its
     * sign tells on which side of the edge the point lies, 0 on the line.
     */
    private static long cross(int px, int py, int ax, int ay, int bx, int by) {
        return ((long) bx - ax) * ((long) py - ay) - ((long) by - ay) * ((long) px - ax);
    }

    /**
     * The smallest of three values, e.g. the left or top edge of a triangle's bounding box.
     */
    public static int min3(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * The largest of three values, e.g. the right or bottom edge of a triangle's bounding box.
     */
    public static int max3(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }
}
