package com.ralterex.run.web;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ActivityWebActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private ImageView img_back, img_share;
	private X5WebView webView;
	private RelativeLayout relin_webView;
	private ProgressBar progressBarWeb;
	private Bundle bundle;
	/**
	 * Share values from the launching intent. findView replaces these empty defaults, and
	 * showShare reads them.
	 */
	private String Share_Title = "", Share_Text = "", Share_Url = "",
			Load_Url = "", Share_Image = "", Share_Is = "";

	// 扫描出的webview的内容
	private String Share_Title_Web = "", Share_Text_Web = "",
			Share_Url_Web = "", Share_Image_Web = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);
		findView();
	}

	private void findView() {
		// getExtras returns null when the intent carries no extras, so every launch must supply
		// them; a key missing from the bundle yields null.
		bundle = this.getIntent().getExtras();
		Share_Title = bundle.getString("Share_Title");
		Share_Text = bundle.getString("Share_Text");
		Share_Url = bundle.getString("Share_Url");
		Load_Url = bundle.getString("Load_Url");
		Share_Image = bundle.getString("Share_Image");
		Share_Is = bundle.getString("Share_Is");

		ShareSDK.initSDK(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.tv_title);

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_share = (ImageView) findViewById(R.id.img_share);
		// The share button is shown only when Share_Is is exactly "N"; any other value hides it.
		if (Share_Is.equals("N"))
			img_share.setVisibility(View.VISIBLE);
		else
			img_share.setVisibility(View.GONE);
		img_share.setOnClickListener(this);

		relin_webView = (RelativeLayout) findViewById(R.id.relin_webView);
		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		webView = (X5WebView) findViewById(R.id.webView);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(com.tencent.smtt.sdk.WebView view,
					String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			};

			public void onProgressChanged(com.tencent.smtt.sdk.WebView view,
					int newProgress) {
				// Progress runs from 0 to 100. At 100 the bar hides, and any lower value shows it
				// again, so a new navigation brings the bar back.
				if (newProgress == 100) {
					progressBarWeb.setVisibility(View.GONE);// 加载完网页进度条消失
				} else {
					progressBarWeb.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
				}
				progressBarWeb.setProgress(newProgress);// 设置进度值
				super.onProgressChanged(view, newProgress);
			}

		});
		// 设置WebView不调用默认的浏览器打开网页，进行单独处理
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(
					com.tencent.smtt.sdk.WebView view, String url) {
				if (url.contains("share://")) {
					GoShare(url);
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

			@Override
			public void onReceivedError(com.tencent.smtt.sdk.WebView view,
					int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.loadUrl(Load_Url);
	}

	private void GoShare(String url) {
		String share = "share://", json = null;
		try {
			json = URLDecoder.decode(url.substring(share.length()), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		PathMap map = new PathMap(json);
		Share_Title_Web = map.getString("title");
		Share_Text_Web = map.getString("desc");
		Share_Url_Web = map.getString("url");
		Share_Image_Web = map.getString("icon");
		showShareWeb(false, null, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_share:
			showShare(false, null, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a classic-theme one-key share panel from the intent-supplied Share_* fields, with
	 * Share_Url as both the title link and the shared link; a non-null platform preselects the
	 * target.
	 */
	private void showShare(boolean silent, String platform,
			boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(Share_Title);
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl(Share_Url);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(Share_Text);
		oks.setUrl(Share_Url);
		// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl(Share_Image);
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

	private void showShareWeb(boolean silent, String platform,
			boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(Share_Title_Web);
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl(Share_Url_Web);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(Share_Text_Web);
		oks.setUrl(Share_Url_Web);
		// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl(Share_Image_Web);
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
	public void onBackPressed() {
		// Back first walks the page history, and the activity closes only once there is no earlier
		// page.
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
		MobclickAgent.onEvent(ActivityWebActivity.this, "Page_ActivityDetail");// 统计App中所有的活动页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is detached from its parent and emptied of child views before destroy()
		// releases it, so it is out of the view hierarchy when torn down.
		relin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}
}
