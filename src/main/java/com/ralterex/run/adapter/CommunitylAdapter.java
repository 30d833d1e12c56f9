/*
 * Shows a feed of PathMap posts in item_community rows. Each row has an avatar, a name, a marker
 * shown when is_delete is "Y", a time, the post text and up to nine photos laid out in three rows
 * of three. getView inflates a row only when no recycled view is given and keeps its views in a
 * Holder tagged on the row. It then hides every photo row and clears every slot before filling
 * them from the post's "img" list. All network images load through one ImageLoader built from the
 * caller's RequestQueue with a BitmapCache.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.NetSquareImageView;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class CommunitylAdapter extends BaseAdapter {

	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Scratch reference overwritten on each bind; no row state lives here.
	 */
	private Holder holder = null;
	private ImageLoader imageLoader;

	public CommunitylAdapter(Context context, List<PathMap> communitylList,
			RequestQueue mQueue) {
		this.list = communitylList;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its fifteen views are looked up once, and later binds reuse
		// them from the tag.
		if (convertView == null) {
			holder = new Holder();
			// 关联布局文件：将xml布局转化成View对象（或控件）
			convertView = inflater.inflate(R.layout.item_community, null);
			// 获得控件
			holder.img_community_head = (CircleImageView) convertView
					.findViewById(R.id.img_community_head);
			holder.tv_community_name = (TextView) convertView
					.findViewById(R.id.tv_community_name);
			holder.tv_community_delete = (TextView) convertView
					.findViewById(R.id.tv_community_delete);
			holder.tv_community_time = (TextView) convertView
					.findViewById(R.id.tv_community_time);
			holder.tv_community_describe = (TextView) convertView
					.findViewById(R.id.tv_community_describe);
			holder.lin_photo_1 = (LinearLayout) convertView
					.findViewById(R.id.lin_photo_1);
			holder.lin_photo_2 = (LinearLayout) convertView
					.findViewById(R.id.lin_photo_2);
			holder.lin_photo_3 = (LinearLayout) convertView
					.findViewById(R.id.lin_photo_3);
			holder.img_photo_1 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_1);
			holder.img_photo_2 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_2);
			holder.img_photo_3 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_3);
			holder.img_photo_4 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_4);
			holder.img_photo_5 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_5);
			holder.img_photo_6 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_6);
			holder.img_photo_7 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_7);
			holder.img_photo_8 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_8);
			holder.img_photo_9 = (NetSquareImageView) convertView
					.findViewById(R.id.img_photo_9);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置数据
		if (!list.get(position).getString("head_portrait").equals("")) {
			// A non-empty head_portrait is requested from the network, and an empty one shows the
			// bundled default head instead.
			holder.img_community_head.setImageUrl(
					list.get(position).getString("head_portrait"), imageLoader);
		} else {
			holder.img_community_head.setImageResource(R.drawable.icon_head_default);
		}
		holder.tv_community_name.setText(list.get(position).getString(
				"fullname"));
		// Only the exact value "Y" shows the marker; any other value sets it to GONE, so it takes
		// no space in the row.
		if (list.get(position).getString("is_delete").equals("Y")) {
			holder.tv_community_delete.setVisibility(View.VISIBLE);
		} else {
			holder.tv_community_delete.setVisibility(View.GONE);
		}
		holder.tv_community_time.setText(list.get(position).getString(
				"setup_time"));
		holder.tv_community_describe.setText(list.get(position).getString(
				"content"));

		// A recycled row must not keep the previous post's photos, neither its rows nor its slots.
		holder.lin_photo_1.setVisibility(View.GONE);
		holder.lin_photo_2.setVisibility(View.GONE);
		holder.lin_photo_3.setVisibility(View.GONE);
		holder.img_photo_1.setImageUrl(null, imageLoader);
		holder.img_photo_2.setImageUrl(null, imageLoader);
		holder.img_photo_3.setImageUrl(null, imageLoader);
		holder.img_photo_4.setImageUrl(null, imageLoader);
		holder.img_photo_5.setImageUrl(null, imageLoader);
		holder.img_photo_6.setImageUrl(null, imageLoader);
		holder.img_photo_7.setImageUrl(null, imageLoader);
		holder.img_photo_8.setImageUrl(null, imageLoader);
		holder.img_photo_9.setImageUrl(null, imageLoader);
		// Index i fills slot i+1, and the first index of each group of three (0, 3 and 6) also
		// decides how many photo rows are visible. For example, five URLs give indexes 0 to 4:
		// index 3 shows rows one and two, row three stays hidden, slots one to five get images and
		// slot six stays cleared. Indexes above 8 match no case and are skipped.
		for (int i = 0; i < list.get(position).getList("img", String.class)
				.size(); i++) {
			String imgUrl = list.get(position).getList("img", String.class)
					.get(i);

			switch (i) {
			case 0:
				holder.lin_photo_1.setVisibility(View.VISIBLE);
				holder.lin_photo_2.setVisibility(View.GONE);
				holder.lin_photo_3.setVisibility(View.GONE);

				// An empty URL skips the request, so the slot stays blank from the reset above
				// while its row is still shown.
				if (!imgUrl.equals("")) {
					holder.img_photo_1.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 1:
				if (!imgUrl.equals("")) {
					holder.img_photo_2.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 2:
				if (!imgUrl.equals("")) {
					holder.img_photo_3.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 3:
				// A fourth photo needs a second row, so rows one and two are shown and row three
				// stays hidden.
				holder.lin_photo_1.setVisibility(View.VISIBLE);
				holder.lin_photo_2.setVisibility(View.VISIBLE);
				holder.lin_photo_3.setVisibility(View.GONE);

				if (!imgUrl.equals("")) {
					holder.img_photo_4.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 4:
				if (!imgUrl.equals("")) {
					holder.img_photo_5.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 5:
				if (!imgUrl.equals("")) {
					holder.img_photo_6.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 6:
				// A seventh photo opens the third row, so seven to nine photos use all three rows.
				holder.lin_photo_1.setVisibility(View.VISIBLE);
				holder.lin_photo_2.setVisibility(View.VISIBLE);
				holder.lin_photo_3.setVisibility(View.VISIBLE);

				if (!imgUrl.equals("")) {
					holder.img_photo_7.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 7:
				if (!imgUrl.equals("")) {
					holder.img_photo_8.setImageUrl(imgUrl, imageLoader);
				}
				break;
			case 8:
				if (!imgUrl.equals("")) {
					holder.img_photo_9.setImageUrl(imgUrl, imageLoader);
				}
				break;
			}
		}

		return convertView;
	}

	/**
	 * Fields follow the on-screen order, with each photo row listed before its three slots.
	 */
	private class Holder {
		// 定义对象
		private CircleImageView img_community_head;
		private TextView tv_community_name;
		private TextView tv_community_delete;
		private TextView tv_community_time;
		private TextView tv_community_describe;
		private LinearLayout lin_photo_1;
		private NetSquareImageView img_photo_1;
		private NetSquareImageView img_photo_2;
		private NetSquareImageView img_photo_3;
		private LinearLayout lin_photo_2;
		private NetSquareImageView img_photo_4;
		private NetSquareImageView img_photo_5;
		private NetSquareImageView img_photo_6;
		private LinearLayout lin_photo_3;
		private NetSquareImageView img_photo_7;
		private NetSquareImageView img_photo_8;
		private NetSquareImageView img_photo_9;
	}
}
