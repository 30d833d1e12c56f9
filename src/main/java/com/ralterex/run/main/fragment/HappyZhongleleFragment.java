/*
 * Shows a pull-to-refresh list of entries fetched from the server with a POST that sends the
 * stored user token, a page number and a page size. The response's show_data rows are appended to
 * the shared list that backs ZhongleleAdapter, and its page block records the total and current
 * page. A pull-to-refresh resets the page to 1, empties the list and fetches again. Tapping a row
 * opens CommonWebActivity with that row's title and jump_murl as the page to load.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.adapter.ZhongleleAdapter;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HappyZhongleleFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private RequestQueue mQueue;
	private SwipeRefreshLayout swipe_container;
	private SharedPreferences preferences;
	/**
	 * Shared with zhongleleAdapter by reference, so each change here must be followed by
	 * notifyDataSetChanged for the ListView to redraw.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private ListView elv_happy_zhonglele;
	private ZhongleleAdapter zhongleleAdapter;
	private int page_zhonglele = 1;
	private int page_size_zhonglele = 10;
	/**
	 * Filled from the response's page block; both start at 1 until a response with page data
	 * arrives.
	 */
	private int total_zhonglele = 1;
	private int current_zhonglele = 1;

	private Context mContext;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext())
				.getRequestQueue();
		imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader singleton is set up with the default configuration for this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_happy_zhonglele, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		swipe_container = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.white);
		swipe_container.setOnRefreshListener(this);

		elv_happy_zhonglele = (ListView) view
				.findViewById(R.id.elv_happy_zhonglele);
		zhongleleAdapter = new ZhongleleAdapter(mContext, list);
		elv_happy_zhonglele.setAdapter(zhongleleAdapter);

		elv_happy_zhonglele.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The position indexes list directly because this ListView has no header views, so
				// row positions match list indices.
				bundle.putString("title", list.get(position).getString("title"));
				bundle.putString("url", list.get(position).getString("jump_murl"));
				startActivity(new Intent(mContext, CommonWebActivity.class)
						.putExtras(bundle));
			}
		});

		// Runs last, after the swipe container and adapter exist, because the response callback
		// uses both.
		getZhongLeLeList();
	}

	private void getZhongLeLeList() {
		StringRequest stringRequest = new StringRequest(
				Method.POST,
				"https://api.corn-run.example/system/index.php/Happy/HappyList/index/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Stops the spinner before any checks, so it stops whatever the status or
						// body is.
						swipe_container.setRefreshing(false);
						PathMap result = new PathMap(response);
						// Only a status of 200 changes the list or page fields; any other status
						// leaves them as they were.
						if (result.getInt("status") == 200) {
							if(result.get("show_data")!=null){
								// Rows are appended, not replaced; onRefresh empties the list
								// first, so a refresh shows only the new response.
								list.addAll(result.getList("show_data",
										PathMap.class));
								zhongleleAdapter.notifyDataSetChanged();
							}
							
							if(result.get("page")!=null){
								PathMap map_page = result.getPathMap("page");
								total_zhonglele = map_page.getInt("total");
								current_zhonglele = map_page.getInt("current");
								
								zhongleleAdapter.notifyDataSetChanged();
							}
							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						swipe_container.setRefreshing(false);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// Sends an empty token when none is stored.
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				// Numbers are sent as decimal strings, for example page 1 becomes "1".
				map.put("page", page_zhonglele + "");
				map.put("page_size", page_size_zhonglele + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onRefresh() {
		// The list is emptied and the adapter told before the request goes out, so the old rows
		// disappear at once and the response does not add onto them.
		page_zhonglele = 1;
		list.clear();
		zhongleleAdapter.notifyDataSetChanged();
		getZhongLeLeList();
	}
}
