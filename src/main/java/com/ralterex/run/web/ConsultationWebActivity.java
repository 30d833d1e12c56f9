/*
 * Shows a news or information page in an embedded web view with a loading bar, a title taken from
 * the page, and an optional banner ad. The intent's "url" extra is loaded as-is or after the fixed
 * API base. A copy cut off at its first "token" is kept for sharing. Tapping share runs a page
 * script that returns the title, description and icon to JavaScriptLocalObjConsultion. That
 * callback stores them and opens the share dialog on the main thread. The banner is created only
 * when a stored preference allows it.
 */
package com.ralterex.run.web;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

/**
 * 常规资讯链接界面
 */
public class ConsultationWebActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout relin_webView;
	private TextView tv_title;
	private ImageView img_back;
	private X5WebView webView;
	private ProgressBar progressBarWeb;
	private ImageView img_share;
	private Bundle bundle;
	private ViewGroup bannerContainer;// 广告父布局容器
	/**
	 * Stays null when ads are turned off, since it is only created in initBanner.
	 */
	private BannerView bv;

	private String web_title = "";
	/**
	 * The address handed to the share dialog; web_url keeps the full loaded address.
	 */
	private String web_share_url = "";
	private String web_description = "";
	private String web_url = "";
	private String web_image = "";

	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);
		findView();

		// Runs after findView because both preferences and bannerContainer are set there.
		if (preferences.getString("AD_IS_CAN_OPEN", "").equals("can")) {
			initBanner();
		}
	}

	// 初始化banner广告
	private void initBanner() {
		bv = new BannerView(this, ADSize.BANNER,
				"YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
		// The banner reloads itself every 30 seconds; a received ad logs an analytics event, and a
		// missing ad is ignored.
		bv.setRefresh(30);
		bv.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(int errorCode) {
			}

			@Override
			public void onADReceiv() {

				MobclickAgent.onEvent(ConsultationWebActivity.this,
						"ClickInformationDetailBanner_GDT");

			}
		});
		bannerContainer.addView(bv);
		bv.loadAD();
	}

	@SuppressLint("JavascriptInterface")
	private void findView() {
		bundle = getIntent().getExtras();

		preferences = Common.getSharedPreferences(getApplicationContext());
		ShareSDK.initSDK(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.tv_title);

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		img_share = (ImageView) findViewById(R.id.img_share);
		img_share.setVisibility(View.VISIBLE);
		img_share.setOnClickListener(this);

		relin_webView = (RelativeLayout) findViewById(R.id.relin_webView);
		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
		webView = (X5WebView) findViewById(R.id.webView);

		// This name must match the window.local_obj_consultion call in the share script run from
		// onClick.
		webView.addJavascriptInterface(new JavaScriptLocalObjConsultion(),
				"local_obj_consultion");

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides only at exactly 100 and reappears for any lower value, such as
				// when a new link starts loading.
				if (newProgress == 100) {
					progressBarWeb.setVisibility(View.GONE);
				} else {
					progressBarWeb.setVisibility(View.VISIBLE);
				}
				progressBarWeb.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 强制在当前WebView中加载url
				// Returning true tells the web view the load was handled, so links never leave
				// this view.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// Also needs the "url" extra to exist; a path such as "/Happy/x" is appended to the fixed
		// API base.
		if (bundle.getString("url").startsWith("http")) {
			webView.loadUrl(bundle.getString("url"));
			web_url = bundle.getString("url");
		} else {
			webView.loadUrl("https://api.run-community.example/system/index.php" + bundle.getString("url"));
			web_url = "https://api.run-community.example/system/index.php" + bundle.getString("url");
		}

		// 分享链接截掉token及之后的参数
		int token_index = web_url.indexOf("token");
		// Worked example: ".../news?id=5&token=abc&v=1" becomes ".../news?id=5&", which keeps the
		// trailing "&". A URL with no "token" is shared unchanged.
		web_share_url = token_index >= 0 ? web_url.substring(0, token_index) : web_url;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_back:
				onBackPressed();
				break;
			case R.id.img_share:
				// The page needs meta elements with ids "description" and "weixinico"; their
				// content values come back with document.title.
				webView.loadUrl("javascript:window.local_obj_consultion.getShareContentConsultion(document.title,document.getElementById('description').content,document.getElementById('weixinico').content);");
				break;
			default:
				break;
		}
	}

	final class JavaScriptLocalObjConsultion {
		@JavascriptInterface
		public void getShareContentConsultion(String title, String description,
											  String image) {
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
		final OnekeyShare oks = new OnekeyShare();

		oks.setTitle(web_title);
		// Shares the token-cut address, not web_url.
		oks.setTitleUrl(web_share_url); // 标题的超链接
		oks.setText(web_description);
		oks.setUrl(web_share_url);
		oks.setImageUrl(web_image);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 授权时关闭SSO
		oks.disableSSOWhenAuthorize();

		oks.show(ConsultationWebActivity.this);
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
		MobclickAgent.onEvent(this, "Page_InformationDetail");
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the web view from its container before destroying it.
		relin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();

	}
}
