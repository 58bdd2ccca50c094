// Stand-in for the phone's Bluetooth serial port profile connections ("btspp://..." URLs, as
// ServiceRecord.getConnectionURL gives them): MicroEmulator looks up a protocol "p:" as the class
// org.microemu.cldc.p.Connection and has none for "btspp:". This one hands the URL on to BlueCove,
// whose connector opens RFCOMM connections.
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }

    public void close() throws IOException {
    }
}
