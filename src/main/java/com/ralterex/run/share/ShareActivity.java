/*
 * Shows the user's daily run summary and lets them share it. onCreate binds the views, then fills
 * them from stored preferences and from the intent extras Today_Step, User_Distance_Heat,
 * User_Money and Today_Rate. initRule sets the disk's centre text by looking up or interpolating
 * today's step count in the application's rule list, and initRunDiskView then animates the disk's
 * fill after a delay. When a share entry is tapped, saveShare renders the scroll view into a PNG
 * on external storage (or initLogo copies the bundled icon for the link share), and the matching
 * show method opens a share dialog with that image.
 */
package com.ralterex.run.share;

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
import com.ralterex.run.util.Common;
import com.ralterex.run.util.FreeScrollView;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.RunDiskView;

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

public class ShareActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {
	
	/**
	 * Volley queue used only by the image loader for the avatar.
	 */
	private RequestQueue mQueue;
	/**
	 * Intent extras. Today_Step must hold an integer string, because both initRule and the delayed
	 * animation parse it.
	 */
	private Bundle bundle;
	private SharedPreferences preferences;
	
	private ImageView img_share_close;
	private CircleImageView img_share_head;
	private TextView tv_share_username;
	private RunDiskView mRunDiskView;
	private TextView tv_run_step,tv_run_data,tv_run_fund,tv_run_profit;
	private FreeScrollView scroll_share;
	
	private LinearLayout lin_share_wechatmoments,lin_share_wechat,lin_share_qq,lin_share_sina;
	
