/*
 * Shows one offer-wall task passed as the serializable "ad" extra. onCreate reads it, findView
 * binds the views, and initView fills them once. The status code picks the status text and colour,
 * and each extra task becomes one added TextView. The start button's label depends on whether the
 * package is installed. The icon is fetched asynchronously with this screen as the listener, and
 * the start button hands the task to DiyOfferWallManager.
 */
package com.ralterex.run;

import aga.fdf.grd.os.df.AppExtraTaskObject;
import aga.fdf.grd.os.df.AppExtraTaskObjectList;
import aga.fdf.grd.os.df.AppSummaryObject;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralterex.run.listener.BitmapDownloadListener;
import com.ralterex.run.util.BitmapLoaderManager;
import com.ralterex.run.util.Util;

/**
 * 积分墙任务详情：应用图标、名称、大小、奖励，任务说明和附加任务；
 * 底部按钮打开(已安装)或下载该应用。由任务列表 TaskListActivity 带 extra "ad"(AppSummaryObject)打开。
 */
public class OfferWallAdDetailActivity extends BaseActivity implements View.OnClickListener, BitmapDownloadListener {

	private AppSummaryObject ad;

	private TextView tv_title;
	private ImageView img_back;
	private ImageView img_ad_logo;
	private TextView tv_ad_name, tv_ad_size, tv_ad_points, tv_ad_status, tv_ad_slogan, tv_ad_steps, tv_ad_start;
	private LinearLayout lin_ad_extra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_wall_ad_detail);
		// ad must be present, because initView dereferences it without a check.
		ad = (AppSummaryObject) getIntent().getSerializableExtra("ad");
		findView();
		initView();
	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_ad_logo = (ImageView) findViewById(R.id.img_ad_logo);
		tv_ad_name = (TextView) findViewById(R.id.tv_ad_name);
		tv_ad_size = (TextView) findViewById(R.id.tv_ad_size);
		tv_ad_points = (TextView) findViewById(R.id.tv_ad_points);
		tv_ad_status = (TextView) findViewById(R.id.tv_ad_status);
		tv_ad_slogan = (TextView) findViewById(R.id.tv_ad_slogan);
		tv_ad_steps = (TextView) findViewById(R.id.tv_ad_steps);
		lin_ad_extra = (LinearLayout) findViewById(R.id.lin_ad_extra);
		tv_ad_start = (TextView) findViewById(R.id.tv_ad_start);
		tv_ad_start.setOnClickListener(this);
	}

	private void initView() {
		tv_title.setText("任务详情");
		tv_ad_name.setText(ad.getAppName());
		tv_ad_size.setText(ad.getAppSize());
		tv_ad_points.setText("+" + ad.getPoints());
		tv_ad_slogan.setText(ad.getAdSlogan());
		tv_ad_steps.setText(ad.getTaskSteps());

		// 任务状态：2 已完成，4 有附加任务，1 未完成
		switch (ad.getAdTaskStatus()) {
		case 2:
			tv_ad_status.setText("已完成");
			tv_ad_status.setTextColor(getResources().getColor(R.color.app_status_done));
			break;
		case 4:
			tv_ad_status.setText("追加奖励");
			tv_ad_status.setTextColor(getResources().getColor(R.color.app_status_have_extra_task));
			break;
		// Any code other than 2 or 4 is shown as not done.
		default:
			tv_ad_status.setText("未完成");
			tv_ad_status.setTextColor(getResources().getColor(R.color.app_status_not_install));
			break;
		}

		// 附加任务，一行一个
		lin_ad_extra.removeAllViews();
		AppExtraTaskObjectList extraList = ad.getExtraTaskList();
		// A null list adds no rows, which leaves the container empty and hidden below.
		if (extraList != null) {
			for (int i = 0; i < extraList.size(); i++) {
				AppExtraTaskObject extra = extraList.get(i);
				String state;
				// Status 0 is waiting, 1 is in progress, and any other value is shown as done.
				if (extra.getStatus() == 0) {
					state = "等待中";
				} else if (extra.getStatus() == 1) {
					state = "进行中";
				} else {
					state = "已完成";
				}
				TextView tv = new TextView(this);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setTextColor(0xFF666666);
				tv.setPadding(0, 6, 0, 6);
				// Example: points 20, text "sign in" and status 1 give "追加奖励 +20：sign in（进行中）".
				tv.setText("追加奖励 +" + extra.getPoints() + "：" + extra.getAdText() + "（" + state + "）");
				lin_ad_extra.addView(tv);
			}
		}
		// Visibility follows the child count, so the section shows only when at least one extra
		// task row was added.
		lin_ad_extra.setVisibility(lin_ad_extra.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		// Checked once when the screen is built; the label does not change if the app is installed
		// while this screen stays open.
		tv_ad_start.setText(Util.checkLocalAppExistOrNot(this, ad.getPackageName()) ? "打开" : "下载安装");

		// The icon arrives through onLoadBitmap; the single-element array holds its url.
		BitmapLoaderManager.loadBitmap(this, this, new String[] { ad.getIconUrl() });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_ad_start:
			// 下载或者打开
			DiyOfferWallManager.getInstance(this).openOrDownloadApp(this, ad);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadBitmap(final String url, final Bitmap bitmap) {
		// 下载线程回调，切回主线程显示
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The screen may have closed before the download ends; a finished screen or a null
				// bitmap leaves the logo unchanged.
				if (!isFinishing() && bitmap != null) {
					img_ad_logo.setImageBitmap(bitmap);
				}
			}
		});
	}
}
