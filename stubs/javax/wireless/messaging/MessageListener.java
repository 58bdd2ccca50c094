// Stand-in for the Wireless Messaging API (JSR-120) interface
// javax.wireless.messaging.MessageListener, with only the member the app calls.
package javax.wireless.messaging;

public interface MessageListener {

    /**
     * Called on a thread of the connection when a message has arrived; the listener then takes it
     * with conn.receive().
     */
    void notifyIncomingMessage(MessageConnection conn);
}
