/*
 * Collapses its first child by scrolling the whole layout, from scrollY 0 (header fully shown) to
 * maxY (header gone). One vertical gesture is shared between that scroll and the current page's
 * list. onMeasure sets maxY, and scrollTo clamps to it and reports to the listener.
 * dispatchTouchEvent decides on each move who gets the finger, and computeScroll runs a fling that
 * hands leftover speed to the list. mContainer must point at the visible page, because isInnerTop
 * and flingInner ask it for the list.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 头部可收起的纵向布局：第一个子View是头部，其后是标签栏和 ViewPager。
 * 向上滑动时先收起头部，头部收起后再滚动当前页的列表；
 * 向下滑动时先滚动列表，列表到顶后再展开头部。
 */
public class HeaderViewPagerLayout extends LinearLayout {

    /**
     * 头部滚动回调：currentY 当前收起的距离，maxY 头部高度
     */
    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    private View mHeadView;
    private int maxY;
    private HeaderViewPagerFragment mContainer;
    private OnScrollListener mOnScrollListener;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private float mDownX, mDownY, mLastY;
    /**
     * Reset on every ACTION_DOWN; mSelfDrag is true while this layout, not its children, consumes
     * the moves.
     */
    private boolean mDirectionDecided, mVertical, mSelfDrag, mDownOnHead;
    /**
     * Last Scroller position read in computeScroll, so each frame scrolls by the difference.
     */
    private int mLastScrollerY;

    public HeaderViewPagerLayout(Context context) {
        this(context, null);
    }

