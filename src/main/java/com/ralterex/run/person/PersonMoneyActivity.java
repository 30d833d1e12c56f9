/*
 * Shows the user's movelist entries page by page under a header of totals and ratio. findView
 * builds the header and the adapter over a shared list, then requests page 1. Scrolling to the
 * bottom while the server's current page is below its total asks for the next page, and
 * pull-to-refresh clears the list and starts again from page 1. Each POST sends token, page and
 * page size, and a success appends rows, rewrites the header and updates the page counters. A
 * failure rolls the page number back so that page is asked for again, and a 250 status opens a
 * login prompt.
 */
package com.ralterex.run.person;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.ralterex.run.adapter.StepAdapter;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonMoneyActivity extends BaseActivity implements OnRefreshListener, OnClickListener {

	private ImageView img_back;
	private TextView tv_title, tv_step_allstep, tv_user_canbigmoney, tv_user_paybigmoney, tv_step_proportion;
	private SwipeRefreshLayout swipe_container;
	private ListView lv_money;
	private SharedPreferences preferences;
	private RequestQueue mQueue;
	private StepAdapter stepAdapter;

	/**
	 * Backing list owned by this activity and shared with StepAdapter: replies append to it,
	 * refresh clears it, and notifyDataSetChanged redraws.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * page_money is the page to request next; total_money and current_money come from the reply's
	 * page block. Both start at 1, so scroll loading cannot fire until a reply sets total above
	 * current.
	 */
	private int page_money = 1, page_size_money = 10, total_money = 1, current_money = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_money);

		findView();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的大钱");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark, android.R.color.white);
		swipe_container.setOnRefreshListener(this);

		lv_money = (ListView) findViewById(R.id.lv_money);

		View view_header = View.inflate(getApplicationContext(), R.layout.header_person_money, null);
		tv_step_allstep = (TextView) view_header.findViewById(R.id.tv_step_allstep);
		tv_step_proportion = (TextView) view_header.findViewById(R.id.tv_step_proportion);
		tv_user_canbigmoney = (TextView) view_header.findViewById(R.id.tv_user_canbigmoney);
		tv_user_paybigmoney = (TextView) view_header.findViewById(R.id.tv_user_paybigmoney);
		// Added as a non-selectable header before setAdapter, which older platform versions
		// require. The list's count therefore includes this header.
		lv_money.addHeaderView(view_header, null, false);

		stepAdapter = new StepAdapter(getApplicationContext(), list);
		lv_money.setAdapter(stepAdapter);

		lv_money.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the list rests at its last item
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& current_money < total_money) {

					// Example: the header plus 10 rows gives count 11, so the last visible
					// position 10 equals 11 − 1. With current 1 and total 3, page_money goes from
					// 1 to 2.
					page_money++;
					startLoading();

					getMoneyList();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		// Loads page 1 on create; this happens without startLoading, unlike later pages.
		getMoneyList();

	}

	private void getMoneyList() {

		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				"https://api.example/system/index.php/Client/MyCenterManage/getMovelist/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						// Stops the pull-to-refresh spinner whether the request came from a
						// refresh or from scrolling.
						swipe_container.setRefreshing(false);

						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200) {

							if (result.get("show_data") != null) {
								PathMap show_data = result.getPathMap("show_data");
								// addAll appends, so pages pile up in order; only onRefresh
								// empties the list.
								list.addAll(show_data.getList("movelist", PathMap.class));

								// 大钱信息
								PathMap movedata = show_data.getPathMap("movedata");
								// Header totals are rewritten from every page's reply, so they
								// show the latest values.
								tv_step_allstep.setText(movedata.getString("allnum"));
								tv_step_proportion.setText(movedata.getString("ratio"));
								tv_user_canbigmoney.setText(movedata.getString("canbigmoney"));
								tv_user_paybigmoney.setText(movedata.getString("paybigmoney"));

							}
							if (result.get("page") != null) {
								PathMap map_page = result.getPathMap("page");
								// These values gate the scroll listener; when current reaches
								// total, no further pages are requested.
								total_money = map_page.getInt("total");
								current_money = map_page.getInt("current");
							}

						} else if (result.getInt("status") == 250) {
							initLoginDialog(result.getString("message"));
						} else {

							// Rolls the page back so the next scroll retries it. For example, if
							// page 3 fails, page_money returns to 2 and the next scroll moves it
							// back to 3. Page 1 never drops to 0.
							if (page_money != 1) {
								page_money--;
							}

							Toast.makeText(PersonMoneyActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();

						}

						// Runs in every branch so the list view matches the list after each reply.
						stepAdapter.notifyDataSetChanged();

					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						swipe_container.setRefreshing(false);

						// Network failures use the same rollback but show no toast.
						if (page_money != 1) {
							page_money--;
						}

					}
				}) {
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("page", page_money + "");
				map.put("page_size", page_size_money + "");

				return map;
			}

		};

		mQueue.add(stringRequest);

	}

	/**
	 * Same login prompt as the account centre; the login screen is started with request code 0.
	 */
	private void initLoginDialog(String login) {

		if (!isFinishing()) {

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(login);

			TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();

				}
			});

			TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();

					startActivityForResult(
							new Intent(getApplicationContext(),
									UserLoginActivity.class), 0);

				}
			});

		}

	}

	@Override
	public void onRefresh() {
		// The list is cleared and redrawn before the request, so old rows disappear at once.
		// total_money and current_money keep their old values until the reply arrives.
		page_money = 1;
		list.clear();
		stepAdapter.notifyDataSetChanged();
		getMoneyList();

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

	@Override
	protected void onResume() {
		super.onResume();

		// Logs the analytics event on every resume, including when returning from another screen.
		MobclickAgent.onEvent(this, "Page_MemberCenterStep");

	}

}
