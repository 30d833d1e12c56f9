/*
 * Embeds credit web pages in a tab. The WebView first loads an auto-login address built from the
 * stored user token, then every navigation passes through shouldOverrideUrlByDuiba, which routes
 * links by scheme and by marker words in the URL: dialing, opening a CreditActivity window for a
 * result, closing windows, handing package downloads to another app, or loading in place. A
 * JavaScript object named duiba_app forwards login, copy-code and refresh calls to
 * CreditActivity.creditsListener on the UI thread. A result from an opened window reloads the
 * WebView with the URL it returns.
 */
package com.ralterex.run.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.duiba.credits.CreditActivity;

import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.ProgressWebView;

import java.util.Stack;

public class HappyMarketFragment extends Fragment {

	private ProgressWebView webView;
	private Context mContext;
	private SharedPreferences preferences;
	private String url = "";
	/**
	 * Request code for windows started here; the same value is the result code set by the
	 * back-refresh branch and checked in onActivityResult.
	 */
	private int RequestCode = 100;
	 /**
	  * Static, so the extended user agent is built once and reused by later instances.
	  */
	 private static String ua;

	protected Boolean ifRefresh = false;
	protected Boolean delayRefresh = false;
	
	/**
	 * Static and shared by every instance; the close branches below read its size and pop from it.
	 */
	private static Stack<CreditActivity> activityStack = new Stack<CreditActivity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_happy_market, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		webView = (ProgressWebView) view.findViewById(R.id.webView);
		initWebView();
		// The token comes from preferences; with none stored the path ends with an empty token
		// segment.
		webView.loadUrl("https://api.app.example/system/index.php/Promotion/Activity/GetAutoLoginUrl"
				+ "/token/"
				+ preferences.getString("_USER_TOKEN", ""));
	}

	private void initWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		settings.setSupportZoom(true);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// Plugin state is set only above API 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}

		webView.getSettings().setSupportMultipleWindows(true);
		
		webView.setLongClickable(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setDrawingCacheEnabled(true);
		
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		// Methods on this object are called from JavaScript on a background thread, so each posts
		// its work to the WebView's thread; each does nothing while no creditsListener is set.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void login(){
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							CreditActivity.creditsListener.onLoginClick(webView, webView.getUrl());
						}
					});
				}
			}

			@JavascriptInterface
			public void copyCode(final String code){
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							CreditActivity.creditsListener.onCopyCode(webView, code);
						}
					});
				}
			}

			@JavascriptInterface
			public void localRefresh(final String credits){
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							CreditActivity.creditsListener.onLocalRefresh(webView, credits);
						}
					});
				}
			}
		}, "duiba_app");

		if (ua == null) {
			// The null check keeps the suffix from being appended to the agent more than once.
			ua = webView.getSettings().getUserAgentString() + " Duiba/" + "1.0.7";
		}
		webView.getSettings().setUserAgentString(ua);

		webView.setWebViewClient(new WebViewClient() {
			  @Override
			  public boolean shouldOverrideUrlLoading(WebView view, String url) {
				  return shouldOverrideUrlByDuiba(view, url);
			  }
		});

	}
	
	/**
	 * 对兑吧链接做解析
	 */
	protected boolean shouldOverrideUrlByDuiba(WebView view, String url) {
		// true means this code handled the link and the WebView must not load it itself; only
		// links that are neither web nor tel return false.
		boolean flag = true;
		Uri uri = Uri.parse(url);
		// Matches the URL last returned by a child window; it starts empty, so no link matches
		// before the first result.
		if (this.url.equals(url)) {
			view.loadUrl(url);
		} else if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}  else if (url.startsWith("http://") || url.startsWith("https://")) {
			//点击「分享」按钮时触发事件
			//这里可以获取到content
			if ("/client/dbshare".equals(uri.getPath())) {
				String content = uri.getQueryParameter("content");
			}
			//识别是否为自动登陆链接
			else if ("/client/dblogin".equals(uri.getPath())) {
				// 因为之前已经获取过一次自动登陆链接 所以这里不需要加载网页
				
			} 
			//识别是否为新窗口打开链接
			else if (url.contains("dbnewopen")) {
				// Example: a link ending ?dbnewopen opens a CreditActivity on the same link ending
				// ?none, with the given bar colours.
				Intent intent = new Intent();
				intent.setClass(mContext, CreditActivity.class);
				intent.putExtra("navColor", "#0acbc1");
				intent.putExtra("titleColor", "#ffffff");
				intent.putExtra("url",
				url.replace("dbnewopen", "none"));
				// The result comes back through onActivityResult with this code.
				startActivityForResult(intent, RequestCode);
			} 
			//识别是否为返回刷新链接
			else if (url.contains("dbbackrefresh")) {
				// 新窗口打开后的链接 在页面返回的同时 在前一个页面刷新 可能会更新当前用户信息 比如积分数值变化等
				String newUrl = url
				.replace("dbbackrefresh", "none");
				// This branch must stay ahead of the dbback test, since any link with
				// dbbackrefresh also contains dbback; the link with its marker replaced goes back
				// as the result.
				Intent intent1 = new Intent();
				intent1.putExtra("url", newUrl);
				intent1.putExtra("navColor", "#0acbc1");
				intent1.putExtra("titleColor", "#ffffff");
				getActivity().setResult(RequestCode, intent1);
				finishActivity(getActivity());
			} 
			//识别是否为返回根页面刷新链接
			else if (url.contains("dbbackrootrefresh")) {
				url.replace("dbbackrootrefresh", "none");
				// 新窗口打开后的链接 在页面返回的同时 父页面有可能是兑吧商城的别的页面 直接返回到兑吧首页刷新
				if (activityStack.size() == 1) {
					finishActivity(getActivity());
				} else {
					// With more than one window stacked, all but the bottom one are closed.
					finishUpActivity();
				}
			} 
			//识别是否为返回根页面链接
			else if (url.contains("dbbackroot")) {
				// 新窗口打开后的链接 在页面返回的同时 父页面有可能是兑吧商城的别的页面 直接返回到兑吧首页
				url.replace("dbbackroot", "none");
				// This test sits before the dbback test because dbbackroot contains dbback, and
				// after the root-refresh test for the same reason.
				if (activityStack.size() == 1) {
					finishActivity(getActivity());
				} else {
					finishUpActivity();
				}
			} 
			//识别是否为返回上级页面链接
			else if (url.contains("dbback")) {
				url.replace("dbback", "none");
				// 新窗口打开后的链接 直接返回到该页面的前一个页面
				finishActivity(getActivity());
			} 
			//识别是否为普通浏览器链接
			else if (url.endsWith(".apk") || url
			.contains(".apk?")) {
				// Package files go to an outside viewer instead of loading in the page; this
				// matches .apk at the end or before a query string.
				Intent viewIntent = new Intent(
				Intent.ACTION_VIEW, uri);
				startActivity(viewIntent);
			} else {
				// Any other web link stays in this WebView.
				view.loadUrl(url);
			}
		} else {
			flag = false;
		}
		return flag;
		}

// -------- 完成关闭当前 Activity，纳入管理 ---------
		/**
		* 此方法用于关闭父窗口
		*/
		public void finishUpActivity() {
		// Size is read once before popping; example: with 3 windows it pops and finishes 2,
		// leaving the bottom one.
		int size = activityStack.size();
		for (int i = 0; i < size - 1; i++) {
		activityStack.pop().finish();
		}
		}

		/**
		* 此方法用于关闭最后一个窗口
		*/
		private void finishActivity(Activity activity) {
		// only a credit window closes: the page here is the tab's own, its host screen stays
		if (activity instanceof CreditActivity) {
			activityStack.remove(activity);
			activity.finish();
		}
		}

	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		super.onActivityResult(RequestCode, ResultCode, data);
		// Result code 100 is the value set by the back-refresh branch; the returned link is kept
		// in url so the override method loads it in place when it is requested again.
		if (ResultCode == 100 && data.getStringExtra("url") != null) {
			url = data.getStringExtra("url");
			webView.loadUrl(url);
			ifRefresh = false;
		}
	}
}
