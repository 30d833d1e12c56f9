/*
 * Shows four web pages in a ViewPager, with four icon buttons used as tabs. Tapping an icon moves
 * the pager, and each page change calls btnTop with a 1-based position. btnTop resets every icon
 * to its unchecked image, then checks the matching one and logs an analytics event with its type.
 * onCreate calls btnTop(1) so the first page starts highlighted.
 */
package com.ralterex.run.main;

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

public class MainQuestionActivity extends BaseActivity implements View.OnClickListener {

	private ImageView img_question_wanfa, img_question_shouyi, img_question_jiankang, img_question_caifu;
	private TextView tv_title;
	private ImageView img_back;

	private ViewPager viewPager;
	private MainViewPager mainViewPager;
	private List<View> lists = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		findView();
		initViewPager();
		btnTop(1);
	}

	/**
	 * Each page inflates the shared web layout and starts loading its URL at once. The list order
	 * below fixes which icon maps to which page.
	 */
	private void initViewPager() {
		View view_01 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_01 = (WebView) view_01.findViewById(R.id.web);
		webview_01.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/2"); // 要加载的URL
		View view_02 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_02 = (WebView) view_02.findViewById(R.id.web);
		webview_02.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/1"); // 要加载的URL
		View view_03 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_03 = (WebView) view_03.findViewById(R.id.web);
		webview_03.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/3"); // 要加载的URL
		View view_04 = getLayoutInflater().inflate(R.layout.activity_question_web, null);
		WebView webview_04 = (WebView) view_04.findViewById(R.id.web);
		webview_04.loadUrl("http://api.steprun.example/system/index.php/Other/QuestionList/htmlshow/identity/4"); // 要加载的URL

		lists.add(view_01);
		lists.add(view_02);
		lists.add(view_03);
		lists.add(view_04);

		mainViewPager = new MainViewPager(lists);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(mainViewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// btnTop counts from 1, so page index 2 (health) becomes btnTop(3).
				btnTop(position + 1);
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
		tv_title.setText("帮助说明");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_question_wanfa = (ImageView) findViewById(R.id.img_question_wanfa);
		img_question_wanfa.setOnClickListener(this);
		img_question_shouyi = (ImageView) findViewById(R.id.img_question_shouyi);
		img_question_shouyi.setOnClickListener(this);
		img_question_jiankang = (ImageView) findViewById(R.id.img_question_jiankang);
		img_question_jiankang.setOnClickListener(this);
		img_question_caifu = (ImageView) findViewById(R.id.img_question_caifu);
		img_question_caifu.setOnClickListener(this);
	}

	private void btnTop(int position) {
		// All four icons are reset first, so at most one shows its checked image.
		img_question_wanfa.setImageResource(R.drawable.icon_question_wanfa_unchecked);
		img_question_shouyi.setImageResource(R.drawable.icon_question_shouyi_unchecked);
		img_question_jiankang.setImageResource(R.drawable.icon_question_jiankang_unchecked);
		img_question_caifu.setImageResource(R.drawable.icon_question_caifu_unchecked);
		HashMap<String, String> event = new HashMap<String, String>();
		// Positions 1 to 4 map to pages 0 to 3; any other value, including 0, leaves every icon
		// unchecked and logs nothing.
		switch (position) {
		case 1:
			img_question_wanfa.setImageResource(R.drawable.icon_question_wanfa_checked);
			event.put("type", "play");
			MobclickAgent.onEvent(this, "ClickSportHelp", event);
			break;
		case 2:
			img_question_shouyi.setImageResource(R.drawable.icon_question_shouyi_checked);
			event.put("type", "reward");
			MobclickAgent.onEvent(this, "ClickSportHelp", event);
			break;
		case 3:
			img_question_jiankang.setImageResource(R.drawable.icon_question_jiankang_checked);
			event.put("type", "health");
			MobclickAgent.onEvent(this, "ClickSportHelp", event);
			break;
		case 4:
			img_question_caifu.setImageResource(R.drawable.icon_question_caifu_checked);
			event.put("type", "wealth");
			MobclickAgent.onEvent(this, "ClickSportHelp", event);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each icon jumps to its zero-based page; the highlight follows through onPageSelected.
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_question_wanfa:
			viewPager.setCurrentItem(0);
			break;
		case R.id.img_question_shouyi:
			viewPager.setCurrentItem(1);
			break;
		case R.id.img_question_jiankang:
			viewPager.setCurrentItem(2);
			break;
		case R.id.img_question_caifu:
			viewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}
}
