package unnamed;

public final class MapCache {

    /** cache storing several tiles */
    private ObjectCache memoryCache;

    /** used to store map tiles */
    public TileStorage diskCache;

    /**
     * Main constructor.
     *
     * @param browser browser handed to the tile storage
     */
    public MapCache(ThumbnailBrowser browser) {
        // The size given is memCacheKb << 10, i.e. memCacheKb * 1024.
        memoryCache = new EntryCache(this, MapApp.memCacheKb << 10);
        diskCache = null;
        // The disk cache exists only with file access. Any failure while building or configuring
        // it leaves it null, so users must handle null.
        if (MapApp.canFileAccess) {
            try {
                diskCache = new TileStorage(browser);
                diskCache.parseConfig();
            } catch (Exception e) {
                Logger.log( e, false, "Error while initializing cache" );
                diskCache = null;
            }
        }
    }

    /**
     * Stores tile in memory cache.
     *
     * @param tile tile to store
     */
    public final void store(MapTile tile) {
        memoryCache.store(tile);
    }

    /**
     * Finds tile in memory cache.
     *
     * @param tile tile to fetch image for
     * @return tile found in the memory cache
     */
    public final MapTile fetch(MapTile tile) {
        // Only the memory cache is consulted.
        return memoryCache.fetch(tile);
    }

    /**
     * Is tile contained in memory cache?
     *
     * @param t tile to search for
     * @return true if tile is contained in the memory cache
     */
    public final boolean contains(MapTile t) {
        return memoryCache.contains(t);
    }

    /**
     * Removes tile from cache.
     *
     * @param tile tile to remove
     */
    public final void evict(MapTile tile) {
        memoryCache.remove(tile);
    }
}
