/*
 * Shows a single notice in a web view, chosen by the "identity" extra, with a share button.
 * findView reads the identity and the user token, sets a chrome client so the page title fills the
 * header and the progress bar follows loading, and then loads the notice page with both values in
 * its path. The share button runs initLogo and then showShare, which shares the current header
 * title and a notice link without the token. Back always sets result 1 before finishing, and
 * NoticeListActivity relies on this to mark the notice as read. The lifecycle methods pass resume
 * and pause on to the web view and tear it down on destroy.
 */
package com.ralterex.run.login;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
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
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NoticelWebActivity extends BaseActivity implements View.OnClickListener {
	private X5WebView webView;
	private SharedPreferences preferences;
	private ImageView img_back, img_share;
	private TextView tv_title;
	private ProgressBar progressBarWeb;
	private RelativeLayout relin_webView;

	/**
	 * Stays 0 when the launching intent has no "identity" extra.
	 */
	private int identity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_web);

		findView();
	}

	private void findView() {
		// 初始化ShareSDK
		ShareSDK.initSDK(getApplicationContext());

		preferences = Common.getSharedPreferences(getApplicationContext());
		identity = getIntent().getIntExtra("identity", 0);

		tv_title = (TextView) findViewById(R.id.tv_title);

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		img_share = (ImageView) findViewById(R.id.img_share);
		img_share.setVisibility(View.VISIBLE);
		img_share.setOnClickListener(this);

		relin_webView = (RelativeLayout) findViewById(R.id.relin_webView);
		progressBarWeb = (ProgressBar) findViewById(R.id.progressBarWeb);
		webView = (X5WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView webView, String title) {
				super.onReceivedTitle(webView, title);
				// The header title set here is also what showShare uses as the share title and
				// text.
				tv_title.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden only at 100 and shown again as soon as a new load reports
				// less.
				if (newProgress == 100) {
					progressBarWeb.setVisibility(View.GONE);
				} else {
					progressBarWeb.setVisibility(View.VISIBLE);
				}
				progressBarWeb.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		// The request path carries the identity and the stored token, so it must run after both
		// have been read above.
		webView.loadUrl("https://api.example/system/index.php/Client/Inform/Informshow/identity/" + identity + "/token/" + preferences.getString("_USER_TOKEN", ""));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;

		case R.id.img_share:
			initLogo();
			// A null platform means showShare sets no platform on the share.
			showShare(false, null, false);
			break;
		}
	}

	private void showShare(boolean silent, String platform, boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(tv_title.getText().toString());
		// Unlike the loaded page, the shared link carries only the identity and leaves out the
		// user token.
		oks.setTitleUrl("http://api.example/system/index.php/Client/Inform/Informshow/identity/" + identity);
		oks.setText(tv_title.getText().toString());
		oks.setUrl("http://api.example/system/index.php/Client/Inform/Informshow/identity/" + identity);

		// This must match the path initLogo writes to, or no image is attached.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Run" + File.separator + "icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}

		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Writes the asset icon.png to Run/icon.png on external storage as a PNG at quality 100,
	 * before each share. When storage is not mounted, nothing is written and showShare skips the
	 * image.
	 */
	private void initLogo() {
		// 拷贝到本地sd卡,logo在assets
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory(), "Run");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir.getAbsoluteFile(), "icon.png");

			AssetManager am = getAssets();
			InputStream is = null;
			try {
				is = am.open("icon.png");
				Bitmap b = BitmapFactory.decodeStream(is);
				FileOutputStream fileOutputStream = null;
				try {
					file.createNewFile();
					fileOutputStream = new FileOutputStream(file);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Result 1 is set on every back exit, including the back icon, which calls this method.
		setResult(1);
		finish();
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
		// The web view is detached from its parent layout before its children are removed and it
		// is destroyed.
		relin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}
}
