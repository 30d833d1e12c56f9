/*
 * Runs the step-counting home screen: it picks a step sensor, starts and binds the matching
 * background service, and fills the step count, money figures, rate dial and news carousel from
 * that service's callbacks. CheckSensor runs from onCreateView, before onResume, and must have set
 * mSensor by then, because onResume, onRefresh and NetReceiver all choose StepCounterService or
 * StepAlgorithmService by its type and start nothing when it is null. Each service connection
 * installs a PedometerCallBack. Plain step updates go through UpdateStep, while network updates
 * also fill the money texts and the carousel and then call updateColorfulRingProgressView, which
 * turns the shown step count into a rate through list_rule and animates RunDiskView. getRateRule
 * refreshes list_rule and the SharedPreferences keys that the dial and the carousel clicks read
 * later, and moves to other host pages go out as Message codes on the host activity's Handler.
 */
package com.ralterex.run.main.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.GoSportActivity;
import com.ralterex.run.NormalWebActivity;
import com.ralterex.run.R;
import com.ralterex.run.RunApplication;
import com.ralterex.run.TaskListActivity;
import com.ralterex.run.callback.PedometerCallBack;
import com.ralterex.run.fund.ReceiveDaQianActivity;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.main.ChartViewActivity;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.model.AdInfo;
import com.ralterex.run.person.PersonCheckSignPwd;
import com.ralterex.run.person.PersonFinancingActivity;
import com.ralterex.run.receiver.NetBroadCastReceiver;
import com.ralterex.run.service.StepAlgorithmService;
import com.ralterex.run.service.StepCounterService;
import com.ralterex.run.share.ShareActivity;
import com.ralterex.run.user.UserLoginResultActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.DisplayUtils;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.RunDiskView;
import com.ralterex.run.web.TaskWebActivity;
import com.ralterex.run.widget.GuildHelper;
import com.ralterex.run.widget.VerticalAutoScrollView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for every clickable view here, dispatching in onClick by view id,
 * and as the pull-to-refresh listener that restarts and rebinds the step service.
 */
