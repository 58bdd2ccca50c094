package unnamed;

import java.util.TimerTask;

/**
 * Keeps the backlight on while keepScreenOn is set. Each device class is only probed, and
 * LightControl is loaded by name after a probe succeeds. The first success wins, otherwise
 * flashBacklight is used.
 */
final class BacklightTimerTask extends TimerTask {
    private final MapController controller;

    BacklightTimerTask(MapController controller) {
        this.controller = controller;
    }

    public final void run() {
        // flashBacklight exists only from MIDP 2.
        if (!MapApp.canMidp2 || !MapApp.keepScreenOn) {
            return;
        }

        boolean lighted = false;

        // Nokia models
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");

            Class cl = Class.forName("unnamed.LightControl");
            LightControl lc = (LightControl) cl.newInstance();
            lc.turnOnLight(1);

            lighted = true;
        } catch (Exception e) {
        }

        // Samsung models
        if (!lighted) {
            try {
                Class.forName("com.samsung.util.LCDLight");

                Class cl = Class.forName("unnamed.LightControl");
                LightControl lc = (LightControl) cl.newInstance();
                lc.turnOnLight(3);

                lighted = true;
            } catch (Exception e) {
            }
        }

        // Motorola models
        if (!lighted) {
            try {
                Class.forName("com.motorola.multimedia.Lighting");

                Class cl = Class.forName("unnamed.LightControl");
                LightControl lc = (LightControl) cl.newInstance();
                lc.turnOnLight(4);

                lighted = true;
            } catch (Exception e) {
            }
        }

        // plain MIDP 2.0: lit until the next run, 5 s later (a zero duration would stop it)
        if (!lighted) {
            controller.display.flashBacklight(5000);
        }
    }
}
