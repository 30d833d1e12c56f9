/*
 * Hosts a web page in a progress web view. findView configures the view, loads an auto-login
 * address built from the saved user token, and installs a static listener on CreditActivity that
 * page script reaches through the duiba_app interface. Every link the page follows goes through
 * shouldOverrideUrlByDuiba, which dials tel: links, hands marker-tagged links to a new
 * CreditActivity or finishes screens, opens .apk links outside the view and loads other web links
 * in place. A CreditActivity started for a result can send back an address that onActivityResult
 * loads. The user agent string and activity stack are static, so every instance shares them.
 */
package com.ralterex.run.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.duiba.credits.CreditActivity;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Stack;

public class WelfareActivity extends BaseActivity {
    private ProgressWebView webView;
    private SharedPreferences preferences;

    /**
     * Static, so shared by every instance; shouldOverrideUrlByDuiba checks its size to choose
     * between finishing this activity and finishUpActivity.
     */
    private static Stack<CreditActivity> activityStack = new Stack<CreditActivity>();
    /**
     * Serves both as the request code for starting CreditActivity and as the result code that
     * setResult sends and onActivityResult checks.
     */
    private int RequestCode = 100;
    protected Boolean ifRefresh = false;
    protected Boolean delayRefresh = false;
    /**
     * The last address returned through onActivityResult; a link to exactly this address is loaded
     * in place before any marker checks.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_happy_market);
        findView();
    }

    private void findView() {
        preferences = Common.getSharedPreferences(getApplicationContext());
        webView = (ProgressWebView) findViewById(R.id.webView);
        initWebView();
        // The saved token is appended as the last path segment; when none is stored, the default
        // empty string is appended instead.
        webView.loadUrl("https://api.service.example" +
                "/system/index.php/Promotion/Activity/GetAutoLoginUrl/token/" +
                preferences.getString(Common.USER_TOKEN,""));

        // Only the copy-code and local-refresh callbacks act; the login and share callbacks have
        // empty bodies.
        CreditActivity.CreditsListener creditsListener = new CreditActivity.CreditsListener() {
            @Override
            public void onLoginClick(WebView webView, String url) {

            }

            @Override
            public void onShareClick(WebView webView, String url, String thumbnail, String title, String subtitle) {

            }

            @Override
            public void onCopyCode(WebView webView, final String code) {
                // Both buttons pass null listeners, so either one just dismisses the dialog.
                new AlertDialog.Builder(webView.getContext()).setTitle("复制券码").setMessage("已复制，券码为：" + code).setPositiveButton("是", null).setNegativeButton("否", null)
                        .show();
            }

            @Override
            public void onLocalRefresh(WebView mWebView, String credits) {
                // Reloads this activity's web view field, not the mWebView argument.
                webView.reload();
            }
        };
        // The field is static on CreditActivity, so the last activity to run findView replaces any
        // earlier listener. The script bridge reads it at call time.
        CreditActivity.creditsListener = creditsListener;
    }

    /**
     * Runs before the first loadUrl in findView, so the settings, bridge, user agent and client
     * apply to the first page.
     */
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        // 启用 JavaScript
        settings.setJavaScriptEnabled(true);
        // 自适应屏幕
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 保存表单数据
        settings.setSaveFormData(true);
        // 允许保存密码
        settings.setSavePassword(true);
        // 设置对网页中字体的缩放方式
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // 设置是否支持Zoom

        settings.setSupportZoom(true);
        // 接受 Cookie

