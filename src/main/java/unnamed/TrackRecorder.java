package unnamed;

/**
 * Stops, pauses and resumes the recording of the own GPS track. The track is recorded by the
 * controller's location source: its active reader delivers the fixes, and its tracker marks them
 * on the map and uploads them. Without a location source, or with no reader active, nothing
 * happens.
 */
public final class TrackRecorder {

    private TrackRecorder() {
    }

    /**
     * @return the reader that delivers the fixes, or null when none is active
     */
    private static WorkerThread2 activeReader() {
        LocationSource source = BaseScreen.midlet.locationSource;

        if (source == null) {
            return null;
        }

        int index = source.getIndex();
        return index < 0 ? null : source.sources[index];
    }

    /**
     * Pauses the active reader, which closes its connection. The tracker keeps the last fix.
     */
    public static void pauseTracking() {
        WorkerThread2 reader = activeReader();

        if (reader != null) {
            reader.pause();
            BaseScreen.midlet.repaintMap();
        }
    }

    /**
     * Lets the paused reader connect and deliver fixes again.
     */
    public static void resumeTracking() {
        WorkerThread2 reader = activeReader();

        if (reader != null) {
            reader.activate();
            BaseScreen.midlet.repaintMap();
        }
    }

    /**
     * Ends the recording: no reader stays active, so the GPS menu offers the device selection
     * again.
     */
    public static void stopTracking() {
        LocationSource source = BaseScreen.midlet.locationSource;

        if (source != null) {
            source.setSource(-1);
            BaseScreen.midlet.repaintMap();
        }
    }

    /**
     * @return true while the active reader is paused
     */
    static boolean isPaused() {
        WorkerThread2 reader = activeReader();
        return reader != null && !reader.running;
    }
}
