/*
 * Counts steps in a background service by finding peaks and troughs in accelerometer readings,
 * keeps the daily total in a local database, shows it in a foreground notification and pushes it
 * to a bound client through RunBinder's PedometerCallBack. The running total is always Steps (the
 * part already written to the database) plus StepsTemp (steps counted since the last write).
 * UpInfomation resyncs the day with the database every minute through the time-tick receiver, and
 * UpLoadStepDetail posts the total to a server every 20 minutes, once near 23:59 and on each start
 * command. The server's reply fills the display fields and can raise the local count. Every
 * display update goes through mHandler, with what 1 for steps only and what 2 for steps plus
 * server data.
 */
package com.ralterex.run.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.WelcomeActivity;
import com.ralterex.run.callback.PedometerCallBack;
import com.ralterex.run.database.StepAlgorithmDB;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonStep;
import com.ralterex.run.util.PathMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StepAlgorithmService extends Service
{
	/**
	 * Shared by the foreground notification and every later notify call, so each update replaces
	 * the same status-bar entry.
	 */
	private int STATUS_BAR_ID = 19172439;
	// 计步信息
	private int Steps = 0;
	/**
	 * Steps counted since the last successful UpdateDBSteps; that method folds it into Steps and
	 * resets it to 0.
	 */
	private int StepsTemp = 0;
	/**
	 * Three threads serve the 20-minute upload and the daily 23:59 upload, both scheduled in
	 * onCreate.
	 */
	private ScheduledExecutorService mScheduledExecutorService = Executors
			.newScheduledThreadPool(3);
	/**
	 * Minimum gap between a trough and the next peak, in scaled units, before a swing can count as
	 * a step.
	 */
	private float SENSITIVITY = 4;
	private float mYOffset;
	private float[] mScale = new float[2];
	/**
	 * Arrays are sized for six channels, but Pedometer only reads and writes index 0.
	 */
	private float mLastValues[] = new float[3 * 2];
	private float mLastDirections[] = new float[3 * 2];
	/**
	 * Row 0 holds the latest trough value and row 1 the latest peak value.
	 */
	private float mLastExtremes[][] = { new float[3 * 2], new float[3 * 2] };
	private float mLastDiff[] = new float[3 * 2];
	/**
	 * Extreme type (0 trough, 1 peak) at which the last step was counted, or -1 after a swing that
	 * failed the shape test.
	 */
	private int mLastMatch = -1;
	/**
	 * Static, so these step timestamps are shared by every instance of the service in the process.
	 */
	private static long end = 0;
	private static long start = 0;
	/**
	 * Starts at 0, so the first UpdateDBUpLoadDetail call always uploads.
	 */
	private long UpLoad_Time = 0; // 上一次上传时间

	private String Kilometres = "0"; // 公里数
	private String Kcal = "0"; // 卡路里
	private String Money = "0"; // 今日收益
	private String Profit = "0"; // 理财总收益
	private String WeekStep = "0"; // 本周步数
	private String WeekStepTarget = "0"; // 本周刷步目标
	private String WeekStepLast = "0"; // 上周步数
	/**
	 * Replaced as a whole from the server's "activity" list on each successful reply and passed
	 * unchanged to the callback.
	 */
	private List<PathMap> bottomList = new ArrayList<PathMap>();
// 通知相关
private NotificationManager notificationManager;
private Notification notify;
private NotificationCompat.Builder mBuilder; // 跟状态栏关的

// 网络请求相关
private int Status = 200;
private String Message = "\u672a\u77e5\u9519\u8bef\uff01";
private RequestQueue requestQueue;
private SharedPreferences preferences;

private Calendar mCalendar; // 日期工具类
private PowerManager.WakeLock mWakeLock = null; // 唤醒锁
private DateChangeReceiver mDateChangeReceiver;
public RunStopReceiver mRunStopReceiver;

private RunBinder mRunBinder = new RunBinder();
private Sensor mSensorACCELEROMETER;
private SensorManager mSensorManager;

/**
 * Built without a Looper argument, so it handles messages on the thread that created the service,
 * the main thread, where notification and callback work happens.
 */
@SuppressLint("HandlerLeak")
private Handler mHandler = new Handler()
{
	public void handleMessage(android.os.Message msg)
{
	super.handleMessage(msg);
	switch (msg.what) {
	case 1:
		// On Saturday the notification title shows the total doubled, while the callback still
		// receives the undoubled total.
		if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			mBuilder.setContentTitle("\u4eca\u65e5\u6b65\u6570"
					+ (Steps + StepsTemp) * 2 + "\u6b65");
			if (mRunBinder.getPedometerCallBack() != null) {
				mRunBinder.getPedometerCallBack().updatePedometer(
						Steps + StepsTemp);
			}
		} else {
			mBuilder.setContentTitle("\u4eca\u65e5\u6b65\u6570"
					+ (Steps + StepsTemp) + "\u6b65");
			if (mRunBinder.getPedometerCallBack() != null) {
				mRunBinder.getPedometerCallBack().updatePedometer(
						Steps + StepsTemp);
			}
		}
		notify = mBuilder.build();
		notificationManager
				.notify(STATUS_BAR_ID, notify);
		break;
	// Same as case 1, but the callback also gets the server-derived fields, status and message.
	case 2:
		if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			mBuilder.setContentTitle("\u4eca\u65e5\u6b65\u6570"
					+ (Steps + StepsTemp) * 2 + "\u6b65");
			if (mRunBinder.getPedometerCallBack() != null) {
				mRunBinder.getPedometerCallBack()
						.updatePedometerNet(Steps + StepsTemp,
								Kilometres, Kcal, Money, Profit,
								WeekStep, WeekStepTarget,
								WeekStepLast, WeekPercent, Status,
								Message, bottomList);
			}
		} else {
			mBuilder.setContentTitle("\u4eca\u65e5\u6b65\u6570"
					+ (Steps + StepsTemp) + "\u6b65");
			if (mRunBinder.getPedometerCallBack() != null) {
				mRunBinder.getPedometerCallBack()
						.updatePedometerNet(Steps + StepsTemp,
								Kilometres, Kcal, Money, Profit,
								WeekStep, WeekStepTarget,
								WeekStepLast, WeekPercent, Status,
								Message, bottomList);
			}
		}
		notify = mBuilder.build();
		notificationManager
				.notify(STATUS_BAR_ID, notify);
		break;
	}
}
	};
	private int WeekPercent = 0; // 目标完成百分比

	/**
	 * Registered in RegisterReceiver; ACTION_TIME_TICK arrives once a minute, so the day is
	 * rechecked and the total saved every minute.
	 */
	private class DateChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		// 时间变化了
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			UpInfomation();
		}
		// 系统时间更新
		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			UpInfomation();
		}
	}
}

