/*
 * Changes only the measuring of Volley's NetworkImageView. With a drawable of known size, width
 * comes from the spec's size and height from the drawable's aspect ratio, rounded up.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 网络图片控件：宽度跟随父布局，高度按图片原始宽高比例计算，图片不变形、不留白。
 * 图片未加载时（没有图或图的尺寸未知）按普通控件测量。
 */
public class NetResizableImageView extends NetworkImageView {

	public NetResizableImageView(Context context) {
		super(context);
	}

	public NetResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// 宽度取父布局给的宽度，高度按比例算出
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: width 1080 with an 800x600 drawable gives 1080*600/800 = 810; ceil rounds a
			// fractional height up rather than down.
			int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
