// Stand-in for a Bluetooth GPS receiver: a device on BlueCove's emulated stack (bluecove-emu) that
// offers a serial port service (SPP) and sends the NMEA sentences of a file to each client, one
// line per interval, then keeps the connection open. Without a file it offers no service at all.
//
//   java -cp <class path> -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=<port>
//        standin.BluetoothGps [nmea file [interval ms]]
//
// The app's run takes the same two settings in JAVA_OPTS; the emulator itself runs in a third
// JVM: java -cp <class path> com.intel.bluetooth.emu.EmuServer --port <port> (its default port
// is 8090).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps implements Runnable {

    /** The serial port profile's service class. */
    private static final String SERIAL_PORT = "1101";

    private final String[] lines;
    private final long interval;

    /**
     * @param nmea     the sentences, one a line; null for a device without a serial port service
     * @param interval milliseconds between two lines
     */
    public BluetoothGps(String nmea, long interval) {
        this.lines = nmea == null ? null : nmea.split("\r?\n");
        this.interval = interval;
    }

    /** Makes the device discoverable and serves its clients; runs on the device's stack. */
    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            if (lines == null) {
                return;
            }
            StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:" + SERIAL_PORT + ";name=GPS");
            while (true) {
                final StreamConnection client = server.acceptAndOpen();
                new Thread("bluetooth-gps") {
                    public void run() {
                        send(client);
                    }
                }.start();
            }
        } catch (IOException e) {
            System.err.println("Bluetooth GPS stand-in: " + e);
        }
    }

    private void send(StreamConnection client) {
        try {
            OutputStream out = client.openOutputStream();
            for (int i = 0; i < lines.length; i++) {
                out.write((lines[i] + "\r\n").getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(interval);
            }
            Thread.sleep(Long.MAX_VALUE);
        } catch (Exception e) {
            System.err.println("Bluetooth GPS stand-in: client gone: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        String nmea = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), "US-ASCII") : null;
        System.out.println("Bluetooth GPS stand-in: " + LocalDevice.getLocalDevice().getFriendlyName()
                + (nmea == null ? ", no serial port service" : ""));
        new BluetoothGps(nmea, args.length > 1 ? Long.parseLong(args[1]) : 1000L).run();
        Thread.sleep(Long.MAX_VALUE);
    }
}