@Override
public IBinder onBind(Intent intent) {
	return mRunBinder;
}

@Override
public void onCreate() {
	// Order matters: preferences must be set before any database call reads _USER_ID, and
	// getNotification must run before UpInfomation calls UpdateUI, whose handler uses mBuilder and
	// notificationManager.
	super.onCreate();
	preferences = Common.getSharedPreferences(getApplicationContext());
	requestQueue = VolleyOnly.getInstance(getApplicationContext())
			.getRequestQueue();
	AcquireWakeLock(); // 获取唤醒锁，可以后台运行，不销毁
	RegisterReceiver(); // 注册广播
	getNotification(); // 关于通知
	getSensor(); // 初始化加速计器
	UpLoadSteps(); // 上传歩数
	UpLoadStepsOnEarly(); // 每天23:59:00上传步数
	UpInfomation(); // 初始化数据
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on every start, including the hourly alarm restart, so each start refreshes the
	// notification and tries an upload.
	UpdateUI(); // 更新歩刷步数
	UpdateDBUpLoadDetail(); // 上传步数详情
	// 一个小时后再次启动服务
	AlarmManager mAlarmManager = (AlarmManager) getApplicationContext()
			.getSystemService(Context.ALARM_SERVICE);
	long triggerAtTime = System.currentTimeMillis() + 1000 * 60 * 60; // 一个小时
	Intent iStepAlgorithm = new Intent(this, StepAlgorithmService.class);
	// Request code 2 with this exact intent must match the PendingIntent that RunStopReceiver
	// cancels; FLAG_UPDATE_CURRENT keeps a single pending alarm that each start pushes an hour
	// ahead.
	PendingIntent sender = PendingIntent.getService(
			getApplicationContext(), 2, iStepAlgorithm,
			PendingIntent.FLAG_UPDATE_CURRENT);
	mAlarmManager.set(AlarmManager.RTC, triggerAtTime, sender);
	return super.onStartCommand(intent, Service.START_STICKY, startId);
}

