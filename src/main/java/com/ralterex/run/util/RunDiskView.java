/*
 * Draws a circular gauge with three parts: a ring of 200 radial ticks whose first mPercent*2 are
 * redrawn in the high color, an inner ring of 100 faint dots, and a label and small triangle
 * placed at the mPercent angle. initView reads colors and spacings from XML and builds the paints
 * once. onSizeChanged measures the center, the label size and the per-percent angle, and onDraw
 * uses all of them. Angles start at 12 o'clock and run clockwise at 3.6 degrees per percent, so
 * 100 is one full turn.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralterex.run.R;

/**
 * 仪表盘
 */
public class RunDiskView extends View {
	/**
	 * Every constructor keeps the context for dp2px and passes the attributes and default style to
	 * initView.
	 */
	public RunDiskView(Context context) {
		super(context);
		mContext = context;
		initView(null, 0);
	}

	public RunDiskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(attrs, 0);
	}

	public RunDiskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(attrs, defStyle);
	}

	// 宽度，长度，坐标
	private int mWidth, mHeight, mPointX, mPointY;
	// 显示百分比
	private float mPercent;
	// 每个的大小
	private float mDegree;
	// 刻度线颜色
	private int mPercentLineColorLow;
	/**
	 * Color of the filled part of the ring; the first mPercent*2 ticks are drawn again on top in
	 * this color.
	 */
	private int mPercentLineColorHight;
	// 刻度圆点颜色
	private int mPercentDot;
	// 刻度箭头颜色
	private int mPercentArrow;
	// 文本颜色
	private int mPercentText;
	// 刻度圆点距刻度线长度
	private float mLineToDot;
	// 箭头长度
	private float mDotToArrow;
	// 刻度线宽度
	private int mLineWidth = 0;
	// 刻度线高度
	private int mLineHeight = 0;
	// 文本长度
	private float mFrontLength;
	// 文本高度
	private float mFrontHeight;
	// 文本字体距边框距离
	private float mFrontLeading;
	// 显示文本
	private String mFront = "0.0%";
	// Paint 文本，低刻度线，高刻度线，圆点，箭头
	private Paint mPaintText, mPaintLow, mPaintHight, mPaintDot, mPaintArrow;
	// 上下文
	private Context mContext;

	// 初始化属性值
	private void initView(AttributeSet mAttributeSet, int defStyle) {
		// Missing attributes fall back to the defaults below. rdvLineToDot and rdvDotToArrow are
		// read as plain floats, and onDraw turns them into pixels through dp2px. The TypedArray is
		// recycled only after every value is read.
		TypedArray mTypedArray = getContext().obtainStyledAttributes(mAttributeSet,
				R.styleable.RunDiskView, defStyle, 0);

		// 从Xml文件中获取年化百分比
		mPercent = mTypedArray.getFloat(R.styleable.RunDiskView_rdvPercent, 0.0f);
		// 从Xml文件中获取刻度线低颜色
		mPercentLineColorLow = mTypedArray.getColor(R.styleable.RunDiskView_rdvLineLowColor, Color.WHITE);
		// 从Xml文件中获取刻度线高颜色
		mPercentLineColorHight = mTypedArray.getColor(R.styleable.RunDiskView_rdvLineHighColor, Color.YELLOW);
		// 从Xml文件中获取刻度圆点颜色
		mPercentDot = mTypedArray.getColor(R.styleable.RunDiskView_rdvDotColor, Color.WHITE);
		// 从Xml文件中获取箭头颜色
		mPercentArrow = mTypedArray.getColor(R.styleable.RunDiskView_rdvArrowColor, Color.WHITE);
		// 从Xml文件中获取文本颜色
		mPercentText = mTypedArray.getColor(R.styleable.RunDiskView_rdvTextColor, Color.WHITE);
		// 从Xml文件中获取刻度点与刻度线距离
		mLineToDot = mTypedArray.getFloat(R.styleable.RunDiskView_rdvLineToDot, 10);
		// 从Xml文件中获取箭头长度
		mDotToArrow = mTypedArray.getFloat(R.styleable.RunDiskView_rdvDotToArrow, 2);

		// 初始化完成、回收
		mTypedArray.recycle();

		// 初始化高
		mLineHeight = dp2px(20);
		// 初始化宽
		mLineWidth = dp2px(2);

		// 设置文本属性
		mPaintText = new Paint();
		// 设置字号
		mPaintText.setTextSize(dp2px(14));
		// 设置颜色
		mPaintText.setColor(mPercentText);

		// 设置低刻度线
		mPaintLow = new Paint();
		// 设置抗锯齿
		mPaintLow.setAntiAlias(true);
		// 设置颜色
		mPaintLow.setColor(mPercentLineColorLow);
		// 设置线宽
		mPaintLow.setStrokeWidth(mLineWidth);

		// 设置高刻度线
		mPaintHight = new Paint();
		// 设置抗锯齿
		mPaintHight.setAntiAlias(true);
		// 设置颜色
		mPaintHight.setColor(mPercentLineColorHight);
		// 设置线宽
		mPaintHight.setStrokeWidth(mLineWidth);

		// 设置刻度圆点
		mPaintDot = new Paint();
		// 设置填充
		mPaintDot.setStyle(Paint.Style.FILL);
		// 设置颜色
		mPaintDot.setColor(mPercentDot);
		// 设置Alpha 0-255
		mPaintDot.setAlpha(155);
		// 设置线宽
		mPaintDot.setStrokeWidth(mLineWidth);

		// 设置箭头
		mPaintArrow = new Paint();
		// 设置颜色
		mPaintArrow.setColor(mPercentArrow);
	}

	/**
	 * Each block saves and restores the canvas so its transforms do not carry into the next block.
	 * Ticks are drawn from x = mFrontHeight toward the center, and the first 90-degree turn about
	 * the center moves that spot from 9 to 12 o'clock. Low ticks: 200 steps of 1.8 degrees make
	 * 360. High ticks run while i < mPercent*2, so 25 gives 50 ticks over 90 degrees and 12.3
	 * gives 25 ticks.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// 绘制文本
		{
			// 保存画布状态
			canvas.save();

			// 移动坐标
			canvas.translate(0, mPointY);

			// 旋转指定角度
			canvas.rotate(mDegree * mPercent, mPointX, 0);

			// 计算文本初始位置（文本中心对准圆心、文本基线对准文本底线）
			int x = (int) (mPointX - mFrontLength / 2);
			// x centers the label and y puts its baseline mFrontLeading below the top edge. The
			// rotation about the center then carries the label around the ring, so 50 percent puts
			// it at the bottom, upside down.
			int y = (int) (-mPointY + mFrontLeading);

			// 绘制文本
			canvas.drawText(mFront, x, y, mPaintText);

			// 撤销画布操作
			canvas.restore();
		}
		// 低刻度线
		{
			// 保存画布状态
			canvas.save();

			// 移动画布坐标
			canvas.translate(mFrontHeight, mPointY);

			// 旋转开始位置
			canvas.rotate(90, mPointX - mFrontHeight, 0);

			// 绘制直线
			for (int i = 0; i < 200; i++) {
				// 每条线间隔半个刻度角
				canvas.drawLine(0, 0, mLineHeight, 0, mPaintLow);

				// 旋转后坐标系
				canvas.rotate(mDegree / 2, mPointX - mFrontHeight, 0);
			}

			// 撤销画布操作
			canvas.restore();
		}
		// 高刻度线
		{
			// 保存画布状态
			canvas.save();

			// 移动画布坐标
			canvas.translate(mFrontHeight, mPointY);

			// 旋转开始位置
			canvas.rotate(90, mPointX - mFrontHeight, 0);

			// 绘制直线
			for (int i = 0; i < mPercent * 2; i++) {
				// 每条线间隔半个刻度角
				canvas.drawLine(0, 0, mLineHeight, 0, mPaintHight);

				// 旋转后坐标系
				canvas.rotate(mDegree / 2, mPointX - mFrontHeight, 0);
			}

			// 撤销画布操作
			canvas.restore();
		}

		// 刻度圆点
		{
			// 保存画布状态
			canvas.save();

			// 移动坐标
			canvas.translate(mFrontHeight + mLineHeight + dp2px(mLineToDot),
					mPointY);

			// 旋转开始位置
			canvas.rotate(90, mPointX - mFrontHeight - mLineHeight
					- dp2px(mLineToDot), 0);

			// 绘制圆点
			for (int i = 0; i < 100; i++) {
				// Dots sit mLineToDot dp inside the inner tick ends; 100 steps of 3.6 degrees give
				// one dot per percent.
				canvas.drawPoint(0, 0, mPaintDot);

				// 旋转指定角度
				canvas.rotate(mDegree, mPointX - mFrontHeight - mLineHeight
						- dp2px(mLineToDot), 0);
			}

			// 撤销画布操作
			canvas.restore();
		}

		// 箭头
		{
			// 保存画布的状态
			canvas.save();

			// 旋转指定角度
			canvas.rotate(90 + mDegree * mPercent, mPointX, mPointY);

			// 创建箭头路径
			Path mPath = new Path();
			// 开始位置，起点
			mPath.moveTo(mLineHeight + mFrontLength, mPointY);
			// 上边的点
			mPath.lineTo(mFrontLength + mLineHeight + dp2px(mDotToArrow),
					mPointY - dp2px(mDotToArrow));
			// 下边的点
			mPath.lineTo(mFrontLength + mLineHeight + dp2px(mDotToArrow),
					mPointY + dp2px(mDotToArrow));
			// 闭合
			mPath.close();
			// 绘制箭头
			canvas.drawPath(mPath, mPaintArrow);

			// 撤销画布操作
			canvas.restore();
		}

	}

	/**
	 * 当此View 尺寸发生改变时
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// onDraw depends on every value set here. Until this runs mDegree is 0, and mFrontLength
		// keeps the width of whatever mFront held at this call.
		super.onSizeChanged(w, h, oldw, oldh);
		// 获取宽度
		mWidth = getMeasuredWidth();

		// 高度
		mHeight = getMeasuredHeight();

		// 中心点
		mPointX = mWidth / 2;
		mPointY = mHeight / 2;

		// 计算文本长度
		mFrontLength = getFrontLength(mPaintText, mFront);

		// 计算文本高度
		mFrontHeight = getFrontHeight(mPaintText);

		// 计算文本基线
		mFrontLeading = getFrontLeading(mPaintText);

		// 设置真实百分比的距离
		mDegree = 360f * 1 / 100;
	}

	/**
	 * 转换 DP
	 * 
	 * @param mPx
	 */
	private int dp2px(float mPx) {
		// Rounds to the nearest pixel for positive input: at density 1.5, dp2px(14) = (int)(21 +
		// 0.5) = 21.
		return (int) (mPx * mContext.getResources().getDisplayMetrics().density + 0.5F);
	}

	/**
	 * 计算文本的长度
	 * 
	 * @param mPaint
	 * @param mStr
	 */
	private float getFrontLength(Paint mPaint, String mStr) {
		return mPaint.measureText(mStr);
	}

	/**
	 * 计算文本的字符高度
	 * 
	 * @param mPaint
	 */
	private float getFrontHeight(Paint mPaint) {
		// 获取 Paint 相关尺寸和字符串的尺寸
		Paint.FontMetrics mFontMetrics = mPaint.getFontMetrics();

		// ascent is negative, so this is the full line height: ascent -15 and descent 4 give 19.
		// onDraw keeps this gap between the left edge and the tick ring.
		return mFontMetrics.descent - mFontMetrics.ascent;
	}

	/**
	 * 计算文本基线
	 * 
	 * @param mPaint
	 */
	private float getFrontLeading(Paint mPaint) {
		// 获取 Paint 相关尺寸和字符串的尺寸
		Paint.FontMetrics mFontMetrics = mPaint.getFontMetrics();

		// Offset from the text top to its baseline: leading 0 and ascent -15 give 15.
		return mFontMetrics.leading - mFontMetrics.ascent;
	}

	/**
	 * 刷新UI布局
	 */
	public void RefreshView() {
		// invalidate schedules onDraw; requestLayout asks for a new measure pass, which reaches
		// onSizeChanged only when the size actually changes.
		invalidate();
		requestLayout();
	}

	/**
	 * 设置百分比
	 * 
	 * @param mPercent
	 */
	public void setPercent(float mPercent) {
		// Nothing clamps the value. 150 draws 300 high ticks that wrap past a full turn, and a
		// negative value draws no high ticks and turns the label and arrow counterclockwise.
		this.mPercent = mPercent;
		RefreshView();
	}

	/**
	 * 设置文本信息
	 * 
	 * @param mFront
	 */
	public void setFront(String mFront) {
		// Only stores the string; onDraw draws it at the next redraw, centered with the width
		// measured in onSizeChanged.
		this.mFront = mFront;
	}

}
