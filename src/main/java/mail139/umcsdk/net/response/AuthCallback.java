package mail139.umcsdk.net.response;

public abstract class AuthCallback {
    /**
     * The last four are null on failure, and account may also be null on success.
     */
    public abstract void onResult(boolean success, String resultCode, String desc,
                                  String uniqueId, String accessToken, String expiresin, String account);
}
