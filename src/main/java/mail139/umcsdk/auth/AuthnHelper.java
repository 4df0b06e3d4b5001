/*
 * Obtains an access token through one of several login channels and reports every outcome to a
 * TokenListener as a JSON object built by ResponseBuilder. init creates the shared instance. The
 * three public token methods first try a cached token decrypted from AccountStore, then pick a
 * path from UmcUtils.getLoginType: an immediate failure, an SMS or WAP request through SmsHelper,
 * an authorization activity, or the OAuth dialog opened by startAuth. getAccessTokenByType is the
 * common funnel: its AuthCallback saves successful tokens to AccountStore and converts results for
 * the listener. The fields listener, timedOut, timeoutRunnable and loadingDialog are overwritten
 * by each request, so a new request replaces the state of one still running.
 */
package mail139.umcsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.SmsListener;
import mail139.umcsdk.model.AccountInfo;
import mail139.umcsdk.util.AccountStore;
import mail139.umcsdk.util.CryptoUtils;
import mail139.umcsdk.util.DeviceInfo;
import mail139.umcsdk.util.DeviceUtils;
import mail139.umcsdk.util.EncodingUtils;
import mail139.umcsdk.util.Logger;
import mail139.umcsdk.util.SessionManager;
import mail139.umcsdk.util.SmsHelper;
import mail139.umcsdk.util.UmcUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.common.crypto.digest.MacUtils;

/**
 * 提供Access_token获取，以及登出接口
 */
public class AuthnHelper {

	/**
	 * 网络不支持
	 */
	public static final String LOGIN_TYPE_NONE = "-1";

	/**
	 * WAP登录
	 */
	public static final String LOGIN_TYPE_WAP = "3";

	/**
	 * 短信登录
	 */
	public static final String LOGIN_TYPE_SMS = "4";

	/**
	 * OAuth登录
	 */
	public static final String LOGIN_TYPE_OATUH = "5";
	
	/**
	 * context
	 */
	private Context context;

	/**
	 * 异步消息处理器
	 */
	private Handler handler;

	/**
	 * 账号单例类
	 */
	public static AuthnHelper instance = null;
	
	/**
	 * 异步回调监听器
	 */
	private TokenListener listener;
	
	/**
	 * 网络请求父地址用于网页认证
	 */
	private String baseUrl = "http://dev.example";
	
	/**
	 * 进度条对话对象
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * 自动登录倒计时器
	 */
	private Runnable timeoutRunnable;
	
	/**
	 * 代表倒计时时间到了
	 */
	private boolean timedOut = false;
	
	/**
	 * Last AuthCallback handed to startAuth; its early failures are reported through this field.
	 */
	private AuthCallback callback;
	
	/**
	 * 应用标识 appid
	 */
	private String appId;
	
	/**
	 * 返回类型
	 */
	private String responseType;
	
	
	/**
	 * 绑定服务连接监听器
	 */
	private ServiceConnection serviceConnection;

	/**
	 * 私有构造，其它类无法创建一个新的该类的实例。
	 *
	 * @param context
	 */
	private AuthnHelper(Context context) {
		Logger.v("", "umc version :0.1.2");
		this.context = context;
		// Handler() binds to the looper of the thread that calls init, so posted timeout and
		// dialog work runs on that thread.
		this.handler = new Handler();
	}

	/**
	 * 初始化执行SDK统一认证
	 *
	 * @param context
	 *            ：上下文（必填）
	 * @return 返回统一认证类的单例
	 */
	public static AuthnHelper init(Context context) {

		// Every call builds a fresh instance and replaces the static one, so code holding the
		// previous instance keeps its old context and request state.
		instance = new AuthnHelper(context);
		// 获取手机sim卡状态
		if (DeviceUtils.isSimPresent(context)) {

			// 注册sdk短信验证监听
			SmsHelper.registerSmsListener(context,
					new SmsListener() {

						// The listener registered here only logs; token requests register their
						// own listeners in getAccessTokenByType.
						@Override
						public void onSmsCode(boolean timeout, String imsi,
								String token, String smsCode) {

							Logger.d(
									AuthnHelper.class.getSimpleName(),
									"smsCode:"
											+ smsCode);

						}

						@Override
						public void onResult(String resultCode, String smsCode) {

							Logger.i(AuthnHelper.class.getSimpleName(),
									"resultCode:"
											+ resultCode
											+ " smsCode:"
											+ smsCode);
						}
					});
		}

		return instance;
	}

