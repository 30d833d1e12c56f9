package com.ralterex.run.util.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list whose rows are grouped into sections (rows next to each other with the same
 * StickyListHeadersAdapter header id). The first row of each section shows the section's header
 * above it, and the header of the section at the top stays pinned to the top of the list ("sticky")
 * until the next section's header pushes it out.
 */
public class StickyListHeadersListView extends FrameLayout {

	public interface OnHeaderClickListener {
		/**
		 * A header was tapped: the pinned one (currentlySticky) or one shown above its section's
		 * first row. itemPosition is the position of a row of that section.
		 */
		void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
				boolean currentlySticky);
	}

	public interface OnStickyHeaderOffsetChangedListener {
		/**
		 * The pinned header is pushed up by offset pixels (0 = fully shown, its height = pushed
		 * out) by the next section's header.
		 */
		void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset);
	}

	public interface OnStickyHeaderChangedListener {
		/**
		 * The pinned header now shows the section of the row at itemPosition.
		 */
		void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId);
	}

	private ListView mList;
	private StickyListHeadersAdapter mAdapter;
	private AdapterWrapper mWrapper;

	private View mHeader;
	private Long mHeaderId;
	private int mHeaderPosition = -1;
	private Integer mHeaderOffset;

	private boolean mAreHeadersSticky = true;
	private boolean mDrawingListUnderStickyHeader = true;

	private AbsListView.OnScrollListener mOnScrollListenerDelegate;
	private OnHeaderClickListener mOnHeaderClickListener;
	private OnStickyHeaderOffsetChangedListener mOnStickyHeaderOffsetChangedListener;
	private OnStickyHeaderChangedListener mOnStickyHeaderChangedListener;

	public StickyListHeadersListView(Context context) {
		this(context, null);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mList = new ListView(context);
		mList.setCacheColorHint(Color.TRANSPARENT);
		mList.setOnScrollListener(new WrapperScrollListener());
		addView(mList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		if (mWrapper != null) {
			mWrapper.release();
		}
		mAdapter = adapter;
		clearHeader();
		if (adapter == null) {
			mWrapper = null;
			mList.setAdapter(null);
			return;
		}
		mWrapper = new AdapterWrapper(adapter);
		mList.setAdapter(mWrapper);
		updateOrClearHeader();
	}

	public StickyListHeadersAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListenerDelegate = listener;
	}

	/**
	 * Touches go to the inner list, so the listener is set there.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		mList.setOnTouchListener(listener);
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	public void setOnStickyHeaderOffsetChangedListener(OnStickyHeaderOffsetChangedListener listener) {
		mOnStickyHeaderOffsetChangedListener = listener;
	}

	public void setOnStickyHeaderChangedListener(OnStickyHeaderChangedListener listener) {
		mOnStickyHeaderChangedListener = listener;
	}

	/**
	 * true: the rows scroll on under the pinned header; false: the list starts below it.
	 */
	public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
		mDrawingListUnderStickyHeader = drawingListUnderStickyHeader;
		updateListPadding();
	}

	public void setAreHeadersSticky(boolean areHeadersSticky) {
		mAreHeadersSticky = areHeadersSticky;
		if (areHeadersSticky) {
			updateOrClearHeader();
		} else {
			clearHeader();
		}
	}

	/**
	 * Asked by a SwipeRefreshLayout around this view: it may only start a refresh when the list
	 * is at its top.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		return mList.canScrollVertically(direction);
	}

	private void updateOrClearHeader() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0 || !mAreHeadersSticky) {
			clearHeader();
			return;
		}
		int headerPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
		if (headerPosition < 0) {
			headerPosition = 0;
		}
		if (headerPosition > count - 1) {
			headerPosition = count - 1;
		}
		long headerId = mAdapter.getHeaderId(headerPosition);
		if (mHeaderId == null || mHeaderId != headerId) {
			View header = mAdapter.getHeaderView(headerPosition, mHeader, this);
			if (mHeader != header) {
				swapHeader(header);
			}
			mHeader.setVisibility(VISIBLE);
			measureHeader();
			mHeaderId = headerId;
			mHeaderPosition = headerPosition;
			mHeaderOffset = null;
			if (mOnStickyHeaderChangedListener != null) {
				mOnStickyHeaderChangedListener.onStickyHeaderChanged(this, mHeader, headerPosition, headerId);
			}
		}
		mHeaderPosition = headerPosition;

		// The first row of the next section pushes the pinned header up once it reaches it.
		int headerHeight = mHeader.getMeasuredHeight();
		int pushed = 0;
		int first = mList.getFirstVisiblePosition();
		for (int i = 0; i < mList.getChildCount(); i++) {
			View child = mList.getChildAt(i);
			if (first + i <= headerPosition || !(child instanceof WrapperView)) {
				continue;
			}
			if (((WrapperView) child).hasHeader()) {
				int top = child.getTop() + mList.getTop();
				if (top < headerHeight) {
					pushed = Math.min(headerHeight, headerHeight - Math.max(top, 0));
				}
				break;
			}
		}
		setHeaderOffset(pushed);
	}

	private void setHeaderOffset(int pushed) {
		if (mHeaderOffset == null || mHeaderOffset != pushed) {
			mHeaderOffset = pushed;
			mHeader.setTranslationY(-pushed);
			if (mOnStickyHeaderOffsetChangedListener != null) {
				mOnStickyHeaderOffsetChangedListener.onStickyHeaderOffsetChanged(this, mHeader, pushed);
			}
		}
	}

	private void swapHeader(View newHeader) {
		if (mHeader != null) {
			removeView(mHeader);
		}
		mHeader = newHeader;
		if (mHeader.getParent() instanceof ViewGroup) {
			((ViewGroup) mHeader.getParent()).removeView(mHeader);
		}
		addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP));
		mHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnHeaderClickListener != null && mHeaderId != null) {
					mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, mHeader, mHeaderPosition,
							mHeaderId, true);
				}
			}
		});
	}

	private void measureHeader() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		updateListPadding();
	}

	private void clearHeader() {
		// The pinned header stays a child and is only hidden: this also runs while the list lays
		// itself out (it reports a scroll then), and a child removed during a layout pass breaks it.
		if (mHeader != null) {
			mHeader.setVisibility(GONE);
		}
		mHeaderId = null;
		mHeaderPosition = -1;
		mHeaderOffset = null;
		updateListPadding();
	}

	private void updateListPadding() {
		int top = (!mDrawingListUnderStickyHeader && mHeader != null && mHeader.getVisibility() == VISIBLE)
				? mHeader.getMeasuredHeight() : 0;
		if (mList.getPaddingTop() != top) {
			mList.setPadding(mList.getPaddingLeft(), top, mList.getPaddingRight(), mList.getPaddingBottom());
		}
	}

	private class WrapperScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mOnScrollListenerDelegate != null) {
				mOnScrollListenerDelegate.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mOnScrollListenerDelegate != null) {
				mOnScrollListenerDelegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			updateOrClearHeader();
		}
	}

	/**
	 * One list row: the section header (shown only on a section's first row) above the row view.
	 */
	private class WrapperView extends LinearLayout {
		private View mItem;
		private View mItemHeader;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		boolean hasHeader() {
			return mItemHeader != null && mItemHeader.getVisibility() == VISIBLE;
		}

		void update(View item, View header, final int position, final long headerId) {
			if (mItem != item) {
				if (mItem != null) {
					removeView(mItem);
				}
				if (item.getParent() instanceof ViewGroup) {
					((ViewGroup) item.getParent()).removeView(item);
				}
				mItem = item;
				addView(item);
			}
			if (header == null) {
				if (mItemHeader != null) {
					mItemHeader.setVisibility(GONE);
				}
				return;
			}
			if (mItemHeader != header) {
				if (mItemHeader != null) {
					removeView(mItemHeader);
				}
				if (header.getParent() instanceof ViewGroup) {
					((ViewGroup) header.getParent()).removeView(header);
				}
				mItemHeader = header;
				addView(header, 0);
			}
			header.setVisibility(VISIBLE);
			header.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnHeaderClickListener != null) {
						mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, v, position, headerId,
								false);
					}
				}
			});
		}
	}

	/**
	 * Serves the adapter's rows to the inner ListView, each wrapped with its section header when
	 * it is the first row of its section.
	 */
	private class AdapterWrapper extends BaseAdapter {
		private final StickyListHeadersAdapter mDelegate;
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				mHeaderId = null;
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				mHeaderId = null;
				notifyDataSetInvalidated();
			}
		};

		AdapterWrapper(StickyListHeadersAdapter delegate) {
			mDelegate = delegate;
			mDelegate.registerDataSetObserver(mObserver);
		}

		void release() {
			mDelegate.unregisterDataSetObserver(mObserver);
		}

		@Override
		public int getCount() {
			return mDelegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mDelegate.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mDelegate.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mDelegate.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mDelegate.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView
					: new WrapperView(getContext());
			View item = mDelegate.getView(position, wrapper.mItem, wrapper);
			long headerId = mDelegate.getHeaderId(position);
			View header = null;
			if (position == 0 || headerId != mDelegate.getHeaderId(position - 1)) {
				header = mDelegate.getHeaderView(position, wrapper.mItemHeader, wrapper);
			}
			wrapper.update(item, header, position, headerId);
			return wrapper;
		}
	}
}
