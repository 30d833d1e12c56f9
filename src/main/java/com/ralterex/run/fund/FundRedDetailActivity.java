/*
 * Shows one claimed fund: its layout holds a Fragment_Fund_Detail, and this activity fetches the
 * detail by the "identity" extra. The reply's show_data fields are passed in one call to whatever
 * UpdateView has been set. The activity also exposes its request queue and the setter for that
 * callback.
 */
package com.ralterex.run.fund;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import com.ralterex.run.main.fragment.Fragment_Fund_Detail;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 已领取的运动基金红包详情：页面内容由 Fragment_Fund_Detail 显示，
 * 本页按 extra "identity" 向服务器取详情，再通过 UpdateView 交给 Fragment。
 */
public class FundRedDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Takes the ten show_data strings in this order. Callers must keep the order, because all the
	 * parameters are Strings and a swap would not be caught by the compiler.
	 */
	public interface UpdateView {
		void updateView(String fund_logo, String fund_title, String fund_money, String fund_content_1,
				String fund_content_2, String share_logo, String share_title, String share_content,
				String share_url, String identity);
	}

	private RequestQueue mQueue;
	private SharedPreferences preferences;
	private UpdateView updateView;
	/**
	 * This is replaced by the intent extra in onCreate and can become null if the extra is
	 * missing.
	 */
	private String Identity = "";

	private TextView tv_title;
	private ImageView img_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = Common.getSharedPreferences(getApplicationContext());
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		setContentView(R.layout.activity_fund_red_detail);

		Identity = getIntent().getStringExtra("identity");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("运动基金");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		// After a recreate, the fragment manager restores the fragment itself. Adding it again
		// would put a second copy in fl_fund_detail.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.fl_fund_detail, new Fragment_Fund_Detail()).commit();
		}
		// The detail is fetched again each time the activity is created, including after a
		// recreate.
		getFundDetail();
	}

	public RequestQueue getRequestQueue() {
		return mQueue;
	}

	public void setUpdateView(UpdateView updateView) {
		this.updateView = updateView;
	}

	/*
	 * 获取红包详情
	 */
	private void getFundDetail() {
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.sportsfund.example/system/index.php/Product/Capital/CapitalDetail/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap map = new PathMap(response);
						if (map.getInt("status") == 200) {
							PathMap show_data = map.getPathMap("show_data");
							// 详情回来时 Fragment 的界面已经建好(请求在 onCreate 之后才会回调)
							if (updateView != null) {
								// When no UpdateView has been set, the loaded detail is not shown
								// anywhere.
								updateView.updateView(show_data.getString("fund_logo"),
										show_data.getString("fund_title"),
										show_data.getString("fund_money"),
										show_data.getString("fund_content_1"),
										show_data.getString("fund_content_2"),
										show_data.getString("share_logo"),
										show_data.getString("share_title"),
										show_data.getString("share_content"),
										show_data.getString("share_url"),
										show_data.getString("identity"));
							}
						} else {
							// A non-200 status only shows the server message; the page stays with
							// whatever the fragment shows by default.
							Toast.makeText(FundRedDetailActivity.this, map.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(FundRedDetailActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				// Appending "" makes sure a String is always stored. A null Identity is sent as
				// the text "null".
				map.put("identity", Identity + "");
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
		default:
			break;
		}
	}
}
