/*
 * Full-screen translucent progress dialog that AuthnHelper shows while an automatic login is
 * pending. It inflates its layout and starts the WaitingBar animation in onCreate, and stops the
 * animation on dismiss.
 */
package mail139.umcsdk.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import mail139.umcsdk.util.Logger;
import mail139.umcsdk.util.ResourceUtils;

public class LoadingDialog extends Dialog {

	private String TAG = LoadingDialog.class.getSimpleName();

	private Context context;

	private WaitingBar loginWaitBar;
	private LinearLayout numberTextLayout;

	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

	public LoadingDialog(Context context) {

		super(context, theme);
		this.context = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL,
				0);

		Logger.i("", "oreient: " + context.getResources().getConfiguration().orientation);
		setContentView(ResourceUtils.getLayoutId(context, "umc_dialog"));
		// Not cancelable, so it closes only when the login result or timeout path dismisses it.
		setCancelable(false);

		loginWaitBar = (WaitingBar) findViewById(ResourceUtils.getResourceId(
				context, "umc_waitbar"));
		loginWaitBar.startAnimation();

		numberTextLayout = (LinearLayout) findViewById(ResourceUtils.getResourceId(context, "umc_number_textinfo"));
		// In landscape the number text is pushed down 100 dp, e.g. 200 pixels at density 2.0.
		if (context.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			float density = context.getResources().getDisplayMetrics().density;
			int margintop = (int) (100 * density);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)numberTextLayout.getLayoutParams();
			lp.setMargins(0, margintop, 0, 0);
			numberTextLayout.setLayoutParams(lp);
		}
	}

	@Override
	public void dismiss() {

		// loginWaitBar is set in onCreate, so this relies on the dialog having been shown at least
		// once.
		loginWaitBar.stopAnimation();
		super.dismiss();
	}
}
