/*
 * Makes a TextView square by using its normally measured width as both its width and its height.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 正方形的 TextView：高度等于测量出的宽度(如基金卡片上的圆形“领取”按钮)。
 */
public class SquareTextView extends TextView {

	public SquareTextView(Context context) {
		super(context);
	}

	public SquareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int side = getMeasuredWidth();
		// The second measure uses EXACTLY specs at the first pass's width for both sides, so the
		// final height equals the width, e.g. 120 px wide gives 120 by 120.
		super.onMeasure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
	}
}
