package unnamed;

import java.util.Hashtable;

/**
 * Provides a simple Hashtable wrapper with a table ID
 */
public final class NamedTable {

    /**
     * The name is fixed at construction, and entries starts empty and is shared directly.
     */
    public final String name;
    public final Hashtable entries;

    public NamedTable(String name) {
        this.entries = new Hashtable();
        this.name = name;
    }
}
