/*
 * Shows pages of tip views over the activity's decor view, one page at a time. A single lazily
 * created FrameLayout is reused for every page: show attaches it and calls showNext, and each
 * showNext empties it and adds the next page's views. Anchored tips are positioned in a posted
 * runnable after layout. mCurrent holds the shown page index, -1 when none, and the layer's click
 * and back-key listeners drive paging and dismiss.
 */
package com.ralterex.run.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralterex.run.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导:在当前界面上盖一层半透明蒙层,一页一页显示提示图。
 * 每页由若干 TipData 组成:没有锚点的提示按 gravity 放在屏幕上;有锚点的提示放在锚点 View 旁边
 * (TOP 在上方、BOTTOM 在下方、LEFT/RIGHT 与锚点左/右边对齐、CENTER 盖在锚点中间),
 * 再按 setLocation 的偏移移动。点蒙层进入下一页(addPage(false, ...) 的页除外),最后一页之后关闭;
 * 返回键关闭引导。
 */
public class GuildHelper {

	/**
	 * One fixed key serves every instance, so within the preferences from
	 * Common.getSharedPreferences the first shown guide sets the flag for all of them.
	 */
	private static final String PREF_SHOWN = "_GUILD_SHOWN";

	private final Activity mActivity;
	private final List<Page> mPages = new ArrayList<Page>();
	private FrameLayout mLayer;
	private int mCurrent = -1;

	public GuildHelper(Activity activity) {
		mActivity = activity;
	}

	/** 按引导层的尺寸加载一个自定义页面布局(还没有加到界面上) */
	public View inflate(int layout) {
		// The layer is passed only so the layout's root layout_ attributes become real params;
		// nothing is attached here, and showNext adds the view later.
		return LayoutInflater.from(mActivity).inflate(layout, getLayer(), false);
	}

	/** 加一页,点蒙层进入下一页 */
	public void addPage(TipData[] tips) {
		addPage(true, tips);
	}

	/** 加一页;clickToNext 为 false 时点蒙层不翻页,只能用页里的按钮关闭 */
	public void addPage(boolean clickToNext, TipData[] tips) {
		mPages.add(new Page(clickToNext, tips));
	}

