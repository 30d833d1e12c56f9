/*
 * Draws the network image clipped to the largest circle that fits inside the padding, then strokes
 * a ring on that circle's edge. The ring is drawn whether or not an image has loaded, and
 * setBorderColor repaints only when the color actually changes.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 圆形的 Volley 网络图片，外面带一圈边框(默认白色，可用 setBorderColor 改成基金卡片的主题色)。
 */
public class RoundImageView extends NetworkImageView {

	private final Path mClipPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mBorderWidth;

	public RoundImageView(Context context) {
		super(context);
		init();
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setScaleType(ScaleType.CENTER_CROP);
		// 2dp in pixels, e.g. 4 px at density 2; onDraw also uses this width to pull the ring
		// inward.
		mBorderWidth = 2 * getResources().getDisplayMetrics().density;
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color) {
		if (mBorderPaint.getColor() != color) {
			mBorderPaint.setColor(color);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float radius = Math.min(w, h) / 2f;
		if (getDrawable() != null) {
			mClipPath.reset();
			mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
			// Saving and restoring limits the circular clip to the image, so the ring drawn
			// afterwards is not clipped.
			int save = canvas.save();
			canvas.clipPath(mClipPath);
			super.onDraw(canvas);
			canvas.restoreToCount(save);
		}
		// A stroke is centred on its path, so taking half the width off the radius keeps the ring
		// inside the circle: radius 50 with a 4 px border draws at 48, covering 46 to 50.
		canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
	}
}
