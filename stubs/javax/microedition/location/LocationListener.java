// Stand-in for the Location API (JSR-179) interface javax.microedition.location.LocationListener,
// with only the members the app implements.
package javax.microedition.location;

public interface LocationListener {

    /** Called on the provider's thread with each new location. */
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
