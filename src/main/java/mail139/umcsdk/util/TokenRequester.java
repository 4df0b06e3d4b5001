/*
 * Sends signed JSON token requests. requestAccessToken and SmsHelper.requestToken build a body
 * with signedBody, pick the server with server and hand both to post. post runs the blocking send
 * on a new thread and delivers the parsed reply, or null, to LoginHandler on the main thread.
 * handleTimeout also runs on the main thread, where SMS broadcasts arrive, so both ways of ending
 * an SMS wait meet in SmsHelper.takeListener on one thread.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.SmsListener;
import mail139.umcsdk.net.JsonResponse;
import mail139.umcsdk.net.response.LoginHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向认证服务器申请access_token
 */
public class TokenRequester {

	private static final String TAG = "TokenRequester";

	/**
	 * 系统属性：把认证请求指向另一台服务器，如 http://127.0.0.1:8080，未设置时用默认地址
	 */
	public static final String SERVER_PROPERTY = "umcsdk.server";

	/**
	 * OAuth服务器，与AuthDialog的授权地址同一主机
	 */
	private static final String OAUTH_SERVER = "https://open.auth.example";

	private static final String OAUTH_TOKEN_PATH = "/omee-aus/services/oauth/token";

	/**
	 * 用OAuth授权码换取access_token
	 */
	public static void requestAccessToken(Context context, String code,
			String appid, String appSecret, String redirectUri,
			AuthCallback callback) {
		// The authorization code goes in as code, with appSecret as the signing key.
		JSONObject body = signedBody(appid, appSecret, code, "granttype",
				"authorization_code", "redirecturi", redirectUri);
		post(server(OAUTH_SERVER) + OAUTH_TOKEN_PATH, body, callback);
	}

	/**
	 * 等待短信超时：通知正在等待的短信监听器
	 */
	public static void handleTimeout(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// If an SMS already ended the wait, this gets null and nothing is reported.
				SmsListener listener = SmsHelper.takeListener();
				if (listener != null) {
					listener.onResult("102200", null);
				}
			}
		});
	}

	/**
	 * 请求体：msgid、appid、code，以密钥对 appid+msgid+code 的签名 sign，以及成对给出的其它字段
	 */
	static JSONObject signedBody(String appid, String key, String code,
			String... fields) {
		String msgid = UmcUtils.randomUuid();
		JSONObject body = new JSONObject();
		try {
			body.put("msgid", msgid);
			body.put("appid", appid);
			body.put("code", code);
			body.put("sign", UmcUtils.signHmac(key, appid + msgid + code));
			// Fields must come as name/value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException, which this catch doesn't cover. On a JSONException
			// the body keeps only the fields put so far.
			for (int i = 0; i < fields.length; i += 2) {
				body.put(fields[i], fields[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * 服务器地址：设置了SERVER_PROPERTY时用它，否则用默认地址
	 */
	static String server(String defaultServer) {
		return System.getProperty(SERVER_PROPERTY, defaultServer);
	}

	/**
	 * 在后台线程发送请求，在主线程把应答交给LoginHandler；连接失败或应答不可读时应答为null
	 */
	static void post(final String url, final JSONObject body,
			final AuthCallback callback) {
		// Bound to the main looper rather than the caller's thread, so post can be called from any
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject reply = send(url, body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						new LoginHandler(callback).onResponse(new JsonResponse(reply));
					}
				});
			}
		}).start();
	}

	private static JSONObject send(String url, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			// The \A delimiter makes the whole stream one token. An empty reply gives "", which
			// fails JSON parsing and yields null like every other exception here, including the
			// IOException getInputStream throws for an HTTP error status.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return new JSONObject(text);
		} catch (Exception e) {
			Logger.i(TAG, "request to " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
