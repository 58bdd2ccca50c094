/*
 * Keeps map tiles in memory as two parallel lists: the inherited items list holds key strings and
 * the entries vector holds tiles, with each key and its tile at the same index. store first takes
 * out any tile already held here under the same key, then appends the new one at the tail.
 * removeOldest takes from the head, and remove moves a tile to the tail, so a tile passed to
 * remove is evicted last. Misses in fetch and lookup fall through to ObjectCache.
 */
package unnamed;

import java.util.Vector;

public final class EntryCache extends ObjectCache {

    private Vector entries;

    protected EntryCache(MapCache mapCache, long maxSize) {
        super(mapCache, maxSize);
        entries = new Vector();
    }

    protected final void store(MapTile mapTile) {
        String tileKey = mapTile.toKeyString();
        // lookup takes out an entry already held under this key and subtracts its size, so storing
        // the same key twice keeps one copy and counts its bytes once.
        lookup(tileKey);
        long byteSize = mapTile.getByteSize();
        ensureCapacity(byteSize);
        // add appends the key at the end; the tile goes into the same slot to keep both lists
        // aligned.
        items.add(tileKey);
        int index = items.size() - 1;
        entries.insertElementAt(mapTile, index);
        size += byteSize;
    }

    protected final MapTile fetch(MapTile mapTile) {
        String tileKey = mapTile.toKeyString();
        int index;
        if ((index = items.indexOf(tileKey)) >= 0) {
            return (MapTile) entries.elementAt(index);
        }
        return super.fetch(mapTile);
    }

    protected final MapTile removeOldest() {
        int index = items.size() > 0 ? 0 : -1;
        if (index < 0) {
            return null;
        }
        MapTile mapTile = (MapTile) entries.elementAt(index);
        entries.removeElementAt(index);
        items.removeFirst();
        size -= mapTile.getByteSize();
        return mapTile;
    }

    /**
     * Unlike fetch, a hit here takes the tile out of both lists and out of size, as well as
     * returning it.
     */
    protected final MapTile lookup(String key) {
        int index;
        if ((index = items.indexOf(key)) >= 0) {
            MapTile mapTile = (MapTile) entries.elementAt(index);
            entries.removeElementAt(index);
            size -= mapTile.getByteSize();
            items.remove(key);
            return mapTile;
        } else {
            return super.lookup(key);
        }
    }

    protected final void remove(MapTile mapTile) {
        String tileKey = mapTile.toKeyString();
        int index;
        if ((index = items.indexOf(tileKey)) < 0) {
            return;
        }
        // moves the key and its entry to the end of the lists
        Object item = items.get(index);
        items.remove(item);
        items.add(item);
        Object entry = entries.elementAt(index);
        entries.removeElementAt(index);
        entries.addElement(entry);
    }
}
