// Stand-in for the Motorola location API interface com.motorola.location.PositionListener, with
// only the member the app implements.
package com.motorola.location;

public interface PositionListener {

    /** Called on the position source's thread with each position asked for by generatePosition. */
    void newPosition(AggregatePosition position);
}
