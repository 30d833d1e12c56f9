package com.ralterex.run.prttoref;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新容器：布局里只放一个内容子View，刷新头部由本控件自己生成。
 * 向下拖动且 PtrHandler.checkCanDoRefresh 允许时，内容随手指下移；
 * 超过头部高度松手开始刷新（PtrHandler.onRefreshBegin），refreshComplete() 后收回头部。
 */
public class PtrFrameLayout extends ViewGroup {
    private static final byte STATUS_INIT = 1;      // 未下拉
    private static final byte STATUS_PREPARE = 2;   // 下拉中
    private static final byte STATUS_LOADING = 3;   // 刷新中
    private static final byte STATUS_COMPLETE = 4;  // 刷新完成，正在收回
    private static final float RESISTANCE = 1.7f;   // 下拉阻尼
    private static final int LOADING_MIN_TIME = 500; // 刷新头部至少显示的时间
    private static final int DURATION = 300;

    private View mContent;
    private LinearLayout mHeader;
    private TextView mHeaderText;
    private ProgressBar mHeaderProgress;
    private PtrHandler mPtrHandler;

    private byte mStatus = STATUS_INIT;
    private float mOffset;          // 内容下移的距离
    private int mHeaderHeight;
    private boolean mPulling;
    private float mDownX, mDownY, mLastY;
    private int mTouchSlop;
    private long mLoadingStartTime;
    private ValueAnimator mAnimator;

    private final Runnable mCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            mStatus = STATUS_COMPLETE;
            updateHeader();
            animateTo(0, new Runnable() {
                @Override
                public void run() {
                    mStatus = STATUS_INIT;
                    updateHeader();
                }
            });
        }
    };

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        initHeader(context);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void initHeader(Context context) {
        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, dp(14), 0, dp(14));
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        mHeader.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        mHeaderText = new TextView(context);
        mHeaderText.setTextColor(0xff666666);
        mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        mHeader.addView(mHeaderText, lp);
        updateHeader();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            mContent = getChildAt(0);
        }
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    /**
     * 刷新结束，收回头部（头部至少显示 LOADING_MIN_TIME 毫秒）
     */
    public void refreshComplete() {
        if (mStatus != STATUS_LOADING) {
            return;
        }
        long delay = LOADING_MIN_TIME - (SystemClock.uptimeMillis() - mLoadingStartTime);
        if (delay > 0) {
            postDelayed(mCompleteRunnable, delay);
        } else {
            mCompleteRunnable.run();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        if (mContent != null) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            width = mContent.getMeasuredWidth();
            height = mContent.getMeasuredHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
        measureChild(mHeader, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeader.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + (int) mOffset;
        mHeader.layout(left, top - mHeaderHeight, left + mHeader.getMeasuredWidth(), top);
        if (mContent != null) {
            mContent.layout(left, top, left + mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mContent == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                mPulling = false;
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                if (!mPulling) {
                    float dy = y - mDownY;
                    float dx = ev.getX() - mDownX;
                    if (mStatus == STATUS_INIT && dy > mTouchSlop && dy > Math.abs(dx)
                            && mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeader)) {
                        // 开始下拉：取消子View正在处理的手势
                        mPulling = true;
                        mStatus = STATUS_PREPARE;
                        mLastY = y;
                        if (mAnimator != null) {
                            mAnimator.cancel();
                        }
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                    return super.dispatchTouchEvent(ev);
                }
                float offset = Math.max(0, mOffset + (y - mLastY) / RESISTANCE);
                mLastY = y;
                moveTo(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    onRelease();
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            default:
                if (mPulling) {
                    return true;
                }
                return super.dispatchTouchEvent(ev);
        }
    }

    private void onRelease() {
        if (mHeaderHeight > 0 && mOffset >= mHeaderHeight) {
            mStatus = STATUS_LOADING;
            mLoadingStartTime = SystemClock.uptimeMillis();
            updateHeader();
            animateTo(mHeaderHeight, null);
            if (mPtrHandler != null) {
                mPtrHandler.onRefreshBegin(this);
            }
        } else {
            mStatus = STATUS_INIT;
            animateTo(0, null);
        }
    }

    private void moveTo(float offset) {
        int change = (int) offset - (int) mOffset;
        mOffset = offset;
        if (change != 0) {
            mHeader.offsetTopAndBottom(change);
            mContent.offsetTopAndBottom(change);
            invalidate();
        }
        if (mStatus == STATUS_PREPARE) {
            updateHeader();
        }
    }

    private void animateTo(int target, final Runnable end) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if ((int) mOffset == target) {
            moveTo(target);
            if (end != null) {
                end.run();
            }
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled && end != null) {
                    end.run();
                }
            }
        });
        mAnimator.start();
    }

    private void updateHeader() {
        switch (mStatus) {
            case STATUS_LOADING:
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderText.setText("正在刷新...");
                break;
            case STATUS_COMPLETE:
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText("刷新完成");
                break;
            default:
                mHeaderProgress.setVisibility(View.GONE);
                if (mHeaderHeight > 0 && mOffset >= mHeaderHeight) {
                    mHeaderText.setText("释放立即刷新");
                } else {
                    mHeaderText.setText("下拉刷新");
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mCompleteRunnable);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }
}