    public HeaderViewPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * 设置当前页（切换 ViewPager 页面时调用）
     */
    public void setCurrentScrollableContainer(HeaderViewPagerFragment container) {
        mContainer = container;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    /**
     * 头部完全展开且当前列表在顶部时才可以下拉刷新
     */
    public boolean canPtr() {
        return getScrollY() == 0 && isInnerTop();
    }

    private boolean isInnerTop() {
        View view = mContainer == null ? null : mContainer.getScrollableView();
        // With no page or no list, the inner content counts as at the top. canScrollVertically(-1)
        // false means the list can't scroll further up.
        return view == null || !view.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mHeadView = getChildAt(0);
        maxY = 0;
        if (mHeadView != null) {
            // The header is measured with unspecified height to get its natural height, and maxY
            // adds its vertical margins. Example: the parent gives exactly 1800 and the header is
            // 500 with no margins, so the layout measures 2300, and scrolling by 500 leaves 1800
            // for the tab bar and pager.
            measureChildWithMargins(mHeadView, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            LayoutParams lp = (LayoutParams) mHeadView.getLayoutParams();
            maxY = mHeadView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        // 高度多出一个头部，头部收起后标签栏和 ViewPager 正好占满
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A header that got shorter can leave the old scroll beyond the new maxY.
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps to 0..maxY so no caller can scroll past the header; the listener hears only real
        // changes.
        if (y > maxY) {
            y = maxY;
        } else if (y < 0) {
            y = 0;
        }
        int oldY = getScrollY();
        super.scrollTo(x, y);
        if (oldY != y && mOnScrollListener != null) {
            mOnScrollListener.onScroll(y, maxY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = mLastY = y;
                mDirectionDecided = false;
                mVertical = false;
                mSelfDrag = false;
                // 按在头部上时，向下拖动直接展开头部
                mDownOnHead = mHeadView != null && y + getScrollY() < mHeadView.getBottom();
                mScroller.forceFinished(true);
                // 子View不处理按下时也要收到后续事件，才能拖动头部
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDirectionDecided) {
                    float adx = Math.abs(x - mDownX);
                    float ady = Math.abs(y - mDownY);
                    // The axis is fixed once per gesture, after the finger passes the touch slop;
                    // horizontal gestures are left to the children, such as the ViewPager.
                    if (adx > mTouchSlop || ady > mTouchSlop) {
                        mDirectionDecided = true;
                        mVertical = ady > adx;
                    }
                }
                if (mVertical) {
                    int dy = Math.round(mLastY - y);   // >0 手指上移
                    if (dy == 0) {
                        if (mSelfDrag) {
                            return true;
                        }
                        break;
                    }
                    // mLastY moves only when dy is non-zero, so sub-pixel moves add up instead of
                    // being lost.
                    mLastY = y;
                    int scrollY = getScrollY();
                    // The header takes the move in two cases: pulling up while it isn't fully
                    // collapsed, or pulling down while it is partly collapsed and either the touch
                    // began on it or the list is at its top. Example: maxY 600, scrollY 0, finger
                    // up 30 px gives dy 30 and scrolls to 30. At scrollY 300 with a list not at
                    // its top, a downward move goes to the list.
                    boolean self = (dy > 0 && scrollY < maxY) || (dy < 0 && scrollY > 0 && (mDownOnHead || isInnerTop()));
                    if (self) {
                        if (!mSelfDrag) {
                            // 头部接管手势，取消列表的处理
                            mSelfDrag = true;
                            sendToChildren(ev, MotionEvent.ACTION_CANCEL);
                        }
                        scrollTo(0, scrollY + dy);
                        return true;
                    } else if (mSelfDrag) {
                        // 头部已到边界，剩下的手势交给列表
                        mSelfDrag = false;
                        // The children get a fresh DOWN at the current point, so the list starts
                        // its own drag from here.
                        sendToChildren(ev, MotionEvent.ACTION_DOWN);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                // Velocity is in px per second, capped at the maximum fling speed and negated so
                // positive means the content moves up.
                int velocityY = (int) -mVelocityTracker.getYVelocity();   // >0 内容向上
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                boolean wasSelf = mSelfDrag;
                mSelfDrag = false;
                // A fling starts only when a vertical gesture is released and either the header
                // was dragging or the fling goes downward while the header is partly collapsed.
                if (mVertical && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocityY) > mMinFlingVelocity
                        && (wasSelf || (velocityY < 0 && getScrollY() > 0))) {
                    // 惯性滑动：头部收起后余速交给列表；列表滑到顶后继续展开头部
                    mLastScrollerY = 0;
                    // The Scroller starts at 0 with no limits; computeScroll uses only its
                    // per-frame change, so header and list can share one fling.
                    mScroller.fling(0, 0, 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    postInvalidateOnAnimation();
                }
                if (wasSelf) {
                    // The children already got CANCEL when the header took over, so they don't see
                    // this UP.
                    return true;
                }
                break;
            default:
                // Other actions, such as extra pointers, are swallowed while the header is
                // dragging.
                if (mSelfDrag) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void sendToChildren(MotionEvent ev, int action) {
        // A copy is sent so the caller's event keeps its action; the copy is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(ev);
        event.setAction(action);
        super.dispatchTouchEvent(event);
        event.recycle();
    }

    @Override
    public void computeScroll() {
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int currY = mScroller.getCurrY();
        int delta = currY - mLastScrollerY;
        mLastScrollerY = currY;
        int scrollY = getScrollY();
        if (delta > 0) {
            if (scrollY >= maxY) {
                // Once the header is collapsed, the scroller's current speed passes to the list
                // and this fling ends.
                flingInner((int) mScroller.getCurrVelocity());
                mScroller.forceFinished(true);
                return;
            }
            scrollTo(0, scrollY + delta);
        } else if (delta < 0 && isInnerTop()) {
            if (scrollY <= 0) {
                mScroller.forceFinished(true);
                return;
            }
            scrollTo(0, scrollY + delta);
        }
        postInvalidateOnAnimation();
    }

    private void flingInner(int velocity) {
        View view = mContainer == null ? null : mContainer.getScrollableView();
        // Only an AbsListView on API 21 or later, where AbsListView.fling exists, receives the
        // speed; any other list gets none.
        if (view instanceof AbsListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AbsListView) view).fling(velocity);
        }
    }
}
