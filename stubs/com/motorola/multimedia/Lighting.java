// Stand-in for the Motorola lighting API (com.motorola.multimedia.Lighting), with only the members
// the app calls. It has no device behind it: it only remembers whether the backlight is on.
package com.motorola.multimedia;

public class Lighting {

    private static boolean backlight;

    /**
     * Switches the display backlight on.
     */
    public static void backlightOn() {
        backlight = true;
    }

    /**
     * Switches the display backlight off.
     */
    public static void backlightOff() {
        backlight = false;
    }
}
