// Stand-in for the Motorola iDEN "mposition:" connection (com.motorola.iden.position
// .PositionConnection): MicroEmulator looks up a protocol "p:" as the class
// org.microemu.cldc.p.Connection and has none for "mposition:". The connection gives the readings
// of org.microemu.cldc.location.PositionFeed.
package org.microemu.cldc.mposition;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;
import org.microemu.cldc.location.PositionFeed;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new IdenPositionConnection(PositionFeed.open(-1L));
    }

    public void close() throws IOException {
    }
}
