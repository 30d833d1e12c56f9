/*
 * Shows a list of community entries loaded by one POST that carries only the user token, with
 * pull-to-refresh to reload it. onCreate gets the preferences and the shared Volley queue, and
 * onCreateView builds the list and fires the first request. A successful reply appends rows read
 * from show_data.data.list. A refresh clears the list and requests again. Page views and a column
 * event are reported to analytics on resume and pause.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.CommunitylAdapter;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ListView lv_community;
	private Context mContext;
	private SwipeRefreshLayout swipe_container;
	private CommunitylAdapter communitylAdapter;

	private List<PathMap> list = new ArrayList<PathMap>();

	private int page_community = 1;
	private int page_size_community = 10;
	private int total_community = 1;
	private int current_community = 1;

	private RequestQueue mQueue;
	private SharedPreferences preferences;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext()).getRequestQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated against container without attaching, so the root's layout
		// parameters apply.
		final View view = inflater.inflate(R.layout.fragment_community, container, false);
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

        lv_community = (ListView) view.findViewById(R.id.lv_community);
		// The adapter shares list and the queue, so rows added here show after
		// notifyDataSetChanged.
		communitylAdapter = new CommunitylAdapter(mContext, list, mQueue);
		lv_community.setAdapter(communitylAdapter);

        // The first load starts no loading indicator. The listeners still call stopLoadAndHide.
        getCommunityList();
    }

	// 获取圈子列表
    private void getCommunityList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://newapi.sample-runner.example/app.php/community/index/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						swipe_container.setRefreshing(false);
                        PathMap result = new PathMap(response);
                        // Rows come from nested objects: show_data, then data, then list. The code
                        // checks the first two levels for null but not the list itself.
                        if (result.getInt("status") == 200) {
                            if (result.get("show_data") != null) {
                                PathMap show_data = result.getPathMap("show_data");
                                if (show_data.get("data") != null) {
                                    PathMap data = show_data.getPathMap("data");
                                    // New rows go after existing ones, so only the clear in
                                    // onRefresh stops duplicates.
                                    list.addAll(data.getList("list", PathMap.class));
                                    if (data.get("page") != null) {
                                        PathMap map_page = data.getPathMap("page");
                                        total_community = map_page.getInt("total");
                                        current_community = map_page
                                                .getInt("current");
                                    }
                                }
                            }
                        }
                        // The redraw runs on every response, whatever the status.
                        communitylAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						((BaseFragmentActivity) mContext).stopLoadAndHide();
						// On a network error only the indicators are stopped; the list keeps
						// whatever it already had.
						swipe_container.setRefreshing(false);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// Only the token is sent, with no page or size, so each request gets whatever
				// single list the server returns for that token.
				map.put("token",
						preferences.getString("_USER_TOKEN",""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics library can time this screen.
		MobclickAgent.onPageStart("CommunityFragment");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "community");
		// A "ClickColumns" event of type community is sent on every resume, not only on the first
		// show.
		MobclickAgent.onEvent(mContext, "ClickColumns", map);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CommunityFragment");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// No page counter is reset here because none is sent in the request.
		list.clear();
		communitylAdapter.notifyDataSetChanged();
		getCommunityList();
	}
}
