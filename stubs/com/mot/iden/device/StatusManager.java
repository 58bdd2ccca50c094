// Stand-in for the Motorola iDEN device API class com.mot.iden.device.StatusManager, with only the
// member the app calls. There is no device behind it: the status of item n is the integer system
// property standin.iden.status.n, 0 when not set.
package com.mot.iden.device;

public class StatusManager {

    public static int getStatus(int what) {
        return Integer.getInteger("standin.iden.status." + what, 0).intValue();
    }
}
