/*
 * Binds fund cards into a list, each tinted with one colour taken from the row's colour string.
 * Logos load through a Volley ImageLoader over the given RequestQueue, with a new BitmapCache as
 * its cache. The same parsed colour is applied to the logo border, the card header background, the
 * button background and the centre image background. The title, progress bar and three content
 * lines come from other keys of the row.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.ResizableImageView;
import com.ralterex.run.widget.RoundImageView;
import com.ralterex.run.widget.SquareTextView;

import java.util.ArrayList;
import java.util.List;

public class FundAdapter extends BaseAdapter {

	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	private Holder holder=null;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	
	public FundAdapter(Context context, List<PathMap> list,RequestQueue mQueue) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		// Each adapter builds its own loader and cache on the caller's queue, so the cache lives
		// as long as the adapter.
		imageLoader = new com.android.volley.toolbox.ImageLoader(mQueue, new BitmapCache());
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_fund, null);
			holder.lin_fund_top = (LinearLayout) convertView.findViewById(R.id.lin_fund_top);
			holder.img_fund_logo = (RoundImageView) convertView.findViewById(R.id.img_fund_logo);
			holder.tv_fund_title = (TextView) convertView.findViewById(R.id.tv_fund_title);
			holder.progressBar_fund = (ProgressBar) convertView.findViewById(R.id.progressBar_fund);
			holder.img_fund_center = (ResizableImageView) convertView.findViewById(R.id.img_fund_center);
			holder.tv_fund_content_1 = (TextView) convertView.findViewById(R.id.tv_fund_content_1);
			holder.tv_fund_content_2 = (TextView) convertView.findViewById(R.id.tv_fund_content_2);
			holder.tv_fund_content_3 = (TextView) convertView.findViewById(R.id.tv_fund_content_3);
			holder.tv_fund_btn = (SquareTextView) convertView.findViewById(R.id.tv_fund_btn);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		// Color.parseColor throws IllegalArgumentException when colour is not a recognised colour
		// string such as #RRGGBB, so every row must carry a valid value.
		holder.img_fund_logo.setBorderColor(Color.parseColor(list.get(position).getString("colour")));
		holder.img_fund_logo.setImageUrl(list.get(position).getString("logo"), imageLoader);
		
		// This cast requires the layout to give lin_fund_top a GradientDrawable background, such
		// as a shape drawable. Otherwise it throws ClassCastException. mutate() gives this card its
		// own colour instead of recolouring the state every card's drawable shares.
		GradientDrawable myGrad = (GradientDrawable)holder.lin_fund_top.getBackground().mutate(); 
		myGrad.setColor(Color.parseColor(list.get(position).getString("colour")));
		
		holder.tv_fund_title.setText(list.get(position).getString("name"));
		// baifen is read as a long and narrowed to int; the ProgressBar clamps the result to its
		// own range.
		holder.progressBar_fund.setProgress((int) list.get(position).getLong("baifen"));
		holder.tv_fund_content_1.setText(list.get(position).getString("all_money"));
		holder.tv_fund_content_2.setText(list.get(position).getString("have_money"));
		// Joins num and list_tisi on one line with two full-width spaces between them.
		holder.tv_fund_content_3.setText(list.get(position).getString("num")+"　　"+list.get(position).getString("list_tisi"));
		//设置按钮文字和背景颜色
		holder.tv_fund_btn.setText(list.get(position).getString("button_tisi"));
		// The button background must also be a GradientDrawable; mutating it lets each card's
		// button keep its own tint.
		GradientDrawable gd_btn = (GradientDrawable)holder.tv_fund_btn.getBackground().mutate(); 
		gd_btn.setColor(Color.parseColor(list.get(position).getString("colour")));
		//设置图片背景颜色
		holder.img_fund_center.setBackgroundColor(Color.parseColor(list.get(position).getString("colour")));
		
		return convertView;
	}

	/**
	 * Caches a card's child views in the card's tag, so recycled cards skip repeated lookups.
	 */
	private class Holder {
		private LinearLayout lin_fund_top;
		private RoundImageView img_fund_logo;
		private ProgressBar progressBar_fund;
		private TextView tv_fund_title,tv_fund_content_1,tv_fund_content_2,tv_fund_content_3;
		private ResizableImageView img_fund_center;
		private SquareTextView tv_fund_btn;
	}

}
