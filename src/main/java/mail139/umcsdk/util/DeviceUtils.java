/*
 * Tells whether the SIM is usable; only SIM_STATE_READY counts, so an absent, locked or unknown
 * SIM gives false.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

	/**
	 * sim卡是否就绪
	 */
	public static boolean isSimPresent(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
