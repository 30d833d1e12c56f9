/*
 * Hosts a tab whose ProgressWebView opens an auto-login page built from the saved user token, then
 * routes each link the page follows through shouldOverrideUrlByDuiba. That method reads marker
 * words in the URL to do one of several things: open a new CreditActivity for a result, close or
 * unwind the credit windows kept in the static activityStack, dial a number or hand an .apk to the
 * system. Other web links load in place. Page script reaches CreditActivity.creditsListener
 * through a JavaScript bridge, and onActivityResult reloads the view with a URL a child screen
 * sends back. onResume and onPause keep the web view and MobclickAgent page timing in step with
 * the tab.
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Stack;

public class WelfareFragment extends Fragment {
	private SharedPreferences preferences;
	private Context mContext;
	/**
	 * Sent as the request code when a CreditActivity is opened, and as the result code on the
	 * dbbackrefresh path; onActivityResult tests the literal 100, so the two must stay equal.
	 */
	private int RequestCode=100;
	protected Boolean ifRefresh = false;
	protected Boolean delayRefresh = false;
	/**
	 * Last URL a child screen handed back; a link equal to it is loaded at once, before any marker
	 * check. Starts empty.
	 */
	private String url="";
	

	/**
	 * Static, so every instance of this fragment shares it; the back markers compare its size with
	 * 1, and finishUpActivity pops from it.
	 */
	private static Stack<CreditActivity> activityStack = new Stack<CreditActivity>();

	/**
	 * Built once, from the first web view's default agent plus the version suffix, then reused for
	 * later views.
	 */
	private static String ua;
	private static final String VERSION = "1.0.7";
	
	private ProgressWebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Set here because onCreate runs before onCreateView, and initView reads the token from
		// it.
		preferences=Common.getSharedPreferences(mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_happy_market,
				container, false);
		initView(view);
		return view;
	}
	
	private void initView(View view) {
		webView = (ProgressWebView) view.findViewById(R.id.webView);
		initWebView();
		// With no token stored, the empty default leaves the URL ending in "token/".
		webView.loadUrl("https://api.app-service.example/system/index.php/Promotion/Activity/GetAutoLoginUrl/token/"+preferences.getString("_USER_TOKEN",""));
	}

	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setSupportZoom(true);// 设置可以支持缩放
		CookieManager.getInstance().setAcceptCookie(true);
		
		// Plugin state is only set on releases newer than API 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}

		webSettings.setSupportMultipleWindows(true);
		
		webView.setLongClickable(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setDrawingCacheEnabled(true);

		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// add java script interface
		webView.addJavascriptInterface(new Object() {
			// Bridge calls arrive off the UI thread, so each one posts its work to the view before
			// calling the listener; with no listener set, the call does nothing.
			@JavascriptInterface
			public void login() {
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						public void run() {
							CreditActivity.creditsListener.onLoginClick(webView, webView.getUrl());
						}
					});
				}
			}

			@JavascriptInterface
			public void copyCode(final String code) {
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						public void run() {
							CreditActivity.creditsListener.onCopyCode(webView, code);
						}
					});
				}
			}
			
			@JavascriptInterface
			public void localRefresh(final String credits) {
				if (CreditActivity.creditsListener != null) {
					webView.post(new Runnable() {
						public void run() {
							CreditActivity.creditsListener.onLocalRefresh(webView, credits);
						}
					});
				}
			}

		}, "duiba_app");
		
		// Cached in a static field, so the version suffix is appended only once per process.
		if (ua == null) {
			String defUa = webView.getSettings().getUserAgentString();
			ua = defUa + " Duiba/" + VERSION;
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
	 * Returns false only for schemes that are not http, https or tel:, leaving those to the
	 * WebView; every other branch claims the link. Branch order matters because the markers nest:
	 * "dbbackrootrefresh" contains "dbbackroot" and "dbback", and "dbbackrefresh" contains
	 * "dbback". The longer markers are tested first, so "…?dbbackroot" reaches its own branch, not
	 * the dbback one.
	 */
	protected boolean shouldOverrideUrlByDuiba(WebView view, String _url) {
		Uri url = Uri.parse(_url);
		
		/** 拨号 **/
		if(this.url.equals(_url)){
			view.loadUrl(_url);
			return true;
		}else if (_url.startsWith("tel:")) {
			Intent it = new Intent(Intent.ACTION_DIAL, url);
			startActivity(it);
			return true;
		} else if (!_url.startsWith("http://") && !_url.startsWith("https://")) {
			return false;
		} else if ("/client/dbshare".equals(url.getPath())) {
			// A share link loads nothing; true is returned below.
			String title = url.getQueryParameter("content");
		} else if ("/client/dblogin".equals(url.getPath())) {
			// 登录请求不做处理
		} else if (_url.contains("dbnewopen")) {
			Intent intent=new Intent();
			intent.setClass(mContext, CreditActivity.class);
			intent.putExtra("navColor","#0acbc1");
			intent.putExtra("titleColor","#ffffff");
			_url=_url.replace("dbnewopen", "none");
			intent.putExtra("url", _url);
			startActivityForResult(intent, RequestCode);
		} else if (_url.contains("dbbackrefresh")) {
			// The cleaned URL goes out as the host's result with code 100, the value
			// onActivityResult checks before reloading.
			_url= _url.replace("dbbackrefresh", "none");
			Intent intent=new Intent();
			intent.putExtra("url",_url);
			intent.putExtra("navColor","#0acbc1");
			intent.putExtra("titleColor","#ffffff");
			getActivity().setResult(RequestCode,intent);
			finishActivity(getActivity());
		} else if (_url.contains("dbbackrootrefresh")) {
			_url = _url.replace("dbbackrootrefresh", "none");
			// With one credit window left it closes itself; with more, finishUpActivity unwinds
			// down to the bottom one.
			if(activityStack.size() == 1){
				finishActivity(getActivity());
			} else {
				finishUpActivity();
			}
		} else if (_url.contains("dbbackroot")) {
			_url = _url.replace("dbbackroot", "none");
			if(activityStack.size() == 1){
				finishActivity(getActivity());
			} else {
				finishUpActivity();
			}
		} else if (_url.contains("dbback")) {
			 _url = _url.replace("dbback", "none");
			 finishActivity(getActivity());
		} else if (_url.endsWith(".apk") || _url.contains(".apk?")) {
			Intent it = new Intent(Intent.ACTION_VIEW, url);
			startActivity(it);
		} else {
			// Ordinary web links load in this same view, and true tells the WebView the link is
			// handled.
			view.loadUrl(_url);
		}
		return true;
	}
	
	/**
	 * Pops size-1 entries, so only the bottom window stays; e.g. with 3 stacked, the top 2 are
	 * finished. size is read once because each pop shrinks the stack; on an empty stack the bound
	 * is -1 and nothing runs.
	 */
	public void finishUpActivity() {
		for (int i = 0, size = activityStack.size(); i < size - 1; i++) {
			CreditActivity activity = activityStack.pop();
			activity.finish();
		}
	}
	
	/**
	 * Removing the window from the stack keeps its size right for the later root checks.
	 */
	private void finishActivity(Activity activity) {
		// only a credit window closes: the page here is the tab's own, its host screen stays
		if (activity instanceof CreditActivity) {
			activityStack.remove(activity);
			activity.finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the dbbackrefresh result code is acted on; the URL is kept in url so the same link
		// loads directly if the page follows it again.
		if(resultCode==100){
			if(data.getStringExtra("url")!=null){
				url=data.getStringExtra("url");
				webView.loadUrl(url);
				ifRefresh = false;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, which pauses both the web view and the page timer.
		webView.onResume();
		MobclickAgent.onPageStart("WelfareFragment"); //统计页面
		// Each time the tab resumes, a ClickColumns event is logged with type "welfare".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "welfare");
    	MobclickAgent.onEvent(mContext, "ClickColumns", map);
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
		MobclickAgent.onPageEnd("WelfareFragment");
	}
}
