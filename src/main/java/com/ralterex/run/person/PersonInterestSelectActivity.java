/*
 * Lets the user pick hobbies from a grid and returns the picks to the caller. onCreate wires the
 * views first, then posts the stored user token to the profile endpoint. The response fills
 * allInterestList and selectedIds, which the grid adapter reads on every redraw. Taps toggle an
 * identity in selectedIds. The confirm button walks allInterestList in server order, keeps the
 * selected entries and finishes with RESULT_OK and their JSON.
 */
package com.ralterex.run.person;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择兴趣爱好：从用户资料接口取全部爱好（set_menulist）和已选的（allfw_array），
 * 确定后以 JSON 数组 [{"identity":1,"title":"跑步"}] 放在 userSelectListForJson 中返回
 */
public class PersonInterestSelectActivity extends BaseActivity implements View.OnClickListener {

	private ImageView img_back;
	private TextView tv_title, tv_interest_ok;
	private GridView gv_interest;
	private RequestQueue mQueue;
	private SharedPreferences preferences;

	// 全部爱好
	private List<PathMap> allInterestList = new ArrayList<PathMap>();
	// 已选爱好的 identity
	private Set<String> selectedIds = new HashSet<String>();
	/**
	 * Inner adapter bound to the grid; it holds no data of its own and reads allInterestList and
	 * selectedIds directly.
	 */
	private InterestAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_interest_select);
		findView();
		// Must run after findView, because the request reads preferences for the token and its
		// response calls adapter.notifyDataSetChanged.
		getInterestList();
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("兴趣爱好");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_interest_ok = (TextView) findViewById(R.id.tv_interest_ok);
		tv_interest_ok.setOnClickListener(this);
		gv_interest = (GridView) findViewById(R.id.gv_interest);
		adapter = new InterestAdapter();
		gv_interest.setAdapter(adapter);
		gv_interest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Identities are compared as strings, the same form in which allfw_array is
				// loaded, so a tap on a preselected cell finds and removes it.
				String identity = allInterestList.get(position).getString("identity");
				if (selectedIds.contains(identity)) {
					selectedIds.remove(identity);
				} else {
					selectedIds.add(identity);
				}
				// Redraws so the tapped cell switches between the selected and plain colours.
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void getInterestList() {
		// Both callbacks call stopLoadAndHide first, so the loading view is hidden whether the
		// request succeeds, fails on the server or fails on the network.
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.running-app.example/system/index.php/Authentication/Profile/userInfoShow/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						// A status other than 200, or a missing show_data, keeps the old lists and
						// shows the server's message instead.
						if (result.getInt("status") == 200 && result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							// Both collections are cleared before refilling, so a repeated load
							// replaces rather than appends; a missing set_menulist leaves the grid
							// empty.
							allInterestList.clear();
							if (show_data.get("set_menulist") != null) {
								allInterestList.addAll(show_data.getList("set_menulist", PathMap.class));
							}
							selectedIds.clear();
							if (show_data.get("allfw_array") != null) {
								// A missing allfw_array leaves nothing preselected.
								for (String id : show_data.getArray("allfw_array", String.class)) {
									selectedIds.add(id);
								}
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(PersonInterestSelectActivity.this, result.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(PersonInterestSelectActivity.this, "加载兴趣爱好失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// An empty token is sent when none is stored.
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_interest_ok:
			// 按列表顺序返回已选的爱好
			List<Map<String, Object>> userSelectList = new ArrayList<Map<String, Object>>();
			// Result order follows the server list, not tap order: picks made as 3 then 1 come
			// back as 1 then 3 when the list holds 1 before 3.
			for (PathMap interest : allInterestList) {
				if (selectedIds.contains(interest.getString("identity"))) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					// identity is read back with getInt while selection used its string form, so
					// the JSON carries a number rather than a quoted string.
					item.put("identity", interest.getInt("identity"));
					item.put("title", interest.getString("title"));
					userSelectList.add(item);
				}
			}
			Intent data = new Intent();
			// Selecting nothing still returns RESULT_OK, with the string "[]".
			data.putExtra("userSelectListForJson", new Gson().toJson(userSelectList));
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.cancelAll(this);
	}

	private class InterestAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allInterestList.size();
		}

		@Override
		public Object getItem(int position) {
			return allInterestList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are recycled through convertView and inflated only when none is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(PersonInterestSelectActivity.this).inflate(R.layout.item_interest,
						parent, false);
			}
			TextView tv_interest_title = (TextView) convertView.findViewById(R.id.tv_interest_title);
			PathMap interest = allInterestList.get(position);
			tv_interest_title.setText(interest.getString("title"));
			// 选中的爱好橙底白字
			boolean selected = selectedIds.contains(interest.getString("identity"));
			// Both colours are set on every call, because a recycled cell would otherwise keep the
			// previous item's selected look.
			tv_interest_title.setBackgroundColor(selected ? 0xFFFF6633 : 0xFFF2F2F2);
			tv_interest_title.setTextColor(selected ? 0xFFFFFFFF : 0xFF333333);
			return convertView;
		}
	}
}
