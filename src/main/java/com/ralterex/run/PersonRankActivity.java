/*
 * Builds a two-page ViewPager of rank fragments with a tab strip, inside a pull-to-refresh frame.
 * The fragments list is shared by the pager adapter and the refresh handler, so page index, tab
 * title and refreshed fragment match by position. A pull is allowed only while the current page's
 * list is at its top, and a refresh calls onRefresh on the fragment of the page being shown.
 */
package com.ralterex.run;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.main.fragment.IncomeRank;
import com.ralterex.run.main.fragment.StepCountRank;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.ralterex.run.view.pagerslidingtabstrip.PagerSlidingTabStrip;
import com.ralterex.run.widget.HeaderViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 步数排行：步数排行榜和收益排行榜两页，下拉刷新当前页
 */
public class PersonRankActivity extends BaseFragmentActivity implements View.OnClickListener {
    private List<HeaderViewPagerFragment> fragments;
    private ViewPager viewPager;
    private TextView tv_title;
    private ImageView img_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_rank);
        findView();
    }

    private void findView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("步数排行");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        final StepCountRank stepCountRank = new StepCountRank();
        final IncomeRank incomeRank = new IncomeRank();
        fragments = new ArrayList<>();
        fragments.add(stepCountRank);
        fragments.add(incomeRank);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 1 keeps the neighbouring page alive, which with two pages holds both
        // fragments.
        viewPager.setOffscreenPageLimit(1);
        // getItem returns the instances built above, so stepCountRank and incomeRank are the same
        // fragments the refresh handler calls.
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        final PtrFrameLayout ptr = (PtrFrameLayout) findViewById(R.id.ptr);
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 当前页的列表在顶部才能下拉
                View list = fragments.get(viewPager.getCurrentItem()).getScrollableView();
                // A page without a scrollable view can always be pulled; canScrollVertically(-1)
                // stays true while the list can still move up.
                return list == null || !list.canScrollVertically(-1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (viewPager.getCurrentItem() == 0) {
                    stepCountRank.onRefresh();
                } else {
                    incomeRank.onRefresh();
                }
                // Marked complete as soon as onRefresh returns, so the header closes without
                // waiting for any reply the fragment may request.
                ptr.refreshComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the income title, matching index 1 in fragments.
            return position == 0 ? "步数排行榜" : "收益排行榜";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
