/*
 * A TimerTask that, when it fires, logs and passes its stored Context to
 * TokenRequester.handleTimeout; the newest instance is kept statically for getInstance.
 */
package mail139.umcsdk.util;

import android.content.Context;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask{
	private static TimeoutTask instance;

	private Context context;

	public TimeoutTask(Context context) {
		this.context = context;
		instance = this;
	}
	
	public static TimerTask getInstance() {
		return instance;
	}

	@Override
	public void run() {
		Logger.d("TimerUtils:", "not receiver message");
		TokenRequester.handleTimeout(context);
	}
	
}
