/*
 * Runs as a foreground service that counts today's steps from the hardware step counter and shows
 * them in an ongoing notification and through a callback set on its binder. Today's count is the
 * raw counter minus a baseline (Steps - StepsStart), and the baseline is kept in line with
 * StepCounterDB rows for the stored user and with the count the server reports. Uploads go through
 * Volley to a server whose reply carries income, distance, calorie and weekly figures, which are
 * cached in fields and handed to the callback. Work arrives from sensor events, a minute-tick
 * receiver, a 20-minute schedule, a daily 23:59 schedule and an hourly alarm. Every UI change goes
 * through mHandler as message 1 (count only) or 2 (count plus server data).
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
import android.os.Message;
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
import com.ralterex.run.database.StepCounterDB;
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

/**
 * The service is its own SensorEventListener, so readings from both sensors registered in
 * getSensor arrive in onSensorChanged.
 */
public class StepCounterService extends Service implements
		SensorEventListener {

	private SensorManager mSensorManager;

	public RunStopReceiver mRunStopReceiver;

	private DateChangeReceiver mDateChangeReceiver;

	private SharedPreferences preferences;

	/**
	 * The same id goes to notify and startForeground, so each title update replaces the foreground
	 * notification instead of adding another.
	 */
	private int STATUS_BAR_ID = 19172439;
	/**
	 * Latest raw step-counter value. The sensor counts from device boot, so Steps 10500 with
	 * StepsStart 10000 means 500 steps today.
	 */
	private int Steps = 0;
	/**
	 * Integer.MIN_VALUE marks that no baseline exists yet. onSensorChanged adopts the first
	 * reading as the baseline only while this sentinel is set.
	 */
	private int StepsStart = Integer.MIN_VALUE;
	/**
	 * Becomes true after the first step-counter event, so the rebasing in onSensorChanged happens
	 * at most once.
	 */
	private boolean mHaveCounterValue = false;

	/**
	 * Three threads serve the two repeating upload schedules. onDestroy shuts them down.
	 */
	private ScheduledExecutorService mScheduledExecutorService = Executors
			.newScheduledThreadPool(3);

	/**
	 * Time of the last upload answered with status 200. UpdateDBUpLoadDetail skips uploading
	 * within 5 seconds after it.
	 */
	private long UpLoad_Time = 0;
	/**
	 * Server figures are cached as strings. AddDate resets Kilometres, Kcal and Money to "0".
	 */
	private String Kilometres = "0";
	private String Kcal = "0";
	private String Money = "0";
	private String Profit = "0";

	// weekly step data
	private String WeekStep = "0";
	private String WeekStepTarget = "0";
	private String WeekStepLast = "0";
	private int WeekPercent = 0;

	private List<PathMap> bottomList = new ArrayList<PathMap>();

	private Sensor mSensor;

	private Sensor mSensorAccelerometer;

	private NotificationCompat.Builder mBuilder;

	private Notification notify;

	private Calendar mCalendar;

	private NotificationManager notificationManager;

	private RequestQueue requestQueue;

	/**
	 * Status and Message hold the last server reply and go to the callback with message 2. These
	 * defaults stand until a reply arrives.
	 */
	private int Status = 400;
	private String Message = "未知错误！";

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same RunBinder, so a callback set by one client replaces one set
		// by another.
		return mRunBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = Common.getSharedPreferences(getApplicationContext());
		requestQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		// Receivers and the notification are set up before sensors start delivering, because each
		// reading ends in UpdateUI, which updates mBuilder through the handler.
		RegisterReceiver();
		getNotification();
		getSensor();
		UpLoadSteps();
		UpLoadStepsOnEarly();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request refreshes the notification, then uploads or reposts cached data. It
		// then re-arms an alarm that starts the service again 3,600,000 ms (one hour) later.
		UpdateUI();
		UpdateDBUpLoadDetail();
		AlarmManager mAlarmManager = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent_ = new Intent(this, StepCounterService.class);
		// RunStopReceiver cancels this alarm by building a PendingIntent with the same request
		// code 2 and the same service intent. Both sides must keep them identical.
		PendingIntent mPendingIntent = PendingIntent.getService(
				getApplicationContext(), 2, intent_,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long trggoutTime = System.currentTimeMillis() + 1 * 60 * 60 * 1000;
		mAlarmManager.set(AlarmManager.RTC, trggoutTime, mPendingIntent);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping queued messages 1 and 2 stops the handler from rebuilding and posting the
		// notification after cancelAll.
		if (mHandler != null) {
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
		}
		notificationManager.cancelAll();
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mRunStopReceiver);
		unregisterReceiver(mDateChangeReceiver);
		mScheduledExecutorService.shutdown();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// When the app's task is swiped away, an alarm starts the service again 500 ms later.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent localIntent = new Intent(this, StepCounterService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 3,
				localIntent, 0);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
				pendingIntent);
	}

	/**
	 * Uploads when more than 5 seconds have passed since the last successful upload, or when the
	 * clock reads earlier than that time (for example after being set back). Otherwise it only
	 * reposts cached server data, so a call 3 s after a success goes straight to UpdateUINet. The
	 * Runnable is invoked with run(), so its body executes on the calling thread.
	 */
	private synchronized void UpdateDBUpLoadDetail() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (System.currentTimeMillis() - UpLoad_Time > 5 * 1000) {
					UpLoadStepDetail();
				} else if (System.currentTimeMillis() < UpLoad_Time) {
					UpLoadStepDetail();
				} else {
					UpdateUINet();
				}
			}
		}).run();
	}

	/**
	 * The builder is made once and reused for all later title changes. Tapping the notification
	 * opens WelcomeActivity as a launcher entry.
	 */
	private void getNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(getApplicationContext());
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setContentTitle("今日步数0步");
			mBuilder.setContentText("走路赚钱，大步向钱");
			mBuilder.setOngoing(true);
			Intent appIntent = new Intent(StepCounterService.this,
					WelcomeActivity.class);
			appIntent.setAction(Intent.ACTION_MAIN);
			appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			appIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					appIntent, 0);
			mBuilder.setContentIntent(contentIntent);
		}
		notify = mBuilder.build();
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(STATUS_BAR_ID, notify);
		startForeground(STATUS_BAR_ID, notify);
	}

	/**
	 * Accelerometer readings also reach onSensorChanged but fail its type check. Only
	 * TYPE_STEP_COUNTER readings change the count.
	 */
	private void getSensor() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		mSensorManager.registerListener(StepCounterService.this,
				mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(StepCounterService.this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			Steps = (int) event.values[0];
			// The first reading becomes the baseline, so today's count starts at zero, and AddDate
			// asks the database to add a row for the user.
			if (StepsStart == Integer.MIN_VALUE) {
				StepsStart = Steps;
				AddDate();
			} else if (!mHaveCounterValue) {
				// 基准值是在还没有计步器数值时(Steps为0)定的：保留今天已有的步数，按这次的计步器数值重定基准
				UpdateStepStart(StepsStart + Steps);
			}
			// For the rebase above: with 300 steps stored and Steps still 0, UpInfomation set
			// StepsStart to -300. A first reading of 5000 moves it to 4700, keeping the count at
			// 300.
			mHaveCounterValue = true;
			UpdateUI();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Posts message 1 so the notification and callback change on the handler's thread. The
	 * Runnable runs on the caller's thread because run() is called directly.
	 */
	private synchronized void UpdateUI() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		}).run();

	}

	/**
	 * Like UpdateUI, but message 2 also passes every cached server field to the callback.
	 */
	private synchronized void UpdateUINet() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		}).run();
	}

	/**
	 * Runs every 20 minutes after a 20-minute start delay.
	 */
	private void UpLoadSteps() {
		mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// The exception is caught because one escaping a scheduleWithFixedDelay task would
				// cancel all later runs.
				try {
					UpdateDBUpLoadDetail();
				} catch (Exception e) {
				}
			}
		}, 20, 20, TimeUnit.MINUTES);
	}

	private void UpLoadStepsOnEarly() {
		// This is the delay until 23:59:00 today. If that moment is now or past, one day is added.
		// At 23:59:30 the delay becomes -30,000 + 86,400,000 = 86,370,000 ms, which is 23:59:00
		// the next day.
		long initdelay = getTimeMillis("23:59:00") - System.currentTimeMillis();
		long delay = 1000 * 60 * 60 * 24;
		if (initdelay > 0) {

		} else {
			initdelay += delay;
		}
		mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				UpdateDBUpLoadDetail();
			}
		}, initdelay, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Joins today's date, formatted yy-MM-dd, with the given time and parses the result in the
	 * default time zone. Returns 0 if parsing fails.
	 */
	private long getTimeMillis(String time) {
		try {
			DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			DateFormat dayFormat = new SimpleDateFormat("yy-MM-dd");
			Date curDate = dateFormat.parse(dayFormat.format(new Date()) + " "
					+ time);
			return curDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// On Saturday the title shows double the counted steps, so 500 counted reads as
				// 1000. The callback still receives the undoubled count.
				if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					mBuilder.setContentTitle("今日步数"
							+ (Steps - StepsStart) * 2 + "步");
				} else {
					mBuilder.setContentTitle("今日步数" + (Steps - StepsStart) + "步");
				}
				if (mRunBinder.getPedometerCallBack() != null) {
					mRunBinder.getPedometerCallBack().updatePedometer(
							Steps - StepsStart);
				}
				notify = mBuilder.build();
				notificationManager.notify(STATUS_BAR_ID, notify);
				break;
			// Uses the same title rule as message 1. The callback additionally gets the cached
			// server figures, status, message and activity list.
			case 2:
				if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					mBuilder.setContentTitle("今日步数"
							+ (Steps - StepsStart) * 2 + "步");
				} else {
					mBuilder.setContentTitle("今日步数" + (Steps - StepsStart) + "步");
				}
				if (mRunBinder.getPedometerCallBack() != null) {
					mRunBinder.getPedometerCallBack().updatePedometerNet(
							Steps - StepsStart, Kilometres, Kcal, Money,
							Profit, WeekStep, WeekStepTarget, WeekStepLast,
							WeekPercent, Status, Message, bottomList);
				}

				notify = mBuilder.build();
				notificationManager.notify(STATUS_BAR_ID, notify);
				break;
			}
		}

	};

	/**
	 * 获取日期
	 */
	private void getCalendar() {
		// Sets mCalendar to today's midnight. The handler reads its weekday, and the upload reply
		// compares it with ResponseCalendar.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		this.mCalendar = mCalendar;
	}

	/**
	 * Builds a fresh midnight for today without touching mCalendar, so a reply can tell whether
	 * the day has changed since mCalendar was set.
	 */
	private Calendar ResponseCalendar() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar;
	}

	/**
	 * Asks the database to add a row for the stored user id with the raw counter value. When that
	 * reports true, distance, calories, money and week percentage return to zero, while Profit and
	 * the weekly step strings keep their values. Each database helper here opens the database,
	 * makes one call and closes it.
	 */
	private synchronized void AddDate() {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		if (mStepCounterDB.AddDBColumn(
				preferences.getString("_USER_ID", ""), Steps)) {
			Kilometres = "0";
			Kcal = "0";
			Money = "0";
			WeekPercent = 0;
		}
		mStepCounterDB.close();
	}

	private synchronized void DeleteDate() {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		mStepCounterDB.DeleteDate();
		mStepCounterDB.close();
	}

	private synchronized int GetStepStart() {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		int mStepStart = mStepCounterDB.GetDBStepStart(preferences.getString(
				"_USER_ID", ""));
		mStepCounterDB.close();
		return mStepStart;
	}

	/**
	 * Writes today's count, Steps - StepsStart, for the stored user.
	 */
	private synchronized void UpdateStep() {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		mStepCounterDB.UpdateSteps(
				preferences.getString("_USER_ID", ""), Steps
						- StepsStart);
		mStepCounterDB.close();
	}

	private synchronized int GetStep() {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		int mStep = mStepCounterDB.GetDBSteps(preferences.getString(
				"_USER_ID", ""));
		mStepCounterDB.close();
		return mStep;
	}

	/**
	 * The in-memory baseline changes only when the database update reports success, so the stored
	 * and in-memory baselines stay equal.
	 */
	private synchronized void UpdateStepStart(final int mStepStart) {
		StepCounterDB mStepCounterDB = StepCounterDB
				.getStepCounterDB(getApplicationContext());
		if (mStepCounterDB.UpdateStepStart(
				preferences.getString("_USER_ID", ""), mStepStart)) {
			StepsStart = mStepStart;
		}
		mStepCounterDB.close();
	}

	/**
	 * UpInfomation runs first so the stored count and baseline are current before the request
	 * reads Steps - StepsStart.
	 */
	private void UpLoadStepDetail() {
		UpInfomation();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://steps.example/android/getIncomeAll.php", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v("UpLoadStepDetail", response);
						PathMap result = new PathMap(response);
						// Status and message are kept whatever the status, so the callback can
						// show a failed reply's message.
						Status = result.getInt("status");
						Message = result.getString("message");
						if (result.getInt("status") == 200) {
							UpLoad_Time = System.currentTimeMillis();
							if (result.get("show_data") != null) {
								// Figures apply only when mCalendar's midnight still equals
								// today's midnight at reply time.
								if (mCalendar.getTimeInMillis() == ResponseCalendar()
										.getTimeInMillis()) {
									PathMap pathMap = result
											.getPathMap("show_data");
									Profit = pathMap.getString("account_loan");
									Money = pathMap.getString("today_money");
									Kilometres = pathMap.getString("distance");
									Kcal = pathMap.getString("cal");
									WeekStep = pathMap.getString("weeknum");
									WeekStepLast = pathMap
											.getString("lastweeknum");
									WeekStepTarget = pathMap
											.getString("weekgoal");
									bottomList = pathMap.getList("activity",
											PathMap.class);
									Log.i("listtag", bottomList.toString());
									// weekbaifen is a fraction. For example, 0.456 becomes 45
									// after multiplying by 100 and truncating.
									WeekPercent = (int) (Float
											.parseFloat(pathMap
													.getString("weekbaifen")) * 100);
									int todayNum = 0;
									// The server count is halved on Saturday to match the doubled
									// title, so a reported 700 becomes 350 local steps.
									if (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
										todayNum = pathMap.getInt("todayNum") / 2;
									} else {
										todayNum = pathMap.getInt("todayNum");
									}
									// If the server holds more steps than counted here, the
									// baseline moves so the local count equals the server's. With
									// Steps 5000, StepsStart 4800 and todayNum 350, StepsStart
									// becomes 4650.
									if ((Steps - StepsStart) < todayNum) {
										AddDate();
										UpdateStepStart(Steps - todayNum);
									}
								}
							}
						}
						// The success path and the error listener both end by posting message 2,
						// so the callback hears back after every request.
						UpdateUINet();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						UpdateUINet();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// The undoubled local count is sent with an is_saturday flag. verification_key
				// hashes the token, that same count and the stored message key, so it must use the
				// same value as todayNum.
				map.put("is_saturday", (mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ? "Y" : "N");
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("todayNum", "" + (Steps - StepsStart));
				map.put("version", CommonStep.getVersionName(getApplicationContext()));
				map.put("today_date", getSysTime());
				try {
					map.put("verification_key",
							MD5(preferences.getString("_USER_TOKEN",
									"") + (Steps - StepsStart)
									+ preferences.getString("_MESSAGE_KEY", "MESSAGE_KEY_PLACEHOLDER")));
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

	/**
	 * Hex-encodes the MD5 digest with two characters per byte, padding single digits (0x0a becomes
	 * "0a"), then keeps the first 16 of the 32 characters. Returns an empty string if MD5 or UTF-8
	 * is unavailable.
	 */
	private String MD5(String str) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes("UTF-8"));
			byte[] encryption = md5.digest();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < encryption.length; i++) {
				if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
					strBuf.append("0").append(
							Integer.toHexString(0xff & encryption[i]));
				} else {
					strBuf.append(Integer.toHexString(0xff & encryption[i]));
				}
			}
			return strBuf.toString().substring(0, 16);
		} catch (NoSuchAlgorithmException e) {

		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	/**
	 * Returns today's date as yyyy-MM-dd in the default time zone, sent as today_date.
	 */
	private String getSysTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	/**
	 * The null checks keep each receiver registered once, and onDestroy unregisters both.
	 * TIME_TICK, once a minute, reaches only receivers registered at runtime.
	 */
	private void RegisterReceiver() {
		if (mRunStopReceiver == null) {
			mRunStopReceiver = new RunStopReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"org.corn.run.action.STEP_STOP");
			registerReceiver(mRunStopReceiver, intentFilter);
		}
		if(mDateChangeReceiver==null){
		    IntentFilter	mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
			mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
			mDateChangeReceiver = new DateChangeReceiver();
			registerReceiver(mDateChangeReceiver, mIntentFilter);
		}
		
	}

	private class DateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each minute tick and each manual clock change resynchronises the count with the
			// database.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				UpInfomation();
			}
			if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				UpInfomation();
			}
		}

	}

	/**
	 * Resets mCalendar, asks the database to delete and then add rows, and rebases if the stored
	 * baseline differs from StepsStart. With 800 steps stored and Steps 12000, StepsStart becomes
	 * 11200. It then writes the count back and refreshes the notification, and any exception is
	 * only logged.
	 */
	private synchronized void UpInfomation() {
		if (mBuilder != null) {
			mBuilder.setWhen(System.currentTimeMillis());
		}
		try {
			getCalendar();
			DeleteDate();
			AddDate();
			if (StepsStart != GetStepStart()) {
				UpdateStepStart(Steps - GetStep());
			}
			UpdateStep();
			UpdateUI();
		} catch (Exception e) {
			Log.v("Exception", e.toString());
		}
	}

	public class RunStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stopped on purpose: the hourly restart of onStartCommand is called off too.
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(
					getApplicationContext(), 2, new Intent(StepCounterService.this, StepCounterService.class),
					PendingIntent.FLAG_UPDATE_CURRENT));
			// stopSelf leads to onDestroy, which removes the sensors, receivers, queued messages
			// and notification.
			StepCounterService.this.stopSelf();
		}
	}

	private RunBinder mRunBinder = new RunBinder();

	/**
	 * Holds the client's PedometerCallBack. It stays null until a client sets it, and the handler
	 * checks for null before each call.
	 */
	public class RunBinder extends Binder {
		private PedometerCallBack mPedometerCallBack;

		public PedometerCallBack getPedometerCallBack() {
			return mPedometerCallBack;
		}

		public void setPedometerCallBack(
				PedometerCallBack mPedometerCallBack) {
			this.mPedometerCallBack = mPedometerCallBack;
		}
	}

}
