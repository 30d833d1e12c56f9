/*
 * Step-history screen: loads a paged list of the logged-in user's step records and shows summary
 * totals from the same reply. getStepList builds a GET URL from the stored token and the page
 * fields. Pull-to-refresh resets to page 1 and clears the list. Load-more advances page only when
 * the last reply said current < total. A status 250 reply opens a login prompt, and returning from
 * login with result code 1 reloads from page 1. A failed load steps page back so the next load
 * asks for the same page again.
 */
package com.ralterex.run.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.util.listview.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class UserStepActivity extends BaseActivity implements View.OnClickListener {

	// views
	private ImageView img_back;
	private TextView tv_title, tv_step_allstep, tv_step_proportion,
			tv_user_canbigmoney, tv_user_paybigmoney;
	private PullableListView listView;
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Shared with the adapter. Each successful reply appends to it; only a refresh or a return
	 * from login clears it.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private StepAdapter adapter;
	// volley
	private RequestQueue mQueue;
	private SharedPreferences preferences;
	// page
	private int page = 1, page_size = 10, total = 1, current = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_step);
		findView();
		getStepList();
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(this.getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("步数详情");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_step_allstep = (TextView) findViewById(R.id.tv_step_allstep);
		tv_step_proportion = (TextView) findViewById(R.id.tv_step_proportion);
		tv_user_canbigmoney = (TextView) findViewById(R.id.tv_user_canbigmoney);
		tv_user_paybigmoney = (TextView) findViewById(R.id.tv_user_paybigmoney);
		// This font is applied only to the total step count.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/DIN_Condensed_Bold.ttf");
		tv_step_allstep.setTypeface(typeFace);
		listView = (PullableListView) findViewById(R.id.content_view);
		adapter = new StepAdapter(getApplicationContext(), list);
		listView.setAdapter(adapter);
		// The load-more footer stays hidden until a reply reports further pages.
		listView.setLoadmoreVisible(false);
		adapter.notifyDataSetChanged();
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		pullToRefreshLayout
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						// The list is cleared before the request, so it stays empty until the
						// reply arrives.
						page = 1;
						list.clear();
						adapter.notifyDataSetChanged();
						getStepList();
					}

				});
		listView.setOnLoadListener(new PullableListView.OnLoadListener() {
			@Override
			public void onLoad(PullableListView pullableListView) {
				// With current 2 of total 5, page becomes 3 and is fetched; once current reaches
				// total, the footer is hidden instead.
				if (current < total) {
					page++;
					getStepList();
				} else {
					listView.setLoadmoreVisible(false);
				}
			}
		});
	}

	/**
	 * page and the token are read when the URL is built, so callers set page first. On 200 it
	 * appends movelist and rewrites the four summary texts from movedata, so the latest reply's
	 * totals replace earlier ones.
	 */
	private void getStepList() {
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET,
				"https://api.service.example/system/index.php/"
						+ "Client/MyCenterManage/getMovelist/alt/json/token/"
						+ preferences.getString("_USER_TOKEN", "") + "/page/"
						+ page + "/page_size/" + page_size,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200) {
							pullToRefreshLayout
									.refreshFinish(PullToRefreshLayout.SUCCEED);
							listView.finishLoading();							
							if (result.get("show_data") != null) {
								PathMap show_data = result
										.getPathMap("show_data");
								list.addAll(show_data.getList("movelist",
										PathMap.class));
								PathMap movedata = show_data.getPathMap("movedata");
								tv_step_allstep.setText(movedata
										.getString("allnum"));
								tv_step_proportion.setText(movedata
										.getString("ratio"));
								tv_user_canbigmoney.setText(movedata
										.getString("canbigmoney"));
								tv_user_paybigmoney.setText(movedata
										.getString("paybigmoney"));
							} else {
								listView.setLoadmoreVisible(false);
							}
							// Without a page block, total and current keep their old values and
							// the footer is hidden.
							if (result.get("page") != null) {
								PathMap map_page = result.getPathMap("page");
								total = map_page.getInt("total");
								current = map_page.getInt("current");
								if (current < total) {
									listView.setLoadmoreVisible(true);
								} else {
									listView.setLoadmoreVisible(false);
								}
							} else {
								listView.setLoadmoreVisible(false);
							}
							adapter.notifyDataSetChanged();
						} else if (result.getInt("status") == 250) {
							pullToRefreshLayout
									.refreshFinish(PullToRefreshLayout.FAIL);
							listView.finishLoading();
							// Rolls back the page that failed so it is requested again; page 1
							// never drops to 0.
							if (page != 1) {
								page--;
							}
							initLoginDialog(result.getString("message"));
						} else {
							pullToRefreshLayout
									.refreshFinish(PullToRefreshLayout.FAIL);
							listView.finishLoading();
							if (page != 1) {
								page--;
							}
							Toast.makeText(UserStepActivity.this,
									result.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pullToRefreshLayout
								.refreshFinish(PullToRefreshLayout.FAIL);
						listView.finishLoading();
						// roll back the page that failed to load
						if (page != 1) {
							page--;
						}
						Toast.makeText(UserStepActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * Shows nothing if the activity is finishing. The OK button opens login with request code 0,
	 * which onActivityResult matches.
	 */
	private void initLoginDialog(String login) {
		if (!this.isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and show the soft keyboard
			// that the next line asks for.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_login_toast = (TextView) window
					.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(login);
			TextView tv_login_cancel = (TextView) window
					.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok = (TextView) window
					.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startActivityForResult(new Intent(getApplicationContext(),
							UserLoginActivity.class), 0);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with result code 1 reloads from page 1; any other result leaves the
		// list unchanged.
		if (requestCode == 0 && resultCode == 1) {
			page = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			getStepList();
		}
	}

}
