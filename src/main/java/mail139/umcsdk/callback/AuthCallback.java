/*
 * Declares the one callback that receives a login outcome together with its token fields.
 */
package mail139.umcsdk.callback;

public abstract class AuthCallback {
    public abstract void onCallback(boolean success, String resultCode, String desc,
                                  String uniqueId, String accessToken, String expiresin, String account);
}
