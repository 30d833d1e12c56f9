/*
 * Shows the signed-in user's earnings summary in a list header and a paged list of earnings
 * records, loaded by POST requests that carry the stored token. findView wires the views and
 * requests the first page. Scrolling to the bottom requests the next page while current < total.
 * Pull-to-refresh, or a return from a launched screen with result code 1, clears the list and
 * reloads from page 1. Each response fills the header, appends records and updates the paging
 * counters, and a failed request steps the page number back.
 */
package com.ralterex.run.person;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.UserWithdrawalsAdapter;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  用户收益类 */
public class PersonProfitActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private SharedPreferences preferences;
	private RequestQueue mQueue;
	private TextView tv_title,tv_profit_withdrawals; //标题,提现
	private ImageView img_back; //返回键
	private SwipeRefreshLayout swipe_container; //刷新条
	private ListView lv_profit; //收益记录
	private TextView tv_profit_total_reward;//总收益
	private TextView tv_profit_policy_1;//可提现金额
	private TextView tv_profit_policy_3;
	
	private UserWithdrawalsAdapter userWithdrawalsAdapter;
	/**
	 * Shared with the adapter. Records from every loaded page are appended in order, and the list
	 * is emptied only by the refresh and result paths.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * page_assets is the page sent by getParams. total_assets and current_assets come from the
	 * server's page object, and both start at 1, so 1 < 1 blocks paging until a response sets
	 * them.
	 */
	private int page_assets = 1;//分页获取我的资产
	private int page_size_assets = 10;
	private int total_assets =1;
	private int current_assets =1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_profit);
		findView();
		}
	
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("全部财富");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_profit_withdrawals = (TextView) findViewById(R.id.tv_profit_withdrawals);
		tv_profit_withdrawals.setOnClickListener(this);
		swipe_container = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipe_container.setColorScheme(android.R.color.holo_orange_dark,
				android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
				android.R.color.white);
		swipe_container.setOnRefreshListener(this);
		lv_profit = (ListView) findViewById(R.id.lv_profit);
		View view_header = View.inflate(getApplicationContext(), R.layout.header_person_profit,null);
		tv_profit_total_reward = (TextView) view_header.findViewById(R.id.tv_profit_total_reward);
		tv_profit_policy_1 = (TextView) view_header.findViewById(R.id.tv_profit_policy_1);
		tv_profit_policy_3 = (TextView) view_header.findViewById(R.id.tv_profit_policy_3);
		// The header is not selectable but still takes position 0, so record positions are shifted
		// by one.
		lv_profit.addHeaderView(view_header, null, false);
		userWithdrawalsAdapter = new UserWithdrawalsAdapter(getApplicationContext(), list);
		lv_profit.setAdapter(userWithdrawalsAdapter);
		//子项点击事件
		lv_profit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				MobclickAgent.onEvent(PersonProfitActivity.this, "Page_MemberCenterWithdrawDetail");
				// position - 1 maps the click back to the list, e.g. the first record has position
				// 1 and list index 0. The token segment is empty if none is stored.
				startActivity(new Intent(getApplicationContext(),CommonWebActivity.class)
				.putExtra("url", "/Client/MyCenterManage/GetInterestHtml"+
										"/token/"+preferences.getString("_USER_TOKEN", "")+
										"/identity/"+list.get(position-1).getString("identity")));
			}
		});
		//滚动分页
		lv_profit.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount() includes the header, e.g. header + 10 records gives count 11, so the
				// last row is position 10.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&
						view.getLastVisiblePosition() == view.getCount() - 1) {
					// E.g. total 3, current 1: page_assets goes from 1 to 2 and page 2 is
					// requested.
					if (current_assets<total_assets) {
						page_assets++;
						startLoading();
						getProfitList();
					}
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
		});
		
		getProfitList();
	}
	
	/** 获取收益列表  */
	private void getProfitList() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample-host.example/system/index.php/Client/MyCenterManage/getInterestList/alt/json",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						// Both the loading indicator and the refresh spinner stop on every
						// response, whatever its status.
						stopLoadAndHide();
						swipe_container.setRefreshing(false);
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200) {
							if (result.get("show_data")!=null) {
								PathMap show_data = result.getPathMap("show_data");
								// The header texts are rewritten by every page's response, not
								// only the first.
								tv_profit_total_reward.setText(show_data.getString("all_interest_money"));
								tv_profit_policy_1.setText(show_data.getString("can_pay_money"));
								tv_profit_policy_3.setText(show_data.getString("pay_money"));
								if (show_data.get("move_record_list")!=null) {
									// Appends rather than replaces, which is why refresh clears
									// the list before reloading.
									list.addAll(show_data.getList("move_record_list", PathMap.class));
									// The paging counters change only when the response includes
									// records.
									if (result.get("page")!=null) {
										PathMap map_page = result.getPathMap("page");
										total_assets = map_page.getInt("total");
										current_assets = map_page.getInt("current");
									}
								}
								userWithdrawalsAdapter.notifyDataSetChanged();
							}
						} else if (result.getInt("status")==250) {
							// The login prompt shows the server's message, and page_assets is not
							// rolled back here.
							initLoginDialog(result.getString("message"));
						} else {
							// Rolling back lets the next scroll retry the same page. Page 1 is
							// never decremented.
							if (page_assets!=1) {
								--page_assets;
							}
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						swipe_container.setRefreshing(false);
						if (page_assets!=1) {
							--page_assets;
						}
					}
				}) {
			// Volley calls this when the request is sent, so it reads page_assets as it stands
			// then.
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("page", page_assets+"");
				map.put("page_size", page_size_assets+"");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/** 弹出用户登录窗口 */
	private void initLoginDialog(String string) {
		// No dialog is built once the activity is finishing.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true); //设置是否点击外部取消  
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
			TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(string);
			TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// Uses request code 0, the same as the withdrawals screen, so a result code of
					// 1 from either one reloads the list.
					startActivityForResult(new Intent(getApplicationContext(),UserLoginActivity.class), 0);
					
				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
			
		case R.id.tv_profit_withdrawals:
			startActivityForResult(new Intent(getApplicationContext(),RunWithdrawalsMainActivity.class), 0);
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Only the page is reset. total_assets and current_assets keep their old values until the
		// new response replaces them.
		page_assets = 1;
		list.clear();
		userWithdrawalsAdapter.notifyDataSetChanged();
		getProfitList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code leaves the list as it is.
		if(requestCode == 0&&resultCode == 1) { 
			page_assets = 1;
			list.clear();
			userWithdrawalsAdapter.notifyDataSetChanged();
			getProfitList();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics event is logged on every resume, not just the first.
		MobclickAgent.onEvent(this, "Page_MemberCenterWithdraw");
	}
}
