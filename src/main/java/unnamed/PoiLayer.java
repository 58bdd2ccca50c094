/*
 * Builds one request URL per registered service from the index-aligned serviceUrls and categoryIds
 * arrays and joins them with '|' in getName, each URL carrying a bounding box of the current
 * screen, the zoom and a gzip flag. rebuildLayers either queues this layer on the network thread,
 * when hasCategories has set active, or restores currentPlaces. When responses arrive,
 * handleResponse inflates each one if gzip is on and parses it as KML with this object as
 * callback, so onParsed appends the parsed points to places. The shared VectorLayer style tables
 * are backed up and cleared before that parsing and the backups are cleared afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Keeps two index-aligned arrays, serviceUrls[i] and categoryIds[i], builds one request URL per
 * service, and collects the parsed results into places.
 */
public final class PoiLayer extends PoiLayer2 implements ByteSink, ScaleDistances, KmlCallback {

    /**
     * Holds a reader only for the duration of one parseKml call and is set back to null after it.
     */
    private InputStreamReader reader;
    public String[] serviceUrls;
    public String[] categoryIds;

    public PoiLayer() {
        this.serviceUrls = new String[0];
        this.categoryIds = new String[0];
        initPlaces(Localization.getMessage("NO_PLACES"));
    }

    /**
     * Sets the inherited active flag from whether any service is registered. rebuildLayers reads
     * that flag to choose between a network request and the cached places.
     */
    public final boolean hasCategories() {
        if (this.serviceUrls.length > 0) {
            active = true;
        } else {
            active = false;
        }
        return active;
    }

    /**
     * Joins one URL per service with '|'. With no services the result is the empty string.
     */
    public final String getName() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.serviceUrls.length; i++) {
            stringBuffer.append(buildRequestUrl(this.serviceUrls[i], this.categoryIds[i]));
            if (i != this.serviceUrls.length - 1) {
                stringBuffer.append('|');
            }
        }
        return stringBuffer.toString();
    }

    /**
     * The box spans the screen around mapPosition: the top-left tile is the center minus halfWidth
     * and halfHeight, the bottom-right is the center plus those halves minus 1. Any exception
     * during the build makes the result null.
     */
    private static String buildRequestUrl(String serviceUrl, String categoryIds) {
        try {
            TileCoord tileCoord = midlet.mapCanvas.mapPosition;
            GeoPoint geoPoint = GeoPoint.tileToPoint(new TileCoord(tileCoord.tileX - MapApp.halfWidth, tileCoord.tileY - MapApp.halfHeight, tileCoord.zoom, tileCoord.mapType));
            GeoPoint geoPoint2;
            // the bounding box starts with the lower latitude
            if ((geoPoint2 = GeoPoint.tileToPoint(new TileCoord(tileCoord.tileX + MapApp.halfWidth - 1, tileCoord.tileY + MapApp.halfHeight - 1, tileCoord.zoom, tileCoord.mapType))).lat < geoPoint.lat) {
                // Only the latitudes are swapped; the longitudes keep their left-to-right order.
                int n = geoPoint.lat;
                geoPoint.lat = geoPoint2.lat;
                geoPoint2.lat = n;
            }
            StringBuffer stringBuffer = new StringBuffer(serviceUrl);
            // Picks the parameter separator: "a?x=1" gets "&", "a?" and "a?x=1&" get nothing, and
            // "a" gets "?".
            if (serviceUrl.indexOf("?") > -1) {
                if (!(serviceUrl.endsWith("&") || serviceUrl.endsWith("?"))) {
                    stringBuffer.append("&");
                }
            } else {
                stringBuffer.append("?");
            }
            stringBuffer.append("cat=");
            stringBuffer.append(categoryIds);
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
            // Every request asks for at most 10 results.
            stringBuffer.append(10);
            // This flag must agree with the inflate step in handleResponse, which checks the same
            // setting.
            if (MapApp.useGzip) {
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
     * data holds one response per array entry, and gzip data is replaced in place by its inflated
     * bytes. places is emptied first, so onParsed accumulates the points of all responses into one
     * array.
     */
    public final void handleResponse(byte[][] data) {
        VectorLayer.backupStyles();
        this.places = new MapPoint[0];
        for (int i = 0; i < data.length; i++) {
            if (MapApp.useGzip) {
                data[i] = Gzip.inflate(data[i]);
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data[i]);
            try {
                // Falls back to the platform default encoding if the UTF-8 reader cannot be
                // created.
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
     * An empty result leaves places untouched. Otherwise a new array holds the old places followed
     * by the new ones, so 3 existing and 2 parsed give 5 in that order.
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
     * Every error code produces the same localized message.
     */
    public final void handleError(byte code) {
        super.notifyError(Localization.getMessage("POI_ERROR"), null, null, false);
    }

    public final void rebuildLayers() {
        if (this.active) {
            MapApp.netThread.enqueueRequest(this);
            return;
        }
        this.places = this.currentPlaces;
        midlet.updateLayers(true, false);
    }

    /**
     * Keeps the two arrays aligned: a known URL gets the id appended to its comma list, so
     * ("u","a") then ("u","b") gives "a,b", while a new URL grows both arrays by one at the same
     * index. Repeated ids are not filtered, so adding ("u","a") twice gives "a,a".
     */
    public final void addCategory(String serviceUrl, String categoryId) {
        boolean found = false;
        for (int i = 0; i < this.serviceUrls.length; i++) {
            if (serviceUrl.equals(this.serviceUrls[i])) {
                this.categoryIds[i] = new StringBuffer().append(this.categoryIds[i]).append(",").append(categoryId).toString();
                found = true;
                break;
            }
        }
        if (!found) {
            String[] urls = new String[this.serviceUrls.length + 1];
            System.arraycopy(this.serviceUrls, 0, urls, 0, this.serviceUrls.length);
            urls[this.serviceUrls.length] = serviceUrl;
            this.serviceUrls = urls;
            String[] ids = new String[this.categoryIds.length + 1];
            System.arraycopy(this.categoryIds, 0, ids, 0, this.categoryIds.length);
            ids[this.categoryIds.length] = categoryId;
            this.categoryIds = ids;
        }
    }
}
