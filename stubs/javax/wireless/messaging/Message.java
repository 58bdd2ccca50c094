// Stand-in for the Wireless Messaging API (JSR-120) interface javax.wireless.messaging.Message,
// with only the member the app calls. Messages come from org.microemu.cldc.sms.
package javax.wireless.messaging;

public interface Message {

    /**
     * @return for a received message the sender, for a message to send the destination, as
     *         "sms://number[:port]"
     */
    String getAddress();
}
