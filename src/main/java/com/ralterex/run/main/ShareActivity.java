/*
 * Shows the day's walking summary and shares it to WeChat, WeChat Moments, QQ or Sina Weibo
 * through ShareSDK's OnekeyShare. The step, money, rate, distance and heat strings arrive as
 * intent extras, while the name and avatar come from shared preferences. onCreate must call
 * findView before initPerson, because initPerson reads the views and fields that findView sets.
 * initPerson then starts the ring animation and computes the achievement-rate label from the
 * application's rule list. For Moments, QQ and Weibo, the scroll content is rendered to a PNG on
 * external storage and that path is shared; WeChat friends get a link plus a copied logo.
 */
package com.ralterex.run.main;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.RunApplication;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.CirclePercentView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.FreeScrollView;
import com.ralterex.run.util.PathMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener,
		PlatformActionListener {

	private CircleImageView img_share_head;
	private ImageView img_share_close;
	private TextView tv_share_username, tv_share_step, tv_share_rate,
			tv_share_money, tv_share_distance, tv_share_heat;
	private CirclePercentView circle;
	private FreeScrollView scroll_share;
	private LinearLayout lin_share_wechatmoments, lin_share_wechat,
			lin_share_qq, lin_share_sina;

	private SharedPreferences preferences;
	/**
	 * Intent extras from onCreate; initPerson, initProgress and initRule all read it, and
	 * initProgress and initRule parse Today_Step from it.
	 */
	private Bundle bundle;

	private RequestQueue mQueue;
	/**
	 * Path of the last rendered screenshot, or empty when external storage was not mounted;
	 * onClick only shares the image when this is non-empty.
	 */
	private String share_img = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		findView();
		initPerson();
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();

		bundle = getIntent().getExtras();

		// Initialised here so ShareSDK.getPlatform works when a share button is tapped later.
		ShareSDK.initSDK(getApplicationContext());

		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/DIN_Condensed_Bold.ttf");
		preferences = Common.getSharedPreferences(getApplicationContext());

		img_share_head = (CircleImageView) findViewById(R.id.img_share_head);
		img_share_close = (ImageView) findViewById(R.id.img_share_close);
		img_share_close.setOnClickListener(this);
		tv_share_username = (TextView) findViewById(R.id.tv_share_username);
		tv_share_step = (TextView) findViewById(R.id.tv_share_step);
		tv_share_step.setTypeface(typeFace);
		tv_share_money = (TextView) findViewById(R.id.tv_share_money);
		tv_share_money.setTypeface(typeFace);
		tv_share_rate = (TextView) findViewById(R.id.tv_share_rate);
		tv_share_rate.setTypeface(typeFace);
		tv_share_distance = (TextView) findViewById(R.id.tv_share_distance);
		tv_share_distance.setTypeface(typeFace);
		tv_share_heat = (TextView) findViewById(R.id.tv_share_heat);
		tv_share_heat.setTypeface(typeFace);
		circle = (CirclePercentView) findViewById(R.id.circle);

		scroll_share = (FreeScrollView) findViewById(R.id.scroll_share);

		lin_share_wechatmoments = (LinearLayout) findViewById(R.id.lin_share_wechatmoments);
		lin_share_wechatmoments.setOnClickListener(this);
		lin_share_wechat = (LinearLayout) findViewById(R.id.lin_share_wechat);
		lin_share_wechat.setOnClickListener(this);
		lin_share_qq = (LinearLayout) findViewById(R.id.lin_share_qq);
		lin_share_qq.setOnClickListener(this);
		lin_share_sina = (LinearLayout) findViewById(R.id.lin_share_sina);
		lin_share_sina.setOnClickListener(this);

	}

	/**
	 * 初始化头像、昵称
	 */
	private void initPerson() {

		tv_share_username.setText(preferences.getString("_FULL_NAME", ""));
		// A non-empty avatar URL is loaded over the network with the person icon as placeholder
		// and error image; an empty one shows the default head drawable.
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_share_head
					.setDefaultImageResId(R.drawable.icon_person_head);
			img_share_head
					.setErrorImageResId(R.drawable.icon_person_head);
			// Each call builds a fresh ImageLoader with a new BitmapCache, so cached bitmaps are
			// not kept between activity instances.
			ImageLoader imageLoader = new ImageLoader(mQueue,
					new BitmapCache());
			img_share_head.setImageUrl(
					preferences.getString("_USER_HEAD", ""), imageLoader);

		} else {
			img_share_head.setImageResource(R.drawable.icon_head_default);

		}
		// 初始化步数提交过来了、最高目标
		tv_share_step.setText(bundle.getString("Today_Step"));
		tv_share_money.setText(bundle.getString("User_Money"));
		tv_share_rate.setText(bundle.getString("Today_Rate"));
		tv_share_distance.setText(bundle.getString("User_Distance"));
		tv_share_heat.setText(bundle.getString("User_Heat"));
		initProgress();
	}

	/**
	 * 滚动的截屏，先获取所有子视图的高度和，然后根据宽高画出一张位图，再通过canvas讲scroll画到bitmap上
	 */
	private void saveShare() {
		// 获得SD状态
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			int height = 0;
			for (int i = 0; i < scroll_share.getChildCount(); i++) {
				height += scroll_share.getChildAt(i).getHeight();
			}
			// Summing the children's heights sizes the bitmap to the whole scrolled content rather
			// than the visible window, so draw captures off-screen rows too.
			Bitmap bitmap = Bitmap.createBitmap(scroll_share.getWidth(), height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			scroll_share.draw(canvas);


			File dir = new File(Environment.getExternalStorageDirectory(), "Run");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The same file name is reused, so each share overwrites the previous screenshot.
			File file = new File(dir.getAbsoluteFile(), "run_share.png");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				if (fos != null) {
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
					fos.flush();
					fos.close();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException eio) {
				eio.printStackTrace();
			}
			share_img = file.getAbsolutePath();

		} else {
			share_img = "";
		}
	}

	private void initLogo() {
		// 获得SD状态
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory(),
					"Run");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Rewritten on every WeChat tap from the bundled asset; if opening the asset fails, no
			// new copy is made and showWechat only attaches the image when the file already
			// exists.
			File file = new File(dir.getAbsoluteFile(), "icon.png");

			AssetManager am = getAssets();
			try {
				InputStream is = am.open("icon.png");
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				FileOutputStream fOut = null;
				try {
					file.createNewFile();
					fOut = new FileOutputStream(file);
				} catch (Exception e) {
					e.printStackTrace();
					// no logo copy: the share goes without its picture
					return;
				}
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_share_close:
			onBackPressed();
			break;
		case R.id.lin_share_wechatmoments:
			saveShare();
			// Moments, QQ and Weibo all need the rendered screenshot, so they are skipped when
			// saveShare left share_img empty.
			if (!share_img.equals("")) {
				showWechatMoments();
			}
			break;
		case R.id.lin_share_wechat:
			// The WeChat friend share uses the copied logo instead of a screenshot, so initLogo
			// runs first to place it where showWechat looks.
			initLogo();
			showWechat();
			break;
		case R.id.lin_share_qq:
			saveShare();
			if (!share_img.equals("")) {
				showQQ();
			}
			break;
		case R.id.lin_share_sina:
			saveShare();
			if (!share_img.equals("")) {
				showSinaWeibo();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 分享微信好友
	 */
	private void showWechat() {
		Platform plat = ShareSDK.getPlatform("Wechat");
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle("国内首款运动金融软件—大步向钱，走路赚钱！");
		oks.setText("走路赚钱,下载即送一千元运动基金。");
		oks.setTitleUrl("http://www.walkapp.example/download.html");
		oks.setUrl("http://www.walkapp.example/download.html");
		oks.setImageUrl("http://www.walkapp.example/download.html");

		// Must match the Run/icon.png path that initLogo writes.
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Run"
				+ File.separator
				+ "icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		if (plat != null) {
			oks.setPlatform(plat.getName());
		}

		// This is the only share here that carries title, text and link fields; the others send
		// just the image, plus text for Weibo.
		plat.setPlatformActionListener(this);
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();

		oks.show(this);
	}

	/**
	 * 分享微信朋友圈
	 */
	private void showWechatMoments() {
		Platform plat = ShareSDK.getPlatform("WechatMoments");
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(share_img);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}
		plat.setPlatformActionListener(this);
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	/**
	 * 分享新浪微博
	 */
	private void showSinaWeibo() {
		Platform plat = ShareSDK.getPlatform("SinaWeibo");
		OnekeyShare oks = new OnekeyShare();
		oks.setText("走路赚钱,下载即送一千元运动基金。下载:http://www.walkapp.example/download.html");
		oks.setImagePath(share_img);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}
		plat.setPlatformActionListener(this);
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	/**
	 * 分享QQ
	 */
	private void showQQ() {
		Platform plat = ShareSDK.getPlatform("QQ");
		OnekeyShare oks = new OnekeyShare();

		oks.setImagePath(share_img);
		// 启用静默分享
		oks.setSilent(true);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
		}
		plat.setPlatformActionListener(this);
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	/**
	 * The result callbacks are empty, so success, failure and cancel leave the screen unchanged.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
	}

	@Override
	public void onCancel(Platform platform, int action) {
	}

	private void initProgress() {
		// 初始化圆环、最高步数、达成率等
		initRule();

		// A zero delay queues the animation on the view's message queue, so it starts after
		// onCreate has returned.
		circle.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Ring percent is 100 × step ÷ max with integer division; for example, 15000 steps
				// against the default 20000 gives 75.
				int maxstep = preferences.getInt("_MAX_STEP", 20000);
				// Today_Step must hold a decimal integer string, or parseInt throws.
				int step = Integer.parseInt(bundle.getString("Today_Step"));
				Calendar now_calendar = Calendar.getInstance();
				// On Saturday the step count is doubled, so the example above shows 75.
				if (now_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					step = step * 2;
				int progress = 100 * step / maxstep;
				// Capped so the ring never passes full; for example, 15000 doubled to 30000 gives
				// 150, which becomes 100.
				if (progress > 100)
					progress = 100;

				ObjectAnimator animator = ObjectAnimator
						.ofFloat(circle, "percent", 0f, progress);
				animator.setInterpolator(new LinearInterpolator());
				animator.setDuration(1500);
				animator.start();
			}
		}, 0);

	}

	private void initRule() {
		// 结果值的格式
		DecimalFormat df = new DecimalFormat("######0.00");
		RunApplication application = (RunApplication) getApplication();
		List<PathMap> list_rule = new ArrayList<PathMap>();
		list_rule.addAll(application.getListRule());
		int step = Integer.parseInt(bundle.getString("Today_Step"));

		// The rules are assumed sorted by ascending section. An exact match uses its value, a step
		// between two sections interpolates linearly, and a step above the last section uses the
		// last value. A step below the first section, or an empty list, sets no rule.
		for (int i = 0; i < list_rule.size(); i++) {

			if (step == list_rule.get(i).getInt("section")) {

				circle.setRule(df.format(Double.parseDouble(list_rule.get(i)
						.getString("value"))) + "%");
				break;
			} else if (i != list_rule.size() - 1
					&& step > list_rule.get(i).getInt("section")
					&& step < list_rule.get(i + 1).getInt("section")) {

				// 达成率计算公式：
				// (实际步数-前一规则步数区间)/(后一规则步数区间-前一规则步数区间),注意步数的位置
				double percent = (double) (step - list_rule.get(i).getInt(
						"section"))
						/ (list_rule.get(i + 1).getInt("section") - list_rule
								.get(i).getInt("section"));
				double percent2 = percent
						* (Double.parseDouble(list_rule
								.get(i + 1).getString("value"))
								- Double.parseDouble(list_rule.get(i)
										.getString("value")));
				double lastpercent = percent2
						+ Double.parseDouble(list_rule.get(i)
						.getString("value"));
				circle.setRule(df.format(lastpercent) + "%");
				break;
			} else if (step > list_rule.get(list_rule.size() - 1).getInt(
					"section")) {

				circle.setRule(df.format(Double.parseDouble(list_rule.get(
						list_rule.size() - 1).getString("value")))
						+ "%");
				break;
			}

		}
	}

}
