/*
 * Row of three dots used as a busy indicator, with one dot highlighted at a time. startAnimation
 * queues message 0 on an internal Handler. Each handled message highlights the dot given by
 * msg.what and queues the next index 200 ms later, and stopAnimation sets a flag that makes the
 * next message end the chain.
 */
package mail139.umcsdk.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mail139.umcsdk.util.ResourceUtils;

public class WaitingBar extends LinearLayout {

	private static final int DOT_COUNT = 3;
	private Context context;
	private ImageView mOldDot;
	// 设置一个标志，如果这个标志位为真，不再执行动画；
	private boolean isCancel = true;
	/**
	 * Created on the constructing thread's looper, so the animation runs on that thread.
	 */
	private Handler handler =  new UpdateHandler();

	public WaitingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public WaitingBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);

		Bitmap indicator = BitmapFactory.decodeResource(
				this.getResources(),
				ResourceUtils
						.getDrawableId(context, "umc_waitingbar_indicator"));

		// Every dot takes the size of the unselected indicator bitmap, with 10-pixel margins on
		// each side.
		LayoutParams dotParams = new LayoutParams(indicator.getWidth(),
				indicator.getHeight());
		dotParams.leftMargin = 10;
		dotParams.rightMargin = 10;

		for (int j = 0; j < DOT_COUNT; j++) {

			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(dotParams);
			if (j == 0) {
				imageView.setBackgroundResource(ResourceUtils
						.getDrawableId(context, "umc_waitingbar_indicator_sel")); // 默认选中第0张图片
			} else {
				imageView.setBackgroundResource(ResourceUtils.getDrawableId(
						context, "umc_waitingbar_indicator"));
			}

			this.addView(imageView);
		}
		// Dot 0 starts selected, so it is the first one reset when the animation begins.
		mOldDot = (ImageView) this.getChildAt(0);
	}

	class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// After stopAnimation the pending message does nothing and posts no follow-up, so the
			// cycle stops within 200 ms.
			if (!isCancel) {
				int index = msg.what; // msg.what对应的处理就是当前选中的点
				if (mOldDot != null) {
					mOldDot.setBackgroundResource(ResourceUtils
							.getDrawableId(context,
									"umc_waitingbar_indicator")); // 更换当前点背景
				}

				ImageView newDot = (ImageView) WaitingBar.this
						.getChildAt(index);
				newDot.setBackgroundResource(ResourceUtils.getDrawableId(
						context, "umc_waitingbar_indicator_sel"));
				mOldDot = newDot;
				index++;
				// The index wraps back to 0 after the last dot, giving the order 0, 1, 2, 0.
				if (index == DOT_COUNT) {
					index = 0; // 变为第一张。默认的点是从第0个开始的。
				}
				sendEmptyMessageDelayed(index, 200); // 延迟时间执行
			}
		}
	}

	public void startAnimation() {

		isCancel = false;
		handler.sendEmptyMessage(0);
	}
	
	public void stopAnimation() {
		
		isCancel = true;
	}
}
