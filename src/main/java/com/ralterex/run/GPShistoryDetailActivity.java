/*
 * Loads the user's GPS runs from the server and lists them. onCreate wires the views and gives the
 * adapter an empty list, then getHistory posts the stored token through the shared Volley queue. A
 * status "200" reply has its show_data.trail_list parsed by Gson into History objects, which go to
 * the adapter. Any other status toasts the server's message, and a network failure toasts a
 * generic one. Tapping a row passes that History as the "historyObj" extra to
 * ShowHistoryDetailActivity.
 */
package com.ralterex.run;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralterex.run.adapter.TitledListAdapter;
import com.ralterex.run.entity.History;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * History of the user's GPS runs, grouped by month. A row opens the run on the map
 * (ShowHistoryDetailActivity); its delete button removes the run through the adapter.
 */
public class GPShistoryDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView img_back;
	private TextView tv_title;
	private ListView lv_history;
	private TextView tv_history_none;
	private TitledListAdapter adapter;
	/**
	 * Starts empty so the adapter has a list before the first reply; a successful reply replaces
	 * this field with a freshly parsed list.
	 */
	private List<History> histories = new ArrayList<History>();
	private SharedPreferences preferences;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_history_detail);
		preferences = Common.getSharedPreferences(this);
		// This is the one process-wide queue from VolleyOnly, built on the application context.
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("历史记录");
		lv_history = (ListView) findViewById(R.id.lv_history);
		tv_history_none = (TextView) findViewById(R.id.tv_history_none);
		adapter = new TitledListAdapter(this, histories);
		lv_history.setAdapter(adapter);
		lv_history.setOnItemClickListener(this);
		getHistory();
	}

	/**
	 * Asks the server for the runs of the token's user, newest first; the list reply carries the
	 * fields of the upload, the route included.
	 */
	private void getHistory() {
		// Both the success and the error listener hide this dialog first, so every outcome of the
		// request closes it.
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.runtrail.example/system/index.php/Client/GpsTrail/getTrailList/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						// PathMap is used here for status and message only; the list is parsed
						// separately by Gson from the same response string.
						PathMap result = new PathMap(response);
						if ("200".equals(result.getString("status"))) {
							JsonElement list = JsonParser.parseString(response)
									.getAsJsonObject().getAsJsonObject("show_data")
									.get("trail_list");
							histories = new Gson().fromJson(list,
									new TypeToken<List<History>>() {
									}.getType());
							adapter.notifycation(histories);
							// From the first answer on, an empty list (also after deleting the
							// last run) shows the "no runs" text.
							lv_history.setEmptyView(tv_history_none);
						} else {
							Toast.makeText(GPShistoryDetailActivity.this,
									result.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(GPShistoryDetailActivity.this, "网络异常，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			// Volley sends these as form fields of the POST body; a missing token is sent as an
			// empty string.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ShowHistoryDetailActivity.class);
		// The position indexes the adapter's data, so the run that opens is the one drawn in that
		// row.
		intent.putExtra("historyObj", adapter.getItem(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}
}