public class RunFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private TextView tv_title;

    private SwipeRefreshLayout swipe_container;
    private VerticalAutoScrollView mAutoScrollView;

    private RelativeLayout relin_net;

    private RunDiskView mRunDiskView;

    private ImageView img_person, img_share, img_run_lbs_center, img_run_lbs,
            img_run_money;

    private LinearLayout lin_run_step, lin_run_fund, lin_run_profit;
    private TextView tv_run_step, tv_run_fund, tv_run_profit, tv_run_data;
    private ArrayList<View> lls;
    private ArrayList<TextView> tvs;
    /**
     * Anchor view that several tips in the guide overlay are positioned against.
     */
    private View squareRl;

    /**
     * Rate rules, each a PathMap with an integer "section" step threshold and a string "value".
     * initRule expects them in ascending section order. The list starts from RunApplication's copy
     * and is cleared and refilled in place when getRateRule succeeds.
     */
    private List<PathMap> list_rule = new ArrayList<>();
    /**
     * Formats rates to two decimals, so 2.5 becomes "2.50".
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Last rate picked by initRule, shown on the dial as rate + "%". It keeps its previous value
     * when no rule matches, so it stays "0.00" until one does.
     */
    private String rate = "0.00";

    // 自定义广播--网络
    private NetBroadCastReceiver netBroadCastReceiver;
    /**
     * Listens for the app's own step-network action and toggles the offline banner; it is
     * registered in initReceiver and unregistered in onDestroy.
     */
    private NetReceiver netReceiver;

    /**
     * Shared with the host activity, which receives the navigation and status messages (what =
     * 101, 102, 250) sent from this fragment.
     */
    private Handler handler;
    private Context mContext;
    private SharedPreferences preferences;

    // 计步传感器
    private SensorManager mSensorManager;
    /**
     * Set by CheckSensor. It stays null when the device has neither a step counter nor an
     * accelerometer, and then no step service is ever started.
     */
    private Sensor mSensor;

    // 绑定计步服务
    private StepCounterService.RunBinder mRunBinderStepCounter;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy unbinds a
     * connection only while its binder is set.
     */
    private StepAlgorithmService.RunBinder mRunBinderStepAlgorithm;

    /**
     * Last counts received from the service. Their sum is the displayed step count, and every
     * caller shown passes 0 for the temp part.
     */
    private int step_today = 0;
    private int step_temp = 0;

    // dialog
    private AlertDialog dialog;

    // 网络请求队列
    private RequestQueue mQueue;
    // 网络图片加载器
    private ImageLoader imageLoader;

    /**
     * The host must be a DabuMainActivity, because its handler field is read through a cast here;
     * any other host fails with a ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        handler = ((DabuMainActivity) getActivity()).handler;
        preferences = Common.getSharedPreferences(mContext);
        // Network requests for getRateRule go through the application-wide Volley queue obtained
        // from the VolleyOnly helper.
        mQueue = VolleyOnly.getInstance(
                mContext.getApplicationContext()).getRequestQueue();
        imageLoader = new ImageLoader(mQueue, new BitmapCache());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not taken from the container.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_sports, null);

        // Runs before CheckSensor, so getRateRule and receiver registration start before the
        // sensor is chosen.
        initView(view);

        // 传感器
        CheckSensor();

        return view;
    }

    /*
     * 监测设备传感器
     */
    private void CheckSensor() {
        // Picks the sensor whose type decides which background service onResume, onRefresh and
        // NetReceiver start.
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        // The hardware step counter wins when both sensors exist; the accelerometer is only a
        // fallback for the algorithm service.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            // 优先 Sensor.TYPE_STEP_COUNTER 硬件计步
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        } else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // 备用 Sensor.TYPE_ACCELEROMETER 加速度计计步
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    }

    /**
     * Binds every view, wires click and refresh listeners, applies the bundled condensed font to
     * the three number texts, loads the rate rules and registers the broadcast receivers.
     */
    private void initView(View view) {
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("大步向钱");
        img_run_lbs_center = (ImageView) view.findViewById(R.id.img_run_lbs_center);
        img_run_lbs_center.setOnClickListener(this);
        mAutoScrollView = (VerticalAutoScrollView) view
                .findViewById(R.id.top_autoscrllo);
        img_person = (ImageView) view.findViewById(R.id.img_person);
        img_person.setVisibility(View.VISIBLE);
        img_person.setOnClickListener(this);
        img_share = (ImageView) view.findViewById(R.id.img_share);
        img_share.setVisibility(View.VISIBLE);
        img_share.setOnClickListener(this);

        swipe_container = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        // The four colours are cycled by the refresh spinner, which stays visible until a
        // service's updatePedometerNet callback clears it.
        swipe_container.setColorScheme(android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.white);
        swipe_container.setOnRefreshListener(this);

        relin_net = (RelativeLayout) view.findViewById(R.id.relin_net);

        mRunDiskView = (RunDiskView) view.findViewById(R.id.rdv_run);

        lin_run_step = (LinearLayout) view.findViewById(R.id.lin_run_step);
        lin_run_step.setOnClickListener(this);

        tv_run_step = (TextView) view.findViewById(R.id.tv_run_step);
        tv_run_data = (TextView) view.findViewById(R.id.tv_run_data);

        // 字体
        Typeface mTypeface = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/DIN_Condensed_Bold.ttf");
        // 步数
        tv_run_step.setTypeface(mTypeface);

        img_run_lbs = (ImageView) view.findViewById(R.id.img_run_lbs);
        img_run_lbs.setOnClickListener(this);
        img_run_money = (ImageView) view.findViewById(R.id.img_run_money);
        img_run_money.setOnClickListener(this);

        lin_run_fund = (LinearLayout) view.findViewById(R.id.lin_run_fund);
        lin_run_fund.setOnClickListener(this);
        tv_run_fund = (TextView) view.findViewById(R.id.tv_run_fund);
        // 基金
        tv_run_fund.setTypeface(mTypeface);

        lin_run_profit = (LinearLayout) view.findViewById(R.id.lin_run_profit);
        lin_run_profit.setOnClickListener(this);
        tv_run_profit = (TextView) view.findViewById(R.id.tv_run_profit);
        // 利息
        tv_run_profit.setTypeface(mTypeface);
        squareRl = view.findViewById(R.id.squareRl);

        // 获取计步规则
        RunApplication runApplication = new RunApplication();
        // Seeds list_rule from the application before the network copy arrives, so initRule has
        // rules to work with even if getRateRule fails.
        list_rule = runApplication.getListRule();
        // Asynchronous; list_rule and the stored settings change only when the response comes back
        // with status 200.
        getRateRule();

        // 初始化广播接收器
        initReceiver();

    }
    /*
     * 初始化或更新自动轮播数据
     * */
    private void initializedAutoScrollData(List<PathMap> bottomList){
    	//赋值放在setClickListener之前
        mAutoScrollView.setData(getData(bottomList));
        // Routes a carousel tap by the item's categories value. An item with no categories, a
        // "url" item with no URL, and any unknown value do nothing.
        mAutoScrollView.setClickListener(new VerticalAutoScrollView.OnItemClickListener<AdInfo>() {
            @Override
            public void onItemClick(View v, AdInfo t) {
            	String categories = t.categories;
            	if(null == categories || categories.isEmpty()) {
            		return;
            	}
            	if (categories.equals("url")) {
            		String url = t.open_url;
            		if(null == url || url.isEmpty()) {
            			return;
            		}
            		// Opens the item's open_url in the in-app web page under the "open_url" extra.
            		Intent intent_url = new Intent(getActivity(),NormalWebActivity.class);
            		intent_url.putExtra("open_url", url);
            		startActivity(intent_url);
				}else if (categories.equals("friend")) {// 好友邀请
					startActivity(new Intent(getActivity(),InvitationWebActivity.class));
				}else if (categories.equals("capital")) {// 领钱
					// Started for a result under request code 101, the same code used by the money
					// button in onClick.
					startActivityForResult(new Intent(getActivity(),ReceiveDaQianActivity.class), 101);
				}else if (categories.equals("capitaltask")) {// 任务中心
					MobclickAgent.onEvent( mContext, "ClickSafeguardMisson");
                    // The gate comes from "_TASK_IS_CAN_OPEN", stored by getRateRule; until that
                    // has been saved the default "" takes the web branch.
                    if (preferences
                            .getString("_TASK_IS_CAN_OPEN", "").equals("can")) {
                        showAdListActivity(1);
                    } else {
                        // Builds the task page URL from the stored base URL plus "/token/" plus
                        // the user token, so base "B" and token "abc" give "B/token/abc".
                        startActivity(new Intent(mContext, TaskWebActivity.class)
                                .putExtra("url", preferences.getString(
                                        "_TASK_NOT_OPEN_URL", "") + "/token/" + preferences
                                .getString("_USER_TOKEN", "")));
                    }
				}
			}
        });
    }

    /**
     * Opens the task list, passing requestType so the list knows which kind of entries to request;
     * the carousel passes 1.
     */
    private void showAdListActivity(int requestType){
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("requestType",requestType);
        startActivity(intent);
    }

    // 轮播数据初始化
    private List<AdInfo> getData(List<PathMap> bottomList) {
        List<AdInfo> datas = new ArrayList<AdInfo>();
        // Maps each PathMap in order to one AdInfo; an empty list gives an empty carousel.
        for(int i = 0;i<bottomList.size();i++){
        	// The AdInfo constructor receives title, image, categories and open_url in that order;
        	// the click handler later reads categories and open_url back from it.
        	AdInfo item = new AdInfo(bottomList.get(i).getString("title"),bottomList.get(i).getString("image"),bottomList.get(i).getString("categories"),bottomList.get(i).getString("open_url"));
        	datas.add(item);
        }
        return datas;
    }

    @Override
    public void onClick(View v) {
        Message message;

        // Any view id not listed here is ignored.
        switch (v.getId()) {
            case R.id.img_person:// 个人中心图标

                // Hands navigation to the host activity through its handler rather than starting
                // an activity from here.
                message = new Message();
                message.what = 101;
                message.arg1 = 0;
                handler.sendMessage(message);

                break;
            case R.id.img_share:
            // 分享步数
                MobclickAgent.onEvent(mContext, "Page_SportShare");

                // Passes the texts currently on screen, not the stored counts, so the shared step
                // figure already includes any Saturday doubling.
                Bundle bundle = new Bundle();
                bundle.putString("Today_Step", tv_run_step.getText().toString());
                bundle.putString("User_Money", tv_run_fund.getText().toString());
                bundle.putString("Today_Rate", tv_run_profit.getText().toString());
                bundle.putString("User_Distance_Heat", tv_run_data.getText().toString());


                startActivity(new Intent(mContext, ShareActivity.class).putExtras(bundle));
                break;
            case R.id.img_run_lbs:// 新手引导
                // Builds a multi-page guide overlay; the helper is final so the close listeners
                // can dismiss it.
                final GuildHelper helper = new GuildHelper(getActivity());

                View test = helper.inflate(R.layout.custom_view_show);
                // Close button pinned 20dp from the left and 40dp from the top; it is added to
                // every page except the last, which has its own close button.
                GuildHelper.TipData tipData8 = new GuildHelper.TipData(R.drawable.cancel_guild, Gravity.TOP | Gravity.LEFT);
                tipData8.setLocation(DisplayUtils.dipToPix(v.getContext(), 20), DisplayUtils.dipToPix(v.getContext(), 40));
                tipData8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        helper.dismiss();
                    }
                });
                // First page: a centred custom view together with the close button.
                helper.addPage(new GuildHelper.TipData[]{
                        new GuildHelper.TipData(test, Gravity.CENTER),
                        tipData8
                });
                 // These tips are anchored to squareRl, tv_run_fund, tv_run_profit and
                 // mRunDiskView; the last two are placed only by gravity and dip offsets, with
                 // negative offsets moving them left or up.
                 GuildHelper.TipData tipData1 = new GuildHelper.TipData(R.drawable.guild_center_fl, Gravity.CENTER, squareRl);
                tipData1.setLocation(0, -DisplayUtils.dipToPix(v.getContext(), 0));
                GuildHelper.TipData tipData2 = new GuildHelper.TipData(R.drawable.sport_finc_descript, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, squareRl);
                tipData2.setLocation(0, -DisplayUtils.dipToPix(v.getContext(), 20));
                GuildHelper.TipData tipData3 = new GuildHelper.TipData(R.drawable.finacil_note, Gravity.TOP, tv_run_fund);
                tipData3.setLocation(DisplayUtils.dipToPix(v.getContext(), 10), DisplayUtils.dipToPix(v.getContext(), 10));
                GuildHelper.TipData tipData4 = new GuildHelper.TipData(R.drawable.to_cash, Gravity.TOP|Gravity.RIGHT, tv_run_profit);
                tipData4.setLocation(-DisplayUtils.dipToPix(v.getContext(), 10), DisplayUtils.dipToPix(v.getContext(), 10));
                GuildHelper.TipData tipData5 = new GuildHelper.TipData(R.drawable.year_change, Gravity.TOP|Gravity.CENTER_HORIZONTAL, mRunDiskView);
                tipData5.setLocation(DisplayUtils.dipToPix(v.getContext(), 80), DisplayUtils.dipToPix(v.getContext(), 40));
                GuildHelper.TipData tipData6 = new GuildHelper.TipData(R.drawable.the_news,Gravity.BOTTOM| Gravity.LEFT);
                tipData6.setLocation(DisplayUtils.dipToPix(v.getContext(), 10), -DisplayUtils.dipToPix(v.getContext(), 40));
                GuildHelper.TipData tipData7 = new GuildHelper.TipData(R.drawable.get_money, Gravity.BOTTOM | Gravity.RIGHT);
                tipData7.setLocation(-DisplayUtils.dipToPix(v.getContext(), 10), -DisplayUtils.dipToPix(v.getContext(), 40));
                // Pages show in the order they are added: squareRl, its description, the three
                // number tips, then the two bottom tips.
                helper.addPage(new GuildHelper.TipData[]{tipData1,tipData8});
                helper.addPage(new GuildHelper.TipData[]{tipData2,tipData8});
                helper.addPage(new GuildHelper.TipData[]{tipData3,tipData4,tipData5,tipData8});
                helper.addPage(new GuildHelper.TipData[]{tipData6,tipData7,tipData8});

                // 带关闭按钮的自定义页面
                View testView = helper.inflate(R.layout.custom_view_with_close);
                testView.findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        helper.dismiss();
                    }
                });
                GuildHelper.TipData tipDataCustom = new GuildHelper.TipData(testView, Gravity.CENTER);
                // Last page, added with false and holding only the custom view whose guide_close
                // button dismisses the helper.
                helper.addPage(false, new GuildHelper.TipData[]{tipDataCustom});
                helper.show(false);
                break;
            case R.id.img_run_money:// 领钱
                MobclickAgent.onEvent( mContext, "ClickSportGetBigmoney");
                // Uses request code 101, as the "capital" carousel item does.
                startActivityForResult(new Intent(mContext, ReceiveDaQianActivity.class), 101);
                break;
            case R.id.lin_run_step:// 步数
                // Opens the step chart page.
                Intent mIntent = new Intent(mContext, ChartViewActivity.class);
                startActivity(mIntent);
                break;
            case R.id.img_run_lbs_center:// 运动
                // 检测登录
                if (!preferences.getString("_USER_TOKEN", "").equals("")) {
                    // 检测登录密码
                    if (preferences.getBoolean("SET_SIGN", false)) {
                        // When a sign password is set, the user goes through PersonCheckSignPwd
                        // rather than straight into GoSportActivity.
                        startActivity(new Intent(getActivity(),
                                PersonCheckSignPwd.class));
                    } else {
                        // 开始运动
                        Intent map_intent = new Intent(getActivity(),
                                GoSportActivity.class);
                        startActivity(map_intent);
                    }
                } else {
                    startActivity(new Intent(getActivity(),
                            UserLoginResultActivity.class));
                }
                break;
            case R.id.lin_run_fund:// 理财
                startActivity(new Intent(mContext, PersonFinancingActivity.class));
                break;
            case R.id.lin_run_profit:// 钱
                // Like the person icon, this is handled by the host activity, here under code 102.
                message = new Message();
                message.what = 102;
                message.arg1 = 0;
                handler.sendMessage(message);

                break;
        }
    }
    /*
    * 获取最新计步规则及配置
    * */
    private void getRateRule() {
        // Fetches rate rules and client settings as JSON; PathMap parses the response text.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://api.steps.example/system/index.php/Client/MyCenterManage/getSetData/alt/json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PathMap result = new PathMap(response);
                        // Anything other than status 200 leaves list_rule and the stored settings
                        // as they were.
                        if (result.getInt("status") == 200) {
                            PathMap show_data = result.getPathMap("show_data");
                            // Replaces the rules in place, so list_rule keeps the same list object
                            // initRule iterates over.
                            list_rule.clear();
                            list_rule.addAll(show_data.getList("rate", PathMap.class));
                            // Each setting is committed in its own editor; "_MAX_STEP" feeds the
                            // dial in initRunDiskView, and the "_TASK_" keys feed the carousel's
                            // task-centre branch.
                            preferences.edit()
                                    .putInt("_MAX_STEP", show_data.getInt("maxnum"))
                                    .commit();
                            preferences.edit()
                                    .putString("_MESSAGE_KEY", show_data.getString("pwd_key"))
                                    .commit();
                            preferences.edit()
                                    .putInt("_REFRESH_TIME", show_data.getInt("refresh_time"))
                                    .commit();
                            preferences.edit()
                                    .putInt("_REFRESH_NUM", show_data.getInt("refresh_num"))
                                    .commit();
                            preferences.edit()
                                    .putString("_TASK_IS_CAN_OPEN", show_data.getString("task_android_can_open"))
                                    .commit();
                            preferences.edit()
                                    .putString("_TASK_NOT_OPEN_URL", show_data.getString("task_android_open_url"))
                                    .commit();

                            preferences.edit()
                                    .putString("_TASK_GET_NUM_DATE", show_data.getString("task_android_num_date"))
                                    .commit();

                            preferences.edit()
                                    .putString("_TASK_CHANNEL", show_data.getString("task_android_channel"))
                                    .commit();

                            preferences.edit()
                                    .putString("AD_IS_CAN_OPEN", show_data.getString("ad_android_can_open"))
                                    .commit();

                            preferences.edit()
                                    .putString("_AD_CHANNEL", show_data.getString("ad_android_channel"))
                                    .commit();
                        }
                    }
                }, new Response.ErrorListener() {

            // Network failures are silently dropped, leaving the earlier rules and settings in
            // use.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        mQueue.add(stringRequest);
    }


    // 初始化广播接收器
    private void initReceiver() {
        // 1.注册网络广播
        netBroadCastReceiver = new NetBroadCastReceiver();
        // System connectivity changes go to NetBroadCastReceiver.
        IntentFilter intentFilter_Net = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(netBroadCastReceiver, intentFilter_Net);

        // 2.注册UI广播
        netReceiver = new NetReceiver();
        // The app's own step-network action goes to NetReceiver, which updates this fragment's
        // banner. Both receivers are registered on mContext and unregistered in onDestroy.
        IntentFilter intentFilter_Net_UI = new IntentFilter(
                "org.corn.run.action.STEP_NETWORK");
        mContext.registerReceiver(netReceiver, intentFilter_Net_UI);
    }


    /**
     * Synchronized with updateColorfulRingProgressView because both write step_today and
     * step_temp, which the dial animation reads later.
     */
    private synchronized void UpdateStep(int today, int temp) {
        step_today = today;
        step_temp = temp;

        // 周六步数翻倍
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            // On Saturdays the displayed count is doubled, so 6000 counted steps show as 12000.
            tv_run_step.setText("" + ((step_today + step_temp) * 2));
        } else {
            tv_run_step.setText("" + (step_today + step_temp));
        }

    }

    /**
     * Shows a single-button message dialog for status 251; calling it again while the dialog is
     * open closes it instead.
     */
    private void initReceiveDialog(String str) {

        // Skips the dialog once the host activity is finishing.
        if (!((Activity) mContext).isFinishing()) {
            // 1.初始化Dialog
            if (dialog == null) {
                // Created once and reused on later calls; only its content and listeners are set
                // again on each show.
                dialog = new AlertDialog.Builder(mContext).create();
                dialog.setCanceledOnTouchOutside(true);
            }
            if (!dialog.isShowing()) {
                dialog.show();

                // Content is set after show() so it replaces the layout the AlertDialog installs
                // when it is first shown.
                Window window = dialog.getWindow();
                window.setContentView(R.layout.dialog_tixian);
                window.setGravity(Gravity.CENTER);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Clearing these flags lets the dialog window take focus and the soft keyboard.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                TextView tv_tixian_toast = (TextView) window
                         .findViewById(R.id.tv_tixian_toast);
                TextView tv_tixian_ok = (TextView) window
                         .findViewById(R.id.tv_tixian_ok);
                tv_tixian_toast.setText(str);
                tv_tixian_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Runs on any dismissal, including the outside touch allowed above.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.dismiss();
            }
        }

    }
    /**
     * Like UpdateStep, but it also recomputes the rate and restarts the dial animation; the money
     * argument is not read here.
     */
    private synchronized void updateColorfulRingProgressView(int today,int temp,String money){
    	step_today = today;
        step_temp = temp;
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            tv_run_step.setText("" + ((step_today + step_temp) * 2));
        } else {
            tv_run_step.setText("" + (step_today + step_temp));
        }
        // Reads the step figure back from the screen, so on Saturdays the rate lookup uses the
        // doubled count.
        initRule(Integer.parseInt(tv_run_step.getText().toString()));
        initRunDiskView();
    }
    /*
     * 大转盘动画
     */
    private void initRunDiskView() {
        // The rate text is set immediately; the progress sweep starts after a 500 ms delay.
        mRunDiskView.setFront(rate + "%");
        mRunDiskView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The daily goal comes from getRateRule's "_MAX_STEP" and is 15000 until a value
                // has been stored.
                int maxstep = preferences.getInt("_MAX_STEP", 15000);
                // 更新
                Calendar now_calendar = Calendar.getInstance();
                // 判断当前是否周六
                int progress;
                // Integer percent of the goal, e.g. 7500 steps with max 15000 gives 50, and on a
                // Saturday 15000 * 100 / 15000 gives 100.
                if (now_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    // 步数 * 2
                    progress = ((step_today + step_temp) * 2) * 100
                            / maxstep;
                } else {
                    progress = (step_today + step_temp)
                            * 100 / maxstep;
                }

                // Keeps progress within 0 to 100, so 20000 steps against 15000 show a full dial.
                if (progress > 100) {
                    progress = 100;
                } else if (progress < 0) {
                    progress = 0;
                }

                // Animates RunDiskView's "Percent" property from 0 up to the progress value each
                // time.
                ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(
                        mRunDiskView, "Percent", 0, progress);
                mObjectAnimator.setInterpolator(new LinearInterpolator());
                // 30 ms per percent, so progress 50 runs for 1500 ms and progress 0 finishes at
                // once.
                mObjectAnimator.setDuration(progress * 30);
                mObjectAnimator.start();

            }
        }, 500);
    }

    // 通过步数获取汇率
    private void initRule(int step) {
        // Picks the rate for a step count by walking the ascending rules. An empty list, or a step
        // below the first section, leaves rate unchanged.
        for (int i = 0; i < list_rule.size(); i++) {
            // An exact section match uses that rule's value, e.g. 5000 steps with rule (5000,
            // "2.00") gives "2.00".
            if (step == list_rule.get(i).getInt("section")) {
                rate = df.format(Double.parseDouble(list_rule.get(i).getString(
                        "value")));
                break;
            } else if (i != list_rule.size() - 1
                    && step > list_rule.get(i).getInt("section")
                    && step < list_rule.get(i + 1).getInt("section")) {
                // Between two sections the rate is interpolated linearly: with rules (5000, 2.00)
                // and (10000, 3.00), 7500 steps give 2500 / 5000 = 0.5, then 0.5 * 1.00 + 2.00 =
                // "2.50".
                rate = df
                        .format(Double
                                .parseDouble(
                                        String.valueOf((double) (step - list_rule
                                                .get(i).getInt("section"))
                                                / (list_rule.get(i + 1).getInt(
                                                        "section") - list_rule
                                                        .get(i)
                                                        .getInt("section"))))
                                * Double.parseDouble(
                                        String.valueOf(Double
                                                .parseDouble(list_rule
                                                        .get(i + 1).getString(
                                                                "value"))
                                                - Double.parseDouble(list_rule
                                                        .get(i).getString(
                                                                "value"))))
                                + Double.parseDouble(list_rule.get(i).getString(
                                        "value")));
                break;
            } else if (step > list_rule.get(list_rule.size() - 1).getInt(
                    "section")) {
                // Above the last section the last value is used; this check runs at every index,
                // so 12000 steps with a last section of 10000 give the last value at i = 0.
                rate = df.format(Double.parseDouble(list_rule.get(
                        list_rule.size() - 1).getString("value")));
                break;
            }
        }
    }

    /**
     * Undoes initReceiver's two registrations and unbinds any service that is currently connected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(netBroadCastReceiver);
        mContext.unregisterReceiver(netReceiver);
        if (mRunBinderStepCounter != null) {
            mContext.unbindService(mServiceConnectionStepsCounter);
        }
        if (mRunBinderStepAlgorithm != null) {
            mContext.unbindService(mServiceConnectionStepsAlgorithm);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SportsFragment"); // 统计页面
        // 启动后台服务
        if (mSensor != null && mSensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // 硬件计步
            Intent mServiceIntent = new Intent(mContext, StepCounterService.class);
            // startService keeps counting running beyond this fragment, while bindService delivers
            // the binder that carries the callback.
            mContext.startService(mServiceIntent);
            mContext.bindService(mServiceIntent, mServiceConnectionStepsCounter,
                    Context.BIND_AUTO_CREATE);

        } else if (mSensor != null && mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 计步算法 开启Service
            Intent mServiceIntent = new Intent(mContext,
                    StepAlgorithmService.class);
            mContext.startService(mServiceIntent);
            mContext.bindService(mServiceIntent, mServiceConnectionStepsAlgorithm,
                    Context.BIND_AUTO_CREATE);

        }

    }



    /**
     * Connection to the hardware step-counter service; on connect it installs the callback that
     * feeds every step figure on this screen.
     */
    private ServiceConnection mServiceConnectionStepsCounter = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRunBinderStepCounter = null;
        }

        @Override
        public void onServiceConnected(ComponentName mComponentName,
                                       IBinder mIBinder) {
            // The binder is kept so onDestroy knows whether to unbind.
            mRunBinderStepCounter = (StepCounterService.RunBinder) mIBinder;
            mRunBinderStepCounter
                    .setPedometerCallBack(new PedometerCallBack() {
                        @Override
                        public void updatePedometer(int step) {
                            // Local count updates only touch the step text; the dial and the rate
                            // wait for updatePedometerNet.
                            UpdateStep(step, 0);
                        }

                        @Override
                        public void updatePedometerNet(int todayStep,String Kilometres, String Kcal, String Money,
                                                       String Profit, String WeekStep, String WeekStepTarget,
                                                       String WeekStepLast, int WeekPercent, int Status, String messageText,List<PathMap> bottomList) {

                            // Network results end any pull-to-refresh started in onRefresh.
                            swipe_container.setRefreshing(false);
                            tv_run_data.setText(Kilometres + "公里|" + Kcal + "千卡");
                            // tv_run_fund shows Profit and tv_run_profit shows Money, and the
                            // share bundle in onClick reads those same views.
                            tv_run_fund.setText(Profit);
                            tv_run_profit.setText(Money);
                            // Rebuilds the carousel from the server list on each network update.
                            initializedAutoScrollData(bottomList);
                            Log.e("blist",bottomList.toString());
                            // The server's todayStep replaces the stored count, with temp reset to
                            // 0.
                            updateColorfulRingProgressView(todayStep,0,Money);
                            // Status 250 goes to the host activity as a message carrying the text,
                            // 251 opens the dialog, and any other non-200 status is shown as a
                            // short toast.
                            if (Status != 200) {
                                if (Status == 250) {
                                    Message message = new Message();
                                    message.what = 250;
                                    message.arg1 = 0;
                                    message.obj = messageText;
                                    handler.sendMessage(message);
                                } else if (Status == 251){
                                    initReceiveDialog(messageText);
                                } else {
                                    Toast.makeText(mContext,
                                    		messageText, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    });
        }
    };

    /**
     * Connection to the accelerometer-based service; its callback matches the step-counter one
     * except for status handling.
     */
    private ServiceConnection mServiceConnectionStepsAlgorithm = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRunBinderStepAlgorithm = null;
        }

        @Override
        public void onServiceConnected(ComponentName mComponentName,
                                       IBinder mIBinder) {
            mRunBinderStepAlgorithm = (StepAlgorithmService.RunBinder) mIBinder;
            mRunBinderStepAlgorithm
                    .setPedometerCallBack(new PedometerCallBack() {
                        @Override
                        public void updatePedometer(int step) {
                            UpdateStep(step, 0);
                        }

						@Override
						public void updatePedometerNet(int todayStep,String Kilometres, String Kcal, String Money,String Profit,
								String WeekStep, String WeekStepTarget,String WeekStepLast, int WeekPercent, int Status,String messageText, List<PathMap> bottomList) {
                            swipe_container.setRefreshing(false);
                            tv_run_data.setText(Kilometres + "公里|" + Kcal
                                    + "千卡");
                            tv_run_fund.setText(Profit);
                            tv_run_profit.setText(Money);
                            initializedAutoScrollData(bottomList);
                            updateColorfulRingProgressView(todayStep,0,Money);
                            // Only statuses 250 and 251 are acted on here; other non-200 statuses
                            // show no toast.
                            if (Status == 250) {
                                Message message = new Message();
                                message.what = 250;
                                message.arg1 = 0;
                                message.obj = messageText;
                                handler.sendMessage(message);
                            }else if (Status == 251){
                              initReceiveDialog(messageText);
                            }

                        }
                    });
        }
    };

    /**
     * Ends the analytics page view opened in onResume and closes the message dialog so it does not
     * stay up while the page is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SportsFragment");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * 网络--广播接收器
     * */
    public class NetReceiver extends BroadcastReceiver {

        /**
         * Mirrors the network state from the app's own broadcast: connected hides the banner and
         * restarts the step service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "Net" extra counts as connected.
            if (intent.getBooleanExtra("Net", true)) {
                relin_net.setVisibility(View.INVISIBLE);

                // 启动后台服务
                if (mSensor != null && mSensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                    // 硬件计步
                    Intent mServiceIntent = new Intent(mContext,
                            StepCounterService.class);
                    mContext.startService(mServiceIntent);
                    mContext.bindService(mServiceIntent,
                            mServiceConnectionStepsCounter,
                            Context.BIND_AUTO_CREATE);

                } else if (mSensor != null && mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // 计步算法 开启Service
                    Intent mServiceIntent = new Intent(mContext,
                            StepAlgorithmService.class);
                    mContext.startService(mServiceIntent);
                    mContext.bindService(mServiceIntent,
                            mServiceConnectionStepsAlgorithm,
                            Context.BIND_AUTO_CREATE);

                }
            } else {
                // Shows the offline banner; the service is left as it is.
                relin_net.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * 下拉刷新
     * */
    @Override
    public void onRefresh() {
        // 启动后台服务
        if (mSensor != null && mSensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // 硬件计步
            Intent mServiceIntent = new Intent(mContext, StepCounterService.class);
            // Pull-to-refresh restarts and binds the service matching mSensor; the spinner is
            // cleared only when a service calls updatePedometerNet.
            mContext.startService(mServiceIntent);
            mContext.bindService(mServiceIntent, mServiceConnectionStepsCounter,
                    Context.BIND_AUTO_CREATE);

        } else if (mSensor != null && mSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 计步算法 开启Service
            Intent mServiceIntent = new Intent(mContext,
                    StepAlgorithmService.class);
            mContext.startService(mServiceIntent);
            mContext.bindService(mServiceIntent, mServiceConnectionStepsAlgorithm,
                    Context.BIND_AUTO_CREATE);

        }
    }

}
