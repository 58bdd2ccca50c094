// Stand-in for a JSR-120 binary message (javax.wireless.messaging.BinaryMessage) made by
// SmsConnection.
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;

/**
 * Keeps the address and payload array as given.
 */
class SmsBinaryMessage implements BinaryMessage {

    private final String address;
    private byte[] data;

    SmsBinaryMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getPayloadData() {
        return data;
    }

    void setPayloadData(byte[] data) {
        this.data = data;
    }
}
