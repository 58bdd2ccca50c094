/*
 * Abstract base for a size-bounded cache of MapTile objects whose keys are tracked in items.
 * Subclasses supply store and removeOldest. ensureCapacity calls removeOldest until requested plus
 * size fits within capacity, so removeOldest must lower size. fetch and lookup return null unless
 * overridden.
 */
package unnamed;

public abstract class ObjectCache {
    protected ObjectList items;
    protected long size;
    private long capacity;


    protected ObjectCache(MapCache root, long maxSize) {
        capacity = maxSize;
        items = new ObjectList();
        size = 0;
    }

    protected abstract void store(MapTile object);

    protected MapTile fetch(MapTile tile) {
        return null;
    }

    /**
     * Membership is decided by toKeyString, so two tiles with equal keys count as one entry.
     */
    protected final boolean contains(MapTile object) {
        String key = object.toKeyString();
        if (items.indexOf(key) >= 0) {
            return true;
        }
        return false;
    }

    protected final void ensureCapacity(long requested) {
        while (requested + size > capacity) {
            removeOldest();
        }
    }

    protected abstract MapTile removeOldest();

    protected MapTile lookup(String key) {
        return null;
    }

    /**
     * The entry whose key matches is taken out and appended again at the end of items. A key that
     * is not present returns with no change.
     */
    protected void remove(MapTile object) {
        int index;
        String key = object.toKeyString();
        if ((index = items.indexOf(key)) < 0) {
            return;
        }
        Object found = items.get(index);
        items.remove(found);
        items.add(found);
    }

}
