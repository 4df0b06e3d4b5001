/*
 * Passes the parsed success flag, result code and description on to a DescCallback once base
 * parsing finishes.
 */
package mail139.umcsdk.net.response;

import lib.net.http.core.Response;
import mail139.umcsdk.callback.DescCallback;

public class DescResponse extends BaseResponse {

    DescCallback listener;

    public DescResponse(DescCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Response result) {
        super.onResponse(result);
        listener.onResult(success, resultCode, desc);
    }
}
