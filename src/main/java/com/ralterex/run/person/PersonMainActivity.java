/*
 * Shows the signed-in user's account centre, with a summary of assets, today's and total earnings
 * and a balance, plus rows that open detail screens. onCreate wires the views and then fetches the
 * summary using the token kept in shared preferences. A 200 reply fills the text views and keeps
 * three URLs, while a 250 reply opens a custom login prompt that can start the login screen. A
 * single click handler routes every tap by view id. Results that come back under request code 0
 * either close this screen and pass result 2 up, or show a toast and fetch the summary again.
 */
package com.ralterex.run.person;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralterex.run.fund.ReceiveDaQianActivity;
import com.ralterex.run.login.PersonListActivity;
import com.ralterex.run.main.WealthDetailListActivity;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.user.UserOpinionActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

public class PersonMainActivity extends BaseActivity implements OnClickListener {

	private ImageView img_back, img_person_setting;
	private TextView tv_title, tv_person_assets, tv_person_profit_today, tv_person_profit_all, tv_person_daqian;
	/**
	 * Shared Volley queue from the app-wide singleton. Volley delivers responses on the main
	 * thread, so the listeners below can write to views directly.
	 */
	private RequestQueue mQueue;
	private SharedPreferences preferences;

	private LinearLayout lin_assets, lin_person_profit, lin_person_daqian, lin_person_financing, lin_person_transaction,
	lin_person_account, lin_person_money_rang, lin_person_opinion;

	/**
	 * Filled from the summary reply; they stay empty until a 200 reply carrying show_data arrives.
	 */
	private String my_money_url = "", my_safeguard_url = "", my_opinion_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_main);

		// findView must run first, because the request reads preferences and its listener writes
		// into the text views bound there.
		findView();
		getUserDetail();
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();

		preferences = Common.getSharedPreferences(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		tv_person_assets = (TextView) findViewById(R.id.tv_person_assets);

		lin_assets = (LinearLayout) findViewById(R.id.lin_assets);
		lin_assets.setOnClickListener(this);

		lin_person_profit = (LinearLayout) findViewById(R.id.lin_person_profit);
		lin_person_profit.setOnClickListener(this);
		tv_person_profit_today = (TextView) findViewById(R.id.tv_person_profit_today);
		tv_person_profit_all = (TextView) findViewById(R.id.tv_person_profit_all);

		lin_person_daqian = (LinearLayout) findViewById(R.id.lin_person_daqian);
		lin_person_daqian.setOnClickListener(this);
		tv_person_daqian = (TextView) findViewById(R.id.tv_person_daqian);

		lin_person_financing = (LinearLayout) findViewById(R.id.lin_person_financing);
		lin_person_financing.setOnClickListener(this);

		lin_person_transaction = (LinearLayout) findViewById(R.id.lin_person_transaction);
		lin_person_transaction.setOnClickListener(this);

		lin_person_account = (LinearLayout) findViewById(R.id.lin_person_account);
		lin_person_account.setOnClickListener(this);

		lin_person_money_rang = (LinearLayout) findViewById(R.id.lin_person_money_rang);
		lin_person_money_rang.setOnClickListener(this);

		lin_person_opinion = (LinearLayout) findViewById(R.id.lin_person_opinion);
		lin_person_opinion.setOnClickListener(this);
	}

	private void getUserDetail() {

		// Both the success and error listeners call stopLoadAndHide, so the indicator closes
		// whichever way the request ends.
		startLoading();

		// GET request with the stored token appended as the last path segment.
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET,
				"https://api.example/system/index.php/Client/MyCenterManage/MyCenterInfo/alt/json/token/"
						+ preferences.getString("_USER_TOKEN", ""),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						stopLoadAndHide();

						PathMap result = new PathMap(response);
						// A 200 reply without show_data leaves the views as they were, and any
						// status other than 200 or 250 changes nothing beyond hiding the loader.
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {

								PathMap show_data = result.getPathMap("show_data");

								tv_person_assets.setText(show_data.getString("all_account_value"));// 我的资产
								tv_person_profit_today.setText(show_data.getString("interest_money_today"));// 今日收益
								tv_person_profit_all.setText(show_data.getString("interest_money_all"));// 累计收益
								tv_person_daqian.setText(show_data.getString("allnum"));// 我的大钱

								my_opinion_url = show_data.getString("my_opinion_url");
								my_safeguard_url = show_data.getString("my_safeguard_url");
								my_money_url = show_data.getString("my_money_url");

							}

						} else if (result.getInt("status") == 250) {
							// Status 250 shows the server's message in the login prompt.
							initLoginDialog(result.getString("message"));
						}

					}

				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						stopLoadAndHide();

						// Every Volley failure, including HTTP error codes and timeouts, shows the
						// same connection toast.
						Toast.makeText(PersonMainActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();

					}
				}

				);

		mQueue.add(stringRequest);

	}

	private void initLoginDialog(String login) {

		// Skipped while the activity is finishing, because showing a dialog on a window that is
		// going away can fail.
		if (!isFinishing()) {

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			// The window is set up after show(), because AlertDialog installs its own layout when
			// first shown and would replace content set earlier.
			dialog.show();

			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and show the soft keyboard,
			// as SOFT_INPUT_STATE_VISIBLE asks.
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

					// Request code 0 sends the login result to onActivityResult.
					startActivityForResult(
							new Intent(getApplicationContext(),
									UserLoginActivity.class), 0);

				}
			});

		}

	}

	@Override
	public void onClick(View v) {

		// The feedback row also uses request code 0, so its result goes through the same
		// onActivityResult branches as login.
		switch (v.getId()) {
		case R.id.img_back:

			onBackPressed();

			break;
		case R.id.lin_person_daqian:// 我的大钱

			startActivity(new Intent(getApplicationContext(), PersonMoneyActivity.class));

			break;
		case R.id.lin_person_financing:

			startActivity(new Intent(getApplicationContext(), PersonFinancingActivity.class));

			break;
		case R.id.lin_person_transaction:

			Intent intent = new Intent(getApplicationContext(), PersonDealActivity.class);
			startActivity(intent);

			break;
		case R.id.lin_person_account:// 账户明细

			startActivity(new Intent(getApplicationContext(), WealthDetailListActivity.class));

			break;
		case R.id.lin_person_money_rang:// 收大钱

			startActivity(new Intent(getApplicationContext(), ReceiveDaQianActivity.class));

			break;
		case R.id.lin_person_opinion:// 意见反馈

			// Records an analytics event before the feedback screen opens.
			MobclickAgent.onEvent(this, "Page_MemberCenterFeedback");
			startActivityForResult(new Intent(getApplicationContext(), UserOpinionActivity.class), 0);

			break;
		case R.id.lin_assets:// 资产

			startActivity(new Intent(getApplicationContext(), PersonAssetsActivity.class));

			break;
		case R.id.lin_person_profit:// 收益

			startActivity(new Intent(getApplicationContext(), PersonProfitActivity.class));

			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 2 under code 0 is passed on to this screen's caller before it closes, and result
		// 1 reloads the summary; any other pair is ignored.
		if (requestCode == 0 && resultCode == 2) {

			setResult(2);
			finish();

		} else if (requestCode == 0 && resultCode == 1) {

			Toast.makeText(this, "更新成功", Toast.LENGTH_LONG).show();
			getUserDetail();

		}

	}

}
