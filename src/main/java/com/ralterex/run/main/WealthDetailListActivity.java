/*
 * Shows an account ledger in three tabs, each a pull-to-refresh list that loads in pages from the
 * same endpoint, told apart only by the pay_type value ("all", "income", "blank"). findView wires
 * the views and listeners, then selects the first tab through BtnChange. BtnChange shows one tab
 * and fetches its first page when that tab's list is empty. Each fetch method appends rows to its
 * tab's list and reads the server's paging block into counters that decide whether load-more stays
 * visible. On failure the page counter is rolled back, and a status of 250 inside a "210" error
 * opens a login prompt instead of a toast.
 */
package com.ralterex.run.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.BillAdapter;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.util.listview.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 账户明细
 * 
 */
public class WealthDetailListActivity extends BaseActivity implements OnClickListener {

	/**
	 * The three tab labels act as the tab switcher: clicks route through onClick to BtnChange.
	 */
	private TextView tv_title, tv_wealth_all, tv_wealth_blank, tv_wealth_income;
	private ImageView img_back;
	private SharedPreferences preferences;
	
	/**
	 * One HttpKit instance is shared by all three tabs' requests.
	 */
	private HttpKit httpKit = HttpKit.create();
	
	private PullToRefreshLayout pullToRefreshLayout_all;
	private PullableListView listView_all;
	/**
	 * The adapter is built over this same list object, so adding to or clearing it and then
	 * calling notifyDataSetChanged is how the view updates.
	 */
	private List<PathMap> list_all = new ArrayList<>();
	private BillAdapter adapter_all;
	/**
	 * Page number sent with the next request: reset to 1 on refresh, raised before a load-more
	 * request, lowered again if that request fails.
	 */
	private int page_all = 1;
	private int page_size_all = 10;
	/**
	 * total_all and current_all both start at 1, so the onLoad check current_all < total_all is
	 * false until a response reports real paging.
	 */
	private int total_all = 1;
	private int current_all = 1;

	
	/**
	 * The income tab keeps the same list, adapter, page and paging state as the "all" tab,
	 * separately, so switching tabs never mixes rows.
	 */
	private PullToRefreshLayout pullToRefreshLayout_income;
	private PullableListView listView_income;
	private List<PathMap> list_income = new ArrayList<>();
	private BillAdapter adapter_income;
	private int page_income = 1;
	private int page_size_income = 10;
	private int total_income = 1;
	private int current_income = 1;

