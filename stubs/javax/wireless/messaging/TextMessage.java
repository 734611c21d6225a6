// Billing stand-in for the Wireless Messaging API (JSR-120): only what GameCanvas.sendSms calls; MicroEmulator has no sms:// connection, so sendSms answers false (unpaid).
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
