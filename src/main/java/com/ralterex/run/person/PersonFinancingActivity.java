/*
 * Shows a wealth screen made of two parts. The first is a header with three money totals, loaded
 * by one POST request. The second is three pageable list fragments (holding, processing, expired)
 * under a tab strip, inside a layout whose header scrolls away, with pull-to-refresh on top.
 * findView must run before setupHeaderView, because the response handler writes into the text
 * views that findView assigns. The fragments list is shared by the pager adapter, the tab listener
 * and the refresh handler. Its index equals the page position, and the adapter swaps entries for
 * the fragments actually attached, so the refresh dispatch and the scroll target reach the live
 * page.
 */
package com.ralterex.run.person;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.main.CalculatorActivity;
import com.ralterex.run.main.fragment.FinancingDoneFragment;
import com.ralterex.run.main.fragment.FinancingHandleFragment;
import com.ralterex.run.main.fragment.FinancingHoldFragment;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.view.pagerslidingtabstrip.PagerSlidingTabStrip;
import com.ralterex.run.widget.HeaderViewPagerFragment;
import com.ralterex.run.widget.HeaderViewPagerLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonFinancingActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Created in onCreate and used for the one header request.
	 */
	private RequestQueue mQueue;
	private ProgressDialog dialog;
	private SharedPreferences preferences;
    private HeaderViewPagerLayout scrollableLayout;
	private TextView tv_person_financing;//总收入
	private TextView tv_person__financing_today;//今日收益
	private TextView tv_person__financing_all;//累计收益
    private TextView tv_title;//标题
    private ImageView img_back;//返回按钮
    private ImageView img_jisuanqi;
    private ViewPager pager;
    /**
     * The order is fixed as holding, processing, expired. The casts in the refresh handler and the
     * page titles both depend on this order.
     */
    public List<HeaderViewPagerFragment> fragments;
    private LinearLayout headerLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_person_financing);
            mQueue = Volley.newRequestQueue(this);
            preferences = Common.getSharedPreferences(this);
            findView();
            // The dialog is shown and the request is queued. The text views it fills already exist
            // at this point.
            setupHeaderView();//请求
    }

	/**
	 * Builds a new dialog on every call. Back can cancel it, but a touch outside cannot, and its
	 * window is drawn at 0.8 opacity in the center.
	 */
	private void starDialogInfo() {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.8f;//设置透明度
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}
	
	/**
	 * The null guard makes a call before any dialog was created do nothing.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**搭建头部区域：*/
	private void setupHeaderView(){
		starDialogInfo();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.example/system/index.php/Client/OrderManage/getMyMoneyList/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The dialog is closed on every response, whatever its status.
						dismissDialog();
						PathMap result = new PathMap(response);
						// Both checks must hold. A status of 200 without show_data, or any other
						// status, leaves the header with the text it already had.
						if (result.getInt("status") == 200 && 
								result.getPathMap("show_data") != null) {
							PathMap p = result.getPathMap("show_data");
							String total = p.getString("all_money");
							// A missing or empty value keeps the current text instead of blanking
							// the field. The same rule applies to the two fields below.
							if (total != null && !total.isEmpty()) {
								tv_person_financing.setText(total);//总收入
							}
							String todayIncome = p.getString("today_interest_money");
							if (todayIncome != null && !todayIncome.isEmpty()) {
								tv_person__financing_today.setText(todayIncome);//今日收益
							}
							String allIncome = p.getString("all_interest_money");
							if (allIncome != null && !allIncome.isEmpty()) {
								tv_person__financing_all.setText(allIncome);// 累计收益
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or server error only the dialog is closed, so the header
						// keeps its layout text.
						dismissDialog();
					}
				}) {
			// 发送给服务器
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString(
						"_USER_TOKEN", ""));
				map.put("type", "in_hand");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**初始化控件、分页与下拉刷新*/
	private void findView() {
        PtrFrameLayout ptr = (PtrFrameLayout) findViewById(R.id.ptr);
        final FinancingHoldFragment holdfragment = new FinancingHoldFragment();// 一个 Fragemnt
        final FinancingHandleFragment handlefragment = new FinancingHandleFragment();
        final FinancingDoneFragment donefragment = new FinancingDoneFragment();
        fragments = new ArrayList<HeaderViewPagerFragment>();// 讲三个fragment添加到集合
        fragments.add(holdfragment);
        fragments.add(handlefragment);
        fragments.add(donefragment);
        //设置标题区域
        tv_person_financing = (TextView) findViewById(R.id.tv_person_financing);
        tv_person__financing_today = (TextView) findViewById(R.id.tv_person__financing_today);
        tv_person__financing_all = (TextView) findViewById(R.id.tv_person__financing_all);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("我的财富");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);
        img_jisuanqi = (ImageView) findViewById(R.id.img_jisuanqi);
        img_jisuanqi.setVisibility(View.VISIBLE);
        img_jisuanqi.setOnClickListener(this);
        
        scrollableLayout = (HeaderViewPagerLayout) findViewById(R.id.scrollableLayout);
        headerLayout = (LinearLayout) findViewById(R.id.header_ll);// 拿到头部区域
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);// 拿到包含指标页标签的View
        pager = (ViewPager) findViewById(R.id.pager);// 拿到滑动区域
        // With three pages and a limit of 2, whichever page is shown keeps the other two alive.
        // All three fragments stay attached, and the list entries remain usable.
        pager.setOffscreenPageLimit(2);// 设置缓存页数
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));// 给滑动区域添加滑动的
        
        
        tabs.setViewPager(pager);
        // 获取正在显示的Fragment
        scrollableLayout.setCurrentScrollableContainer(fragments.get(0));
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                      // The scroll target follows the selected tab, so the header collapses with
                      // the list the user can see.
                      scrollableLayout.setCurrentScrollableContainer(fragments.get(position));
                }
        });
        scrollableLayout.setOnScrollListener(new HeaderViewPagerLayout.OnScrollListener() {
                @Override
                public void onScroll(int currentY, int maxY) {
                	// The header moves at half the scroll distance, with integer division. For
                	// example, currentY 101 gives a translation of 50.
                	headerLayout.setTranslationY(currentY / 2);
                }
        });
        pager.setCurrentItem(0);
        ptr.setPtrHandler(new PtrHandler() {
        	@Override
        	public boolean checkCanDoRefresh(PtrFrameLayout frame,
        			View content, View header) {
        		// A pull starts a refresh only when the scrolling layout reports that it may.
        		return scrollableLayout.canPtr();
        	}
        	// Dispatches to the fragment of the visible page. Each cast matches the fixed list
        	// order, so position 1 must hold a FinancingHandleFragment.
        	@Override
        	public void onRefreshBegin(PtrFrameLayout frame) {
        		// 记录滑动页
        		// 先把手松开，然后交给管理布局，管理三个分类容器    
                  if (pager.getCurrentItem() == 0) {
                  	((FinancingHoldFragment) fragments.get(0)).onRefresh();
                  }else if (pager.getCurrentItem() == 1){
                  	((FinancingHandleFragment) fragments.get(1)).onRefresh();
                  }else if (pager.getCurrentItem() == 2){
                  	((FinancingDoneFragment) fragments.get(2)).onRefresh();
                  }
        		// The pull indicator is closed as soon as the fragment's onRefresh call returns.
        		ptr.refreshComplete();
        	}
        });
    }

	private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
                super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
        	// Positions outside 0 to 2 get an empty title.
        	String s = "";
        	switch (position) {
			case 0:
				s = "持有中";
				break;
			case 1:
				s = "处理中";
				break;
			case 2:
				s = "已过期";
				break;
			default:
				break;
			}
                return s;// 顶部指标页的标题
        }
        @Override
        public int getCount() {
                // The page count follows the list size, which is 3 here.
                return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {
                return fragments.get(position);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
                // 重建后 FragmentManager 恢复的页面不经 getItem，取回它们，刷新与滚动才对准显示中的页面
                fragments.set(position, (HeaderViewPagerFragment) super.instantiateItem(container, position));
                // Runs whenever any page is instantiated, and resets the scroll target to the page
                // currently shown, not the one just created. For example, building page 2 while
                // page 0 is visible keeps page 0 as the target.
                scrollableLayout.setCurrentScrollableContainer(fragments.get(pager.getCurrentItem()));
                return fragments.get(position);
        }
  }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			// 返回键  退出当前Activity
			this.onBackPressed();
			break;
		case R.id.img_jisuanqi:
			Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	//统计开始
	@Override
	protected void onResume() {
		super.onResume();
		// Records the analytics event on every resume, so it counts each return to this screen as
		// well as the first opening.
		MobclickAgent.onEvent(this, "Page_MemberCenterInsuranceList");
	}
	
}
