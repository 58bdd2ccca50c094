package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The route's start and destination, set with From and To on a place. Both ends are kept in the
 * settings (record 7, before the KML history), listed on their own screen and drawn on the map as
 * two markers joined by an arrow from start to destination.
 */
public final class RouteStore implements CommandListener {

    /**
     * True while the route is shown on the map, that is while at least one end is set.
     */
    public boolean enabled;

    private MapPoint start;
    private MapPoint destination;

    /**
     * The ends that are set, start first; rebuilt on every change so the map never allocates.
     */
    private MapPoint[] points = new MapPoint[0];

    /**
     * start and destination in tile coordinates at the zoom last drawn; null until drawn, and
     * again after refresh or release.
     */
    private TileCoord[] ends;

    private List list;

    // the marker for both ends: sheet 0, column 0, anchored at its bottom row as pins are
    private static final int MARKER = 0;
    private static final int LINE_COLOR = 0xCC0000;

    public RouteStore() {
    }

    /**
     * coords is the text GeoPoint.toCoordString gives, for example "59.437000N, 24.753600E". A
     * text that cannot be read leaves the start as it was.
     */
    public final void setStart(String label, String coords) {
        try {
            start = createPoint(label, parseCoords(coords));
        } catch (Exception e) {
            Logger.log(e, false, "RouteStore.setStart " + coords);
            return;
        }
        changed();
    }

    /**
     * Same as setStart, for the other end of the route.
     */
    public final void setDestination(String label, String coords) {
        try {
            destination = createPoint(label, parseCoords(coords));
        } catch (Exception e) {
            Logger.log(e, false, "RouteStore.setDestination " + coords);
            return;
        }
        changed();
    }

    /**
     * The ends shown on the map as markers; empty while the route is not shown.
     */
    public final MapPoint[] getPoints() {
        return enabled ? points : BaseScreen.EMPTY_PLACES;
    }

    /**
     * The ends that are set, in list order (start first).
     */
    public final MapPoint[] getItems() {
        return points;
    }

    public final boolean isEmpty() {
        return start == null && destination == null;
    }

    /**
     * Forgets both ends.
     */
    public final void clear() {
        start = null;
        destination = null;
        changed();
    }

    /**
     * Puts the route on the map, if any end is set; it is projected afresh on the next draw.
     */
    public final void open() {
        enabled = !isEmpty();
        ends = null;
    }

    /**
     * Takes the route off the map: both ends are forgotten and the screens built for them are let
     * go.
     */
    public final void close() {
        clear();
        release();
    }

    /**
     * The view moved or zoomed, so the ends are projected again on the next draw.
     */
    public final void refresh() {
        ends = null;
    }

    /**
     * Lets go of what draw and showList rebuild on demand.
     */
    public final void release() {
        ends = null;
        list = null;
    }

    /**
     * Draws an arrow from the start to the destination; with only one end set nothing is drawn
     * here (the ends themselves are drawn as markers through getPoints).
     */
    public final void draw(Graphics g, TileCoord mapPosition) {
        MapPoint from = start;
        MapPoint to = destination;
        if (from == null || to == null) {
            return;
        }
        TileCoord[] projected = ends;
        if (projected == null || projected[0].zoom != mapPosition.zoom
                || projected[0].mapType != mapPosition.mapType) {
            projected = new TileCoord[] {
                GeoPoint.pointToTile(from.location, mapPosition.zoom, mapPosition.mapType),
                GeoPoint.pointToTile(to.location, mapPosition.zoom, mapPosition.mapType)};
            ends = projected;
        }
        GeoPoint a = mapPosition.offsetTo(projected[0]);
        GeoPoint b = mapPosition.offsetTo(projected[1]);
        g.setColor(LINE_COLOR);
        GeoPoint.drawArrow(g, a.lon, a.lat, b.lon, b.lat, false);
    }

    /**
     * Lists the ends that are set, "From: label" and "To: label". Selecting one centres the map on
     * it.
     */
    public final void showList() {
        if (list == null) {
            list = new List(Localization.getMessage("CMD_FROM") + " / " + Localization.getMessage("CMD_TO"),
                    List.IMPLICIT);
            if (MapApp.canMidp2) {
                list.setSelectCommand(Commands.selectCommand);
            } else {
                list.addCommand(Commands.selectCommand);
            }
            list.addCommand(Commands.backCommand);
            list.setCommandListener(this);
        }
        TextUtils.clearList(list);
        for (int i = 0; i < points.length; i++) {
            String end = Localization.getMessage(points[i] == start ? "CMD_FROM" : "CMD_TO");
            list.append(end + ": " + points[i].name, points[i].icon);
        }
        BaseScreen.midlet.showScreen(list);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == Commands.backCommand) {
            BaseScreen.midlet.popScreen();
        } else if (c == Commands.selectCommand || c == List.SELECT_COMMAND) {
            int i = list.getSelectedIndex();
            if (i >= 0 && i < points.length) {
                points[i].select();
            }
        }
    }

    /**
     * Reads what save wrote: for start, then destination, a flag and, when set, the label and the
     * location in millionths of a degree (longitude first).
     */
    public final void load(DataInputStream dis) throws IOException {
        start = readPoint(dis);
        destination = readPoint(dis);
        changed();
    }

    public final void save(DataOutputStream dos) throws IOException {
        writePoint(dos, start);
        writePoint(dos, destination);
    }

    private static MapPoint readPoint(DataInputStream dis) throws IOException {
        if (!dis.readBoolean()) {
            return null;
        }
        String label = dis.readUTF();
        int lon = dis.readInt();
        int lat = dis.readInt();
        return createPoint(label, new GeoPoint(lon, lat));
    }

    private static void writePoint(DataOutputStream dos, MapPoint point) throws IOException {
        dos.writeBoolean(point != null);
        if (point != null) {
            dos.writeUTF(point.name == null ? "" : point.name);
            dos.writeInt(point.location.lon);
            dos.writeInt(point.location.lat);
        }
    }

    private static MapPoint createPoint(String label, GeoPoint location) {
        MapPoint point = new MapPoint(1, label == null ? "" : label, MARKER, true);
        point.location = location;
        return point;
    }

    /**
     * The route is shown whenever an end is set or changed, so From and To take effect at once.
     */
    private void changed() {
        MapPoint[] set = new MapPoint[(start != null ? 1 : 0) + (destination != null ? 1 : 0)];
        int n = 0;
        if (start != null) {
            set[n++] = start;
        }
        if (destination != null) {
            set[n++] = destination;
        }
        points = set;
        enabled = n > 0;
        ends = null;
    }

    /**
     * Reads "lat, lon" as GeoPoint.toCoordString writes it: each part is a decimal number followed
     * by its hemisphere letter, and the letters S and W make the value negative.
     */
    private static GeoPoint parseCoords(String coords) {
        int comma = coords.indexOf(',');
        if (comma < 0) {
            throw new IllegalArgumentException("no comma in coordinates");
        }
        int lat = parsePart(coords.substring(0, comma).trim(), "S");
        int lon = parsePart(coords.substring(comma + 1).trim(), "W");
        return new GeoPoint(lon, lat);
    }

    private static int parsePart(String part, String negativeKey) {
        int end = part.length();
        while (end > 0 && !Character.isDigit(part.charAt(end - 1))) {
            end--;
        }
        int value = TextUtils.parseFixed(part.substring(0, end), 6);
        return part.substring(end).trim().equals(Localization.getMessage(negativeKey)) ? -value : value;
    }
}
