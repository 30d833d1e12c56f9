/*
 * Measures like NetResizableImageView, taking width from the spec and height from the drawable's
 * aspect ratio. In onDraw it clips everything the superclass draws to a rounded rectangle over the
 * view's full bounds. The path and rect are fields reset on each draw, so drawing allocates
 * nothing.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 圆角的网络图片控件:宽度跟随父布局,高度按图片原始宽高比例计算(图片不变形),四角裁成圆角。
 * 图片未加载时(没有图或图的尺寸未知)按普通控件测量。
 */
public class NetResizableRoundImageView extends NetworkImageView {

	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private float mRadius;

	public NetResizableRoundImageView(Context context) {
		super(context);
		init(context);
	}

	public NetResizableRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NetResizableRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 圆角半径 6dp
		mRadius = 6 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rect spans the whole view, padding included, so the corners round at the view's own
		// edges.
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		// save and restoreToCount limit the clip to this call's drawing.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
