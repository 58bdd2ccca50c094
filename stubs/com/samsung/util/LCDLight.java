// Stand-in for the Samsung display light API (com.samsung.util.LCDLight), with only the members the
// app calls. It has no device behind it: it only remembers whether the light is on.
package com.samsung.util;

public class LCDLight {

    private static boolean lit;

    /**
     * Switches the display light on.
     * @param duration time in milliseconds the light stays on
     */
    public static void on(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration " + duration);
        }
        lit = duration > 0;
    }

    /**
     * Switches the display light off.
     */
    public static void off() {
        lit = false;
    }
}
