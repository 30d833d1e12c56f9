package com.ralterex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.ralterex.run.util.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The phone of a GPS run test: a step counter, GPS switched on, a signed-in user. AMap's location client takes a
 * GPS fix without satellites in its extras, or without speed, altitude and bearing, for a mock and drops it; it
 * hands on at most one fix each 3 s, and while no GPS fix is fresher than that it hands on an older one again. So a
 * place is held for 3 s of fixes, one a second, and the clock moves 100 ms at a time with every looper run.
 */
final class GpsDevice {

	final Application app = RuntimeEnvironment.getApplication();
	final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
	final Map<String, Object> user;
	ActivityController<GoSportActivity> screen;
	private float total = 1000;

	GpsDevice() throws Exception {
		Wait.server();
		user = StubServer.newUser();
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) user.get("token"))
				.putBoolean("isSignAlert", false).commit();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(counter);
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Opens the run screen and lets the map draw once, which tells the screen the map has loaded. */
	GoSportActivity open() {
		screen = Robolectric.buildActivity(GoSportActivity.class).setup();
		draw(screen.get());
		pass(100);
		return screen.get();
	}

	/** Steps the service has counted today (its first event sets the day's start). */
	int counted() {
		return (int) total - 1000;
	}

	/** The run of record(), kept ("完成运动"); returns once the upload has been answered. */
	void run(GoSportActivity a) throws Exception {
		record(a);
		answer("完成运动");
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A run of three places 111 m apart with 10 steps before each, ended: up to the question whether to keep it. */
	void record(GoSportActivity a) {
		walk(a);
		end(a);
	}

	/** A run started, then three places 111 m apart with 10 steps before each, not yet ended. */
	void walk(GoSportActivity a) {
		steps(0);
		at(30, 120);
		tap(a, R.id.tv_misport_main);
		at(30, 120);
		for (int i = 1; i <= 3; i++) {
			steps(10);
			at(30 + i * 0.001, 120);
		}
	}

	/** "暂停", then "结束" held. */
	static void end(GoSportActivity a) {
		tap(a, R.id.tv_misport_main);
		a.findViewById(R.id.tv_misport_finish).performLongClick();
		pass(100);
	}

	/** The runs the server holds for the user. */
	@SuppressWarnings("unchecked")
	List<Map<String, Object>> trails() {
		return (List<Map<String, Object>>) user.getOrDefault("gps_trails", new ArrayList<>());
	}

	/**
	 * Draws the screen once, as a frame does. Here the map draws itself again and again for a screenshot until the
	 * stack runs out, and catches the error; a frame first asked for that deep would be lost, and with it every later
	 * layout of the app. So the next layout is asked for before the draw.
	 */
	static void draw(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.requestLayout();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Lets ms of device time go by. */
	static void pass(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
					try {
						shadowOf(l).idle();
					} catch (IllegalStateException e) { // it quit meanwhile (a location client left with its screen)
						join(l.getThread(), e);
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void join(Thread t, RuntimeException e) {
		try {
			t.join(2000);
		} catch (InterruptedException ie) {
			throw e;
		}
		if (t.isAlive()) {
			throw e;
		}
	}

	/** Stays at one place for 3 s. */
	void at(double lat, double lng) {
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setAccuracy(5);
			fix.setSpeed(2.5f);
			Bundle extras = new Bundle();
			extras.putInt("satellites", 8);
			fix.setExtras(extras);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations()).simulateLocation(fix);
			pass(1000);
		}
	}

	/** The step counter moves on by n. */
	void steps(int n) {
		total += n;
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {total})
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), counter);
		pass(100);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		pass(100);
	}

	/** Taps the button of the dialog on top that reads text. */
	static void answer(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View b = d.findViewById(R.id.tv_gps_dialog_positive);
		if (!text.equals(((android.widget.TextView) b).getText().toString())) {
			b = d.findViewById(R.id.tv_gps_dialog_negative);
		}
		b.performClick();
		pass(100);
	}
}
