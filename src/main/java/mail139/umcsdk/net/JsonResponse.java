/*
 * Carries TokenRequester's parsed reply to LoginHandler on the main thread; a null JSON means the
 * request or the parsing failed.
 */
package mail139.umcsdk.net;

import lib.net.http.core.Response;
import org.json.JSONObject;

/**
 * A server reply parsed as JSON; the JSON is null when the reply could not be had or read.
 */
public class JsonResponse implements Response {

    private final JSONObject json;

    public JsonResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
