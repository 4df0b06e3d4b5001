/*
 * Base64-encodes bytes with android.util.Base64 and whatever flags the caller passes.
 */
package mail139.umcsdk.util;

import android.util.Base64;

/**
 * Base64编码工具
 */
public class EncodingUtils {

	/**
	 * @param flags android.util.Base64 的标志，如 NO_WRAP
	 */
	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}
