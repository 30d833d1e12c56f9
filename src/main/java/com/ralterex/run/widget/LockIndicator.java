/*
 * Draws nine small circles in a 3×3 grid: filled for each digit 1-9 found in the path string,
 * outlined otherwise. setPath stores the string and redraws.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 手势密码的缩略指示：3×3 的小圆点，setPath 给出的编号（1-9）对应的点填充显示。
 */
public class LockIndicator extends View {

	private static final int COLOR_NORMAL = 0xFFBBBBBB;
	private static final int COLOR_SELECTED = 0xFFFF6633;

	private String path = "";
	private final Paint strokePaint;
	private final Paint fillPaint;

	public LockIndicator(Context context) {
		this(context, null);
	}

	public LockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(COLOR_NORMAL);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(COLOR_SELECTED);
	}

	/**
	 * 显示的手势，如 "1235"；空串清空
	 */
	public void setPath(String path) {
		// Null is kept as an empty string, so onDraw can call indexOf without a check.
		this.path = path == null ? "" : path;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int def = (int) (36 * getResources().getDisplayMetrics().density);
		// Default size is 36 dp, limited by the parent's specs through resolveSize; at density 3
		// that is 108 px.
		setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Largest square inside the padding, centred; at 108×108 with no padding each cell is 36
		// px and r is 10.8.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float cell = size / 3f;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		float r = cell * 0.3f;
		for (int i = 0; i < 9; i++) {
			float cx = left + cell * (i % 3) + cell / 2f;
			float cy = top + cell * (i / 3) + cell / 2f;
			// Only presence counts: order and repeats in path don't matter, and characters outside
			// 1-9 are ignored. "1235" fills the top row and the centre.
			if (path.indexOf(String.valueOf(i + 1)) >= 0) {
				canvas.drawCircle(cx, cy, r, fillPaint);
			} else {
				canvas.drawCircle(cx, cy, r, strokePaint);
			}
		}
	}
}
