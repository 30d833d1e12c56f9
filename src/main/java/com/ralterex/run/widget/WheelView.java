/*
 * Draws a vertical picker from a WheelAdapter, with the current item between two lines in the
 * middle and its neighbours fading above and below. The position is held as currentItem plus a
 * pixel scrollingOffset. Drags, flings and taps all pass through doScroll, which moves currentItem
 * one row each time the offset passes half a row. Flings and snap animations run on a Scroller
 * that scrollRunnable steps each frame, and they end with justify() and then finishScrolling().
 * startScrolling and finishScrolling bracket each user scroll with one started and one finished
 * callback.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ralterex.run.adapter.WheelAdapter;
import com.ralterex.run.listener.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：中间一行为当前选中项，上下拖动或快速滑动选择，松手后自动对齐到最近的一项。
 * 用户滚动开始和结束时回调 OnWheelScrollListener。
 */
public class WheelView extends View {

	/** 可见行数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 对齐动画时长 */
	private static final int JUSTIFY_DURATION = 300;

	private static final int COLOR_VALUE = 0xFFFF6633;
	private static final int COLOR_ITEMS = 0xFF828282;
	private static final int COLOR_LINE = 0xFFDDDDDD;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;

	/**
	 * Row height in pixels, 2.4 times an 18sp text size, e.g. 86 px when 18sp is 36 px; all
	 * scrolling arithmetic moves in steps of this height.
	 */
	private int itemHeight;
	/** 当前项相对中间位置的偏移（像素），向下为正 */
	private int scrollingOffset = 0;
	/**
	 * Stays true from the first drag, fling or tap-scroll until finishScrolling, so listeners hear
	 * one start and one finish per scroll.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * Marks the running Scroller animation as the final snap, so that scrollRunnable finishes when
	 * it ends instead of snapping again.
	 */
	private boolean isJustifying = false;
	/**
	 * The Scroller position seen in the previous frame. It is reset to 0 before each fling or
	 * startScroll, because both of those start from 0.
	 */
	private int lastScrollY;

