/*
 * Runs as a background thread that turns refresh requests into network fetches for a fixed set of
 * screens. After a request, it waits three quiet seconds unless the request was immediate. Then,
 * for each active source, it enqueues a fetch only if the source's name differs from the name last
 * fetched. requestRefresh and terminate set shared flags under the object's monitor and wake the
 * waiting thread.
 */
package unnamed;

public final class PlaceRefresher extends Thread {
    
    private BaseScreen[] sources;
    private boolean stopped;
    private boolean immediate;
    private boolean refreshRequested;
    /**
     * Holds the name last enqueued for each source, at the same index as sources.
     */
    private String[] lastNames;

    public PlaceRefresher(BaseScreen[] sources) {
        lastNames = new String[sources.length];
        this.sources = sources;
    }

    public final void run() {
        while(!stopped) {
            while(!stopped && !refreshRequested) {
                try {
                    synchronized(this) {
                        if(!stopped && !refreshRequested) wait();
                    }
                }
                catch (InterruptedException ex) {}
            }
            if(stopped) return;
            try {
                if(!immediate) {
                    synchronized(this) {
                        long now = System.currentTimeMillis();
                        wait(3000L);
                        // woken early by another request: start waiting again
                        if(System.currentTimeMillis() - now < 3000L) {
                            continue;
                        }
                    }
                }

                // Cleared before the sources are read, so a request made meanwhile runs again.
                synchronized(this) {
                    refreshRequested = false;
                }
                for (int i = 0; i < sources.length; i++) {
                    BaseScreen source = sources[i];
                    if(source.active) {

                        // Any exception, such as a missing refresher, is ignored so that the other
                        // sources still run.
                        try { source.refresher.skipRefresh(); } catch (Exception ex) {}

                        // Every source must implement ByteSink. A null name skips the source
                        // without recording it.
                        String sourceName = ((ByteSink) source).getName();
                        if(sourceName == null) continue;

                        // An unchanged name means the same view was already fetched, so no request
                        // is sent.
                        if(lastNames[i] == null || ! lastNames[i].equals(sourceName)) {
                            lastNames[i] = sourceName;
                            MapApp.netThread.enqueueRequest((ByteSink)source);
                        }
                    }
                }
            }
            catch (InterruptedException ex) {}
        }
    }

    public final synchronized void requestRefresh(boolean immediate) {
        this.immediate = immediate;
        refreshRequested = true;
        notify();
    }

    public final synchronized void terminate() {
        stopped = true;
        notify();
    }
}
