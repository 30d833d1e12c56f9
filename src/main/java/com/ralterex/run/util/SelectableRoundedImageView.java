/*
 * Draws a Volley network image clipped to a rounded rectangle, and each of the four corners can
 * have its own radius. The constructor gives every corner an 8dp radius and defaults the scale
 * type to CENTER_CROP. setCornerRadii fills the radius array, and onDraw rebuilds the clip path
 * from that array and the padded bounds on every draw.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 圆角的网络图片(Volley NetworkImageView)。
 * 四个角可以分别设圆角半径,默认四个角都是 8dp。
 */
public class SelectableRoundedImageView extends NetworkImageView {

	/** 左上、右上、右下、左下的圆角半径(px) */
	private final float[] mRadii = new float[8];
	/**
	 * The path and rect are reused on every draw, so onDraw allocates nothing.
	 */
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public SelectableRoundedImageView(Context context) {
		this(context, null);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 8dp converted to pixels, e.g. 16px at density 2.0.
		float r = 8 * context.getResources().getDisplayMetrics().density;
		setCornerRadii(r, r, r, r);
		// The CENTER_CROP default applies unless the XML sets scaleType in the android namespace.
		if (attrs == null
				|| attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	/** 分别设置左上、右上、右下、左下的圆角半径(px),0 为直角 */
	public void setCornerRadii(float leftTop, float rightTop, float rightBottom, float leftBottom) {
		// Path.addRoundRect takes an x and a y radius for each corner, clockwise from top-left, so
		// each corner gets the same value twice for circular arcs.
		mRadii[0] = mRadii[1] = leftTop;
		mRadii[2] = mRadii[3] = rightTop;
		mRadii[4] = mRadii[5] = rightBottom;
		mRadii[6] = mRadii[7] = leftBottom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no drawable there is nothing to clip, so the parent draws as usual.
		if (getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		mPath.reset();
		mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
		// Restoring to the saved count keeps the clip from affecting later drawing on the same
		// canvas.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
