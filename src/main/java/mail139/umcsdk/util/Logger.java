/*
 * Forwards verbose, debug and info messages unchanged to android.util.Log.
 */
package mail139.umcsdk.util;

import android.util.Log;

/**
 * 日志工具
 */
public class Logger {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
