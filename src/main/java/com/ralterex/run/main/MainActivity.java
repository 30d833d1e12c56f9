/*
 * Runs the app's home screen: a swipeable pager with a steps page and an earnings page, a
 * three-tab header, and the network calls that fill them. onCreate binds the header views and
 * preferences, builds the pager pages, then fires three independent requests: income and step
 * counts, step-counting rules cached in SharedPreferences, and the latest app version. Each
 * displayed step count is the server's count plus the local uncommitted count in step, which the
 * two broadcast receivers keep current. Pressing refresh posts that local count and resets it.
 * Back must be pressed twice within two seconds to kill the process.
 */
package com.ralterex.run.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.login.LoginActivity;
import com.ralterex.run.login.PersonActivity;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.product.RunProductDetailActivity;
import com.ralterex.run.service.RunUpService;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.ImageUtil;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.UtilWebActivity;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;// 标题栏

	private ImageView img_share;// 分享

	private TextView tv_main_title_health;// 健康（健步任务）

	private View view_main_health;

	private TextView tv_main_title_wealth;// 财富（步进收益)

	private View view_main_wealth;

	private TextView tv_main_title_happy;// 欢乐（运动商城）

	private View view_main_happy;

	private ViewPager viewPager;

	private LinearLayout lin_main_health;

	private LinearLayout lin_main_wealth;

	private LinearLayout lin_main_happy;

	private SharedPreferences preferences;

	/**
	 * Pager pages in display order: index 0 is the steps page and index 1 the earnings page.
	 */
	private List<View> lists = new ArrayList<View>();

	private MainViewPager mainViewPager;

	private View view_tab_1;

	private View view_tab_2;

	private View view_tab_3;

	private ImageView img_main_head;// 头像

	private TextView tv_main_username;

	private ImageView img_main_question;// 问号

	private TextView tv_main_rate;// 步进率

	private TextView tv_main_today_steps;// 今日步数

	private TextView tv_main_total_steps;// 累计步数

	private ImageView img_main_refresh;// 刷新

	private TextView tv_main_reward;// 今日红包

	private TextView tv_main_reward_virtual;// 今日虚拟红包

	private ImageView img_main_calculator;// 计算器

	private TextView tv_main_price_total;// 总价值

	private TextView tv_main_total_virtual;// 累计虚拟红包

	private ImageView img_main_list;// 红包列表

	private TextView tv_main_buy;

	private TextView tv_main_withdrawals;

	/**
	 * Income and step requests (getDetail and clearStep) share this instance; rules and version
	 * each use their own instance below.
	 */
	private HttpKit httpKit = HttpKit.create();

	private HttpKit httpKit_Rule = HttpKit.create();

	/**
	 * Always two decimal places and at least one integer digit, e.g. 3.14159 formats as "3.14" and
	 * 5 as "5.00".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");

	private Animation animation;

	/**
	 * True for two seconds after a first back press; a second press inside that window kills the
	 * process.
	 */
	private boolean mFinishCount;

	/**
	 * Actions of the broadcasts handled by RunTodayReceiver and RunUpReceiver, which findView
	 * registers.
	 */
	public static final String RUNTODAY_ACTION = "org.corn.run.action.RUNTODAY_ACTION";

	public static final String RUNUP_ACTION = "org.corn.run.action.RUNUP_ACTION";

	public static final String RUNSTOP_ACTION = "org.corn.run.action.RUNSTOP_ACTION";

	/**
	 * Today's count as last reported by the server or by a RUNTODAY broadcast; displayed plus
	 * step.
	 */
	private int step_today = 0;

	/**
	 * Cumulative count from the same sources as step_today, also displayed plus step.
	 */
	private int step_total = 0;

	/**
	 * Steps counted locally since the last commit; it is added to both counts for display and is
	 * reset to 0 once clearStep's post succeeds.
	 */
	private int step = 0;

	/**
	 * Registered in findView and unregistered in onDestroy; the two calls must stay paired.
	 */
	private RunUpReceiver runUpReceiver;

	private RunTodayReceiver runTodayReceiver;

	private HttpKit httpKit_version = HttpKit.create();

	private TextView tv_main_version;

	private String lastest = "";// latest version number from the server

	/**
	 * Filled only when the server reports a newer version; otherwise it stays empty.
	 */
	private String url = "";// version download address

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run first: it loads preferences and the header views that initViewPager, through
		// initPerson, and btnTop read.
		findView();
		initViewPager();
		// Needs the page views bound by initViewPager, since its callbacks write into them.
		getDetail();
		getRateRule();
		getVersion();
	}

	private void getVersion() {
		PathMap map = new PathMap();
		map.put("type", "android");
		httpKit_version.get("/System/AppUp/getAppUpinfo/alt/json", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// A response without show_data leaves the banner's visibility as the
						// layout set it.
						if (result.get("show_data") != null) {
							PathMap show_data = result
									.getPathMap("show_data");
							lastest = show_data.getString("lastest");
							String[] version_internet = lastest.split("\\.");
							String[] version_location = getVersionName(getApplicationContext())
									.split("\\.");
							// Only the first two dot-separated parts are compared, the major one
							// weighted by 10: "1.2" becomes 12 and "2.0" becomes 20, so 12 < 20
							// shows the update banner and keeps updateurl for the click handler.
							int version_inter = Integer
									.parseInt(version_internet[0]) * 10
									+ Integer.parseInt(version_internet[1]);
							int version_locat = Integer
									.parseInt(version_location[0]) * 10
									+ Integer.parseInt(version_location[1]);
							if (version_locat < version_inter) {
								// There are updates
								url = show_data.getString("updateurl");
								tv_main_version.setVisibility(View.VISIBLE);
							} else {
								// There is no renewal
								tv_main_version.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void fail(HttpError result) {
					}
				});
	}

	/**
	 * Caches the step-counting rules under the _STEP_* keys; a success only caches them, and the
	 * counting service is started from getDetail instead.
	 */
	private void getRateRule() {
		httpKit_Rule.get("/System/SetNum/getSetNum/alt/json", null,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						if (result.get("show_data") != null) {
							PathMap map = result.getPathMap("show_data");
							// The whole rule map is stored as JSON beside the single fields below;
							// each commit writes synchronously.
							preferences.edit()
									.putString("_STEP_RULE", map.json())
									.commit();
							preferences.edit()
									.putInt("_STEP_UPPER", map.getInt("sudu"))
									.commit();
							preferences
									.edit()
									.putInt("_STEP_LOWER",
											map.getInt("xsudu")).commit();
							preferences
									.edit()
									.putInt("_STEP_LOCATION",
											map.getInt("dingwei")).commit();
							preferences
									.edit()
									.putInt("_STEP_COMMIT",
											map.getInt("tongbu")).commit();
							// The stride arrives as a string and is parsed here; a non-numeric
							// value throws NumberFormatException inside the callback.
							preferences
									.edit()
									.putFloat(
											"_STEP_STRIDE",
											Float.parseFloat(map
													.getString("meibu")))
									.commit();
						}
					}

					@Override
					public void fail(HttpError result) {
						// Falls back on rules cached by an earlier success: if upper, location,
						// commit or stride is still 0, the error is shown; otherwise RunUpService
						// starts with the cached values. _STEP_LOWER is not checked.
						if (preferences.getInt("_STEP_UPPER", 0) == 0
								|| preferences.getInt("_STEP_LOCATION", 0) == 0
								|| preferences.getInt("_STEP_COMMIT", 0) == 0
								|| preferences
										.getFloat("_STEP_STRIDE", (float) 0.0) == 0) {
							Toast.makeText(MainActivity.this,
									result.getMessage(), Toast.LENGTH_SHORT)
									.show();
						} else {
							startService(new Intent(MainActivity.this,
									RunUpService.class));
						}
					}
				});
	}

	/**
	 * Spins the refresh icon while fetching income and counts for the stored token, then fills
	 * both pages and starts RunUpService.
	 */
	private void getDetail() {
		if (animation != null)
			img_main_refresh.startAnimation(animation);
		PathMap map = new PathMap();
		// An empty token is sent when none is stored.
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit.get("/Client/GetIncome/getIncome/alt/json", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						img_main_refresh.clearAnimation();
						if (result.get("show_data") != null) {
							PathMap map = result.getPathMap("show_data");

							// The rate string is parsed and reformatted, e.g. "12.5" shows as
							// "12.50%".
							tv_main_rate.setText(df.format(Double
									.parseDouble(map.getString("rate")))
									+ "%");
							step_today = map.getInt("num");
							step_total = map.getInt("allnum");
							// Adding step keeps steps counted since the last commit visible, e.g.
							// server 3000 plus local 250 shows 3250.
							tv_main_today_steps.setText((step_today + step)
									+ "");
							tv_main_total_steps.setText((step_total + step)
									+ "");
							// The server counts are cached, not the displayed sums.
							preferences.edit()
									.putInt("_STEP_TOTAL",
											map.getInt("allnum")).commit();
							preferences.edit()
									.putInt("_STEP_TODAY", map.getInt("num"))
									.commit();

							tv_main_reward.setText(df.format(Double
									.parseDouble(map.getString("today_money"))));
							tv_main_price_total.setText(map
									.getString("account_value"));
							// INVISIBLE rather than GONE, so the hidden virtual labels keep their
							// space in the layout.
							if (map.getString("is_pay").equals("Y")) {
								tv_main_reward_virtual.setVisibility(View.INVISIBLE);
								tv_main_total_virtual.setVisibility(View.INVISIBLE);
							} else {
								tv_main_reward_virtual.setVisibility(View.VISIBLE);
								tv_main_total_virtual.setVisibility(View.VISIBLE);
							}

							// The service is started only after a successful income load.
							new Thread(new Runnable() {

								@Override
								public void run() {
									startService(new Intent(MainActivity.this,
											RunUpService.class));
								}
							}).start();
						}
					}

					@Override
					public void fail(HttpError result) {
						img_main_refresh.clearAnimation();
						Toast.makeText(MainActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Posts the local count to the same endpoint getDetail reads; on success the reply holds
	 * counts that already include those steps.
	 */
	private void clearStep() {
		if (animation != null)
			img_main_refresh.startAnimation(animation);
		PathMap map = new PathMap();
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		map.put("num", step);
		httpKit.post("/Client/GetIncome/getIncome/alt/json", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						img_main_refresh.clearAnimation();
						if (result.get("show_data") != null) {
							PathMap map = result.getPathMap("show_data");

							tv_main_rate.setText(df.format(Double
									.parseDouble(map.getString("rate")))
									+ "%");
							// Reset before the counts are shown, since the server counts now
							// contain the posted steps; keeping step would add them twice.
							step = 0;
							step_today = map.getInt("num");
							step_total = map.getInt("allnum");
							tv_main_today_steps.setText((step_today + step)
									+ "");
							tv_main_total_steps.setText((step_total + step)
									+ "");

							// Clear step number
							Intent intent_clear = new Intent(
									"org.corn.run.action.RUNCLEAR_ACTION");
							Bundle bundle_clear = new Bundle();
							bundle_clear.putInt("step_today", step_today);
							bundle_clear.putInt("step_total", step_total);
							sendBroadcast(intent_clear.putExtras(bundle_clear));

							preferences.edit()
									.putInt("_STEP_TOTAL",
											map.getInt("allnum")).commit();
							preferences.edit()
									.putInt("_STEP_TODAY", map.getInt("num"))
									.commit();

							tv_main_reward.setText(df.format(Double
									.parseDouble(map.getString("today_money"))));
							tv_main_price_total.setText(map
									.getString("account_value"));
							if (map.getString("is_pay").equals("Y")) {
								tv_main_reward_virtual.setVisibility(View.INVISIBLE);
								tv_main_total_virtual.setVisibility(View.INVISIBLE);
							} else {
								tv_main_reward_virtual.setVisibility(View.VISIBLE);
								tv_main_total_virtual.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void fail(HttpError result) {
						// On failure step is left unchanged.
						img_main_refresh.clearAnimation();
						Toast.makeText(MainActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Inflates the page layouts, binds their views and listeners and attaches the pager; must run
	 * before getDetail or clearStep touch these views.
	 */
	private void initViewPager() {
		view_tab_1 = getLayoutInflater().inflate(R.layout.activity_main_tab_1,
				null);

		tv_main_version = ((TextView) view_tab_1
				.findViewById(R.id.tv_main_version));
		tv_main_version.setOnClickListener(this);
		img_main_head = ((ImageView) view_tab_1
				.findViewById(R.id.img_main_head));
		img_main_head.setOnClickListener(this);
		tv_main_username = ((TextView) view_tab_1
				.findViewById(R.id.tv_main_username));
		img_main_question = ((ImageView) view_tab_1
				.findViewById(R.id.img_main_question));
		img_main_question.setOnClickListener(this);

		// Needs tv_main_username and img_main_head bound just above and preferences from findView.
		initPerson();

		tv_main_rate = ((TextView) view_tab_1.findViewById(R.id.tv_main_rate));
		tv_main_today_steps = ((TextView) view_tab_1
				.findViewById(R.id.tv_main_today_steps));
		tv_main_total_steps = ((TextView) view_tab_1
				.findViewById(R.id.tv_main_total_steps));
		img_main_refresh = ((ImageView) view_tab_1
				.findViewById(R.id.img_main_refresh));
		img_main_refresh.setOnClickListener(this);
		// The linear interpolator gives a constant spin speed; animation stays null until here,
		// which getDetail and clearStep check.
		animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);

		view_tab_2 = getLayoutInflater().inflate(R.layout.activity_main_tab_2,
				null);
		tv_main_reward = ((TextView) view_tab_2
				.findViewById(R.id.tv_main_reward));
		tv_main_reward_virtual = ((TextView) view_tab_2
				.findViewById(R.id.tv_main_reward_virtual));
		img_main_calculator = ((ImageView) view_tab_2
				.findViewById(R.id.img_main_calculator));
		img_main_calculator.setOnClickListener(this);
		tv_main_price_total = ((TextView) view_tab_2
				.findViewById(R.id.tv_main_price_total));
		tv_main_total_virtual = ((TextView) view_tab_2
				.findViewById(R.id.tv_main_total_virtual));
		img_main_list = ((ImageView) view_tab_2
				.findViewById(R.id.img_main_list));
		img_main_list.setOnClickListener(this);
		tv_main_buy = ((TextView) view_tab_2.findViewById(R.id.tv_main_buy));
		tv_main_buy.setOnClickListener(this);
		tv_main_withdrawals = ((TextView) view_tab_2
				.findViewById(R.id.tv_main_withdrawals));
		tv_main_withdrawals.setOnClickListener(this);
		view_tab_3 = getLayoutInflater().inflate(R.layout.activity_main_tab_3,
				null);

		// The pager holds these two pages.
		lists.add(view_tab_1);
		lists.add(view_tab_2);
		mainViewPager = new MainViewPager(lists);
		viewPager = ((ViewPager) findViewById(R.id.viewPager));
		viewPager.setAdapter(mainViewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Pager positions start at 0 while btnTop expects 1 to 3.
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

	/**
	 * Loads preferences, binds the title bar and the three header tabs, shows the one-time gift
	 * dialog and registers both receivers.
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.relin_main_top).setVisibility(View.VISIBLE);
		tv_title.setText("大步向钱");

		img_share = (ImageView) findViewById(R.id.img_share);
		img_share.setVisibility(View.VISIBLE);
		img_share.setOnClickListener(this);

		lin_main_health = (LinearLayout) findViewById(R.id.lin_main_health);
		tv_main_title_health = (TextView) findViewById(R.id.tv_main_title_health);
		view_main_health = findViewById(R.id.view_main_health);

		lin_main_wealth = (LinearLayout) findViewById(R.id.lin_main_wealth);
		tv_main_title_wealth = (TextView) findViewById(R.id.tv_main_title_wealth);
		view_main_wealth = findViewById(R.id.view_main_wealth);

		lin_main_happy = (LinearLayout) findViewById(R.id.lin_main_happy);
		tv_main_title_happy = (TextView) findViewById(R.id.tv_main_title_happy);
		view_main_happy = findViewById(R.id.view_main_happy);

		lin_main_health.setOnClickListener(this);
		lin_main_wealth.setOnClickListener(this);
		lin_main_happy.setOnClickListener(this);

		// The dialog appears only when _GIFT_STATUS is "Y"; initGiftDialog removes that key, so
		// with the default "N" it is not shown again.
		if (preferences.getString("_GIFT_STATUS", "N").equals("Y"))
			initGiftDialog();

		// Highlights the first tab to match the pager's starting page 0.
		btnTop(1);

		// Motion receiver
		runUpReceiver = new RunUpReceiver();
		IntentFilter intentFilter1 = new IntentFilter(RUNUP_ACTION);
		registerReceiver(runUpReceiver, intentFilter1);

		// Steps Recipients
		runTodayReceiver = new RunTodayReceiver();
		IntentFilter intentFilter2 = new IntentFilter(RUNTODAY_ACTION);
		registerReceiver(runTodayReceiver, intentFilter2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sends the text currently shown, so the step count includes local uncommitted steps.
		case R.id.img_share:
			// 分享
			Bundle bundle = new Bundle();
			bundle.putString("Today_Rate", tv_main_rate.getText().toString());
			bundle.putString("Today_Step", tv_main_today_steps.getText().toString());
			bundle.putString("User_Money", tv_main_reward.getText().toString());
			startActivity(new Intent(this, ShareActivity.class)
					.putExtras(bundle));
			break;
		case R.id.lin_main_health:
			btnTop(1);
			viewPager.setCurrentItem(0);
			break;
		case R.id.lin_main_wealth:
			btnTop(2);
			viewPager.setCurrentItem(1);
			break;
		case R.id.lin_main_happy:
			btnTop(3);
			viewPager.setCurrentItem(2);
			break;
		case R.id.img_main_head:
			// Every activity started for a result uses request code 0, which onActivityResult
			// handles.
			startActivityForResult(new Intent(this, PersonActivity.class), 0);
			break;
		case R.id.tv_main_version:
			Bundle bundle_version = new Bundle();
			// The file goes in the root of external storage, e.g. lastest "1.3" gives
			// run[1.3].apk.
			File file_version = new File(
					Environment.getExternalStorageDirectory(),
					"run[" + lastest + "].apk");// Storage path
			bundle_version.putString("appname",
					file_version.getAbsolutePath());
			bundle_version.putString("url", url);// Loading url
			startService(new Intent(getApplicationContext(),
					UpVersionService.class).putExtras(bundle_version));
			break;
		case R.id.img_main_question:
			startActivityForResult(
					new Intent(this, UtilWebActivity.class).putExtra(
							"identity", 6), 0);
			break;
		case R.id.img_main_refresh:
			// Refresh commits the local steps instead of only re-reading the server.
			clearStep();
			break;
		case R.id.img_main_calculator:
			startActivity(new Intent(this, CalculatorActivity.class));
			break;
		case R.id.img_main_list:
			startActivity(new Intent(this, WealthDetailListActivity.class));
			break;
		case R.id.tv_main_buy:
			startActivityForResult(
					new Intent(this, RunProductDetailActivity.class), 0);
			break;
		case R.id.tv_main_withdrawals:
			startActivityForResult(new Intent(this,
					RunWithdrawalsMainActivity.class), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Greys all three tabs and hides their underlines, then highlights only position 1, 2 or 3;
	 * any other value leaves all three grey.
	 */
	private void btnTop(int position) {
		tv_main_title_health.setTextColor(Color.parseColor("#898E91"));
		tv_main_title_wealth.setTextColor(Color.parseColor("#898E91"));
		tv_main_title_happy.setTextColor(Color.parseColor("#898E91"));
		view_main_health.setVisibility(View.INVISIBLE);
		view_main_wealth.setVisibility(View.INVISIBLE);
		view_main_happy.setVisibility(View.INVISIBLE);

		switch (position) {
		case 1:
			tv_main_title_health.setTextColor(Color.parseColor("#59D2E4"));
			view_main_health.setVisibility(View.VISIBLE);
			break;
		case 2:
			tv_main_title_wealth.setTextColor(Color.parseColor("#59D2E4"));
			view_main_wealth.setVisibility(View.VISIBLE);
			break;
		case 3:
			tv_main_title_happy.setTextColor(Color.parseColor("#59D2E4"));
			view_main_happy.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the stored name; a non-empty avatar URL is kept as the view's tag and loaded through
	 * the round icon cache, otherwise the default head image is used.
	 */
	private void initPerson() {
		tv_main_username.setText(preferences.getString("_FULL_NAME", ""));
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_main_head.setTag(preferences.getString("_USER_HEAD", ""));
			ImageUtil.ICON_CACHE_ROUND.get(img_main_head.getTag().toString(),
					img_main_head);
		} else
			img_main_head.setImageResource(R.drawable.icon_head_default);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 1 reloads name and avatar, 2 closes this screen and opens LoginActivity, 3
		// reloads income and opens withdrawals.
		if (requestCode == 0) {
			switch (resultCode) {
			case 1:
				initPerson();
				break;
			case 2:
				finish();
				startActivity(new Intent(this, LoginActivity.class));
				break;
			case 3:
				// getDetail is asynchronous, so the withdrawals screen opens without waiting for
				// it.
				getDetail();
				// Cash
				startActivityForResult(new Intent(this,
						RunWithdrawalsMainActivity.class), 0);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The back key is consumed on both down and up and never reaches super; only its first down
	 * (repeat count 0) counts as a press, and all other keys pass through.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)   
    {  
        boolean ret = true;  
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)  
        {   
        	if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) 
        	{
                if(mFinishCount)
                {  
                	// Only the message is sent from this worker thread; the kill runs in
                	// finishHandler.
                	new Thread(){
        				public void run(){
        					Message msg = finishHandler.obtainMessage();
        					finishHandler.sendMessage(msg);
        				};
        			}.start();
                }
                else
                {  
                    mFinishCount = true;  
                    Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show(); 
                    // Created on the main thread; after 2000 ms it clears the flag, so a later
                    // press starts over.
                    new Handler().postDelayed(new Runnable() 
                    {  
    		            public void run()  
    		            {  
                                    mFinishCount = false;  
                        }  
                    }, 2000);   
                }  
        	}  
        }  
        else  
        {  
            ret = super.dispatchKeyEvent(event);  
        }  
        return ret;  
    } 
	
	/**
	 * Built without a looper argument, so it uses the looper of the thread constructing the
	 * activity; it notifies the analytics SDK before killing this app's own process.
	 */
	private Handler finishHandler = new Handler(){
		public void handleMessage(Message msg) {
			MobclickAgent.onKillProcess(MainActivity.this);
			int pid = android.os.Process.myPid();  
		    android.os.Process.killProcess(pid);
		};
	};

	/**
	 * The step extra replaces step rather than being added to it; broadcasts are ignored while the
	 * today-steps text is still empty.
	 */
	public class RunUpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (!tv_main_today_steps.getText().toString().equals("")) {
				step = intent.getIntExtra("step", 0);

				tv_main_today_steps.setText((step_today + step) + "");
				tv_main_total_steps.setText((step_total + step) + "");
			}

		}
	}

	/**
	 * Replaces all three counters but leaves the views alone; they show the new values on the next
	 * RUNUP broadcast or server reply.
	 */
	public class RunTodayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			step_today = intent.getIntExtra("step_today", 0);
			step_total = intent.getIntExtra("step_total", 0);
			step = intent.getIntExtra("step", 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister receiving
		unregisterReceiver(runUpReceiver);
		unregisterReceiver(runTodayReceiver);
	}

	// get version of current application
	private String getVersionName(Context context) {
		// Falls back to "0.0" when the name is null or the lookup throws, so getVersion's split
		// still yields two parts.
		String versionName = "0.0";
		try {
			PackageManager packagemanager = context.getPackageManager();
			PackageInfo packageInfo = packagemanager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			if (null == versionName) {
				versionName = "0.0";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	private void initGiftDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		// The dialog is shown before its window content is set; clearing the two flags below makes
		// the window focusable so the soft keyboard can appear.
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);// Set the transparent window
		window.setContentView(R.layout.dialog_gift);
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		TextView tv_gift_top = (TextView) window
				.findViewById(R.id.tv_gift_top);
		tv_gift_top.setText("大步向钱　走路越多收益越多");

		TextView tv_gift_price = (TextView) window
				.findViewById(R.id.tv_gift_price);
		// The amount comes from preferences with "元" appended; a missing amount shows the suffix
		// alone.
		tv_gift_price.setText(preferences.getString("_GIFT_MONEY", "") + "元");

		TextView tv_gift_detail = (TextView) window
				.findViewById(R.id.tv_gift_detail);
		tv_gift_detail.setText(preferences.getString("_GIFT_DETAIL", ""));

		Button btn_gift_ok = (Button) window.findViewById(R.id.btn_gift_ok);
		btn_gift_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Removing the flag after the dialog is built keeps it from reappearing when the screen is
		// created again.
		preferences.edit().remove("_GIFT_STATUS").commit();
	}
}
