/*
 * Records a GPS run on a map and uploads it. A location client feeds fixes to onLocationChanged,
 * which shows signal strength and moves the camera; while a run is active it keeps points that
 * moved past a small threshold, adds up distance, saves each point to the local database and
 * redraws the track. Start, pause, resume and end arrive as broadcasts in the receiver built in
 * onCreate, which drives the timer, sound cues, track sections and dotted gap lines. A bound step
 * service adds steps through a callback while the run is not paused. Ending asks for confirmation,
 * fills a summary panel and posts the run through the Handler; a leftover database from an earlier
 * unfinished run can be posted the same way.
 */
package com.ralterex.run;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.callback.PedometerCallBack;
import com.ralterex.run.service.StepAlgorithmService;
import com.ralterex.run.service.StepCounterService;
import com.ralterex.run.util.CheckNetWorkUtil;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CountTimer;
import com.ralterex.run.util.DBManager;
import com.ralterex.run.util.GPSCheckUtil;
import com.ralterex.run.util.Lbs;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.widget.GpsEndDialog;
import com.ralterex.run.widget.MisportButton;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the map's location source and as its touch, click, screenshot and load listener, and
 * also handles the buttons' clicks, so map, location and button events all reach this one
 * instance.
 */
public class GoSportActivity extends BaseActivity implements AMap.OnMapTouchListener,
		LocationSource, AMapLocationListener, View.OnClickListener,
		AMap.OnMapClickListener, AMap.OnMapScreenShotListener, AMap.OnMapLoadedListener {
	private ImageView iv_bacl;
	private TextView iv_history;
	private TextView tv_gps;
	private ImageView iv_sign0;
	private ImageView iv_sign1;
	private ImageView iv_sign2;
	private ImageView iv_sign3;
	private ImageView iv_sign4;
	/**
	 * The five signal bars; onLocationChanged lights bars 0 through gpsSignIndex and dims the
	 * rest.
	 */
	private List<ImageView> signViews;
	private ImageView iv_back_to_loc;
	private ImageView iv_broadcast_on_off;
	private SharedPreferences preferences;
	private MapView mapView;
	private RelativeLayout rl;
	private MisportButton miBtn;
	private RelativeLayout top_group_ll;
	private LinearLayout btn_group_ll;
	private AMap amap;
	private AMapLocationClient mLocationClient;
	/**
	 * The map's listener, handed over in activate; deactivate sets it to null, after which
	 * onLocationChanged ignores incoming fixes.
	 */
	private LocationSource.OnLocationChangedListener listener;
	private AMapLocationClientOption mLocationOption;
	/**
	 * Last good fix, read by the start and end markers, the pause and resume points and the
	 * back-to-location button.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Kept points of the current section; pause copies them into sportList and clears the list, so
	 * each section starts empty.
	 */
	private List<LatLng> pointers;
	private Marker marker;
	private MarkerOptions markerOption;
	/**
	 * Section number written with every saved row; it starts at 1 and grows by one on each pause,
	 * and the cached upload reads sections 1 up to the highest one stored.
	 */
	private int locus_section = 1;
	private DBManager db;
	private double current_longitude;
	private double current_latitude;
	private float locSpeed;
	private float avgSpeed = 0.0f;
	private float totalAvgSpeed = 0.0f;
	/**
	 * Speeds of every fix taken while recording in the current section; created on start and
	 * cleared on pause.
	 */
	private List<Float> speeds;
	private TextView tvDistance;
	private TextView tvTimer;
	private Calendar c;
	/**
	 * Calories, computed from step only when the finish is confirmed.
	 */
	private float cal = 0f;
	/**
	 * Steps taken during this run; reset to 0 on start and raised by the step service callbacks.
	 */
	private int step = 0;
	private IntentFilter intentFilter;
	private BroadcastReceiver myReceiver;
	private String current_date;
	/**
	 * Row type saved with each point: START_SPORT after start, START_PAUSE after pause or resume,
	 * and 3 once the end step has run, which startAlertDialog tests.
	 */
	private int current_type;
	/**
	 * Elapsed milliseconds handed to the timer's onCancel; the end step compares it with 35000.
	 */
	private long checkMill;
	/**
	 * Finished sections of the run; Gson turns it into the route field of the upload.
	 */
	private List<List<LatLng>> sportList;
	private int locationIndex = 0;
	private Animation translateUp;
	private Animation translateDown;
	private View child;
	/**
	 * Height of the bottom panel after its first layout; the slide animations move the panels by
	 * this many pixels.
	 */
	private int rl_height;
	/**
	 * True while the panels are slid off screen; onMapClick reads it to choose the slide
	 * direction.
	 */
	private boolean rlIsHide;
	/**
	 * True from start until the finish is confirmed; while it holds, back opens the confirm dialog
	 * rather than closing the screen.
	 */
	private boolean isNotComplete;
	private String sportEndDate;
	private String sportStartDate;
	/**
	 * Text of the timer label, such as 00:12:30, copied when points are kept and when the finish
	 * is confirmed.
	 */
	private String useTimeMill;
	private float totalDistance;
	/**
	 * Set once the map is touched; from then the camera stops following fixes until the
	 * back-to-location button clears it.
	 */
	private boolean isTouch;
	private boolean isUp;
	private CountTimer timer;
	/**
	 * True while paused or ended; the step callbacks add nothing while it holds.
	 */
	private boolean nowIsPause;
	private boolean isSoundOff;
	private SoundPool soundPool;
	/**
	 * Maps each cue constant below to the sample id SoundPool returned on load.
	 */
	private HashMap<Integer, Integer> soundMap;
	/**
	 * Keys into soundMap; START_SPORT and START_PAUSE are also values of current_type.
	 */
	private static final int START_SPORT = 1;
	private static final int START_PAUSE = 2;
	private static final int START_CONTINUE = 3;
	private static final int GPS_REAGIN = 4;
	private static final int FINISH = 5;
	private SimpleDateFormat sdf;
	private String useTime;
	private DecimalFormat df;
	/**
	 * Choose the icon in addPointerMark.
	 */
	private static final int START_FLAG = 101;
	private static final int END_FLAG = 102;
	/**
	 * Message codes for the Handler below.
	 */
	private static final int CLICK_JOIN_BTN = 0xa7;
	/**
	 * Screenshot path relative to external storage, passed to the join screen.
	 */
	private String shootFileName;
	/**
	 * Value from the show_data part of a successful upload response, passed to the join screen.
	 */
	private String identity;
	private static final int START_JOIN_ACTIVITY = 0xa8;
	private LinearLayout gps_sign_ll;
	private RelativeLayout join_activity_rl;
	private ImageView iv_join_to;
	/**
	 * Whether the GPS signal tip appears on open; stored as false by the tip's second button.
	 */
	private boolean isSignAlert;
	/**
	 * Sections rebuilt from the leftover database for the cached upload.
	 */
	private List<List<LatLng>> sportCacheList;
	private static final int DISSMISS_GPS_ALERT = 220;
	private static final int SEND_CACHE_GPS_DATA = 219;
	private RequestQueue mQueue;
	private static final int SEND_GPS_DATA = 2005;
	// Day count the step service reported last, -1 before its first callback.
	private int current_step = -1;
	// The step service's callback before this screen took the slot; given back in onDestroy.
	// A repeated connect must not save this screen's own callback instead.
	private PedometerCallBack previousCallBack;
	/**
	 * Shared by both service connections, so only the first connection of either kind stores
	 * previousCallBack.
	 */
	private boolean callBackTaken;
	/**
	 * Summary panel that replaces the running panel once the finish is confirmed.
	 */
	private View completeChild;
	/**
	 * Holds the pause point and then the resume point; drawPauseLine joins them with a dotted red
	 * line and empties it.
	 */
	private List<LatLng> templocs;
	/**
	 * Signal level 1 to 4 set from the satellite count.
	 */
	private int gpsSignIndex;
	/**
	 * True only between start or resume and the next pause or end; it gates speed sampling, point
	 * keeping and line drawing.
	 */
	private boolean isCanDrawLine;
	private boolean isGPSAlert;
	/**
	 * The step sensor found by CheckSensor, or null if the device has neither kind; onResume uses
	 * it to pick a service.
	 */
	private SensorManager mSensorManager;
	private Sensor mSensor;

	/**
	 * Sets up sound, dialogs, the network queue, map and views, then registers the receiver that
	 * drives the run's start, pause, resume and end.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_sport);
		sportList = new ArrayList<List<LatLng>>();
		sportCacheList = new ArrayList<List<LatLng>>();
		// From Lollipop on, SoundPool is built with one stream on the system stream type; older
		// devices use the constructor with the same stream count and type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(1);
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
			builder.setAudioAttributes(attrBuilder.build());
			soundPool = builder.build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		}
		// load returns a sample id at once while decoding goes on, so the ids can be stored right
		// away and played later by key.
		soundMap = new HashMap<Integer, Integer>();
		soundMap.put(START_SPORT, soundPool.load(this,
				R.raw.girl_walk_start, 1));
		soundMap.put(START_PAUSE, soundPool.load(this, R.raw.sport_pause, 1));
		soundMap.put(START_CONTINUE,
				soundPool.load(this, R.raw.sport_continue, 1));
		soundMap.put(GPS_REAGIN, soundPool.load(this, R.raw.gpsregain, 1));
		soundMap.put(FINISH, soundPool.load(this, R.raw.finish, 1));
		templocs = new ArrayList<LatLng>();
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Must run before onResume, which binds a step service only when CheckSensor found a
		// sensor.
		CheckSensor();
		if (!GPSCheckUtil.checkGPS(this)) {
			gpsAlertDialog();
		}
		preferences = Common.getSharedPreferences(this);
		// The tip defaults to shown until the user picks its second button.
		isSignAlert = preferences.getBoolean("isSignAlert", true);
		if (isSignAlert) {
			gpsSignAlertDialog();
		}
		templocs = new ArrayList<LatLng>();
		df = new DecimalFormat("######0.00");
		mQueue = Volley.newRequestQueue(this);
		// initMap creates pointers and the map; setUpView then finds the panel rl, which
		// setAnimation reads, so this order is needed.
		initMap(savedInstanceState);
		setUpView();
		setAnimation();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralterex.run.action.starttime");
		intentFilter.addAction("com.ralterex.run.action.pausetime");
		intentFilter.addAction("com.ralterex.run.action.goontime");
		intentFilter.addAction("com.ralterex.run.action.endtime");
		myReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Start: resets steps, plays the cue unless muted, starts the timer, creates the
				// database table, stamps the start time and turns recording on.
				if (intent.getAction().equals("com.ralterex.run.action.starttime")) {
					step = 0;
					if (!isSoundOff) {
						soundPool.play(soundMap.get(START_SPORT), 1, 1, 0, 0,
								1.0f);
					}
					current_type = START_SPORT;
					nowIsPause = false;
					timer.start();
					create();
					// The start and end times share this pattern, and the database rows written
					// later use it too.
					sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
					speeds = new ArrayList<Float>();
					Date date = new Date();
					sportStartDate = sdf.format(date);
					current_date = sportStartDate;
					// Removed again after a cached upload succeeds.
					preferences.edit().putString("start_time", sportStartDate)
							.commit();
					top_group_ll.setVisibility(View.GONE);
					// Placed at the last fix held in latitude and longitude, not at a fresh one.
					addPointerMark(START_FLAG, new LatLng(latitude, longitude));
					isCanDrawLine = true;
					isNotComplete = true;
				} else if (intent.getAction().equals(
						"com.ralterex.run.action.pausetime")) {
					if (!isSoundOff) {
						soundPool.play(soundMap.get(START_PAUSE), 1, 1, 0, 0,
								1.0f);
					}
					current_type = START_PAUSE;
					templocs.add(new LatLng(latitude, longitude));
					nowIsPause = true;
					timer.pause();
					locus_section++;
					// Copied because pointers is cleared two lines later; a shared reference would
					// leave an empty section in sportList.
					List<LatLng> lats = new ArrayList<LatLng>();
					for (int i = 0; i < pointers.size(); i++) {
						lats.add(pointers.get(i));
					}
					sportList.add(lats);
					pointers.clear();
					// The section's average joins the running total before that section's speed
					// samples are discarded.
					totalAvgSpeed += avgSpeed;
					speeds.clear();
					isCanDrawLine = false;
				} else if (intent.getAction().equals(
						"com.ralterex.run.action.goontime")) {
					if (!isSoundOff) {
						soundPool.play(soundMap.get(START_CONTINUE), 1, 1, 0,
								0, 1.0f);
					}
					current_type = START_PAUSE;
					templocs.add(new LatLng(latitude, longitude));
					drawPauseLine(templocs);
					nowIsPause = false;
					timer.resume();
					mLocationClient.startLocation();
					isCanDrawLine = true;
				} else if (intent.getAction().equals(
						"com.ralterex.run.action.endtime")) {
					current_type = 3;
					nowIsPause = true;
					timer.cancel();
					if (checkMill >= 35000 || totalDistance > 50) {
						if (!isSoundOff) {
							soundPool.play(soundMap.get(FINISH), 1, 1, 0, 0,
									1.0f);
						}
						List<LatLng> lats = new ArrayList<LatLng>();
						for (int i = 0; i < pointers.size(); i++) {
							lats.add(pointers.get(i));
						}
						// The average comes from the database rows, not from the speeds list.
						avgSpeed = getAvgSpeed();
						// A run ended right after a pause has an empty current section, which is
						// left out of the route.
						if (!lats.isEmpty()) {
							sportList.add(lats);
						}
						addPointerMark(END_FLAG, new LatLng(latitude, longitude));
						Date date = new Date();
						// sdf still has the start's pattern, so start and end times match in
						// format.
						sportEndDate = sdf.format(date);
						resetZoom();
						mLocationClient.stopLocation();
						isCanDrawLine = false;
						// A network type of 0 means no connection, so the user is sent to settings
						// rather than to the finish dialog that leads to the upload.
						if (CheckNetWorkUtil.getNetWorkType(GoSportActivity.this) == 0) {
							startNoNetWorkDialog();
						} else {
							startAlertDialog();
						}
					} else {
						// A run below the minimum is thrown away along with its rows, and recreate
						// rebuilds the screen from scratch.
						drop();
						Toast.makeText(GoSportActivity.this, "运动未到达最低标准，无法保存",
								Toast.LENGTH_SHORT).show();
						recreate();
					}

				}

			}
		};
		// Paired with the unregister in onDestroy.
		registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * Prefers the hardware step counter and falls back to the accelerometer; with neither, mSensor
	 * stays null.
	 */
	private void CheckSensor() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager
				.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
			mSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

		} else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			mSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	/**
	 * Posts the finished run's summary and sections. On status 200 it drops the local table, keeps
	 * the returned value for the join screen and shows the join button; on error it only hides the
	 * loading view, so the rows stay for initDB's check on a later open.
	 */
	protected void sendGPSDate() {
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.runtrail.example/system/index.php/Client/GpsTrail/setTrail/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						if (result.getString("status").equals("200")) {
							drop();
							identity = result.getPathMap("show_data")
									.getString("subscriber_identity");
							iv_join_to.setVisibility(View.VISIBLE);
							Toast.makeText(GoSportActivity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("start_time", sportStartDate);
				map.put("end_time", sportEndDate);
				map.put("utime", useTimeMill);
				// Two decimals, e.g. 7.456 becomes 7.46.
				map.put("speed", df.format(avgSpeed) + "");
				map.put("cal", cal + "");
				map.put("distance", totalDistance + "");
				map.put("steps", step + "");
				Gson gson = new Gson();
				// One inner JSON array per section, in the order sections were closed.
				String pointersJson = gson.toJson(sportList);
				Log.i("sportList", pointersJson);
				map.put("router", pointersJson);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * The database works out the average over its stored rows.
	 */
	private float getAvgSpeed() {
		return db.queryAvgSpeed();
	}

	/**
	 * Posts a leftover run with values read from its last saved row. On success it drops the table
	 * and removes the stored start_time, end_time and current_step preferences so the next open
	 * does not offer it again.
	 */
	protected void sendCacheGPSDate(final List<List<LatLng>> sportCacheList,
			final String start_time, final String current_end_time,
			final String cal, final String totalDistance, final String speed, final String utime,final String step) {
		startLoading();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.runtrail.example/system/index.php/Client/GpsTrail/setTrail/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						if (result.getString("status").equals("200")) {
							drop();
							SharedPreferences.Editor editor = preferences.edit();
							editor.remove("start_time");
							editor.remove("end_time");
							editor.remove("current_step");
							editor.commit();
							Toast.makeText(GoSportActivity.this, "上传成功,可在历史记录中查看",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("start_time", start_time);
				map.put("end_time", current_end_time);
				map.put("utime", utime);
				map.put("speed", speed);
				map.put("cal", cal);
				map.put("distance", totalDistance);
				map.put("steps", step);
				Gson gson = new Gson();
				String pointersJson = gson.toJson(sportCacheList);
				map.put("router", pointersJson);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Builds the finish dialog: the positive button either ends the run first or shows the summary
	 * and uploads it; the negative button drops the rows and closes the screen.
	 */
	private void startAlertDialog() {
		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(this);
		builder.setMessage("您确定要完成本次运动吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("完成运动",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Asked by back during the run, before its end step: the run is first ended the
						// way "暂停" and a long press on "结束" end it; its end step then asks again.
						if (current_type != 3) {
							child.findViewById(R.id.tv_misport_main).performClick();
							child.findViewById(R.id.tv_misport_finish).performLongClick();
							return;
						}
						isNotComplete = false;
						// Read before rl.removeAllViews below takes the timer label off the
						// screen.
						useTimeMill = tvTimer.getText().toString();
						// 92 steps a minute taken as the pace: 1840 steps is 20 minutes, one third
						// of an hour, times 87 is 29, doubled to 58.
						cal = (float) ((step / 92d / 60) * 87 * 2);
						top_group_ll.setVisibility(View.VISIBLE);
						iv_history.setVisibility(View.GONE);
						// The running panel is swapped for the summary panel inflated below.
						rl.removeAllViews();
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						completeChild = View
								.inflate(GoSportActivity.this,
										R.layout.sport_complete_footer_child,
										null);
						initCompleteChild();
						completeChild.setLayoutParams(params);
						rl.addView(completeChild);
						// The upload goes through the Handler, so sendGPSDate runs after this
						// click handler has returned.
						handler.sendEmptyMessage(SEND_GPS_DATA);
					}
				});

		builder.setNegativeButton("放弃运动",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						drop();
						finish();
					}
				});

		builder.create().show();

	}

	/**
	 * Offers to open the system location settings when GPS is off at start.
	 */
	private void gpsAlertDialog() {
		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(this);
		builder.setMessage("GPS已关闭，打开GPS以获取定位");
		builder.setTitle("提示");
		builder.setPositiveButton("打开GPS",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GPSCheckUtil.openSystemSetting(GoSportActivity.this);
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Asks to turn on the network. Above Gingerbread MR1 it opens the wireless settings action; on
	 * older systems it names the settings component directly.
	 */
	private void startNoNetWorkDialog() {
		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(this);
		builder.setMessage("没有网络，请打开网络连接");
		builder.setTitle("网络异常");
		builder.setPositiveButton("打开网络",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent;
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction("android.intent.action.VIEW");
						}
						startActivity(intent);
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Warns about weak GPS; the second button stores isSignAlert as false so onCreate skips this
	 * next time.
	 */
	private void gpsSignAlertDialog() {
		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(this);
		builder.setMessage("GPS信号弱时可能导致定位不准或记录丢失，请确保网络已打开并在室外及开阔地使用");
		builder.setTitle("GPS信号");
		builder.setPositiveButton("知道了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setNegativeButton("不再提醒",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						preferences.edit().putBoolean("isSignAlert", false)
								.commit();
					}
				});

		builder.create().show();
	}

	/**
	 * Fills the summary panel from the run's fields; distance shows in kilometres, so 2500 m reads
	 * 2.50.
	 */
	protected void initCompleteChild() {
		TextView tv_start_time = (TextView) completeChild
				.findViewById(R.id.tv_start_time);
		tv_start_time.setText(sportStartDate);
		TextView user_time_target = (TextView) completeChild
				.findViewById(R.id.use_time_hour);
		user_time_target.setText(useTimeMill);
		TextView distance = (TextView) completeChild
				.findViewById(R.id.distance);
		distance.setText(df.format(totalDistance / 1000) + "");
		TextView use_step = (TextView) completeChild.findViewById(R.id.use_step);
		use_step.setText(step + "");
		TextView speed = (TextView) completeChild.findViewById(R.id.speed);
		speed.setText(df.format(avgSpeed) + "");
		TextView calorie = (TextView) completeChild.findViewById(R.id.calorie);
		calorie.setText(df.format(cal) + "");
	}

	/**
	 * Asks the map for a screenshot; the result arrives in onMapScreenShot, which ends the loading
	 * view that starts here.
	 */
	protected void screenShoot() {
		if (null != amap) {
			startLoading();
			amap.getMapScreenShot(this);
			amap.invalidate();
		}
	}

	@Override
	public void onBackPressed() {
		if (isNotComplete) {
			startAlertDialog();
		} else {
			finish();
		}
	}

	/**
	 * Zooms out to 16, wider than the 18 used for following, to show the ending point.
	 */
	protected void resetZoom() {
		LatLng latLng = new LatLng(latitude, longitude);
		amap.animateCamera(getCameraUpdate(latLng, 16.0f), 1000, null);
	}

	/**
	 * Builds slide animations that move the bottom panel by its layout height; the listeners set
	 * rlIsHide when the down slide ends and when the up slide starts.
	 */
	private void setAnimation() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int y = size.y;
		RelativeLayout.LayoutParams rlparam = (RelativeLayout.LayoutParams) rl
				.getLayoutParams();
		translateDown = new TranslateAnimation(0, 0, 0, rlparam.height);
		translateDown.setDuration(500);
		translateDown.setFillAfter(true);
		translateDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlIsHide = true;
			}
		});
		translateUp = new TranslateAnimation(0, 0, rlparam.height, 0);
		translateUp.setDuration(500);
		translateUp.setFillAfter(true);
		translateUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rlIsHide = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
	}

	/**
	 * Makes the view visible as the fade starts and, 5000 ms after the fade ends, posts
	 * DISSMISS_GPS_ALERT to the Handler.
	 */
	private void gpsSignTVshow(final View view) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.1f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.sendEmptyMessageDelayed(DISSMISS_GPS_ALERT, 5000);
			}
		});
		view.startAnimation(alphaAnimation);
	}

	/**
	 * GONE is set only when the fade ends, so the fade stays visible for its full 500 ms.
	 */
	private void gpsSignTVclose(final View view) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(alphaAnimation);
	}

	/**
	 * Slides the view down by rl_height through translationY; with rl_height 240 it moves from 0
	 * to 240 px in 500 ms. rlIsHide is set before the slide, so a second tap right away slides the
	 * view back.
	 */
	private void verticalDownRun(final View view) {
		rlIsHide = true;
		ValueAnimator animator = ValueAnimator.ofFloat(0, rl_height);
		animator.setTarget(view);
		animator.setDuration(500).start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Mirror of verticalDownRun, moving from rl_height back to 0.
	 */
	private void verticalUpRun(final View view) {
		rlIsHide = false;
		ValueAnimator animator = ValueAnimator.ofFloat(rl_height, 0);
		animator.setTarget(view);
		animator.setDuration(500).start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Finds the views and wires their listeners. The running panel is inflated into rl before
	 * initDistance and initTimer, which look up their labels inside it.
	 */
	private void setUpView() {
		// Runs first because it may open the dialog offering to upload a leftover run.
		initDB();
		c = Calendar.getInstance();
		iv_join_to = (ImageView) findViewById(R.id.iv_join_to);
		iv_join_to.setOnClickListener(this);
		join_activity_rl = (RelativeLayout) findViewById(R.id.join_activity_rl);
		gps_sign_ll = (LinearLayout) findViewById(R.id.gps_sign_ll);
		top_group_ll = (RelativeLayout) findViewById(R.id.top_group_ll);
		top_group_ll.setVisibility(View.VISIBLE);
		iv_bacl = (ImageView) findViewById(R.id.iv_bacl);
		iv_bacl.setOnClickListener(this);
		iv_history = (TextView) findViewById(R.id.iv_history);
		iv_history.setOnClickListener(this);
		tv_gps = (TextView) findViewById(R.id.tv_gps);
		iv_sign0 = (ImageView) findViewById(R.id.iv_sign0);
		iv_sign1 = (ImageView) findViewById(R.id.iv_sign1);
		iv_sign2 = (ImageView) findViewById(R.id.iv_sign2);
		iv_sign3 = (ImageView) findViewById(R.id.iv_sign3);
		iv_sign4 = (ImageView) findViewById(R.id.iv_sign4);
		signViews = new ArrayList<ImageView>();
		signViews.add(iv_sign0);
		signViews.add(iv_sign1);
		signViews.add(iv_sign2);
		signViews.add(iv_sign3);
		signViews.add(iv_sign4);
		iv_back_to_loc = (ImageView) findViewById(R.id.iv_back_to_loc);
		iv_broadcast_on_off = (ImageView) findViewById(R.id.iv_broadcast_on_off);
		iv_back_to_loc.setOnClickListener(this);
		iv_broadcast_on_off.setOnClickListener(this);
		rl = (RelativeLayout) findViewById(R.id.bottom_rl);
		btn_group_ll = (LinearLayout) findViewById(R.id.iv_group_ll);
		child = View.inflate(GoSportActivity.this,
				R.layout.go_sport_bottom_rl_layout, null);
		rl.addView(child);
		getRlHeight(rl);
		initDistance();
		initTimer();
		miBtn = (MisportButton) findViewById(R.id.mi_btn);
		// setOnClickListener makes a view clickable, so it comes before the gate below.
		miBtn.setOnClickListener(this);
		// Start stays disabled until onMapLoaded finds GPS on.
		miBtn.setClickable(false);
		miBtn.setMiSportBtnClickListener(new MisportButton.MiSportButtonClickListener() {
			@Override
			public void finishClick() {
			}

			@Override
			public void continueClick() {
				// Sends an action that is not one of the four handled by this screen's receiver.
				GoSportActivity.this.sendBroadcast(new Intent(
						"com.ralterex.run.action.nocounttime"));
			}

		});
		miBtn.setMiSportBtnLongClickListener(new MisportButton.MiSportButtonLongClickListener() {
			@Override
			public void longPressClick() {
			}
		});
	}

	private void initDistance() {
		tvDistance = (TextView) child.findViewById(R.id.tv_distance);
	}

	/**
	 * Reads rl's height once, after its first layout; the listener removes itself on first call,
	 * so later layouts do not change rl_height.
	 */
	private void getRlHeight(final RelativeLayout rl) {
		ViewTreeObserver vto = rl.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				rl_height = rl.getHeight();
			}
		});
	}

	/**
	 * Opens the database manager and offers the leftover run when the lbs database already exists.
	 */
	private void initDB() {
		db = new DBManager(GoSportActivity.this);
		if (check("lbs")) {
			haveSportNoteDialog();
		}
	}

	/**
	 * The first button posts SEND_CACHE_GPS_DATA; the second drops the leftover rows.
	 */
	private void haveSportNoteDialog() {
		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(this);
		builder.setMessage("您有运动记录没有提交，是否提交?");
		builder.setTitle("提示");
		builder.setPositiveButton("提交记录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						handler.sendEmptyMessage(SEND_CACHE_GPS_DATA);

					}
				});
		builder.setNegativeButton("放弃记录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						drop();
					}
				});
		builder.create().show();
	}

	/**
	 * mapView.onCreate must receive the saved state before the map is used; the null check keeps
	 * the listener and style setup to one pass.
	 */
	private void initMap(Bundle savedInstanceState) {
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		pointers = new ArrayList<LatLng>();
		if (amap == null) {
			amap = mapView.getMap();
			amap.setOnMapClickListener(this);
			setUpMap();
		}
	}

	/**
	 * Marks this activity as the location source, so enabling the location layer makes the map
	 * call activate. Sets the position icon, the green outline and translucent blue fill, hides
	 * the built-in buttons and listens for touch and load.
	 */
	private void setUpMap() {
		markerOption = new MarkerOptions();
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_pointer_3));
		myLocationStyle.strokeColor(Color.GREEN);
		myLocationStyle.radiusFillColor(Color.argb(30, 0, 0, 255));
		myLocationStyle.strokeWidth(1.0f);
		amap.setMyLocationStyle(myLocationStyle);
		amap.setLocationSource(this);
		amap.getUiSettings().setMyLocationButtonEnabled(false);
		amap.getUiSettings().setZoomControlsEnabled(false);
		amap.setMyLocationEnabled(true);
		amap.setOnMapTouchListener(this);
		amap.setOnMapLoadedListener(this);
	}

	/**
	 * Formats the timer's elapsed milliseconds into the label; onCancel stores the final value in
	 * checkMill for the end step.
	 */
	private void initTimer() {
		tvTimer = (TextView) child.findViewById(R.id.chronometer);
		timer = new CountTimer(100) {
			@Override
			public void onTick(long millisFly) {
				Date date = new Date(millisFly);
				c.setTime(date);
				// The fields are worked out from the elapsed milliseconds themselves, so the time
				// zone plays no part: 3723000 ms shows as 01:02:03.
				int h = (int) (millisFly / 3600000);
				int m = (int) (millisFly / 60000 % 60);
				int s = (int) (millisFly / 1000 % 60);
				// Each field is padded to two digits, and hours are not capped, so 360000000 ms
				// shows 100:00:00.
				tvTimer.setText((h > 9 ? h : "0" + h) + ":"
						+ (m > 9 ? m : "0" + m) + ":" + (s > 9 ? s : "0" + s));
			}

			@Override
			public void onStart(long millisFly) {
			}

			@Override
			public void onPause(long millisFly) {
			}

			@Override
			public void onResume(long millisFly) {
			}

			@Override
			public void onCancel(long millisFly) {
				checkMill = millisFly;
			}
		};
	}

	/**
	 * Handles sound mute, recentring, closing, history and the join button; closing here stops
	 * location but skips the finish dialog that back shows.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_broadcast_on_off:
			if (!isSoundOff) {
				iv_broadcast_on_off.setImageResource(R.drawable.sound_off);
				isSoundOff = true;
			} else {
				iv_broadcast_on_off.setImageResource(R.drawable.sound_on);
				isSoundOff = false;
			}
			break;

		case R.id.iv_back_to_loc:
			// Clearing isTouch lets later fixes move the camera again.
			isTouch = false;
			LatLng latLng = new LatLng(latitude, longitude);
			setNormalLoc(latLng);
			break;
		case R.id.iv_bacl:
			deactivate();
			finish();
			break;
		case R.id.iv_history:
			Intent intent = new Intent(this, GPShistoryDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_join_to:
			// Goes through the Handler, which takes the screenshot before the join screen opens.
			handler.sendEmptyMessage(CLICK_JOIN_BTN);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "Page_GPS");
		mapView.onResume();
		// The sensor chosen in CheckSensor decides which step service is started and bound. With
		// neither sensor no service is bound and the run is recorded without steps.
		if (mSensor != null && mSensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			Intent mServiceIntent = new Intent(this, StepCounterService.class);
			// A started service keeps running after unbindService in onDestroy, so counting goes
			// on once this screen closes.
			startService(mServiceIntent);
			bindService(mServiceIntent,
					mServiceConnectionStepsCounter,
					Context.BIND_AUTO_CREATE);
		}else if(mSensor != null && mSensor.getType() == Sensor.TYPE_ACCELEROMETER){
			Intent mServiceIntent = new Intent(this, StepAlgorithmService.class);
			startService(mServiceIntent);
			bindService(mServiceIntent,
					mServiceConnectionStepsAlgorithm,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The map view must follow the activity's lifecycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * Releases sound, both receivers, the step service callback and binding, the map, location,
	 * the timer and the database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		// MisportButton registered this receiver itself; this screen unregisters it.
		unregisterReceiver(miBtn.getMyReceiver());
		unregisterReceiver(myReceiver);
		// Only a connected service is unbound. Each binder field is set in onServiceConnected and
		// cleared on disconnect.
		// The services have one callback slot; the home tab's callback goes back into it.
		if(mRunBinderStepCounter!=null){
			mRunBinderStepCounter.setPedometerCallBack(previousCallBack);
			unbindService(mServiceConnectionStepsCounter);
		}
		if(mRunBinderStepAlgorithm!=null){
			mRunBinderStepAlgorithm.setPedometerCallBack(previousCallBack);
			unbindService(mServiceConnectionStepsAlgorithm);
		}
		mapView.onDestroy();
		deactivate();
		timer.cancel();
		db.closeDB();
	}

	/**
	 * Lets the map view keep its state across recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Binding to the step counter service: stores the binder, saves the callback already in place
	 * on the first connection, then installs this screen's step callback.
	 */
	private ServiceConnection mServiceConnectionStepsCounter = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRunBinderStepCounter = null;
		}

		@Override
		public void onServiceConnected(ComponentName mComponentName,
				IBinder mIBinder) {
			mRunBinderStepCounter = (StepCounterService.RunBinder) mIBinder;
			if (!callBackTaken) {
				previousCallBack = mRunBinderStepCounter.getPedometerCallBack();
				callBackTaken = true;
			}
			mRunBinderStepCounter
					.setPedometerCallBack(new PedometerCallBack() {
						@Override
						public void updatePedometer(int current_step) {
							// current_step is the service's count of the day: the run gains its
							// growth since the last callback, and growth while paused is not counted.
							if (!nowIsPause && GoSportActivity.this.current_step >= 0 && current_step > GoSportActivity.this.current_step) {
								step += current_step - GoSportActivity.this.current_step;
							}
							// Rebased even when nothing was added: with a baseline of 5000, a
							// report of 5030 adds 30, while a drop such as 9000 to 10 adds nothing
							// and counting goes on from 10.
							GoSportActivity.this.current_step = current_step;
						}
						@Override
						public void updatePedometerNet(int todayStep,
								String Kilometres, String Kcal, String Money,
								String Profit, String WeekStep,
								String WeekStepTarget, String WeekStepLast,
								int WeekPercent, int Status, String Message,
								List<PathMap> bottomList) {

						}
					});
		}
	};
	private StepCounterService.RunBinder mRunBinderStepCounter;
	
	/**
	 * Same logic for the accelerometer-based service; it shares callBackTaken, current_step and
	 * step with the other connection.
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
			if (!callBackTaken) {
				previousCallBack = mRunBinderStepAlgorithm.getPedometerCallBack();
				callBackTaken = true;
			}
			mRunBinderStepAlgorithm
					.setPedometerCallBack(new PedometerCallBack() {
						@Override
						public void updatePedometer(int current_step) {
							if (!nowIsPause && GoSportActivity.this.current_step >= 0 && current_step > GoSportActivity.this.current_step) {
								step += current_step - GoSportActivity.this.current_step;
							}
							GoSportActivity.this.current_step = current_step;
						}
						@Override
						public void updatePedometerNet(int todayStep,
								String Kilometres, String Kcal, String Money,
								String Profit, String WeekStep,
								String WeekStepTarget, String WeekStepLast,
								int WeekPercent, int Status, String Message,
								List<PathMap> bottomList) {

						}
					});
		}
	};
	private StepAlgorithmService.RunBinder mRunBinderStepAlgorithm;
	/**
	 * Runs posted work on the main thread: uploads, the distance label, the screenshot, the join
	 * screen and the cached upload.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_GPS_DATA:
				sendGPSDate();
				break;
			// Posted by caculorDistance; shows kilometres with two decimals, e.g. 1234 m as 1.23,
			// and leaves the label alone while the distance is 0.
			case 765:
				if (totalDistance != 0) {
					tvDistance.setText("");
					tvDistance.setText(df.format(totalDistance / 1000) + "");
				}
				break;
			case CLICK_JOIN_BTN:
				// The screenshot is saved from a callback, which starts the next screen once
				// shootFileName is set and the file written.
				screenShoot();
				break;
			case START_JOIN_ACTIVITY:
				// Opens the join screen with the run's summary and closes this one.
				Intent intent = new Intent(GoSportActivity.this,
						ShowJoinActivity.class);
				intent.putExtra("shoot_file_name", shootFileName);
				intent.putExtra("identity", identity);
				intent.putExtra("totalDistance", totalDistance);
				intent.putExtra("useTime", useTimeMill);
				intent.putExtra("resultStep", step);
				intent.putExtra("avgSpeed", avgSpeed);
				intent.putExtra("cal", cal);
				startActivity(intent);
				finish();
				break;
			// Rebuilds the leftover run section by section, querying sections 1 through sec; with
			// sec 3 that means 1, 2 and 3, and with sec 0 nothing is sent but empty values. Each
			// row stores running totals, so the summary comes from the last row of the last
			// section.
			case SEND_CACHE_GPS_DATA:
				int sec = db.queryMaxSection();
				Log.i("cache", "sec:" + sec);
				String distance = "";
				// These locals hide the fields of the same names inside this case.
				String step = "";
				String cal = "";
				String startTime = "";
				String endTime = "";
				String uTime = "";
				avgSpeed = getAvgSpeed();
				for (int i = 1; i <= sec; i++) {
					List<LatLng> sec_list = new ArrayList<LatLng>();
					List<Lbs> list = db.queryCache(i + "");
					for (int j = 0; j < list.size(); j++) {
						LatLng lat = new LatLng(Double.parseDouble(list.get(j).latitude), Double.parseDouble(list.get(j).longitude));
						sec_list.add(lat);
						if (i == sec && j == list.size() - 1) {
							distance = list.get(j).distance;
							Log.i("cache", "distance:" + distance);
							step = list.get(j).step;
							Log.i("cache", "step:" + step);
							// Same calorie rule as the finish dialog, applied to the stored step
							// text.
							cal = (float) (Float.parseFloat(step) / 92d / 60 * 87 * 2)+"";
							Log.i("cache", "cal:" + cal);
							startTime = list.get(j).start_time;
							Log.i("cache", "startTime:" + startTime);
							endTime = list.get(j).current_end_time;
							Log.i("cache", "endTime:" + endTime);
							uTime = list.get(j).useTime;
							Log.i("uTime", "uTime:" + uTime);
						}
					}
					sportCacheList.add(sec_list);
				}
				sendCacheGPSDate(sportCacheList, startTime, endTime, cal,
						distance, df.format(avgSpeed) + "", uTime,step);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Slides all three panels together, in the direction opposite to their current state.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (rlIsHide) {
			verticalUpRun(rl);
			verticalUpRun(btn_group_ll);
			verticalUpRun(gps_sign_ll);
		} else {
			verticalDownRun(rl);
			verticalDownRun(btn_group_ll);
			verticalDownRun(gps_sign_ll);
		}
	}

	/**
	 * Handles each fix: passes it to the map's position layer, updates the signal bars, follows
	 * with the camera and, while recording, keeps, saves and draws points. Fixes with a nonzero
	 * error code are only logged.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (listener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				listener.onLocationChanged(amapLocation);
				// Satellite counts map to levels: up to 3 gives 1, 4 to 7 gives 2, 8 or 9 gives 3,
				// and above 9 gives 4; 5 satellites light bars 0 to 2.
				if (amapLocation.getSatellites() <= 3) {
					gpsSignIndex = 1;
					setGPStxt("弱");
				} else if (amapLocation.getSatellites() >= 4
						&& amapLocation.getSatellites() <= 7) {
					gpsSignIndex = 2;
					setGPStxt("中");
				} else if (amapLocation.getSatellites() > 7
						&& amapLocation.getSatellites() <= 9) {
					gpsSignIndex = 3;
					setGPStxt("强");
				} else if (amapLocation.getSatellites() > 9) {
					gpsSignIndex = 4;
					setGPStxt("强");
				}

				for (int i = 0; i < signViews.size(); i++) {
					signViews.get(i).setImageResource(R.drawable.iv_no_sign);
					if (i <= gpsSignIndex) {
						signViews.get(i).setImageResource(
								R.drawable.iv_have_sign);
					}
				}
				Log.i("jd", amapLocation.getAccuracy() + "");
				Log.i("jd", amapLocation.getSatellites() + "");
				Log.i("jd", amapLocation.getLocationDetail());
				Log.i("jd", amapLocation.getLatitude() + "");
				Log.i("jd", amapLocation.getLongitude() + "");
				latitude = amapLocation.getLatitude();
				longitude = amapLocation.getLongitude();
				Log.i("okk", latitude + "");
				Log.i("okk", longitude + "");
				LatLng latLng = new LatLng(latitude, longitude);
				// Only moves the camera while isTouch is false.
				setNormalLoc(latLng);
				if (isCanDrawLine) {
					locSpeed = amapLocation.getSpeed();
					// Every recorded fix adds a sample, even one that is not kept as a point.
					speeds.add(locSpeed);
					// only record a point once it has moved far enough from the last one
					if (pointers != null && pointers.size() > 0) {
						// A point is kept when latitude or longitude moved more than 0.00006
						// degrees; in latitude that is about 6.7 m, so jitter below this adds no
						// point or distance.
						if (pointers
								.get(pointers.size() - 1).latitude
								- latitude > 0.00006
								|| latitude
										- pointers.get(pointers.size() - 1).latitude > 0.00006
								|| pointers.get(pointers.size() - 1).longitude
										- longitude > 0.00006
								|| longitude
										- pointers.get(pointers.size() - 1).longitude > 0.00006) {
							pointers.add(latLng);
							useTimeMill = tvTimer.getText().toString();
							if (pointers.size() > 1) {
								// Adds the straight-line distance from the previous kept point to
								// the total.
								caculorDistance(pointers.get(pointers.size() - 1), pointers.get(pointers.size() - 2));
							}
							Date current_end_date = new Date();
							sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
							// Each saved row carries the running timer text, steps, distance and
							// times, so the last row alone can rebuild the summary.
							saveToDb(latitude + "", longitude + "",
									df.format(locSpeed) + "", locus_section,
									useTimeMill, cal + "", step + "",
									current_type + "", totalDistance + "",
									sportStartDate, sdf.format(current_end_date));
						}
					} else if (pointers != null && pointers.size() == 0) {
						// The first point of a section is saved with no distance added, as there
						// is nothing before it.
						pointers.add(latLng);
						useTimeMill = tvTimer.getText().toString();
						Date current_end_date = new Date();
						sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
						saveToDb(latitude + "", longitude + "",
								df.format(locSpeed) + "", locus_section,
								useTimeMill, cal + "", step + "", current_type
										+ "", totalDistance + "", sportStartDate, sdf.format(current_end_date));
					}
					if (pointers.size() > 1) {
						// Adds a new polyline of the whole section each time; earlier polylines
						// stay on the map beneath it.
						drawLine(pointers);
					}
				}

			} else {
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}

	/**
	 * Reuses one MarkerOptions, moving it and switching its icon; marker keeps the last marker
	 * added.
	 */
	private void addPointerMark(int flag, LatLng latlng) {
		markerOption.position(latlng);
		if (flag == START_FLAG) {
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.start_pointer_mark));
		} else {
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.end_pointer_mark));
		}
		marker = amap.addMarker(markerOption);
	}

	/**
	 * Averages the stored speeds and multiplies by 3.6 to turn m/s into km/h: samples 2.5 and 3.5
	 * give 3, then 10.8. An empty list gives 0, and the samples are cleared afterwards.
	 */
	private float caculorSpeed() {
		float thisSpeed = 0f;
		float totalSpeed = 0f;
		if (speeds != null && speeds.size() > 0) {
			for (int i = 0; i < speeds.size(); i++) {
				totalSpeed += speeds.get(i);
			}
			thisSpeed = totalSpeed / speeds.size();
		}
		thisSpeed = thisSpeed * 60 * 60 / 1000;
		speeds.clear();
		return thisSpeed;
	}

	/**
	 * Adds the distance in metres and posts code 765 so the label updates on the Handler's turn.
	 */
	private void caculorDistance(LatLng latLng1, LatLng latLng2) {
		totalDistance += AMapUtils.calculateLineDistance(latLng1, latLng2);
		handler.sendEmptyMessage(765);
	}

	/**
	 * Wraps one kept point and its running totals as a row.
	 */
	private void saveToDb(String latitude, String longitude, String speed,
			int locus_section, String useTime, String cal, String step,
			String type, String distance,String start_time,String current_end_time) {
		Lbs lbs = new Lbs(latitude, longitude, speed, locus_section, useTime,
				cal, step, type, distance,start_time,current_end_time);
		add(lbs);
	}

	/**
	 * Resets the prefix first so levels don't pile up, giving text such as GPS:信号(中).
	 */
	private void setGPStxt(String signText) {
		tv_gps.setText("GPS:信号");
		String txt = tv_gps.getText().toString();
		tv_gps.setText(txt + "(" + signText + ")");
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener changeListener) {
		// The client is created and started once; a later call only swaps in the listener. High
		// accuracy mode, a 30000 ms HTTP timeout and a fix every 3000 ms.
		listener = changeListener;
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(this);
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setHttpTimeOut(30000);
			mLocationOption.setInterval(3000);
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// The listener is cleared before the client stops, so a late fix is ignored; the next
		// activate builds a new client.
		listener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}

	/**
	 * A finger down on the map sets isTouch, which stops the camera following fixes.
	 */
	@Override
	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouch = true;
			isUp = false;
			break;
		case MotionEvent.ACTION_UP:
			isUp = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Follows at zoom 18 over 1000 ms unless the map has been touched.
	 */
	private void setNormalLoc(LatLng latLng) {
		if (!isTouch) {
			amap.animateCamera(getCameraUpdate(latLng, 18.0f), 1000, null);
		}
	}

	private CameraUpdate getCameraUpdate(LatLng latLng, float zoom) {
		return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
	}

	/**
	 * Needs two points to form a line; the full list is drawn as one green polyline 14 px wide.
	 */
	private void drawLine(List<LatLng> points) {
		if (points != null && points.size() > 1) {
			amap.addPolyline((new PolylineOptions()).addAll(points)
					.color(Color.GREEN).width(14));
		}
	}

	/**
	 * templocs is cleared even when it holds fewer than two points, so the next pause starts
	 * afresh.
	 */
	private void drawPauseLine(List<LatLng> points) {
		if (points != null && points.size() > 1) {
			amap.addPolyline((new PolylineOptions()).addAll(points)
					.color(Color.RED).width(14).setDottedLine(true));
		}
		templocs.clear();
	}

	/**
	 * Thin wrappers around DBManager: create on start, check on open, drop after upload, give-up
	 * or a too-short run, add for each kept point.
	 */
	private void create() {
		db.create();
	}

	private boolean check(String dbName) {
		return db.checkDbIsExists(dbName);
	}

	private void drop() {
		db.drop();
	}

	private void add(Lbs lbs) {
		db.add(lbs);
	}

	public void query() {
		db.query();
	}

	/**
	 * Saves the map image as PNG under external storage and then opens the join screen. If the
	 * file cannot be opened, the stack trace is printed and the join screen still opens.
	 */
	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		// The name is set before the null check, so ShowJoinActivity still gets a name when no
		// bitmap arrived. It has its own pattern with no space or colon, which not every storage
		// accepts in a file name.
		shootFileName = "/test_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";
		if (null == bitmap) {
			handler.sendEmptyMessage(START_JOIN_ACTIVITY);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(
					Environment.getExternalStorageDirectory() + shootFileName);
			// The quality value has no effect on PNG, which is lossless; the toast depends on
			// whether compress reports success.
			boolean saved = bitmap
					.compress(Bitmap.CompressFormat.PNG, 100, fos);
			// Flush and close have their own try blocks, so close still runs when flush fails.
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				Toast.makeText(GoSportActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
			} else {
				Toast.makeText(GoSportActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(START_JOIN_ACTIVITY);
	}

	/**
	 * Enables recentring and the start button once the map loads, but only if GPS is on at that
	 * moment.
	 */
	@Override
	public void onMapLoaded() {
		if(GPSCheckUtil.checkGPS(this)){
			iv_back_to_loc.setClickable(true);
			miBtn.setClickable(true);
		}
	}
}