	/**
	 * 获取单例
	 * @return
	 */
	public static AuthnHelper getInstance() {
		// Returns null until init has run.
		return instance;
	}

	/**
	 * 获取登录方式
	 *
	 * @return -1：不支持任何方式，3：wap方式，4：验证码认证方式，5：oauth认证
	 */
	private String getLoginType(Context context) {

		return UmcUtils.getLoginType(context);
	}

	/**
	 * Returns the listener stored by the most recent public token request.
	 */
	public TokenListener getmTokenListener() {
		return listener;
	}

	/**
	 * 通过自动登录获取access_token
	 *
	 * @param appId
	 *            ：应用标识（必填）
	 * @param appKey
	 *            ：应用密钥（必填）
	 * @param authPageOut
	 *            ：自动登录时是否显示加载框（必填 ）
	 * @param listener
	 *            ：返回结果监听器（必填）
	 */
	public void getAccessTokenOnImplicit(String appId, String appKey,
			boolean authPageOut, TokenListener listener) {

		Logger.d(AuthnHelper.class.getSimpleName(),
				"getAccessTokenOnImplicit authShow:"
						+ authPageOut
						+ " appid:"
						+ appId);

		// Stored so that the timeout and fallback paths, which call back through
		// AuthnHelper.this.listener, reach this caller.
		this.listener = listener;
		// 获取运营商登录类型通道
		String loginType = getLoginType(context);
		// 开启自动登录
		timedOut = false;
		// 5s
		int timeOutTime = 5000;
		/*
		 * 自动登录回调结果
		 */
		final TokenListener resultListener = new TokenListener() {

			@Override
			public void onGetTokenComplete(JSONObject jsonObject) {

				try {
					// Once the timer has fired, OAuth has already taken over, so a late result is
					// dropped instead of reaching the listener a second time.
					if (timedOut) {
						return;
					}
					// A result arrived in time, so the pending timer is cancelled and cannot start
					// a second OAuth attempt.
					handler.removeCallbacks(timeoutRunnable);
					// 获取token 不成功走网页认证
					// 获取状态码
					int resultCode = jsonObject.getInt("result");
					// Any non-zero "result" falls back to OAuth, e.g. result 1 opens the OAuth
					// dialog. A missing or non-integer "result" throws JSONException, which is
					// only printed, so the listener then hears nothing.
					if (resultCode != 0) {
						// Posted to the handler so the fallback dialog opens on the handler's
						// thread rather than on the thread that delivered the result.
						handler.post(new Runnable() {
							public void run() {

								getAccessTokenByType(appId,
										appKey, AuthnHelper.LOGIN_TYPE_OATUH,
										AuthnHelper.this.listener);
								if (authPageOut
										&& loadingDialog != null
										&& loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {

								if (authPageOut
										&& loadingDialog != null
										&& loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							}
						});
						// Success is passed on unchanged while the dialog dismissal is queued
						// separately, so the listener may run before the dialog closes.
						AuthnHelper.this.listener.onGetTokenComplete(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// The stored token is decrypted with the same fixed key used by the other two public token
		// methods; an empty or null result counts as no cached token.
		AccountInfo info = AccountStore.getInstance(context).getAccountInfo();
		String accessToken = "";
		String key = "12345678";
		String uuid = "";
		if (info != null) {
			// 获取AccessToken
			accessToken = CryptoUtils.decryptWithKey(key,
					info.getEncryptedToken());
			uuid = info.getUuid();
		}
		// A cached token ends the request with result code "000" and empty expiry and message
		// fields, skipping all network and UI work.
		if (accessToken != null && !"".equals(accessToken)) {

			JSONObject successJsonObject = ResponseBuilder.buildSuccess(
					"000", accessToken, uuid, "", "");
			listener.onGetTokenComplete(successJsonObject);

			return;
		}

		// Login type "-1" reports failure 102101 with a network-connection-error message straight
		// away.
		if (loginType.equals(AuthnHelper.LOGIN_TYPE_NONE)) {
			// 如果网络不支持，手机sim卡状态
			JSONObject jsonObject = ResponseBuilder.buildFailure(
					"102101", "网络连接异常");
			listener.onGetTokenComplete(jsonObject);

		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_WAP)
				|| loginType.equals(AuthnHelper.LOGIN_TYPE_SMS)) {
			// 如果是wap方式
			if (authPageOut) {
				// A new dialog is created per request and stored in the shared field that the
				// timer and result paths dismiss.
				loadingDialog = new LoadingDialog(context);

				loadingDialog.show();
			}

			// Fires after five seconds if no result has arrived. It marks the request timed out,
			// restarts it as OAuth with the caller's listener and closes the loading dialog.
			timeoutRunnable = new Runnable() {
				public void run() {

					Logger.i(
							AuthnHelper.class.getSimpleName(),
							"取消自动登录");
					timedOut = true;
					getAccessTokenByType(appId, appKey,
							AuthnHelper.LOGIN_TYPE_OATUH, AuthnHelper.this.listener);
					if (authPageOut
							&& loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			};

			// The timer is posted before the request starts, so a result delivered synchronously
			// inside getAccessTokenByType can still cancel it.
			handler.postDelayed(timeoutRunnable, timeOutTime);
			// The request reports to resultListener, so its outcome passes the timeout check
			// before reaching the caller.
			getAccessTokenByType(appId, appKey, loginType, resultListener);

		} else {
			// 如果是oauth方式
			getAccessTokenByType(appId, appKey, AuthnHelper.LOGIN_TYPE_OATUH,
					listener);

		}

	}

	/**
	 * 以网页形式获取acccess_token
	 *
	 * @param appId
	 *            应用标识（必填）
	 * @param appKey
	 *            应用密钥（必填）
	 * @param listener
	 *            ：返回结果监听器（必填）
	 */
	public void getAccessTokenOnDisplay(String appId, String appKey,
			TokenListener listener) {

		Logger.d(AuthnHelper.class.getSimpleName(),
				"getAccessTokenOnDisplay appid:" + appId);
		// Unlike the implicit path, a cached token does not end this method; it is forwarded to
		// the authorization activity instead.
		this.listener = listener;
		// 获取运营商登录类型通道
		String loginType = getLoginType(context);
		String accessToken = "";
		String uuid = "";
		// Default label passed to the activity when no account is stored; with an account it is
		// replaced by the decrypted stored mobile number.
		String number = "本机号码";
		// 取出本地信息
		AccountInfo info = AccountStore.getInstance(context).getAccountInfo();
		String key = "12345678";

		if (info != null) {
			// 获取AccessToken
			accessToken = CryptoUtils.decryptWithKey(key,
					info.getEncryptedToken());
			uuid = info.getUuid();
			number = CryptoUtils.decryptWithKey(key,
					info.getEncryptedMobile());

		}
		// Login type "-1" fails with 102101; WAP and SMS both open the authorization activity with
		// whatever cached values were found.
		if (loginType.equals(AuthnHelper.LOGIN_TYPE_NONE)) {
			// 如果网络不支持，手机sim卡状态

			JSONObject jsonObject = ResponseBuilder.buildFailure(
					"102101", "网络连接异常");

			listener.onGetTokenComplete(jsonObject);

		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_WAP)) {

			// 如果是wap方式
			UmcUtils.startAuthActivity(context, loginType, appId, appKey,
					accessToken, uuid, number);

		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_SMS)) {
			// 如果是sms方式
			UmcUtils.startAuthActivity(context, loginType, appId, appKey,
					accessToken, uuid, number);
		} else {
			// For the remaining types the activity opens only when a cached token exists;
			// otherwise the OAuth dialog is used directly.
			if (accessToken != null && !"".equals(accessToken)) {
				UmcUtils.startAuthActivity(context, loginType, appId,
						appKey, accessToken, uuid, number);

			} else {
				// 获取OAuth登录方式
				getAccessTokenByType(appId, appKey,
						AuthnHelper.LOGIN_TYPE_OATUH, this.listener);
			}

		}
	}

	/**
	 * 按照指定登录方式获取Access_token
	 *
	 * @param appId
	 *            应用标识（必填）
	 * @param appKey
	 *            应用密钥（必填）
	 * @param loginType
	 *            ：登录类型 3：wap，4：短信，5：OAuth
	 * @param listener
	 *            返回监听的回调
	 */
	public void getAccessTokenByType(String appId,
			String appKey, String loginType, final TokenListener listener) {

		// Shared completion path for every channel. On success it saves token, uuid, account and
		// expiry to AccountStore, then builds the success JSON; on failure it builds a failure
		// JSON from the code and message.
		AuthCallback authCallback = new AuthCallback() {

			@Override
			public void onCallback(boolean success, String resultCode,
					String resultMessage, String uuid, String accessToken,
					String expiresin, String account) {

				Logger.i(AuthnHelper.class.getSimpleName(),
						"获取accessToken 数据：account=" + account +", " + "success=" + success);
				// With a null listener nothing is saved either, since persistence sits inside this
				// check.
				if (listener != null) {
					if (success) {
						// 数据持久存储
						AccountStore.getInstance(context).save(
								accessToken,
								uuid,
								account,
								expiresin);
						JSONObject jsonObject = ResponseBuilder.buildSuccess(
								resultCode, accessToken, uuid, expiresin,
								resultMessage);
						listener.onGetTokenComplete(jsonObject);

					} else {
						JSONObject jsonObject = ResponseBuilder.buildFailure(
								resultCode, resultMessage);
						listener.onGetTokenComplete(jsonObject);

					}
				}

			}
		};

		// Only types "3", "4" and "5" start anything; any other value returns without calling the
		// listener.
		if (loginType.equals(AuthnHelper.LOGIN_TYPE_WAP)) {

			// 注册sdk短信验证监听
			SmsHelper.registerSmsListener(context,
					new SmsListener() {

						// The WAP listener only logs; the token request below is sent at once
						// without waiting for an SMS code.
						@Override
						public void onSmsCode(boolean timeout, String imsi,
								String token, String smsCode) {

							Logger.d(
									AuthnHelper.class.getSimpleName(),
									"mobileNumber:"
											+ imsi);
							Logger.d(
									AuthnHelper.class.getSimpleName(),
									"smsCode:"
											+ smsCode);

						}

						@Override
						public void onResult(String resultCode, String smsCode) {

							Logger.i(AuthnHelper.class.getSimpleName(),
									"resultCode:"
											+ resultCode
		 + "smsCode:"
											+ smsCode);
						}
					});

			// WAP方式登录 调用短信接口
			String deviceId = DeviceInfo.getInstance(context).getImsi();
			// 设备唯一标识可能为空需要做处理
			if ("".equals(deviceId)) {
				// An empty IMSI is replaced by "000" so the request always carries a device value.
				deviceId = "000";
			}
			// The result of this request reaches the caller through authCallback.
			SmsHelper.requestToken(context, "000", deviceId,
					loginType, appId, appKey, baseUrl, authCallback);

		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_SMS)) {
			// SMS短信方式登录
			// 注册sdk短信验证监听,并且监听请求短信、验证结果的返回,并且请求获取令牌
			SmsHelper.registerSmsListener(context,
					new SmsListener() {

						// In SMS mode the token request waits for the code: each received code
						// triggers SmsHelper.requestToken with that code in place of the device
						// identifier.
						@Override
						public void onSmsCode(boolean timeout, String imsi,
								String token, String smsCode) {

							Logger.d(
									AuthnHelper.class.getSimpleName(),
									"mobileNumber:"
											+ imsi);
							Logger.d(
									AuthnHelper.class.getSimpleName(),
									"smsCode:"
											+ smsCode);

							// 调用申请accessToken
							SmsHelper.requestToken(context, "000",
									smsCode, AuthnHelper.LOGIN_TYPE_SMS,
									appId, appKey, baseUrl, authCallback);

						}

						@Override
						public void onResult(String resultCode, String smsCode) {

							Logger.i(AuthnHelper.class.getSimpleName(),
									"resultCode:"
											+ resultCode
		 + "smsCode:"
											+ smsCode);
							// Every result reported here is turned into failure 102200 for the
							// listener.
							authCallback.onCallback(false,
									"102200",
									"get sms code faided", null, null, null, null);
						}
					});

		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_OATUH)) {
			// OAuth方式登录
			startAuth(appId, appKey, baseUrl, "getUserInfo", "code", authCallback);

		}

	}

	/**
	 * 申请accesstoken 过程
	 * @param appId
	 * @param appKey
	 * @param redirectUrl
	 * @param scope
	 * @param responseType
	 * @param callback
	 */
	private void startAuth(String appId, String appKey,
			String redirectUrl, String scope, String responseType,
			AuthCallback callback) {
		
		// The callback, appId and responseType are kept in fields, so a later call replaces those
		// of an earlier one.
		this.callback = callback;
		// A null appId or redirectUrl fails with code "102" before any UI is shown.
		if (appId == null) {

			this.callback.onCallback(false,
					"102",
					"appid is null", null, null, null, null);
			return;
		}
		this.appId = appId;

		if (redirectUrl == null) {

			this.callback.onCallback(false,
					"102",
					"redirecturl is null", null, null, null, null);
			return;
		}
		this.responseType = responseType;

		// The single-sign-on service is bound only when its package is installed and the response
		// type is "access_token". getAccessTokenByType always passes "code", so requests from it
		// always take the dialog branch.
		if (isSsoInstalled() && "access_token".equals(responseType)) {
			// The caller's appId is replaced by a fixed value before it is put into the bind
			// intent.
			this.appId = "idmp.example";
			Intent intent = new Intent();
			intent.putExtra("com.cmcc.sso.appid", this.appId);
			Logger.d(AuthnHelper.class.getSimpleName(), "APPID = " + this.appId);
			
			intent.setClassName("com.cmcc.sso", "com.cmcc.sso.service.SsoService");
			intent.setAction("com.cmcc.sso.ACTION.SSOSERVICE");
			// Bound through the application context, which outlives any calling activity.
			context.getApplicationContext().bindService(intent, serviceConnection,
					Activity.BIND_AUTO_CREATE);
		} else {
			Logger.i("", "调用 auth登录方式");
			if (context instanceof Activity) {
				Logger.i("", "(mContext instanceof Activity " + ((Activity) context).isFinishing());
				// A dialog cannot be shown on a finishing activity, so the request ends here
				// without invoking the callback.
				if (((Activity) context).isFinishing()) {
					return;
				}
			}
			// AuthDialog reports its outcome to callback, which is the AuthCallback built in
			// getAccessTokenByType.
			AuthDialog.getAuthDialog(context, this.appId, appKey,
					redirectUrl, scope, callback).show();

		}
	}

	/**
	 * 登出(推出登录账号)
	 *
	 * @return 是否登出成功的标识
	 */
	public boolean logOut() {

		// Delegates entirely to SessionManager and returns its result.
		return SessionManager.getInstance().logOut(context);
	}

	/**
	 * OAuth 方式获取 ACCESSTOEKN 项目中应用
	 *
	 * @param appId
	 * @param appKey
	 * @param listener
	 */
	public void getAccessTokenOnOuth(String appId, String appKey,
			TokenListener listener) {

		Logger.d(AuthnHelper.class.getSimpleName(),
				"getAccessTokenOnOuth appid:" + appId);

		// Same cache and network checks as getAccessTokenOnImplicit, but every other login type
		// goes straight to OAuth with no timer or loading dialog.
		this.listener = listener;
		// 获取运营商登录类型通道
		String loginType = getLoginType(context);
		// 开启自动登录
		timedOut = false;

		String accessToken = "";

		String uuid = "";

		AccountInfo info = AccountStore.getInstance(context).getAccountInfo();

		if (info != null) {
			// 获取AccessToken
			accessToken = CryptoUtils.decryptWithKey("12345678",
					info.getEncryptedToken());
			uuid = info.getUuid();
		}
		if (accessToken != null && !"".equals(accessToken)) {

			JSONObject successJsonObject = ResponseBuilder.buildSuccess(
					"000", accessToken, uuid, "", "");
			listener.onGetTokenComplete(successJsonObject);

			return;
		}

		if (loginType.equals(AuthnHelper.LOGIN_TYPE_NONE)) {

			JSONObject jsonObject = ResponseBuilder.buildFailure(
					"102101", "网络连接异常");
			listener.onGetTokenComplete(jsonObject);

		} else {

			getAccessTokenByType(appId, appKey, AuthnHelper.LOGIN_TYPE_OATUH,
					this.listener);

		}

	}

	/**
	 * 检测设备是否安装sso应用
	 */
	private boolean isSsoInstalled() {

		// Scans the full installed-package list and returns true as soon as one package name
		// matches exactly.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ("com.cmcc.sso".equals(p.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * 返回最新版本的SsoService
	 */
	public ResolveInfo getLatestService(Context context) {
		
		// Services are found by an intent whose action is the service name. Metadata is requested
		// so each service can expose a "service_version" float.
		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentServices(
						new Intent("com.cmcc.sso.service.SsoService"),
						PackageManager.GET_META_DATA);
		// Starting at 0 means only versions above zero can win, and ties keep the earlier entry,
		// e.g. versions 1.2, 1.5, 1.5 select the second service.
		float maxVersion = 0f;
		ResolveInfo latestService = null;
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo ri = list.get(i);
			// 未声明metadata的服务没有版本号
			if (ri.serviceInfo.metaData == null) {
				continue;
			}

			float version = ri.serviceInfo.metaData
					.getFloat("service_version");
			if (version > maxVersion) {
				maxVersion = version;
				latestService = ri;
			}
		}
		// When no service declares a positive version, the first match is used; with no matches
		// the method returns null.
		if (null == latestService && list.size() > 0) {// 如果没有以metadata方式声明版本的
			latestService = list.get(0);
		}
		return latestService;
	}

	/**
	 * Builds a Base64 client sequence of the form timestamp;imsi;rand;mac, where the MAC covers
	 * the access key, the same timestamp, IMSI and rand, and the app secret.
	 */
	public String getClientSeqByBase64(String accessKey,
			String appsecret) {
		// Hour-precision timestamp in the device's default time zone: ten digits that change once
		// per hour.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		String timestamp = sdf.format(new Date());

		// The random part is fixed, so repeated calls within the same hour return the same string.
		String rand = "012345";
		String imsi = DeviceInfo.getInstance(context).getImsi();

		String authinfo = timestamp + imsi + rand;
		// The MAC input is the plain concatenation accessKey + timestamp + imsi + rand +
		// appsecret, with no separators.
		String mac = MacUtils.compute(accessKey + authinfo + appsecret); // 计算MAC
		String tempclientseq = timestamp + ";" + imsi + ";"
				+ rand + ";" + mac;
		// Encoded from the platform-default charset bytes without line breaks, so the result stays
		// on one line.
		return EncodingUtils.encode(tempclientseq.getBytes(),
				android.util.Base64.NO_WRAP);

	}

}
