/*
 * A map object holding points, lines and polygons in geographic coordinates, with tile-coordinate
 * caches that isInRange rebuilds whenever the zoom or map type of the first cached entry differs
 * from the view. Geometry is added with the add methods, and allocateCaches must run after that
 * and before isInRange or drawMarker, since the caches start null. isInRange also computes the
 * bounding box and a center screenPoint, which drawMarker uses to place icons for shapes too small
 * to outline. Large polygons are outlined and filled, large lines are drawn as arrow segments, and
 * hovering the view center sets hoveredPoint. Icon styles live in static tables shared by every
 * instance: putStyle and putStyleGroup fill them, resolveIconUrl reads them, and backupStyles and
 * clearBackups wrap a parse.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * A map object made of points, lines and polygons in geographic coordinates. Each shape has a
 * tile-coordinate cache for the current zoom and map type.
 */
public class VectorLayer extends MapPoint {

    public String title;
    public String description;
    public String link;
    public String iconStyle;
    private boolean showLabels;
    private boolean visible;
    /**
     * Shared by all instances. styles maps a style id to a KmlStyle, and styleGroups maps an id to
     * a NamedTable whose entries name the "normal" and "highlight" style ids.
     */
    private static Hashtable styles;
    private static Hashtable styleGroups;
    /**
     * backupStyles copies the live tables into these before clearing the live ones, and
     * clearBackups empties them.
     */
    private static Hashtable savedStyles;
    private static Hashtable savedGroups;
    public GeoPoint[] points;
    public GeoPoint[][] lines;
    private GeoPoint[][] polygons;
    /**
     * Each cache is index-aligned with its geometry array. allocateCaches allocates them and
     * isInRange fills them.
     */
    private TileCoord[] pointCache;
    private TileCoord[][] lineCache;
    private TileCoord[][] polygonCache;
    /**
     * True when the shape's cached tiles span more than 14 units in x or in y; only such shapes
     * are drawn as geometry, the others as one icon.
     */
    private boolean[] lineIsLarge;
    private boolean[] polygonIsLarge;
    /**
     * When positive, select picks a zoom that fits half of this value on screen.
     */
    public double radius;
    /**
     * Bounds over every cached tile, reset to opposite extremes so the first coordinate seen
     * replaces both ends.
     */
    private int maxX;
    private int minX;
    private int maxY;
    private int minY;
    public int color;

    /**
     * type selects the info items and commands shown. Types other than 4, 3, 10 and 9 keep the
     * superclass defaults, and type 4 sets no commands.
     */
    public VectorLayer(int type, String name, Image icon, boolean selectable) {
        super(type, name, icon, selectable);
        this.color = 15469077;
        this.visible = true;
        // Extreme start values make any real coordinate win the first min and max comparison.
        this.maxX = Integer.MIN_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.pointCache = null;
        this.lineCache = null;
        this.polygonCache = null;
        if (type == 4) {
            this.infoItems = new Item[]{this.locNameItem, this.descItem, this.addressItem, this.phoneItem, this.latitudeItem, this.longitudeItem, this.nacItem, this.distanceItem, this.directionItem};
        } else if (type == 3) {
            this.infoItems = new Item[]{this.locNameItem, this.addressItem, this.phoneItem, this.descItem, this.latitudeItem, this.longitudeItem};
            this.commands = new Command[]{backCommand, callCommand, fromCommand, toCommand, selectCommand};
            this.iconStyle = "";
            this.showLabels = false;
        } else if (type == 10) {
            this.infoItems = new Item[]{this.locNameItem, this.phoneItem, this.latitudeItem, this.longitudeItem};
            this.commands = new Command[]{backCommand, callCommand, fromCommand, toCommand, selectCommand};
            this.icon = getMarkerImage(32);
            this.color = 255;
        } else if (type == 9) {
            this.infoItems = new Item[]{this.locNameItem, this.addressItem, this.phoneItem, this.descItem, this.latitudeItem, this.longitudeItem};
            this.commands = new Command[]{backCommand, callCommand, fromCommand, toCommand, selectCommand};
            this.iconStyle = "";
        }
        this.title = "";
        this.description = "";
        this.link = "";
        // Empty arrays, not null, so the add methods can always copy and grow them.
        this.points = new GeoPoint[0];
        this.lines = new GeoPoint[0][];
        this.polygons = new GeoPoint[0][];
    }

