/** Runnable that sends an SMS message via the platform connector. */
public final class SmsSender implements Runnable {

    private String phoneNumber;
    private String messageText;

    private byte    result = 0;   // 0=idle, 1=sent, 2=error, 3=security, 4=sending
    private boolean done;

    /** Clears the finished flag; the argument is not used. */
    public final void markBusy(boolean busy) {
        this.done = false;
    }

    public final void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public final void setMessageText(String text) {
        this.messageText = text;
    }

    /**
     * The argument is not used; result always becomes 0.
     */
    public final void resetResult(byte code) {
        result = 0;
    }

    /** Last send result: 1 = sent, 2 = other error, 3 = security denied, 4 = still sending. */
    public final byte getResult() {
        return result;
    }

    /** {@code true} after a send attempt has finished (regardless of outcome). */
    public final boolean isDone() {
        return done;
    }

    @Override
    public final void run() {
        // A 4 is visible to polls for as long as sendSms runs.
        result = 4;
        result = sendSms();
        // This is set after the result, so isDone returning true means the final result is already
        // stored.
        done = true;
    }

    private byte sendSms() {
        byte outcome;
        javax.wireless.messaging.MessageConnection conn = null;
        try {
            conn = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open(new StringBuffer("sms://").append(phoneNumber).toString());
            javax.wireless.messaging.TextMessage msg = (javax.wireless.messaging.TextMessage) conn.newMessage("text");
            msg.setPayloadText(messageText);
            conn.send(msg);
            outcome = 1;
        } catch (SecurityException se) {
            outcome = 3;
        } catch (Exception e) {
            outcome = 2;
        } finally {
            if (conn != null) {
                // A failing close is ignored and does not change the outcome.
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
        return outcome;
    }
}
