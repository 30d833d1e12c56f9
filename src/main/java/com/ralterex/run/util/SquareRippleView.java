/*
 * A square RelativeLayout that paints an expanding, fading white circle over its children when
 * tapped, then tells a listener the animation has ended. Releasing a finger inside the bounds
 * starts the ripple at the touch point. performClick starts one from the center only when none is
 * running, so a touch does not start a second ripple. The animator writes the radius and alpha
 * fields that dispatchDraw reads. Detaching cancels the animator after removing its listeners, so
 * the completion callback does not fire.
 */
package com.ralterex.run.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 正方形的水波纹容器：高度等于宽度；点击时从手指处扩散一圈水波纹，
 * 水波纹走完后才回调 OnRippleCompleteListener.onComplete，让页面在动画结束后再跳转。
 */
public class SquareRippleView extends RelativeLayout {

	public interface OnRippleCompleteListener {
		void onComplete(SquareRippleView rippleView);
	}

	/**
	 * Ripple length in milliseconds; the listener fires only after it ends.
	 */
	private static final int RIPPLE_DURATION = 350;
	/**
	 * Starting alpha out of 255, which fades linearly to 0.
	 */
	private static final int RIPPLE_ALPHA = 90;

	private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRippleCompleteListener onRippleCompleteListener;
	/**
	 * Null until the first ripple; while it runs, it also blocks a second ripple from starting.
	 */
	private ValueAnimator rippleAnimator;
	private float rippleX, rippleY;
	private float rippleRadius;

	public SquareRippleView(Context context) {
		super(context);
		init();
	}

	public SquareRippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SquareRippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 需要在自身上绘制水波纹
		setWillNotDraw(false);
		// Being clickable lets onTouchEvent receive the whole gesture, including ACTION_UP.
		setClickable(true);
		ripplePaint.setStyle(Paint.Style.FILL);
		ripplePaint.setColor(Color.WHITE);
	}

	public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
		this.onRippleCompleteListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以宽度为边长
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a release inside the view starts a ripple. Every event still goes to the parent
		// handler, so click detection works as usual.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= 0 && event.getX() <= getWidth()
				&& event.getY() >= 0 && event.getY() <= getHeight()) {
			startRipple(event.getX(), event.getY());
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		// 没有触摸坐标的点击（如键盘、无障碍）从中心扩散
		if (rippleAnimator == null || !rippleAnimator.isRunning()) {
			startRipple(getWidth() / 2f, getHeight() / 2f);
		}
		return handled;
	}

	private void startRipple(float x, float y) {
		// A running ripple is never restarted, so each finished animation gives exactly one
		// completion callback.
		if (rippleAnimator != null && rippleAnimator.isRunning()) {
			return;
		}
		rippleX = x;
		rippleY = y;
		// 半径扩散到能盖住最远的角
		float dx = Math.max(x, getWidth() - x);
		float dy = Math.max(y, getHeight() - y);
		// Radius to the farthest corner, e.g. a tap at (20,30) in a 100x100 view gives dx 80, dy
		// 70 and a radius of about 106.3.
		final float maxRadius = (float) Math.sqrt(dx * dx + dy * dy);
		rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
		rippleAnimator.setDuration(RIPPLE_DURATION);
		rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				rippleRadius = maxRadius * f;
				// Alpha falls from 90 at the start to 0 at the end, e.g. 45 halfway through.
				ripplePaint.setAlpha((int) (RIPPLE_ALPHA * (1f - f)));
				invalidate();
			}
		});
		rippleAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				// A zero radius makes dispatchDraw skip the circle.
				rippleRadius = 0;
				invalidate();
				if (onRippleCompleteListener != null) {
					onRippleCompleteListener.onComplete(SquareRippleView.this);
				}
			}
		});
		rippleAnimator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 水波纹画在子控件之上
		if (rippleRadius > 0) {
			canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (rippleAnimator != null) {
			// Listeners are removed before cancel, because cancelling a running animator also ends
			// it, which would fire the completion callback on a detached view.
			rippleAnimator.removeAllListeners();
			rippleAnimator.cancel();
		}
		super.onDetachedFromWindow();
	}
}
