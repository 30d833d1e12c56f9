/*
 * Hosts an X5WebView for one page. findView reads the three extras, sets up the title bar and the
 * phone button, and installs a chrome client for the title and the progress bar. It then loads the
 * page, or finishes the screen when no address is given. Back steps through the page history
 * before closing, and the web view is paused, resumed and destroyed along with the activity.
 */
package com.ralterex.run;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 普通网页:打开 open_url(相对地址加接口前缀)。
 * title_txt 有值时用作标题,否则用网页标题;phone_num 有值时右上角显示电话图标,点了拨打该号码。
 */
public class NormalWebActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private ImageView img_back, img_phone;
	private RelativeLayout relin_webView;
	private ProgressBar progressBarWeb;
	private X5WebView webView;
	/**
	 * title_txt is read again in onReceivedTitle, so a fixed title is never overwritten by the
	 * page's own title.
	 */
	private String title_txt, phone_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);
		findView();
	}

	private void findView() {
		String open_url = getIntent().getStringExtra("open_url");
		title_txt = getIntent().getStringExtra("title_txt");
		phone_num = getIntent().getStringExtra("phone_num");

		tv_title = (TextView) findViewById(R.id.tv_title);
		if (!TextUtils.isEmpty(title_txt)) {
			tv_title.setText(title_txt);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_phone = (ImageView) findViewById(R.id.img_phone);
		if (!TextUtils.isEmpty(phone_num)) {
			img_phone.setVisibility(View.VISIBLE);
			img_phone.setOnClickListener(this);
		} else {
			img_phone.setVisibility(View.GONE);
		}

		relin_webView = (RelativeLayout) findViewById(R.id.relin_webView);
		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		webView = (X5WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (TextUtils.isEmpty(title_txt)) {
					tv_title.setText(title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides, and any lower value shows it again, so a later navigation
				// brings it back.
				if (newProgress == 100) {
					progressBarWeb.setVisibility(View.GONE);
				} else {
					progressBarWeb.setVisibility(View.VISIBLE);
				}
				progressBarWeb.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		// The chrome client is already set by this point, but with no address nothing is loaded
		// and the screen closes at once.
		if (TextUtils.isEmpty(open_url)) {
			finish();
			return;
		}
		// An address starting with "http" (so https too) is used as is; any other, e.g.
		// "news/1.html", is appended to Common.API_URL.
		if (open_url.startsWith("http")) {
			webView.loadUrl(open_url);
		} else {
			webView.loadUrl(Common.API_URL + open_url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_phone:
			// ACTION_DIAL 只把号码填进拨号界面,由用户自己拨出
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_num)));
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// canGoBack covers links followed inside the page; only on the first page does back close
		// the screen.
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
		// The view is detached from its layout before it is destroyed.
		relin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}
}