    /**
     * Type 10 updates only the phone item from link; other types also fill the description and
     * address items and refresh the distance.
     */
    public void refreshInfo() {
        if (this.type == 10) {
            this.phoneItem.setText(this.link);
        } else {
            this.descItem.setText(this.title);
            this.addressItem.setText(this.description);
            this.phoneItem.setText(this.link);
            this.updateDistance();
        }
        super.refreshInfo();
    }

    /**
     * Sizes each cache row to its shape; a null shape keeps a null row. Shapes added after this
     * call have no cache slot, so it has to be called again once geometry changes.
     */
    public final void allocateCaches() {
        int n;
        this.polygonCache = new TileCoord[this.polygons.length][];
        this.polygonIsLarge = new boolean[this.polygons.length];
        for (n = 0; n < this.polygonCache.length; ++n) {
            if (this.polygons[n] == null) continue;
            this.polygonCache[n] = new TileCoord[this.polygons[n].length];
        }
        this.lineCache = new TileCoord[this.lines.length][];
        this.lineIsLarge = new boolean[this.lines.length];
        for (n = 0; n < this.lineCache.length; ++n) {
            if (this.lines[n] == null) continue;
            this.lineCache[n] = new TileCoord[this.lines[n].length];
        }
        this.pointCache = new TileCoord[this.points.length];
    }

    /**
     * Each add copies the whole array into one that is one slot longer; a null argument is
     * ignored.
     */
    public final void addLine(GeoPoint[] line) {
        if (line != null) {
            GeoPoint[][] grown = new GeoPoint[this.lines.length + 1][];
            for (int i = 0; i < this.lines.length; ++i) {
                grown[i] = this.lines[i];
            }
            grown[this.lines.length] = line;
            this.lines = grown;
        }
    }

    public final void addPolygon(GeoPoint[] polygon) {
        if (polygon != null) {
            GeoPoint[][] grown = new GeoPoint[this.polygons.length + 1][];
            for (int i = 0; i < this.polygons.length; ++i) {
                grown[i] = this.polygons[i];
            }
            grown[this.polygons.length] = polygon;
            this.polygons = grown;
        }
    }

    /**
     * The first point added also becomes the object's location.
     */
    public final void addPoint(GeoPoint point) {
        if (point != null) {
            if (this.points.length == 0) {
                this.location = point;
            }
            GeoPoint[] grown = new GeoPoint[this.points.length + 1];
            for (int i = 0; i < this.points.length; ++i) {
                grown[i] = this.points[i];
            }
            grown[this.points.length] = point;
            this.points = grown;
        }
    }

