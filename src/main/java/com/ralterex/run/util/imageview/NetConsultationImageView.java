/*
 * A Volley network image whose height is always three quarters of its measured width, whatever the
 * height spec or the image.
 */
package com.ralterex.run.util.imageview;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 资讯列表的缩略图:网络图片控件,宽高比固定为 4:3(高度按宽度算出)。
 */
public class NetConsultationImageView extends NetworkImageView {

	public NetConsultationImageView(Context context) {
		super(context);
	}

	public NetConsultationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetConsultationImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Integer division rounds down, e.g. width 333 gives 249.
		setMeasuredDimension(width, width * 3 / 4);
	}
}