/**
 * 应用任务被清理之后，500毫秒后重新启动服务
 */

@Override
public void onTaskRemoved(Intent rootIntent) {
	super.onTaskRemoved(rootIntent);
	AlarmManager mAlarmManager = (AlarmManager) this
			.getSystemService(Context.ALARM_SERVICE);
	long triggerAtTime = System.currentTimeMillis() + 500;
	Intent iStepAlgorithm = new Intent(this, StepAlgorithmService.class);
	// Request code 3 keeps this quick restart separate from the hourly alarm, so the stop receiver
	// does not cancel it.
	PendingIntent sender = PendingIntent.getService(this, 3,
			iStepAlgorithm, 0);
	mAlarmManager.set(AlarmManager.RTC, triggerAtTime, sender);
}

/***
 * 获取唤醒锁，保持后台运行
 */
private void AcquireWakeLock() {
	if (mWakeLock == null) {
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so sensor events keep
		// arriving; it is held until onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				this.getClass().getCanonicalName());
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}
}

/*****
 * 获取传感器
 */
private void getSensor() {
	// The 480 height is a fixed scale: mYOffset becomes 240, and with MAGNETIC_FIELD_EARTH_MAX of
	// 60, mScale[1] becomes -4.
	int h = 480;
	mYOffset = h * 0.5f;
	mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
	mScale[1] = -(h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));
	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	mSensorACCELEROMETER = mSensorManager
			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	mSensorManager.registerListener(mSensorEventListener,
			mSensorACCELEROMETER, SensorManager.SENSOR_DELAY_NORMAL);
}

