/*
 * Shows a fund's logo, title, amount and two text blocks, and lets the user share them. The host
 * FundRedDetailActivity supplies both the Volley queue and the data. In onCreate the fragment
 * registers an UpdateView callback that fills the views and stores the share fields, so the
 * activity must call it only after onCreateView has bound those views. Tapping the share row opens
 * the OnekeyShare dialog from the stored fields and at once posts a share-statistics request
 * carrying the user token and the stored identity.
 */
package com.ralterex.run.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.fund.FundRedDetailActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;

import java.util.HashMap;
import java.util.Map;

public class Fragment_Fund_Detail extends Fragment {

	/**
	 * Queue borrowed from the host activity; the image loader and the statistics request both go
	 * through it.
	 */
	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	private Context mContext;
	private SharedPreferences preferences;  

	private CircleImageView img_fund_logo;
	private TextView tv_fund_title;
	private TextView tv_fund_money;
	private TextView tv_fund_content_1;
	private TextView tv_fund_content_2;
	private LinearLayout lin_fund_share;
	
	//分享用
	private String Share_Logo = "";
	private String Share_Title = "";
	private String Share_Content = "";
	private String Share_Url = "";
	/**
	 * Identity is sent only with the share-statistics request, not in the shared content.
	 */
	private String Identity = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
		// The cast requires the host to be FundRedDetailActivity; any other activity throws
		// ClassCastException here.
		mQueue = ((FundRedDetailActivity) getActivity()).getRequestQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
		((FundRedDetailActivity) getActivity())
				.setUpdateView(new FundRedDetailActivity.UpdateView() {
					@Override
					public void updateView(String fund_logo,
										   String fund_title, String fund_money, String fund_content_1,
										   String fund_content_2,String share_logo,
										   String share_title,String share_content,String share_url,String identity) {
						// The logo is fetched through the image loader built above, so it uses the
						// activity's queue and the bitmap cache.
						img_fund_logo.setImageUrl(fund_logo, imageLoader);
						tv_fund_title.setText(fund_title);
						tv_fund_money.setText(fund_money);
						tv_fund_content_1.setText(fund_content_1);
						tv_fund_content_2.setText(fund_content_2);
						tv_fund_title.setText(fund_title);
						tv_fund_title.setText(fund_title);

						// Kept in fields so a later tap on the share row and the statistics
						// request read the latest values; before the first callback they keep
						// their initial values.
						Share_Logo = share_logo;
						Share_Title = share_title;
						Share_Content = share_content;
						Share_Url = share_url;
						Identity = identity;
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fund_detail, container,
				false);
		initView(view);

		return view;
	}

	private void initView(View view) {
		img_fund_logo = (CircleImageView) view
				.findViewById(R.id.img_fund_logo);
		tv_fund_title = (TextView) view.findViewById(R.id.tv_fund_title);
		tv_fund_money = (TextView) view.findViewById(R.id.tv_fund_money);
		tv_fund_content_1 = (TextView) view
				.findViewById(R.id.tv_fund_content_1);

		lin_fund_share = (LinearLayout) view
				.findViewById(R.id.lin_fund_share);

		lin_fund_share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A null platform skips setPlatform below, so the dialog lets the user pick the
				// target.
				showShare(false, null, false);
			}
		});

		
		tv_fund_content_2 = (TextView) view
				.findViewById(R.id.tv_fund_content_2);
	}
	
	private void showShare(boolean silent, String platform,boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
	
		// 标题
		oks.setTitle(Share_Title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(Share_Url);
		// 分享文本
		oks.setText(Share_Content);
		// The same link serves as both the title link and the content link.
		oks.setUrl(Share_Url);
		oks.setImageUrl(Share_Logo);
	
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}
	
		// 在自动授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
	
		// 启动分享GUI
		oks.show(mContext);
		// The statistics call is queued right after the dialog opens, so it is sent whether or not
		// the user completes a share.
		putShareToken();
	}

	// 上报分享统计
	private void putShareToken() {
		// Both listeners are empty: the report's response and any error are dropped and nothing on
		// screen changes.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.app.example/system/index.php/Product/Capital/ShareStatistical/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("identity", Identity);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
}
