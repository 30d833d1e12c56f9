/*
 * A WebView from the imported SDK that sets itself up in each constructor. It turns on JavaScript
 * and DOM storage, uses a wide viewport with overview mode, turns off zoom and sets UTF-8 as the
 * default encoding. It also installs a client that keeps link navigation inside this view.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 腾讯 X5 内核的 WebView,带 App 里网页需要的默认设置:
 * 打开 JavaScript(网页分享、支付等 JS 交互要用)和 DOM storage,
 * 并装一个默认的 WebViewClient,让点开的链接在本 View 里打开而不是跳到外部浏览器。
 * 页面自己 setWebViewClient 时以页面的为准。
 */
public class X5WebView extends WebView {

	/**
	 * Loading the URL here and returning true keeps navigation inside this view instead of handing
	 * it to another app.
	 */
	private final WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	};

	public X5WebView(Context context) {
		super(context);
		initWebViewSettings();
	}

	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebViewSettings();
	}

	private void initWebViewSettings() {
		// Set first, so a page that calls setWebViewClient after construction replaces this
		// client.
		setWebViewClient(client);
		WebSettings webSetting = getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setSupportZoom(false);
		webSetting.setDefaultTextEncodingName("utf-8");
	}
}
