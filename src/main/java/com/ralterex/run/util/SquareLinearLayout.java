/*
 * A LinearLayout made square by measuring both axes with the width spec.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 正方形的 LinearLayout:高度总是等于宽度(宫格按钮用)。
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reusing the width spec for the height makes the two sides equal, e.g. 120 by 120.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
