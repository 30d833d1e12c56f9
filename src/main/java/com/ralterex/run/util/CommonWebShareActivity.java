/*
 * Works like CommonWebActivity: a titled web view starts from the "url" extra, and type=pay links
 * turn into an order lookup that opens RunProductBuyActivity. It adds a share button. The shared
 * address is the start address with every &-separated piece containing token= removed. The button
 * is shown only while the last intercepted link equals the start address. Pressing it runs script
 * that sends the page title and the content of the description and weixinico elements to the
 * local_obj_common bridge, which stores them and opens the share dialog. A result code of 3 from
 * the buy screen triggers a back step.
 */
package com.ralterex.run.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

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

public class CommonWebShareActivity extends BaseActivity implements
		OnClickListener {

	private X5WebView webView;
	private SharedPreferences preferences;
	private RequestQueue requestQueue;
	private TextView tv_title;
	private ImageView img_back, img_close, img_share;
	private LinearLayout lin_webView;

	// 分享的链接
	private String web_title = "", web_description = "", web_url = "",
			web_image = "";
	/**
	 * Holds the full start address, including the API_URL prefix when one was added, and is
	 * compared with each intercepted link.
	 */
	private String frist_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		findView();
	}

	private void findView() {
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

		img_share = (ImageView) findViewById(R.id.img_share);
		img_share.setVisibility(View.VISIBLE);
		img_share.setOnClickListener(this);

		lin_webView = (LinearLayout) findViewById(R.id.lin_webView);
		webView = (X5WebView) findViewById(R.id.webView);

		// The name given here must match the window.local_obj_common call that the share button
		// injects.
		webView.addJavascriptInterface(new JavaScriptLocalObjCommon(),
				"local_obj_common");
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
				// The button stays visible only when the page links back to exactly the start
				// address; any other intercepted link hides it.
				if (frist_url.equals(url)) {
					img_share.setVisibility(View.VISIBLE);
				} else {
					img_share.setVisibility(View.GONE);
				}
				if (url.contains("type=pay")) {
					getOrderId(url);
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			private void getOrderId(String url) {
				final String[] temp_key = url.split("&");
				for (int i = 0; i < temp_key.length; i++) {
					if (temp_key[i].contains("data=")) {
						final String orderId = temp_key[i].split("=")[1];
						getOrder(orderId);
					}
				}
			}

		});

		if (getIntent().getStringExtra("url").startsWith("http")) {
			webView.loadUrl(getIntent().getStringExtra("url"));
			// frist_url and web_url start out equal to the address that was loaded, and only
			// web_url has the token stripped below.
			frist_url = getIntent().getStringExtra("url");
			web_url = getIntent().getStringExtra("url");
		} else {
			webView.loadUrl(Common.API_URL
					+ getIntent().getStringExtra("url"));
			frist_url = Common.API_URL
					+ getIntent().getStringExtra("url");
			web_url = Common.API_URL
					+ getIntent().getStringExtra("url");
		}

		// 去掉token
		final String[] temp_key = web_url.split("&");
		// For example, "p?a=1&token=x&b=2" becomes "p?a=1&b=2&". Every kept piece is followed by
		// "&", so the result ends with one.
		StringBuffer web_string_buffer = new StringBuffer();
		for (int i = 0; i < temp_key.length; i++) {
			if (temp_key[i].contains("token=")) {
			} else {
				web_string_buffer.append(temp_key[i] + "&");
			}
		}
		web_url = web_string_buffer.toString();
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
		case R.id.img_share:
			// Runs in the page and calls the bridge with document.title and the content attributes
			// of the elements with ids description and weixinico.
			webView.loadUrl("javascript:window.local_obj_common"
					+ ".getShareContentCommon(document.title,document.getElementById('description').content,document.getElementById('weixinico').content);");
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		lin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	private void getOrder(final String OrderId) {
		// Same request and reply handling as CommonWebActivity.getOrder. The buy screen is started
		// with request code 0, which onActivityResult checks.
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
										new Intent(CommonWebShareActivity.this,
												RunProductBuyActivity.class)
												.putExtras(bundle_pay), 0);
							} else {
								Toast.makeText(CommonWebShareActivity.this,
										"抱歉，您订单出现异常，请重新下单并支付!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(CommonWebShareActivity.this, "请检查网络是否连接",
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

	final class JavaScriptLocalObjCommon {
		@JavascriptInterface
		public void getShareContentCommon(String title, String description,
				String image) {
			// The values go into fields because showShare reads them from there. They are written
			// on the bridge's thread and read on the main thread inside the posted Runnable.
			web_title = title;
			web_description = description;
			web_image = image;
			// 页面脚本在自己的线程里调用,分享界面要回到主线程打开
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showShare(false, null, false);
				}
			});
		}

		public void getShareContent(String content) {

		}
	}

	private void showShare(boolean silent, String platform, boolean captureView) {
		// The token-free web_url is used both as the title link and as the shared link. A platform
		// is preset only when one is passed, and the bridge call passes null, so the user picks
		// one in the dialog.
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(web_title);
		oks.setTitleUrl(web_url);
		oks.setText(web_description);
		oks.setUrl(web_url);
		oks.setImageUrl(web_image);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the buy screen started in getOrder. Result code 3 makes the
		// activity step back, either through the page history or out of the activity.
		if (requestCode == 0 && resultCode == 3) {
			onBackPressed();
		}
	}

}
