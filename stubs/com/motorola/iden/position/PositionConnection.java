// Stand-in for the Motorola iDEN position API interface
// com.motorola.iden.position.PositionConnection, with only the members the app calls.
// Connector.open("mposition:...") gives one; on MicroEmulator it is made by
// org.microemu.cldc.mposition.Connection from the stand-in position input.
package com.motorola.iden.position;

public interface PositionConnection extends javax.microedition.io.Connection {

    /**
     * Waits for and returns the next position.
     *
     * @param params request options such as "delay=low"; not used by the stand-in
     * @return the position, or null when there is none (see getStatus)
     */
    AggregatePosition getPosition(String params);

    /** @return status of the last getPosition: 1 a position with a fix, -3 none */
    int getStatus();
}
