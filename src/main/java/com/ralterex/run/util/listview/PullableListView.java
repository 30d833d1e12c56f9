/*
 * A ListView that tells a PullToRefreshLayout parent when it is at the top and triggers load-more
 * when its last position, the footer row included, becomes visible. load() runs on a footer click,
 * on reaching the end while scrolling, or when scrolling stops at the end. It is refused while
 * loading, when hidden, without a listener, or while the parent is refreshing. The view registers
 * itself as its own scroll listener and forwards events to any listener set through
 * setOnScrollListener.
 */
package com.ralterex.run.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralterex.run.interf.Pullable;

/**
 * 可下拉刷新（放在 PullToRefreshLayout 中）并在滑到底部时自动加载更多的 ListView。
 * setLoadmoreVisible(true) 显示底部“加载更多”，滑到底部或点击它即回调 OnLoadListener.onLoad，
 * 加载完成后调用 finishLoading()。
 */
public class PullableListView extends ListView implements Pullable, AbsListView.OnScrollListener {

	private OnLoadListener onLoadListener;
	private LinearLayout loadMoreView;
	private ProgressBar loadProgress;
	private TextView loadText;
	/**
	 * Cleared by setLoadmoreVisible(false), which also makes load() return early.
	 */
	private boolean loadmoreVisible = true;
	/**
	 * Blocks repeated onLoad calls until finishLoading.
	 */
	private boolean isLoading = false;
	/**
	 * Latest scroll state; onScroll reads it to ignore callbacks caused by layout changes.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * Listener set by callers; the list's own listener slot always holds this view.
	 */
	private OnScrollListener outScrollListener;

	public PullableListView(Context context) {
		super(context);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 50dp minimum row height; a fifth of it is the gap between spinner and text.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		loadMoreView = new LinearLayout(context);
		loadMoreView.setOrientation(LinearLayout.HORIZONTAL);
		loadMoreView.setGravity(Gravity.CENTER);
		loadMoreView.setMinimumHeight(height);
		loadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		loadProgress.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = height / 5;
		loadMoreView.addView(loadProgress, lp);
		loadText = new TextView(context);
		loadText.setTextColor(Color.GRAY);
		loadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		loadText.setText("上拉加载更多");
		loadMoreView.addView(loadText);
		loadMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		// ListView 的 footer 本身设为 GONE 仍会占位，所以包一层，隐藏里面的内容
		FrameLayout footer = new FrameLayout(context);
		footer.addView(loadMoreView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		// 在 setAdapter 之前加入底部，老版本 ListView 也支持
		addFooterView(footer, null, false);
		// Calls the parent's setter, because this class's override only stores the caller's
		// listener.
		super.setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.onLoadListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outScrollListener = l;
	}

	/**
	 * 显示或隐藏底部的“加载更多”（没有更多数据时隐藏）
	 */
	public void setLoadmoreVisible(boolean visible) {
		loadmoreVisible = visible;
		if (visible) {
			loadMoreView.setVisibility(View.VISIBLE);
			// While a load runs, the text keeps the loading message.
			if (!isLoading) {
				loadText.setText("上拉加载更多");
			}
		} else {
			// Hiding also ends any load in progress, so a later finishLoading call does no harm.
			isLoading = false;
			loadProgress.setVisibility(View.GONE);
			loadMoreView.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载更多结束
	 */
	public void finishLoading() {
		isLoading = false;
		loadProgress.setVisibility(View.GONE);
		loadText.setText("上拉加载更多");
	}

	private void load() {
		if (isLoading || !loadmoreVisible || onLoadListener == null) {
			return;
		}
		ViewParent parent = getParent();
		// No load-more while the parent is refreshing, so the two requests do not overlap.
		if (parent instanceof PullToRefreshLayout && ((PullToRefreshLayout) parent).isRefreshing()) {
			return;
		}
		isLoading = true;
		loadProgress.setVisibility(View.VISIBLE);
		loadText.setText("正在加载...");
		// The flags are set before the callback, so a scroll event during the callback cannot
		// start a second load.
		onLoadListener.onLoad(this);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0 || getChildCount() == 0) {
			// 没有 item 时可以下拉
			return true;
		}
		// Counts as the top only when the first row is visible and its top is not above the top
		// padding, e.g. a row scrolled up by 1px fails.
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		// 上拉由底部自动加载处理
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
		// Stopping at the end also loads, which covers a fling that settles at the bottom.
		if (state == SCROLL_STATE_IDLE && reachBottom()) {
			load();
		}
		if (outScrollListener != null) {
			outScrollListener.onScrollStateChanged(view, state);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 只在用户滑动时加载，避免刷新清空列表时误触发
		if (scrollState != SCROLL_STATE_IDLE && reachBottom()) {
			load();
		}
		if (outScrollListener != null) {
			outScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private boolean reachBottom() {
		// True when the last visible position is the final index, e.g. with 11 positions the last
		// visible must be index 10.
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	/**
	 * 加载更多回调
	 */
	public interface OnLoadListener {
		void onLoad(PullableListView pullableListView);
	}
}
