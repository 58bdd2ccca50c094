package unnamed;

/**
 * auxillary thread that repaints and advances a slideshow by wake-sleep intervals.
 */
public final class RefreshThread extends Thread {
  /** update interval between updates */
  private int delay;

  /** set once the thread has been woken up */
  private boolean wakeRequested;

  /**
   * Set only by stopThread. It is checked before and after waiting, so the loop ends at the next
   * wake-up.
   */
  private boolean stopped;

  /** when true the next draw-sleep cycle is skipped */
  private boolean skipNext;

  /**
   * the slideshow advanced by this thread
   */
  private final Slideshow updater;

  /**
   * Constructor sets up references to the slideshow interested in the updates.
   *
   * @param delay   initial delay to wait
   * @param updater slideshow updated
   */
  public RefreshThread(Slideshow updater, int delay) {
    this.updater = updater;
    this.delay = delay;

    // wake up and skip next cycle
    wake(true);
  }

  /**
   * Runs intermittent display updates ...
   */
  public final void run() {
    while (!stopped) {
      // wait until woken up
      while (!stopped && !wakeRequested) {
        try {
          synchronized (this) {
            wait();
          }
        } catch (InterruptedException ex) {
        }
      }

      if (stopped) {
        break;
      }

      // repaint and advance the slideshow
      try {
        if (!skipNext) {
          BaseScreen.midlet.mapCanvas.repaint();

          // frameIndex counts up to frameCount inclusive before the slideshow is reset to frame 0
          // and advanced.
          if (updater.frameIndex < updater.frameCount) {
            updater.frameIndex++;
          } else {
            updater.setFrame(0);
            updater.nextFrame();
          }
        } else {
          skipNext = false;
        }

        synchronized (this) {
          // This timed wait sets the pace. wakeRequested is never cleared, so after the first wake
          // the thread keeps cycling every delay milliseconds.
          wait(delay);
        }
      } catch (InterruptedException ex) {
      }
    }
  }

  /** Skips next display action */
  private synchronized void signal() {
    // skipNext is always set here, so every wake skips one repaint, including the one made by the
    // constructor.
    skipNext = true;
    notify();
  }

  /**
   * Reset delay period, will be taken into account starting next cycle
   *
   * @param delay delay in milliseconds
   */
  public final synchronized void setDelay(int delay) {
    this.delay = delay;
  }

  /** Sets stop variable and wakes up thread. */
  public final synchronized void stopThread() {
    stopped = true;
    notify();
  }

  /** sets wake requested flag and notifies wake object */
  private synchronized void wake(boolean skip) {
    wakeRequested = true;
    signal();
  }
}
