// Stand-in for the Wireless Messaging API (JSR-120) interface
// javax.wireless.messaging.MessageConnection, with only the members the app calls. Connector.open
// gives one for "sms://:port" (receives) and "sms://number[:port]" (sends); on MicroEmulator it is
// made by org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    /** Message type for newMessage: a text message. */
    String TEXT_MESSAGE = "text";

    /**
     * @return a new message of the given type, addressed to this connection's number and port
     */
    Message newMessage(String type);

    void send(Message msg) throws IOException;

    /**
     * Waits for and returns the next message that arrived on this connection's port.
     */
    Message receive() throws IOException;

    /**
     * Registers the listener told about each arriving message, or removes it when null.
     */
    void setMessageListener(MessageListener l) throws IOException;
}
