// Stand-in for the Wireless Messaging API (JSR-120) interface javax.wireless.messaging.TextMessage,
// with only the members the app calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
