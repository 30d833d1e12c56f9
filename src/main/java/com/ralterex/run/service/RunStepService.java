/*
 * Counts steps in a foreground service from accelerometer readings and shows the running total and
 * a rate percentage in an ongoing notification. onStartCommand sets things up in order: the stop
 * and clear receivers, the rate rules from preferences, the notification, then the sensor. Each
 * accepted step raises the static CURRENT_SETP, saves it as "_STEP", broadcasts the day's total
 * and posts a handler message that redraws the notification. The total shown is "_STEP_TODAY" plus
 * CURRENT_SETP, and every hundred counted steps are posted to the server.
 */
package com.ralterex.run.service;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralterex.run.R;
import com.ralterex.run.main.MainActivity;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RunStepService extends Service implements SensorEventListener {
	private SensorManager sensorManager;
	/**
	 * Set true when the sensor listener is registered and false again in onDestroy.
	 */
	public static Boolean flag = false;

	public RunStopReceiver runStopReceiver;
	public static final String RUNCLEAR_ACTION = "org.corn.run.action.RUNCLEAR_ACTION";
	private RunClearReceiver clearReceiver;
	private int STATUS_BAR_ID = 19172439;
	private Message message;
	/**
	 * Steps counted since the last successful upload or clear; it is reloaded from "_STEP"
	 * whenever the notification is built.
	 */
	private static int CURRENT_SETP = 0;

	/**
	 * Time of the previous in-band acceleration peak, whether or not it was counted; zero means
	 * none seen yet.
	 */
	private static long lastTime = 0;

	private Notification notification;
	private NotificationManager notificationManager;

	private SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("RunStepService", "onCreate");
		preferences = Common.getSharedPreferences(getApplicationContext());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("RunStepService", "onStartCommand");
		InitReceiver();
		InitClearStepReceiver();
		// Rules must be loaded and the notification built before initRate, which reads list_rule
		// and writes into notification.contentView.
		InitRateRule();
		InitNotification();
		initRate();
		InitSensor();
		return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY, startId);
	}

	/******************************************** 初始化 ********************************************/

	private void InitReceiver() {
		// The null check keeps repeated start commands from registering the same receiver twice.
		if (runStopReceiver == null) {
			runStopReceiver = new RunStopReceiver();
			IntentFilter intentFilter = new IntentFilter("org.corn.run.action.RUNSTOP_ACTION");
			registerReceiver(runStopReceiver, intentFilter);
		}
	}

	private void InitClearStepReceiver() {
		if (clearReceiver == null) {
			clearReceiver = new RunClearReceiver();
			IntentFilter intentFilter = new IntentFilter(RUNCLEAR_ACTION);
			registerReceiver(clearReceiver, intentFilter);
		}
	}

	private void InitNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon_logo;

		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_run);
		// Restores the saved count; e.g. "_STEP_TODAY" 3000 and "_STEP" 120 display "3120步".
		CURRENT_SETP = preferences.getInt("_STEP", 0);
		notification.contentView.setTextViewText(R.id.tv_notification_step, (preferences.getInt("_STEP_TODAY", 0) + CURRENT_SETP) + "步");
		initRate();

		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent appIntent = new Intent(this, MainActivity.class);
		appIntent.setAction(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// 在startActivity时，如果需要启动的Activity所在的task不是应用程序的task或者为null的话，那么系统会为该activity分配一个task，
		// 而flag Intent.FLAG_ACTIVITY_NEW_TASK就会影响系统的task分配策略。
		// standard或者singleTop的activity分配策略取决于intent的taskAffinity，如果未定义则分配和原应用一样的task
		// singleInstance或者singleTask的activity则总是会分配一个新的task。

		// 同样，在一个task中启动了另一个任务与原task不同的非singleInstance的activity，系统则会考虑是否有flag
		// Intent.FLAG_ACTIVITY_MULTIPLE_TASK来决定是否需要为这个activity单独分配一个task，否则在一个task中会根据先进后出的原则分配。

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);

		notification.contentIntent = contentIntent;
		// notify and startForeground share one id, so later notify calls redraw this foreground
		// notification.
		notificationManager.notify(STATUS_BAR_ID, notification);
		startForeground(STATUS_BAR_ID, notification);// 启动前台service
	}

	// 计步传感器
	private void InitSensor() {
		if (sensorManager == null) {
			flag = true;
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// 获得传感器的类型，这里获得的类型是加速度传感器
			// 此方法用来注册，只有注册过才会生效，参数：SensorEventListener的实例，Sensor的实例，更新速率
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	// 初始化倍率规则
	private List<PathMap> list_rule = new ArrayList<PathMap>();
	private void InitRateRule() {
		PathMap map_rule = new PathMap(preferences.getString("_STEP_RULE", "{}"));
		// Without a "rate" array the list stays empty and initRate leaves the rate text unchanged.
		if (map_rule.get("rate") != null) {
			list_rule.addAll(map_rule.getList("rate", PathMap.class));
		}
	}
	
	// 初始化倍率系数
	private DecimalFormat df = new DecimalFormat("######0.00");
	/**
	 * Maps the day's total to a percentage: an exact section match uses its value, a total between
	 * two neighbouring sections is interpolated linearly, and one above the last section uses the
	 * last value, each plus 1.5. With sections 0→0 and 1000→2, a total of 500 gives 0.5 × 2 + 0 +
	 * 1.5 = "2.50%". A total below the first section sets nothing, and every "value" must parse as
	 * a number.
	 */
	private void initRate() {
		int rule = preferences.getInt("_STEP_TODAY", 0) + CURRENT_SETP;
		for (int i = 0; i < list_rule.size(); i++) {
			if (rule == list_rule.get(i).getInt("section")) {
				notification.contentView.setTextViewText(R.id.tv_notification_rate, df.format(Double.parseDouble(list_rule.get(i).getString("value")) + 1.5) + "%");
				break;
			} else {
				if (i != list_rule.size() - 1) {
					if (rule > list_rule.get(i).getInt("section") && rule < list_rule.get(i + 1).getInt("section")) {
						notification.contentView.setTextViewText(R.id.tv_notification_rate, df.format((Double.parseDouble(((double) (rule - list_rule.get(i).getInt("section")) / (double) (list_rule.get(i + 1).getInt("section") - list_rule.get(i).getInt("section")))
								+ "") * Double.parseDouble(Double.parseDouble(list_rule.get(i + 1).getString("value")) - Double.parseDouble(list_rule.get(i).getString("value")) + "") + Double.parseDouble(list_rule.get(i).getString("value")) + 1.5)) + "%");
						break;
					}
				}
			}
			// Checked on every pass, so a total beyond the last section is caught on the first
			// pass that finds no exact or in-between match.
			if (rule > list_rule.get(list_rule.size() - 1).getInt("section")) {
				notification.contentView.setTextViewText(R.id.tv_notification_rate, df.format(Double.parseDouble(list_rule.get(list_rule.size() - 1).getString("value")) + 1.5) + "%");
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.v("RunStepService", "onDestroy");
		super.onDestroy();
		flag = false;
		notificationManager.cancelAll();
		sensorManager.unregisterListener(this);
		unregisterReceiver(clearReceiver);
		unregisterReceiver(runStopReceiver);
	}

	/******************************************** 传感器监听 ********************************************/

	private final float alpha = 0.8F;

	/**
	 * x, y and z hold the acceleration with gravity removed; the *_temp fields hold the low-pass
	 * gravity estimate.
	 */
	private double x = 0;
	private double y = 0;
	private double z = 0;
	private double x_temp = 0;
	private double y_temp = 0;
	private double z_temp = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		synchronized (this) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Low-pass filter weighting the old estimate by 0.8 tracks gravity; subtracting it
				// below leaves only the movement.
				x_temp = alpha * x_temp + (1 - alpha) * event.values[0];
				y_temp = alpha * y_temp + (1 - alpha) * event.values[1];
				z_temp = alpha * z_temp + (1 - alpha) * event.values[2];
				x = event.values[0] - x_temp;
				y = event.values[1] - y_temp;
				z = event.values[2] - z_temp;

				double magnitude = Math.sqrt(x * x + y * y + z * z);
				// Only movement magnitudes between 2 and 8 m/s² count as step candidates.
				if (magnitude > 2 && magnitude < 8) {
					long nowTime = System.currentTimeMillis();
					// The first candidate seeds lastTime with a span of 0, so it is never counted
					// itself.
					if (lastTime == 0) {
						lastTime = nowTime;
					}
					long Timespan = nowTime - lastTime;
					// Candidates at 0, 150 and 500 ms count only the third: the 150 ms one is
					// rejected but still moves lastTime, giving a 350 ms span.
					if (Timespan > 200 && Timespan < 10000) {

						CURRENT_SETP++;

						message = handler.obtainMessage();
						message.what = 1;
						handler.sendMessage(message);

						// Saved on every step so InitNotification can restore the count after a
						// restart.
						preferences.edit().putInt("_STEP", CURRENT_SETP).commit();

						// 每次步数变化发一次广播
						Intent intent_up = new Intent("org.corn.run.action.RUNUP_ACTION");
						sendBroadcast(intent_up.putExtra("step", (preferences.getInt("_STEP_TODAY", 0) + CURRENT_SETP) + ""));
					}
					lastTime = nowTime;
				}

			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				notification.contentView.setTextViewText(R.id.tv_notification_step, (preferences.getInt("_STEP_TODAY", 0) + CURRENT_SETP) + "步");
				initRate();
				notificationManager.notify(STATUS_BAR_ID, notification);

				// Uploads at each multiple of 100; after a failed upload at 100 the next one, at
				// 200, sends all 200.
				if (CURRENT_SETP != 0 && CURRENT_SETP % 100 == 0) {
					upSteps(CURRENT_SETP);
				}

				break;
			default:
				break;
			}
		}
	};

	/******************************************** 广播Receiver ********************************************/

	public class RunStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RunStepService.this.stopSelf();
		}
	}

	public class RunClearReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("清零", "*****");
			// Only the pending count is cleared; "_STEP_TODAY" keeps its value.
			CURRENT_SETP = 0;
			preferences.edit().remove("_STEP").commit();
		}
	}

	private HttpKit httpKit = HttpKit.create();
	private PathMap map_up;

	private void upSteps(final int steps) {
		// The map is built once and reused; token and num are overwritten on each upload.
		if (map_up == null) {
			map_up = new PathMap();
		}
		map_up.put("token", preferences.getString("_USER_TOKEN", ""));
		map_up.put("num", steps);
		httpKit.post("/Client/GetIncome/addMove/alt/json", map_up, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				Log.v("success", result.json());
				if (result.get("show_data") != null) {
					PathMap show_data = result.getPathMap("show_data");
					// The server has added the uploaded steps to today's (lastnum): only the steps
					// walked since stay counted here.
					CURRENT_SETP -= steps;
					// With "_STEP_TODAY" set to lastnum, the displayed total becomes lastnum plus
					// the steps still pending.
					preferences.edit().putInt("_STEP", CURRENT_SETP).putInt("_STEP_TODAY", show_data.getInt("lastnum")).commit();
				}
			}

			// On failure nothing changes, so the steps remain in CURRENT_SETP and go out with the
			// next upload.
			@Override
			public void fail(HttpError result) {
			}
		});
	}

}
