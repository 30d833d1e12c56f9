// Stand-in for Duiba's points-mall SDK screen (cn.com.duiba.credits.CreditActivity; the SDK is not available
// here): a small working replacement written from its callers. An Activity whose WebView loads the `url` extra
// under a bar in the `navColor` / `titleColor` extras, with the page protocol the app's own mall pages use:
// the "duiba_app" JavaScript bridge (login, copyCode, localRefresh) forwarded to the static creditsListener,
// and the dbnewopen / dbbackrefresh / dbbackrootrefresh / dbbackroot / dbback, tel: and .apk links.
package cn.com.duiba.credits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Stack;

public class CreditActivity extends Activity {

	/** Set by the host app; the mall pages call it through the "duiba_app" bridge and the dblogin/dbshare links. */
	public static CreditsListener creditsListener;

	public interface CreditsListener {
		void onShareClick(WebView webView, String shareUrl, String shareThumbnail, String shareTitle, String shareSubtitle);

		void onLoginClick(WebView webView, String currentUrl);

		void onCopyCode(WebView webView, String code);

		void onLocalRefresh(WebView webView, String credits);
	}

	private static final int REQUEST_CODE = 100;
	private static final String VERSION = "1.0.7";
	/** Every mall screen open now, the first one is the mall's root. */
	private static final Stack<CreditActivity> activityStack = new Stack<CreditActivity>();

	protected String url;
	protected String navColor;
	protected String titleColor;
	protected WebView mWebView;
	protected TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		navColor = intent.getStringExtra("navColor");
		titleColor = intent.getStringExtra("titleColor");
		activityStack.push(this);
		setContentView(buildContent());
		initWebView();
		mWebView.loadUrl(url);
	}

	private View buildContent() {
		int foreground = parseColor(titleColor, Color.WHITE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout bar = new RelativeLayout(this);
		bar.setBackgroundColor(parseColor(navColor, Color.parseColor("#0acbc1")));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

		TextView back = new TextView(this);
		back.setText("返回");
		back.setTextColor(foreground);
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		back.setGravity(Gravity.CENTER);
		back.setPadding(dp(12), 0, dp(12), 0);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bar.addView(back, backParams);

		mTitle = new TextView(this);
		mTitle.setTextColor(foreground);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setSingleLine(true);
		mTitle.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleParams.leftMargin = dp(64);
		titleParams.rightMargin = dp(64);
		bar.addView(mTitle, titleParams);

		mWebView = new WebView(this);
		root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " Duiba/" + VERSION);
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void login() {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						if (creditsListener != null) {
							creditsListener.onLoginClick(mWebView, mWebView.getUrl());
						}
					}
				});
			}

			@JavascriptInterface
			public void copyCode(final String code) {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						if (creditsListener != null) {
							creditsListener.onCopyCode(mWebView, code);
						}
					}
				});
			}

			@JavascriptInterface
			public void localRefresh(final String credits) {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						if (creditsListener != null) {
							creditsListener.onLocalRefresh(mWebView, credits);
						}
					}
				});
			}
		}, "duiba_app");
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				mTitle.setText(title);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldOverrideUrlByDuiba(view, url);
			}
		});
	}

	/** The mall's link protocol; returns false for schemes the WebView should handle itself. */
	protected boolean shouldOverrideUrlByDuiba(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (url.startsWith("tel:")) {
			startActivity(new Intent(Intent.ACTION_DIAL, uri));
			return true;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return false;
		}
		if ("/client/dbshare".equals(uri.getPath())) {
			// content = shareUrl|shareThumbnail|shareTitle|shareSubtitle
			String content = uri.getQueryParameter("content");
			if (creditsListener != null && content != null) {
				String[] parts = content.split("\\|");
				creditsListener.onShareClick(view, part(parts, 0), part(parts, 1), part(parts, 2), part(parts, 3));
			}
		} else if ("/client/dblogin".equals(uri.getPath())) {
			if (creditsListener != null) {
				creditsListener.onLoginClick(view, view.getUrl());
			}
		} else if (url.contains("dbnewopen")) {
			Intent intent = new Intent(this, CreditActivity.class);
			intent.putExtra("navColor", navColor);
			intent.putExtra("titleColor", titleColor);
			intent.putExtra("url", url.replace("dbnewopen", "none"));
			startActivityForResult(intent, REQUEST_CODE);
		} else if (url.contains("dbbackrefresh")) {
			Intent intent = new Intent();
			intent.putExtra("url", url.replace("dbbackrefresh", "none"));
			setResult(REQUEST_CODE, intent);
			finish();
		} else if (url.contains("dbbackrootrefresh")) {
			backToRoot(url.replace("dbbackrootrefresh", "none"));
		} else if (url.contains("dbbackroot")) {
			backToRoot(null);
		} else if (url.contains("dbback")) {
			finish();
		} else if (url.endsWith(".apk") || url.contains(".apk?")) {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			view.loadUrl(url);
		}
		return true;
	}

	/** Closes every mall screen above the root one; the root loads refreshUrl when given. */
	private void backToRoot(String refreshUrl) {
		if (activityStack.isEmpty()) {
			finish();
			return;
		}
		CreditActivity root = activityStack.firstElement();
		if (root == this) {
			if (refreshUrl != null) {
				mWebView.loadUrl(refreshUrl);
			} else {
				finish();
			}
			return;
		}
		while (activityStack.size() > 1) {
			activityStack.pop().finish();
		}
		if (refreshUrl != null) {
			root.mWebView.loadUrl(refreshUrl);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child page closed with dbbackrefresh: show the page it names here.
		if (resultCode == REQUEST_CODE && data != null && data.getStringExtra("url") != null) {
			mWebView.loadUrl(data.getStringExtra("url"));
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	protected void onDestroy() {
		activityStack.remove(this);
		if (mWebView != null) {
			mWebView.destroy();
		}
		super.onDestroy();
	}

	private static String part(String[] parts, int i) {
		return i < parts.length ? parts[i] : "";
	}

	private static int parseColor(String color, int deft) {
		try {
			return color == null ? deft : Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return deft;
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