	/**
	 * The blank tab's state follows the same scheme as the other two tabs.
	 */
	private PullToRefreshLayout pullToRefreshLayout_blank;
	private PullableListView listView_blank;
	private List<PathMap> list_blank = new ArrayList<>();
	private BillAdapter adapter_blank;
	private int page_blank = 1;
	private int page_size_blank = 10;
	private int total_blank = 1;
	private int current_blank = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wealth_detail_list);
		// findView looks views up in the layout, so it must run after setContentView; it also ends
		// by loading the first tab.
		findView();
	}
	
	/**
	 * 获取账户明细全部列表
	 */
	private void getWealthListAll(){
		PathMap params = new PathMap();
		// preferences is assigned in findView, so this method must not run before it; with no
		// stored token an empty string is sent.
		params.put("token", preferences.getString("_USER_TOKEN", ""));
		params.put("page", page_all);
		params.put("page_size", page_size_all);
		// pay_type is the only parameter that differs between the three fetch methods.
		params.put("pay_type", "all");
		this.httpKit.get("/Client/Account/getindex/alt/json", params, new HttpPathMapResp(){

			@Override
			public void success(PathMap result) {
				// Both the pull-to-refresh header and the load-more footer are finished first,
				// whatever the payload holds, so neither indicator keeps spinning.
				pullToRefreshLayout_all.refreshFinish(PullToRefreshLayout.SUCCEED);
				listView_all.finishLoading();
				if(result.get("show_data") != null){
					// Rows are appended, not replaced: page 1 with 10 rows then page 2 with 10
					// rows gives 20 rows. Only a refresh or the first-visit path clears the list.
					list_all.addAll(result.getList("show_data", PathMap.class));
					adapter_all.notifyDataSetChanged();
				}
				if(result.get("page") != null){
					PathMap pageItem = result.getPathMap("page");
					total_all = pageItem.getInt("total");
					current_all = pageItem.getInt("current");
					// For example current 2 of total 3 keeps load-more visible; current 3 of total
					// 3 hides it.
					if(current_all < total_all){
						listView_all.setLoadmoreVisible(true);
					}else{
						listView_all.setLoadmoreVisible(false);
					}
					adapter_all.notifyDataSetChanged();
				}
			}

			@Override
			public void fail(HttpError result) {
				// The error body is parsed only when the status string is "210"; otherwise the
				// empty map makes getInt return its default 0, so the toast branch runs.
				PathMap response = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if(response.getInt("status", 0) == 250){
					initLoginDialog(response.getString("message"));
				}else{
					Toast.makeText(WealthDetailListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				// Undoes the increment made in onLoad so the next load-more asks for the same page
				// again: a failed request for page 3 leaves page_all at 2, and the next onLoad
				// requests 3 again. Page 1 never drops below 1.
				if (page_all != 1){
					page_all--;
				}
				pullToRefreshLayout_all.refreshFinish(PullToRefreshLayout.FAIL);
				listView_all.finishLoading();
			}});
	}
	
	/**
	 * 赚钱账户明细
	 */
	private void getWealthListIncome(){
		PathMap params = new PathMap();
		params.put("token", preferences.getString("_USER_TOKEN", ""));
		params.put("page", page_income);
		params.put("page_size", page_size_income);
		params.put("pay_type", "income");
		// Same request and response handling as getWealthListAll, but every counter and view
		// belongs to the income tab.
		this.httpKit.get("/Client/Account/getindex/alt/json", params, new HttpPathMapResp(){

			@Override
			public void success(PathMap result) {
				pullToRefreshLayout_income.refreshFinish(PullToRefreshLayout.SUCCEED);
				listView_income.finishLoading();
				if(result.get("show_data") != null){
					list_income.addAll(result.getList("show_data", PathMap.class));
					adapter_income.notifyDataSetChanged();
				}
				if(result.get("page") != null){
					PathMap pageItem = result.getPathMap("page");
					total_income = pageItem.getInt("total");
					current_income = pageItem.getInt("current");
					if(current_income < total_income){
						listView_income.setLoadmoreVisible(true);
					}else{
						listView_income.setLoadmoreVisible(false);
					}
					adapter_income.notifyDataSetChanged();
				}
			}

			@Override
			public void fail(HttpError result) {
				PathMap response = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if(response.getInt("status", 0) == 250){
					initLoginDialog(response.getString("message"));
				}else{
					Toast.makeText(WealthDetailListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				// Rolls back the income page after a failed load-more, as in the "all" tab.
				if (page_income != 1){
					page_income--;
				}
				pullToRefreshLayout_income.refreshFinish(PullToRefreshLayout.FAIL);
				listView_income.finishLoading();
			}});
	}
	
	/**
	 * 提现账户明细
	 */
	private void getWealthListBlank(){
		PathMap params = new PathMap();
		params.put("token", preferences.getString("_USER_TOKEN", ""));
		params.put("page", page_blank);
		params.put("page_size", page_size_blank);
		params.put("pay_type", "blank");
		// Same request and response handling as the other two fetch methods, for the blank tab's
		// state.
		this.httpKit.get("/Client/Account/getindex/alt/json", params, new HttpPathMapResp(){

			@Override
			public void success(PathMap result) {
				pullToRefreshLayout_blank.refreshFinish(PullToRefreshLayout.SUCCEED);
				listView_blank.finishLoading();
				if(result.get("show_data") != null){
					list_blank.addAll(result.getList("show_data", PathMap.class));
					adapter_blank.notifyDataSetChanged();
				}
				if(result.get("page") != null){
					PathMap pageItem = result.getPathMap("page");
					total_blank = pageItem.getInt("total");
					current_blank = pageItem.getInt("current");
					if(current_blank < total_blank){
						listView_blank.setLoadmoreVisible(true);
					}else{
						listView_blank.setLoadmoreVisible(false);
					}
					adapter_blank.notifyDataSetChanged();
				}
			}

			@Override
			public void fail(HttpError result) {
				PathMap response = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if(response.getInt("status", 0) == 250){
					initLoginDialog(response.getString("message"));
				}else{
					Toast.makeText(WealthDetailListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				// Rolls back the blank page after a failed load-more, keeping the retry on the
				// same page.
				if (page_blank != 1){
					page_blank--;
				}
				pullToRefreshLayout_blank.refreshFinish(PullToRefreshLayout.FAIL);
				listView_blank.finishLoading();
			}});
	}
	
	/**
	 * 初始化登录提示框
	 * @param login
	 */
	private void initLoginDialog(String login){
		// The response can arrive after the user has left the screen, so the prompt is skipped
		// once the activity is finishing.
		if(!isFinishing()){
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			// show comes before the window calls because the custom layout set on the window after
			// show replaces the default AlertDialog content.
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets views in the custom layout take focus and bring up the
			// soft keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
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
					// Opens the login screen with request code 0; the dialog is dismissed first so
					// it does not stay on screen behind the login screen.
					startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
				};
			});
		}
	}

	private void findView() {
		// Loaded before anything else because every fetch reads the token from these preferences.
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("账户明细");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		
		tv_wealth_all = (TextView) findViewById(R.id.tv_wealth_all);
		tv_wealth_all.setOnClickListener(this);
		tv_wealth_income = (TextView) findViewById(R.id.tv_wealth_income);
		tv_wealth_income.setOnClickListener(this);
		tv_wealth_blank = (TextView) findViewById(R.id.tv_wealth_blank);
		tv_wealth_blank.setOnClickListener(this);
		
		listView_all = (PullableListView) findViewById(R.id.content_view_all);
		adapter_all = new BillAdapter(this, list_all);
		listView_all.setAdapter(adapter_all);
		pullToRefreshLayout_all = (PullToRefreshLayout) findViewById(R.id.refresh_view_all);
		// Load-more stays hidden until a response reports that more pages exist.
		listView_all.setLoadmoreVisible(false);
		pullToRefreshLayout_all.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// A refresh starts again from page 1 and empties the list first, so the appended
				// response replaces the old rows.
				page_all = 1;
				list_all.clear();
				adapter_all.notifyDataSetChanged();
				listView_all.setLoadmoreVisible(false);
				getWealthListAll();
			}
		});
		listView_all.setOnLoadListener(new PullableListView.OnLoadListener() {
			
			@Override
			public void onLoad(PullableListView pullableListView) {
				// Decides on the paging from the last successful response, so load-more stops
				// asking once the last page is reached.
				if(current_all < total_all){
					page_all++;
					getWealthListAll();
				}else{
					listView_all.setLoadmoreVisible(false);
				}
			}
		});
		

		listView_income = (PullableListView) findViewById(R.id.content_view_income);
		adapter_income = new BillAdapter(this, list_income);
		listView_income.setAdapter(adapter_income);
		pullToRefreshLayout_income = (PullToRefreshLayout) findViewById(R.id.refresh_view_income);
		listView_income.setLoadmoreVisible(false);
		pullToRefreshLayout_income.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				page_income = 1;
				list_income.clear();
				adapter_income.notifyDataSetChanged();
				listView_income.setLoadmoreVisible(false);
				getWealthListIncome();
			}
		});
		listView_income.setOnLoadListener(new PullableListView.OnLoadListener() {
			
			@Override
			public void onLoad(PullableListView pullableListView) {
				// Same load-more rule as the "all" tab, using the income tab's paging values.
				if(current_income < total_income){
					page_income++;
					getWealthListIncome();
				}else{
					listView_income.setLoadmoreVisible(false);
				}
			}
		});
		
		listView_blank = (PullableListView) findViewById(R.id.content_view_blank);
		adapter_blank = new BillAdapter(this, list_blank);
		listView_blank.setAdapter(adapter_blank);
		pullToRefreshLayout_blank = (PullToRefreshLayout) findViewById(R.id.refresh_view_blank);
		listView_blank.setLoadmoreVisible(false);
		pullToRefreshLayout_blank.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				page_blank = 1;
				list_blank.clear();
				adapter_blank.notifyDataSetChanged();
				listView_blank.setLoadmoreVisible(false);
				getWealthListBlank();
			}
		});
		listView_blank.setOnLoadListener(new PullableListView.OnLoadListener() {
			
			@Override
			public void onLoad(PullableListView pullableListView) {
				// Same load-more rule as the other tabs, using the blank tab's paging values.
				if(current_blank < total_blank){
					page_blank++;
					getWealthListBlank();
				}else{
					listView_blank.setLoadmoreVisible(false);
				}
			}
		});
		// Opens on the "all" tab; its list is still empty here, so this also triggers the first
		// request.
		BtnChange(0);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen; the three labels switch tabs by position 0, 1 and 2.
		switch (v.getId()) {
		case R.id.img_back:
			this.onBackPressed();
			break;
		case R.id.tv_wealth_all:
			BtnChange(0);
			break;
		case R.id.tv_wealth_income:
			BtnChange(1);
			break;
		case R.id.tv_wealth_blank:
			BtnChange(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按钮显示
	 * @param position
	 */
	private void BtnChange(int position){
		// Every label is reset to the default colour and every list hidden; the switch below then
		// highlights and shows only the chosen tab.
		tv_wealth_all.setTextColor(Color.parseColor("#585858"));
		tv_wealth_blank.setTextColor(Color.parseColor("#585858"));
		tv_wealth_income.setTextColor(Color.parseColor("#585858"));
		
		pullToRefreshLayout_all.setVisibility(View.GONE);
		pullToRefreshLayout_income.setVisibility(View.GONE);
		pullToRefreshLayout_blank.setVisibility(View.GONE);
		
		// The analytics type labels ("reward", "withdraw") differ from the pay_type values sent to
		// the server for the same tabs.
		HashMap<String, String> map = new HashMap<>();
		switch (position) {
		case 0:
			map.put("type", "all");
			MobclickAgent.onEvent(WealthDetailListActivity.this, "ClickMemberCenterAccountDetail", map);
			
			tv_wealth_all.setTextColor(Color.parseColor("#FF6633"));
			pullToRefreshLayout_all.setVisibility(View.VISIBLE);
			//默认加载数据
			if (list_all != null && list_all.size() == 0) {
				page_all = 1;
				list_all.clear();
				adapter_all.notifyDataSetChanged();
				listView_all.setLoadmoreVisible(false);
				getWealthListAll();
			}
			break;
		case 1:
			map.put("type", "reward");
			MobclickAgent.onEvent(WealthDetailListActivity.this, "ClickMemberCenterAccountDetail", map);
			
			tv_wealth_income.setTextColor(Color.parseColor("#FF6633"));
			pullToRefreshLayout_income.setVisibility(View.VISIBLE);
			// First visit to the income tab loads page 1; later visits reuse what is already
			// loaded.
			if (list_income.size() == 0) {
				page_income = 1;
				list_income.clear();
				adapter_income.notifyDataSetChanged();
				listView_income.setLoadmoreVisible(false);
				getWealthListIncome();
			}
			break;
		case 2:
			map.put("type", "withdraw");
			MobclickAgent.onEvent(WealthDetailListActivity.this, "ClickMemberCenterAccountDetail", map);
			
			tv_wealth_blank.setTextColor(Color.parseColor("#FF6633"));
			pullToRefreshLayout_blank.setVisibility(View.VISIBLE);
			// First visit to the blank tab loads page 1; later visits keep its existing rows and
			// page state.
			if (list_blank != null && list_blank.size() == 0) {
				page_blank = 1;
				list_blank.clear();
				adapter_blank.notifyDataSetChanged();
				listView_blank.setLoadmoreVisible(false);
				getWealthListBlank();
			}
			break;
		default:
			break;
		}
	}

}
