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
        com.a.a.bu.c conn = null;
        try {
            conn = (com.a.a.bu.c) com.a.a.bg.d.ce(new StringBuffer("sms://").append(phoneNumber).toString());
            com.a.a.bu.h msg = (com.a.a.bu.h) conn.cT("text");
            msg.db(messageText);
            conn.a(msg);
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
