/*
 * Shows an invitation web page and lets the user share an invite link through ShareSDK's one-key
 * share panel. onCreate calls findView, which sets up ShareSDK, the shared preferences and the
 * views, and then getDetail, which needs those preferences to read the user token for its request.
 * A successful response fills the page URL and the share fields, loads the page, and only then
 * attaches the click listeners of the three share rows, so those rows do nothing until that point.
 * Each share method first runs initLogo to copy the bundled icon to external storage, then builds
 * a OnekeyShare from the fetched fields and attaches the icon if the file exists.
 */
package com.ralterex.run.happy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.X5WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InvitationWebActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton img_back;
	private TextView tv_title, tv_history;
	private X5WebView webView;
	private LinearLayout lin_invitation_qq, lin_invitation_wechat, lin_invitation_wechatmoment;

	private HttpKit httpKit = HttpKit.create();
	private SharedPreferences preferences;

	/**
	 * Filled only by getDetail from show_data and empty until then; the share methods read them as
	 * they stand.
	 */
	private String url = "", share_url = "", share_title = "", share_content = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);

		findView();
		// Must come after findView, because getDetail reads preferences, which findView assigns.
		getDetail();
	}

	private void getDetail() {
		// The stored token is appended to the request path; when none is stored, the default "" is
		// appended.
		httpKit.get(this, "/Promotion/Share/getShareToken/alt/json/token/" + preferences.getString("_USER_TOKEN", ""), null, new HttpPathMapResp() {
			public void success(PathMap result) {
				// Without show_data nothing is loaded and the share rows keep no click listener,
				// so tapping them has no effect.
				if (result.get("show_data") != null) {
					PathMap show_data = result.getPathMap("show_data");
					url = show_data.getString("showurl");
					share_url = show_data.getString("shareurl");
					share_title = show_data.getString("textmax");
					share_content = show_data.getString("textsmall");
					webView.loadUrl(url);
					lin_invitation_qq.setOnClickListener(InvitationWebActivity.this);
					lin_invitation_wechat.setOnClickListener(InvitationWebActivity.this);
					lin_invitation_wechatmoment.setOnClickListener(InvitationWebActivity.this);
				}
			}

			@Override
			public void fail(HttpError result) {
				// The error body is parsed only when the status string is "210"; otherwise an
				// empty PathMap gives the default 0, so only a parsed status of 250 closes the
				// screen.
				PathMap fail = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if (fail.getInt("status", 0) == 250) {
					onBackPressed();
				}
			}
		});
	}

	private void findView() {
		// 初始化ShareSDK
		ShareSDK.initSDK(getApplicationContext());
		preferences = Common.getSharedPreferences(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.include_top_title);
		tv_title.setText("邀好友赚运动基金");

		tv_history = (TextView) findViewById(R.id.include_top_right);
		tv_history.setText("历史记录");
		tv_history.setOnClickListener(this);

		img_back = (ImageButton) findViewById(R.id.include_top_left);
		img_back.setOnClickListener(this);

		webView = (X5WebView) findViewById(R.id.webView);
		lin_invitation_qq = (LinearLayout) findViewById(R.id.lin_invitation_qq);
		lin_invitation_wechat = (LinearLayout) findViewById(R.id.lin_invitation_wechat);
		lin_invitation_wechatmoment = (LinearLayout) findViewById(R.id.lin_invitation_wechatmoment);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lin_invitation_wechat:
			showWechat();
			break;

		case R.id.lin_invitation_qq:
			showQQ();
			break;

		case R.id.lin_invitation_wechatmoment:
			showWechatMoments();
			break;

		case R.id.include_top_left:
			onBackPressed();
			break;

		case R.id.include_top_right:
			startActivity(new Intent(this, InvitationHistoryActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the asset icon.png to Run/icon.png under external storage, re-encoded as PNG at
	 * quality 100. It runs on every share tap and rewrites the same file each time. If storage is
	 * not mounted, nothing is written, and the share methods then skip the image because their
	 * existence check fails.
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
					// 不能写入(比如没有存储权限)时不拷贝图标
					e.printStackTrace();
					// Leaves without writing the decoded bitmap, so a file that could not be
					// opened is never filled.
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

	/**
	 * Shares to the "Wechat" platform, using share_url as the title link, the link and the image
	 * URL, and share_content as the text.
	 */
	private void showWechat() {
		initLogo();
		Platform plat = ShareSDK.getPlatform("Wechat");
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(share_title);
		oks.setText(share_content);
		oks.setTitleUrl(share_url);
		oks.setUrl(share_url);
		oks.setImageUrl(share_url);
		// This path must match the one initLogo writes to (directory "Run", file "icon.png"), or
		// the image is never attached.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Run" + File.separator + "icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}

		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// When getPlatform returns null, no platform is set on the share.
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Same as showWechat but for "WechatMoments", and it passes share_title as both the title and
	 * the text.
	 */
	private void showWechatMoments() {
		initLogo();
		Platform plat = ShareSDK.getPlatform("WechatMoments");
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(share_title);
		oks.setText(share_title);
		oks.setTitleUrl(share_url);
		oks.setUrl(share_url);
		oks.setImageUrl(share_url);
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Run" + File.separator + "icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}

		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Sets only the title link and no URL or image URL, and sets silent to true, whereas the two
	 * WeChat variants pass false.
	 */
	private void showQQ() {
		initLogo();
		Platform plat = ShareSDK.getPlatform("QQ");
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(share_title);
		oks.setText(share_content);
		oks.setTitleUrl(share_url);
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Run" + File.separator + "icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}

		oks.setSilent(true);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 启动分享GUI
		oks.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 0 and result code 1 fetches the share data again through
		// getDetail.
		if (requestCode == 0 && resultCode == 1) {
			getDetail();
		}
	}
}
