package unnamed;

/**
 * Receives data one byte at a time or as whole rows, under a readable name.
 */
public interface ByteSink {

    public void writeByte(byte b);

    public void writeRows(byte[][] rows);

    public String getName();
}
