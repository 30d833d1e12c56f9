/*
 * Vertical ScrollView that shares drags with an enclosing scrolling parent. While its content can
 * still scroll in the drag's direction, it stops the parent from intercepting touches. Once it
 * reaches the top or bottom edge, it lets the parent take over. dispatchTouchEvent records the
 * press position and asks isTop or isBottom, which also serve ObservableView.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 处理ScrollView和外部父容器的滑动冲突
 */
public class VerticalScrollView extends ScrollView implements ObservableView {

    /**
     * Y of the last ACTION_DOWN in view coordinates; each ACTION_MOVE compares against it to tell
     * drag direction.
     */
    private float downY;

    public VerticalScrollView(Context context) {
        this(context, null);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public VerticalScrollView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claim the gesture at press time so the parent cannot take the first moves before
                // any direction is known.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                boolean result;
                // A positive delta means the finger moved down, pulling content toward its top, so
                // the top edge decides: downY 100 and y 130 give 30, so isTop is asked. A zero or
                // negative delta checks the bottom instead.
                if (ev.getY() - downY > 0) {
                    result = isTop();
                } else {
                    result = isBottom();
                }
                // 滑到顶部或底部时交还给父容器处理
                boolean disallow = true;
                if (result) {
                    disallow = false;
                }
                getParent().requestDisallowInterceptTouchEvent(disallow);
                break;

            default:
                break;
        }
        // Always forwards to ScrollView so its own scrolling still runs; only the parent's
        // interception is changed above.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean isTop() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!canScrollVertically(-1)) {
                result = true;
            }
        } else {
            // Pre-ICS path: the view counts as at the top when the scroll offset is zero or less.
            if (getScrollY() <= 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isBottom() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!canScrollVertically(1)) {
                result = true;
            }
        } else {
            // At the bottom when the visible bottom reaches the content range, e.g. scrollY 1200 +
            // height 800 >= range 2000.
            if (getScrollY() + getHeight() >= computeVerticalScrollRange()) {
                result = true;
            }
        }
        return result;
    }

}