        CookieManager.getInstance().setAcceptCookie(true);
        // 按需启用插件
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        // 支持多窗口
        settings.setSupportMultipleWindows(true);

        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page script can call login(), copyCode(code) and localRefresh(credits) on duiba_app.
        // These calls arrive off the UI thread, so each one posts its work to the web view. Each
        // does nothing while CreditActivity.creditsListener is null.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void login() {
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
            public void copyCode(final String code) {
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
            public void localRefresh(final String credits) {
                if (CreditActivity.creditsListener != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                            CreditActivity.creditsListener.onLocalRefresh(webView, credits);
                        }
                    });
                }
            }

        }, "duiba_app");
        // The first instance builds the user agent from its default string plus the version
        // suffix; later instances reuse that static value.
        if (ua == null) {
            ua = webView.getSettings().getUserAgentString() + " Duiba/" + "1.0.7";
        }
        webView.getSettings().setUserAgentString(ua);
        // Routes every navigation the page starts through shouldOverrideUrlByDuiba; a true result
        // stops the web view from loading the address itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlByDuiba(view, url);
            }
        });
    }

    /**
     * Returns true for the stored url, tel: links and any http or https address, all of which are
     * handled here. Any other scheme returns false, so the web view loads it normally.
     */
    protected boolean shouldOverrideUrlByDuiba(WebView view, String url) {
        Uri uri = Uri.parse(url);
        boolean result;
        // This check comes first, so the address returned through onActivityResult is loaded even
        // if it carries a marker.
        if (url.equals(this.url)) {
            view.loadUrl(url);
            result = true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
            result = true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // These two paths take no action but still return true, so the web view does not
            // navigate.
            if ("/client/dbshare".equals(uri.getPath())) {
                uri.getQueryParameter("content");
            } else if ("/client/dblogin".equals(uri.getPath())) {

            } else {
                // Opens the address in a new CreditActivity for a result, with the marker replaced
                // by none and fixed navigation and title colors.
                if (url.contains("dbnewopen")) {
                    Intent intent = new Intent();
                    intent.setClass(WelfareActivity.this, CreditActivity.class);
                    intent.putExtra("navColor", "#0acbc1");
                    intent.putExtra("titleColor", "#ffffff");
                    String newurl = url.replace("dbnewopen", "none");
                    intent.putExtra("url", newurl);
                    startActivityForResult(intent, RequestCode);
                } else if (url.contains("dbbackrefresh")) {
                    String newurl = url.replace("dbbackrefresh", "none");
                    Intent intent = new Intent();
                    intent.putExtra("url", newurl);
                    intent.putExtra("navColor", "#0acbc1");
                    intent.putExtra("titleColor", "#ffffff");
                    WelfareActivity.this.setResult(RequestCode, intent);
                    finishActivity(WelfareActivity.this);
                } else if (url.contains("dbbackrootrefresh")) {
                    String newurl = url.replace("dbbackrootrefresh", "none");
                    if (activityStack.size() == 1) {
                        finishActivity(WelfareActivity.this);
                    } else {
                        finishUpActivity();
                    }
                } else if (url.contains("dbbackroot")) {
                    String newurl = url.replace("dbbackroot", "none");
                    if (activityStack.size() == 1) {
                        finishActivity(WelfareActivity.this);
                    } else {
                        finishUpActivity();
                    }
                } else if (url.contains("dbback")) {
                    String newurl = url.replace("dbback", "none");
                    finishActivity(WelfareActivity.this);
                } else {
                    // An address ending in .apk, or with .apk? before a query such as app.apk?v=2,
                    // is handed to ACTION_VIEW outside the web view; anything else loads in place.
                    if (!url.endsWith(".apk") && !url.contains(".apk?")) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
            // Every http and https branch reaches this line, so the web view never loads such an
            // address by itself.
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    static private String ua;

    /**
     * Pops and finishes from the top until one activity is left: with 4 on the stack the loop runs
     * 3 times. An empty stack gives aLength - 1 = -1, so nothing runs.
     */
    public void finishUpActivity() {
        int aLength = activityStack.size();
        for (int i = 0; i < aLength - 1; i++) {
            activityStack.pop().finish();
        }
    }

    /**
     * Removes the activity from the stack before finishing it; null is ignored.
     */
    private void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results sent with RequestCode as the result code, as the dbbackrefresh branch does,
        // are handled.
        if (resultCode == RequestCode) {
            if (data.getStringExtra("url") != null) {
                url = data.getStringExtra("url");
                webView.loadUrl(url);
                // Storing url also makes a later link to this address pass the first check in
                // shouldOverrideUrlByDuiba.
                ifRefresh = false;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with webView.onPause in onPause.
        webView.onResume();
        // 统计页面(仅有Activity的应用中加入)
        MobclickAgent.onPageStart("WelfareFragment");
        // Logs a ClickColumns event with type welfare each time the activity comes to the front,
        // next to the page-start mark whose end onPause records.
        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("type", "welfare");
        MobclickAgent.onEvent(this, "ClickColumns", bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // 统计页面(仅有Activity的应用中加入)
        MobclickAgent.onPageEnd("WelfareFragment");
    }
}
