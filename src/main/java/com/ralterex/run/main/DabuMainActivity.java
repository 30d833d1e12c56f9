/*
 * Hosts the main screen: a three-page ViewPager of fragments with a tab bar, an AMap map view
 * whose location layer also drives a one-shot region lookup, and a set of popup dialogs. onCreate
 * sets up the map first, then findView creates the preferences handle, the Volley queue and the
 * image loader, builds the tabs and pager, and starts the server settings, advertisement and
 * version checks. Shared preferences are the common state: server values, gift data, the last
 * shown advertisement version and the last known province, city and district are stored there and
 * read back later. Other components reach back in through the public handler, the two update
 * callbacks and onActivityResult.
 */
package com.ralterex.run.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.community.CommunityAddActivity;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.login.NoticeListActivity;
import com.ralterex.run.main.fragment.HealthFragment;
import com.ralterex.run.main.fragment.MarketFragment;
import com.ralterex.run.main.fragment.RunFragment;
import com.ralterex.run.person.PersonCenterActivity;
import com.ralterex.run.person.PersonCustomizedActivity;
import com.ralterex.run.person.PersonProfitActivity;
import com.ralterex.run.product.RunProductDetailActivity;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.user.UserBidingActivity;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.user.UserLoginResultActivity;
import com.ralterex.run.user.UserPolicyActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.SelectableRoundedImageView;
import com.ralterex.run.util.SquareLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DabuMainActivity extends BaseFragmentActivity implements
		OnClickListener, LocationSource, AMapLocationListener {

	/**
	 * Installed from outside through setUpdateActivity; onActivityResult calls it for request 0
	 * with result codes 1 and 4, so it must be set before either result arrives.
	 */
	private UpdateActivity updateActivity;
	/**
	 * Installed through setUpdateHealthConsultion and called only for result code 1 of request 0,
	 * right after updateActivity.
	 */
	private UpdateHealthConsultion updateHealthConsultion;

	public void setUpdateHealthConsultion(
			UpdateHealthConsultion updateHealthConsultion) {
		this.updateHealthConsultion = updateHealthConsultion;
	}

	public void setUpdateActivity(UpdateActivity updateActivity) {
		this.updateActivity = updateActivity;
	}

	/**
	 * Latest version name from the update response; it is saved even when no update is offered,
	 * and it later forms the downloaded file name.
	 */
	private String lastest = "";
	/**
	 * Download address from the update response, set only when the server version is newer than
	 * the installed one, then passed to UpVersionService.
	 */
	private String url = "";
	/**
	 * Assigned at the start of findView; every dialog, request and location callback reads or
	 * writes it, so none of them may run before findView.
	 */
	private SharedPreferences preferences;
	private LinearLayout lin_main_health, lin_main_wealth, lin_main_happy;

	private ImageView img_main_title_health, img_main_title_wealth,
			img_main_title_happy;

	private TextView tv_main_title_health, tv_main_title_wealth,
			tv_main_title_happy;

	private ViewPager pager;

	private MyPagerAdapter adapter;

	private List<Fragment> fragmentList;

	private Fragment mHealthFragment, mSportsFragment, mGuaranteeFragment,
			mMarketFragment;
	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	/**
	 * Created in findView with room for one stream; playSounds loads the voice clip into it.
	 */
	private SoundPool soundPool;
	/**
	 * Built once by initCommunityDialog; each item listener dismisses it and opens a screen.
	 */
	private PopupWindow popupWindow_community;
	/**
	 * The map view needs each activity lifecycle call forwarded to it (create, resume, pause,
	 * destroy and save state), which the overrides below do.
	 */
	private MapView mapView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mapView = (MapView) findViewById(R.id.map);
		// The map view gets the saved state before init runs, because init asks it for the AMap
		// object; findView must come after, as it creates the preferences and the queue that every
		// later step uses.
		mapView.onCreate(savedInstanceState);
		init();
		findView();
	}

	/**
	 * Returns the Volley queue from VolleyOnly, taking the reference only once. Each call also
	 * starts the queue and enqueues a ClearCacheRequest on a DiskBasedCache over the "volley"
	 * folder in the cache directory, so the disk cache is cleared every time this runs; findView
	 * calls it once.
	 */
	@SuppressWarnings("deprecation")
	private RequestQueue getRequestQueue() {
		if (mQueue == null) {
			mQueue = VolleyOnly.getInstance(getApplicationContext())
					.getRequestQueue();
		}
		File cacheDir = new File(getCacheDir(), "volley");
		DiskBasedCache cache = new DiskBasedCache(cacheDir);
		mQueue.start();
		mQueue.add(new ClearCacheRequest(cache, null));
		return mQueue;
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the map resumes rendering along with the activity.
		mapView.onResume();
	}


	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check limits map setup to the first call. setUpMap registers this activity as
		// the location source, and once the location layer is enabled the map calls activate to
		// start locating.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Forwarded so the map view frees its resources along with the activity.
		mapView.onDestroy();
	}

	private void setUpMap() {
		// The accuracy circle is drawn with a black 1-pixel outline and a translucent blue fill
		// (alpha 100 of 255, blue 180), around the location_marker icon.
		MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
	}

	/**
	 * Shared image loader built in findView over the Volley queue and a BitmapCache; it is null
	 * until findView has run.
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Builds everything the screen uses, in an order the later steps depend on. Preferences, queue
	 * and image loader come first because the requests and dialogs read them, and the tab views
	 * must be found before btnTop(1) colours them.
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		// The flag is written as false just before the advertisement check reads it with a default
		// of true. That default only applies to a missing key, so getAdvertisement runs on every
		// pass through here.
		preferences.edit().putBoolean("_USER_FIRST_VERSION_35", false)
				.commit();
		mQueue = getRequestQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		initCommunityDialog();
		lin_main_health = (LinearLayout) findViewById(R.id.lin_main_health);
		img_main_title_health = (ImageView) findViewById(R.id.img_main_title_health);
		tv_main_title_health = (TextView) findViewById(R.id.tv_main_title_health);

		lin_main_wealth = (LinearLayout) findViewById(R.id.lin_main_wealth);
		img_main_title_wealth = (ImageView) findViewById(R.id.img_main_title_wealth);
		tv_main_title_wealth = (TextView) findViewById(R.id.tv_main_title_wealth);

		lin_main_happy = (LinearLayout) findViewById(R.id.lin_main_happy);
		img_main_title_happy = (ImageView) findViewById(R.id.img_main_title_happy);
		tv_main_title_happy = (TextView) findViewById(R.id.tv_main_title_happy);

		lin_main_health.setOnClickListener(this);
		lin_main_wealth.setOnClickListener(this);
		lin_main_happy.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 on either side of page 1 keeps all three fragments alive, so switching tabs
		// does not rebuild them, and the share button can read the run fragment's view from any
		// page.
		pager.setOffscreenPageLimit(2);

		// List order fixes the page indices: 0 is health, 1 is run and 2 is market, which matches
		// the positions used by btnTop and by the tab cases in onClick.
		fragmentList = new ArrayList<Fragment>();
		mHealthFragment = new HealthFragment();
		fragmentList.add(mHealthFragment);
		mSportsFragment = new RunFragment();
		fragmentList.add(mSportsFragment);
		mMarketFragment = new MarketFragment();
		fragmentList.add(mMarketFragment);

		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		// setCurrentItem(1) runs before the page listener is attached, so no callback fires for
		// the starting page and btnTop has to colour tab 1 directly.
		btnTop(1);
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab colours in step with the page however it was reached, whether by
				// swiping or by a tab click in onClick.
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
		// 到期时弹出购买提示
		if (getIntent().getExtras() != null
				&& "daoqi".equals(getIntent().getStringExtra("type"))) {
			// The buy dialog opens only when the launching intent carries extras and its type
			// extra equals "daoqi".
			initBuyDialog();
		}
		// 获取公共广告
		if (!preferences.getBoolean("_USER_FIRST_VERSION_35", true)) {
			// Because of the false value written above, this check passes every time.
			getAdvertisement();
		}

		// 有礼包时弹出
		if (preferences.getString("_GIFT_STATUS", "N").equals("Y")) {
			// Gift status defaults to N, so the dialog opens only when "Y" has been stored.
			// initGiftDialog then removes the gift keys, so each stored gift shows once.
			initGiftDialog();
		}
		// 更新
		UpVersion();
	}

	/**
	 * Loading is asynchronous, so playback is started from the load-complete listener and not
	 * right after load returns.
	 */
	private void playSounds() {
		@SuppressLint("UseSparseArrays")
		final HashMap<Integer, Integer> hmMap = new HashMap<Integer, Integer>();
		hmMap.put(1, soundPool.load(this, R.raw.voice, 1));
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Arguments: left and right volume 1, priority 0, loop 0 (play once), rate 1
				// (normal speed).
				soundPool.play(hmMap.get(sampleId), 1, 1, 0, 0, 1);
			}
		});
	}

	/**
	 * Plays the voice clip, then shows the gift dialog filled from the _GIFT_ preferences. The
	 * sound starts even while the activity is finishing, since only the dialog is guarded by
	 * isFinishing.
	 */
	private void initGiftDialog() {
		/*
		 * 这里播放语音
		 */
		playSounds();
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			// The dialog is shown before its window is changed; the custom content view and layout
			// are applied to the window of the shown dialog.
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_gift);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_gift_top = (TextView) window
					.findViewById(R.id.tv_gift_top);
			tv_gift_top.setText("大步向钱　走路越多收益越多");
			TextView tv_gift_price = (TextView) window
					.findViewById(R.id.tv_gift_price);
			// The amount comes from _GIFT_MONEY with a currency suffix; a missing key leaves only
			// the suffix.
			tv_gift_price.setText(preferences.getString("_GIFT_MONEY", "")
					+ "元");
			TextView tv_gift_detail = (TextView) window
					.findViewById(R.id.tv_gift_detail);
			tv_gift_detail.setText(preferences.getString("_GIFT_SHOW_TEXT", ""));
			Button btn_gift_ok = (Button) window
					.findViewById(R.id.btn_gift_ok);
			btn_gift_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Removing all five gift keys after display makes _GIFT_STATUS fall back to N, so the
			// dialog stays hidden until new gift data is stored.
			preferences.edit().remove("_GIFT_STATUS").commit();
			preferences.edit().remove("_GIFT_MONEY").commit();
			preferences.edit().remove("_GIFT_END_TIME").commit();
			preferences.edit().remove("_GIFT_DAYS_NUM").commit();
			preferences.edit().remove("_GIFT_SHOW_TEXT").commit();
		}
	}

	/*
	 * 获取广告弹出框
	 */
	private void getAdvertisement() {
		// GETs the server settings. On status 200 with show_data it stores the max step, message
		// key, refresh time and refresh count, then may open the advertisement dialog.
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://api.stepapp.example/system/index.php/Client/MyCenterManage/getSetData/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						// If the status is not 200 or show_data is missing, nothing is stored and
						// the earlier preference values stay in place.
						if (result.getInt("status") == 200
								&& result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							preferences.edit()
									.putInt("_MAX_STEP",
											show_data.getInt("maxnum"))
									.commit();
							preferences
									.edit()
									.putString("_MESSAGE_KEY",
											show_data.getString("pwd_key"))
									.commit();
							preferences
									.edit()
									.putInt("_REFRESH_TIME",
											show_data.getInt("refresh_time"))
									.commit();
							preferences
									.edit()
									.putInt("_REFRESH_NUM",
											show_data.getInt("refresh_num"))
									.commit();
							if (show_data.get("activity") != null) {
								final PathMap activity = show_data
										.getPathMap("activity");
								if (activity.getString("is_open").equals("Y")) {
									// 广告版本与已弹出的版本不同时才弹出
									if (preferences.getInt(
											"_ADVERTISEMENT_VERSION", 0) != activity
											.getInt("versions")) {
										// The stored version defaults to 0. On a first run with
										// versions 3 the values differ and the dialog opens;
										// initAdvertisementDialog then stores 3, so the same
										// advertisement does not open again until the server sends
										// another version.
										initAdvertisementDialog(activity);
									}
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only this request tells the user about a network failure; the version
						// and location requests handle errors without a message.
						Toast.makeText(DabuMainActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT)
								.show();
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * 版本更新检测
	 */
	private void UpVersion() {
		// POSTs type=android, then compares the server's integer version with the installed
		// versionCode. Only a strictly larger server value, for example 36 against 35, saves the
		// update url and opens the version dialog; equal or lower values do nothing.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.stepapp.example/system/index.php/System/AppUp/getAppUpinfoNew/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200
								&& result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							lastest = show_data.getString("lastest");
							int version_inter = show_data.getInt("version");
							int version_locat = getVersionCode(getApplicationContext());
							if (version_locat < version_inter) {
								url = show_data.getString("updateurl");
								initVersionDialog(show_data.getString("lastest"), show_data.getString("desc"));
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", "android");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Shows the update prompt with the version name and description. Accepting starts
	 * UpVersionService with a target file path and the url field, both of which the update
	 * response sets before it opens this dialog; cancelling only dismisses it.
	 */
	private void initVersionDialog(String versionName, String versionContent) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_version);
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		TextView tv_version_name = (TextView) window
				.findViewById(R.id.tv_version_name);
		tv_version_name.setText("最新版本:" + versionName);
		TextView tv_version_content = (TextView) window
				.findViewById(R.id.tv_version_content);
		tv_version_content.setText(versionContent);
		Button btn_version_ok = (Button) window
				.findViewById(R.id.btn_version_ok);
		btn_version_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Bundle bundle_version = new Bundle();
				// The file goes in the external storage root and is named from lastest; with
				// lastest "3.6" the path ends in run[3.6].apk.
				bundle_version.putString(
						"appname",
						new File(Environment.getExternalStorageDirectory(),
								"run[" + lastest + "].apk").getAbsolutePath());
				bundle_version.putString("url", url);
				startService(new Intent(getApplicationContext(),
						UpVersionService.class).putExtras(bundle_version));
			}
		});
		Button btn_version_cancel = (Button) window
				.findViewById(R.id.btn_version_cancel);
		btn_version_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * 获取版本名称
	 * 
	 * @return 当前应用的版本名称
	 */
	@SuppressWarnings("unused")
	private String getVersionName(Context context) {
		// Any exception, or a null versionName, gives "0.0".
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			String version = info.versionName;
			return version == null ? "0.0" : version;
		} catch (Exception e) {
		}
		return "0.0";
	}

	/**
	 * 获取版本号(内部识别号)
	 */
	private int getVersionCode(Context context) {
		// Returns 0 when the package lookup fails, so any positive server version then counts as
		// newer in UpVersion.
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		int versioncode = 0;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	/**
	 * Records the advertisement version before showing the dialog, so the version counts as shown
	 * even if the user closes the dialog without opening the link.
	 */
	private void initAdvertisementDialog(final PathMap adMap) {
		if (!isFinishing()) {

			preferences
					.edit()
					.putInt("_ADVERTISEMENT_VERSION",
							adMap.getInt("versions")).commit();

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_advertisement);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			SelectableRoundedImageView img_advertisement = (SelectableRoundedImageView) window
					.findViewById(R.id.img_advertisement);
			TextView tv_advertisement_title = (TextView) window
					.findViewById(R.id.tv_advertisement_title);
			TextView tv_advertisement_content = (TextView) window
					.findViewById(R.id.tv_advertisement_content);
			TextView tv_advertisement_bottom = (TextView) window
					.findViewById(R.id.tv_advertisement_bottom);
			tv_advertisement_title.setText(adMap.getString("title"));
			tv_advertisement_content.setText(adMap.getString("content"));
			tv_advertisement_bottom.setText(adMap.getString("open_title"));
			// The bottom text opens CommonWebActivity with the advertisement's title and open_url.
			tv_advertisement_bottom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("title", adMap.getString("title"));
					bundle.putString("url", adMap.getString("open_url"));
					startActivity(new Intent(getApplicationContext(),
							CommonWebActivity.class).putExtras(bundle));
				}
			});
			// The image loads through the shared imageLoader from the imagemin address, so
			// findView must have created the loader first.
			img_advertisement.setImageUrl(adMap.getString("imagemin"),
					imageLoader);
			ImageView img_close = (ImageView) window.findViewById(R.id.img_close);
			img_close.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Builds the community popup once from findView without showing it. The add item opens
	 * CommunityAddActivity for request 0; the other three open web pages in CommonWebActivity with
	 * the stored user token appended, which is empty when no token is stored.
	 */
	private void initCommunityDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_community_main, null);
		SquareLinearLayout slin_community_add = (SquareLinearLayout) view
				.findViewById(R.id.slin_community_add);
		SquareLinearLayout slin_community_message = (SquareLinearLayout) view
				.findViewById(R.id.slin_community_message);
		SquareLinearLayout slin_community_my = (SquareLinearLayout) view
				.findViewById(R.id.slin_community_my);
		SquareLinearLayout slin_community_comment = (SquareLinearLayout) view
				.findViewById(R.id.slin_community_comment);
		popupWindow_community = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A background drawable lets touches outside the popup dismiss it, together with the
		// outside-touchable setting.
		popupWindow_community.setBackgroundDrawable(new BitmapDrawable());
		// 设置弹出窗体外部可点击
		popupWindow_community.setOutsideTouchable(true);
		popupWindow_community.setAnimationStyle(android.R.style.Animation_Dialog);
		// 刷新状态
		popupWindow_community.update();
		popupWindow_community.setTouchable(true);
		popupWindow_community.setFocusable(true);

		slin_community_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_community.dismiss();
				startActivityForResult(new Intent(getApplicationContext(),
						CommunityAddActivity.class), 0);
			}
		});

		// 信息
		slin_community_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				popupWindow_community.dismiss();
				startActivity(new Intent(getApplicationContext(),
						CommonWebActivity.class).putExtra("url",
						"https://api.stepapp.example/web/community/user-msg.html?token="
								+ preferences.getString("_USER_TOKEN", "")));
			}
		});

		// 我的
		slin_community_my.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						CommonWebActivity.class).putExtra("url",
						"https://api.stepapp.example/web/community/user-post.html?token="
								+ preferences.getString("_USER_TOKEN", "")));
				popupWindow_community.dismiss();
			}
		});

		// 点评-评论
		slin_community_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						CommonWebActivity.class).putExtra("url",
						"https://api.stepapp.example/web/community/user-comment.html?token="
								+ preferences.getString("_USER_TOKEN", "")));
				popupWindow_community.dismiss();
			}
		});
	}

	/**
	 * Offers two choices. The first opens product details for request 0, so its result passes
	 * through onActivityResult; the second opens the invitation page.
	 */
	private void initBuyDialog() {
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_buy);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView btn_buy_1 = (TextView) window.findViewById(R.id.btn_buy_1);
			btn_buy_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startActivityForResult(new Intent(getApplicationContext(),
							RunProductDetailActivity.class), 0);
				}
			});
			TextView btn_buy_2 = (TextView) window.findViewById(R.id.btn_buy_2);
			btn_buy_2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startActivity(new Intent(getApplicationContext(),InvitationWebActivity.class));
				}
			});
		}
	}

	/**
	 * Routes clicks from the views registered with this listener. The three tab layouts move the
	 * pager to pages 0, 1 and 2, and the page listener then recolours the tabs. For the person id,
	 * an _ACTIVATE_STATUS of Y opens the member centre and any other value opens the binding
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_person:
			if (preferences.getString("_ACTIVATE_STATUS", "").equals("Y")) {
				MobclickAgent.onEvent(this, "ClickSportMemberCenter");
				startActivityForResult(new Intent(getApplicationContext(),
						PersonCenterActivity.class), 0);
			} else {
				startActivityForResult(new Intent(getApplicationContext(),
						UserBidingActivity.class), 0);
			}
			break;
		case R.id.relin_information:
			MobclickAgent.onEvent(this, "Page_SportNotification");
			startActivityForResult(new Intent(getApplicationContext(),
					NoticeListActivity.class), 0);
			break;
		case R.id.img_share:
			MobclickAgent.onEvent(this, "Page_SportShare");
			// Share copies the step, money, rate, distance and heat texts from the run fragment's
			// view, so that fragment must already have built its view.
			TextView Today_Step = (TextView) mSportsFragment.getView()
					.findViewById(R.id.tv_main_step);
			TextView User_Money = (TextView) mSportsFragment.getView()
					.findViewById(R.id.tv_main_money);
			TextView Today_Rate = (TextView) mSportsFragment.getView()
					.findViewById(R.id.tv_main_rate);
			TextView User_Distance = (TextView) mSportsFragment.getView()
					.findViewById(R.id.tv_main_distance);
			TextView User_Heat = (TextView) mSportsFragment.getView()
					.findViewById(R.id.tv_main_heat);
			Bundle bundle = new Bundle();
			bundle.putString("Today_Step", Today_Step.getText().toString());
			bundle.putString("User_Money", User_Money.getText().toString());
			bundle.putString("Today_Rate", Today_Rate.getText().toString());
			bundle.putString("User_Distance",
					User_Distance.getText().toString());
			bundle.putString("User_Heat", User_Heat.getText().toString());
			startActivity(new Intent(getApplicationContext(),
					ShareActivity.class).putExtras(bundle));
			break;

		case R.id.img_add:
			startActivityForResult(new Intent(getApplicationContext(),
					PersonCustomizedActivity.class), 0);
			break;
		case R.id.lin_main_health:
			pager.setCurrentItem(0);
			break;
		case R.id.lin_main_wealth:
			pager.setCurrentItem(1);
			break;
		case R.id.lin_main_happy:
			pager.setCurrentItem(2);
			break;

		default:
			break;
		}

	}

	/**
	 * Resets all three tabs to grey unchecked icons, then highlights the chosen one in orange and
	 * logs a ClickToolbar event of type health, sport or safeguard. A position outside 0 to 2
	 * leaves every tab unchecked and logs nothing.
	 */
	private void btnTop(int position) {
		tv_main_title_health.setTextColor(Color.parseColor("#898E91"));
		tv_main_title_wealth.setTextColor(Color.parseColor("#898E91"));
		tv_main_title_happy.setTextColor(Color.parseColor("#898E91"));
		img_main_title_health
				.setImageResource(R.drawable.icon_tab_1_unchecked);
		img_main_title_wealth
				.setImageResource(R.drawable.icon_tab_2_unchecked);
		img_main_title_happy.setImageResource(R.drawable.icon_tab_3_unchecked);
		HashMap<String, String> map = new HashMap<String, String>();
		switch (position) {
		case 0:
			tv_main_title_health.setTextColor(Color.parseColor("#FF6533"));
			img_main_title_health.setImageResource(R.drawable.icon_tab_1_checked);
			map.put("type", "health");
			MobclickAgent.onEvent(DabuMainActivity.this,
					"ClickToolbar", map);
			break;
		case 1:
			tv_main_title_wealth.setTextColor(Color.parseColor("#FF6533"));
			img_main_title_wealth
					.setImageResource(R.drawable.icon_tab_2_checked);
			map.put("type", "sport");
			MobclickAgent.onEvent(DabuMainActivity.this,
					"ClickToolbar", map);
			break;
		case 2:
			tv_main_title_happy.setTextColor(Color.parseColor("#FF6533"));
			img_main_title_happy
					.setImageResource(R.drawable.icon_tab_3_checked);
			map.put("type", "safeguard");
			MobclickAgent.onEvent(DabuMainActivity.this,
					"ClickToolbar", map);
			break;
		default:
			break;
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Serves pages straight from fragmentList, so page count and order follow that list.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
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

	/**
	 * True for two seconds after a first back press; a second press within that window exits.
	 */
	private boolean mFinishCount;
	/**
	 * Created on the main thread, so finish runs there even though the exit message is sent from a
	 * worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MobclickAgent.onKillProcess(DabuMainActivity.this);
			finish();
		}
	};

	/**
	 * Consumes every back key event (down, up or repeat), so back never reaches the default
	 * handling; only a first non-repeated down press counts. Example: a press at 0 s shows the
	 * toast, a press at 1.5 s exits, and a press at 2.5 s instead shows the toast again.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if (mFinishCount) {
					new Thread() {
						@Override
						public void run() {
							Message msg = finishHandler.obtainMessage();
							finishHandler.sendMessage(msg);
						}
					}.start();
				} else {
					mFinishCount = true;
					Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT)
							.show();
					// This Handler is also created on the main thread, so the flag resets there
					// after 2000 ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mFinishCount = false;
						}
					}, 2000);
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Public entry point for other components to request UI actions by message code. Code 250
	 * shows the login dialog with msg.obj as its text, so obj must be non-null. Codes 101 and 102
	 * check _ACTIVATE_STATUS: Y opens the member centre or the profit screen, and any other value
	 * opens the binding screen.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 250:// 弹出登录框
					initLoginDialog(msg.obj.toString());
					break;
				case 101: // 加入会员界面
					if (preferences.getString("_ACTIVATE_STATUS", "").equals(
							"Y")) {
						MobclickAgent.onEvent(getApplicationContext(),
								"ClickSportMemberCenter");
						startActivityForResult(
								new Intent(getApplicationContext(),
										PersonCenterActivity.class), 0);
					} else {
						startActivityForResult(
								new Intent(getApplicationContext(),
										UserBidingActivity.class), 0);
					}
					break;
				case 102:
					if (preferences.getString("_ACTIVATE_STATUS", "").equals("Y")) {
						startActivity(new Intent(
								getApplicationContext(),
								PersonProfitActivity.class));
					} else {
						startActivityForResult(
								new Intent(getApplicationContext(),
										UserBidingActivity.class), 0);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Created on the first login prompt and reused after that; onPause dismisses it.
	 */
	private AlertDialog dialog_login;

	/**
	 * Always clears the stored token first. The first call builds the dialog with the given text;
	 * later calls only show the existing dialog again, so its text stays as set by the first call.
	 */
	private void initLoginDialog(String login) {
		preferences.edit().remove("_USER_TOKEN").commit();
		if (!isFinishing() && dialog_login == null) {
			dialog_login = new AlertDialog.Builder(this).create();
			dialog_login.setCanceledOnTouchOutside(true);
			if (!dialog_login.isShowing()) {
				dialog_login.show();
				Window window = dialog_login.getWindow();
				window.setBackgroundDrawableResource(android.R.color.transparent);
				window.setContentView(R.layout.dialog_login);
				window.setGravity(Gravity.CENTER);
				window.setLayout(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				// The soft keyboard stays hidden here, unlike the other dialogs, which ask for it
				// to be visible.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				TextView tv_login_toast = (TextView) window
						.findViewById(R.id.tv_login_toast);
				tv_login_toast.setText(login);
				TextView tv_login_cancel = (TextView) window
						.findViewById(R.id.tv_login_cancel);
				tv_login_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_login.dismiss();
					}
				});
				TextView tv_login_ok = (TextView) window
						.findViewById(R.id.tv_login_ok);
				tv_login_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_login.dismiss();
						startActivityForResult(new Intent(
								getApplicationContext(),
								UserLoginActivity.class), 0);
					}
				});
			}
		} else {
			// Reached when the activity is finishing or the dialog already exists. isFinishing is
			// checked first, so a null dialog is never touched while finishing.
			if (!isFinishing() && !dialog_login.isShowing()) {
				dialog_login.show();
			}
		}
	}

	/**
	 * Request 0 covers the child screens started here for a result. Result 1 refreshes both
	 * callbacks, 2 finishes this screen and opens the login-result screen, 3 opens the policy
	 * screen, and 4 refreshes only updateActivity. Request 101 with RESULT_OK moves to page 0 and
	 * sends a local broadcast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			switch (resultCode) {
			case 1:// 设置体重更新界面
				// Both callbacks must have been installed through their setters before this result
				// arrives.
				updateActivity.updateView(2);
				updateHealthConsultion.updateView();
				break;
			case 2:
				finish();
				startActivity(new Intent(getApplicationContext(),
						UserLoginResultActivity.class));
				break;
			case 3:
				startActivityForResult(new Intent(getApplicationContext(),
						UserPolicyActivity.class), 0);
				break;
			case 4:
				updateActivity.updateView(2);
				break;
			default:
				break;
			}
		}
		if (requestCode == 101) {
			switch (resultCode) {
			case RESULT_OK:// 加入会员后
				pager.setCurrentItem(0);
				Intent intent = new Intent("android.intent.action.SET_CURRENTITEM_2");
				// Only receivers registered with LocalBroadcastManager in this process get this
				// action.
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			default:
				break;
			}
		} 
	}

	/**
	 * Dismisses the login dialog so it does not stay open over a hidden screen, pauses the map,
	 * and stops locating through deactivate; the next activate from the map then builds a new
	 * client.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (dialog_login != null && dialog_login.isShowing()) {
			dialog_login.dismiss();
		}
		mapView.onPause();
		this.deactivate();
	}

	/**
	 * Installed through setUpdateActivity; the calls in this class always pass 2.
	 */
	public interface UpdateActivity {
		void updateView(int i);
	}

	/**
	 * Installed through setUpdateHealthConsultion and called only for result code 1.
	 */
	public interface UpdateHealthConsultion {
		void updateView();
	}

	public interface UpdateWelfare {
		void updateView(int i);
	}

	/**
	 * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private AMap aMap;
	/**
	 * Set when any stored region field differs from a new fix; when true, a successful fix reports
	 * the region to the server.
	 */
	private boolean isNeedUpdate;

	/**
	 * 定位结果回调，地区变化时上报
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Passes a successful fix to the map listener to draw the marker, then compares province,
		// city and district with the stored loc_ values; each one that is empty or different is
		// stored and sets isNeedUpdate. Example: a stored city of A and a new city of B stores B
		// and sends all three current values to the server.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				String province = amapLocation.getProvince();
				String city = amapLocation.getCity();
				String district = amapLocation.getDistrict();

				String locProvince = preferences.getString("loc_province", "");
				String locCity = preferences.getString("loc_city", "");
				String locDistrict = preferences.getString("loc_district", "");

				if (locProvince == null || locProvince.isEmpty()
						|| !locProvince.equals(province)) {
					preferences.edit().putString("loc_province", province).commit();
					isNeedUpdate = true;
				}
				if (locCity == null || locCity.isEmpty() || !locCity.equals(city)) {
					preferences.edit().putString("loc_city", city).commit();
					isNeedUpdate = true;
				}
				if (locDistrict == null || locDistrict.isEmpty()
						|| !locDistrict.equals(district)) {
					preferences.edit().putString("loc_district", district)
							.commit();
					isNeedUpdate = true;
				}
				Log.i("loc", preferences.getString("loc_province", ""));
				Log.i("loc", preferences.getString("loc_city", ""));
				Log.i("loc", preferences.getString("loc_district", ""));
				if (isNeedUpdate) {
					sendLocNetWork();
				}
			} else {
				// A failed fix is only logged with its error code and text; the stored region
				// stays unchanged.
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}

	private void sendLocNetWork() {
		// The loading indicator stays up until the request ends either way, since both listeners
		// call stopLoadAndHide.
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.stepapp.example/system/index.php/System/SetArea/setAddArea/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Values are read from preferences when the request is sent, so they include the
				// region just committed in onLocationChanged.
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("province", preferences.getString("loc_province", ""));
				map.put("city", preferences.getString("loc_city", ""));
				map.put("area", preferences.getString("loc_district", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// A client is built only when none exists, so repeated activate calls only swap the
		// listener. With once-location set, the client delivers a single high-accuracy fix; a
		// fresh fix needs deactivate, which onPause calls, followed by a new activate.
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 单次定位
			mLocationOption.setOnceLocation(true);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// The listener is cleared first so late fixes are ignored; the client is then stopped and
		// destroyed, and nulling it lets the next activate create a new one.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}
}
