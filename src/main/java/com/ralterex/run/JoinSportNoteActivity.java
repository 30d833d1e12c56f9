/*
 * Shows a finished run's card and shares it. onCreate reads the four string extras, fills the text
 * views and decodes the saved picture. Each share button calls share with a platform name. share
 * builds a OnekeyShare from the same distance, time and picture path, and registers this screen as
 * the platform's action listener, so onComplete, onError and onCancel report the result as a
 * toast.
 */
package com.ralterex.run;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

/**
 * The share card of a run: the screen shot ShowJoinActivity saved (absolute path in
 * "shoot_file_name") with the run's time, distance (km, already formatted) and id, and the
 * buttons that share the card.
 */
public class JoinSportNoteActivity extends BaseActivity implements View.OnClickListener,
		PlatformActionListener {

	private ImageView img_back;
	private TextView tv_title;
	private ImageView iv_join_card;
	private TextView tv_join_use_time;
	private TextView tv_join_distance;
	private TextView tv_join_identity;
	private LinearLayout lin_share_wechatmoments, lin_share_wechat, lin_share_qq, lin_share_sina;

	private String shootFileName;
	private String useTime;
	private String distance;
	private String identity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_sport_note);
		// ShareSDK is set up here, before any button can call share, which needs it for
		// getPlatform.
		ShareSDK.initSDK(getApplicationContext());
		shootFileName = getIntent().getStringExtra("shoot_file_name");
		useTime = getIntent().getStringExtra("use_time");
		// distance is expected as km text that is already formatted; it is shown and shared as
		// given, never converted.
		distance = getIntent().getStringExtra("distance");
		identity = getIntent().getStringExtra("identity");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("运动分享");
		iv_join_card = (ImageView) findViewById(R.id.iv_join_card);
		tv_join_use_time = (TextView) findViewById(R.id.tv_join_use_time);
		tv_join_distance = (TextView) findViewById(R.id.tv_join_distance);
		tv_join_identity = (TextView) findViewById(R.id.tv_join_identity);
		lin_share_wechatmoments = (LinearLayout) findViewById(R.id.lin_share_wechatmoments);
		lin_share_wechatmoments.setOnClickListener(this);
		lin_share_wechat = (LinearLayout) findViewById(R.id.lin_share_wechat);
		lin_share_wechat.setOnClickListener(this);
		lin_share_qq = (LinearLayout) findViewById(R.id.lin_share_qq);
		lin_share_qq.setOnClickListener(this);
		lin_share_sina = (LinearLayout) findViewById(R.id.lin_share_sina);
		lin_share_sina.setOnClickListener(this);

		tv_join_use_time.setText(useTime);
		tv_join_distance.setText(distance);
		// Without an id the line stays empty instead of showing the label alone.
		tv_join_identity.setText(identity == null ? "" : "运动编号：" + identity);
		// The path is absolute already; a card that cannot be read leaves the image empty.
		if (shootFileName != null) {
			Bitmap card = BitmapFactory.decodeFile(shootFileName);
			iv_join_card.setImageBitmap(card);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.lin_share_wechatmoments:
			// The strings passed to share are platform names that ShareSDK.getPlatform looks up.
			share("WechatMoments");
			break;
		case R.id.lin_share_wechat:
			share("Wechat");
			break;
		case R.id.lin_share_qq:
			share("QQ");
			break;
		case R.id.lin_share_sina:
			share("SinaWeibo");
			break;
		default:
			break;
		}
	}

	/** Shares the card picture with a line on the run to the named platform. */
	private void share(String platformName) {
		Platform plat = ShareSDK.getPlatform(platformName);
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle("我的跑步记录");
		oks.setText("我刚刚跑了" + distance + "公里，用时" + useTime + "，一起来运动吧！");
		// The picture that is shared is the same file the card shows.
		oks.setImagePath(shootFileName);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// When no platform is found, none is set on the share and this screen is not registered as
		// a listener, so no result toast follows.
		if (plat != null) {
			oks.setPlatform(plat.getName());
			plat.setPlatformActionListener(this);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	private void toast(final String text) {
		// Posted to the main thread because the share callbacks below are not guaranteed to arrive
		// on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(JoinSportNoteActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
		// All three callbacks ignore their arguments; only the kind of outcome decides the toast.
		toast("分享成功");
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		toast("分享失败");
	}

	@Override
	public void onCancel(Platform platform, int action) {
		toast("分享已取消");
	}
}
