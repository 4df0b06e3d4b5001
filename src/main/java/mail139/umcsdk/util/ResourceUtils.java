/*
 * Looks up resource ids by name in the host application's own package, so the layouts, ids and
 * drawables asked for must exist in the host app under those names. Resources.getIdentifier
 * returns 0 when a name isn't found.
 */
package mail139.umcsdk.util;

import android.content.Context;

/**
 * 按名称查找宿主应用中的资源
 */
public class ResourceUtils {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getResourceId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	public static AppInfo getAppInfo(Context context) {
		// Uses the application label shown to users, converted to a String.
		return new AppInfo(context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo()).toString());
	}

	/**
	 * 宿主应用的信息
	 */
	public static class AppInfo {

		private final String appName;

		AppInfo(String appName) {
			this.appName = appName;
		}

		public String getAppName() {
			return appName;
		}
	}
}
