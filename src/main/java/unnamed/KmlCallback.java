package unnamed;

import java.util.Vector;

/**
 * A task queued on the KML parse thread, and the receiver of what KmlParseThread.parseKml read.
 */
public interface KmlCallback {

    /**
     * Runs on the parse thread when this task is taken from its queue.
     */
    public void process(KmlParseThread thread);

    /**
     * Gets the objects parsed from one KML document; called even when parsing stopped early.
     */
    public void onParsed(Vector placemarks);
}
