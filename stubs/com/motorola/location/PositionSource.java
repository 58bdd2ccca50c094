// Stand-in for the Motorola location API interface com.motorola.location.PositionSource, with only
// the members the app calls. Connector.open("location://") gives one; on MicroEmulator it is made
// by org.microemu.cldc.location.Connection from the stand-in position input.
package com.motorola.location;

public interface PositionSource extends javax.microedition.io.Connection {

    void addPositionListener(PositionListener listener);

    void removePositionListener(PositionListener listener);

    /**
     * Asks for one position, given later to the listeners. The stand-in gives the next reading of
     * its input and does not use the three parameters.
     */
    void generatePosition(int a, int b, int c);
}
