/*
 * makeToast picks the closer built-in length, and show schedules a cancel on the main looper after
 * the exact time; hide removes that pending cancel before cancelling at once.
 */
package com.welberex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast shown for a time given in seconds, which can also be hidden early.
 */
public class CustomToast {
	private Toast mToast = null;
	private long mTimeMs = 0;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mHideRunnable = new Runnable() {
		public void run() {
			mToast.cancel();
		}
	};

	private CustomToast(Toast toast, long timeMs) {
		mToast = toast;
		mTimeMs = timeMs;
	}

	public static CustomToast makeToast(Context context, String message, float time) {
		long timeMs = (long) (time * 1000);
		// Times above 2000 ms take the long length and shorter ones the short; e.g. 3.5 s gives
		// 3500 ms and LENGTH_LONG.
		int duration = timeMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		return new CustomToast(Toast.makeText(context, message, duration), timeMs);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		mToast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		mToast.show();
		mHandler.postDelayed(mHideRunnable, mTimeMs);
	}

	public void hide() {
		mHandler.removeCallbacks(mHideRunnable);
		mToast.cancel();
	}
}
