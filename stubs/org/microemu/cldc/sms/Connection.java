// Stand-in for the phone's SMS transport behind JSR-120 (javax.wireless.messaging): MicroEmulator
// looks up a protocol "p:" as the class org.microemu.cldc.p.Connection, and has none for "sms:".
// This one opens "sms://:port" (receives the message files dropped into a folder) and
// "sms://number[:port]" (writes sent messages to an outbox folder); see SmsConnection.
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("Not an SMS address: " + name);
        }
        String rest = name.substring("sms://".length());
        String number = rest;
        String port = null;
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            number = rest.substring(0, colon);
            port = rest.substring(colon + 1);
            if (!isDigits(port, 0) || port.length() == 0) {
                throw new IllegalArgumentException("Invalid SMS port: " + name);
            }
        }
        if (number.length() == 0) {
            if (port == null) {
                throw new IllegalArgumentException("SMS address without number or port: " + name);
            }
            return new SmsConnection(null, port);
        }
        if (!isDigits(number, number.charAt(0) == '+' ? 1 : 0) || number.equals("+")) {
            throw new IllegalArgumentException("Invalid phone number: " + name);
        }
        return new SmsConnection(number, port);
    }

    private static boolean isDigits(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public void close() throws IOException {
    }
}
