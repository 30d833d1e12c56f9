/*
 * Draws a column of strings around mCurrentSelected, placing each row at the centre plus mMoveLen
 * plus its index distance times itemSpace(). Touch moves change mMoveLen; once it passes half a
 * row, mCurrentSelected shifts and mMoveLen is pulled back by one row. On release, settle()
 * animates mMoveLen to 0 and only then reports the item. Text size and alpha fall off along a
 * parabola of distance from the centre.
 */
package com.ralterex.run.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器：竖直滚动的一列文字，中间一行为选中项。
 * setData 后选中中间一项（size()/2）；滚动停止时通过 onSelectListener 回调选中的文字。
 */
public class PickerView extends View {
    /** 选中项与相邻项的间距是最小字号的倍数 */
    private static final float MARGIN_ALPHA = 2.8f;
    /** 每边最多画几项 */
    private static final int SHOW_SIDE = 3;

    private List<String> mDataList = new ArrayList<String>();
    private int mCurrentSelected;
    private Paint mPaint;
    private float mMaxTextSize;
    private float mMinTextSize;
    private static final float MAX_ALPHA = 255;
    private static final float MIN_ALPHA = 100;
    /**
     * The alpha byte is 0 here, but drawText sets alpha on every draw, which makes the text
     * visible.
     */
    private static final int TEXT_COLOR = 0x333333;
    private float mLastDownY;
    /** 滑动的距离 */
    private float mMoveLen = 0;
    private ValueAnimator mAnimator;
    private onSelectListener mSelectListener;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(TEXT_COLOR);
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    public void setData(List<String> datas) {
        mDataList = datas == null ? new ArrayList<String>() : datas;
        // Example: 5 items select index 2; with an empty list, onDraw draws nothing and touches
        // get View's default handling.
        mCurrentSelected = mDataList.size() / 2;
        mMoveLen = 0;
        invalidate();
    }

    private float itemSpace() {
        // Row pitch is 2.8 times the 14 sp minimum text size, for example 39.2 px at a scaled
        // density of 1.
        return MARGIN_ALPHA * mMinTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five row pitches (SHOW_SIDE*2-1) plus vertical padding; resolveSize lets an
        // exact or at-most parent size cap it.
        int wanted = (int) (itemSpace() * (SHOW_SIDE * 2 - 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataList.isEmpty()) {
            return;
        }
        // Rows above get negative offsets and rows below get positive ones, up to SHOW_SIDE on
        // each side, skipping indices outside the list.
        drawText(canvas, mCurrentSelected, mMoveLen);
        for (int i = 1; i <= SHOW_SIDE; i++) {
            if (mCurrentSelected - i >= 0) {
                drawText(canvas, mCurrentSelected - i, mMoveLen - i * itemSpace());
            }
            if (mCurrentSelected + i < mDataList.size()) {
                drawText(canvas, mCurrentSelected + i, mMoveLen + i * itemSpace());
            }
        }
    }

    /** 按离中心的距离缩小字号、降低透明度 */
    private void drawText(Canvas canvas, int index, float offset) {
        float viewHeight = getHeight();
        // scale is 1 at the centre and reaches 0 a quarter of the view height away. Example:
        // height 200 sets the zero point at 50; offset 25 gives 0.75, so size = 6sp*0.75 + 14sp =
        // 18.5sp and alpha = 155*0.75 + 100 = 216.
        float scale = parabola(viewHeight / 4.0f, offset);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((MAX_ALPHA - MIN_ALPHA) * scale + MIN_ALPHA));
        float x = getWidth() / 2.0f;
        float y = viewHeight / 2.0f + offset;
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // Centres the glyphs vertically on y by moving the baseline by half of top plus bottom,
        // where top is negative.
        float baseline = y - (fmi.bottom / 2.0f + fmi.top / 2.0f);
        canvas.drawText(mDataList.get(index), x, baseline, mPaint);
    }

    private float parabola(float zero, float x) {
        float f = (float) (1 - Math.pow(x / zero, 2));
        // Clamped at 0 so rows past the zero point get the minimum size and alpha instead of a
        // negative scale.
        return f < 0 ? 0 : f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                mLastDownY = event.getY();
                // Stops parents such as a ScrollView from taking the vertical drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds only the step since the previous event; pulling down makes mMoveLen
                // positive, which draws the rows lower.
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                // Loops rather than single steps let a fast move cross several rows: with pitch
                // 40, mMoveLen 65 selects two rows up and ends at -15.
                float space = itemSpace();
                // 向下拉过半行：选中上一项
                while (mMoveLen > space / 2 && mCurrentSelected > 0) {
                    mCurrentSelected--;
                    mMoveLen -= space;
                }
                // 向上推过半行：选中下一项
                while (mMoveLen < -space / 2 && mCurrentSelected < mDataList.size() - 1) {
                    mCurrentSelected++;
                    mMoveLen += space;
                }
                // 到了两端只能稍微拉动
                if (mMoveLen > space / 2) {
                    mMoveLen = space / 2;
                } else if (mMoveLen < -space / 2) {
                    mMoveLen = -space / 2;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL settles too, so an interrupted drag also snaps back to a row and
                // reports it.
                settle();
                break;
        }
        return true;
    }

    /** 回到选中项的位置，然后回调选中 */
    private void settle() {
        // Anything under half a pixel off is snapped at once with no animation, and the listener
        // fires right away.
        if (Math.abs(mMoveLen) < 0.5f) {
            mMoveLen = 0;
            invalidate();
            performSelect();
            return;
        }
        // Animates the leftover offset, at most half a row either way after the clamping in
        // onTouchEvent, back to 0 in 150 ms.
        mAnimator = ValueAnimator.ofFloat(mMoveLen, 0);
        mAnimator.setDuration(150);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMoveLen = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancel from a new touch still leads to onAnimationEnd, so this flag keeps the
            // listener from firing for an unfinished settle.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    performSelect();
                }
            }
        });
        mAnimator.start();
    }

    private void performSelect() {
        if (mSelectListener != null && mCurrentSelected < mDataList.size()) {
            mSelectListener.onSelect(mDataList.get(mCurrentSelected));
        }
    }
}
