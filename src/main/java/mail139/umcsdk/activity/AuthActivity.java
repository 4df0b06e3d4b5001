/*
 * Runs an automatic login screen that gets a token and hands the outcome to the listener returned
 * by helper.getmTokenListener(). onCreate reads the intent extras and wires the views, then posts
 * login() 100 ms later. login() takes one of two paths. If a preset accessToken was passed,
 * timerRunnable reports it as a success after 3 seconds. Otherwise it asks AuthnHelper for a token
 * of the current login type through loginListener. The isCancel flag and the handler are shared by
 * every path, and quitActivity() sets the flag and drops the pending timer, so nothing is reported
 * after the screen has closed.
 */
package mail139.umcsdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import mail139.umcsdk.util.ResourceUtils;
import mail139.umcsdk.util.UmcUtils;
import mail139.umcsdk.auth.AuthnHelper;
import mail139.umcsdk.auth.TokenListener;
import mail139.umcsdk.auth.WaitingBar;
import mail139.umcsdk.auth.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登录权限获取界面
 * 
 */
public class AuthActivity extends Activity implements View.OnClickListener {

	/**
	 * loginType starts as the intent extra, but login() replaces it with the type worked out from
	 * the current network.
	 */
	private String loginType, appId, appKey, accessToken, uniqueid;
	private String account;

	private ImageView backButton;
	private LinearLayout umcHeadLayout, loginButton;
	private TextView appNameView, authAccountBt, accountInfo, loginText;
	private WaitingBar loginWaitBar;
	private AuthnHelper helper;
	private Animation animation;

	private Handler handler = new Handler();
	/**
	 * Set by quitActivity() and cleared at the start of each login(); while it is true,
	 * loginListener drops any result that arrives.
	 */
	private boolean isCancel = false;

