/*
 * An ImageView made square by measuring both axes with the width spec, which then reports its
 * measured size to an optional listener after every measure pass.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形的 ImageView:高度等于宽度。
 * 每次测量后把量出的宽高告诉 OnMeasureListener(选图列表用它决定缩略图的解码尺寸)。
 */
public class SquareImageView extends ImageView {

	private OnMeasureListener onMeasureListener;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		this.onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec as the height spec gives a square, e.g. an exact 200px width
		// yields 200x200.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		if (onMeasureListener != null) {
			// Runs on every measure pass, so the listener may be called several times with the
			// same size.
			onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public interface OnMeasureListener {
		void onMeasureSize(int width, int height);
	}
}
