/*
 * A Volley network image whose height follows the loaded drawable's aspect ratio at the given
 * width. Until a drawable with a size is available, it uses a 2:1 placeholder height.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 保障产品列表里的产品大图(Volley 网络图片)：宽度跟随父布局，
 * 高度按图片原始宽高比例计算；图片还没回来时先按 2:1 的横幅占位，列表行高不会跳动太大。
 */
public class WealthImageView extends NetworkImageView {

	public WealthImageView(Context context) {
		super(context);
	}

	public WealthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WealthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With an unspecified width there is nothing to scale from, so normal measuring applies.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		Drawable d = getDrawable();
		int height;
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// Rounded up, and the height spec is ignored, e.g. width 1080 with a 1000x625 image
			// gives 675.
			height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else {
			// Also used when the drawable reports no intrinsic size, e.g. 720 wide gives 360.
			height = width / 2;
		}
		setMeasuredDimension(width, height);
	}
}
