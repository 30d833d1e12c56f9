/*
 * Shows the guarantee product screen: an ad banner pager as the list header above an expandable
 * list of product groups, all refilled from one product-list request. initView wires the
 * pull-to-refresh, header and adapter and then fetches, and each pull calls getProductList again.
 * A successful reply rebuilds the banner pages and dot indicators from its ad list and swaps the
 * product groups in place, expanding every group. Banner and child taps log an analytics event and
 * open the item's link in a web activity, and page selection moves the highlighted dot.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.adapter.WealthExpandableAdapter;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonStep;
import com.ralterex.run.util.CommonWebShareActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.web.BuyWebActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuaranteeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
ViewPager.OnPageChangeListener{
	

	private View view_header;
	private ViewPager adv_pager;
	private ViewGroup viewGroup;
	private ExpandableListView elv_wealth;
	private SwipeRefreshLayout swipe_container;

	private RequestQueue mQueue;
	private ImageLoader imageLoader;

	private SharedPreferences preferences;
	/**
	 * The adapter holds this same list object, so updates clear and refill it rather than replace
	 * it; assigning a new list here would leave the adapter showing old data.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private Context mContext;
	private WealthExpandableAdapter wealthExpandableAdapter;
	/**
	 * Banner pages, their dots and the ad entries share indices: page i shows advList entry i and
	 * is marked by dot i.
	 */
	private List<View> advPics = new ArrayList<View>();
	private List<ImageView> dotList = new ArrayList<ImageView>();
	
	private List<PathMap> advList = new ArrayList<PathMap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext())
				.getRequestQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout is not attached to or measured against the
		// container here.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_wealth, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		swipe_container = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		// The four colours cycle in the refresh spinner.
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.white);
		swipe_container.setOnRefreshListener(this);

		elv_wealth = (ExpandableListView) view.findViewById(R.id.elv_wealth);

		view_header = View.inflate(getActivity(),
				R.layout.item_wealth_viewpager, null);
		adv_pager = (ViewPager) view_header.findViewById(R.id.adv_pager);
		viewGroup = (ViewGroup) view_header.findViewById(R.id.viewGroup);

		// The false flag makes the banner header non-selectable, so taps on it are not reported as
		// list item clicks.
		elv_wealth.addHeaderView(view_header, null, false);
		// A null indicator hides the default expand arrow; groups are expanded in code after each
		// load instead.
		elv_wealth.setGroupIndicator(null);

		wealthExpandableAdapter = new WealthExpandableAdapter(mContext, list,
				imageLoader);
		elv_wealth.setAdapter(wealthExpandableAdapter);
		elv_wealth
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						HashMap<String,String> map = new HashMap<String, String>();
						// Example: tapping the first child of the second group reads
						// list[1].listdate[0]; its identity goes to analytics and its open_url to
						// the purchase page.
						map.put("productionID", list.get(groupPosition)
								.getList("listdate", PathMap.class)
								.get(childPosition).getString("identity"));
						MobclickAgent.onEvent(mContext,"ClickSafeguardProduction", map);
						startActivity(new Intent(mContext, BuyWebActivity.class)
								.putExtra(
								"url",
								list.get(groupPosition)
										.getList("listdate", PathMap.class)
										.get(childPosition).getString("open_url")));
						// Returning true marks the click as handled.
						return true;
					}
				});

		// Loading starts as soon as the views exist, so every new view for this fragment triggers
		// a fresh request.
		getProductList();
	}

	// 获取产品列表
	private void getProductList() {
		// The spinner is shown before the request; both the success and error callbacks turn it
		// off first thing.
		swipe_container.setRefreshing(true);
		// The app version name and stored token are embedded as path segments; with no token
		// stored an empty segment is sent.
		StringRequest req = new StringRequest(Request.Method.GET,
				"https://api.app.example/system/index.php/Product/Product/productNewlist/alt/json/version/"
						+ CommonStep.getVersionName(mContext) + "/token/"
						+ preferences.getString("_USER_TOKEN", ""),
						new Response.Listener<String>() {
							@SuppressWarnings("static-access")
							@Override
							public void onResponse(String response) {
								swipe_container.setRefreshing(false);
								PathMap result = new PathMap(response);
								// Any other status leaves the current banner and products
								// untouched.
								if (result.getInt("status") == 200) {
									PathMap show_data = result
											.getPathMap("show_data");

									// All banner state is emptied first because initViewPager
									// appends pages and dots; without this each refresh would
									// double them.
									viewGroup.removeAllViews();
									advPics.clear();
									dotList.clear();
									advList.clear();
									// advList must be filled before initViewPager, which creates
									// one page per entry.
									advList.addAll(show_data.getList("adlist",
											PathMap.class));
									initViewPager();

									list.clear();
									list.addAll(show_data.getList("product_list",
											PathMap.class));
									wealthExpandableAdapter.notifyDataSetChanged();
									
									// Every group is opened so products show without tapping
									// headers; three groups mean expandGroup(0), (1) and (2).
									for (int i = 0; i < list.size(); i++) {
											elv_wealth.expandGroup(i);
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								swipe_container.setRefreshing(false);
							}
						});
		mQueue.add(req);
	}

	private void initViewPager() {
		for (int i = 0; i < advList.size(); i++) {
			// Pages are created empty; their images are set when the pager instantiates each one.
			NetworkImageView img = new NetworkImageView(mContext);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			advPics.add(img);
		}
		// A new adapter on each load makes the pager read the page count from advPics again.
		adv_pager.setAdapter(new ViewPagerAdapter());
		adv_pager.setCurrentItem(0);
		adv_pager.setOnPageChangeListener(this);
		// Asking the parents not to intercept stops the list and refresh layout from taking
		// horizontal drags; returning false still lets the pager handle the event.
		adv_pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 阻止父控件拦截横向滑动
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		dotList = new ArrayList<ImageView>();
		for (int i = 0; i < advPics.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			ImageView m = new ImageView(mContext);
			// Dot 0 starts highlighted to match setCurrentItem(0) above.
			if (i == 0) {
				m.setBackgroundResource(R.drawable.dian1);
			} else {
				m.setBackgroundResource(R.drawable.dian2);
			}
			m.setLayoutParams(params);
			viewGroup.addView(m);
			dotList.add(m);
		}
	}

	@Override
	public void onRefresh() {
		getProductList();
	}

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count follows advPics, which holds one view per ad entry.
			return advPics.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Pages are the views themselves, so identity comparison is enough.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(advPics.get(position));
			if (advPics.get(position) != null) {
				NetworkImageView img = (NetworkImageView) advPics.get(position);
				// position is final so the click handler opens the link of the ad at that same
				// index.
				img.setImageUrl(advList.get(position).getString("ad_image_url"), imageLoader);
				advPics.get(position).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MobclickAgent.onEvent(mContext, "ClickSafeguardBanner");
								startActivity(new Intent(mContext,
										CommonWebShareActivity.class)
										.putExtra("url", advList.get(position)
												.getString("ad_open_url")));
							}
						});
			}
			return advPics.get(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Example: with three dots and page 2 selected, dots 0 and 1 get dian2 and dot 2 gets
		// dian1.
		for (int i = 0; i < dotList.size(); i++) {
			if (i == position) {
				dotList.get(i).setBackgroundResource(R.drawable.dian1);
			} else {
				dotList.get(i).setBackgroundResource(R.drawable.dian2);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page start and end calls bracket the time this fragment is visible for analytics.
		MobclickAgent.onPageStart("GuaranteeFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GuaranteeFragment");
	}
}
