/*
 * Hosts a shop page in an X5WebView and turns pay links on that page into a native payment screen.
 * findView wires the back, close and share buttons and registers a JavaScript bridge named
 * local_obj_pay. It then loads the intent's url, prefixed with the shop base address when the url
 * does not start with http, and keeps a token-free copy of that first address as the share link.
 * When navigation hits a URL containing type=pay, its query pairs are copied into a bundle and
 * RunProductBuyActivity starts with request code 0; a result code of 3 from it acts like a back
 * press. The share button asks the page's script for its title, description and icon, which come
 * back through the bridge and open the share panel on the UI thread.
 */
package com.ralterex.run.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.product.RunProductBuyActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BuyWebActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private ImageView img_back, img_close, img_share;
	private X5WebView webView;
	private LinearLayout lin_webView;
	private RequestQueue requestQueue;
	private SharedPreferences preferences;
	/**
	 * web_url is the first loaded address with any token pair removed, and the other web_* fields
	 * are filled by the bridge. frist_url is the first address unchanged, and it decides whether
	 * the share button is visible.
	 */
	private String web_title = "", web_description = "", web_url = "",
			web_image = "", frist_url = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		findView();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		requestQueue = VolleyOnly.getInstance(this.getApplicationContext())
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

		webView.addJavascriptInterface(new JavaScriptLocalObjPay(),
				"local_obj_pay");

		webView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(com.tencent.smtt.sdk.WebView view,
					String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			};
		});
		// 设置WebView不调用默认的浏览器打开网页，进行单独处理
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(
					com.tencent.smtt.sdk.WebView view, String url) {
				// 调用支付
				if (frist_url.equals(url)) {
					// The share button stays visible only when navigating to exactly the first
					// address; any other link hides it.
					img_share.setVisibility(View.VISIBLE);
				} else {
					img_share.setVisibility(View.GONE);
				}
				// Pay links never load in the view; they are turned into a native payment launch
				// instead.
				if (url.contains("type=pay")) {
					getOrderId(url);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(com.tencent.smtt.sdk.WebView view,
					String url) {
				super.onPageFinished(view, url);
			}

			// Splits the whole URL on & and matches each piece by substring, so the first piece
			// also carries the address before the query. For each piece the value after the =,
			// e.g. "...&data=123&value=9.9&success=a=b", gives OrderId 123, value 9.9 and success
			// a=b; success uses indexOf so that later = signs are kept. Checks run in the order
			// data, cpname, callback, value, success, and each piece is stored under only its
			// first match. Keys absent from the URL are left out of the bundle.
			private void getOrderId(String url) {
				Log.i("buyurl", url);
				Bundle bundle_pay = new Bundle();
				String[] temp_key = url.split("&");
				for (int i = 0; i < temp_key.length; i++) {
					if (temp_key[i].contains("data=")) {
						String orderId = temp_key[i].split("=")[1];
						Log.i("bundle_info", orderId);
						bundle_pay.putString("OrderId", orderId);
					} else if (temp_key[i].contains("cpname=")) {
						String order_title_or_miaoshu = temp_key[i].split("=")[1];
						try {
							order_title_or_miaoshu = URLDecoder.decode(
									order_title_or_miaoshu, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The decoded cpname is stored as both the title and the description for
						// the payment screen.
						bundle_pay.putString("title", order_title_or_miaoshu);
						bundle_pay.putString("miaoshu", order_title_or_miaoshu);
					} else if (temp_key[i].contains("callback=")) {
						String callback = temp_key[i].split("=")[1];
						Log.i("bundle_info", callback);
						bundle_pay.putString("Rurl", callback);
					} else if (temp_key[i].contains("value=")) {
						String value = temp_key[i].split("=")[1];
						Log.i("bundle_info", value);
						bundle_pay.putString("value", value);
					} else if (temp_key[i].contains("success=")) {
						String value = temp_key[i].substring(temp_key[i]
								.indexOf("=") + 1, temp_key[i].length());
						Log.i("bundle_info", value);
						bundle_pay.putString("success", value);
					}
				}
				// Request code 0 routes the payment screen's result back to onActivityResult.
				startActivityForResult(new Intent(BuyWebActivity.this,
						RunProductBuyActivity.class).putExtras(bundle_pay), 0);
			}
		});
		// The intent must carry url. An address starting with http loads as is, and anything else
		// is treated as a path appended to the shop's fixed index.php base.
		if (getIntent().getStringExtra("url").startsWith("http")) {
			webView.loadUrl(getIntent().getStringExtra("url"));
			frist_url = getIntent().getStringExtra("url");
			web_url = getIntent().getStringExtra("url");
		} else {
			webView.loadUrl("https://api.shop.example/system/index.php" + getIntent().getStringExtra("url"));
			frist_url = "https://api.shop.example/system/index.php" + getIntent().getStringExtra("url");
			web_url = "https://api.shop.example/system/index.php" + getIntent().getStringExtra("url");
		}

		// 分享链接中去掉token参数
		String[] temp_key = web_url.split("&");
		// Rebuilds web_url from its &-separated pieces, skipping any piece that contains token=,
		// and joins the rest with & and no leading separator; base?id=5&token=abc&x=1 becomes
		// base?id=5&x=1.
		StringBuffer web_string_buffer = new StringBuffer();
		for (int i = 0; i < temp_key.length; i++) {
			if (!temp_key[i].contains("token=")) {
				web_string_buffer.append(web_string_buffer.length() == 0 ? temp_key[i] : "&" + temp_key[i]);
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
		case R.id.img_share:
			// The share button does not share directly. It runs page script that reads
			// document.title and the content of the elements with ids description and weixinico,
			// then passes them to getShareContentPay, so the page must define both elements.
			webView.loadUrl("javascript:window.local_obj_pay.getShareContentPay(document.title,document.getElementById('description').content,document.getElementById('weixinico').content);");
			break;
		case R.id.img_close:
			// Close finishes the activity at once, whatever page history exists, unlike back.
			finish();
			break;
		default:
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

	final class JavaScriptLocalObjPay {

		public void getShareContent(String title) {

		}

		// js调用该方法，通过参数把h5生活页面的 的title, description,weixinico传递过来
		@JavascriptInterface
		public void getShareContentPay(String title, String description,
				String image) {
			// Keeps the page's values for showShare, while the shared link stays the token-free
			// entry address in web_url.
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
	}

	/**
	 * Posts the order id and the stored user token (empty if none is saved) to the order-show
	 * endpoint. A status 200 reply whose show_data holds a 17-character orderId opens the payment
	 * screen with that order's fields under request code 0. Any other orderId length shows an
	 * error toast, and other statuses or a missing show_data do nothing.
	 */
	private void getOrder(final String OrderId) {
		StringRequest stringRequest = new StringRequest(
				com.android.volley.Request.Method.POST,
				"https://api.shop.example/system/index.php/ShoppingMall/ClientOrder/ordershow/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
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
									startActivityForResult(new Intent(
											BuyWebActivity.this,
											RunProductBuyActivity.class)
											.putExtras(bundle_pay), 0);

								} else {
									Toast.makeText(BuyWebActivity.this,
											"抱歉，您订单出现异常，请重新下单并支付!",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(BuyWebActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("orderId", OrderId);
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Classic-theme one-key share panel using web_url as both the title link and the shared link;
	 * a non-null platform preselects the target.
	 */
	private void showShare(boolean silent, String platform,
			boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(web_title);
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl(web_url);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(web_description);
		oks.setUrl(web_url);
		// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl(web_image);
		// 是否直接分享（true则直接分享）
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 去自动授权,设置免登陆，同一内容在多个平台上分享，只要登录其中一个就默认登录了其他的
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// Result code 3 from the payment screen triggers back: one step back in page history
			// if possible, otherwise the activity closes.
			case 3:
				onBackPressed();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
