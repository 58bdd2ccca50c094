/*
 * Background thread that, while enabled, queues its owner on MapApp.netThread every
 * intervalSeconds seconds, unless the owner's getName returns null. skipRefresh wakes the wait and
 * makes the next pass send nothing, which restarts the interval. requestStop wakes the wait and
 * ends the loop. The owner must implement ByteSink.
 */
package unnamed;

public final class RefreshThread2 extends Thread
{
  private final BaseScreen owner;
  private int intervalSeconds;
  private boolean skipNext;
  private boolean stopped;
  private boolean enabled;

  public RefreshThread2(BaseScreen owner, int intervalSeconds)
  {
    this.owner = owner;
    this.intervalSeconds = intervalSeconds;
    // Enabling also calls skipRefresh, so the first pass sends nothing and waits one interval.
    enable(true);
  }

  public final void run()
  {
    while (!this.stopped) {
      while (!this.stopped)
      {
        if (this.enabled) break;
        try {
          synchronized (this) { wait(); } 
        }
        catch (InterruptedException ignored) {
        }
      }
      if (this.stopped) {
        return;
      }
      try {
        if (!this.skipNext)
        {
          ByteSink sink;
          if ((sink = (ByteSink)this.owner).getName() != null)
            MapApp.netThread.enqueueRequest(sink);
        }
        else {
          this.skipNext = false;
        }
        synchronized (this) { wait(this.intervalSeconds * 1000); }
      }
      catch (InterruptedException ignored) {
        continue;
      }
    }
  }

  protected final synchronized void skipRefresh() {
    this.skipNext = true;
    notify();
  }

  public final synchronized void setInterval(int intervalSeconds)
  {
    this.intervalSeconds = intervalSeconds;
  }

  public final synchronized void requestStop() {
    this.stopped = true;
    notify();
  }

  private synchronized void enable(boolean flag)
  {
    this.enabled = true;
    skipRefresh();
  }
}
