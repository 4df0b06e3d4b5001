/*
 * Parses a JSON response into a success flag, result code, description and optional expand
 * parameters, which subclasses read after calling this onResponse. If resultcode is missing, the
 * JSON error is printed and success keeps its earlier value.
 */
package mail139.umcsdk.net.response;

import lib.net.http.core.Response;
import lib.net.http.core.ResponseListener;
import mail139.umcsdk.net.JsonResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse implements ResponseListener {

    protected boolean success;
    protected String resultCode;
    protected String desc = "";
    protected String expandParams;
    JSONObject response;


    @Override
    public void onResponse(Response result) {
        // The cast means any Response that is not a JsonResponse throws ClassCastException before
        // any field is set.
        response = ((JsonResponse) result).getJson();
        if (response != null) {
            try {
                resultCode = response.getString("resultcode");
                // "000" is the success result code
                success = "000".equals(resultCode);
                if (response.has("desc")) {
                    desc = response.getString("desc");
                } else {
                    // Resetting here stops a reused listener from keeping the description of an
                    // earlier response.
                    desc = "";
                }
                if (response.has("expandparams")) {
                    expandParams = response.getString("expandparams");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
