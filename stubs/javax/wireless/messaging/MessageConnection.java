// Billing stand-in for the Wireless Messaging API (JSR-120): only what GameCanvas.sendSms calls; MicroEmulator has no sms:// connection, so Connector.open fails and sendSms answers false (unpaid).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