/************************* 传感器更新处理 **************************************** ************************ */
private SensorEventListener mSensorEventListener = new SensorEventListener() {
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Locks the listener object, not the service, so it does not exclude the service's
		// synchronized methods.
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				Pedometer(event.values); // 计步算法
			}
		}
	}
};
	/****************************
	 * 计步信息算法
	 *
	 * @param
	 *            values 加速度传感器的值
	 */
	private void Pedometer(float[] values) {
		// Each axis maps to 240 - 4 * value; the three results are averaged, so the averaged
		// reading 0, 0, 9.8 gives about 226.9.
		float vSum = 0;
		for (int i = 0; i < 3; i++) {
			final float v = mYOffset + values[i] * mScale[1];
			vSum += v;
		}
		int k = 0;
		float v = vSum / 3;
		// Direction is 1 when the signal rises, -1 when it falls and 0 when it is unchanged since
		// the last event.
		float direction = (v > mLastValues[k] ? 1
				: (v < mLastValues[k] ? -1 : 0));
		// True when the trend reverses, so mLastValues[0] was a turning point; two flat readings
		// in a row also pass (0 == -0) and are handled as a peak.
		if (direction == -mLastDirections[k]) {
			// Direction changed
			int extType = (direction > 0 ? 0 : 1); // minumum or maximum?
			mLastExtremes[extType][k] = mLastValues[k];
			// Swing size between the newest extreme and the latest opposite one, e.g. trough 220
			// and peak 232 give 12.
			float diff = Math.abs(mLastExtremes[extType][k]
					- mLastExtremes[1 - extType][k]);

			if (diff > SENSITIVITY) {
				// The swing must be over two thirds of the previous one, and the previous one over
				// a third of this one; with previous 12 and current 10, 10 > 8 and 12 > 3.3, so
				// both hold.
				boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k] * 2 / 3);
				boolean isPreviousLargeEnough = mLastDiff[k] > (diff / 3);
				// Rejects a step when the last counted step was at the opposite extreme type.
				boolean isNotContra = (mLastMatch != 1 - extType);
				if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough
						&& isNotContra) {
					end = System.currentTimeMillis();
					// Steps less than 200 ms after the previous recorded time are dropped, which
					// limits counting to five per second.
					if (end - start > 200) {
						mLastMatch = extType;
						StepsTemp = StepsTemp + 1;
						UpdateUI();
					}
				} else {
					mLastMatch = -1;
				}
				// Runs for every large swing; after a rejected shape, end still holds the time of
				// the last accepted match.
				start = end;
			}
			mLastDiff[k] = diff;
		}
		mLastDirections[k] = direction;
		mLastValues[k] = v;
	}

	/******************************
	 * 插入新的一天，成功时重置当天数据
	 */

	private synchronized void AddNewDay() {
		StepAlgorithmDB mStepAlgorithmDB = StepAlgorithmDB
				.getStepAlgorithmDB(getApplicationContext());
		// On true, today's counters and display values reset to zero; Profit and the weekly fields
		// are left unchanged.
		if (mStepAlgorithmDB.insertNewDay(preferences.getString("_USER_ID",
				""))) {
			Steps = 0;
			StepsTemp = 0;
			Kilometres = "0";
			Kcal = "0";
			Money = "0";
			WeekPercent = 0;
		}
		mStepAlgorithmDB.close();
	}

	/*******************************
	 * 删除用户不存在的数据
	 */
	private synchronized void DeleteDate() {
		StepAlgorithmDB mStepAlgorithmDB = StepAlgorithmDB
				.getStepAlgorithmDB(getApplicationContext());
		mStepAlgorithmDB.DeleteDate();
		mStepAlgorithmDB.close();
	}

	/***********************************
	 * 从数据库读取当天步数
	 */

	private synchronized void GetSteps() {
		StepAlgorithmDB mStepAlgorithmDB = StepAlgorithmDB
				.getStepAlgorithmDB(getApplicationContext());
		// Overwrites Steps with the stored value; StepsTemp is kept, so unsaved steps are still
		// added on top.
		int StepsDB = mStepAlgorithmDB.getSteps(preferences.getString("_USER_ID",
				""));
		mStepAlgorithmDB.close();
		Steps = StepsDB;
	}

	private synchronized void UpdateDBSteps() {
		StepAlgorithmDB mStepAlgorithmDB = StepAlgorithmDB
				.getStepAlgorithmDB(getApplicationContext());
		try {
			// Writes the combined total; only on success does StepsTemp move into Steps, so a
			// failed write keeps the unsaved steps for the next attempt.
			boolean isSuccess = mStepAlgorithmDB.updateSteps(preferences.getString("_USER_ID",
					""), Steps + StepsTemp);
			if (isSuccess) {
				Steps = Steps + StepsTemp;
				StepsTemp = 0;
			}
		} catch (Exception e) {
		} finally {
			mStepAlgorithmDB.close();
		}
	}

	/***********************************
	 * 定时触发，间断20分钟，实现自动上传歩数
	 */
	private void UpLoadSteps() {
		// The first run comes 20 minutes after onCreate, then 20 minutes after each run ends.
		mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				UpdateDBUpLoadDetail();
			}
		}, 20, 20, TimeUnit.MINUTES);
	}

	/***********************************
	 * 当日晚上23:59:00的时候触发一次，自动上传歩数
	 */
	private void UpLoadStepsOnEarly() {
		long oneDay = 24 * 60 * 60 * 1000;
		// Milliseconds until 23:59:00 today; once that time has passed, adding one day targets
		// tomorrow, e.g. at 23:59:30 the delay becomes one day minus 30 seconds.
		long initDelay = getTimeMillis("23:59:00")
				- System.currentTimeMillis();
		initDelay = initDelay > 0 ? initDelay : oneDay + initDelay;
		mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				UpdateDBUpLoadDetail();
			}
		}, initDelay, oneDay, TimeUnit.MILLISECONDS);
	}

	/********************************
	 * 获取今天指定时间的时间戳
	 *
	 * @param time 时间，格式HH:mm:ss
	 * @return 时间戳，解析失败时为0
	 */
	private static long getTimeMillis(String time) {
		// Formats today as yy-MM-dd, appends the time, then parses both back into a local
		// timestamp; returns 0 if parsing fails.
		long time1 = 0;
		try {
			DateFormat dateFormat = new SimpleDateFormat(
					"yy-MM-dd HH:mm:ss");
			DateFormat dayFormat = new SimpleDateFormat("yy-MM-dd");
			Date curDate = dateFormat.parse(dayFormat.format(new Date()) + " "
					+ time);
			time1 = curDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time1;
	}

	/*************************************
	 * 歩刷步数更新
	 *************************************
	 */
	private synchronized void UpdateUI() {
		// run() is called directly, so the message is posted from the calling thread before this
		// method returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Message message = mHandler.obtainMessage();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		}).run();
	}

	/*************************************
	 * 歩刷步数更新与接口同时更新
	 *************************************
	 */
	private synchronized void UpdateUINet() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Message message = mHandler.obtainMessage();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		}).run();
	}

	/*************************************
	 * 上传步数详情，5秒内已上传过则只刷新界面
	 *************************************
	 */
	private synchronized void UpdateDBUpLoadDetail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uploads when more than 5 s have passed since the last successful reply, or when
				// the clock is now before that time (set backwards); otherwise it only redraws
				// with the cached server data.
				if ((System.currentTimeMillis() - UpLoad_Time) > 5000) {
					UpLoadStepDetail(); // 自动关联服务器
				} else if (System.currentTimeMillis() < UpLoad_Time) {
					UpLoadStepDetail(); // 自动关联服务器
				} else {
					UpdateUINet(); // 普通更新歩刷
				}
			}
		}).run();
	}

	/************************************
	 * 数据发送到接口服务器，同时做定时更新
	 *
	 */
	private void UpLoadStepDetail() {
		// Resyncs the day and database first, so mCalendar and the posted step total are current
		// when the request is built.
		UpInfomation();
		final StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.stepcounter.example/android/getIncomeAll.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// Status and Message are stored for any reply; the upload time and data
						// fields change only on status 200.
						PathMap result = new PathMap(s);
						Status = result.getInt("status");
						Message = result.getString("message");
						if (result.getInt("status") == 200) {
							UpLoad_Time = System.currentTimeMillis(); // 记录更新网络的时间
							if (result.get("show_data") != null) {
								// Ignores the data if midnight passed between the resync before
								// the request and this reply, since it would belong to the
								// previous day.
								if (mCalendar.getTimeInMillis() == ResponseCalendar()
										.getTimeInMillis()) {
									PathMap map = result.getPathMap("show_data");
									Profit = map.getString("account_loan"); // 理财总收益
									Money = map.getString("today_money"); // 今日收益
									Kilometres = map.getString("distance"); // 公里数
									Kcal = map.getString("cal"); // 卡路里
									WeekStep = map.getString("weeknum"); // 本周步数
									WeekStepLast = map.getString("lastweeknum");
									WeekStepTarget = map.getString("weekgoal");
									bottomList = map.getList("activity", PathMap.class);
									// weekbaifen is a fraction, truncated to a whole percent:
									// "0.456" gives 45.
									WeekPercent = (int) (Float.parseFloat(map
											.getString("weekbaifen")) * 100);
									int todayNum;
									// The server's Saturday count is doubled, so it is halved to
									// match the local count, e.g. 8000 becomes 4000.
									if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
										todayNum = map.getInt("todayNum") / 2;
									} else {
										todayNum = map.getInt("todayNum");
									}
									// The server value wins only when it is higher, e.g. local
									// 3500 against 4000; it becomes Steps and is written to the
									// database.
									if ((Steps + StepsTemp) < todayNum) {
										AddNewDay();
										Steps = todayNum; // 更新数据库Steps
										StepsTemp = 0; // 暂存部分为零
										UpdateDBSteps(); // 数据库更新歩网络同步步数
									}
								}
							}
						}
						UpdateUINet();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				UpdateUINet();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("is_saturday", mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? "Y" : "N"); // 是否是周六。（用來區別是否是雙步）
				map.put("token", preferences.getString("_USER_TOKEN", "")); // 用戶token
				map.put("todayNum", (Steps + StepsTemp) + ""); // 今日步数
				map.put("version", CommonStep.getVersionName(getApplicationContext())); // 版本号
				map.put("today_date", getSysTime()); // 今日日期
				try {
					// The key is MD5 of token, step total and stored message key concatenated, cut
					// to 16 hex characters; the same total is also sent as todayNum.
					map.put("verification_key",
							MD5(preferences.getString("_USER_TOKEN", "")
									+ (Steps + StepsTemp)
									+ preferences
									.getString("_MESSAGE_KEY",
											"YOUR_MESSAGE_KEY"))); // 校验码：token + 今日步数 + 约定密钥
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	/***********************************
	 * 更新日期信息
	 */
	private void getCalendar() {
		// Sets mCalendar to local midnight of today; ResponseCalendar builds the same value fresh
		// so the two can be compared.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		this.mCalendar = mCalendar;
	}

	private Calendar ResponseCalendar() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar;
	}

	/**********************************************
	 * MD5返回16位
	 *
	 * @param str 待计算的字符串
	 * @return MD5十六进制串的前16位，失败时为空串
	 */
	private String MD5(String str) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		// Each of the 16 digest bytes becomes two hex digits, padded with a leading 0 when needed
		// (0x0a gives "0a"), giving 32 characters, of which the first 16 are returned.
		String s = "";
		// 得到一个信息摘要器
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes("UTF-8"));
			byte[] result = digest.digest();
			StringBuffer buffer = new StringBuffer();
			// 把每一个byte 做一个与运算 0xff
			for (int i = 0; i < result.length; i++) {
				// 与运算
				int number = result[i] & 0xff;
				String str1 = Integer.toHexString(number);
				if (str1.length() == 1) {
					buffer.append("0").append(Integer.toHexString(number));
				} else {
					buffer.append(Integer.toHexString(number));
				}
			}
			return buffer.toString().substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return s;
	}

	/****************************************
	 * 获取系统日期
	 *
	 * @return 格式yyyy-MM-dd
	 */
	private String getSysTime() {
		String result = "";
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(System.currentTimeMillis()); // 当前时间
		result = ft.format(date);
		return result;
	}

	/***********************************
	 * 注册广播
	 */
	private void RegisterReceiver() {
		// The null checks stop a second registration when this method runs again on the same
		// instance.
		if (mRunStopReceiver == null) {
			mRunStopReceiver = new RunStopReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"org.corn.run.action.STEP_STOP");
			registerReceiver(mRunStopReceiver, intentFilter);
		}
		if (mDateChangeReceiver == null) {
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
			mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
			mDateChangeReceiver = new DateChangeReceiver();
			registerReceiver(mDateChangeReceiver, mIntentFilter);
		}
	}

	/*********************************** 释放唤醒锁 **  */
	private void releaseWakeLock() {
		// The lock is released only if it is still held, and is then cleared so AcquireWakeLock
		// could create a new one.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	public class RunStopReceiver extends BroadcastReceiver {
		/**
		 * Only a broadcast with the action set in RegisterReceiver reaches this receiver.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stopped on purpose: the hourly restart of onStartCommand is called off too.
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(
					getApplicationContext(), 2, new Intent(StepAlgorithmService.this, StepAlgorithmService.class),
					PendingIntent.FLAG_UPDATE_CURRENT));
			StepAlgorithmService.this.stopSelf();
		}

	}

	@Override
	public void onDestroy() {
		// Queued handler messages are dropped so they cannot update the notification after
		// teardown; shutdown stops both scheduled uploads.
		super.onDestroy();
		releaseWakeLock(); // 释放唤醒锁
		if (mHandler != null) {
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
		}
		notificationManager.cancelAll();
		mSensorManager.unregisterListener(mSensorEventListener);
		unregisterReceiver(mRunStopReceiver);
		unregisterReceiver(mDateChangeReceiver);
		mScheduledExecutorService.shutdown();
	}

	/***************************************
	 * 通知更新
	 ***************************************
	 */
	private void getNotification() {
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		if (mBuilder == null) {
			// The builder is created once and reused by every handler update, which only changes
			// its title before rebuilding.
			mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setContentTitle("\u4eca\u65e5\u6b65\u65700\u6b65");
			mBuilder.setContentText("\u8d70\u8def\u8d5a\u94b1\uff0c\u5927\u6b65\u5411\u94b1");
			mBuilder.setOngoing(true);
			// Tapping the notification opens the launcher activity in a new task, or brings an
			// existing task forward.
			Intent iMain = new Intent(this, WelcomeActivity.class);
			iMain.setAction(Intent.ACTION_MAIN);
			iMain.addCategory(Intent.CATEGORY_LAUNCHER);
			iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					iMain, 0);
			mBuilder.setContentIntent(contentIntent);
		}
		notify = mBuilder.build();
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(STATUS_BAR_ID, notify);
		// Uses the same id as the handler's notify calls, so later updates replace the foreground
		// notification.
		startForeground(STATUS_BAR_ID, notify);
	}

	/*************************************
	 * 更新当天步数，跟监听时间有关系
	 *************************************
	 */
	private synchronized void UpInfomation() {
		// Refreshes the notification timestamp, which takes effect at the next build in the
		// handler.
		if (mBuilder != null) {
			mBuilder.setWhen(System.currentTimeMillis());
		}
		try {
			// Order matters: the midnight calendar is set first, then stale rows are removed, the
			// day row is ensured, Steps is reloaded, the total is saved, and the display is
			// refreshed.
			getCalendar(); // 时间工具
			DeleteDate(); // 删除不属于自己的时间
			AddNewDay(); // 是否到创建新日子
			GetSteps(); // 更新歩刷的当天数据
			UpdateDBSteps(); // 保存当前步数到数据库
			UpdateUI(); // 刷新界面
		} catch (Exception ex) {
			Log.v("Exception", ex.toString());
		}
	}

	/**
	 * Returned from onBind so a bound client can set a PedometerCallBack; while it is null,
	 * updates still reach the notification.
	 */
	public class RunBinder extends Binder {
		private PedometerCallBack mPedometerCallBack; // 接口回调

		public PedometerCallBack getPedometerCallBack() {
			return mPedometerCallBack;
		}

		public void setPedometerCallBack(
				PedometerCallBack mPedometerCallBack) {
			this.mPedometerCallBack = mPedometerCallBack;
		}
	}
}
