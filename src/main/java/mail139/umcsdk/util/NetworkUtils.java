/*
 * Answers connectivity questions from the active network. isNetworkAvailable says whether it is
 * connected. getNetworkType gives 4 only for a connected mobile network, 1 for any other connected
 * type and 0 for none.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * @return 4：移动数据（WAP接入），1：其它网络（如Wi-Fi），0：无网络
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 4 : 1;
	}

	/**
	 * sim卡就绪时可收发短信
	 */
	public static boolean isDataSmsAvailable(Context context) {
		// Depends on SIM readiness alone; the active network plays no part.
		return DeviceUtils.isSimPresent(context);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
