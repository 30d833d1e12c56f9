/*
 * ScrollView whose intercept check adds up the absolute finger travel on each axis since the last
 * down event. Once horizontal travel exceeds vertical travel, it leaves the gesture to its
 * children.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 只拦截竖直方向滑动的 ScrollView:
 * 横向滑动交给里面的子 View(ViewPager、横向列表等),竖向滑动才由自己滚动。
 */
public class FreeScrollView extends ScrollView {

	private float xDistance, yDistance, xLast, yLast;

	public FreeScrollView(Context context) {
		super(context);
	}

	public FreeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FreeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// Returning false keeps the move with the child; otherwise ScrollView's own rule
			// decides whether to take over. Example: moves of (5, 2) then (4, 1) sum to 9 against
			// 3.
			if (xDistance > yDistance) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
