/*
 * Hosts one GestureDrawline and passes clearing through to it. The constructor's arguments go
 * straight to that child. setParentView attaches the container to a parent with match-parent
 * FrameLayout params. Measuring hands the child exactly the container's own measured size.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 手势密码的九宫格容器：内含一个 GestureDrawline，放进 setParentView 给出的布局中，宽高取正方形。
 */
public class GestureContentView extends ViewGroup {

	private GestureDrawline gestureDrawline;

	/**
	 * @param context 上下文
	 * @param isVerify 是否验证模式（抬手后与 passWord 比较）
	 * @param passWord 验证模式下的密码
	 * @param callBack 手势回调
	 */
	public GestureContentView(Context context, boolean isVerify, String passWord,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		gestureDrawline = new GestureDrawline(context, isVerify, passWord, callBack);
		addView(gestureDrawline);
	}

	/**
	 * 把九宫格加入到父布局中
	 */
	public void setParentView(ViewGroup parent) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		parent.addView(this, params);
	}

	/**
	 * 清除已绘制的手势
	 * 
	 * @param delayTime 延迟清除的毫秒数，期间显示为错误状态
	 */
	public void clearDrawlineState(long delayTime) {
		gestureDrawline.clearDrawlineState(delayTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified side copies the other one, and a height that isn't EXACTLY is cut to the
		// smaller side; width is never reduced. For example, width EXACTLY 1080 and height AT_MOST
		// 1920 give 1080×1080, while height EXACTLY 1920 keeps 1080×1920 and the child centres its
		// square grid inside.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		// 正方形
		int size = Math.min(width, height);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = size;
		}
		setMeasuredDimension(width, height);
		// The child always gets EXACTLY specs of this view's measured size, so onLayout can place
		// it at 0,0 covering the whole container.
		gestureDrawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 九宫格在 GestureDrawline 中居中成正方形
		gestureDrawline.layout(0, 0, r - l, b - t);
	}
}
