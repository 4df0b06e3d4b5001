/*
 * Persists one login session in the private preferences file umc_account and reads it back while
 * it is still valid. Each getInstance call makes a new object over the same file, so all state
 * lives in the file. save, getAccountInfo and clear can therefore come from different instances.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import mail139.umcsdk.model.AccountInfo;

/**
 * 在应用的SharedPreferences中保存登录会话，令牌与号码加密保存
 */
public class AccountStore {

	private static final String PREFS_NAME = "umc_account";

	/**
	 * 与AuthnHelper读取时所用的密钥一致
	 */
	private static final String KEY = "12345678";

	private final SharedPreferences prefs;

	private AccountStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static AccountStore getInstance(Context context) {
		return new AccountStore(context);
	}

	/**
	 * @param expiresin 有效期（秒）
	 */
	public void save(String accessToken, String uuid, String account,
			String expiresin) {
		// commit writes synchronously and its success flag is ignored here. getAccountInfo
		// measures the session's age from savedAt.
		prefs.edit()
				.putString("token", CryptoUtils.encryptWithKey(KEY, accessToken))
				.putString("uuid", uuid)
				.putString("mobile", CryptoUtils.encryptWithKey(KEY, account))
				.putString("expiresin", expiresin)
				.putLong("savedAt", System.currentTimeMillis())
				.commit();
	}

	/**
	 * @return 没有保存的会话或已过期时为null
	 */
	public AccountInfo getAccountInfo() {
		String token = prefs.getString("token", null);
		if (token == null) {
			return null;
		}
		long expiresin;
		try {
			expiresin = Long.parseLong(prefs.getString("expiresin", ""));
		} catch (NumberFormatException e) {
			// 未给出有效期时不过期
			expiresin = 0;
		}
		// Seconds become milliseconds: a session saved with "1" reads as null once 1000 ms have
		// passed. Zero, negative or unparsable values never expire, and a missing savedAt counts
		// as 0, which makes any positive lifetime already over. An expired entry stays in the file
		// until clear or the next save.
		if (expiresin > 0 && System.currentTimeMillis()
				- prefs.getLong("savedAt", 0) >= expiresin * 1000) {
			return null;
		}
		return new AccountInfo(token, prefs.getString("uuid", null),
				prefs.getString("mobile", null));
	}

	/**
	 * 清除保存的会话
	 */
	public boolean clear() {
		return prefs.edit().clear().commit();
	}
}
