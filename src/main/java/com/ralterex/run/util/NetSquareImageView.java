/*
 * Square Volley NetworkImageView: measuring passes the width spec as both specs, so height gets
 * the same size and mode as width.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 正方形的网络图片控件(高度等于宽度),圈子里的九宫格图片用。
 */
public class NetSquareImageView extends NetworkImageView {

	public NetSquareImageView(Context context) {
		super(context);
	}

	public NetSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetSquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If the width spec is EXACTLY 300, the height is 300 too.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
