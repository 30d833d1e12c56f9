/*
 * Pager adapter whose pages are ready-made Views from a list. Each page's key object is its View,
 * which is why isViewFromObject compares the two directly.
 */
package com.ralterex.run.main;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的适配器：每一页就是列表中事先 inflate 好的一个 View。
 */
public class MainViewPager extends PagerAdapter {

	private List<View> lists;

	public MainViewPager(List<View> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = lists.get(position);
		// 同一个 View 只能有一个父布局
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// addView throws if the view still has a parent, which is why it is detached first.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
