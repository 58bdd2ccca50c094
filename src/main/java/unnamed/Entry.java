package unnamed;

/**
 * Plain data holder. Strings start null and priority 0.
 */
public final class Entry {

    public String name;
    public String label;
    public String value;
    public int priority;
}
