// Stand-in for the Nokia UI API display light control (com.nokia.mid.ui.DeviceControl), with only
// the member the app calls. It has no device behind it: it only remembers the level last set.
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel;

    /**
     * Sets the level of a light.
     * @param num light number, 0 is the display backlight
     * @param level brightness 0..100, 0 switches the light off
     */
    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("level " + level);
        }
        if (num == 0) {
            lightLevel = level;
        }
    }
}
