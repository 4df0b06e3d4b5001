/*
 * Builds the JSON objects handed to TokenListener. Every builder funnels into build, which writes
 * the integer result (0 from the success builders, 1 from buildFailure and buildError), then
 * errorCode, desc and any map entries. All string fields go through put, so a null value shows up
 * as an empty string rather than a missing key.
 */
package mail139.umcsdk.auth;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成返回给TokenListener的结果：result 为0表示成功，非0表示失败，
 * 另有 errorCode、desc，成功时还有 accessToken、uniqueid、expiresIn
 */
public class ResponseBuilder {

	public static JSONObject buildSuccess(String code, String accessToken,
			String uniqueid, String expiresIn, String desc) {
		JSONObject json = build(0, code, desc, null);
		put(json, "accessToken", accessToken);
		put(json, "uniqueid", uniqueid);
		put(json, "expiresIn", expiresIn);
		return json;
	}

	public static JSONObject buildSuccessMap(String code, String desc,
			Map<String, String> values) {
		return build(0, code, desc, values);
	}

	public static JSONObject buildFailure(String code, String desc) {
		return build(1, code, desc, null);
	}

	public static JSONObject buildError(String code, String desc,
			Map<String, String> values) {
		return build(1, code, desc, values);
	}

	public static JSONObject buildError(int code, String desc,
			Map<String, String> values) {
		// The numeric code becomes its decimal text: buildError(5, "x", null) gives
		// {"result":1,"errorCode":"5","desc":"x"}.
		return build(1, String.valueOf(code), desc, values);
	}

	private static JSONObject build(int result, String code, String desc,
			Map<String, String> values) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		put(json, "errorCode", code);
		put(json, "desc", desc);
		// Entries are put after errorCode and desc, so an entry with either name, or with
		// "result", replaces what was written before; a null map adds nothing.
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				put(json, entry.getKey(), entry.getValue());
			}
		}
		return json;
	}

	/**
	 * 空值记为""，读取方总能取到每个字段
	 */
	private static void put(JSONObject json, String name, String value) {
		try {
			// A JSONException is only printed, so the field is skipped and the rest of the object
			// is still built.
			json.put(name, value == null ? "" : value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
