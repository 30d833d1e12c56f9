/*
 * Shows the screen for claiming the daily "big money" reward, above two ranking pages. On creation
 * it sets up a one-stream sound pool and binds the views. It then POSTs the stored user token to
 * fetch the claim state and amounts, which set the header button's look and whether it is enabled.
 * Tapping the enabled button plays the claim sound, shows the claimed look at once and POSTs the
 * claim. A success response raises the local count and balance, and a network error restores the
 * claimable look. The pager adapter, tab listener and pull-to-refresh handler share the fragments
 * list, so the header's scroll container and the refresh target follow the page on screen.
 */
package com.ralterex.run.fund;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.duiba.credits.CreditActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.main.fragment.IncomeRank;
import com.ralterex.run.main.fragment.StepCountRank;
import com.ralterex.run.person.PersonMoneyActivity;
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

/*
排行榜
 */
public class ReceiveDaQianActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Header-plus-pager container; its current scrollable container must be the fragment on
     * screen, so it is re-pointed in findView, on each page change and in instantiateItem.
     */
    private HeaderViewPagerLayout scrollableLayout;
    /**
     * Index 0 holds the step-count ranking and index 1 the income ranking; the tab titles and the
     * casts in onRefreshBegin rely on this order, and instantiateItem may replace entries with
     * fragments the FragmentManager restores.
     */
    public List<HeaderViewPagerFragment> fragments;
    private SoundPool soundPool;
    /**
     * Maps key 1 to the sound id returned by SoundPool.load; onClick plays the claim sound by that
     * key.
     */
    private HashMap<Integer, Integer> soundMap;
    private int music;
    private TextView tv_title;
    private ImageView img_back;
    private RequestQueue mQueue;
    private SharedPreferences preferences;
    /**
     * Strings cached from the server response; upLoadDaqian parses totalCount, useableMoney and
     * todayMoney as integers to update the shown numbers without a new fetch.
     */
    private String bigMoneyStates,totalCount,todayMoney,useableMoney;
    private RelativeLayout iv_daqian_head;
    private Button tv_daqian_head;
    private TextView tv_daqian_head1;
    private TextView tv_daqian_head2;
    private TextView tv_receive_count;
    private TextView tv_receive_total;
    private LinearLayout middle_disc_ll;
    private RelativeLayout to_welfare_rl;
    private LinearLayout headerLayout;

    /**
     * The builder path below is guarded by an SDK check, so the newer-API lint warning is
     * suppressed for this method.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_da_qian);
        // Holds "_USER_TOKEN", which both POST requests send and the welfare URL appends.
        preferences = Common.getSharedPreferences(getApplicationContext());
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        // SoundPool.Builder exists from API 21 (Lollipop); older devices fall back to the
        // constructor, and both allow only one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音重类型
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            /**
             * 第一个参数：int maxStreams：SoundPool对象的最大并发流数
             * 第二个参数：int streamTypeJ：AudioManager中描述音频流的id
             *第三个参数：int srcQuality：采样率转换器的质量。目前没有效果。使用0作为默认值。
             */
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        }
        //初始化声音
        soundMap = new HashMap<Integer, Integer>();
        // load is asynchronous; the returned id is stored at once and becomes playable once
        // loading finishes.
        soundMap.put(1, soundPool.load(this, R.raw.daqianlingqu, 1));
        // findView must run before initDaQianData because the response callback writes to the
        // header views it binds.
        findView();
        initDaQianData();
    }

    private void initDaQianData() {
        // Form POST carrying the token from getParams; Volley delivers onResponse on the main
        // thread, so it may update views directly.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.app.example/system/index.php/Promotion/TopList/getBigMoney/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                PathMap result=new PathMap(s);
                // Only a status of 200 with a show_data object changes anything; any other reply
                // leaves the header as the layout defines it.
                if (result.getInt("status")==200){
                    if (result.getPathMap("show_data")!=null){
                        PathMap p=result.getPathMap("show_data");
                        if (p.getString("status")!=null){
                            bigMoneyStates=p.getString("status");
                            // "have" means already claimed: the amount texts are hidden and the
                            // button is disabled; only the "can" branch attaches the click
                            // listener, so only that state lets the button respond.
                            if (bigMoneyStates.equals("have")){
                                tv_daqian_head1.setVisibility(View.GONE);
                                tv_daqian_head2.setVisibility(View.GONE);
                                iv_daqian_head.setBackgroundResource(R.drawable.received_success);
                                tv_daqian_head.setBackgroundColor(0xfffeefe6);
                                tv_daqian_head.setText("大钱已领取");
                                tv_daqian_head.setEnabled(false);
                            }else if (bigMoneyStates.equals("can")){
                                tv_daqian_head1.setVisibility(View.VISIBLE);
                                tv_daqian_head2.setVisibility(View.VISIBLE);
                                iv_daqian_head.setBackgroundResource(R.drawable.received_click);
                                tv_daqian_head.setText("领取大钱");
                                tv_daqian_head.setEnabled(true);
                                tv_daqian_head.setOnClickListener(ReceiveDaQianActivity.this);
                            }else if (bigMoneyStates.equals("not")){
                                tv_daqian_head1.setVisibility(View.VISIBLE);
                                tv_daqian_head2.setVisibility(View.VISIBLE);
                                iv_daqian_head.setBackgroundResource(R.drawable.received_click);
                                tv_daqian_head.setText("昨日无步数");
                                tv_daqian_head.setBackgroundColor(0xffefeff4);
                                tv_daqian_head.setEnabled(false);
                            }else if (Integer.parseInt(p.getString("can_bigmoney"))==0){
                                tv_daqian_head1.setVisibility(View.VISIBLE);
                                tv_daqian_head2.setVisibility(View.VISIBLE);
                                iv_daqian_head.setBackgroundResource(R.drawable.received_click);
                                tv_daqian_head.setText("没有大钱");
                                tv_daqian_head.setBackgroundColor(0xffefeff4);
                                tv_daqian_head.setEnabled(false);
                            }
                        }
                        // The three amount fields are filled independently of the state branch
                        // above; each one is set only when its key is present, otherwise the view
                        // and its cached string stay as they were.
                        if (p.getString("can_bigmoney")!=null){
                            todayMoney=p.getString("can_bigmoney");
                            tv_daqian_head1.setText(todayMoney);
                        }
                        if (p.getString("getall")!=null){
                            totalCount=p.getString("getall");
                            tv_receive_count.setText(totalCount);
                        }
                        if (p.getString("residual_bigmoney")!=null){
                            useableMoney=p.getString("residual_bigmoney");
                            tv_receive_total.setText(useableMoney);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A failed fetch changes nothing, so the header keeps its layout defaults.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    private void findView() {
        // Declared final because the pull-to-refresh handler below calls refreshComplete on it.
        final PtrFrameLayout ptr = (PtrFrameLayout) findViewById(R.id.ptr);
        final IncomeRank incomeRank=new IncomeRank();
        final StepCountRank stepCountRank=new StepCountRank();
        to_welfare_rl=(RelativeLayout)findViewById(R.id.to_welfare_rl);
        to_welfare_rl.setOnClickListener(this);
        middle_disc_ll=(LinearLayout)findViewById(R.id.middle_disc_ll);
        middle_disc_ll.setOnClickListener(this);
        tv_daqian_head2=(TextView)findViewById(R.id.tv_daqian_head2);
        tv_receive_total=(TextView)findViewById(R.id.tv_receive_total);
        tv_daqian_head1=(TextView)findViewById(R.id.tv_daqian_head1);
        tv_receive_count=(TextView)findViewById(R.id.tv_receive_count);
        iv_daqian_head=(RelativeLayout)findViewById(R.id.iv_daqian_head);
        tv_daqian_head=(Button)findViewById(R.id.tv_daqian_head);
        tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText("领大钱");
        img_back=(ImageView)findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);
        // Insertion order fixes the page positions: 0 is step count and 1 is income, matching
        // getPageTitle.
        fragments = new ArrayList<>();
        fragments.add(stepCountRank);
        fragments.add(incomeRank);
        headerLayout=(LinearLayout)findViewById(R.id.daqian_top_ll);
        scrollableLayout = (HeaderViewPagerLayout) findViewById(R.id.scrollableLayout);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 1 keeps the neighbouring page alive, and with two pages both stay attached.
        viewPager.setOffscreenPageLimit(1);
        // The adapter is set before tabs.setViewPager because the tab strip reads the page count
        // and titles from it.
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(viewPager);
        scrollableLayout.setCurrentScrollableContainer(fragments.get(0));
        // The listener is registered on the tab strip, which relays page changes from the pager;
        // selecting page 1 also logs an analytics event.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 1:
                        MobclickAgent.onEvent(ReceiveDaQianActivity.this, "ClickSportBigmoneyRewardRank");
                        break;
                    default:
                        break;
                }
                scrollableLayout.setCurrentScrollableContainer(fragments.get(position));
            }
        });


        scrollableLayout.setOnScrollListener(new HeaderViewPagerLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // The header moves at one fifth of the scroll offset with integer division, e.g.
                // currentY 250 gives 50 and 9 gives 1.
                headerLayout.setTranslationY(currentY/5);
            }
        });

        viewPager.setCurrentItem(0);
        ptr.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the layout reports it may (canPtr).
                return scrollableLayout.canPtr();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh goes to the fragment of the current page; refreshComplete runs as
                // soon as onRefresh returns, so the indicator closes without waiting for any load
                // the fragment starts.
                if (viewPager.getCurrentItem() == 0){
                    ((StepCountRank) fragments.get(0)).onRefresh();
                }else if (viewPager.getCurrentItem() == 1) {
                    ((IncomeRank) fragments.get(1)).onRefresh();
                }
                ptr.refreshComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_daqian_head:
                // Plays at full left and right volume, priority 0, with no loop and normal rate.
                soundPool.play(soundMap.get(1), 1, 1, 0, 0, 1);
                // The claimed look and the disabled button are applied before the request, so a
                // second tap cannot send another claim; the error callback reverts them.
                iv_daqian_head.setBackgroundResource(R.drawable.received_success);
                tv_daqian_head.setBackgroundColor(0xfffeefe6);
                tv_daqian_head.setText("大钱已领取");
                tv_daqian_head.setEnabled(false);
                tv_daqian_head1.setVisibility(View.GONE);
                tv_daqian_head2.setVisibility(View.GONE);
                upLoadDaqian();
                break;
            case R.id.middle_disc_ll:
                Intent intent1=new Intent(this,PersonMoneyActivity.class);
                startActivity(intent1);
                break;
            case R.id.to_welfare_rl:
                // Opens the credit web page with bar and title colours and an auto-login URL built
                // from the token, then finishes this screen so that Back does not return here.
                Intent intent=new Intent();
                intent.setClass(this, CreditActivity.class);
                intent.putExtra("navColor", "#0acbc1");
                intent.putExtra("titleColor", "#ffffff");
                intent.putExtra("url",
                        "https://api.app.example/system/index.php/Promotion/Activity/GetAutoLoginUrl/token/"+preferences.getString("_USER_TOKEN", ""));
                startActivity(intent);
                this.finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelAll(this) cancels queued requests whose tag equals this activity.
        mQueue.cancelAll(this);
    }

    private void upLoadDaqian() {
        // Form POST that claims today's amount with the same token parameter as the fetch.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.app.example/system/index.php/Promotion/TopList/PostBigMoney/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                PathMap result=new PathMap(s);
                // Success needs status 200 and success "yes"; any other reply only shows a toast
                // and leaves the button in its claimed, disabled state.
                if (result.getInt("status")==200 && result.getString("success").equals("yes")){
                    // The button label becomes the server's message text.
                    tv_daqian_head.setText(result.getString("message"));   //领取成功
                    // The count and balance are updated locally, e.g. count "3" becomes "4", and
                    // balance "120" plus today "15" becomes "135".
                    totalCount=String.valueOf(Integer.parseInt(totalCount)+1);
                    tv_receive_count.setText(totalCount);
                    useableMoney=String.valueOf(Integer.parseInt(useableMoney)+Integer.parseInt(todayMoney));
                    tv_receive_total.setText(useableMoney);
                }else {
                    Toast.makeText(ReceiveDaQianActivity.this,"领取失败，请检查网络后重试",Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 未领到：恢复领取按钮，可以再试
                iv_daqian_head.setBackgroundResource(R.drawable.received_click);
                // This restores the claimable look that the click handler replaced, and
                // re-enabling the button lets the user retry.
                tv_daqian_head.setBackgroundColor(0xfffff3c4);
                tv_daqian_head.setText("领取大钱");
                tv_daqian_head.setEnabled(true);
                tv_daqian_head1.setVisibility(View.VISIBLE);
                tv_daqian_head2.setVisibility(View.VISIBLE);
                Toast.makeText(ReceiveDaQianActivity.this,"领取失败，请检查网络后重试",Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map=new HashMap<>();
                map.put("token",preferences.getString("_USER_TOKEN",""));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Reads the activity's fragments list for its count, its items and its restored pages.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String Title="";
            switch (position) {
                case 0:
                    Title="步数排行榜";
                    break;
                case 1:
                    Title="收益排行榜";
                    break;
            }
            return Title;
        }

        @Override
        public int getCount() {
            // The page count follows the list size, which findView sets to two.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for this position.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 重建后 FragmentManager 恢复的页面不经 getItem，取回它们，刷新与滚动才对准显示中的页面
            fragments.set(position, (HeaderViewPagerFragment) super.instantiateItem(container, position));
            // Any instantiation may swap a list entry, so the container is re-pointed at the
            // current item; e.g. after rotation with page 1 showing, it points at the restored
            // income fragment.
            scrollableLayout.setCurrentScrollableContainer(fragments.get(((ViewPager) container).getCurrentItem()));
            return fragments.get(position);
        }
    }
}
