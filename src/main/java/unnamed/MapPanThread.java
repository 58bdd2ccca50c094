package unnamed;

/**
 * Pans the map in steps while dx or dy is nonzero. Setting stopped to true ends the loop.
 */
final class MapPanThread extends Thread implements ScaleDistances {

    private int dx;
    private int dy;
    private final MapCanvas mapView;
    private int stepCount;
    boolean stopped;

    MapPanThread(MapCanvas mapCanvas) {
        this.mapView = mapCanvas;
    }

    public final void run() {
        // The flag is cleared at start, so only a stop requested after run begins takes effect.
        this.stopped = false;
        while (!this.stopped) {
            try {
                // Sleeps until a setter sets a nonzero velocity. stepCount is reset so each new
                // pan starts slow again.
                while (this.dx == 0 && this.dy == 0 && !this.stopped) {
                    this.stepCount = 0;
                    synchronized (this) {
                        // Checked again under the setters' lock, so a notify just before the
                        // wait is not missed.
                        if (this.dx == 0 && this.dy == 0 && !this.stopped) {
                            wait();
                        }
                    }
                }
                if (this.stopped) {
                    return;
                }
                int speedX;
                int speedY;
                if (this.mapView.controller.locationSource != null) {
                    MapApp.lastMoveTime = System.currentTimeMillis();
                }
                // Steps 1-4 move half of dx/dy, steps 5-9 move the full value, 10-14 move four
                // times it and 15 onward eight times. With dx=8 that is 4, 8, 32, 64.
                this.stepCount++;
                int stepX = speedX = this.dx;
                int stepY = speedY = this.dy;
                // speed up the longer the pan lasts
                if (this.stepCount < 5) {
                    stepX = speedX >> 1;
                    stepY = speedY >> 1;
                } else if (this.stepCount >= 10 && this.stepCount < 15) {
                    stepX = speedX << 2;
                    stepY = speedY << 2;
                } else if (this.stepCount >= 15) {
                    stepX = speedX << 3;
                    stepY = speedY << 3;
                }
                // panSpeed 0 halves the step, 2 doubles it, 3 quadruples it, and any other value
                // leaves it unchanged.
                if (MapApp.panSpeed == 0) {
                    stepX >>= 1;
                    stepY >>= 1;
                } else if (MapApp.panSpeed == 2) {
                    stepX <<= 1;
                    stepY <<= 1;
                } else if (MapApp.panSpeed == 3) {
                    stepX <<= 2;
                    stepY <<= 2;
                }
                // Scaled by 2^(targetZoom - zoom). With targetZoom 5 and zoom 3 the step is
                // multiplied by 4.
                if (this.mapView.zoomThread.isPending()) {
                    int diff;
                    if ((diff = this.mapView.zoomThread.targetZoom - this.mapView.mapPosition.zoom) > 0) {
                        stepX <<= diff;
                        stepY <<= diff;
                    } else if (diff < 0) {
                        stepX >>= -diff;
                        stepY >>= -diff;
                    }
                }
                this.mapView.panBy(stepX, stepY);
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
    public final synchronized void setDx(int dx) {
        this.dx = dx;
        notify();
    }

    public final synchronized void setDy(int dy) {
        this.dy = dy;
        notify();
    }

    public final synchronized void setVelocity(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
        notify();
    }
}
