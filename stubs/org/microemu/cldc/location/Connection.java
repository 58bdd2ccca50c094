// Stand-in for the Motorola "location://" connection (com.motorola.location.PositionSource):
// MicroEmulator looks up a protocol "p:" as the class org.microemu.cldc.p.Connection and has none
// for "location:". The source gives the readings of PositionFeed.
package org.microemu.cldc.location;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new MotorolaPositionSource(PositionFeed.open(-1L));
    }

    public void close() throws IOException {
    }
}
