/*
 * Stand-in for the SMS gateway, a billing service that is not rebuilt here. MicroEmulator's
 * Connector.open finds it for "sms://" addresses. It answers unpaid: send refuses every message
 * unless a test's own call has set accept.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Only a test sets this; no start, setting or property reaches it. */
    public static boolean accept;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!accept) {
            throw new IOException("purchase not paid");
        }
    }

    public void close() {
    }
}
