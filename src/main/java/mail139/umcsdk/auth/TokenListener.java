/*
 * Callback that receives the finished access_token result as one JSON object.
 */
package mail139.umcsdk.auth;

import org.json.JSONObject;

/**
 * 获取access_token结果的监听器，结果的格式见ResponseBuilder
 */
public interface TokenListener {

	void onGetTokenComplete(JSONObject jsonObject);
}
