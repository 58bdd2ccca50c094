package unnamed;

/**
 * Pans the map in steps while dx or dy is nonzero. Setting running to true ends the loop.
 */
final class MapPanThread extends Thread implements ScaleDistances {

    private int dx;
    private int dy;
    private final MapCanvas mapView;
    private int idleCount;
    boolean running;

    MapPanThread(MapCanvas mapCanvas) {
        this.mapView = mapCanvas;
    }

    public final void run() {
        // The flag is cleared at start, so only a stop requested after run begins takes effect.
        this.running = false;
        while (!this.running) {
            try {
                // Sleeps until a setter sets a nonzero velocity. idleCount is reset so each new
                // pan starts slow again.
                while (this.dx == 0 && this.dy == 0 && !this.running) {
                    this.idleCount = 0;
                    synchronized (this) {
                        // Checked again under the setters' lock, so a notify just before the
                        // wait is not missed.
                        if (this.dx == 0 && this.dy == 0 && !this.running) {
                            wait();
                        }
                    }
                }
                if (this.running) {
                    return;
                }
                int n;
                int n2;
                if (this.mapView.controller.locationSource != null) {
                    MapApp.lastMoveTime = System.currentTimeMillis();
                }
                // Steps 1-4 move half of dx/dy, steps 5-9 move the full value, 10-14 move four
                // times it and 15 onward eight times. With dx=8 that is 4, 8, 32, 64.
                this.idleCount++;
                int n3 = n = this.dx;
                int n4 = n2 = this.dy;
                // speed up the longer the pan lasts
                if (this.idleCount < 5) {
                    n3 = n >> 1;
                    n4 = n2 >> 1;
                } else if (this.idleCount >= 10 && this.idleCount < 15) {
                    n3 = n << 2;
                    n4 = n2 << 2;
                } else if (this.idleCount >= 15) {
                    n3 = n << 3;
                    n4 = n2 << 3;
                }
                // panSpeed 0 halves the step, 2 doubles it, 3 quadruples it, and any other value
                // leaves it unchanged.
                if (MapApp.panSpeed == 0) {
                    n3 >>= 1;
                    n4 >>= 1;
                } else if (MapApp.panSpeed == 2) {
                    n3 <<= 1;
                    n4 <<= 1;
                } else if (MapApp.panSpeed == 3) {
                    n3 <<= 2;
                    n4 <<= 2;
                }
                // Scaled by 2^(lastValue - zoom). With lastValue 5 and zoom 3 the step is
                // multiplied by 4.
                if (this.mapView.loaderThread.isPending()) {
                    int diff;
                    if ((diff = this.mapView.loaderThread.lastValue - this.mapView.mapPosition.zoom) > 0) {
                        n3 <<= diff;
                        n4 <<= diff;
                    } else if (diff < 0) {
                        n3 >>= -diff;
                        n4 >>= -diff;
                    }
                }
                this.mapView.panBy(n3, n4);
                // About 35 ms between steps. A setter's notify can cut the wait short.
                synchronized (this) {
                    wait(35L);
                }
            } catch (InterruptedException interruptedException) {
                continue;
            }
        }
    }

    /**
     * notify wakes run if it is idle-waiting for a velocity.
     */
    public final synchronized void setDx(int n) {
        this.dx = n;
        notify();
    }

    public final synchronized void setDy(int n) {
        this.dy = n;
        notify();
    }

    public final synchronized void setVelocity(int n, int n2) {
        this.dx = n;
        this.dy = n2;
        notify();
    }
}
