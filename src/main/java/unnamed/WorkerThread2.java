/*
 * Base for background position sources. It holds the last fix's flags and time and controls the
 * thread's run state, leaving position values and connecting to subclasses.
 */
package unnamed;

public abstract class WorkerThread2 extends Thread {
    protected boolean started = false;
    protected boolean cancelled = false;
    protected boolean fixReceived = false;
    protected boolean running;
    protected int fixTime;
    protected boolean fixValid = false;

    /**
     * Starts the thread when started is false, then notifies so a run loop waiting on this object
     * resumes.
     */
    protected synchronized void activate() {
        running = true;
        if (!started) {
            start();
        }
        notify();
    }

    /**
     * Disconnects when connected; otherwise it only wakes a waiter, so the run loop can see that
     * running is false.
     */
    protected final synchronized void pause() {
        running = false;
        if (isConnected()) {
            disconnect();
        } else {
            notify();
        }
    }

    public final boolean isFixReceived() {
        return fixReceived;
    }

    public abstract GeoPoint getPosition();

    public final boolean isFixValid() {
        return fixValid;
    }

    public final int getFixTime() {
        return fixTime;
    }

    public abstract int getAltitude();

    public abstract int getSpeed();

    public abstract int getCourse();

    protected abstract boolean isConnected();

    protected abstract void disconnect();

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the flag before pausing, so a woken loop sees the cancellation.
     */
    public synchronized void cancel() {
        cancelled = true;
        pause();
    }

    public final synchronized boolean isStarted() {
        return started;
    }
}
