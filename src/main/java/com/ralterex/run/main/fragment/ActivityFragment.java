/*
 * Shows a paged list of activity entries fetched by POST, with pull-to-refresh, load-more on
 * scrolling to the bottom, and a web screen opened on tap. onCreate takes the host's handler, the
 * preferences and the shared Volley queue, and registers a reload callback with the host.
 * onCreateView then builds the list and fires the first request. Each response appends its rows to
 * the list that backs the adapter and stores the server's total and current page numbers, which
 * gate the next load. A refresh, or the host's callback, resets to page 1, clears the list and
 * requests again.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.ActivityAdapter;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.web.ActivityWebActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ListView lv_activity;
	private Context mContext;
	private SwipeRefreshLayout swipe_container;
	private ActivityAdapter activityAdapter;

	/**
	 * This list is the same one handed to the adapter; it only changes by clear and addAll, each
	 * followed by notifyDataSetChanged.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();

	/**
	 * The page sent in the next request. It rolls back when a load fails.
	 */
	private int page_activity = 1;
	private int page_size_activity = 10;
	/**
	 * Both start at 1, so a scroll to the bottom before the first response only shows the
	 * no-more-data toast.
	 */
	private int total_activity = 1;
	private int current_activity = 1;

	private RequestQueue mQueue;
	private SharedPreferences preferences;

	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The host must be a DabuMainActivity, or this cast throws; status-250 messages go to its
		// handler.
		handler = ((DabuMainActivity) getActivity()).handler;
		preferences = Common.getSharedPreferences(mContext);
		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext()).getRequestQueue();
		((DabuMainActivity) getActivity()).setUpdateActivity(new DabuMainActivity.UpdateActivity() {

			@Override
			public void updateView(int position) {
				// The position argument is ignored, and the reset matches onRefresh.
				page_activity = 1;
				list.clear();
				activityAdapter.notifyDataSetChanged();
				getActivityList();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_activity, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		swipe_container = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark,
				android.R.color.holo_blue_dark,
                android.R.color.white);
		swipe_container.setOnRefreshListener(this);

		lv_activity = (ListView) view.findViewById(R.id.lv_activity);
		activityAdapter = new ActivityAdapter(mContext, list, mQueue);
		lv_activity.setAdapter(activityAdapter);
		lv_activity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                HashMap<String, String> map = new HashMap<String, String>();
                // The adapter's item id is used as the index into list, so this relies on
                // ActivityAdapter returning the row index as the id.
                map.put("identity", list.get((int) parent.getAdapter().getItemId(position)).getString("identity"));
                MobclickAgent.onEvent(mContext, "ClickActivityBanner", map);

				// These keys and the list entry fields they copy form the contract with
				// ActivityWebActivity.
				Bundle bundle = new Bundle();
				bundle.putString("Share_Title",
						list.get((int) parent.getAdapter().getItemId(position)).getString("title"));
				bundle.putString("Share_Text",
						list.get((int) parent.getAdapter().getItemId(position)).getString("share_txt"));
				bundle.putString("Share_Url",
						list.get((int) parent.getAdapter().getItemId(position)).getString("share_url"));
				bundle.putString("Load_Url",
						list.get((int) parent.getAdapter().getItemId(position)).getString("jump_murl"));
				bundle.putString("Share_Image",
						list.get((int) parent.getAdapter().getItemId(position)).getString("share_image"));
                bundle.putString("Share_Is",
                        list.get((int) parent.getAdapter().getItemId(position)).getString("isshare_open"));
				startActivity(new Intent(mContext, ActivityWebActivity.class).putExtras(bundle));
			}
		});

		lv_activity.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Loading only starts once scrolling stops with the final row visible: with 10
					// rows, when the last visible position is 9.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// With current 1 and total 3, page_activity becomes 2 and that page is
						// requested.
						if (current_activity < total_activity) {
							page_activity++;
							((BaseFragmentActivity) mContext).startLoading();
							getActivityList();
						} else {
							Toast.makeText(mContext, "没有更多数据！", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		getActivityList();
	}

	// 获取活动列表
	private void getActivityList() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.sample-runner.example/system/index.php/Happy/HappyList/index/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						swipe_container.setRefreshing(false);
                        PathMap result = new PathMap(response);
                        // Only status 200 changes the list or the page counters, and each counter
                        // update needs a "page" object in the response.
                        if (result.getInt("status") == 200) {
                            if (result.get("show_data") != null) {
                                // Rows are appended, so page 2 follows page 1 in the list.
                                list.addAll(result.getList("show_data", PathMap.class));
                            }
                            if (result.get("page") != null) {
                                PathMap map_page = result.getPathMap("page");
                                total_activity = map_page.getInt("total");
                                current_activity = map_page.getInt("current");
                            }
                        } else {
                            // Status 250 is passed to the host's handler with what 250 and the
                            // server message; the page still rolls back below.
                            if (result.getInt("status") == 250) {
                                Message message = new Message();
                                message.what = 250;
                                message.arg1 = 0;
                                message.obj = result.getString("message");
                                handler.sendMessage(message);
                            }
                            // Page 3 failing goes back to 2, so the next scroll to the bottom
                            // retries it; page 1 stays at 1.
                            if (page_activity > 1) {
                                page_activity--;
                            }else{
                                page_activity=1;
                            }

                        }
                        // The adapter is told to redraw on every response, even when nothing was
                        // added.
                        activityAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						swipe_container.setRefreshing(false);
						// as for a non-200 status: the next scroll to the bottom asks for this page again
						if (page_activity > 1) {
							page_activity--;
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token",
						preferences.getString("_USER_TOKEN",""));
				map.put("page", page_activity + "");
				map.put("page_size", page_size_activity + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 and clears the rows first, so the reply replaces the list instead of
		// adding to it.
		page_activity = 1;
		list.clear();
		activityAdapter.notifyDataSetChanged();
		getActivityList();
	}
}
