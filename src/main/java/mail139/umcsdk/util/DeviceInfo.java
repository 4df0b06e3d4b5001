/*
 * Reads the SIM subscriber id and the device id through TelephonyManager. A null value, or a
 * missing phone-state permission (SecurityException), becomes an empty string, so callers never
 * get null or an exception. Each getInstance call returns a new wrapper.
 */
package mail139.umcsdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备标识：IMSI、IMEI，取不到时为""
 */
public class DeviceInfo {

	private final TelephonyManager telephonyManager;

	private DeviceInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static DeviceInfo getInstance(Context context) {
		return new DeviceInfo(context);
	}

	public String getImsi() {
		try {
			return orEmpty(telephonyManager.getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getImei() {
		try {
			return orEmpty(telephonyManager.getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
