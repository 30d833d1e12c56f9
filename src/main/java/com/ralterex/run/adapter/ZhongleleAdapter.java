/*
 * Shows rows holding an image, a participant count and an end time taken from list maps. The
 * constructor creates a Volley request queue owned by this adapter. Each bind builds a new
 * ImageLoader with a fresh BitmapCache over that queue before loading the row's picture.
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
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.NetResizableImageView;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class ZhongleleAdapter extends BaseAdapter{
	
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;
	private LayoutInflater inflater;
	/**
	 * Created once in the constructor, so every image request from this adapter runs on the same
	 * queue.
	 */
	private RequestQueue mQueue;
	
	private class Holder{
		private NetResizableImageView img_zhonglele;
		private TextView tv_zhonglele_join;
		private TextView tv_zhonglele_end;
	}
	
	public ZhongleleAdapter(Context context, List<PathMap> list){
		this.list = list;
		inflater = LayoutInflater.from(context);
		mQueue = Volley.newRequestQueue(context);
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
			
			convertView = inflater.inflate(R.layout.item_zhonglele, null);
			holder.img_zhonglele = (NetResizableImageView)convertView.findViewById(R.id.img_zhonglele);
			holder.tv_zhonglele_join = (TextView)convertView.findViewById(R.id.tv_zhonglele_join);
			holder.tv_zhonglele_end = (TextView)convertView.findViewById(R.id.tv_zhonglele_end);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The "join_num" string is shown as-is, followed by a fixed suffix.
		holder.tv_zhonglele_join.setText(list.get(position).getString("join_num")+"人参加");
		holder.tv_zhonglele_end.setText(list.get(position).getString("end_time"));
		
		// A new loader and cache are made on each call, so images cached for one row's loader are
		// not shared with other rows' loaders.
		ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
		// The same drawable serves as the placeholder while loading and as the fallback on
		// failure, so a row never shows an empty image slot.
		holder.img_zhonglele.setDefaultImageResId(R.drawable.bg_market_default);
		holder.img_zhonglele.setErrorImageResId(R.drawable.bg_market_default);
		holder.img_zhonglele.setImageUrl(list.get(position).getString("pic"), imageLoader);
		
		return convertView;
	}

}
