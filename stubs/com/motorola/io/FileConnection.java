// Stand-in for the Motorola file connection (com.motorola.io.FileConnection), with only the members
// the app calls. The app gets one by casting what Connector.open("file:///...") returns; on the host
// that is MicroEmulator's own JSR-75 connection, so this type only lets the Motorola browser compile.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {

    /**
     * Names of the entries of the opened directory, directories ending with '/'.
     */
    String[] list() throws IOException;

    /**
     * Size in bytes of the opened file.
     */
    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;
}
