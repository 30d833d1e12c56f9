/*
 * Adds load-more paging to a ListView. The list listens to its own scroll events, and when
 * scrolling stops with the footer row in view it shows the footer spinner and calls
 * OnLoadListener.onLoad() once. The isLoading flag blocks further calls until loadComplete()
 * clears it and hides the spinner, so every onLoad() must be followed by loadComplete(). onScroll
 * only records positions; onScrollStateChanged makes the decision.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 上拉加载更多的 ListView：滑到底部并停下时显示底部的“正在加载...”，回调 OnLoadListener.onLoad()，
 * 数据回来后调用 loadComplete() 收起底部。
 * 底部是不可点击的 footer(addFooterView(v, null, false))，点击位置仍和数据下标一一对应。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private OnLoadListener onLoadListener;
	private LinearLayout footer;
	private boolean isLoading = false;
	private int lastVisibleItem;
	private int totalItemCount;

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 12dp in pixels, truncated, e.g. 24 px at density 2; used on all four sides of the footer
		// and as the gap between the spinner and the text.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(padding, padding, padding, padding);
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footer.addView(progressBar);
		TextView text = new TextView(context);
		text.setText("正在加载...");
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setTextColor(0xFF999999);
		text.setPadding(padding, 0, 0, 0);
		footer.addView(text);
		// 外面再包一层，隐藏时只隐藏里面，footer 本身的高度随之变为 0
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		footer.setVisibility(View.GONE);
		addFooterView(wrapper, null, false);
		// The list registers itself as its own scroll listener, so the two callbacks below receive
		// the events that drive loading.
		super.setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/** 一页数据加载结束(成功或失败)后调用，收起底部并允许下一次加载 */
	public void loadComplete() {
		isLoading = false;
		footer.setVisibility(View.GONE);
	}

	/**
	 * The footer counts in totalItemCount: with 10 data rows plus the footer the total is 11, and
	 * showing positions 5 to 10 gives 5 + 6 = 11, which triggers a load. The header-and-footer
	 * check keeps a list with no data rows from loading.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户把列表滑到最底部停下时才加载下一页
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && onLoadListener != null
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& lastVisibleItem == totalItemCount) {
			isLoading = true;
			footer.setVisibility(View.VISIBLE);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible position, so it equals totalItemCount only when the last row,
		// the footer, is on screen.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
}
