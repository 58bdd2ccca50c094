package unnamed;

import java.util.TimerTask;

/**
 * Refreshes the map layers and turns the key-hint page every 15 s (scheduled by
 * MapController.start). The work is posted to the UI thread; while another screen is shown it is
 * only recorded in the pending flags.
 */
final class PeriodicRefreshTask extends TimerTask {
    private final MapController midlet;

    PeriodicRefreshTask(MapController midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        // The first runs can come before start has set the starting flag; until showMainUi has
        // built the map canvas there is nothing to refresh.
        if (midlet.mapCanvas != null) {
            // The key hints on the map go on to their next page with each refresh.
            if (midlet.mapCanvas.overlay != null) {
                midlet.mapCanvas.overlay.labelPage++;
            }
            midlet.postAction(4);
        }
    }
}
