/*
 * Binds news-style PathMap records to item_consultation rows showing a title, a source, a time, a
 * category and a thumbnail. On every tenth row after the first it may also show a banner ad.
 * getView recycles rows through a Holder kept in the view tag and loads thumbnails with one
 * ImageLoader over the caller's RequestQueue. An AD_IS_CAN_OPEN flag read from the given
 * SharedPreferences decides whether the banner container is shown. initBanner then builds a new
 * banner view, puts it in that container and starts its request.
 */
package com.ralterex.run.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.imageview.NetConsultationImageView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ConsultationAdapter extends BaseAdapter {

	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Scratch reference overwritten on each bind.
	 */
	private Holder holder = null;

	private SharedPreferences preferences;

	public ConsultationAdapter(Context context,
			List<PathMap> consultationList, RequestQueue mQueue,
			SharedPreferences preferences) {
		this.list = consultationList;
		// The context is needed for the banner, which casts it to Activity, and for the analytics
		// event. A context that is not an Activity makes initBanner throw a ClassCastException.
		this.context = context;
		this.preferences = preferences;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation and the view lookups happen only for a new row, and recycled rows take their
		// Holder from the tag.
		if (convertView == null) {
			holder = new Holder();
			// 关联布局文件：将xml布局转化成View对象（或控件）
			convertView = inflater.inflate(R.layout.item_consultation, null);
			// 获得控件
			holder.tv_consultation_title = (TextView) convertView
					.findViewById(R.id.tv_consultation_title);
			holder.tv_consultation_source = (TextView) convertView
					.findViewById(R.id.tv_consultation_source);
			holder.tv_consultation_time = (TextView) convertView
					.findViewById(R.id.tv_consultation_time);
			holder.tv_consultation_classification = (TextView) convertView
					.findViewById(R.id.tv_consultation_classification);
			holder.img_consultation_logo = (NetConsultationImageView) convertView
					.findViewById(R.id.img_consultation_logo);
			holder.bannerContainer = (ViewGroup) convertView
					.findViewById(R.id.bannerContainer);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置数据
		holder.tv_consultation_title.setText(list.get(position).getString(
				"title"));
		holder.tv_consultation_source.setText(list.get(position).getString(
				"newsman"));
		holder.tv_consultation_time.setText(list.get(position).getString(
				"fbtime"));
		holder.tv_consultation_classification.setText(list.get(position)
				.getString("class_name"));
		String headUrl = list.get(position).getString("thumb");
		holder.img_consultation_logo
				.setDefaultImageResId(R.drawable.bg_consultation_default);
		// The thumbnail is requested only when thumb is neither null nor empty.
		if (headUrl != null && !headUrl.equals("")) {
			holder.img_consultation_logo.setImageUrl(
					list.get(position).getString("thumb"), imageLoader);
		}

		// 每10条显示一个广告位（第一条除外）
		if ((position % 10 == 0) && (position != 0)) {
			// The flag must equal "can" exactly, and a missing key reads as the empty default,
			// which hides the banner. For example, position 20 with the flag set to "can" shows
			// and loads a banner, while positions 0 and 15 always hide it.
			if (preferences.getString("AD_IS_CAN_OPEN", "").equals("can")) {
				Log.v("can", "can");
				holder.bannerContainer.setVisibility(View.VISIBLE);
				initBanner(holder.bannerContainer);
			} else {
				Log.v("can", "not");
				holder.bannerContainer.setVisibility(View.GONE);
			}
		} else {
			// Every other row hides the container, because a recycled row may still hold a banner
			// from an earlier position.
			holder.bannerContainer.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Each call builds a new banner and sends a new request, so a qualifying row that scrolls back
	 * into view loads another banner.
	 */
	private void initBanner(ViewGroup bannerContainer) {
		// 创建Banner广告
		BannerView bv = new BannerView((Activity) context, ADSize.BANNER,
				"YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");
		// 设置自动刷新间隔30s
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(int errorCode) {
			}

			@Override
			public void onADReceiv() {
				// An analytics event is logged each time an ad arrives, and onNoAD does nothing.
				MobclickAgent.onEvent(context, "ClickInformationlistBanner_GDT");
			}
		});
		// Clearing the container first leaves a recycled container with one banner, instead of a
		// new one stacked on the old.
		bannerContainer.removeAllViews();
		bannerContainer.addView(bv);
		// 发送广告请求
		bv.loadAD();
	}

	private class Holder {
		// 定义对象
		private TextView tv_consultation_title;
		private TextView tv_consultation_source;
		private TextView tv_consultation_time;
		private TextView tv_consultation_classification;
		private NetConsultationImageView img_consultation_logo;

		private ViewGroup bannerContainer;
	}

}
