package com.ralterex.run.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.View;

import com.ralterex.run.Wait;
import com.ralterex.run.main.fragment.RunFragment;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.RunDiskView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;

import stubserver.StubServer;

/** Set-up shared by area A's tests: a signed-in user, a step counter, the server's answers and pages. */
public final class MainScreen {

	private static Sensor counter;
	private static float counted;

	/** Starts the server and signs a new server user in on the device (token and id in the prefs). */
	public static Map<String, Object> signIn() throws Exception {
		Wait.server();
		Map<String, Object> user = StubServer.newUser();
		Common.getSharedPreferences(app()).edit().putString("_USER_TOKEN", (String) user.get("token"))
				.putString("_USER_ID", (String) user.get("id")).commit();
		return user;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Gives the device a sensor of that type. */
	public static Sensor sensor(int type) {
		Sensor s = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
		if (type == Sensor.TYPE_STEP_COUNTER) {
			counter = s;
		}
		return s;
	}

	/** One event of the hardware step counter with this value (steps since the device's boot). */
	public static void counter(float value) {
		counted = value;
		send(counter, value);
	}

	/** Walks n steps on the hardware step counter. */
	public static void walk(int n) {
		counter(counted + n);
	}

	public static void send(Sensor s, float... values) {
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Steps as the app shows and the server counts them: doubled on Saturdays. */
	public static int shown(int steps) {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? steps * 2 : steps;
	}

	/** The steps the server holds for the user today (0 when none). */
	@SuppressWarnings("unchecked")
	public static int serverSteps(Map<String, Object> user) {
		Object v = ((Map<String, Object>) user.get("steps")).get(LocalDate.now().toString());
		return v == null ? 0 : ((Number) v).intValue();
	}

	/** The sport tab of the home screen (ids like img_share recur in the other tabs). */
	public static RunFragment sport(DabuMainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RunFragment) {
				return (RunFragment) f;
			}
		}
		throw new AssertionError("no RunFragment");
	}

	/** The rate text the gauge draws. */
	public static String gauge(RunDiskView view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text;
	}

	/** The view with that id in the shown dialog that has one, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T inDialog(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				return (T) d.findViewById(id);
			}
		}
		return null;
	}

	/** The next activity started (from anywhere) that is of this class, or null; earlier others are skipped. */
	public static Intent started(Class<? extends Activity> type) {
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** The page the server answers for a URL, as a WebView would load it. */
	public static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return c.getResponseCode() + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private MainScreen() {
	}
}