    /**
     * Staleness is judged from the first cache entry only: if it was built at zoom 5 and the view
     * is now at zoom 6, the whole cache of that kind is rebuilt.
     */
    @Override
    public final boolean isInRange(TileCoord tileCoord) {
        boolean polygonsStale = false;
        boolean linesStale = false;
        boolean pointsStale = false;
        // a cache must be rebuilt when it is empty or was made for another zoom or map type
        if (this.polygons != null && this.polygons.length > 0) {
            polygonsStale = this.polygonCache.length <= 0 || this.polygonCache[0] == null || this.polygonCache[0].length <= 0 || this.polygonCache[0][0] == null ? true : (this.polygonCache[0][0].zoom != tileCoord.zoom || this.polygonCache[0][0].mapType != tileCoord.mapType ? true : false);
        }
        if (this.lines != null && this.lines.length > 0) {
            linesStale = this.lineCache.length <= 0 || this.lineCache[0] == null || this.lineCache[0].length <= 0 || this.lineCache[0][0] == null ? true : (this.lineCache[0][0].zoom != tileCoord.zoom || this.lineCache[0][0].mapType != tileCoord.mapType ? true : false);
        }
        if (this.points != null && this.points.length > 0) {
            pointsStale = this.pointCache.length <= 0 || this.pointCache[0] == null ? true : (this.pointCache[0].zoom != tileCoord.zoom || this.pointCache[0].mapType != tileCoord.mapType ? true : false);
        }
        if (polygonsStale || linesStale || pointsStale) {
            int zoom;
            this.maxX = Integer.MIN_VALUE;
            this.minX = Integer.MAX_VALUE;
            this.maxY = Integer.MIN_VALUE;
            this.minY = Integer.MAX_VALUE;
            if (polygonsStale) {
                zoom = tileCoord.zoom;
                int mapType = tileCoord.mapType;
                for (int i = 0; i < this.polygons.length; ++i) {
                    int shapeMaxX = Integer.MIN_VALUE;
                    int shapeMinX = Integer.MAX_VALUE;
                    int shapeMaxY = Integer.MIN_VALUE;
                    int shapeMinY = Integer.MAX_VALUE;
                    // Each vertex updates both the layer-wide bounds and this shape's own bounds.
                    for (int j = 0; j < this.polygons[i].length; ++j) {
                        this.polygonCache[i][j] = GeoPoint.pointToTile(this.polygons[i][j], zoom, mapType);
                        if (this.polygonCache[i][j].tileX > this.maxX) {
                            this.maxX = this.polygonCache[i][j].tileX;
                        }
                        if (this.polygonCache[i][j].tileX < this.minX) {
                            this.minX = this.polygonCache[i][j].tileX;
                        }
                        if (this.polygonCache[i][j].tileY > this.maxY) {
                            this.maxY = this.polygonCache[i][j].tileY;
                        }
                        if (this.polygonCache[i][j].tileY < this.minY) {
                            this.minY = this.polygonCache[i][j].tileY;
                        }
                        if (this.polygonCache[i][j].tileX > shapeMaxX) {
                            shapeMaxX = this.polygonCache[i][j].tileX;
                        }
                        if (this.polygonCache[i][j].tileX < shapeMinX) {
                            shapeMinX = this.polygonCache[i][j].tileX;
                        }
                        if (this.polygonCache[i][j].tileY > shapeMaxY) {
                            shapeMaxY = this.polygonCache[i][j].tileY;
                        }
                        if (this.polygonCache[i][j].tileY >= shapeMinY) continue;
                        shapeMinY = this.polygonCache[i][j].tileY;
                    }
                    // For example, tiles spanning x from 100 to 120 give 20, so the polygon is
                    // large; a span of 10 in both axes leaves it small.
                    if (shapeMaxX - shapeMinX > 14 || shapeMaxY - shapeMinY > 14) {
                        this.polygonIsLarge[i] = true;
                        continue;
                    }
                    this.polygonIsLarge[i] = false;
                }
            }
            if (linesStale) {
                zoom = tileCoord.zoom;
                int mapType = tileCoord.mapType;
                for (int i = 0; i < this.lines.length; ++i) {
                    int shapeMaxX = Integer.MIN_VALUE;
                    int shapeMinX = Integer.MAX_VALUE;
                    int shapeMaxY = Integer.MIN_VALUE;
                    int shapeMinY = Integer.MAX_VALUE;
                    for (int j = 0; j < this.lines[i].length; ++j) {
                        this.lineCache[i][j] = GeoPoint.pointToTile(this.lines[i][j], zoom, mapType);
                        if (this.lineCache[i][j].tileX > this.maxX) {
                            this.maxX = this.lineCache[i][j].tileX;
                        }
                        if (this.lineCache[i][j].tileX < this.minX) {
                            this.minX = this.lineCache[i][j].tileX;
                        }
                        if (this.lineCache[i][j].tileY > this.maxY) {
                            this.maxY = this.lineCache[i][j].tileY;
                        }
                        if (this.lineCache[i][j].tileY < this.minY) {
                            this.minY = this.lineCache[i][j].tileY;
                        }
                        if (this.lineCache[i][j].tileX > shapeMaxX) {
                            shapeMaxX = this.lineCache[i][j].tileX;
                        }
                        if (this.lineCache[i][j].tileX < shapeMinX) {
                            shapeMinX = this.lineCache[i][j].tileX;
                        }
                        if (this.lineCache[i][j].tileY > shapeMaxY) {
                            shapeMaxY = this.lineCache[i][j].tileY;
                        }
                        if (this.lineCache[i][j].tileY >= shapeMinY) continue;
                        shapeMinY = this.lineCache[i][j].tileY;
                    }
                    if (shapeMaxX - shapeMinX > 14 || shapeMaxY - shapeMinY > 14) {
                        this.lineIsLarge[i] = true;
                        continue;
                    }
                    this.lineIsLarge[i] = false;
                }
            }
            if (pointsStale) {
                zoom = tileCoord.zoom;
                int mapType = tileCoord.mapType;
                for (int i = 0; i < this.points.length; ++i) {
                    this.pointCache[i] = GeoPoint.pointToTile(this.points[i], zoom, mapType);
                    if (this.pointCache[i].tileX > this.maxX) {
                        this.maxX = this.pointCache[i].tileX;
                    }
                    if (this.pointCache[i].tileX < this.minX) {
                        this.minX = this.pointCache[i].tileX;
                    }
                    if (this.pointCache[i].tileY > this.maxY) {
                        this.maxY = this.pointCache[i].tileY;
                    }
                    if (this.pointCache[i].tileY >= this.minY) continue;
                    this.minY = this.pointCache[i].tileY;
                }
            }
            // With no location, the bounds center is converted back to geographic coordinates and
            // kept: minX 100 and maxX 120 give a center x of 110.
            if (this.location == null) {
                this.screenPoint = new TileCoord((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2, tileCoord.zoom, tileCoord.mapType);
                this.location = GeoPoint.tileToPoint(this.screenPoint);
            } else {
                this.screenPoint = new TileCoord((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2, tileCoord.zoom, tileCoord.mapType);
            }
        }
        // Only a layer of exactly one point and no shapes uses the superclass range test; any
        // other layer returns its visible flag.
        if (this.lines.length != 0 || this.polygons.length != 0 || this.points.length != 1) return this.visible;
        return super.isInRange(tileCoord);
    }

    /**
     * Types 9 and 3 with a non-empty iconStyle use the styled icon, highlighted when this is the
     * focused point; all others use the plain icon. isInRange runs first because it refreshes the
     * caches and screenPoint that drawing reads.
     */
    public void drawMarker(Graphics graphics, TileCoord tileCoord) {
        boolean hovered = false;
        Image image = this.type != 9 && this.type != 3 || this.iconStyle == null || this.iconStyle.equals("") ? this.icon : this.getIcon(MapPoint.focusedPoint == this);
        if (!this.isInRange(tileCoord)) {
            return;
        }
        if (this.polygons != null && this.polygons.length > 0) {
            for (int j = 0; j < this.polygons.length; ++j) {
                try {
                    if (this.polygons[j] == null || this.polygons[j].length <= 0) continue;
                    if (!this.polygonIsLarge[j]) {
                        // small polygons are drawn as a single icon
                        if (image != null) {
                            // Anchor 33 is HCENTER|BOTTOM, so the icon's bottom center sits on
                            // screenPoint, shifted by the view center and the half screen size.
                            // Hover means screenPoint lies within 10 of the view center.
                            graphics.drawImage(image, this.screenPoint.tileX - tileCoord.tileX + MapApp.halfWidth, this.screenPoint.tileY - tileCoord.tileY + MapApp.halfHeight, 33);
                            hovered = GeoPoint.tileDistance(tileCoord, this.screenPoint, 8) < 10;
                        }
                        continue;
                    }
                    graphics.setColor(this.color);
                    int[] xs = new int[this.polygonCache[j].length];
                    int[] ys = new int[this.polygonCache[j].length];
                    for (int i = 0; i < xs.length; ++i) {
                        int dy;
                        int dx;
                        // (x, y) is vertex i on screen, and (dx, dy) reaches the next vertex,
                        // wrapping from the last back to vertex 0 to close the outline. xs[i]
                        // therefore holds vertex i+1, so the fill arrays are rotated by one.
                        int x = this.polygonCache[j][i].tileX - tileCoord.tileX + MapApp.halfWidth;
                        int y = this.polygonCache[j][i].tileY - tileCoord.tileY + MapApp.halfHeight;
                        if (i < this.polygonCache[j].length - 1) {
                            dx = this.polygonCache[j][i + 1].tileX - this.polygonCache[j][i].tileX;
                            dy = this.polygonCache[j][i + 1].tileY - this.polygonCache[j][i].tileY;
                        } else {
                            dx = this.polygonCache[j][0].tileX - this.polygonCache[j][i].tileX;
                            dy = this.polygonCache[j][0].tileY - this.polygonCache[j][i].tileY;
                        }
                        graphics.drawLine(x, y, x + dx, y + dy);
                        xs[i] = x + dx;
                        ys[i] = y + dy;
                    }
                    // Each pass pops two arrays and passes the first as x and the second as y, so
                    // anything pushed onto the stack must push the y array before the x array.
                    Stack stack = new Stack();
                    boolean polygonHovered = PolygonTriangulator.triangulate(graphics, xs, ys, stack);
                    while (!stack.isEmpty()) {
                        // polygonHovered stays true once any triangulated part reports a hit.
                        boolean partHovered = PolygonTriangulator.triangulate(graphics, (int[]) stack.pop(), (int[]) stack.pop(), stack);
                        polygonHovered = polygonHovered ? true : partHovered;
                    }
                    // This replaces hovered rather than adding to it, so the hover result reflects
                    // the last large polygon drawn.
                    hovered = polygonHovered;
                } catch (Exception exception) {
                    Logger.log(exception, false, "Unable to paint some polygon in LC");
                }
            }
        }
        if (this.lines != null && this.lines.length > 0) {
            for (int j = 0; j < this.lines.length; ++j) {
                try {
                    GeoPoint point;
                    if (this.lines[j] == null || this.lines[j].length <= 0) continue;
                    if (!this.lineIsLarge[j]) {
                        if (image != null) {
                            point = tileCoord.offsetTo(this.screenPoint);
                            // offsetTo yields screen coordinates in lon and lat; anchor 20 is
                            // TOP|LEFT, and subtracting the icon center places that center on the
                            // spot.
                            graphics.drawImage(image, point.lon - this.iconCenterX, point.lat - this.iconCenterY, 20);
                            hovered = GeoPoint.tileDistance(tileCoord, this.screenPoint, 8) < 10;
                        }
                        continue;
                    }
                    // Segments run from each vertex to the next; unlike polygons, the last vertex
                    // is not joined back to the first.
                    int prevX = (point = tileCoord.offsetTo(this.lineCache[j][0])).lon;
                    int prevY = point.lat;
                    graphics.setColor(this.color);
                    int count = this.lineCache[j].length;
                    for (int i = 1; i < count; ++i) {
                        point = tileCoord.offsetTo(this.lineCache[j][i]);
                        int x = point.lon;
                        int y = point.lat;
                        // Once hovered is set, later segments are drawn with the last argument
                        // false.
                        if (!hovered) {
                            if (GeoPoint.drawArrow(graphics, prevX, prevY, x, y, true)) {
                                hovered = true;
                            }
                        } else {
                            GeoPoint.drawArrow(graphics, prevX, prevY, x, y, false);
                        }
                        prevX = x;
                        prevY = y;
                    }
                } catch (Exception exception) {
                    Logger.log(exception, false, "unable paint some line");
                }
            }
        }
        if (this.points != null && this.points.length > 0) {
            for (int i = 0; i < this.points.length; ++i) {
                try {
                    GeoPoint point = tileCoord.offsetTo(this.pointCache[i]);
                    if (image != null) {
                        graphics.drawImage(image, point.lon - this.iconCenterX, point.lat - this.iconCenterY, 20);
                    }
                    if (hovered) continue;
                    // Only the first hovered point is tested; later points are drawn but not
                    // checked.
                    hovered = GeoPoint.tileDistance(tileCoord, this.pointCache[i], this.iconCenterY - (this.iconHeight >> 1)) < 10;
                } catch (Exception exception) {
                    Logger.log(exception, false, "Unable to paint some point in LC");
                }
            }
        }
        // This method only sets hoveredPoint; it does not clear it when nothing is hovered.
        if (hovered) {
            hoveredPoint = this;
        }
    }

    /**
     * On the call form the call command dials; on the info form it opens the call form with link
     * as the number. Every other command goes to the superclass.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == callCommand) {
            if (displayable == this.callForm) {
                dialPhone();
            } else if (displayable == this.infoForm) {
                this.showCallForm(this.link);
            }
        } else {
            super.commandAction(command, displayable);
        }
    }

    public final Image getIcon(boolean highlighted) {
        return IconCache.getIcon(VectorLayer.resolveIconUrl(highlighted, this.iconStyle));
    }

    // "#name" refers to a style or style group, anything else is an icon URL
    private static String resolveIconUrl(boolean highlighted, String iconRef) {
        if (!iconRef.startsWith("#")) {
            return iconRef;
        }
        String styleId = iconRef.substring(1);
        NamedTable namedTable = (NamedTable) styleGroups.get(styleId);
        KmlStyle destination = null;
        if (namedTable != null) {
            String styleName = (String) namedTable.entries.get(highlighted ? "highlight" : "normal");
            destination = (KmlStyle) styles.get(styleName);
        }
        if (destination == null) {
            destination = (KmlStyle) styles.get(styleId);
        }
        if (destination == null) {
            StringBuffer stringBuffer = new StringBuffer("http://lbs.maps-vendor.example/osm").append("/");
            try {
                stringBuffer.append(Integer.parseInt(styleId.substring(5)) - 1);
                stringBuffer.append("m");
                stringBuffer.append(".png");
                return stringBuffer.toString();
            } catch (RuntimeException runtimeException) {
                Logger.log(runtimeException, false, new StringBuffer().append("couldn't parse to int style: ").append(styleId).toString());
                // A name that cannot be parsed, or is shorter than five characters, yields the
                // empty string.
                return "";
            }
        }
        return destination.icon.url;
    }

    /**
     * Backed-up entries overwrite saved ones with the same key, and the live tables end empty, so
     * the next parse registers styles from scratch.
     */
    public static void backupStyles() {
        Enumeration enumeration = styleGroups.keys();
        while (enumeration.hasMoreElements()) {
            Object v = enumeration.nextElement();
            savedGroups.put(v, styleGroups.get(v));
        }
        enumeration = styles.keys();
        while (enumeration.hasMoreElements()) {
            Object v = enumeration.nextElement();
            savedStyles.put(v, styles.get(v));
        }
        styleGroups.clear();
        styles.clear();
    }

    public static void clearBackups() {
        savedGroups.clear();
        savedStyles.clear();
    }

    /**
     * A later put with the same id replaces the earlier style.
     */
    public static void putStyle(String id, KmlStyle destination) {
        styles.put(id, destination);
    }

    public static void putStyleGroup(String id, NamedTable namedTable) {
        styleGroups.put(id, namedTable);
    }

    /**
     * A non-empty description is used as the route name together with location as a coordinate
     * string; otherwise the superclass handles it.
     */
    @Override
    public final void setAsRouteStart() {
        if (this.description.length() > 0) {
            MapApp.routeStore.setStart(this.description, GeoPoint.toCoordString(this.location));
        } else {
            super.setAsRouteStart();
        }
    }

    @Override
    public final void setAsRouteDestination() {
        if (this.description.length() > 0) {
            MapApp.routeStore.setDestination(this.description, GeoPoint.toCoordString(this.location));
        } else {
            super.setAsRouteDestination();
        }
    }

    /**
     * radius is truncated to a long and halved before findZoom, so 3000.7 becomes 1500. A radius
     * of zero or less just recenters through setMap. The map screen is shown in both cases.
     */
    @Override
    public void select() {
        int zoom;
        if (this.selectable) {
            MapPoint.focusedPoint = this;
        }
        if (this.radius > 0.0) {
            zoom = GeoPoint.findZoom(this.location, (long)this.radius / 2L, MapApp.screenWidth, MapApp.screenHeight, BaseScreen.midlet.mapCanvas.mapPosition.mapType);
            BaseScreen.midlet.mapCanvas.setMapPosition(this.location, zoom, BaseScreen.midlet.mapCanvas.mapPosition.mapType, true, false);
        } else {
            BaseScreen.midlet.mapCanvas.setMap(this.location, true, true);
        }
        BaseScreen.midlet.showMapScreen();
    }

    static {
        // The tables are created once when the class loads and are shared by every instance.
        styles = new Hashtable();
        styleGroups = new Hashtable();
        savedStyles = new Hashtable();
        savedGroups = new Hashtable();
    }
}
