/*
 * Shows one community post in an embedded web view, with a top-bar menu to share, refresh or
 * report the post, and a bottom box for posting a comment. The opening URL from the intent becomes
 * web_url. Its identity parameter is saved as list_identity for the report and comment requests.
 * Its token parameter is removed so the URL can be shared. Sharing runs a page script that calls
 * back into JavaScriptLocalObj with the page title, description and icon. That callback fills the
 * share fields and opens the share dialog on the main thread. A successful report or comment
 * clears the input and reloads the page.
 */
package com.ralterex.run.web;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.SquareLinearLayout;
import com.ralterex.run.util.X5WebView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CommunityWebActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rlin_common_top;
	private ImageView img_back, img_choice;
	private TextView tv_title, tv_community_comment_post;
	/**
	 * Menu of four actions shown under the top bar; it is built once in initCommunityDialog and
	 * reused on every tap of img_choice.
	 */
	private PopupWindow popupWindow_community;
	private X5WebView webView;
	private EditText edit_tiezi;
	private LinearLayout lin_webView;

	/**
	 * Filled by the page-script callback just before sharing; web_url ends up holding the loaded
	 * URL minus its token parameter.
	 */
	private String web_title = "", web_description = "", web_url = "",
			web_image = "";
	/**
	 * Stays null if the URL has no identity= segment, and is then sent as-is in both POST bodies.
	 */
	private String list_identity;

	private RequestQueue mQueue;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_web);
		findView();

	}

	/**
	 * Needs the intent extra "url" to be present, since startsWith is called on it directly.
	 */
	private void findView() {
		ShareSDK.initSDK(getApplicationContext());

		preferences = Common.getSharedPreferences(getApplicationContext());

		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();

		rlin_common_top = (RelativeLayout) findViewById(R.id.rlin_common_top);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("帖子详情");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		img_choice = (ImageView) findViewById(R.id.img_choice);
		img_choice.setVisibility(View.VISIBLE);
		img_choice.setOnClickListener(this);
		initCommunityDialog();

		lin_webView = (LinearLayout) findViewById(R.id.lin_webView);

		edit_tiezi = (EditText) findViewById(R.id.edit_tiezi);
		tv_community_comment_post = (TextView) findViewById(R.id.tv_community_comment_post);
		tv_community_comment_post.setOnClickListener(this);

		webView = (X5WebView) findViewById(R.id.webView);
		// The name "local_obj" must match the window.local_obj call in the share script built in
		// initCommunityDialog.
		webView.addJavascriptInterface(new JavaScriptLocalObj(), "local_obj");

		// A value not starting with "http" is treated as a path and appended to the fixed API
		// base, so "/Happy/x?identity=7" loads the base plus that path.
		if (getIntent().getStringExtra("url").startsWith("http")) {
			webView.loadUrl(getIntent().getStringExtra("url"));
			web_url = getIntent().getStringExtra("url");
		} else {
			webView.loadUrl("https://api.run-community.example/system/index.php"
					+ getIntent().getStringExtra("url"));
			web_url = "https://api.run-community.example/system/index.php" + getIntent().getStringExtra("url");
		}

		// Worked example: ".../detail?identity=42&token=abc" splits into ".../detail?identity=42"
		// and "token=abc"; the first contains "identity=", and the text after its "=" gives "42".
		String[] temp_key = web_url.split("&");
		for (int i = 0; i < temp_key.length; i++) {
			if (temp_key[i].contains("identity=")) {
				list_identity = temp_key[i].split("=")[1];
			}
		}

		// 分享链接中去掉token参数
		StringBuffer web_string_buffer = new StringBuffer();
		// Rebuilds the URL from every segment except those containing "token="; the example above
		// becomes ".../detail?identity=42". An "&" goes before each segment except the first.
		for (int i = 0; i < temp_key.length; i++) {
			if (temp_key[i].contains("token=")) {

			} else {
				web_string_buffer.append(web_string_buffer.length() == 0 ? temp_key[i] : "&" + temp_key[i]);
			}
		}

		// From here web_url is the shareable address, not the one loaded, so reloads go through
		// webView.reload rather than this field.
		web_url = web_string_buffer.toString();
	}

	/**
	 * Listeners are attached here but only touch webView, edit_tiezi and list_identity when
	 * tapped, after findView has set them.
	 */
	private void initCommunityDialog() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.dialog_community_detail, null);
		SquareLinearLayout slin_community_share = (SquareLinearLayout) contentView
				.findViewById(R.id.slin_community_share);
		SquareLinearLayout slin_community_update = (SquareLinearLayout) contentView
				.findViewById(R.id.slin_community_update);
		SquareLinearLayout slin_community_head = (SquareLinearLayout) contentView
				.findViewById(R.id.slin_community_head);
		SquareLinearLayout slin_community_report = (SquareLinearLayout) contentView
				.findViewById(R.id.slin_community_report);
		popupWindow_community = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow_community.setBackgroundDrawable(new BitmapDrawable());// 这里如果不设置popupWindow的背景，那么取消就无效；popupWindow的消失需要屏幕的背景来判定；
		popupWindow_community.setOutsideTouchable(true);
		popupWindow_community.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_community.update();
		popupWindow_community.setTouchable(true);
		popupWindow_community.setFocusable(true);

		slin_community_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_community.dismiss();
				// The page must have meta elements with ids "description" and "weixinico"; their
				// content values and document.title come back through
				// JavaScriptLocalObj.getShareContent.
				webView.loadUrl("javascript:window.local_obj.getShareContent(document.title,document.getElementById('description').content,document.getElementById('weixinico').content);");
			}
		});

		slin_community_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_community.dismiss();
				// Refresh drops any unsent comment text and returns to the top before reloading.
				edit_tiezi.setText("");
				webView.scrollTo(0, 0);
				webView.reload();
			}
		});

		slin_community_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_community.dismiss();
			}
		});

		slin_community_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_community.dismiss();
				postReport();
			}
		});
	}

	/**
	 * Sends a report for the current post. The body is built when Volley calls getParams, using
	 * the stored user token and list_identity. The server's message is toasted whatever the
	 * status. Only status 200 clears the input and reloads. On a network error the loading
	 * indicator is hidden and nothing else happens.
	 */
	private void postReport() {
		startLoading();
		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.run-community.example/system/index.php/Happy/BBSList/addReport/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap map = new PathMap(response);
						Toast.makeText(CommunityWebActivity.this,
								map.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (map.getInt("status") == 200) {
							edit_tiezi.setText("");
							webView.scrollTo(0, 0);
							webView.reload();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
					}
				}) {
			protected Map<String, String> getParams()
			throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				// A missing stored token is sent as an empty string.
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("list_identity", list_identity);

				return map;
			};
		};

		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_choice:
			// Skips a second show while the menu is already up; it drops down anchored below the
			// top bar.
			if (!popupWindow_community.isShowing()) {
				popupWindow_community.showAsDropDown(rlin_common_top);
			}
			break;
		case R.id.tv_community_comment_post:
			PostComment();
			break;
		}
	}

	/**
	 * Methods here are called by page script on a non-UI thread, so they only store values and
	 * post UI work.
	 */
	final class JavaScriptLocalObj {

		@JavascriptInterface
		public void getShareContent(String title, String description,
				String image) {
			web_title = title;
			web_description = description;
			web_image = image;
			// 页面脚本在自己的线程里调用,分享界面要回到主线程打开
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showShare(false, null, false);
				}
			});
		}
	}

	/**
	 * Same flow as postReport, plus the comment text, which getParams reads from the box when the
	 * request is built.
	 */
	private void PostComment() {
		startLoading();
		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.run-community.example/system/index.php/Happy/BBSList/addComment/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap map = new PathMap(response);
						Toast.makeText(CommunityWebActivity.this,
								map.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (map.getInt("status") == 200) {
							edit_tiezi.setText("");
							webView.scrollTo(0, 0);
							webView.reload();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
					}
				}) {
			protected Map<String, String> getParams()
			throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("list_identity", list_identity);
				map.put("content", edit_tiezi.getText().toString());

				return map;
			};
		};

		mQueue.add(stringRequest);
	}

	@Override
	public void onBackPressed() {
		// Walks back through the web view's own history before leaving the screen.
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
		// Logs a page-view analytics event on every resume, including returns from the share
		// dialog.
		MobclickAgent.onEvent(this, "Page_CommunityDetail");
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the web view from its parent before destroying it.
		lin_webView.removeView(webView);
		webView.removeAllViews();
		webView.destroy();

	}

	// 分享
	private void showShare(boolean silent, String platform, boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();

		oks.setTitle(web_title);
		oks.setTitleUrl(web_url); // 标题的超链接
		oks.setText(web_description);
		oks.setUrl(web_url);
		oks.setImageUrl(web_image);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		// A non-null platform targets that one platform directly; null leaves the choice to the
		// user in the dialog.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 授权时关闭SSO
		oks.disableSSOWhenAuthorize();

		oks.show(CommunityWebActivity.this);

	}
}
