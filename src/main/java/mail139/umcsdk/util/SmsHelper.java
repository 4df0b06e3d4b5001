/*
 * Waits for an SMS code and sends token requests. registerSmsListener registers a receiver once
 * per application context, stores the listener and schedules a 60-second timeout. Either the
 * receiver or the timeout then calls takeListener, which clears the listener under the class lock,
 * so each registration is answered at most once. requestToken builds a signed body and posts it
 * through TokenRequester.
 */
package mail139.umcsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.SmsListener;

import org.json.JSONObject;

/**
 * 短信验证码的接收，以及以IMSI（WAP）或短信验证码申请access_token
 */
public class SmsHelper {

	/**
	 * 等待短信的时间
	 */
	private static final long SMS_WAIT_MILLIS = 60 * 1000;

	private static final String TOKEN_PATH = "/token";

	private static final Pattern CODE = Pattern.compile("\\d+");

	/**
	 * 正在等待短信的监听器（最后注册的一个）
	 */
	private static SmsListener listener;

	private static Context receiverContext;

	private static Timer timer;

	/**
	 * 注册短信监听器，并开始等待短信；等待超时由TimeoutTask结束
	 */
	public static synchronized void registerSmsListener(Context context,
			SmsListener smsListener) {
		Context appContext = context.getApplicationContext();
		// Compared by identity, so repeated registrations from one app add the receiver only once;
		// it is never unregistered.
		if (receiverContext != appContext) {
			appContext.registerReceiver(new SmsReceiver(), new IntentFilter(
					Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
			receiverContext = appContext;
		}
		listener = smsListener;
		// The task TimeoutTask.getInstance reports is cancelled first. A fresh TimeoutTask is
		// scheduled every time because a TimerTask can be scheduled only once.
		cancelWait();
		if (timer == null) {
			timer = new Timer(true);
		}
		timer.schedule(new TimeoutTask(appContext), SMS_WAIT_MILLIS);
	}

	/**
	 * 取出正在等待的监听器，等待随之结束
	 */
	static synchronized SmsListener takeListener() {
		SmsListener waiting = listener;
		listener = null;
		cancelWait();
		return waiting;
	}

	private static void cancelWait() {
		TimerTask task = TimeoutTask.getInstance();
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * 申请access_token
	 *
	 * @param code
	 *            WAP方式为IMSI，短信方式为短信验证码
	 * @param loginType
	 *            3：wap，4：短信
	 * @param baseUrl
	 *            服务器地址
	 */
	public static void requestToken(Context context, String token,
			String code, String loginType, String appId, String appKey,
			String baseUrl, AuthCallback callback) {
		// The signature covers appId, the random msgid and code, keyed by appKey; token is sent as
		// a plain field.
		JSONObject body = TokenRequester.signedBody(appId, appKey, code,
				"logintype", loginType, "token", token);
		TokenRequester.post(TokenRequester.server(baseUrl) + TOKEN_PATH, body,
				callback);
	}

	/**
	 * 接收短信，取出其中的验证码（连续的数字）交给正在等待的监听器
	 */
	private static class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder body = new StringBuilder();
			for (SmsMessage message : Telephony.Sms.Intents
					.getMessagesFromIntent(intent)) {
				if (message != null) {
					body.append(message.getMessageBody());
				}
			}
			// The bodies of all parts are joined first, so a multipart message is searched whole.
			// The first run of digits wins: "Your code is 123456" gives "123456".
			Matcher matcher = CODE.matcher(body);
			if (!matcher.find()) {
				// With no digits the listener stays registered and the wait goes on.
				return;
			}
			SmsListener waiting = takeListener();
			if (waiting != null) {
				waiting.onSmsCode(false, DeviceInfo.getInstance(context)
						.getImsi(), null, matcher.group());
			}
		}
	}
}
