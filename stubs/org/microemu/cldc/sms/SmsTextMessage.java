// Stand-in for a JSR-120 text message (javax.wireless.messaging.TextMessage) made by SmsConnection.
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

/**
 * Keeps the address and text as given; text starts null.
 */
class SmsTextMessage implements TextMessage {

    private final String address;
    private String text;

    SmsTextMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
