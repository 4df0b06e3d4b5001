/*
 * Turns a login response into one AuthCallback call, with the unique id, token, expiry and
 * optional account on success, or nulls otherwise.
 */
package mail139.umcsdk.net.response;

import lib.net.http.core.Response;
import mail139.umcsdk.callback.AuthCallback;

public class LoginHandler extends BaseResponse {
    AuthCallback callback;

    public LoginHandler(AuthCallback listener) {
        callback = listener;
    }

    @Override
    public void onResponse(Response result) {
        super.onResponse(result);
        try {
            if (success) {
                String uniqueId = response.getString("uniqueid");
                String accessToken = response.getString("accesstoken");
                String expString = response.getString("expiresin");
                String account = null;
                if(response.has("account"))
                account = response.getString("account");

                callback.onCallback(success, resultCode, desc, uniqueId, accessToken, expString, account);
                // Returning here skips the failure call below, so the callback fires only once.
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached on a failure code or when a required success field is missing, and it
        // reports false even when the code was 000.
        callback.onCallback(false, resultCode, desc, null, null, null, null);
    }
}
