package unnamed;

/**
 * Plain data holder. Strings start null and port 0.
 */
public final class Entry {

    public String host;
    public String username;
    public String password;
    public int port;
}