	/**
	 * Path of the last saved screenshot, or empty when external storage wasn't mounted. The three
	 * image shares check it before they open.
	 */
	private String share_img = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_run);
		findView();
		initPerson();
	}
	
	/**
	 * Besides binding the views, sets up the queue, the share SDK and the preferences that
	 * initPerson reads, so it must run first.
	 */
	private void findView() {
		bundle = getIntent().getExtras();
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		ShareSDK.initSDK(getApplicationContext());
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/DIN_Condensed_Bold.ttf");
		preferences = Common.getSharedPreferences(getApplicationContext());
		img_share_close = (ImageView) findViewById(R.id.img_share_close);
		img_share_close.setOnClickListener(this);
		img_share_head = (CircleImageView) findViewById(R.id.img_share_head);
		tv_share_username = (TextView) findViewById(R.id.tv_share_username);
		mRunDiskView = (RunDiskView) findViewById(R.id.rdv_run);
		tv_run_step = (TextView) findViewById(R.id.tv_run_step);
		tv_run_data = (TextView) findViewById(R.id.tv_run_data);
		tv_run_step.setTypeface(typeFace);
		tv_run_fund = (TextView) findViewById(R.id.tv_run_fund);
		tv_run_fund.setTypeface(typeFace);
		tv_run_profit = (TextView) findViewById(R.id.tv_run_profit);
		tv_run_profit.setTypeface(typeFace);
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
	
	private void initPerson() {
		tv_share_username.setText(preferences.getString("_FULL_NAME", ""));
		// An empty stored avatar URL shows the bundled default image. Otherwise the image loads
		// over the network, with placeholder and error images set first.
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_share_head.setDefaultImageResId(R.drawable.icon_person_head);
			img_share_head.setErrorImageResId(R.drawable.icon_person_head);
			ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
			img_share_head.setImageUrl(preferences.getString("_USER_HEAD", ""), imageLoader);
		}else {
			img_share_head.setImageResource(R.drawable.icon_head_default);
		}
		tv_run_step.setText(bundle.getString("Today_Step"));
		tv_run_data.setText(bundle.getString("User_Distance_Heat"));
		tv_run_fund.setText(bundle.getString("User_Money"));
		tv_run_profit.setText(bundle.getString("Today_Rate"));
		initRunDiskView();
	}
	
	/**
	 * Sets the centre text at once, then starts the fill animation 500 ms later on the view's
	 * thread.
	 */
	private void initRunDiskView() {
		initRule();
		mRunDiskView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The daily maximum falls back to 15000 when none is stored, and it must be
				// positive for the division below.
				int maxstep = preferences.getInt("_MAX_STEP", 15000);
				int step = Integer.parseInt(bundle.getString("Today_Step"));
				Calendar now_calendar = Calendar.getInstance();
				// steps count double on Saturdays
				if (now_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					step = step * 2;
				}
				// Integer percentage, truncated and capped at 100. With the default 15000 and 6000
				// steps it is 40, and on a Saturday the doubled 12000 steps give 80.
				int progress = step * 100 / maxstep;
				if (progress > 100) {
					progress = 100;
				}
				// The property name "Percent" makes the animator call setPercent on the view,
				// going from 0 up to the computed progress.
				ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(mRunDiskView, "Percent", 0, progress);
				mObjectAnimator.setInterpolator(new LinearInterpolator());
				// 30 ms per percent, so a full disk takes 3000 ms and 40% takes 1200 ms.
				mObjectAnimator.setDuration(progress * 30);
				mObjectAnimator.start();
			}
		}, 500);
	}
	
	/**  根据步数和计算规则计算百分比 */
	private void initRule() {
		// Always two decimals and at least one integer digit: 4.5 becomes "4.50".
		DecimalFormat df = new DecimalFormat("######0.00");
		RunApplication application = (RunApplication) getApplication();
		// Works on a copy of the application's rules. Rows must be in ascending order of section,
		// because only neighbouring rows are compared.
		List<PathMap> list_rule = new ArrayList<PathMap>();
		list_rule.addAll(application.getListRule());
		int step = Integer.parseInt(bundle.getString("Today_Step"));
		// Each row is checked for an exact match, then for a step between it and the next row,
		// then for a step past the last row. A step below the first section, or an empty list,
		// leaves the centre text unset.
		for (int i = 0; i < list_rule.size(); i++) {
			// 若步数与计算规则中的某一行吻合，则按该值计算
			if (step == list_rule.get(i).getInt("section")) {
				double tf_rule = Double.parseDouble(list_rule.get(i).getString("value"));
				mRunDiskView.setFront(df.format(tf_rule)+"%");
				break;
			}
			// 不在规则中，按公式计算
			if (i != list_rule.size()-1) {
				if (step > list_rule.get(i).getInt("section") && step < list_rule.get(i+1).getInt("section")) {
					// Linear interpolation: with rows (1000, "2") and (3000, "6") and 2000 steps,
					// the fraction is 0.5, the value span is 4 and the base is 2, which gives
					// "4.00%".
					String data_one = ((double)(step - list_rule.get(i).getInt("section"))/(double)(list_rule.get(i+1).getInt("section") - list_rule.get(i).getInt("section")))+"";
					double data_two = Double.parseDouble((Double.parseDouble(list_rule.get(i+1).getString("value")) - Double.parseDouble(list_rule.get(i).getString("value")))+"");
					double data_three = Double.parseDouble(list_rule.get(i).getString("value"));
					double tf_rule = Double.parseDouble(data_one) * data_two + data_three;
					mRunDiskView.setFront(df.format(tf_rule)+"%");
					break;
				}
			}
			// 超出规则外，按最后一行的值计算
			if (step > list_rule.get(list_rule.size()-1).getInt("section")) {
				double tf_rule = Double.parseDouble(list_rule.get(list_rule.size()-1).getString("value"));
				mRunDiskView.setFront(df.format(tf_rule)+"%");
				break;
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		// The three image shares save a fresh screenshot first and open only if a path was
		// recorded. The link share copies the logo and opens either way.
		switch (v.getId()) {
		case R.id.img_share_close:
			onBackPressed();
			break;
		case R.id.lin_share_wechatmoments:
			saveShare();
			if (!share_img.equals("")) {
				showWechatMoments();
			}
			break;
		case R.id.lin_share_wechat:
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
	
	private void saveShare(){
		// The close button is hidden during rendering so that it doesn't appear in the screenshot,
		// and it is shown again afterwards.
		img_share_close.setVisibility(View.INVISIBLE);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The children's heights are summed so that the bitmap holds the whole scrolled
			// content, not just the visible part.
			int h = 0;
			for (int i = 0; i < scroll_share.getChildCount(); i++) {  
                h += scroll_share.getChildAt(i).getHeight();  
            }
			Bitmap bitmap = Bitmap.createBitmap(scroll_share.getWidth(), h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			scroll_share.draw(canvas);
			// The same Run/run_share.png path is written each time, so each share overwrites the
			// previous image.
			File mk = new File(Environment.getExternalStorageDirectory(), "Run");
			if (!mk.exists()) {
				mk.mkdirs();
			}
			File file = new File(mk.getAbsoluteFile(), "run_share.png");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				if (fos != null){
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
					fos.flush();
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			share_img = file.getAbsolutePath();
		}else{
			share_img = "";
		}
		img_share_close.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies the bundled icon.png to Run/icon.png, where showWechat looks for it. It does nothing
	 * when storage isn't mounted and returns early when the file can't be opened for writing.
	 */
	private void initLogo(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File mk = new File(Environment.getExternalStorageDirectory(), "Run");
			if (!mk.exists()) {
				mk.mkdirs();
			}
			File file = new File(mk.getAbsoluteFile(), "icon.png");
			AssetManager assets = getAssets();
			try {
				InputStream is = assets.open("icon.png");
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				FileOutputStream fOut = null;
				try {
					file.createNewFile();
					fOut = new FileOutputStream(file);
				} catch (Exception e) {
					// 不能写入(比如没有存储权限)时不拷贝图标
					e.printStackTrace();
					return;
				}
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Link share with a fixed title, text and URLs. The local icon is attached only if initLogo
	 * managed to write it. The listener is registered only when the SDK knows the platform, and
	 * setPlatform sends the dialog straight to that platform.
	 */
	private void showWechat(){
		Platform plat = ShareSDK.getPlatform("Wechat");
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle("国内首款运动金融软件—大步向钱，走路赚钱！");
		oks.setText("走路赚钱,下载即送一千元运动基金。");
		oks.setTitleUrl("http://www.runapp.example/download.html");
		oks.setUrl("http://www.runapp.example/download.html");
		oks.setImageUrl("http://www.runapp.example/download.html");
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Run"+File.separator+"icon.png");
		if (file.exists()) {
			oks.setImagePath(file.getAbsolutePath());
		}
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
			plat.setPlatformActionListener(this);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}
	
	/**
	 * Shares only the screenshot saved by saveShare.
	 */
	private void showWechatMoments(){
		Platform plat = ShareSDK.getPlatform("WechatMoments");
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(share_img);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
			plat.setPlatformActionListener(this);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}
	
	/**
	 * Shares the screenshot together with a text that carries the download link.
	 */
	private void showSinaWeibo(){
		Platform plat = ShareSDK.getPlatform("SinaWeibo");
		OnekeyShare oks = new OnekeyShare();
		oks.setText("走路赚钱,下载即送一千元运动基金。下载:http://www.runapp.example/download.html");
		oks.setImagePath(share_img);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
			plat.setPlatformActionListener(this);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}
	
	/**
	 * Same as the moments share, except that it passes true to setSilent.
	 */
	private void showQQ(){
		Platform plat = ShareSDK.getPlatform("QQ");
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(share_img);
		oks.setSilent(true);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (plat != null) {
			oks.setPlatform(plat.getName());
			plat.setPlatformActionListener(this);
		}
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	/**
	 * The three listener callbacks are empty, so the result of a share is ignored.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
		
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		
	}

}
