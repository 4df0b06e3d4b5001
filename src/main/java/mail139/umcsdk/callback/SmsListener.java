/*
 * Callback for an SMS code wait: onSmsCode fires when a code arrives, and onResult fires when the
 * wait ends without one.
 */
package mail139.umcsdk.callback;

public interface SmsListener {
    /**
     * A code was read from an incoming SMS.
     */
    void onSmsCode(boolean timeout, String imsi, String token, String smsCode);

    /**
     * The wait for the SMS ended without a code.
     */
    void onResult(String resultCode, String smsCode);
}
