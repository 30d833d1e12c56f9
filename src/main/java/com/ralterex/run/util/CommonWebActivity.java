/*
 * Shows a page in a web view under a title bar that follows the page title, with back and close
 * buttons. The start address comes from the "url" extra: it is used as is when it starts with
 * http, and otherwise it is appended to API_URL. Each link the page follows is intercepted. A link
 * containing type=pay has its data= value posted, with the stored token, to the order-show
 * endpoint, and a reply with a 17-character orderId opens RunProductBuyActivity with the order
 * fields. Other links load in the same view.
 */
package com.ralterex.run.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ralterex.run.product.RunProductBuyActivity;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class CommonWebActivity extends BaseActivity implements OnClickListener {

	private X5WebView webView;
	private SharedPreferences preferences;
	private RequestQueue requestQueue;
	private TextView tv_title;
	private ImageView img_back, img_close;
	private LinearLayout lin_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		// Must follow setContentView, because findView looks up the views of activity_web.
		findView();
	}

	private void findView() {
		// The preferences are kept so that getParams can read USER_TOKEN when the order request is
		// sent.
		preferences = Common.getSharedPreferences(getApplicationContext());
		requestQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();

		tv_title = (TextView) findViewById(R.id.tv_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		img_close = (ImageView) findViewById(R.id.img_close);
		img_close.setVisibility(View.VISIBLE);
		img_close.setOnClickListener(this);

		lin_webView = (LinearLayout) findViewById(R.id.lin_webView);
		webView = (X5WebView) findViewById(R.id.webView);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}

		});

		// 支付获取订单
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the app handles every navigation itself: pay links are
				// never loaded, and other links are loaded into this same view.
				if (url.contains("type=pay")) {
					getOrderId(url);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			private void getOrderId(String url) {
				// Each &-separated piece containing "data=" yields the text after its first "=",
				// and each such piece sends its own request. For example, "p?type=pay&data=123"
				// gives the pieces "p?type=pay" and "data=123", so "123" is sent.
				final String[] temp_key = url.split("&");
				for (int i = 0; i < temp_key.length; i++) {
					if (temp_key[i].contains("data=")) {
						final String orderId = temp_key[i].split("=")[1];
						getOrder(orderId);
					}
				}
			}

		});

		// A value without an http prefix is treated as a path; for example, "/a/b" loads API_URL +
		// "/a/b".
		if (getIntent().getStringExtra("url").startsWith("http")) {
			webView.loadUrl(getIntent().getStringExtra("url"));
		} else {
			webView.loadUrl(Common.API_URL + getIntent().getStringExtra("url"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_close:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves the activity only when there is
		// nothing to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The web view's resume and pause follow the activity's, so the page pauses while the
		// screen is hidden.
		webView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the view from its parent and clears its children before destroy(). After this
		// the webView field must not be touched.
		lin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	private void getOrder(final String OrderId) {
		// Posts orderId and token as form fields, with an empty token when none is stored. The buy
		// screen opens only when status is 200, show_data is present and its orderId is exactly 17
		// characters. Any other orderId length shows a toast, and any other status does nothing.
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				Common.API_URL
						+ "/ShoppingMall/ClientOrder/ordershow/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200
								&& result.get("show_data") != null) {
							PathMap map = result.getPathMap("show_data");
							if (map.getString("orderId").length() == 17) {
								Bundle bundle_pay = new Bundle();
								bundle_pay.putString("OrderId",
										map.getString("orderId"));
								bundle_pay.putString("title",
										map.getString("title"));
								bundle_pay.putString("miaoshu",
										map.getString("miaoshu"));
								bundle_pay.putString("value",
										map.getString("value"));
								bundle_pay.putString("Rurl",
										map.getString("Rurl"));
								startActivityForResult(
										new Intent(CommonWebActivity.this,
												RunProductBuyActivity.class)
												.putExtras(bundle_pay), 0);
							} else {
								Toast.makeText(CommonWebActivity.this,
										"抱歉，您订单出现异常，请重新下单并支付!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure stops the inherited loading state before it tells the
						// user.
						stopLoadAndHide();
						Toast.makeText(CommonWebActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("orderId", OrderId);
				map.put("token",
						preferences.getString(Common.USER_TOKEN, ""));
				return map;
			}

		};
		requestQueue.add(stringRequest);
	}

}
