// Stand-in for the Wireless Messaging API (JSR-120) interface javax.wireless.messaging.BinaryMessage,
// with only the member the app calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();
}
