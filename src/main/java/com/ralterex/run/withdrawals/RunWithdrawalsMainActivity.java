/*
 * Shows the screen for choosing where to withdraw money to, and sends the user into the matching
 * flow. On create it fetches the available methods with the stored user token. Each returned entry
 * whose type is weixin, zfb or card fills that row's title and hint, and only then makes the row
 * clickable; the explanation page from the same response is loaded into the web view. Tapping the
 * weixin row first asks the server whether an account is bound, then opens either the weixin
 * transfer screen or a web guide page. Child screens are launched with request code 0, and a
 * result code of 1 from any of them closes this screen with result 1 as well.
 */
package com.ralterex.run.withdrawals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.X5WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RunWithdrawalsMainActivity extends BaseActivity implements
		View.OnClickListener
{
	/**
	 * Shared Volley queue from the app-wide singleton; both requests on this screen go through it.
	 */
	private RequestQueue mQueue;
	/**
	 * Holds the login token under _USER_TOKEN; a missing token is sent as an empty string rather
	 * than stopping the request.
	 */
	private SharedPreferences preferences;
	// 提现方式
	private LinearLayout lin_withdrawals_alipay, lin_withdrawals_weixin,
			lin_withdrawals_bank;
	private TextView tv_withdrawals_title_alipay, tv_withdrawals_title_weixin,
			tv_withdrawals_title_bank, tv_withdrawals_desc_alipay,
			tv_withdrawals_desc_weixin, tv_withdrawals_desc_bank;

	private TextView tv_title;
	private ImageView img_back;
	/**
	 * Shows the page at explain_url from the method list response.
	 */
	private X5WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_main);
		// findView also sets mQueue and preferences, so it has to run before getWithdrawalsList
		// uses them.
		findView();
		getWithdrawalsList();
	}

	private void findView()
	{
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("选择提现方式");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		// 提现方式
		lin_withdrawals_weixin = (LinearLayout) findViewById(R.id.lin_withdrawals_weixin);
		tv_withdrawals_title_weixin = (TextView) findViewById(R.id.tv_withdrawals_title_weixin);
		tv_withdrawals_desc_weixin = (TextView) findViewById(R.id.tv_withdrawals_desc_weixin);
		lin_withdrawals_alipay = (LinearLayout) findViewById(R.id.lin_withdrawals_alipay);
		tv_withdrawals_title_alipay = (TextView) findViewById(R.id.tv_withdrawals_title_alipay);
		tv_withdrawals_desc_alipay = (TextView) findViewById(R.id.tv_withdrawals_desc_alipay);
		lin_withdrawals_bank = (LinearLayout) findViewById(R.id.lin_withdrawals_bank);
		tv_withdrawals_title_bank = (TextView) findViewById(R.id.tv_withdrawals_title_bank);
		tv_withdrawals_desc_bank = (TextView) findViewById(R.id.tv_withdrawals_desc_bank);

		webView = (X5WebView) findViewById(R.id.webView);
	}

	private void getWithdrawalsList()
	{
		startLoading();
		// The token is appended to the path, so this GET carries it in the URL rather than as a
		// parameter.
		StringRequest stringRequest = new StringRequest(Method.GET,
				"https://api.mall.example/system/index.php/ShoppingMall/BlankExpend/getUserMoneyIndex/alt/json/token/"
						+ preferences.getString("_USER_TOKEN", ""),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json)
					{
						// Both the success and error listeners stop loading first, so the
						// indicator goes away whatever comes back.
						stopLoadAndHide();
						PathMap response = new PathMap(json);
						if (response.getInt("status") == 200)
						{
							// With status 200 but no show_data, nothing is filled in, no row
							// becomes clickable and the web view stays empty.
							if (response.get("show_data") != null)
							{
								PathMap show_data = response
										.getPathMap("show_data");
								ArrayList<PathMap> get_type_list = new ArrayList<PathMap>();
								get_type_list.addAll(show_data.getList(
										"get_type_list", PathMap.class));
								// Types other than the three known ones are skipped, and a
								// repeated type overwrites the earlier texts; for example a list
								// holding only weixin and card leaves the zfb row with its layout
								// text and no listener.
								for (int i = 0; i < get_type_list.size(); i++)
								{
									if (get_type_list.get(i).getString("type")
											.equals("weixin"))
									{
										tv_withdrawals_title_weixin
												.setText(get_type_list.get(i)
														.getString("title"));
										tv_withdrawals_desc_weixin
												.setText(get_type_list.get(i)
														.getString("tishi"));
										lin_withdrawals_weixin.setOnClickListener(RunWithdrawalsMainActivity.this);
									} else if (get_type_list.get(i)
											.getString("type").equals("zfb"))
									{
										tv_withdrawals_title_alipay
												.setText(get_type_list.get(i)
														.getString("title"));
										tv_withdrawals_desc_alipay
												.setText(get_type_list.get(i)
														.getString("tishi"));
										lin_withdrawals_alipay.setOnClickListener(RunWithdrawalsMainActivity.this);
									} else if (get_type_list.get(i)
											.getString("type").equals("card"))
									{
										tv_withdrawals_title_bank
												.setText(get_type_list.get(i)
														.getString("title"));
										tv_withdrawals_desc_bank
												.setText(get_type_list.get(i)
														.getString("tishi"));
										lin_withdrawals_bank.setOnClickListener(RunWithdrawalsMainActivity.this);
									}
								}
								// Loaded after the loop whatever matched, even when the list is
								// empty.
								webView.loadUrl(show_data.getString("explain_url"));
							}

						} else
						{
							// Any status other than 200 shows the server's message and leaves
							// every row unclickable.
							Toast.makeText(RunWithdrawalsMainActivity.this,
									response.getString("message"), Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						stopLoadAndHide();
						Toast.makeText(RunWithdrawalsMainActivity.this,
								"请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				});

		mQueue.add(stringRequest);
	}

	//提现到微信
	private void getWithdrawalsWeixin()
	{
		// Only the token is posted; the reply decides between the bound-account screen and a guide
		// page.
		startLoading();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.mall.example/system/index.php/ShoppingMall/BlankExpend/getUserWeixin/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json)
					{
						stopLoadAndHide();
						PathMap response = new PathMap(json);
						if (response.getInt("status") == 200)
						{
							if (response.get("show_data") != null)
							{
								PathMap show_data = response
										.getPathMap("show_data");
								// Only an exact Y counts as bound, and the head image URL,
								// nickname and openid are passed on so the transfer screen can
								// show the account and submit to that openid; any other value
								// opens lead_url in the shared web screen through startActivity,
								// so that path never reaches onActivityResult.
								if(show_data.getString("is_bangding").equals("Y")){
									PathMap weixininfo = show_data.getPathMap("weixininfo");
									Bundle bundle = new Bundle();
	                                bundle.putString("headimgurl", weixininfo.getString("headimgurl"));
	                                bundle.putString("nickname", weixininfo.getString("nickname"));
	                                bundle.putString("openid", weixininfo.getString("openid"));
	                                startActivityForResult(new Intent(getApplicationContext(),RunWithdrawalsWeixinActivity.class).putExtras(bundle), 0);
								}else{
									Bundle bundle = new Bundle();
	                                bundle.putString("title", "转出到微信");
	                                bundle.putString("url", show_data.getString("lead_url"));
	                                startActivity(new Intent(getApplicationContext(),
	                    					CommonWebActivity.class).putExtras(bundle));
								}
							}

						} else
						{

							Toast.makeText(RunWithdrawalsMainActivity.this,
									response.getString("message"),
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						stopLoadAndHide();
						Toast.makeText(RunWithdrawalsMainActivity.this,
								"请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				}) {

			// Volley calls getParams when it builds the POST body, so the token is read at send
			// time and sent form-encoded.
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> paramsMap = new HashMap<String, String>();

				paramsMap.put("token",
						preferences.getString("_USER_TOKEN", ""));

				return paramsMap;
			}

		};

		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_back:
			onBackPressed();
			break;

		// These row cases can only fire after getWithdrawalsList has attached this listener to the
		// row.
		case R.id.lin_withdrawals_weixin:
			getWithdrawalsWeixin();
			break;
		case R.id.lin_withdrawals_alipay:
			startActivityForResult(new Intent(getApplicationContext(),
					RunWithdrawalsAlipayActivity.class), 0);
			break;
		case R.id.lin_withdrawals_bank:
			startActivityForResult(new Intent(getApplicationContext(),
					RunWithdrawalsBankActivity.class), 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every child is started with request code 0, so result 1 from any of them closes this
		// screen and passes 1 upward; any other result, including a cancelled one, leaves it open.
		if (requestCode == 0 && resultCode == 1)
		{
			setResult(1);
			finish();
		}
	}
	
}
