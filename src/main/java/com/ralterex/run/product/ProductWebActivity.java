/*
 * Loads one product document into a web view and shows its load progress in a bar. The document is
 * picked by the identity extra, which findView appends to the API address before loading; the
 * title extra is shown as given.
 */
package com.ralterex.run.product;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 类描述：产品文档页（投保须知、投保提示书、产品说明书、产品条款）
 * Shows the product document whose id is the int extra "identity", under the extra "title".
 */
public class ProductWebActivity extends BaseActivity implements View.OnClickListener {
	private X5WebView webView;
	private ImageView img_back;
	private TextView tv_title;
	private ProgressBar progressBarWeb;

	private int identity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);
		findView();
	}

	private void findView() {
		// A missing extra leaves identity at 0, which is still put into the address.
		identity = getIntent().getIntExtra("identity", 0);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getStringExtra("title"));
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		webView = (X5WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden only at 100 and shown for any other value, so a new navigation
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
		// For identity 12 this loads Common.API_URL + "/Product/Inform/documentshow/identity/12".
		webView.loadUrl(Common.API_URL + "/Product/Inform/documentshow/identity/" + identity);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
