/*
 * Shows a full-screen WebView dialog that loads the authorize page and watches every navigation
 * for a URL starting with REDIRECT_URI. When one appears, handleUrl pulls the authCode from its
 * query and exchanges it through TokenRequester. Every outcome goes into mListener as a JSON
 * object built by ResponseBuilder: a token, a page error, a missing code or a back press.
 * mListener dismisses the dialog and turns the JSON into an AuthCallback.onCallback call. Only one
 * dialog exists at a time, kept in a static field. dismiss() clears that field and all WebView
 * cookies, so the next getAuthDialog call builds a fresh dialog with no earlier session.
 */
package mail139.umcsdk.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URLDecoder;

import mail139.umcsdk.util.TokenRequester;
import mail139.umcsdk.util.Logger;
import mail139.umcsdk.callback.AuthCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 权限获取界面Dialog
 */
public class AuthDialog extends Dialog {

	private static final String AUTHN_HOST = "https://open.auth.example/omee-aus/services/oauth/authorize?";
	/**
	 * Static, and replaced by the redirectUri of each new dialog; it is used both for prefix
	 * matching and for the token request.
	 */
	private static String REDIRECT_URI = "https://203.0.113.10:18443/uas/testIdmp.shtml";
	private static String TAG = "AuthnDialog";

	/**
	 * Set by getAuthDialog and cleared in dismiss().
	 */
	private static AuthDialog instance = null;
	private ProgressDialog mProgress;
	private Context mContext;
	private String mUrl;
	private TokenListener mListener;
	private RelativeLayout mContainer;
	private WebView mWebView;
	private String appid;
	private String appSecret;
	/* 所采用的Theme ID */

	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

	/**
	 * While a dialog is live, it is returned as is and the arguments of later calls are ignored,
	 * so a second call with another appid still gets the first dialog until it is dismissed.
	 */
	public static AuthDialog getAuthDialog(Context context, String appid,
			String appSecret, String redirectUri, String scope, AuthCallback callback) {
		if (instance == null) {
			instance = new AuthDialog(context, appid, appSecret, redirectUri, scope,
					callback);
		}
		return instance;
	}

	private AuthDialog(Context context, final String appid,
			final String appSecret, String redirectUri, String scope,
			final AuthCallback callback) {
		super(context, theme);
		mContext = context;
		REDIRECT_URI = redirectUri;
		this.appid = appid;
		this.appSecret = appSecret;
		// Dismisses before parsing, so the dialog closes whatever the outcome. A missing key in a
		// result-0 JSON, such as "expiresIn", is caught and reported as failure "102199".
		this.mListener = new TokenListener() {
			@Override
			public void onGetTokenComplete(JSONObject json) {
				String accessToken;
				String uniqueid;
				String expiresIn;
				String account;
				int result;
				String errorCode;
				try {
					dismiss();
					result = json.getInt("result");
					if (result == 0) {
						errorCode = json.getString("errorCode");
						accessToken = json.getString("accessToken");
						uniqueid = json.getString("uniqueid");
						expiresIn = json.getString("expiresIn");
						// The account handed to the callback is read from the "desc" field.
						account = json.getString("desc");
						callback.onCallback(true, errorCode, null, uniqueid,
								accessToken, expiresIn, account);
					} else {
						errorCode = json.getString("errorCode");
						callback.onCallback(false, errorCode,
								"get accessToken fail", null, null, null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();

					callback.onCallback(false,
							"102199",
							"get accessToken from json fail", null, null, null,
							null);

				}
			}
		};

		/* 拼接所需的URL参数 */
		String urlFormat = "responseType=code&clientId=%s&scope=%s&display=mobile&redirectUri=%s&clientState=123";
		// For example, appid "A", scope "S" and redirectUri "R" give
		// "responseType=code&clientId=A&scope=S&display=mobile&redirectUri=R&clientState=123".
		String param = String.format(urlFormat, appid, scope, redirectUri);

		/* 生成真正请求的URL */
		mUrl = AUTHN_HOST + param;
	}

	/**
	 * dialog 的主入口界面
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		// 得到布局的容器
		mContainer = new RelativeLayout(mContext);
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		addContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Shown whenever a page that is not the redirect starts loading, and hidden on
		// onPageFinished or a back press.
		mProgress = new ProgressDialog(mContext);
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setMessage("Loading...");
		// Any key event on the progress dialog runs this dialog's onBackPressed, which reports
		// failure "102121". Returning false leaves the event unconsumed.
		mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				onBackPressed();
				return false;
			}
		});

		/* 初始化WebView组件 */
		initWebView();

	}

	/**
	 * 初始化WebView控件
	 */

	private void initWebView() {
		Logger.d(TAG, "initWebView :" + instance.toString());

		mWebView = new WebView(mContext);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setWebViewClient(new AuthnWebViewClient());
		mWebView.loadUrl(mUrl);

		/* 配置WebView相关参数 */
		WebSettings settings = mWebView.getSettings();

		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);

		// JavaScript is enabled for the authorize page; with LOAD_NO_CACHE each load is fetched
		// again, and password saving is off.
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mContainer.addView(mWebView, params);
		mContainer.setGravity(Gravity.CENTER);

	}

