/*
 * Shows ad entries one at a time in a ViewFlipper, each as a row with an optional small network
 * image and a one-line title, and moves up to the next entry every 3 seconds. setData rebuilds
 * every row and restarts flipping, and it skips that work when the new list prints the same as the
 * current one. Each row keeps its own AdInfo and passes it to the listener that is set at the time
 * of the tap. All image requests share one lazily built Volley ImageLoader.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ralterex.run.model.AdInfo;
import com.ralterex.run.util.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直方向自动轮播的一行广告:每条显示小图(AdInfo.url)和标题(AdInfo.name),
 * 每 3 秒向上滚到下一条;点一条回调 OnItemClickListener。
 */
public class VerticalAutoScrollView extends ViewFlipper {

	public interface OnItemClickListener<T> {
		void onItemClick(View v, T t);
	}

	private static final int FLIP_INTERVAL = 3000;
	private static final int ANIM_DURATION = 500;

	private final List<AdInfo> mData = new ArrayList<AdInfo>();
	private OnItemClickListener<AdInfo> mListener;
	private ImageLoader mImageLoader;

	public VerticalAutoScrollView(Context context) {
		this(context, null);
	}

	public VerticalAutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFlipInterval(FLIP_INTERVAL);
		// The incoming row slides from one own height below into place, and the outgoing row
		// slides from its place to one height above, so entries move upward over 500 ms each.
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		in.setDuration(ANIM_DURATION);
		Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1);
		out.setDuration(ANIM_DURATION);
		setInAnimation(in);
		setOutAnimation(out);
	}

	/** 设置轮播内容;内容和正在显示的相同时不重新开始 */
	public void setData(List<AdInfo> data) {
		List<AdInfo> newData = data == null ? new ArrayList<AdInfo>() : data;
		// Compares the two lists through their string forms, which are built from each element's
		// toString. A null argument counts as an empty list, so it clears every row.
		if (newData.toString().equals(mData.toString())) {
			return;
		}
		mData.clear();
		mData.addAll(newData);
		// Flipping stops before the rows are swapped and restarts only when there are at least two
		// entries, because a single row has nothing to flip to.
		stopFlipping();
		removeAllViews();
		for (AdInfo info : mData) {
			addView(createItem(info));
		}
		if (mData.size() > 1) {
			startFlipping();
		}
	}

	public void setClickListener(OnItemClickListener<AdInfo> listener) {
		mListener = listener;
	}

	private View createItem(final AdInfo info) {
		Context context = getContext();
		int size = dp(20);
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(dp(10), 0, dp(10), 0);
		// Rows without an image URL get no icon, so the title takes the full width.
		if (!TextUtils.isEmpty(info.url)) {
			NetworkImageView icon = new NetworkImageView(context);
			icon.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = dp(8);
			item.addView(icon, lp);
			icon.setImageUrl(info.url, getImageLoader());
		}
		TextView title = new TextView(context);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		title.setTextColor(Color.parseColor("#333333"));
		title.setText(info.name);
		// Zero width with weight 1 gives the title whatever width the icon leaves, so a long title
		// is cut with an ellipsis.
		item.addView(title, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so a listener set after setData still receives
				// clicks.
				if (mListener != null) {
					mListener.onItemClick(v, info);
				}
			}
		});
		return item;
	}

	private ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// Built on first use and reused for every row, on the request queue obtained with the
			// application context.
			mImageLoader = new ImageLoader(VolleyOnly.getInstance(
					getContext().getApplicationContext()).getRequestQueue(),
					new BitmapCache());
		}
		return mImageLoader;
	}

	private int dp(int dp) {
		// Adds 0.5 before truncating, which rounds to the nearest pixel: 20dp at density 1.33 is
		// 26.6, plus 0.5 is 27.1, giving 27 rather than 26.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
