/*
 * Eager singleton with no state of its own. logOut wipes the whole saved-session file through
 * AccountStore.clear and returns whether the commit succeeded.
 */
package mail139.umcsdk.util;

import android.content.Context;

/**
 * 管理登录会话
 */
public class SessionManager {

	private static final SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * 登出：清除保存的会话
	 *
	 * @return 是否成功
	 */
	public boolean logOut(Context context) {
		return AccountStore.getInstance(context).clear();
	}
}