	/**
	 * Holds the most recent JSON that loginListener accepted.
	 */
	private JSONObject resultJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtils.getLayoutId(AuthActivity.this,
				"umc_login"));

		loginType = getIntent().getStringExtra("loginType");
		appId = getIntent().getStringExtra("appId");
		appKey = getIntent().getStringExtra("appKey");
		accessToken = getIntent().getStringExtra("accessToken");
		uniqueid = getIntent().getStringExtra("uniqueid");
		account = getIntent().getStringExtra("account");

		initView();
		helper = AuthnHelper.getInstance();
		// login() runs through the main-thread handler 100 ms after onCreate rather than directly
		// inside it.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				login();
			}
		}, 100);
	}

	private void initView() {
		float toX = 10F;
		animation = new TranslateAnimation(0, toX, 0, 0);
		animation.setDuration(600);
		// With 1000 cycles over 600 ms, the 10-pixel horizontal move swings back and forth many
		// times, which gives a shake effect.
		CycleInterpolator cycleInterpolator = new CycleInterpolator(1000.0f);
		animation.setInterpolator(cycleInterpolator);

		umcHeadLayout = (LinearLayout) findViewById(ResourceUtils
				.getResourceId(AuthActivity.this, "umc_login_head"));
		backButton = (ImageView) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_back_bt"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving with the back arrow reports failure "102121" before closing, the same as
				// onBackPressed.
				helper.getmTokenListener().onGetTokenComplete(
						ResponseBuilder.buildFailure("102121", "auth_code"));
				quitActivity();
			}
		});

		appNameView = (TextView) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_app_name"));
		appNameView.setText(ResourceUtils.getAppInfo(AuthActivity.this)
				.getAppName());
		authAccountBt = (TextView) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_auth_account"));
		authAccountBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests a token of the OATUH type and gives the result straight to the helper's
				// listener, so it skips loginListener and the isCancel check; the screen closes at
				// once without waiting.
				helper.getAccessTokenByType(appId, appKey,
						AuthnHelper.LOGIN_TYPE_OATUH,
						helper.getmTokenListener());
				quitActivity();
			}
		});
		loginButton = (LinearLayout) findViewById(ResourceUtils
				.getResourceId(AuthActivity.this,
				"umc_login_bt"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry runs the full login() again; login() disables this button, so a second
				// attempt cannot start while one is running.
				login();
			}
		});
		accountInfo = (TextView) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_account_info"));
		accountInfo.setText(account);
		loginText = (TextView) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_login_text"));

		loginWaitBar = (WaitingBar) findViewById(ResourceUtils.getResourceId(
				AuthActivity.this, "umc_waitbar"));

		// Builds a vertical, horizontally centred container holding a row made of a progress bar
		// followed by a 22sp loading label.
		LinearLayout layout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundColor(Color.parseColor("#b0000000"));

		LinearLayout layoutProgressBar = new LinearLayout(this);
		layoutProgressBar.setOrientation(LinearLayout.HORIZONTAL);
		layoutProgressBar.setGravity(Gravity.CENTER_VERTICAL);

		TextView loadingText = new TextView(this);
		loadingText.setLayoutParams(params);
		loadingText.setText("正在获取权限登录...");
		loadingText.setTextColor(Color.parseColor("#ffffff"));
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(false);

		layoutProgressBar.addView(progressBar);
		layoutProgressBar.addView(loadingText);

		layout.addView(layoutProgressBar, params);
	}

	/**
	 * 登陆 获取token
	 */
	private void login() {
		// Worked out again on every attempt, so a change of network between retries changes the
		// request type.
		loginType = UmcUtils.getLoginType(AuthActivity.this);
		loginText.setText("正在自动登录");

		loginWaitBar.setVisibility(View.VISIBLE);
		loginWaitBar.startAnimation();
		loginButton.setClickable(false);

		// Cleared so that the result of this new attempt is accepted.
		isCancel = false;

		// A non-empty preset token skips the network. For example, accessToken "abc" leads 3 s
		// later to buildSuccess("000", "abc", uniqueid, "", "").
		if (accessToken != null && !"".equals(accessToken)) {
			handler.postDelayed(timerRunnable, 3000);
		} else if (loginType.equals(AuthnHelper.LOGIN_TYPE_WAP)) { // wap接入方式
			helper.getAccessTokenByType(appId, appKey, loginType, loginListener);
		} else { // 数据短信 and 上行接入
			// Both branches make the same call and differ only in the loginType value that is
			// passed on.
			helper.getAccessTokenByType(appId, appKey, loginType, loginListener);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		// Reports failure "102121" to the helper's listener before the screen closes.
		helper.getmTokenListener().onGetTokenComplete(
				ResponseBuilder.buildFailure("102121", "auth_code"));
		quitActivity();
	}

	private void quitActivity() {
		// The flag is set first so that a late loginListener callback is ignored, and the timer is
		// removed so that a preset token is not reported after the user has left.
		isCancel = true;
		handler.removeCallbacks(timerRunnable);
		this.finish();
	}

	TokenListener loginListener = new TokenListener() {
		@Override
		public void onGetTokenComplete(JSONObject json) {
			// Results that arrive after quitActivity() are dropped and not forwarded.
			if (!isCancel) {
				resultJson = json;
				int result;
				try {
					// If "result" is missing or not an int, a JSONException is thrown; it is only
					// printed, so no outcome is reported and the screen stays open.
					result = resultJson.getInt("result");
					// On result 0 the JSON goes unchanged to the helper's listener.
					if (result == 0) {
						// 把后续工作交给主动接的类去处理
						helper.getmTokenListener().onGetTokenComplete(
								resultJson);
					} else {
						// Any non-zero result retries with the OATUH type on the main thread and
						// reports straight to the helper's listener.
						handler.post(new Runnable() {
							@Override
							public void run() {
								helper.getAccessTokenByType(appId, appKey,
										AuthnHelper.LOGIN_TYPE_OATUH,
										helper.getmTokenListener());
							}
						});
					}

					// Posted after the fallback runnable, so the handler starts the fallback
					// request before the activity finishes.
					handler.post(new Runnable() {
						@Override
						public void run() {
							quitActivity();
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Success code "000" is paired with an empty expiresIn and an empty account.
			helper.getmTokenListener().onGetTokenComplete(
					ResponseBuilder.buildSuccess("000", accessToken, uniqueid, "", ""));
			quitActivity();
		}
	};

}
