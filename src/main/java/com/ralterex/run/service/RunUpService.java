/*
 * Runs as a foreground service that counts steps from accelerometer samples, shows today's count
 * and a rate percentage in an ongoing notification, and syncs counts with a server. onStartCommand
 * registers broadcast receivers, loads rate rules from preferences, builds the notification, and
 * starts the sensor and a daily alarm. Null checks make the receivers, sensor and alarm get set up
 * once across repeated starts. Each counted step goes from onSensorChanged through the Handler,
 * which redraws the notification and uploads every 50 steps. Server replies reset CURRENT_SETP and
 * update step_today, with totals also kept in the SharedPreferences keys _STEP_TODAY and
 * _STEP_TOTAL.
 */
package com.ralterex.run.service;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.ralterex.run.R;
import com.ralterex.run.WelcomeActivity;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.receiver.AlarmReceiver;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RunUpService extends Service implements SensorEventListener {

	/**
	 * 加速度阈值
	 */
	public static float SENSITIVITY = 8;
	/**
	 * 判断是否正在记录中
	 */
	public static Boolean flag = false;
	/**
	 * 当前记步
	 */
	public static int CURRENT_SETP = 0;
	/**
	 * 保留原始数据
	 */
	private static long start_way_1 = 0, end_way_1 = 0; // 运动起步位移1——终点
	/**
	 * Each motion band keeps its own last-sample time in milliseconds. A start value of 0 makes
	 * the first interval longer than 5 seconds, so the first sample in a band only resets
	 * step_check.
	 */
	private static long start_way_2 = 0, end_way_2 = 0; // 运动起步位移2——终点

	/**
	 * Serves as both the notification id and the startForeground id, so the Handler's later notify
	 * calls redraw the foreground notification.
	 */
	private int STATUS_BAR_ID = 19172439;
	/**
	 * Request code of the daily alarm PendingIntent; onDestroy cancels the alarm through that same
	 * PendingIntent.
	 */
	private int STATUS_ALARM_ID = 19172440;
	/**
	 * Rate rules read by initRate, each with an int "section" and a numeric string "value".
	 */
	private List<PathMap> list_rule = new ArrayList<PathMap>();

	private SensorManager sensorManager;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Formats a rate with two decimals, e.g. 1.5 becomes "1.50".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");
	/**
	 * The *_temp fields hold the previous sample. They start at 0, so the first magnitude is the
	 * length of the first reading itself.
	 */
	private float x = 0, y = 0, z = 0, x_temp = 0, y_temp = 0, z_temp = 0;

	private Message message;
	private HttpKit httpKit = HttpKit.create();
	private Intent intent_up = null;
	private Bundle bundle_up = null;
	private Intent intent_today = null;
	private Bundle bundle_today = null;
	public static final String RUNCLEAR_ACTION = "org.corn.run.action.RUNCLEAR_ACTION";
	public static final String RUNREFRESH_ACTION = "org.corn.run.action.RUNREFRESH_ACTION";
	/**
	 * Server count for today; while it is 0 the Handler falls back to the _STEP_TODAY preference.
	 */
	private int step_today = 0;
	private int step_total = 0;
	private SharedPreferences preferences;
	/**
	 * Number of qualifying intervals seen in a row, shared by both motion bands.
	 */
	private int step_check = 0;
	public RunStopReceiver runStopReceiver;
	private RunClearReceiver clearReceiver;
	private RunRefreshReceiver runRefreshReceiver;
	private PrintWriter pw = null;

	private Intent intent_alarm = null;
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent_alarm = null;

	public class RunStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	}

	/**
	 * Also receives the RUNCLEAR_ACTION broadcasts that clearStep sends, so a server reply zeroes
	 * CURRENT_SETP here. A missing extra gives 0.
	 */
	public class RunClearReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CURRENT_SETP = 0;
			step_today = intent.getIntExtra("step_today", 0);
			step_total = intent.getIntExtra("step_total", 0);
		}
	}

	public class RunRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearStep();
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread creating the service, so
	 * notification updates run there whatever thread posts the message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Int additions run left to right before the string join. For example, step_today
				// 1200 and CURRENT_SETP 30 show "1230步".
				notification.contentView.setTextViewText(
						R.id.tv_notification_step,
						(step_today != 0 ? step_today : preferences.getInt(
								"_STEP_TODAY", 0)) + CURRENT_SETP + "步");
				notificationManager.notify(STATUS_BAR_ID, notification);
				// At each nonzero multiple of 50 the rate is refreshed and the count uploaded. A
				// successful upload resets CURRENT_SETP to 0, so the next upload comes 50 steps
				// later.
				if (CURRENT_SETP != 0 && CURRENT_SETP % 50 == 0) {
					initRate();
					notificationManager.notify(STATUS_BAR_ID, notification);
					upSteps(CURRENT_SETP);
				}
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The intents and bundles are reused for every broadcast, so each one carries the values
		// most recently put into them.
		preferences = Common.getSharedPreferences(getApplicationContext());
		intent_up = new Intent("org.corn.run.action.RUNUP_ACTION");
		bundle_up = new Bundle();
		intent_today = new Intent("org.corn.run.action.RUNTODAY_ACTION");
		bundle_today = new Bundle();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		InitReceiver();
		InitClearStepReceiver();
		// Rules load before the notification is built, because InitNotification calls initRate.
		// The notification must exist before InitSensor, since sensor events lead to Handler
		// messages that dereference it.
		InitRateRule();
		InitNotification();
		initRate();
		InitSensor();
		initAlarm();
		bundle_up.putInt("step", CURRENT_SETP);
		sendBroadcast(intent_up.putExtras(bundle_up));

		return super.onStartCommand(intent, Service.START_REDELIVER_INTENT,
				startId);
	}

	private void initAlarm() {
		// Only the first start schedules the alarm and registers the refresh receiver.
		if (intent_alarm == null) {
			intent_alarm = new Intent(this, AlarmReceiver.class);
			pendingIntent_alarm = PendingIntent.getBroadcast(this,
					STATUS_ALARM_ID, intent_alarm, 0);
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			// Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day. The
			// alarm first fires at the coming midnight and then every INTERVAL_DAY.
			calendar.set(Calendar.HOUR_OF_DAY, 24);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent_alarm);

			if (runRefreshReceiver == null) {
				runRefreshReceiver = new RunRefreshReceiver();
				IntentFilter intentFilter = new IntentFilter(RUNREFRESH_ACTION);
				registerReceiver(runRefreshReceiver, intentFilter);
			}
		}
	}

	private void InitReceiver() {
		// onDestroy unregisters all three receivers that these guarded methods register.
		if (runStopReceiver == null) {
			runStopReceiver = new RunStopReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"org.corn.run.action.RUNSTOP_ACTION");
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

	@SuppressWarnings("deprecation")
	/**
	 * 初始化通知栏
	 */
	private void InitNotification() {
		// Not guarded, so each start builds a new Notification and replaces the one under
		// STATUS_BAR_ID. Its step text is based on the _STEP_TODAY preference, not step_today.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 启动通知管理器
		notification = new Notification(); // 实例化通知栏
		notification.icon = R.drawable.icon_logo; // 设置状态栏中的小图片
		notification.contentView = new RemoteViews(getPackageName(),R.layout.notification_run); // 设置显示的内容
		notification.contentView.setTextViewText(R.id.tv_notification_step,
				preferences.getInt("_STEP_TODAY", 0) + CURRENT_SETP
						+ "步");
		initRate();
		notification.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
		// 用于触发启动 WelcomeActivity 的 Intent
		Intent appIntent = new Intent(this, WelcomeActivity.class);
		appIntent.setAction(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		appIntent
				.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, 0);

		notification.contentIntent = contentIntent; // 执行动作
		notificationManager.notify(STATUS_BAR_ID, notification);
		// Promotes the service to the foreground with the ongoing notification just posted.
		startForeground(STATUS_BAR_ID, notification);
	}

	/**
	 * 初始化传感器
	 */
	private void InitSensor() {
		// Listens at SENSOR_DELAY_GAME; flag becomes true only when the listener is first
		// registered.
		if (sensorManager == null) {
			flag = true;
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); // 获取传感器管理器的实例
			Sensor sensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // 加速度传感器
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 初始化步数规则
	 */
	private void InitRateRule() {
		// When the preference is missing it falls back to "{}". Rules are only added when a "rate"
		// entry exists, and they are appended to any rules already in the list.
		PathMap map_rule = new PathMap(preferences.getString(
				"_STEP_RULE", "{}"));
		if (map_rule.get("rate") != null) {
			list_rule.addAll(map_rule.getList("rate", PathMap.class));
		}
	}

	/**
	 * 初始化收益率
	 */
	private void initRate() {
		// Picks a rate for the day's total: an exact section match, a linear mix between two
		// neighbouring sections, or the last value when above the last section. Example: sections
		// 0→"1" and 1000→"3" with rule 250 give 250/1000 = 0.25, 0.25×2 + 1 = 1.5, shown as
		// "1.50%". Below the first section, or with no rules, the text stays unchanged.
		int rule = step_today + CURRENT_SETP;
		for (int i = 0; i < list_rule.size(); i++) {
			if (rule == list_rule.get(i).getInt("section")) {
				notification.contentView.setTextViewText(
						R.id.tv_notification_rate, df.format(Double
										.parseDouble(list_rule.get(i).getString(
												"value")))
								+ "%");
				break;
			} else if (i != list_rule.size() - 1
					&& rule > list_rule.get(i).getInt("section")
					&& rule < list_rule.get(i + 1).getInt("section")) {
				// 在相邻两个区间之间按比例插值
				notification.contentView.setTextViewText(
						R.id.tv_notification_rate, df
								.format(Double
										.parseDouble((double) (rule - list_rule
												.get(i).getInt("section"))
												/ (list_rule.get(i + 1).getInt(
														"section") - list_rule
														.get(i).getInt(
																"section")) + "")
										* Double.parseDouble((Double
												.parseDouble(list_rule.get(
														i + 1).getString(
														"value")) - Double
												.parseDouble(list_rule.get(i)
														.getString("value")))
												+ "")
										+ Double.parseDouble(list_rule.get(i)
												.getString("value")))
								+ "%");
				break;
			} else if (rule > list_rule.get(list_rule.size() - 1).getInt(
					"section")) {
				// The interpolation check only matches when consecutive sections ascend.
				notification.contentView.setTextViewText(
						R.id.tv_notification_rate, df.format(Double
										.parseDouble(list_rule.get(
												list_rule.size() - 1).getString(
												"value")))
								+ "%");
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering follows super.onDestroy and uses the same listener and receiver instances
		// registered at start.
		flag = false;
		notificationManager.cancelAll();
		sensorManager.unregisterListener(this);
		alarmManager.cancel(pendingIntent_alarm);
		unregisterReceiver(clearReceiver);
		unregisterReceiver(runStopReceiver);
		unregisterReceiver(runRefreshReceiver);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		// Locks on the service so the shared sample fields and counters change as one unit.
		synchronized (this) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// The magnitude is the length of the change between this sample and the previous
				// one, not the raw acceleration.
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];

				// 与上一次采样的加速度差值
				double magnitude = Math.sqrt((x - x_temp) * (x - x_temp)
						+ (y - y_temp) * (y - y_temp) + (z - z_temp) * (z - z_temp));

				x_temp = x;
				y_temp = y;
				z_temp = z;

				/***************** 第1种情况:手机水平位置不动或匀速运动 *****************/

				if (magnitude > 1.5 && magnitude < 4) {

					// A change between 1.5 and 4 counts as a step candidate. A gap over 5 s resets
					// step_check, a gap of 200 ms or less is ignored, and in every case the
					// timestamp moves forward.
					end_way_1 = System.currentTimeMillis();

					if ((end_way_1 - start_way_1) > 5 * 1000) {
						step_check = 0;
					} else if ((end_way_1 - start_way_1) > 200) {
						// Ten qualifying intervals must pass before anything is counted. On the
						// eleventh, step_check is 10, so 10 is added at once, then 1 more, making
						// the jump 11. Each later interval adds 1.
						if (step_check >= 10) {
							if (step_check == 10) {
								CURRENT_SETP += step_check;
								step_check++;
							}
							CURRENT_SETP++;
							message = handler.obtainMessage();
							message.what = 1;
							handler.sendMessage(message);
							bundle_up.putInt("step", CURRENT_SETP);
							sendBroadcast(intent_up.putExtras(bundle_up));
						} else {
							step_check++;
						}
					}

					start_way_1 = end_way_1;

				}
				/***************** 第2种情况:手机摆动 *****************/

				else if (magnitude > 5 && magnitude < 8) {

					// Changes between 5 and 8 follow the same rules with their own timestamps but
					// share step_check, so intervals from either band build toward the same 10.
					end_way_2 = System.currentTimeMillis();

					if ((end_way_2 - start_way_2) > 5 * 1000) {
						step_check = 0;
					} else if (end_way_2 - start_way_2 > 200) {
						if (step_check >= 10) {
							if (step_check == 10) {
								CURRENT_SETP += step_check;
								step_check++;
							}
							CURRENT_SETP++;
							message = handler.obtainMessage();
							message.what = 1;
							handler.sendMessage(message);
							bundle_up.putInt("step", CURRENT_SETP);
							sendBroadcast(intent_up.putExtras(bundle_up));
						} else {
							step_check++;
						}
					}

					start_way_2 = end_way_2;
				}

			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private PathMap map_up;

	/**
	 * 上传步数
	 * 
	 * @param steps 本次上传的步数
	 */
	private void upSteps(int steps) {
		// map_up is reused across uploads; each call overwrites the token and num keys.
		if (map_up == null) {
			map_up = new PathMap();
		}
		map_up.put("token", preferences.getString("_USER_TOKEN", ""));
		map_up.put("num", steps);

		// Asynchronous post. On success the server's lastnum becomes today's base and CURRENT_SETP
		// restarts at 0. On failure nothing changes, so CURRENT_SETP keeps growing and the next
		// upload sends the larger count.
		httpKit.post("/Client/GetIncome/addMove/alt/json", map_up, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				if (result.get("show_data") != null) {
					PathMap show_data = result.getPathMap("show_data");
					preferences.edit()
							.putInt("_STEP_TODAY",
									show_data.getInt("lastnum")).commit();
					CURRENT_SETP = 0;
					step_today = show_data.getInt("lastnum");
					bundle_today.putInt("step_today",
							show_data.getInt("lastnum"));
					bundle_today.putInt("step_total",
							show_data.getInt("allnum"));
					bundle_today.putInt("step", CURRENT_SETP);
					sendBroadcast(intent_today.putExtras(bundle_today));
				}
			}

			@Override
			public void fail(HttpError result) {

			}
		});
	}

	/**
	 * 清空步数
	 */
	private void clearStep() {
		// Sends the steps not yet uploaded to a second endpoint.
		PathMap map = new PathMap();
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		map.put("num", CURRENT_SETP);

		httpKit.post("/Client/GetIncome/getIncome/alt/json", map, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				if (result.get("show_data") != null) {
					PathMap show_data = result.getPathMap("show_data");
					step_today = show_data.getInt("num");
					step_total = show_data.getInt("allnum");

					// The service's own RunClearReceiver picks up this broadcast and resets
					// CURRENT_SETP.
					Intent intent_clear = new Intent(RUNCLEAR_ACTION);
					Bundle bundle_clear = new Bundle();
					bundle_clear.putInt("step_today", step_today);
					bundle_clear.putInt("step_total", step_total);
					sendBroadcast(intent_clear.putExtras(bundle_clear));

					preferences.edit()
							.putInt("_STEP_TOTAL",
									show_data.getInt("allnum")).commit();
					preferences.edit()
							.putInt("_STEP_TODAY",
									show_data.getInt("num")).commit();

					// Redraws the notification with the new step_today.
					message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);

					bundle_up.putInt("step", CURRENT_SETP);
					sendBroadcast(intent_up.putExtras(bundle_up));
				}
			}

			@Override
			public void fail(HttpError result) {
				// On failure, listeners, RunClearReceiver and the stored totals are all set to 0.
				Intent intent_clear = new Intent(RUNCLEAR_ACTION);
				Bundle bundle_clear = new Bundle();
				bundle_clear.putInt("step_today", 0);
				bundle_clear.putInt("step_total", 0);
				sendBroadcast(intent_clear.putExtras(bundle_clear));

				preferences.edit().putInt("_STEP_TOTAL", 0).commit();
				preferences.edit().putInt("_STEP_TODAY", 0).commit();
			}
		});
	}
}
