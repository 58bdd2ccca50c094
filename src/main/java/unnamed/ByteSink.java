package unnamed;

/**
 * Receives the rows of a download, or an error code, for the request it names.
 */
public interface ByteSink {

    public void handleError(byte code);

    public void handleResponse(byte[][] rows);

    public String getName();
}