	/**
	 * Webview 监控处理类
	 * 
	 */
	private class AuthnWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "OverrideUrlLoading url" + url);
			// A redirect URL is handled here and loading stops; returning true keeps the WebView
			// from navigating to it.
			if (url.startsWith(REDIRECT_URI)) {
				handleUrl(url);
				view.stopLoading();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		// 重写加载开始事件
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.d(TAG, "onPageStarted url" + url);
			// The same prefix check runs here too. Every other page shows the progress dialog
			// until onPageFinished.
			if (url.startsWith(REDIRECT_URI)) {
				handleUrl(url);
				view.stopLoading();
			} else {
				mProgress.show();
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url:" + url);

			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}

		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "onReceivedError errorCode:" + errorCode);
			// Any load error reports failure "102101", and mListener then dismisses the dialog.
			mListener.onGetTokenComplete(ResponseBuilder.buildFailure(
					"102101", "auth_code"));
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书校验失败时不继续加载
			handler.cancel();
		}

	}

	/**
	 * 处理WebView拦截到的回调URL：解析出授权码后获取accessToken，
	 * 结果通过mListener返回。
	 */
	private void handleUrl(String url) {
		String code = decodeUrl(url);
		if (code != null) {
			// Both outcomes of the exchange are rebuilt into JSON by ResponseBuilder, so mListener
			// parses them just like the failures sent from elsewhere.
			TokenRequester.requestAccessToken(mContext, code, appid, appSecret,
					REDIRECT_URI, new AuthCallback() {
						@Override
						public void onCallback(boolean result,
								String errorCode, String desc, String uniqueId,
								String accessToken, String expireIn,
								String account) {
							if (result) {
								mListener.onGetTokenComplete(ResponseBuilder
										.buildSuccess(errorCode, accessToken,
												uniqueId, expireIn, account));
							} else {
								mListener.onGetTokenComplete(ResponseBuilder
										.buildFailure(errorCode, desc));
							}
						}
					});
		} else {
			// A redirect with no authCode parameter reports failure "102199".
			mListener.onGetTokenComplete(ResponseBuilder.buildFailure(
					"102199", "auth_code"));
		}
	}

	@Override
	public void dismiss() {
		// 销毁dialog的，cookie
		CookieManager.getInstance().removeAllCookie();
		// 静态域置为null；
		instance = null;
		// The cookies and the static field are cleared before super.dismiss(), so no earlier
		// session carries over into the next dialog.
		super.dismiss();
	}

	/**
	 * 
	 * 用于解析授权码的函数
	 */
	private String decodeUrl(String url) {
		// For example, "R?state=1&authCode=ab%2Bc" splits into ["state=1", "authCode=ab%2Bc"], and
		// the value "ab+c" is returned. The first parameter containing "authCode" anywhere wins,
		// and its value is the text after the first "=".
		String[] urlParts = url.split("\\?");
		String[] param;// 存放参数数组
		if (urlParts.length > 1) {
			param = urlParts[1].split("&");
			for (String string : param) {
				if (string.contains("authCode")) {
					return URLDecoder.decode(string.split("=")[1]);
				}
			}

		}
		// null is returned when there is no query or no parameter holds "authCode".
		return null;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. After the WebView is destroyed, dismissal comes only
		// through mListener, which receives failure "102121".
		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		mListener.onGetTokenComplete(ResponseBuilder.buildFailure(
				"102121", "auth_code"));

	}

}
