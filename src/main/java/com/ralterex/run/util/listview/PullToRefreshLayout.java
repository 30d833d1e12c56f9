/*
 * A pull-to-refresh container that lays out a generated header above one content child and shifts
 * both down by pullDownY. dispatchTouchEvent takes over downward drags once the content is at the
 * top, cancels the child's gesture and applies damped movement. The state switches between INIT
 * and RELEASE_TO_REFRESH as the distance crosses the header height. Releasing past that height
 * enters REFRESHING and calls the listener, and backRunnable animates pullDownY back to the header
 * height or to zero. refreshFinish moves to DONE and retracts the header after 600ms, returning to
 * INIT once it is hidden.
 */
package com.ralterex.run.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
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

import com.ralterex.run.interf.Pullable;

/**
 * 下拉刷新布局：XML 中只放一个子 View（一般为 PullableListView），头部由本类自己生成。
 * 子 View 实现 Pullable 时，只有 canPullDown() 为 true 才能下拉；松手超过头部高度即刷新，
 * 数据加载完后调用 refreshFinish(0 成功 / 1 失败) 收起头部。
 */
public class PullToRefreshLayout extends ViewGroup {

	/** 刷新结果：成功 */
	public static final int SUCCEED = 0;
	/** 刷新结果：失败 */
	public static final int FAIL = 1;

	/**
	 * Header states; DONE blocks new pulls until the retraction reaches zero.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	private int state = INIT;
	private OnRefreshListener mListener;

	private LinearLayout headView;
	private ProgressBar headProgress;
	private TextView headText;
	private View pullableView;

	/** 当前下拉距离 */
	private float pullDownY = 0;
	/** 头部高度，超过它松手即刷新 */
	private int refreshDist;
	private float lastY;
	private float downY;
	private boolean isPulling = false;
	private int touchSlop;
	/**
	 * Main-thread handler that runs the retract animation as a chain of posted steps.
	 */
	private final Handler handler = new Handler();
	private final Runnable backRunnable = new Runnable() {
		@Override
		public void run() {
			// 回弹一步
			float target = state == REFRESHING ? refreshDist : 0;
			// Each step, every 10ms, moves a quarter of the remaining gap and at least 8px, e.g.
			// going from 200 toward 60 gives 165, then 138.75, and so on.
			float step = Math.max(8, Math.abs(pullDownY - target) / 4);
			if (pullDownY > target) {
				pullDownY = Math.max(target, pullDownY - step);
			} else {
				pullDownY = Math.min(target, pullDownY + step);
			}
			requestLayout();
			if (pullDownY != target) {
				handler.postDelayed(this, 10);
			} else if (state == DONE) {
				changeState(INIT);
			}
		}
	};

	public PullToRefreshLayout(Context context) {
		super(context);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The 60dp header height is also the release threshold.
		refreshDist = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.HORIZONTAL);
		headView.setGravity(Gravity.CENTER);
		headProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headProgress.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.rightMargin = refreshDist / 6;
		headView.addView(headProgress, lp);
		headText = new TextView(context);
		headText.setTextColor(Color.GRAY);
		headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headText.setText("下拉刷新");
		headView.addView(headText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The header is inserted at index 0, so the content child from XML comes after it.
		addView(headView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, refreshDist));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 刷新结束后调用，收起头部
	 *
	 * @param refreshResult 0 成功，1 失败
	 */
	public void refreshFinish(int refreshResult) {
		// Ignored unless a refresh is running, so duplicate or late calls do nothing.
		if (state != REFRESHING) {
			return;
		}
		headProgress.setVisibility(View.GONE);
		headText.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		state = DONE;
		handler.removeCallbacks(backRunnable);
		// The result text shows for 600ms before the header retracts.
		handler.postDelayed(backRunnable, 600);
	}

	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			headProgress.setVisibility(View.GONE);
			headText.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			headText.setText("释放立即刷新");
			break;
		case REFRESHING:
			headProgress.setVisibility(View.VISIBLE);
			headText.setText("正在刷新...");
			break;
		default:
			break;
		}
	}

	private View getPullableView() {
		// Cached; the first child that is not the header becomes the content.
		if (pullableView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child != headView) {
					pullableView = child;
					break;
				}
			}
		}
		return pullableView;
	}

	private boolean canPullDown() {
		View v = getPullableView();
		if (v == null) {
			return false;
		}
		if (v instanceof Pullable) {
			return ((Pullable) v).canPullDown();
		}
		// A view that does not implement Pullable can be pulled only when it cannot scroll further
		// up.
		return !v.canScrollVertically(-1);
	}

	/** 是否正在刷新（PullableListView 用它避免刷新时再加载更多） */
	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			isPulling = false;
			// A new touch stops any retraction in progress, so the header stays where the finger
			// caught it.
			handler.removeCallbacks(backRunnable);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Only the first pointer is tracked; resetting lastY when pointers change avoids a
			// sudden jump in dy.
			lastY = ev.getY(0);
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY(0);
			float dy = y - lastY;
			lastY = y;
			if (!isPulling) {
				// A pull starts only after a downward move past the touch slop, and only if the
				// header is already showing or the content is at the top. DONE prevents grabbing
				// the header while it retracts.
				if (state != DONE && y - downY > touchSlop && (pullDownY > 0 || canPullDown())) {
					isPulling = true;
					// 取消子 View 已开始的触摸
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// Sending the child ACTION_CANCEL ends its press or scroll, so it does not
					// also react to the drag.
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (isPulling) {
				// 阻尼：越往下越难拉
				float ratio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDownY));
				// Clamped between 0 and the measured height.
				pullDownY = Math.max(0, Math.min(getMeasuredHeight(), pullDownY + dy / ratio));
				if (state != REFRESHING) {
					changeState(pullDownY >= refreshDist ? RELEASE_TO_REFRESH : INIT);
				}
				requestLayout();
				if (pullDownY <= 0 && state != REFRESHING) {
					// 推回顶部后把事件还给子 View
					isPulling = false;
					// downY moves here, so the touch slop is measured again from this point.
					downY = y;
					MotionEvent down = MotionEvent.obtain(ev);
					down.setAction(MotionEvent.ACTION_DOWN);
					// A synthetic ACTION_DOWN lets the child start scrolling from here within the
					// same gesture.
					super.dispatchTouchEvent(down);
					down.recycle();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A refresh starts on release only if the header was past the threshold.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			}
			if (pullDownY > 0) {
				handler.removeCallbacks(backRunnable);
				// Retracts to refreshDist while refreshing, or to 0 otherwise.
				handler.post(backRunnable);
			}
			if (isPulling) {
				isPulling = false;
				// The release that ends a pull is consumed and not passed to children.
				return true;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the spec sizes as they are; the content child gets the full height, not the height
		// minus the header.
		setMeasuredDimension(width, height);
		int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		headView.measure(w, MeasureSpec.makeMeasureSpec(refreshDist, MeasureSpec.EXACTLY));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headView) {
				child.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = (int) pullDownY;
		// The header sits just above the content, so at pullDownY 0 it is off the top edge, and at
		// pullDownY equal to refreshDist it spans 0 to refreshDist.
		headView.layout(0, offset - refreshDist, r - l, offset);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headView) {
				child.layout(0, offset, r - l, offset + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing pending steps keeps the runnable from running after the view is detached.
		handler.removeCallbacks(backRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * 刷新回调
	 */
	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);
	}
}
