/*
 * Shows a login page in a WebView inside a translucent dialog and reports the outcome to a
 * TokenListener. The constructor assembles the page URL from the caller's parameters, the device
 * IMSI and IMEI, and the Base64-encoded authlist; onCreate builds the container and WebView and
 * starts loading. The WebViewClient watches for URLs beginning with the redirect address, turns
 * their query parameters into a success or error JSON, and closes the dialog. Load errors and the
 * back key produce error JSON instead, and every dismissal clears all WebView cookies.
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mail139.umcsdk.util.DeviceInfo;
import mail139.umcsdk.util.EncodingUtils;
import mail139.umcsdk.util.NetworkUtils;

import org.json.JSONObject;

public class UserOauthrizeDialog extends Dialog {

	/**
	 * 日志标签
	 */
	private static String TAG = "AuthnDialog";

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * 加载进度条对话
	 */
	private ProgressDialog mProgress;

	/**
	 * 控件容器
	 */
	private RelativeLayout mContainer;

	/**
	 * webView
	 */
	private WebView mWebView;

	/**
	 * 加载地址
	 */
	private String mUrl;

	/**
	 * 权限集合
	 */
	private String authlist;

	/**
	 * 回调监听器
	 */
	private TokenListener mListener;
	/**
	 * Static, so it is shared by all instances and holds the redirect address of the most recently
	 * constructed dialog.
	 */
	private static String REDIRECT_URI = "https://203.0.113.1:18443/uas/testIdmp.shtml";
	private static final String AUTHN_HOST ="http://203.0.113.2:30030/umcopenapi/wap/login4app.html?";
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;//对话框主题

	public UserOauthrizeDialog(Context context, String appid, String authtype,
			String appkey, String redirecturl, String relayState,
			String clientSeq, String apiid, String authlist, String appchname,
			String account, String identid, TokenListener listener) {

		super(context, theme);
		this.mContext = context;
		REDIRECT_URI = redirecturl;

		// authlist is converted with the default charset and Base64 encoded, then URL-encoded into
		// the query. A null authlist fails here, outside the try block.
		byte[] data = authlist.getBytes();// 要转换的字符串。
		this.authlist = EncodingUtils.encode(data,
				android.util.Base64.NO_WRAP);
		//获取imsi码
		String imsi = DeviceInfo.getInstance(mContext).getImsi();
		String imei = DeviceInfo.getInstance(mContext).getImei();
		this.mListener = listener;

		// An encoding exception is swallowed, and an authtype other than "1" or "2" builds no URL,
		// leaving mUrl null.
		try {

			// Type "2" builds the same query as type "1" plus account and identid. Only authlist
			// and appchname are URL-encoded; the other values are appended as given.
			if ("1".equals(authtype)) {
				mUrl = AUTHN_HOST
						+ "relayState="
						+ relayState
						+ "&clientSeq="
						+ clientSeq
						+ "&appId="
						+ appid
						+ "&authtype="
						+ authtype
						+ "&redirectUri="
						+ redirecturl
						+ "&apiId="
						+ apiid
						+ "&imsi="
						+ imsi + "&imei=" + imei+"&authlist="
						+ URLEncoder.encode(this.authlist , "utf-8")
						+"&appchname="
						+URLEncoder.encode(appchname ,"utf-8");

			} else if ("2".equals(authtype)) {
				mUrl = AUTHN_HOST
						+ "relayState="
						+ relayState
						+ "&clientSeq="
						+ clientSeq
						+ "&appId="
						+ appid
						+ "&authtype="
						+ authtype
						+ "&redirectUri="
						+ redirecturl
						+ "&apiId="
						+ apiid
						+ "&imsi="
						+ imsi + "&imei=" + imei+"&authlist="
						+ URLEncoder.encode(this.authlist , "utf-8")
						+"&appchname="
						+URLEncoder.encode(appchname ,"utf-8")
						+"&account=" + account + "&identid=" + identid;
			}

		} catch (Exception e) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shown while each non-redirect page loads and hidden when that page finishes.
		mProgress = new ProgressDialog(mContext);
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setMessage("Loading...");
		// Back on the progress dialog is forwarded to onBackPressed on key release, so leaving
		// during loading still reports 102121; returning false keeps default key handling.
		mProgress.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					onBackPressed();
				}
				return false;
			}

		});
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL,
				0);
		// 创建控件器
		mContainer = new RelativeLayout(mContext);
		// 背景色
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		// 初始化webView
		initWebView();
		// 加载控件器
		addContentView(mContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void initWebView() {

		// 创建webView
		mWebView = new WebView(mContext);
		// 隐藏滚动条
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// 设置网络加载监听器
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Redirect detection and error reporting all happen in this client.
		mWebView.setWebViewClient(new AuthnWebViewClient());
		// 自适应屏幕大小
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// 启用js
		webSettings.setJavaScriptEnabled(true);
		// 不保存密码
		webSettings.setSavePassword(false);
		// 关闭缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 正式加载地址

		mWebView.loadUrl(mUrl);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mContainer.addView(mWebView, layoutParams);
		// 重力位置
		mContainer.setGravity(Gravity.CENTER);
	}

	// 网页加载监听
	private class AuthnWebViewClient extends WebViewClient {
		/**
		 * override URL
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(TAG, "OverrideUrlLoading url" + url);
			// 是符合规则的URL
			if (url.startsWith(REDIRECT_URI)) {
				handleUrl(url);
				view.stopLoading();
				dismiss();
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.d(TAG, "onPageStarted url" + url);
			// 开始加载页面
			if (url.startsWith(REDIRECT_URI)) {
				// The same check runs when a page starts loading, catching redirect URLs that
				// begin loading without passing through shouldOverrideUrlLoading.
				handleUrl(url);
				view.stopLoading();
				dismiss();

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

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);

			Log.e(TAG, "onReceivedError errorCode:" + errorCode);

			// Offline devices report 102101; otherwise the WebView error code is passed on. The
			// dialog closes either way.
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				// 如果网络异常
				JSONObject responseObject = ResponseBuilder.buildError(
						"102101",
						"auth_code", null);
				mListener.onGetTokenComplete(responseObject);
			} else {
				JSONObject responseObject = ResponseBuilder.buildError(errorCode,
						"auth_code", null);
				mListener.onGetTokenComplete(responseObject);

			}

			dismiss();

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书错误交由系统默认处理（取消加载）
			super.onReceivedSslError(view, handler, error);
		}

	}

	// 返回按钮监听，按了返回按钮就返回自动登录失败
	public void onBackPressed() {

		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}

		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		// A back press always reports 102121, after the WebView has been stopped and destroyed.
		JSONObject responseObject = ResponseBuilder.buildError("102121",
				"auth_code", null);
		mListener.onGetTokenComplete(responseObject);

		dismiss();
	}

	private void handleUrl(String url) {

		Map<String, String> values = decodeUrl(url);

		// Any recognised parameter gives a success JSON with result "0"; none gives 102199.
		if (values != null && values.size() > 0) {
			JSONObject responseObject = ResponseBuilder.buildSuccessMap(
					"0", "", values);
			mListener.onGetTokenComplete(responseObject);
		} else {
			JSONObject responseObject = ResponseBuilder.buildError(
					"102199",
					"auth_code", null);
			mListener.onGetTokenComplete(responseObject);
		}
	}

	/**
	 * Clears every cookie held by the app's WebView CookieManager, so each login page starts
	 * without cookies.
	 */
	@Override
	public void dismiss() {

		// 清除cookie
		CookieManager.getInstance().removeAllCookie();
		super.dismiss();
	}

	private Map<String, String> decodeUrl(String url) {

		// Only the text after the first "?" is parsed; a URL without one yields an empty map.
		String[] tempString = url.split("\\?");
		url = tempString.length > 1 ? tempString[1] : "";
		String[] values = url.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String str : values) {
			// Keys match by substring anywhere in a pair, and the value is the text between the
			// first and second "=". For example, "?accesstoken=ab&uuid=u1&overdue=3600" gives
			// accesstoken ab, uuid u1, overdue 3600; unrecognised pairs are ignored.
			if (str.contains("accesstoken")) {
				map.put("accesstoken", str.split("=", -1)[1]);
			} else if (str.contains("uuid")) {
				map.put("uuid", str.split("=", -1)[1]);
			} else if (str.contains("overdue")) {
				map.put("overdue", str.split("=", -1)[1]);
			} else if (str.contains("clientseq")) {
				map.put("clientseq", str.split("=", -1)[1]);
			}
		}
		return map;

	}
}
