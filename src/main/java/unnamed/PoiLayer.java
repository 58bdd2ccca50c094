package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Keeps two index-aligned arrays, categoryNames[i] and categoryIds[i], builds one request URL per
 * category, and collects the parsed results into places.
 */
public final class PoiLayer extends PoiLayer2 implements ByteSink, ScaleDistances, KmlCallback {

    private InputStreamReader reader;
    public String[] categoryNames;
    public String[] categoryIds;

    public PoiLayer() {
        this.categoryNames = new String[0];
        this.categoryIds = new String[0];
        initPlaces(Localization.getMessage("NO_PLACES"));
    }

    /**
     * Setting loading here is a side effect that rebuildLayers relies on, so call this before
     * rebuildLayers.
     */
    public final boolean hasCategories() {
        if (this.categoryNames.length > 0) {
            loading = true;
        } else {
            loading = false;
        }
        return loading;
    }

    /**
     * Joins one URL per category with '|'. With no categories the result is the empty string.
     */
    public final String getName() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.categoryNames.length; i++) {
            stringBuffer.append(buildRequestUrl(this.categoryNames[i], this.categoryIds[i]));
            if (i != this.categoryNames.length - 1) {
                stringBuffer.append('|');
            }
        }
        return stringBuffer.toString();
    }

    /**
     * The bounding box is the visible screen, taken from its top-left and bottom-right tiles
     * around the map center. Any exception gives null.
     */
    private static String buildRequestUrl(String string, String string2) {
        try {
            TileCoord tileCoord = midlet.mapCanvas.mapPosition;
            GeoPoint geoPoint = GeoPoint.tileToPoint(new TileCoord(tileCoord.tileX - MapApp.halfWidth, tileCoord.tileY - MapApp.halfHeight, tileCoord.zoom, tileCoord.mapType));
            GeoPoint geoPoint2;
            // the bounding box starts with the lower latitude
            if ((geoPoint2 = GeoPoint.tileToPoint(new TileCoord(tileCoord.tileX + MapApp.halfWidth - 1, tileCoord.tileY + MapApp.halfHeight - 1, tileCoord.zoom, tileCoord.mapType))).lat < geoPoint.lat) {
                int n = geoPoint.lat;
                geoPoint.lat = geoPoint2.lat;
                geoPoint2.lat = n;
            }
            // Adds "?" if the URL has no query yet, or "&" unless it already ends in "&" or "?".
            // For example "a/p" becomes "a/p?cat=" and "a/p?x=1" becomes "a/p?x=1&cat=".
            StringBuffer stringBuffer = new StringBuffer(string);
            if (string.indexOf("?") > -1) {
                if (!(string.endsWith("&") || string.endsWith("?"))) {
                    stringBuffer.append("&");
                }
            } else {
                stringBuffer.append("?");
            }
            stringBuffer.append("cat=");
            stringBuffer.append(string2);
            // The order is lon,lat of the first corner, then lon,lat of the second, with six
            // decimals. Only the latitudes were swapped, so the lower one comes first.
            stringBuffer.append("&BBOX=");
            stringBuffer.append(TextUtils.formatDecimal(geoPoint.lon, 6));
            stringBuffer.append(",");
            stringBuffer.append(TextUtils.formatDecimal(geoPoint.lat, 6));
            stringBuffer.append(",");
            stringBuffer.append(TextUtils.formatDecimal(geoPoint2.lon, 6));
            stringBuffer.append(",");
            stringBuffer.append(TextUtils.formatDecimal(geoPoint2.lat, 6));
            stringBuffer.append("&zoom=");
            stringBuffer.append(midlet.mapCanvas.mapPosition.zoom);
            stringBuffer.append("&max=");
            stringBuffer.append(10);
            // This flag must agree with the inflate step in writeRows, which checks the same
            // setting.
            if (MapApp.autoUpdateMaps) {
                stringBuffer.append("&gzip=yes");
            } else {
                stringBuffer.append("&gzip=no");
            }
            return stringBuffer.toString();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Styles are set aside before parsing so each response defines its own, and places is reset so
     * this batch replaces earlier results.
     */
    public final void writeRows(byte[][] byArray) {
        VectorLayer.backupStyles();
        this.places = new MapPoint[0];
        for (int i = 0; i < byArray.length; i++) {
            if (MapApp.autoUpdateMaps) {
                // Inflate only when the request asked for gzip=yes.
                byArray[i] = Gzip.inflate(byArray[i]);
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray[i]);
            try {
                // If the platform does not support "utf-8", the default encoding is used.
                this.reader = new InputStreamReader(byteArrayInputStream, "utf-8");
            } catch (Exception exception) {
                this.reader = new InputStreamReader(byteArrayInputStream);
            }
            MapApp.workerThread.parseKml(this.reader, 9, this);
            this.reader = null;
        }
        VectorLayer.clearBackups();
        midlet.updateLayers(true, false);
    }

    /**
     * Appends to places. An empty vector leaves places unchanged.
     */
    public final void onParsed(Vector vector) {
        if (vector.size() == 0) {
            return;
        }
        MapPoint[] mapPointArray = new MapPoint[vector.size()];
        vector.copyInto(mapPointArray);
        MapPoint[] merged = new MapPoint[this.places.length + mapPointArray.length];
        System.arraycopy(this.places, 0, merged, 0, this.places.length);
        System.arraycopy(mapPointArray, 0, merged, this.places.length, mapPointArray.length);
        this.places = merged;
    }

    public final void process(KmlParseThread kmlParseThread) {
    }

    /**
     * The byte value is ignored. Every call shows the same localized error.
     */
    public final void writeByte(byte by) {
        super.notifyError(Localization.getMessage("POI_ERROR"), null, null, false);
    }

    /**
     * When loading, a new fetch is queued. Otherwise the places from before the search are
     * restored.
     */
    public final void rebuildLayers() {
        if (this.loading) {
            MapApp.netThread.enqueueRequest(this);
            return;
        }
        this.places = this.currentPlaces;
        midlet.updateLayers(true, false);
    }

    /**
     * A repeated name does not add a row. Its id is appended with a comma, so ("Food","1") then
     * ("Food","2") gives the id "1,2" and both arrays keep the same length.
     */
    public final void addCategory(String string, String string2) {
        boolean found = false;
        for (int i2 = 0; i2 < this.categoryNames.length; i2++) {
            if (string.equals(this.categoryNames[i2])) {
                this.categoryIds[i2] = new StringBuffer().append(this.categoryIds[i2]).append(",").append(string2).toString();
                found = true;
                break;
            }
        }
        if (!found) {
            String[] names = new String[this.categoryNames.length + 1];
            System.arraycopy(this.categoryNames, 0, names, 0, this.categoryNames.length);
            names[this.categoryNames.length] = string;
            this.categoryNames = names;
            String[] ids = new String[this.categoryIds.length + 1];
            System.arraycopy(this.categoryIds, 0, ids, 0, this.categoryIds.length);
            ids[this.categoryIds.length] = string2;
            this.categoryIds = ids;
        }
    }
}
