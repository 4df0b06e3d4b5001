package mail139.umcsdk.util;

import android.content.Context;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask{
	private static TimeoutTask instance;

	private Context context;
	
	public static TimerTask getInstance() {
		return instance;
	}

	@Override
	public void run() {
		LogUtils.logDebug("TimerUtils:", "not receiver message");
		TokenRequester.handleTimeout(context);
	}
	
}
