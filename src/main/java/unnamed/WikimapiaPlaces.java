/*
 * Fetches places for the visible map area from a set of service URLs and shows them as a point
 * layer. addUrl collects unique URLs, and getName builds the fetch key by bounding each URL to the
 * current view. PlaceRefresher compares that key and enqueues this object on the network thread,
 * which returns the response to handleResponse or handleError. handleResponse parses up to ten
 * places and redraws the layers. hasPlaces makes active depend on there being at least one URL.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class WikimapiaPlaces extends PoiLayer2 implements ByteSink {
    
    /**
     * Starts empty and grows by one element for each new URL passed to addUrl.
     */
    public String[] urls = new String[0];
    
    private static final String WIKIMAPIA = "WIKIMAPIA";
    
    public WikimapiaPlaces() {
        super();
        initPlaces(Localization.getMessage("NO_PLACES"));
    }

    public final String getServiceUrl() {
        return Localization.getMessage(WIKIMAPIA);
    }
    
    /**
     * Sets active as a side effect. The layer is active only while it has at least one URL.
     */
    public final boolean hasPlaces() {
        return active = (urls.length > 0);
    }    
    
    public final Image getIcon() {
        return MapPoint.getMarkerImage(16);
    }
    
    /**
     * One bounded URL per service URL, joined by '|'. The text changes whenever the view moves, and
     * PlaceRefresher refetches only when it changes. It is null while there is no view to bound.
     */
    public final String getName() {
        StringBuffer concat = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            String url = appendBounds(urls[i]);
            if (url == null) return null;
            concat.append(url);
            if(i != urls.length - 1) {
                concat.append('|');
            }
        }
        Logger.log(new StringBuffer().append("The concatenated Wiki URL is: ").append(concat.toString()).toString());
        return concat.toString();
    }

    /**
     * The bounds are the corner tiles, halfWidth and halfHeight tiles away from the center tile,
     * turned into coordinates with six decimals. z is 17 minus the zoom, so zoom 5 sends z=12. Any
     * exception, for instance before a map position exists, gives null.
     */
    private static String appendBounds(String baseUrl) {
        try {
            TileCoord tileCoord = midlet.mapCanvas.mapPosition;
            GeoPoint upperLeft = GeoPoint.tileToPoint(new TileCoord(
                tileCoord.tileX - MapApp.halfWidth, tileCoord.tileY + MapApp.halfHeight - 1,
                    tileCoord.zoom, tileCoord.mapType));
            GeoPoint lowerRight = GeoPoint.tileToPoint(new TileCoord(
                tileCoord.tileX + MapApp.halfWidth-1, tileCoord.tileY - MapApp.halfHeight,
                    tileCoord.zoom, tileCoord.mapType));
            StringBuffer url = new StringBuffer(baseUrl);
            url.append("&x1="); url.append(TextUtils.formatDecimal(upperLeft.lon, 6));
            url.append("&x2="); url.append(TextUtils.formatDecimal(lowerRight.lon, 6));
            url.append("&y1="); url.append(TextUtils.formatDecimal(upperLeft.lat, 6));
            url.append("&y2="); url.append(TextUtils.formatDecimal(lowerRight.lat, 6));
            url.append("&z="); url.append(17 - tileCoord.zoom);
            url.append("&l="); url.append(10);
            return url.toString();
        }
        catch (Exception ex) {}
        return null;
    }
    
    /**
     * A URL already in the list is ignored. Each new one copies the array into a larger one, and a
     * null URL throws at equals.
     */
    public final void addUrl(String url) {
        boolean contains = false;
        for (int i=0; i<urls.length; i++) {
            if(url.equals(urls[i])) {
                contains = true;
                break;
            }
        }
        if(! contains) {
            String[] extended = new String[urls.length + 1];
            System.arraycopy(urls, 0, extended, 0, urls.length);
            extended[urls.length] = url;
            urls = extended;
        }
    }

    /**
     * Only the first byte array is read. Up to ten non-blank, newline-terminated lines become
     * places, and blank lines do not count toward the ten. Text after the last newline is dropped,
     * so "a\n\nb\nc" gives places a and b. A line that fails to parse stops the loop but keeps the
     * places already parsed.
     */
    public final void handleResponse(byte[][] list) {
        MapPoint[] allPlaces = new MapPoint[10];
        int count = 0;
        String wikis = TextUtils.decodeUtf8(list[0]);
        int i = 0;
        while(i < 10) {
            int lineEnd = wikis.indexOf("\n");
            if(lineEnd < 0) break;
            try {
                String place = wikis.substring(0, lineEnd).trim();
                if(place.length() != 0) {
                    allPlaces[count] = new PlaceItem(place);
                    count++;
                }
                else i--;
                wikis = wikis.substring(lineEnd + 1);
                i++;
            }
            catch (Exception ex) {
                break;
            }
        }
        places = new MapPoint[count];
        System.arraycopy(allPlaces, 0, places, 0, count);
        midlet.updateLayers(true, false);
    }

    /**
     * The error code is not used, and every failure shows the same message.
     */
    public final void handleError(byte errorCode) {
        super.notifyError("Error retrieving Wikimapia places.", null, null, false);
    }

    /**
     * When active, the refresh is left to handleResponse after the fetch. Otherwise the defaults are
     * restored and shown at once.
     */
    public final void rebuildLayers() {
        if(active) {
            MapApp.netThread.enqueueRequest(this);
            return;
        }
        else {
            // Without an active fetch, the layer is cleared to the shared empty set and redrawn at
            // once.
            places = EMPTY_PLACES;
        }
        midlet.updateLayers(true, false);
    }
}
