/*
 * Feeds fake accelerometer samples to the two step-counting services and checks the counts they
 * upload to the stub server, the preferences they write and the broadcasts they send. RunUpService
 * must upload at fifty steps and hand the remainder over when AlarmReceiver fires, send nothing
 * once the token is gone, and stop itself on the stop broadcast. RunStepService must upload at a
 * hundred steps and report the total with its pending steps.
 */
package com.ralterex.run.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.ralterex.run.Wait;
import com.ralterex.run.main.MainActivity;
import com.ralterex.run.main.OldUser;
import com.ralterex.run.receiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.LocalDate;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The old step counting (issue 12, job 3): RunUpService with AlarmReceiver, and RunStepService. */
@RunWith(RobolectricTestRunner.class)
public class RunUpServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = OldUser.prefs();
	/**
	 * Registered with the shadow sensor manager in setUp so the services find an accelerometer
	 * when created.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * The signed-in user's record on the stub server, where the uploaded steps per day are kept.
	 */
	private Map<String, Object> user;
	/**
	 * Counts samples across calls to walk so the swing keeps alternating between walks.
	 */
	private int sample;

	@Before
	public void setUp() throws Exception {
		user = OldUser.signedIn(0, 0);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/** Walks with the phone (the services time steps by the wall clock): a swinging sample every 210 ms. */
	private void walk(SensorEventListener service, float swing, BooleanSupplier until) throws Exception {
		// At most 40 samples, about 8.4 seconds, before the final assertion fails the test.
		for (int i = 0; i < 40 && !until.getAsBoolean(); i++) {
			Thread.sleep(210);
			service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {sample++ % 2 == 0 ? swing : 0, 0, 9.8f}).build());
			// Idling after each sample runs whatever the service posted, such as an upload or
			// broadcast.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(until.getAsBoolean());
	}

	private int stepsToday() {
		// Reads today's date key in the user's steps map on the stub server.
		return ((Number) ((Map<?, ?>) user.get("steps")).get(LocalDate.now().toString())).intValue();
	}

	@Test
	public void runUpServiceUploadsEveryFiftyStepsAndSyncsTheRestAtMidnight() throws Exception {
		// Starting the static counter at 39 means 11 steps reach the first upload.
		RunUpService.CURRENT_SETP = 39;
		ServiceController<RunUpService> c = Robolectric.buildService(RunUpService.class).create().startCommand(0, 1);
		assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
		// The counter may be reset to 0 right after the upload, so reaching 50 on the server also
		// ends the walk.
		walk(c.get(), 2f, () -> RunUpService.CURRENT_SETP == 50 || stepsToday() == 50);
		// After the upload the counter is back to 0 and today's stored total is 50.
		Wait.until(() -> RunUpService.CURRENT_SETP == 0 && prefs.getInt("_STEP_TODAY", 0) == 50);
		assertEquals(50, stepsToday());
		assertEquals(50, OldUser.lastBroadcast(MainActivity.RUNTODAY_ACTION).getIntExtra("step_today", 0));

		walk(c.get(), 2f, () -> RunUpService.CURRENT_SETP == 7);
		// The alarm uploads the 7 steps counted since, so 50 + 7 = 57.
		new AlarmReceiver().onReceive(app, new Intent());
		Wait.until(() -> prefs.getInt("_STEP_TODAY", 0) == 57);
		assertEquals(57, stepsToday());
		assertEquals(57, OldUser.lastBroadcast(RunUpService.RUNCLEAR_ACTION).getIntExtra("step_today", 0));
		assertEquals(0, RunUpService.CURRENT_SETP);

		// Without a token the alarm sends no broadcast at all, which is what the unchanged count
		// checks.
		prefs.edit().remove("_USER_TOKEN").commit();
		int sent = shadowOf(app).getBroadcastIntents().size();
		new AlarmReceiver().onReceive(app, new Intent());
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		app.sendBroadcast(new Intent("org.corn.run.action.RUNSTOP_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		// The stop action makes the service stop itself.
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	@Test
	public void runStepServiceUploadsEveryHundredSteps() throws Exception {
		// Starting the stored count at 96 means four steps reach the upload.
		prefs.edit().putInt("_STEP", 96).commit();
		ServiceController<RunStepService> c = Robolectric.buildService(RunStepService.class).create().startCommand(0, 1);
		// This service is walked with a larger swing than RunUpService.
		walk(c.get(), 10f, () -> prefs.getInt("_STEP", 0) == 100);
		Wait.until(() -> prefs.getInt("_STEP_TODAY", 0) == 100);
		assertEquals(100, stepsToday());
		assertEquals(0, prefs.getInt("_STEP", -1)); // the uploaded steps are counted by the server now
		walk(c.get(), 10f, () -> prefs.getInt("_STEP", 0) == 2);
		// The broadcast adds the uploaded 100 to the 2 pending steps.
		assertEquals("102", OldUser.lastBroadcast("org.corn.run.action.RUNUP_ACTION").getStringExtra("step"));
		c.destroy();
	}
}