	private TextPaint itemsPaint;
	private TextPaint valuePaint;
	private TextPaint labelPaint;
	private Paint linePaint;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Only the change since the last frame is applied, so the small steps doScroll
			// receives add up to the Scroller's total distance.
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			// Steps again on the next animation frame while the Scroller runs. When it stops, a
			// finished snap ends the scroll and a finished fling is followed by a snap to the
			// nearest row.
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (isJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		itemHeight = (int) (textSize * 2.4f);

		itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setTextSize(textSize);
		itemsPaint.setColor(COLOR_ITEMS);
		itemsPaint.setTextAlign(Paint.Align.CENTER);

		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setTextSize(textSize * 1.1f);
		valuePaint.setColor(COLOR_VALUE);
		valuePaint.setFakeBoldText(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(textSize * 0.8f);
		labelPaint.setColor(COLOR_VALUE);
		labelPaint.setTextAlign(Paint.Align.LEFT);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(COLOR_LINE);
		linePaint.setStrokeWidth(Math.max(1, textSize / 18));

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 设置数据；当前项超出新数据范围时取最后一项
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// With no items currentItem goes to 0, and an index past the end moves to the last item,
		// e.g. 7 on a 5-item adapter becomes 4.
		int count = getItemsCount();
		if (count == 0) {
			currentItem = 0;
		} else if (currentItem >= count) {
			currentItem = count - 1;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * 当前项后面显示的单位，如“年”
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
		invalidate();
	}

	/**
	 * 是否首尾相接循环滚动
	 */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public boolean isCyclic() {
		return isCyclic;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 选中某一项。循环模式下越界的下标按条数取模，非循环模式下越界则忽略
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (isCyclic) {
				// The double modulo keeps negatives in range: -1 with 12 items gives -1 % 12 = -1,
				// then -1 + 12 = 11.
				index = ((index % count) + count) % count;
			} else {
				return;
			}
		}
		// Stops any running fling or snap so it cannot move the wheel away from the chosen item;
		// the jump is not animated and fires no scroll callbacks.
		scroller.forceFinished(true);
		removeCallbacks(scrollRunnable);
		currentItem = index;
		scrollingOffset = 0;
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * Wraps the same way as setCurrentItem. The count must be above zero, and onDraw and doScroll
	 * check that before they call it.
	 */
	private int wrapIndex(int index) {
		int count = getItemsCount();
		return ((index % count) + count) % count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Without an exact width, the width allows two widths of "0" for each character of the
			// longest item, with at least 2 characters (4 with no adapter), plus twice the label
			// width. For example, 3 characters of 20 px give 120 px before padding.
			int maxLength = adapter == null ? 4 : Math.max(adapter.getMaximumLength(), 2);
			width = (int) (valuePaint.measureText("0") * maxLength * 2 + (label == null ? 0 : labelPaint.measureText(label) * 2))
					+ getPaddingLeft() + getPaddingRight();
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// Five rows tall plus padding unless the parent fixes the height.
			height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;

		// 选中区域的上下两条线
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (count == 0) {
			return;
		}

		// half is 3, so seven rows are drawn: the five visible ones plus one beyond each edge, so
		// a row sliding in during a scroll is already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = wrapIndex(index);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			// The highlight paint goes only to the middle row, and only while that row is less
			// than half a row off centre.
			TextPaint paint = (i == 0 && Math.abs(scrollingOffset) < itemHeight / 2) ? valuePaint : itemsPaint;
			// 越远越淡
			float distance = Math.abs(y - centerY) / (itemHeight * (half + 0.5f));
			// Alpha falls with distance measured over 3.5 rows and never goes below 15%: a row two
			// rows away at rest gets 255 × (1 − 2/3.5) ≈ 109.
			paint.setAlpha((int) (255 * Math.max(0.15f, 1 - distance)));
			// Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
			// vertically on y.
			float baseline = y - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centerX, baseline, paint);
		}
		// The same paints are used on every frame, so their alpha goes back to opaque after the
		// per-row fading.
		valuePaint.setAlpha(255);
		itemsPaint.setAlpha(255);

		if (label != null && label.length() > 0) {
			String value = adapter.getItem(currentItem);
			float valueWidth = value == null ? 0 : valuePaint.measureText(value);
			float baseline = centerY - (labelPaint.descent() + labelPaint.ascent()) / 2;
			// The label starts just right of the centred value, a third of its text size past the
			// value's right edge.
			canvas.drawText(label, centerX + valueWidth / 2 + labelPaint.getTextSize() / 3, baseline, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// 滚动时不让外层（如 ScrollView）拦截
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A plain drag ends here: on release the detector reports no fling or tap, so the wheel
		// snaps itself if a scroll took place and no Scroller animation is running.
		if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			if (isScrollingPerformed && scroller.isFinished()) {
				justify();
			}
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A press during a fling or snap stops it where it is. The scroll session stays open
			// until a later snap ends it.
			if (isScrollingPerformed) {
				// 按下即停止正在进行的滚动
				scroller.forceFinished(true);
				removeCallbacks(scrollRunnable);
				isJustifying = false;
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the previous position minus the current one, so it is negated: moving
			// the finger down 10 px adds 10 to the offset and moves the rows down.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			int minY, maxY;
			if (isCyclic) {
				// In cyclic mode the fling is effectively unbounded, with half of
				// Integer.MAX_VALUE in each direction.
				minY = -Integer.MAX_VALUE / 2;
				maxY = Integer.MAX_VALUE / 2;
			} else {
				// Otherwise the limits are the distances that bring the last item (negative) or
				// the first item (positive) to the centre. With 10 items, item 3 current, offset 0
				// and 86 px rows, minY is −516 and maxY is 258.
				minY = -(getItemsCount() - 1 - currentItem) * itemHeight - scrollingOffset;
				maxY = currentItem * itemHeight - scrollingOffset;
			}
			lastScrollY = 0;
			isJustifying = false;
			scroller.fling(0, 0, 0, (int) (velocityY / 2), 0, 0, minY, maxY);
			removeCallbacks(scrollRunnable);
			postOnAnimation(scrollRunnable);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 点击上下的项，滚动到该项
			int steps = Math.round((e.getY() - getHeight() / 2f - scrollingOffset) / itemHeight);
			if (steps == 0) {
				if (isScrollingPerformed) {
					justify();
				}
				return true;
			}
			if (!isCyclic) {
				// Without cycling, a tap on an empty slot beyond either end only snaps the wheel.
				int target = currentItem + steps;
				if (target < 0 || target >= getItemsCount()) {
					if (isScrollingPerformed) {
						justify();
					}
					return true;
				}
			}
			startScrolling();
			lastScrollY = 0;
			isJustifying = true;
			// Scrolling by −steps rows minus the current offset leaves the tapped item centred
			// with offset 0; isJustifying makes this the final animation.
			scroller.startScroll(0, 0, 0, -steps * itemHeight - scrollingOffset, JUSTIFY_DURATION);
			removeCallbacks(scrollRunnable);
			postOnAnimation(scrollRunnable);
			return true;
		}
	};

	/**
	 * 滚动 delta 像素；偏移超过半行就换到相邻的一项
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		// With 86 px rows half is 43. An offset of 40 plus a delta of 10 gives 50, so the previous
		// item becomes current and the offset becomes −36.
		int half = itemHeight / 2;
		while (scrollingOffset > half) {
			// Without cycling, the offset of the first item is held at half a row downward; the
			// loop below holds the last item at half a row upward in the same way.
			if (!isCyclic && currentItem == 0) {
				scrollingOffset = half;
				break;
			}
			currentItem = isCyclic ? wrapIndex(currentItem - 1) : currentItem - 1;
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -half) {
			if (!isCyclic && currentItem == count - 1) {
				scrollingOffset = -half;
				break;
			}
			currentItem = isCyclic ? wrapIndex(currentItem + 1) : currentItem + 1;
			scrollingOffset += itemHeight;
		}
		invalidate();
	}

	/**
	 * 对齐到当前项
	 */
	private void justify() {
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		isJustifying = true;
		scroller.forceFinished(true);
		// Scrolls by the opposite of the offset, e.g. −30 for an offset of 30, which brings the
		// current item back to the centre over 300 ms.
		scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
		removeCallbacks(scrollRunnable);
		postOnAnimation(scrollRunnable);
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			// The loop runs over a copy, so a listener may add listeners during the callback.
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		scrollingOffset = 0;
		invalidate();
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops any queued animation frame so scrolling does not continue after the view leaves
		// the window.
		removeCallbacks(scrollRunnable);
		super.onDetachedFromWindow();
	}
}
