/*
 * Lists the user's invitation history page by page, with three counters above it. onCreate binds
 * the views, shows a loading dialog and sends a POST for page 1. Each successful response sets the
 * counters, appends listdata to the shared list, reads page.total and moves page forward by one.
 * Scrolling to the bottom and letting the list stop loads the next page while page is not past
 * total. The loading dialog is toggled rather than explicitly shown or hidden, so each request
 * shows it and its response hides it.
 */
package com.ralterex.run.happy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.FreeDialog;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邀请好友历史记录
 */
public class InvitationHistoryActivity extends Activity implements
		AbsListView.OnScrollListener {

	private TextView tv_title, tv_success, tv_bindphone, tv_download;

	private ListView mListView;
	private InvitationHistotyAdapter adapter;

	private RequestQueue queues;

	private FreeDialog dialog;

	/**
	 * Set by onScroll when the last row is visible, and read when scrolling stops.
	 */
	private boolean isScroll;

	private List<PathMap> historys;

	/**
	 * page is the next page to request and total is the page count from the last response; both
	 * start at 1 so the first request asks for page 1.
	 */
	private int page = 1, total = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invitation_history);
		bindView();
		initView();
		sendHttpNetRequest();
	}

	private void bindView() {
		tv_title = (TextView) findViewById(R.id.include_top_title);
		tv_success = (TextView) findViewById(R.id.invitation_history_tv_success);
		tv_bindphone = (TextView) findViewById(R.id.invitation_history_tv_binding);
		tv_download = (TextView) findViewById(R.id.invitation_history_tv_download);
		mListView = (ListView) findViewById(R.id.invitation_history_lv);
	}

	private void initView() {
		tv_title.setText("邀请好友历史记录");

		findViewById(R.id.include_top_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		dialog = FreeDialog.createDialog(this, "加载中");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		historys = new ArrayList<PathMap>();
		adapter = new InvitationHistotyAdapter(this, historys);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
	}

	private void sendHttpNetRequest() {
		// The queue is created on the first request and reused for later pages.
		if (queues == null)
			queues = Volley.newRequestQueue(this);
		String url = "https://api.stepapp.example/system/index.php/Promotion/Share/getShareHistory";
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap pathMap = new PathMap(response);
						// Only status 200 is parsed; any other status is logged and nothing is
						// appended.
						if (pathMap.getInt("status") == 200) {
							try {
								total = pathMap.getPathMap("page").getInt(
										"total");
								PathMap show_data = pathMap
										.getPathMap("show_data");
								PathMap statistics = show_data
										.getPathMap("statistics");
								tv_success.setText(statistics
										.getString("succeed_num"));
								tv_download.setText(statistics
										.getString("click_num"));
								tv_bindphone.setText(statistics
										.getString("wait_num"));
								historys.addAll(show_data.getList("listdata",
										PathMap.class));
								adapter.notifyDataSetChanged();
								// page advances only after a response is parsed without an
								// exception, so a failed parse leaves the same page for the next
								// scroll.
								page++;
							} catch (Exception e) {
								Log.e("邀请好友历史记录",
										"数据解析异常:" + e.getMessage());
							}
						} else {
							Log.e("邀请好友历史记录",
									"数据返回异常,错误码："
											+ pathMap.getInt("status"));
						}
						// Runs after both the success and the non-200 branches to hide the dialog
						// shown for this request.
						dialogToggle();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error also hides the dialog, then tells the user to try again
						// later.
						dialogToggle();
						Toast.makeText(InvitationHistoryActivity.this,
								"请求服务器数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put(
						"token",
						Common.getSharedPreferences(
								InvitationHistoryActivity.this).getString(
								"_USER_TOKEN", ""));
				params.put("alt", "json");
				params.put("page", "" + page);
				return params;
			}
		};
		queues.add(request);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Example: with total 3, pages 1, 2 and 3 load, page then reaches 4, and further
			// scrolls send nothing.
			if (page <= total) {
				// The dialog is hidden at this point, so toggling shows it; the response then
				// hides it again.
				dialogToggle();
				sendHttpNetRequest();
				// isScroll is reset so that one idle event sends only one request.
				isScroll = false;
			}
		}
	}

	private void dialogToggle() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		} else {
			dialog.show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The non-empty check matters: an empty list has 0 + 0 == 0 and would otherwise count as
		// scrolled to the end.
		if (historys.size() != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
			isScroll = true;
		} else {
			isScroll = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records a page event with the analytics agent each time the screen resumes.
		MobclickAgent.onEvent(this, "Page_Invitation");
	}
}
