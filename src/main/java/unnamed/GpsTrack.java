/*
 * Shows a recorded GPS track as a map point whose points are drawn as a chain of arrows and icons.
 * allocate must run first: it sizes points, the parallel speed, heading, altitude and time arrays
 * and the projection cache, which callers fill by index. drawMarker projects points to tiles for
 * the current zoom and map type, draws them and picks the first point near the view center as
 * selectedIndex; refreshInfo then shows that point's data, or UNKNOWN when none was picked.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class GpsTrack extends MapPoint {

    public GeoPoint[] points;
    public GeoPoint bboxMin;
    /**
     * Tile positions of points for one zoom and map type, rebuilt whenever the first entry no
     * longer matches the center's.
     */
    private TileCoord[] projectedPoints;
    private int lineColor = 0xE6;
    /**
     * Set on each drawMarker call: index of the first point near the view center, or -1.
     */
    private int selectedIndex;
    public String[] speedTexts;
    public String[] headingTexts;
    public String[] altitudeTexts;
    public Calendar[] times;
    public String userName;
    public Slideshow slideshow;

    public GeoPoint bboxMax;

    public GpsTrack() {
        super(4, "", 3, true);
        infoItems = new Item[]{
            locNameItem,
            usernameItem,
            timeItem,
            latitudeItem,
            longitudeItem,
            speedItem,
            headingItem,
            altitudeItem};
    }

    public final void refreshInfo() {
        infoForm = TextUtils.createForm(infoForm, name, infoItems, commands, this);
        locNameItem.setText(Localization.getMessage("GPS_TRACKPOINT"));
        usernameItem.setText(userName);
        latitudeItem.setText(location == null ? '(' + Localization.getMessage("UNKNOWN") + ')'
                : TextUtils.formatLatLon(location.lat, true, true));
        longitudeItem.setText(location == null ? '(' + Localization.getMessage("UNKNOWN") + ')'
                : TextUtils.formatLatLon(location.lon, false, true));
        speedItem.setText(selectedIndex < 0 ? Localization.getMessage("UNKNOWN") : speedTexts[selectedIndex]);
        headingItem.setText(selectedIndex < 0 ? Localization.getMessage("UNKNOWN") : headingTexts[selectedIndex]);
        altitudeItem.setText(selectedIndex < 0 ? Localization.getMessage("UNKNOWN") : altitudeTexts[selectedIndex]);
        // Calendar months count from 0, hence the +1; fields are not zero-padded, so 9:05:03
        // prints as 9:5:3.
        timeItem.setText(selectedIndex < 0 ? Localization.getMessage("UNKNOWN") : times[selectedIndex].get(Calendar.YEAR) + "-" + (times[selectedIndex].get(Calendar.MONTH) + 1) + "-" + times[selectedIndex].get(Calendar.DAY_OF_MONTH) + " " + times[selectedIndex].get(Calendar.HOUR_OF_DAY) + ":" + times[selectedIndex].get(Calendar.MINUTE) + ":" + times[selectedIndex].get(Calendar.SECOND));
    }

    public final void allocate(final int size) {
        points = new GeoPoint[size];
        projectedPoints = new TileCoord[size];
        speedTexts = new String[size];
        altitudeTexts = new String[size];
        headingTexts = new String[size];
        times = new Calendar[size];
    }

    /**
     * Expects at least one point and every slot of points filled, since the first icon and the
     * projection loop read them.
     */
    public final void drawMarker(final Graphics g, final TileCoord center) {
        GeoPoint screenPoint;
        int x;
        int y;
        boolean isSelected;
        boolean selected = false;
        int i;
        int zoom = center.zoom;
        int mapType = center.mapType;

        int max;
        //build projected points if needed
        if ((projectedPoints[0] == null) || (projectedPoints[0].zoom != center.zoom) || (projectedPoints[0].mapType != center.mapType)) {
            // The whole track is projected even when a slideshow limits how many points are drawn.
            for (i = 0; i < projectedPoints.length; i++) {
                projectedPoints[i] = GeoPoint.pointToTile(points[i], zoom, mapType);
            }
        }

        screenPoint = center.offsetTo(projectedPoints[0]);
        i = 0;
        selectedIndex = -1;
        x = screenPoint.lon;
        y = screenPoint.lat;
        g.setColor(lineColor);
        // A slideshow limits how many points are drawn to its count, capped at the number of points.
        if (slideshow != null) {
            max = slideshow.count;
            if (slideshow.count > projectedPoints.length) {
                max = projectedPoints.length;
            }
        } else {
            max = projectedPoints.length;
        }

        g.drawImage(icon, screenPoint.lon - iconCenterX, screenPoint.lat - iconCenterY, Graphics.LEFT | Graphics.TOP);
        // A point counts as near when tileDistance, given the icon offset, is below 10; the
        // selected flag keeps only the first such point in track order.
        isSelected = GeoPoint.tileDistance(center, projectedPoints[i], iconCenterY - (iconHeight >> 1)) < 10;
        if (isSelected) {
            selected = true;
            selectedIndex = i;
            location = points[selectedIndex];
        }
        for (i = 1; i < max; i++) {
            screenPoint = center.offsetTo(projectedPoints[i]);
            GeoPoint.drawArrow(g, x, y, screenPoint.lon, screenPoint.lat, false);
            g.drawImage(icon, screenPoint.lon - iconCenterX, screenPoint.lat - iconCenterY, Graphics.LEFT | Graphics.TOP);
            x = screenPoint.lon;
            y = screenPoint.lat;
            boolean nearCentre = GeoPoint.tileDistance(center, projectedPoints[i], iconCenterY - (iconHeight >> 1)) < 10;
            if ((!selected) && (nearCentre)) {
                selected = nearCentre;
                selectedIndex = i;
                location = points[selectedIndex];
            }

        }
        // When no point is near, hoveredPoint and location are left unchanged here.
        if (selected) {
            hoveredPoint = this;
        }
    }
}
