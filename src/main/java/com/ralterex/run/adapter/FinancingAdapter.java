/*
 * Binds financing product rows (logo, title, today's interest and held money) into a ListView,
 * loading logos through the Universal Image Loader singleton. When the list is empty, setUpData
 * adds a placeholder image as a header of that same ListView, and removeData takes it off again.
 * Callers must drive both, because getView never touches the header.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class FinancingAdapter extends BaseAdapter {

	private Context context;
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Holder of the row currently being bound; getView overwrites it on each call, so it is only
	 * meaningful within that call.
	 */
	private Holder holder=null;
	private ImageLoader imageLoader;
	private ListView lv;
    private ImageView iv;
	
	public FinancingAdapter(Context context, List<PathMap> list,ListView lv) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.lv = lv;
	}
	
	/**
	 * Adds the placeholder only when the list has no rows; each such call creates a new ImageView
	 * and stores it in iv.
	 */
	public void setUpData(){
		if (list.size()==0 || list == null || list.isEmpty()) {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			iv = new ImageView(context);
			iv.setImageResource(R.drawable.null_data);
			iv.setLayoutParams(params);
			iv.setBackgroundColor(Color.WHITE);
			// Top padding of 80 pixels pushes the placeholder image down from the top of the list.
			iv.setPadding(0, 80, 0, 0);
			lv.addHeaderView(iv);
		}
	}
	
	/**
	 * Removes only the header this adapter added, and does nothing before setUpData has created
	 * one.
	 */
	public void removeData(){
		if (iv!=null) {
			lv.removeHeaderView(iv);
		}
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
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_financing, null);
			holder.img_financing_logo = (ImageView) convertView
					.findViewById(R.id.img_financing_logo);
			holder.tv_financing_title = (TextView) convertView
					.findViewById(R.id.tv_financing_title);
			holder.tv_financing_profit = (TextView) convertView
					.findViewById(R.id.tv_financing_profit);
			holder.tv_financing_hold = (TextView) convertView
					.findViewById(R.id.tv_financing_hold);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Every field is reset from the row's data on each call, so a recycled view never keeps a
		// previous row's values.
		PathMap p = list.get(position);
		imageLoader.displayImage(p.getString("logo_image_url"),
				holder.img_financing_logo);
		holder.tv_financing_title.setText(p.getString("title"));
		holder.tv_financing_profit
				.setText(p.getString("list_today_interest"));
		holder.tv_financing_hold.setText(p.getString("money"));
		return convertView;
	}

	private class Holder {
		private ImageView img_financing_logo;
		private TextView tv_financing_title, tv_financing_profit,
				tv_financing_hold;
	}

}
