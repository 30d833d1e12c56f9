/*
 * Renders a step ranking from PathMap records in item_cosmic rows. Each row has a rank number, a
 * badge for the first three places, an avatar, a name, a text line that joins the step count with
 * two other fields, a progress bar driven by the steps and a praise count with an icon. The
 * adapter creates its own Volley RequestQueue from the context, and getView builds an ImageLoader
 * over that queue with a RoundBitmapCache to load the avatar. Taps on the praise icon go out
 * through the OnClickGood callback that the owner installs with setOnClickGood.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.RoundBitmapCache;

import java.util.ArrayList;
import java.util.List;

public class CosmicAdapter extends BaseAdapter {

	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	private Holder holder = null;
	private RequestQueue mQueue;

	/**
	 * getView calls this without a null check, so it must be set before a praise icon can be
	 * tapped.
	 */
	private OnClickGood onClickGood;

	/**
	 * In this adapter type is always 0, the praise tap, and position is the index of the tapped
	 * record in the list.
	 */
	public interface OnClickGood {
		public void onclick(int type, int position);
	}

	public void setOnClickGood(OnClickGood onClickGood) {
		this.onClickGood = onClickGood;
	}

	public CosmicAdapter(Context context, List<PathMap> cosmicList) {
		// Each adapter instance creates its own queue rather than taking one from the caller.
		mQueue = Volley.newRequestQueue(context);
		this.list = cosmicList;
		// 实例化
		inflater = LayoutInflater.from(context);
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			// 关联布局文件：将xml布局转化成View对象（或控件）
			convertView = inflater.inflate(R.layout.item_cosmic, null);
			// 获得控件
			holder.tv_cosmic_ranking = (TextView) convertView
					.findViewById(R.id.tv_cosmic_ranking);
			holder.img_cosmic_head = (CircleImageView) convertView
					.findViewById(R.id.img_cosmic_head);
			holder.img_cosmic_no = (ImageView) convertView
					.findViewById(R.id.img_cosmic_no);
			holder.tv_cosmic_name = (TextView) convertView
					.findViewById(R.id.tv_cosmic_name);
			holder.tv_cosmic_step = (TextView) convertView
					.findViewById(R.id.tv_cosmic_step);
			holder.prBar_step = (ProgressBar) convertView
					.findViewById(R.id.prBar_step);
			holder.tv_cosmic_good = (TextView) convertView
					.findViewById(R.id.tv_cosmic_good);
			holder.img_cosmic_good = (ImageView) convertView
					.findViewById(R.id.img_cosmic_good);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置数据
		holder.tv_cosmic_ranking.setText((position + 1) + "");

		// The rank is the position plus one, so the list must already be in ranking order.
		// Positions 0 to 2 get their own badge, and later rows use INVISIBLE rather than GONE, so
		// the badge keeps its space in the layout.
		switch (position) {
		case 0:
			holder.img_cosmic_no.setVisibility(View.VISIBLE);
			holder.img_cosmic_no.setImageResource(R.drawable.icon_cosmic_no1);
			break;
		case 1:
			holder.img_cosmic_no.setVisibility(View.VISIBLE);
			holder.img_cosmic_no.setImageResource(R.drawable.icon_cosmic_no2);
			break;
		case 2:
			holder.img_cosmic_no.setVisibility(View.VISIBLE);
			holder.img_cosmic_no.setImageResource(R.drawable.icon_cosmic_no3);
			break;

		default:
			holder.img_cosmic_no.setVisibility(View.INVISIBLE);
			holder.img_cosmic_no.setImageResource(R.drawable.icon_cosmic_no1);
			break;
		}

		holder.img_cosmic_head.setDefaultImageResId(R.drawable.icon_person_head);
		holder.img_cosmic_head
				.setErrorImageResId(R.drawable.icon_person_head);
		// A new ImageLoader with a RoundBitmapCache is built on every bind over the adapter's own
		// queue.
		ImageLoader imageLoader = new ImageLoader(mQueue, new RoundBitmapCache());
		holder.img_cosmic_head.setImageUrl(
				list.get(position).getString("head_portrait"), imageLoader);

		holder.tv_cosmic_name.setText(list.get(position).getString("fullname"));
		// Example: num 12000, today_interest_money 0.5 and richusername X give the text
		// "12000步≈0.5%≈X".
		holder.tv_cosmic_step.setText(list.get(position).getString("num")
				+ "步≈"
				+ list.get(position).getString("today_interest_money") + "%≈"
				+ list.get(position).getString("richusername"));
		// The step count is read as an int here and for the bar. A count of 20000 or more switches
		// the text to the first colour, so 19999 stays in the second colour.
		if (list.get(position).getInt("num") >= 20000) {
			holder.tv_cosmic_step.setTextColor(Color.parseColor("#F69205"));
		} else {
			holder.tv_cosmic_step.setTextColor(Color.parseColor("#333333"));
		}
		// The bar's progress is set to the raw step count, not to a percentage.
		holder.prBar_step.setProgress(list.get(position).getInt("num"));
		holder.tv_cosmic_good.setText(list.get(position)
				.getString("praiseNum"));
		// When is_praise is "Y" the row shows the unchecked icon and sets a listener that reports
		// (0, position). Any other value shows the checked icon and removes the listener, so a
		// recycled row cannot fire for an earlier record.
		if (list.get(position).getString("is_praise").equals("Y")) {
			holder.img_cosmic_good
					.setImageResource(R.drawable.icon_cosmic_good_unchecked);
			
			// The position is copied into a final local so the anonymous listener captures the
			// index of this bind.
			final int i = position;
			
			holder.img_cosmic_good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickGood.onclick(0, i);
				}
			});
		} else {
			holder.img_cosmic_good
					.setImageResource(R.drawable.icon_cosmic_good_checked);
			holder.img_cosmic_good.setOnClickListener(null);
		}

		return convertView;
	}

	private class Holder {
		// 定义对象
		private TextView tv_cosmic_ranking;
		private CircleImageView img_cosmic_head;
		private ImageView img_cosmic_no;
		private TextView tv_cosmic_name;
		private TextView tv_cosmic_step;
		private ProgressBar prBar_step;
		private TextView tv_cosmic_good;
		private ImageView img_cosmic_good;
	}

}
