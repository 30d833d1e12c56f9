/*
 * Shows a paged notice list fetched with the stored user token, with pull-to-refresh, load-more
 * and marking a notice as read after it is opened. The fields page, current and total drive
 * paging. A refresh resets page to 1 and clears the list, load-more advances page only while
 * current is below total, and a failed request steps page back. getNoticeList appends each page to
 * the list the adapter shares. Tapping a row remembers its position and opens NoticelWebActivity
 * with request code 1, and a returned result of 1 sets that row's is_check to "Y". A failure with
 * status 250 opens a login dialog, and a login result reloads from page 1.
 */
package com.ralterex.run.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.NoticeAdapter;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.util.listview.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class NoticeListActivity extends BaseActivity implements View.OnClickListener {
	private ImageView img_back;
	private TextView tv_title;
	private PullToRefreshLayout pullToRefreshLayout;
	private PullableListView listView;
	private List<PathMap> list = new ArrayList<PathMap>();

	private NoticeAdapter noticeAdapter;
	private SharedPreferences preferences;
	private HttpKit httpKit = HttpKit.create();
	/**
	 * page is the next page to request; total and current are copied from each response's page
	 * block; red_position is the last tapped row.
	 */
	private int page = 1, page_size = 10, total = 1, current = 1,red_position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);

		findView();
		getNoticeList();
	}

	private void getNoticeList() {
		final PathMap params = new PathMap();
		params.put("page", page);
		params.put("page_size", page_size);
		params.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit.get(this, "/Client/Inform/index/alt/json", params, new HttpPathMapResp() {
			public void success(PathMap result) {
				// Both the refresh and the load-more indicators are finished here, whichever of
				// them started the request.
				pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				listView.finishLoading();
				if (result.get("show_data") != null) {
					// Results are appended, so a request for page 1 must follow a list.clear(), or
					// rows would appear twice.
					list.addAll(result.getList("show_data", PathMap.class));
				}else{
					listView.setLoadmoreVisible(false);
				}
				if (result.get("page") != null) {
					PathMap page = result.getPathMap("page");
					total = page.getInt("total");
					current = page.getInt("current");
					// For example, total 3 and current 2 keep load-more visible, while current 3
					// hides it.
					if (current < total) {
						listView.setLoadmoreVisible(true);
					} else {
						listView.setLoadmoreVisible(false);
					}
				}else{
					listView.setLoadmoreVisible(false);
				}
				noticeAdapter.notifyDataSetChanged();
			}

			@Override
			public void fail(HttpError result) {
				// Only a "210" status has its response body parsed; any other failure yields an
				// empty PathMap and falls through to the toast.
				PathMap fail = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if (fail.getInt("status", 0) == 250) {
					initLoginDialog(fail.getString("message"));
				} else {
					Toast.makeText(NoticeListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}

				// For example, if load-more raised page to 3 and the request failed, page goes
				// back to 2, so the next load-more asks for page 3 again; page 1 is never lowered.
				if (page != 1) {
					page -= 1;
				}
				pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				listView.finishLoading();
			}
		});
	}

	/**
	 * Shows a centred, wrap-sized dialog with the server message, a cancel button that only
	 * dismisses it, and an OK button that opens the login screen for a result. It is skipped while
	 * the activity is finishing.
	 */
	private void initLoginDialog(String login) {
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			final Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			// Clears these flags so the dialog window can take focus and the soft keyboard, and
			// the next line asks for that keyboard to be visible.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(login);

			TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Request code 0 is the one onActivityResult treats as a completed login.
					startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
				}
			});
		}
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("通知列表");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		listView = (PullableListView) findViewById(R.id.content_view);
		// The adapter is built over this same list instance, so the list is only ever changed in
		// place and not reassigned.
		noticeAdapter = new NoticeAdapter(this, list);
		listView.setAdapter(noticeAdapter);
		listView.setLoadmoreVisible(false);
		noticeAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is kept so onActivityResult knows which row to mark as read.
				red_position = position;
				Bundle bundle= new Bundle();
				bundle.putInt("identity", list.get(position).getInt("id"));
				// The notice id goes over as the "identity" extra, which NoticelWebActivity reads;
				// request code 1 is matched in onActivityResult.
				startActivityForResult(new Intent(NoticeListActivity.this, NoticelWebActivity.class).putExtras(bundle), 1);
			}
		});
		
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// A refresh starts over: page 1, an empty list and a cleared view, before the
				// first page is fetched again.
				page = 1;
				list.clear();
				noticeAdapter.notifyDataSetChanged();
				getNoticeList();
			}
		});

		listView.setOnLoadListener(new PullableListView.OnLoadListener() {
			@Override
			public void onLoad(PullableListView pullableListView) {
				// current and total are those of the last successful response, so load-more stops
				// once the last page has arrived.
				if (current < total) {
					page += 1;
					getNoticeList();
				} else {
					listView.setLoadmoreVisible(false);
				}
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {
			// NoticelWebActivity always returns result 1 when it closes through back, so every
			// opened notice is marked "Y" here.
			list.get(red_position).put("is_check", "Y");
			noticeAdapter.notifyDataSetChanged();
		} else if (requestCode == 0 && resultCode == 1) {
			// 登录后重新加载
			page = 1;
			list.clear();
			getNoticeList();
		}
	}
}
