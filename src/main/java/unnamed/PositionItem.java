/*
 * Builds a map point for a named position from one attribute string of a server reply. It keeps
 * the position, speed, heading, altitude and timing text, and shows them in its info items.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class PositionItem extends MapPoint {
    private String agoText;
    private String title;

    private int heading;
    private int speed;
    private int altitude;
    private String time;

    public PositionItem(String name, String xmlData) throws Exception {
        super(8, name, 32);
        title = name;
        infoItems = new Item[] {
            usernameItem, lastSeenItem, latitudeItem, longitudeItem,
            speedItem, headingItem, altitudeItem, nacItem, distanceItem, directionItem
        };

        // parse latitude/longitude
        int lat = TextUtils.parseFixed(TextUtils.extractBetween(xmlData, "lat=", "\""), 6);
        int lon = TextUtils.parseFixed(TextUtils.extractBetween(xmlData, "lon=", "\""), 6);
        // GeoPoint takes longitude first, then latitude.
        location = new GeoPoint(lon, lat);

        // parse speed
        String speedStr = TextUtils.extractBetween(xmlData, "spd=", "\"");
        // Only the number before the first space is kept, so a value such as "12.5 kmh" is parsed
        // as 12.5.
        int spaceIdx = speedStr.indexOf(' ');
        if (spaceIdx >= 0) {
            speedStr = speedStr.substring(0, spaceIdx);
        }
        speed = TextUtils.parseFixed(speedStr, 3);

        // parse heading
        String headingStr = TextUtils.extractBetween(xmlData, "hd=", "\"");
        // The heading value is cut at the first ampersand instead of at a space.
        int ampIdx = headingStr.indexOf('&');
        if (ampIdx >= 0) {
            headingStr = headingStr.substring(0, ampIdx);
        }
        heading = TextUtils.parseFixed(headingStr, 3);

        // parse altitude
        String altStr = TextUtils.extractBetween(xmlData, "alt=", "\"");
        spaceIdx = altStr.indexOf(' ');
        if (spaceIdx >= 0) {
            altStr = altStr.substring(0, spaceIdx);
        }
        altitude = TextUtils.parseFixed(altStr, 3);

        // parse time and "ago" string
        time = TextUtils.extractBetween(xmlData, "tm=", "\"");
        // The ago text also goes into the label, shown as name (ago).
        agoText = TextUtils.extractBetween(xmlData, "ago=", "\"");

        // update label
        setLabel(new StringBuffer().append(title).append(" (").append(agoText).append(")").toString());
    }

    /**
     * Fills the text items from the parsed values, with last seen shown as ago (time), and updates
     * the distance before the superclass refresh runs.
     */
    public final void refreshInfo() {
        usernameItem.setText(title);
        speedItem.setText(TextUtils.formatSpeed(speed));
        headingItem.setText(TextUtils.formatHeading(heading));
        altitudeItem.setText(TextUtils.formatAltitude(altitude));
        lastSeenItem.setText(new StringBuffer().append(agoText).append(" (").append(time).append(")").toString());
        updateDistance();
        super.refreshInfo();
    }
}
