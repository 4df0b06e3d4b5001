/*
 * Callback that reports an outcome as a success flag, a result code and a description.
 */
package mail139.umcsdk.callback;

public interface DescCallback {
    void onResult(boolean success, String resultCode, String desc);
}
