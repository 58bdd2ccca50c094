/*
 * Fills a simple polygon by repeatedly cutting off the triangle at its leftmost vertex and drawing
 * every fifth scan line of it. If another vertex lies inside that triangle, the polygon is instead
 * split into two pieces pushed onto the caller's stack and the method returns, so the caller must
 * pop and triangulate them too. The result tells whether a triangle drawn in this call covers the
 * screen centre.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class PolygonTriangulator {
    public static boolean triangulate(Graphics g, int[] x, int[] y, Stack polygons) {
        boolean hasCenter = false;

        // Each pass drops one vertex until fewer than three remain; fresh arrays replace x and y,
        // so the caller's arrays are never written.
        while (x.length > 2) {
            int min = 0;
            for (int i = 1; i < x.length; i++) {
                if (x[i] < x[min])
                    min = i;
            }

            int i = min;
            int j = (min + 1) % x.length;
            // A leftmost vertex is convex, so h, i, j form an ear unless some other vertex lies
            // inside.
            int h = i > 0 ? i - 1 : x.length - 1;

            boolean intersects = false;
            int split = -1;
            if (x.length > 3) {
                for (int k = 0; k < x.length; k++) {
                    if (k == i || k == j || k == h)
                        continue;

                    if (GeometryUtils.pointInTriangle(x[k], y[k], x[i], y[i], x[j], y[j], x[h], y[h])) {
                        // Among the vertices inside, the one with the smallest x becomes the far
                        // end of the splitting diagonal.
                        if (!intersects || x[k] < x[split]) {
                            intersects = true;
                            split = k;
                        }
                    }
                }
            }

            if (intersects) {
                int n1, n2;
                // n1 counts vertices from i forward to split inclusive, and n2 counts the rest
                // plus both diagonal ends, so n1 + n2 = length + 2. Example: length 6, i = 4,
                // split = 1 gives pieces 4,5,0,1 and 1,2,3,4.
                if (split < i)
                    n1 = x.length - i + split + 1;
                else
                    n1 = split - i + 1;
                n2 = x.length - n1 + 2;
                int[][] first = new int[2][];
                int[][] second = new int[2][];
                first[0] = new int[n1];
                first[1] = new int[n1];
                second[0] = new int[n2];
                second[1] = new int[n2];

                for (int k = 0; k < n1; k++) {
                    first[0][k] = x[(i + k) % x.length];
                    first[1][k] = y[(i + k) % x.length];
                }

                for (int k = 0; k < n2; k++) {
                    second[0][k] = x[(split + k) % x.length];
                    second[1][k] = y[(split + k) % x.length];
                }

                // Push order leaves the first piece's x array on top, then its y array, then the
                // second piece's x and y.
                polygons.push(second[1]);
                polygons.push(second[0]);
                polygons.push(first[1]);
                polygons.push(first[0]);

                break;
            } else {
                // draw
                int xa = GeometryUtils.min3(x[i], x[j], x[h]);
                int ya = GeometryUtils.min3(y[i], y[j], y[h]);
                int xb = GeometryUtils.max3(x[i], x[j], x[h]);
                int yb = GeometryUtils.max3(y[i], y[j], y[h]);

                // Skips triangles whose bounding box ends at or before 0 on either axis, or starts
                // at or past the screen's width or height.
                if ((xb >= xa && xb <= 0) || (yb >= ya && yb <= 0) ||
                        (MapApp.screenWidth >= 0 && MapApp.screenWidth <= xa) || (MapApp.screenHeight >= 0 && MapApp.screenHeight <= ya)) {
                    // triangle lies outside the screen
                } else {
                    // One-pixel clips at rows that are multiples of 5 give a striped fill whose
                    // stripes line up across triangles. Example: ya = 12, yb = 30 fills rows 10,
                    // 15, 20, 25.
                    for (int y1 = ya - (ya % 5); y1 < yb; y1 += 5) {
                        g.setClip(xa, y1, xb - xa, 1);
                        g.fillTriangle(x[i], y[i], x[j], y[j], x[h], y[h]);
                    }

                    hasCenter |= GeometryUtils.pointInTriangle(MapApp.screenWidth >> 1, MapApp.screenHeight >> 1, x[i], y[i], x[j], y[j], x[h], y[h]);
                }

                int[] nx = new int[x.length - 1];
                int[] ny = new int[y.length - 1];

                int m = 0;
                for (int k = 0; k < x.length; k++) {
                    if (k == i)
                        continue;
                    nx[m] = x[k];
                    ny[m] = y[k];
                    m++;
                }

                y = ny;
                x = nx;
            }
        }

        g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
        return hasCenter;
    }
}
