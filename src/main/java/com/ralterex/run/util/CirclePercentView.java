/*
 * Draws a percentage gauge: an open ring with a ruler of 51 ticks, a highlighted arc and tick run
 * for the done part, a triangular pointer, and a text label that turns with the value. init reads
 * the percent and two colors from XML attributes. onSizeChanged sets the centre, text metrics, the
 * 6-degree tick step and the ruler offset, so onDraw depends on it having run. mPercent is read as
 * 0 to 100 at 3 degrees per percent, giving a 300-degree span. setPercent and setRule store a
 * value and call refreshTheLayout.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralterex.run.R;

public class CirclePercentView extends View {

    private int pointX;
    private int pointY;
    private int allLineColor;// 未完成部分的颜色
    private int percentLineColorHight;// 完成部分的颜色

    private int allLineWidth = 0;
    private int lineHeight = 0;

    private int width;
    private int height;
    
    private float mPercent;
    /**
     * Each tick is lineHeight long and allLineWidth thick; there is one tick every 2 percent.
     */
    private Paint scaleuncheckedPaint = null;//画刻度尺的，未完成部分的刻度
    private Paint scalecheckedPaint = null;//画刻度尺的，完成部分的刻度
    private Paint circlePaint = null;
    private Paint circleCheckedPaint = null;
    private Paint arrow_Paint = null;
    private Paint text_Paint = null;

    private float degrees;
    private float scale_length;
    private float front_length;
    private float front_height;
    private float front_leading;

    /**
     * Text drawn at the end of the progress; its width is measured only in onSizeChanged.
     */
    private String rule = "0.0%";
    private int circle_length = 10;

    //第一种方式的构造函数
    public CirclePercentView(Context context) {
        super(context);
        // The context is stored before init because dp2px needs it; the later field initializer to
        // null runs before this constructor body, so it does not overwrite the assignment.
        mContext = context;
        init(null,0);
    }

    //第二种方式的构造函数
    public CirclePercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    //第三种方式的构造函数
    public CirclePercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        //anttrs是传到控件的属性的集合 defStyle是对自定义控件的样式集
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CirclePercentView, defStyle, 0);//将传到控件的属性的集合与控件的样式集混合
        mPercent = a.getFloat(R.styleable.CirclePercentView_cpvPercent, 0);//读取进度，默认为0
        allLineColor = a.getColor(R.styleable.CirclePercentView_cpvAllLineColor, Color.WHITE);
        percentLineColorHight = a.getColor(R.styleable.CirclePercentView_cpvPercentLineColorHigh, Color.YELLOW);
        // Attributes are copied into fields before recycle, because the TypedArray must not be
        // read afterwards.
        a.recycle();
        lineHeight = dp2px(10);
        allLineWidth = dp2px(2);
        //画刻度尺的，未完成部分的刻度
        scaleuncheckedPaint = new Paint();
        scaleuncheckedPaint.setAntiAlias(true);//抗锯齿
        scaleuncheckedPaint.setColor(allLineColor);//加入颜色
        scaleuncheckedPaint.setStrokeWidth(allLineWidth);//加入线的粗细
        //画刻度尺的，完成部分的刻度
        scalecheckedPaint = new Paint();
        scalecheckedPaint.setAntiAlias(true);//抗锯齿
        scalecheckedPaint.setColor(percentLineColorHight);//加入颜色
        scalecheckedPaint.setStrokeWidth(allLineWidth);//加入线的粗细
        //画大圆
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);//抗锯齿
        circlePaint.setStrokeWidth(allLineWidth);//加入线的粗细
        circlePaint.setColor(allLineColor);//加入颜色
        circlePaint.setStyle(Paint.Style.STROKE);
        //圆弧
        circleCheckedPaint = new Paint();
        circleCheckedPaint.setAntiAlias(true);//抗锯齿
        circleCheckedPaint.setStrokeWidth(allLineWidth);
        circleCheckedPaint.setColor(percentLineColorHight);
        circleCheckedPaint.setStyle(Paint.Style.STROKE);
        //画箭头
        arrow_Paint = new Paint();
        arrow_Paint.setColor(percentLineColorHight);
        //写文字的画笔
        text_Paint = new Paint();
        text_Paint.setTextSize(dp2px(15));
        text_Paint.setColor(percentLineColorHight);
    }


    public void refreshTheLayout() {
        // View.invalidate()将View标记为需要绘制，从而View.draw(android.graphics.Canvas)可被系统调用。
        invalidate();
        // View.requestLayout()请求再次执行布局。
        requestLayout();
    }

    /**
     * 在View.onDraw(android.graphics.Canvas)内进行绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画字
        canvas.save();
        canvas.translate(0, pointY);
        // The text sits at the top of the view and turns about the centre by 3p-150 degrees; from
        // 12 o'clock that lands at the same angle as the progress end, e.g. p=50 turns it 0
        // degrees.
        canvas.rotate((degrees*mPercent)/2-150, pointX, 0);
        // The text is centred on pointX using the measured width, and front_leading puts its top
        // at the view's top edge.
        canvas.drawText(rule, pointX-front_length/2, -pointY+front_leading, text_Paint);
        canvas.restore();

        //画好刻度线
        canvas.save();
        // The origin moves to the left edge plus scale_length at mid-height; turning about (pointX
        // - scale_length, 0) means turning about the view centre, so each tick points toward the
        // centre.
        canvas.translate(0+scale_length, pointY);
        // The -60 start moves the first tick from 9 o'clock to about 7 o'clock; the 51 ticks at 6
        // degrees then cover 300 degrees and end near 5 o'clock, leaving the bottom open.
        canvas.rotate(-60, pointX-scale_length, 0);
        for (int i=0;i<51;i++) {
            //drawLine(startX, startY, stopX, stopY,Paint)以(startX, startY)为起点，以(stopX, stopY)为终点画线
            canvas.drawLine(0, 0, lineHeight, 0, scaleuncheckedPaint);
            //rotate(degrees)以当前坐标原点为中心旋转，角度是degrees，值的正负决定方向，正的话就是顺时针旋转，负的就是逆时针旋转
            canvas.rotate(degrees,pointX-scale_length, 0);
        }
        canvas.restore();

        //画进度刻度
        canvas.save();
        canvas.translate(0+scale_length, pointY);
        canvas.rotate(-60, pointX-scale_length, 0);
        // One highlighted tick per 2 percent plus the starting tick: p=50 lights ticks 0 to 25 (26
        // ticks), and p=100 lights all 51.
        for (int i=0; i< mPercent/2+1;i++) {
            //drawLine(startX, startY, stopX, stopY,Paint)以(startX, startY)为起点，以(stopX, stopY)为终点画线
            canvas.drawLine(0, 0, lineHeight, 0, scalecheckedPaint);
            //rotate(degrees)以当前坐标原点为中心旋转，角度是degrees，值的正负决定方向，正的话就是顺时针旋转，负的就是逆时针旋转
            canvas.rotate(degrees,pointX-scale_length, 0);
        }
        canvas.restore();

        //画背景圆圈
        canvas.save();
        // The oval is a square based on the width on both axes (pointX*2), inset by tick length,
        // ruler offset and circle_length.
        RectF oval = new RectF(0 + lineHeight + scale_length + circle_length, 0 + lineHeight + scale_length + circle_length, pointX * 2 - lineHeight - scale_length - circle_length, pointX * 2 - lineHeight - scale_length - circle_length);

        // The background arc starts 5 degrees before the first tick and sweeps 310 degrees, ending
        // 5 degrees past the last.
        canvas.drawArc(oval, -245, 310, false, circlePaint);
        canvas.restore();

        //画完成进度圆
        canvas.save();
        RectF oval_checked = new RectF(0 + lineHeight + scale_length + circle_length, 0 + lineHeight + scale_length + circle_length, pointX * 2 - lineHeight - scale_length - circle_length, pointX * 2 - lineHeight - scale_length - circle_length);
        if(mPercent != 100){
            // A sweep of 3p+5 ends exactly at the tick for p, because the arc starts 5 degrees
            // early; e.g. p=50 gives 155 degrees.
            canvas.drawArc(oval_checked, -245, (degrees/2)*mPercent + 5, false, circleCheckedPaint);
        }else {
            // At p=100 the extra 10 degrees gives 310, so the done arc covers the whole background
            // arc.
            canvas.drawArc(oval_checked, -245, (degrees/2)*mPercent + 10, false, circleCheckedPaint);
        }
        canvas.restore();
        //画箭头指向
        canvas.save();
        // The pointer turns about the centre by 3p-60, matching the tick rotation: p=0 points at
        // the first tick and p=100 at the last.
        canvas.rotate((degrees/2)*mPercent-60, pointX, pointY);
        Path path = new Path();
        // The triangle's tip lies on the horizontal centre line just inside the ring, and its base
        // lies lineHeight further in, so it points outward at the ring.
        path.moveTo(0 + lineHeight + scale_length + circle_length*2, pointY);
        path.lineTo(circle_length +scale_length + lineHeight*2, pointY - lineHeight/2);
        path.lineTo(circle_length +scale_length + lineHeight*2, pointY + lineHeight/2);
        path.close();// 使这些点构成封闭的多边形
        canvas.drawPath(path, arrow_Paint);
        canvas.restore();
    }
    /**
     * 得到目前的进度
     */
    public float getPercent() {
        return mPercent;
    }
    /**
     * 设置进度
     * @param Percent 表示比率的进度条
     */

    public void setPercent(float Percent) {
        mPercent = Percent;
        refreshTheLayout();  //一定要调用此函数，否则效果不会出来
    }
    /**
     * 设置rule的内容
     */

    public void setRule(String Rule) {
        rule = Rule;         //此时文字内容会改变
        refreshTheLayout();    //一定要调用此函数，否则效果不会出来
    }
    
    //-----------------------------------------------计算字体长度-----------------------------------------------
    /**用来获取当前传入的字符串的长度
     */
    private float getFontlength(Paint paint, String str) {
        return paint.measureText(str);//返回str的长度
    }
    //-----------------------------------------------得到字符串的高度-----------------------------
    private float getFontHeight (Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full glyph height; it also serves as the
        // ruler offset scale_length.
        return fm.descent-fm.ascent;
    }
    //-----------------------------------------------将开始位移到适当的地方-----------------------------
    private float getFontLeading (Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // leading - ascent is the baseline drop from the top, used so text drawn at the top edge
        // is not clipped.
        return fm.leading-fm.ascent;
    }
    //-----------------------------------------------dp转换为px-------------------------------------------------

    private Context mContext = null;

    private int dp2px(float dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. density 2.0 turns 10dp
        // into 20.5, giving 20.
        return (int) (dp * scale + 0.5f);
    }

    //-----------------------------------------------onSizeChanged(int w, int h, int oldw, int oldh)-------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measured size is used, so the centre is the middle of the laid-out view; the gauge reads
        // only pointX for its diameter.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        pointX = width / 2;
        pointY = height / 2;


        front_length = getFontlength(text_Paint, rule);//得到了字符串的长度
        front_height = getFontHeight(text_Paint);
        front_leading = getFontLeading(text_Paint);
        // A 6-degree step times 50 gaps gives the 300-degree span, and half of it (3) is the
        // per-percent angle used in onDraw.
        degrees = 6;//刻度尺刻度的角度
        scale_length = front_height;//刻度尺长度
    }
}
