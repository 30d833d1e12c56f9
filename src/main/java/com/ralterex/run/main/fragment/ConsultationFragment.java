/*
 * Shows a news list with an advert carousel as its header, loading pages from a JSON endpoint
 * through a shared Volley queue. getConsultationList posts the current page number and the user
 * token. Its response handler appends news rows to list, rebuilds the carousel from the advert
 * list and records the server's paging counters. Pull-to-refresh, the two update callbacks from
 * the parent fragment and the activity, and scrolling to the bottom all reset or advance
 * page_consultation and then call getConsultationList again.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.ConsultationAdapter;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.web.ConsultationWebActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultationFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {

	private ListView lv_consultation;
	private TextView pager_title;
	private SwipeRefreshLayout swipe_container;
	/**
	 * Backs ConsultationAdapter directly, so every change here is followed by
	 * notifyDataSetChanged; a refresh clears it and the page-1 response refills it.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private Context mContext;

	private SharedPreferences preferences;

	private ConsultationAdapter consultationAdapter;
	/**
	 * Page number sent with the next request; it is moved forward before a load-more and moved
	 * back when that load fails, so it stays on the last page that loaded.
	 */
	private int page_consultation = 1;
	private int page_size_consultation = 10;
	/**
	 * Set from the server's reply; both start at 1, so scrolling to the bottom before any reply
	 * shows the no-more-data toast instead of requesting page 2.
	 */
	private int nowpage = 1;
	private int totalpages = 1;

	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The host must be a DabuMainActivity, and the parent fragment a HealthFragment below, or
		// these casts throw ClassCastException.
		handler = ((DabuMainActivity) getActivity()).handler;
		preferences = Common.getSharedPreferences(mContext);

		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext())
				.getRequestQueue();

		// 刷新资讯
		((HealthFragment) getParentFragment())
				.setUpdateConsultation(new HealthFragment.UpdateConsultation() {

					// Uses consultationAdapter, which initView creates, so this callback must only
					// fire after onCreateView has run.
					@Override
					public void updateView() {
						page_consultation = 1;
						list.clear();
						consultationAdapter.notifyDataSetChanged();
						getConsultationList();
					}
				});
		// 刷新资讯
		((DabuMainActivity) getActivity())
				.setUpdateHealthConsultion(new DabuMainActivity.UpdateHealthConsultion() {

					@Override
					public void updateView() {
						page_consultation = 1;
						list.clear();
						consultationAdapter.notifyDataSetChanged();
						getConsultationList();
					}
				});
	}

	/**
	 * Parallel to advList: the page view at index i shows and opens advert i, so both lists are
	 * cleared and refilled together.
	 */
	private List<View> advPics = new ArrayList<View>();
	private List<PathMap> advList = new ArrayList<PathMap>();
	private ViewPager adv_pager;
	private View view_header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_consultation, container,
				false);
		initView(view);

		return view;
	}

	private void initView(View view) {
		imageLoader = new ImageLoader(mQueue, new BitmapCache());

		swipe_container = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		// 设置刷新progress的颜色
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.white);
		// 设置刷新事件监听
		swipe_container.setOnRefreshListener(this);

		lv_consultation = (ListView) view.findViewById(R.id.lv_consultation);
		consultationAdapter = new ConsultationAdapter(mContext, list, mQueue,
				preferences);

		view_header = View.inflate(getActivity(),
				R.layout.item_consultation_viewpager, null);
		pager_title = (TextView) view_header.findViewById(R.id.pager_title);
		adv_pager = (ViewPager) view_header.findViewById(R.id.adv_pager);

		// The header is added before setAdapter, so the ListView wraps the adapter and the header
		// takes position 0.
		lv_consultation.addHeaderView(view_header);
		lv_consultation.setAdapter(consultationAdapter);
		lv_consultation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the header row has no list item behind it
				if (parent.getAdapter().getItemId(position) < 0) {
					return;
				}
				// The code uses the item id of a data row as its index into list, so this depends
				// on ConsultationAdapter returning row positions as ids.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type_name",
						list.get((int) parent.getAdapter()
								.getItemId(position)).getString("class_name"));
				map.put("identity",
						list.get((int) parent.getAdapter()
								.getItemId(position)).getString("identity"));
				MobclickAgent.onEvent(mContext, "ClickInformationWithType", map);
				startActivity(new Intent(mContext, ConsultationWebActivity.class)
						.putExtra("url", list.get((int) parent
								.getAdapter().getItemId(position))
								.getString("open_url")));
			}
		});

		lv_consultation.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 如果滑到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (nowpage < totalpages) {
							page_consultation += 1;
							// 加载数据
							((BaseFragmentActivity) mContext).startLoading();
							getConsultationList();
						} else {
							Toast.makeText(mContext, "没有更多数据！",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		getConsultationList();
	}

	/**
	 * 资讯列表
	 */
	private void getConsultationList() {
		// getParams is read when Volley builds the request body, so the page sent is the value of
		// page_consultation at that moment.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.example/system/index.php/Happy/NewsApi/newsDataList/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						swipe_container.setRefreshing(false);
						PathMap pathMap = new PathMap(response);
						// Status 200 appends the news rows and replaces the adverts; any other
						// status leaves the list unchanged and rolls back page_consultation.
						if (pathMap.getInt("status") == 200) {
							if (pathMap.get("show_data") != null) {
								PathMap show_data = pathMap
										.getPathMap("show_data");
								// If the reply gives nowpage 2 and totalpages 5, the next bottom
								// scroll requests page 3; once nowpage reaches 5, only the toast
								// appears.
								nowpage = show_data.getInt("nowpage");
								totalpages = show_data.getInt("totalpages");
								if (show_data.get("newslist") != null) {
									list.addAll(show_data.getList("newslist",
											PathMap.class));
								}
								if (show_data.get("advertlist") != null) {
									// advPics is emptied here because initViewPager only appends
									// views; without this a second reply would leave stale pages
									// in the carousel.
									advPics.clear();
									advList.clear();
									advList.addAll(show_data.getList(
											"advertlist", PathMap.class));
									initViewPager();
								}

							}
						} else if (pathMap.getInt("status") == 250) {
							// Hands the server message to the activity's handler with what set to
							// 250, so the activity decides how to show it.
							Message message = new Message();
							message.what = 250;
							message.arg1 = 0;
							message.obj = pathMap.getString("message");
							handler.sendMessage(message);
							// Rolls back the load-more increment, for example from page 3 to 2, so
							// the next bottom scroll asks for page 3 again; page 1 stays at 1.
							if (page_consultation > 1) {
								page_consultation--;
							} else {
								page_consultation = 1;
							}
						} else {
							if (page_consultation > 1) {
								page_consultation--;
							} else {
								page_consultation = 1;
							}
						}
						consultationAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						swipe_container.setRefreshing(false);
						// A network or parse failure also undoes a load-more increment, but the
						// news already shown is kept.
						if (page_consultation > 1) {
							page_consultation--;
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("page", page_consultation + "");
				map.put("page_size", page_size_consultation + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ConsultationFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ConsultationFragment");
	}

	@Override
	public void onRefresh() {
		page_consultation = 1;
		list.clear();
		consultationAdapter.notifyDataSetChanged();
		getConsultationList();
	}

	/**
	 * 广告ViewPager
	 */
	private void initViewPager() {
		// One image view is made per advert; images load only when the pager instantiates each
		// page.
		for (int i = 0; i < advList.size(); i++) {
			NetworkImageView img = new NetworkImageView(mContext);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			advPics.add(img);
		}
		if (!advList.isEmpty()) {
			pager_title.setText(advList.get(0).getString("title"));
		}
		// A new adapter is set on every call, so the pager rebuilds its pages from the refilled
		// lists and returns to the first advert.
		adv_pager.setAdapter(new ViewPagerAdapter());
		adv_pager.setCurrentItem(0);
		// 設置ViewPager監聽事件
		adv_pager.setOnPageChangeListener(this);
		adv_pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				}
				// 不允许父控件拦截事件，由自己获取事件
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

	}

	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return advPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(advPics.get(position));
		}

		/**
		 * Adds the stored view for this index rather than building a new one, then binds advert
		 * data at the same index, so the adapter relies on both lists being the same length.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(advPics.get(position));
			if (advPics.get(position) != null) {
				NetworkImageView img = (NetworkImageView) advPics.get(position);
				img.setDefaultImageResId(R.drawable.bg_consultation_default);
				img.setImageUrl(advList.get(position).getString("image"),
						imageLoader);
				advPics.get(position).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MobclickAgent.onEvent(mContext,
										"ClickInformationBanner");
								// Banner clicks pass the advert's URL, title, summary text and
								// image to the web page; news rows pass only the URL.
								Bundle bundle = new Bundle();
								bundle.putString("url", advList.get(position)
										.getString("open_url"));
								bundle.putString("web_title", advList.get(
										position).getString("title"));
								bundle.putString("web_description",
										advList.get(position).getString(
												"simpleness"));
								bundle.putString("web_image", advList.get(
										position).getString("image"));
								startActivity(new Intent(mContext,
										ConsultationWebActivity.class)
										.putExtras(bundle));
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

	/**
	 * Keeps the caption under the carousel in step with the visible advert, using the same index
	 * into advList as the pager.
	 */
	@Override
	public void onPageSelected(int position) {
		pager_title.setText(advList.get(position).getString("title"));
	}
}
