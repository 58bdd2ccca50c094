/*
 * Runs one deferred action chosen by the code in action before run(): 2 pauses the app then exits,
 * 1 resets the record store, 3 opens web track settings and 4 refreshes the map layers from the
 * owner's pending flags. Any other code does nothing.
 */
package unnamed;

/**
 * Represents a scheduled action (see TimerTask)
 */
final class ActionTask implements Runnable {
    protected int action;

    private final MapController owner;

    ActionTask(MapController owner) {
        this.owner = owner;
    }

    public final void run() {
        switch (action) {
            case 2:
                // A failure in pauseApp is ignored so that notifyDestroyed is still reached.
                try {
                    owner.pauseApp();
                } catch (Exception e) {
                }
                owner.midlet.notifyDestroyed();
                break;

            case 1:
                MapApp.resetRecordStore("");
                break;

            case 3:
                owner.showWebTrackSettings(true);
                break;

            case 4:
                owner.refreshMapLayers(owner.pendingRefresh, owner.pendingLayerRefresh);
                // Both pending flags are cleared once they have been passed to the refresh.
                owner.pendingLayerRefresh = owner.pendingRefresh = false;
                if (!owner.starting)
                    owner.mapCanvas.serviceRepaints();
                break;
        }
    }
}
