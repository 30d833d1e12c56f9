package com.ralterex.run.person;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** Finger drags as a user makes them. */
public final class Drag {

	/** Pulls a pull-to-refresh container down by about 250 px and lets go. */
	public static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		float[] ys = {100, 130, 250, 400, 520};
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}

	/** Drags a list upwards slowly over its whole height, lets go without a fling, until its last row shows. */
	public static void toEnd(ListView v) {
		for (int n = 0; n < 10 && v.getLastVisiblePosition() < v.getCount() - 1; n++) {
			long t = SystemClock.uptimeMillis();
			float x = v.getWidth() / 2f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() - 10, 0));
			long at = t;
			for (int y = v.getHeight() - 40; y > 10; y -= 30) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, at += 10, MotionEvent.ACTION_MOVE, x, y, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, at += 500, MotionEvent.ACTION_MOVE, x, 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, at + 500, MotionEvent.ACTION_UP, x, 10, 0));
		}
	}
}
