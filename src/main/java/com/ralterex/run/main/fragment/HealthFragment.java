/*
 * Home "health" tab: three header labels and a ViewPager that switch between three child
 * fragments, one per label. All three are kept alive through the offscreen limit. btnTop
 * highlights the label of the page that is showing, whether the page changed by a swipe, a tap, or
 * a local broadcast. The receiver is registered in onCreate and removed in onDestroy, so it also
 * covers the time before the view exists.
 */
package com.ralterex.run.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralterex.run.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页第 0 栏"健康":顶部三个栏目(资讯 / 圈子 / 活动),下面一个 ViewPager 放三个子 Fragment。
 * 三个子 Fragment 一开始就全部创建并一直保留(ConsultationFragment、ActivityFragment 在 onCreate
 * 里向 DabuMainActivity 注册刷新回调,登录回来时会直接调用)。
 * 本地广播 android.intent.action.SET_CURRENTITEM_2 切到活动栏目。
 */
public class HealthFragment extends Fragment implements View.OnClickListener {

	/**
	 * A local broadcast with this action moves the pager to page 2.
	 */
	public static final String ACTION_SET_CURRENTITEM_2 = "android.intent.action.SET_CURRENTITEM_2";

	private ViewPager pager_health;
	private TextView tv_health_consultation, tv_health_community,
			tv_health_activity;

	private List<Fragment> fragmentList;
	private UpdateConsultation updateConsultation;

	public void setUpdateConsultation(UpdateConsultation updateConsultation) {
		this.updateConsultation = updateConsultation;
	}

	private BroadcastReceiver currentItemReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive after onCreate but before onCreateView has built the pager,
			// so a null pager is skipped.
			if (pager_health != null) {
				pager_health.setCurrentItem(2);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				currentItemReceiver, new IntentFilter(ACTION_SET_CURRENTITEM_2));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_health, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		tv_health_consultation = (TextView) view.findViewById(R.id.tv_health_consultation);
		tv_health_community = (TextView) view.findViewById(R.id.tv_health_community);
		tv_health_activity = (TextView) view.findViewById(R.id.tv_health_activity);
		tv_health_consultation.setOnClickListener(this);
		tv_health_community.setOnClickListener(this);
		tv_health_activity.setOnClickListener(this);

		// A new list is made each time the view is created. FragmentPagerAdapter only calls
		// getItem for pages that its child fragment manager does not already hold.
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new ConsultationFragment());
		fragmentList.add(new CommunityFragment());
		fragmentList.add(new ActivityFragment());

		pager_health = (ViewPager) view.findViewById(R.id.pager_health);
		// 保留全部子页面
		pager_health.setOffscreenPageLimit(fragmentList.size() - 1);
		// The child fragment manager ties the three pages to this fragment's lifecycle.
		pager_health.setAdapter(new HealthPagerAdapter(getChildFragmentManager()));
		pager_health.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				btnTop(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// setCurrentItem is not called at setup, so the header is set here to match the current
		// page, which is 0 on a new pager.
		btnTop(pager_health.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_health_consultation:
			// 已在资讯栏目时再点一次:刷新资讯
			if (pager_health.getCurrentItem() == 0 && updateConsultation != null) {
				// The refresh runs only when page 0 is already showing. A tap coming from another
				// page just switches to it.
				updateConsultation.updateView();
			}
			pager_health.setCurrentItem(0);
			break;
		case R.id.tv_health_community:
			pager_health.setCurrentItem(1);
			break;
		case R.id.tv_health_activity:
			pager_health.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	private void btnTop(int position) {
		// All three labels are reset to grey first, so only the selected one stays orange. A
		// position outside 0–2 leaves them all grey.
		tv_health_consultation.setTextColor(Color.parseColor("#898E91"));
		tv_health_community.setTextColor(Color.parseColor("#898E91"));
		tv_health_activity.setTextColor(Color.parseColor("#898E91"));
		switch (position) {
		case 0:
			tv_health_consultation.setTextColor(Color.parseColor("#FF6533"));
			break;
		case 1:
			tv_health_community.setTextColor(Color.parseColor("#FF6533"));
			break;
		case 2:
			tv_health_activity.setTextColor(Color.parseColor("#FF6533"));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				currentItemReceiver);
	}

	private class HealthPagerAdapter extends FragmentPagerAdapter {

		public HealthPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}
	}

	public interface UpdateConsultation {
		void updateView();
	}
}
