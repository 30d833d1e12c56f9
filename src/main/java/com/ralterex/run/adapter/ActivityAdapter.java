/*
 * Binds a list of PathMap records to rows of the item_activity layout, showing for each record its
 * join count, its end time and its picture. getView inflates a row only when no recycled view is
 * passed in, keeps the row's three views in a Holder stored as the view tag, and then writes the
 * data of the record at that position. All rows load pictures through one ImageLoader, built from
 * the caller's RequestQueue and a BitmapCache. The adapter keeps the caller's list itself rather
 * than a copy.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.NetResizableRoundImageView;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends BaseAdapter {

	/**
	 * The empty list is replaced in the constructor by the caller's list, and the count, the items
	 * and the bound data all read from that list.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Scratch reference that every getView call overwrites, so it carries nothing from one row to
	 * the next.
	 */
	private Holder holder = null;

	private ImageLoader imageLoader;

	public ActivityAdapter(Context context, List<PathMap> informationList,
			RequestQueue mQueue) {
		this.list = informationList;
		// 实例化
		inflater = LayoutInflater.from(context);

		imageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id follows the slot and not the record when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row is inflated and searched; a recycled convertView already carries its
		// Holder in its tag, which skips every findViewById call.
		if (convertView == null) {
			holder = new Holder();
			// 关联布局文件：将xml布局转化成View对象（或控件）
			convertView = inflater.inflate(R.layout.item_activity, null);
			// 获得控件
			holder.img_activity = (NetResizableRoundImageView) convertView
					.findViewById(R.id.img_activity);
			holder.tv_activity_join = (TextView) convertView
					.findViewById(R.id.tv_activity_join);
			holder.tv_activity_end = (TextView) convertView
					.findViewById(R.id.tv_activity_end);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置数据
		holder.tv_activity_join.setText(list.get(position).getString(
				"join_num")
				+ "人参加");
		holder.tv_activity_end.setText(list.get(position).getString(
				"end_time"));

		String headUrl = list.get(position).getString("pic");
		// The default image is set on every bind. The URL is requested only when "pic" is non-null
		// and non-empty; otherwise the row drops the picture it showed and shows the default.
		holder.img_activity.setDefaultImageResId(R.drawable.bg_market_default);
		// Null and the empty string both count as no picture; the call below reads the same "pic"
		// key again instead of reusing headUrl.
		if (headUrl != null && !headUrl.equals("")) {
			holder.img_activity.setImageUrl(
					list.get(position).getString("pic"), imageLoader);
		} else {
			holder.img_activity.setImageUrl(null, imageLoader);
		}
		return convertView;
	}

	private class Holder {
		// 定义对象
		private NetResizableRoundImageView img_activity;
		private TextView tv_activity_join;
		private TextView tv_activity_end;
	}

}
