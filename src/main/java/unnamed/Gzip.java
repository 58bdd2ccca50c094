package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the gzip replies asked for with gzip=yes. The inflater is java.util.zip of the host VM
 * that runs the emulator.
 */
public final class Gzip {

    private Gzip() {
    }

    /**
     * Returns the whole unpacked body. A body that is not gzip, or is cut short, throws a
     * RuntimeException, so callers without a try still see only an unchecked exception.
     */
    public static byte[] inflate(byte[] gz) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
            ByteArrayOutputStream out = new ByteArrayOutputStream(gz.length * 4);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("gzip: " + e.getMessage());
        }
    }
}
