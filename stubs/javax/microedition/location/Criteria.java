// Stand-in for the Location API (JSR-179) class javax.microedition.location.Criteria, with only the
// members the app calls. The stand-in provider (see LocationProvider) meets any criteria.
package javax.microedition.location;

public class Criteria {

    public static final int NO_REQUIREMENT = 0;
    public static final int POWER_USAGE_HIGH = 3;

    private int horizontalAccuracy = NO_REQUIREMENT;
    private int powerConsumption = NO_REQUIREMENT;

    public Criteria() {
    }

    /** @param accuracy metres, or NO_REQUIREMENT */
    public void setHorizontalAccuracy(int accuracy) {
        this.horizontalAccuracy = accuracy;
    }

    public void setPreferredPowerConsumption(int level) {
        this.powerConsumption = level;
    }
}
