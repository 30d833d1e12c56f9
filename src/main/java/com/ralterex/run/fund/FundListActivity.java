/*
 * Loads the fund list from the server into a swipe-to-refresh ListView and opens the right page
 * when a card is tapped. getFundList is called on create, on pull-down, and when a child page
 * returns result 1; each successful load replaces the list that the adapter shares. A status of
 * 250 opens a login dialog. Cards already claimed ("is_get" is "Y") open the detail page.
 * Unclaimed cards open the password page or the normal page, depending on "type", and get their
 * data in a Bundle.
 */
package com.ralterex.run.fund;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.FundAdapter;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运动基金(红包)列表：每张卡片是一笔赞助商基金，点开后领取。
 * 普通红包进 FundRedNormalActivity，口令红包进 FundRedPasswordActivity，已领取的直接看详情 FundRedDetailActivity。
 * 领取页领取成功后返回 1，列表随之刷新。
 */
public class FundListActivity extends BaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private RequestQueue mQueue;
	private SharedPreferences preferences;

	private TextView tv_title, tv_fund_empty;
	private ImageView img_back;
	private SwipeRefreshLayout swipe_container;
	private ListView lv_fund;

	/**
	 * The adapter is given this same list instance, so it is changed in place and then
	 * notifyDataSetChanged() is called, never swapped for a new list.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private FundAdapter fundAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_list);
		findView();
		getFundList();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		// This is one app-wide queue; the adapter gets the same queue.
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("运动基金");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipe_container.setColorSchemeResources(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.white);
		swipe_container.setOnRefreshListener(this);

		tv_fund_empty = (TextView) findViewById(R.id.tv_fund_empty);
		lv_fund = (ListView) findViewById(R.id.lv_fund);
		fundAdapter = new FundAdapter(this, list, mQueue);
		lv_fund.setAdapter(fundAdapter);
		lv_fund.setOnItemClickListener(this);
	}

	/*
	 * 获取基金列表
	 */
	private void getFundList() {
		// The spinner is also shown for the first load in onCreate, not only for a pull. Both
		// callbacks turn it off.
		swipe_container.setRefreshing(true);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.sportsfund.example/system/index.php/Product/Capital/CapitalList/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						swipe_container.setRefreshing(false);
						PathMap map = new PathMap(response);
						// status 200 replaces the whole list. Any other status leaves the cards
						// already shown as they are.
						if (map.getInt("status") == 200) {
							list.clear();
							list.addAll(map.getList("show_data/list", PathMap.class));
							fundAdapter.notifyDataSetChanged();
							// The empty text shows only after a successful reply with no items. A
							// failed request keeps its old visibility.
							tv_fund_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
						} else if (map.getInt("status") == 250) {
							initLoginDialog(map.getString("message"));
						} else {
							Toast.makeText(FundListActivity.this, map.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						swipe_container.setRefreshing(false);
						Toast.makeText(FundListActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Volley builds the body when the request is sent, so the token is read then, not
				// when the request is created.
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	private void initLoginDialog(String msg) {
		// Returns early if the activity is finishing, so no dialog is attached to a window that is
		// going away.
		if (isFinishing()) {
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_login);
		window.setGravity(Gravity.CENTER);
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
		tv_login_toast.setText(msg);
		window.findViewById(R.id.tv_login_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.tv_login_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Login is started with request code 0, the same code as the fund pages, so a
				// login result of 1 also refreshes the list.
				startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions count header rows, so the number of headers is subtracted to get the
		// index in list.
		PathMap fund = list.get(position - lv_fund.getHeaderViewsCount());
		Intent intent;
		// Only the exact value "Y" counts as claimed; any other value, or none, goes to the claim
		// pages.
		if ("Y".equals(fund.getString("is_get"))) {
			// 已领取：直接看详情
			intent = new Intent(this, FundRedDetailActivity.class).putExtra("identity", fund.getString("identity"));
		} else {
			Bundle bundle = new Bundle();
			// The claim pages read capitalised keys ("Identity", "Logo", etc.), while the detail
			// page reads the lowercase "identity" extra. Logo defaults to "" when missing.
			bundle.putString("Identity", fund.getString("identity"));
			bundle.putString("Logo", fund.getString("logo", ""));
			bundle.putString("Name", fund.getString("name"));
			bundle.putString("Rule", fund.getString("rule"));
			// Only type "password" goes to the password page, which also gets "Title" and "PWD".
			// Every other type uses the normal page.
			if ("password".equals(fund.getString("type"))) {
				bundle.putString("Title", fund.getString("title"));
				bundle.putString("PWD", fund.getString("pwd"));
				intent = new Intent(this, FundRedPasswordActivity.class).putExtras(bundle);
			} else {
				intent = new Intent(this, FundRedNormalActivity.class).putExtras(bundle);
			}
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 领取成功(1)或登录成功(1)后刷新列表
		if (requestCode == 0 && resultCode == 1) {
			// A claim page or login returning 1 reloads the whole list from the server.
			getFundList();
		}
	}

	@Override
	public void onRefresh() {
		getFundList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
