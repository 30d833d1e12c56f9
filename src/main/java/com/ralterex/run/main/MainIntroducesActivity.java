/*
 * Shows two web pages in a ViewPager, each with a text tab above it. Tapping a tab changes the
 * page, and every page change calls btnTop, which resets both tabs, highlights the active one,
 * shows its indicator image and logs an analytics event. onCreate calls btnTop(0) because the
 * pager starts on page 0 without raising a selection event.
 */
package com.ralterex.run.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainIntroducesActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_introduces_1, tv_introduces_2;
	private TextView tv_title;
	private ImageView img_back,img_introduces_1, img_introduces_2;

	private ViewPager viewPager;
	private MainViewPager mainViewPager;
	/**
	 * Page views in pager order; index 0 belongs to tv_introduces_1 and index 1 to
	 * tv_introduces_2.
	 */
	private List<View> lists = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduces);
		findView();
		initViewPager();
		btnTop(0);
	}

	/**
	 * Both pages use the same layout, each holding a WebView that starts loading its own URL as
	 * soon as it is inflated.
	 */
	private void initViewPager() {
		View view_01 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_01 = (WebView) view_01.findViewById(R.id.web);
		webview_01.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/5"); // 要加载的URL
		View view_02 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_02 = (WebView) view_02.findViewById(R.id.web);
		webview_02.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/7"); // 要加载的URL

		lists.add(view_01);
		lists.add(view_02);

		mainViewPager = new MainViewPager(lists);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(mainViewPager);
		// This is the only place tab styling follows swipes; tab taps reach btnTop through the
		// page change they cause.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				btnTop(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("平台简介");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_introduces_1 = (TextView) findViewById(R.id.tv_introduces_1);
		img_introduces_1=(ImageView) findViewById(R.id.img_introduces_1);
		tv_introduces_1.setOnClickListener(this);
		tv_introduces_2 = (TextView) findViewById(R.id.tv_introduces_2);
		img_introduces_2=(ImageView) findViewById(R.id.img_introduces_2);
		tv_introduces_2.setOnClickListener(this);
	}

	private void btnTop(int position) {
		// Both tabs are first reset to the unselected look, so only the chosen one ends up
		// highlighted.
		tv_introduces_1.setTextColor(Color.parseColor("#3D3D3D"));
		tv_introduces_2.setTextColor(Color.parseColor("#3D3D3D"));
		tv_introduces_1.setBackgroundResource(R.drawable.shape_write_corners_left);
		tv_introduces_2.setBackgroundResource(R.drawable.shape_write_corners_right);
		img_introduces_1.setVisibility(View.INVISIBLE);
		img_introduces_2.setVisibility(View.INVISIBLE);
		HashMap<String, String> event = new HashMap<String, String>();
		// Only positions 0 and 1 highlight a tab and log an event; any other value leaves both
		// unselected.
		switch (position) {
		case 0:
			tv_introduces_1.setTextColor(Color.parseColor("#FFFFFF"));
			tv_introduces_1.setBackgroundResource(R.drawable.shape_red_corners_left);
			img_introduces_1.setVisibility(View.VISIBLE);
			event.put("type", "CompanyIntroduce");
			
			MobclickAgent.onEvent(this, "ClickSportIntroduce", event);
			break;
		case 1:
			tv_introduces_2.setTextColor(Color.parseColor("#FFFFFF"));
			tv_introduces_2.setBackgroundResource(R.drawable.shape_red_corners_right);
			img_introduces_2.setVisibility(View.VISIBLE);
			event.put("type", "WithdrawProcess");
			MobclickAgent.onEvent(this, "ClickSportIntroduce", event);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The tabs only move the pager; the highlight is applied later by onPageSelected.
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_introduces_1:
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_introduces_2:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