	/**
	 * 显示引导。onlyFirstTime 为 true 时,已经显示过一次就不再显示。
	 */
	public void show(boolean onlyFirstTime) {
		SharedPreferences preferences = Common.getSharedPreferences(mActivity);
		if (mPages.isEmpty() || mActivity.isFinishing()
				|| (onlyFirstTime && preferences.getBoolean(PREF_SHOWN, false))) {
			return;
		}
		// The flag is written before anything is displayed, and also when onlyFirstTime is false;
		// commit writes synchronously.
		preferences.edit().putBoolean(PREF_SHOWN, true).commit();
		FrameLayout layer = getLayer();
		// The layer goes into the decor view only once; a later show reuses it in place.
		if (layer.getParent() == null) {
			ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
			decor.addView(layer, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Focus lets the layer's key listener receive the back key.
		layer.requestFocus();
		mCurrent = -1;
		showNext();
	}

	public void dismiss() {
		if (mLayer != null && mLayer.getParent() != null) {
			// Clearing the children frees the tip views so a later show can add them to the layer
			// again.
			mLayer.removeAllViews();
			((ViewGroup) mLayer.getParent()).removeView(mLayer);
		}
		// With mCurrent at -1, the layer's click listener does nothing.
		mCurrent = -1;
	}

	private FrameLayout getLayer() {
		if (mLayer == null) {
			mLayer = new FrameLayout(mActivity);
			mLayer.setBackgroundColor(Color.parseColor("#B3000000"));
			// Clickable so touches stop at the layer and don't reach the screen below.
			mLayer.setClickable(true);
			mLayer.setFocusable(true);
			mLayer.setFocusableInTouchMode(true);
			mLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrent >= 0 && mPages.get(mCurrent).clickToNext) {
						showNext();
					}
				}
			});
			mLayer.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Both the down and the up of back are consumed; dismissing only on up
						// runs it once per press.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							dismiss();
						}
						return true;
					}
					return false;
				}
			});
		}
		return mLayer;
	}

	private void showNext() {
		mCurrent++;
		// Past the last page the guide closes; with three pages, the fourth call dismisses.
		if (mCurrent >= mPages.size()) {
			dismiss();
			return;
		}
		final FrameLayout layer = mLayer;
		layer.removeAllViews();
		final TipData[] tips = mPages.get(mCurrent).tips;
		for (TipData tip : tips) {
			View view = tip.getView(mActivity);
			// Tip views are reused across pages and shows, and a view can have only one parent.
			// Any old parent is detached first, otherwise addView throws.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			if (tip.listener != null) {
				view.setOnClickListener(tip.listener);
			}
			FrameLayout.LayoutParams lp;
			if (tip.anchor == null) {
				// An unanchored tip keeps the width and height of params it already has, such as
				// those from inflate, and is placed by gravity, with setLocation applied as a
				// translation.
				ViewGroup.LayoutParams old = view.getLayoutParams();
				lp = new FrameLayout.LayoutParams(
						old != null ? old.width : ViewGroup.LayoutParams.WRAP_CONTENT,
						old != null ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT,
						tip.gravity);
				view.setTranslationX(tip.x);
				view.setTranslationY(tip.y);
			} else {
				// Anchored tips start at the layer's top-left; placeByAnchor then moves them
				// purely by translation.
				lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
			}
			layer.addView(view, lp);
		}
		// 有锚点的提示要等蒙层和锚点都量好尺寸后才能定位
		layer.post(new Runnable() {
			@Override
			public void run() {
				int[] layerPos = new int[2];
				layer.getLocationInWindow(layerPos);
				for (TipData tip : tips) {
					if (tip.anchor != null && tip.view != null) {
						placeByAnchor(tip, layerPos);
					}
				}
			}
		});
	}

	private void placeByAnchor(TipData tip, int[] layerPos) {
		int[] pos = new int[2];
		tip.anchor.getLocationInWindow(pos);
		// Both positions are in window coordinates, so the difference gives the anchor's place
		// inside the layer. Example: anchor at (100, 400), 200×80, layer at (0, 0), tip 300×150,
		// gravity BOTTOM|RIGHT gives x = 100+200-300 = 0 and y = 400+80 = 480, before the
		// setLocation offset.
		int left = pos[0] - layerPos[0];
		int top = pos[1] - layerPos[1];
		int aw = tip.anchor.getWidth();
		int ah = tip.anchor.getHeight();
		int w = tip.view.getWidth();
		int h = tip.view.getHeight();
		int vertical = tip.gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int horizontal = tip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		float x;
		float y;
		// Any horizontal gravity other than LEFT or RIGHT, including none, centres on the anchor;
		// the vertical branch works the same way.
		if (horizontal == Gravity.LEFT) {
			x = left;
		} else if (horizontal == Gravity.RIGHT) {
			x = left + aw - w;
		} else {
			x = left + (aw - w) / 2f;
		}
		if (vertical == Gravity.TOP) {
			y = top - h;
		} else if (vertical == Gravity.BOTTOM) {
			y = top + ah;
		} else {
			y = top + (ah - h) / 2f;
		}
		tip.view.setTranslationX(x + tip.x);
		tip.view.setTranslationY(y + tip.y);
	}

	private static class Page {
		final boolean clickToNext;
		final TipData[] tips;

		Page(boolean clickToNext, TipData[] tips) {
			this.clickToNext = clickToNext;
			this.tips = tips;
		}
	}

	/** 一条提示:一张图片或一个自定义 View,及其位置 */
	public static class TipData {
		private int drawable;
		private View view;
		private final int gravity;
		private View anchor;
		private int x;
		private int y;
		private View.OnClickListener listener;

		public TipData(int drawable, int gravity) {
			this.drawable = drawable;
			this.gravity = gravity;
		}

		public TipData(View view, int gravity) {
			this.view = view;
			this.gravity = gravity;
		}

		public TipData(int drawable, int gravity, View anchor) {
			this.drawable = drawable;
			this.gravity = gravity;
			this.anchor = anchor;
		}

		/** 在算好的位置上再偏移 x、y(px) */
		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setOnClickListener(View.OnClickListener listener) {
			this.listener = listener;
		}

		/**
		 * The ImageView is created once and kept, so later pages and shows reuse the same view.
		 */
		View getView(Activity activity) {
			if (view == null) {
				ImageView image = new ImageView(activity);
				image.setImageResource(drawable);
				view = image;
			}
			return view;
		}
	}
}
