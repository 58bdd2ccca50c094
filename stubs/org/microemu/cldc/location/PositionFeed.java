// Stand-in for the phone's GPS receiver, shared by the location stand-ins (JSR-179
// javax.microedition.location, Motorola com.motorola.location and iDEN com.motorola.iden.position):
// it reads positions from a text file at a fixed pace instead of from satellites.
//
//   file: system property standin.location.file, one position a line:
//         "lat lon [altitude]" in decimal degrees and metres, separated by spaces or commas.
//         Empty lines and lines starting with '#' are skipped; any other line that is not a
//         position (for example "-") is a reading without a fix.
//   pace: one line per interval; the interval the API caller asks for, otherwise the system
//         property standin.location.interval in milliseconds (default 1000).
// Speed and course are computed from the previous position with a fix and the time between them.
package org.microemu.cldc.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PositionFeed {

    public static final String FILE_PROPERTY = "standin.location.file";
    public static final String INTERVAL_PROPERTY = "standin.location.interval";

    private static final double EARTH_RADIUS = 6371000.0;

    /** One reading. Values that are not known are NaN. */
    public static final class Sample {
        public final boolean valid;
        public final double latitude;
        public final double longitude;
        /** metres */
        public final double altitude;
        /** metres per second */
        public final double speed;
        /** degrees clockwise from north, 0 to 360 */
        public final double course;
        /** time of the reading, milliseconds since 1970 */
        public final long time;

        Sample(boolean valid, double latitude, double longitude, double altitude, double speed,
                double course, long time) {
            this.valid = valid;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speed = speed;
            this.course = course;
            this.time = time;
        }
    }

    private final BufferedReader reader;
    private final long interval;
    private long due;
    private Sample lastFix;
    private boolean closed;

    private PositionFeed(File file, long interval) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        this.interval = interval;
        this.due = System.currentTimeMillis() + interval;
    }

    /**
     * @return the file the system property names
     * @throws IOException if the property is not set or names no readable file
     */
    public static File inputFile() throws IOException {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || name.length() == 0) {
            throw new IOException("No position input: system property " + FILE_PROPERTY + " is not set");
        }
        File f = new File(name);
        if (!f.isFile() || !f.canRead()) {
            throw new IOException("No position input: cannot read " + f);
        }
        return f;
    }

    /**
     * Opens the input file.
     *
     * @param intervalMillis pace, or 0 or less for the system property's (default 1000 ms)
     */
    public static PositionFeed open(long intervalMillis) throws IOException {
        long interval = intervalMillis > 0 ? intervalMillis
                : Long.getLong(INTERVAL_PROPERTY, 1000L).longValue();
        return new PositionFeed(inputFile(), Math.max(1L, interval));
    }

    /**
     * Waits until the next reading is due and returns it.
     *
     * @return the reading, or null at the end of the input or once closed
     */
    public synchronized Sample next() throws IOException, InterruptedException {
        long now = System.currentTimeMillis();
        while (!closed && now < due) {
            wait(due - now);
            now = System.currentTimeMillis();
        }
        if (closed) {
            return null;
        }
        long time = due;
        due += interval;
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
        } while (line.length() == 0 || line.startsWith("#"));
        return parse(line, time);
    }

    private Sample parse(String line, long time) {
        String[] parts = line.split("[\\s,]+");
        double lat;
        double lon;
        double alt = Double.NaN;
        try {
            if (parts.length < 2) {
                throw new NumberFormatException(line);
            }
            lat = Double.parseDouble(parts[0]);
            lon = Double.parseDouble(parts[1]);
            if (parts.length > 2) {
                alt = Double.parseDouble(parts[2]);
            }
            if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new NumberFormatException(line);
            }
        } catch (NumberFormatException e) {
            return new Sample(false, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, time);
        }
        double speed = Double.NaN;
        double course = Double.NaN;
        if (lastFix != null && time > lastFix.time) {
            double p1 = Math.toRadians(lastFix.latitude);
            double p2 = Math.toRadians(lat);
            double dp = p2 - p1;
            double dl = Math.toRadians(lon - lastFix.longitude);
            double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                    + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            double distance = 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            speed = distance / ((time - lastFix.time) / 1000.0);
            if (distance > 0) {
                double y = Math.sin(dl) * Math.cos(p2);
                double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
                course = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
            }
        }
        Sample s = new Sample(true, lat, lon, alt, speed, course, time);
        lastFix = s;
        return s;
    }

    /** Ends the feed; a waiting next() returns null. */
    public synchronized void close() {
        closed = true;
        notifyAll();
        try {
            reader.close();
        } catch (IOException e) {
            // nothing more to read anyway
        }
    }
}
