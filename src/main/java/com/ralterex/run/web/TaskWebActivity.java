/*
 * Shows a web page from the "url" extra in an X5WebView, with a title bar whose text is replaced
 * by each page's title and a progress bar that is hidden at full progress. Back, from the button
 * or the key, steps back through web history before leaving, and resume, pause and destroy are
 * passed on to the web view.
 */
package com.ralterex.run.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 任务中心网页(积分墙不能打开时用):打开 url(相对地址加接口前缀),标题用网页标题。
 */
public class TaskWebActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private ImageView img_back, img_share, img_phone;
	private RelativeLayout relin_webView;
	private ProgressBar progressBarWeb;
	private X5WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);
		findView();
	}

	private void findView() {
		String url = getIntent().getStringExtra("url");
		tv_title = (TextView) findViewById(R.id.tv_title);
		// Placeholder title until the page reports its own through onReceivedTitle.
		tv_title.setText("任务中心");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_share = (ImageView) findViewById(R.id.img_share);
		img_share.setVisibility(View.GONE);
		img_phone = (ImageView) findViewById(R.id.img_phone);
		img_phone.setVisibility(View.GONE);

		relin_webView = (RelativeLayout) findViewById(R.id.relin_webView);
		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		webView = (X5WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Shown on any progress below 100 and hidden at 100, so the bar comes back
				// whenever a new page starts loading.
				if (newProgress == 100) {
					progressBarWeb.setVisibility(View.GONE);
				} else {
					progressBarWeb.setVisibility(View.VISIBLE);
				}
				progressBarWeb.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		// The WebChromeClient is already set; a missing or empty extra closes the activity without
		// loading anything.
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		// Values beginning with "http", which includes "https", load as given; anything else is
		// treated as a path under Common.API_URL.
		if (url.startsWith("http")) {
			webView.loadUrl(url);
		} else {
			webView.loadUrl(Common.API_URL + url);
		}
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
		// The web view is taken out of its layout and emptied before destroy() is called.
		relin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}
}
