/*
 * Tests of the app's start. The welcome screen routes by the saved token: without one it opens the
 * sensor test's passed screen when an accelerometer exists and the failed screen otherwise; with
 * one it opens the main screen, or the gesture lock first when SET_SIGN is set. A third test taps
 * the passed screen and checks the anonymous registration against the stub server.
 */
package com.ralterex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.person.PersonCheckSignPwd;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The app's start: where the launcher leads, and the anonymous registration through the server. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds and sets up an activity of the given type and returns the intent it started, or null
	 * when it started none.
	 */
	private Intent next(Class<? extends android.app.Activity> type) {
		ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(type).setup();
		return shadowOf(c.get()).getNextStartedActivity();
	}

	/**
	 * Registers a sensor of the given type with the shadow SensorManager, so the next welcome
	 * screen finds it.
	 */
	private void addSensor(int type) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
	}

	@Test
	public void withoutTokenASensorDeviceGoesToTheTestPassedScreenAndOthersToTheFailedOne() {
		// No sensor is registered at first, so the device counts as failing the test.
		assertEquals(RunTestNoActivity.class.getName(), next(WelcomeActivity.class).getComponent().getClassName());
		addSensor(Sensor.TYPE_ACCELEROMETER);
		assertEquals(RunTestOkActivity.class.getName(), next(WelcomeActivity.class).getComponent().getClassName());
	}

	@Test
	public void withTokenTheGestureLockComesBeforeTheMainScreen() {
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", "t1").commit();
		assertEquals(DabuMainActivity.class.getName(), next(WelcomeActivity.class).getComponent().getClassName());
		// With SET_SIGN set, the gesture check comes before the main screen.
		Common.getSharedPreferences(app).edit().putBoolean("SET_SIGN", true).commit();
		assertEquals(PersonCheckSignPwd.class.getName(), next(WelcomeActivity.class).getComponent().getClassName());
	}

	@Test
	public void theTestScreenRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
		Wait.server();
		// The registration is expected to need the phone state permission, so it is granted first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		RunTestOkActivity ok = Robolectric.buildActivity(RunTestOkActivity.class).setup().get();
		ok.findViewById(R.id.tv_test_ok).performClick();
		Wait.until(ok::isFinishing);
		// The stub server records that the register call arrived over HTTPS.
		assertTrue(stubserver.StubServer.overHttps("Authentication/NewRegister/BeginInto"));
		assertEquals(DabuMainActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
		String token = Common.getSharedPreferences(app).getString("_USER_TOKEN", "");
		// The saved token has 32 characters and must belong to a user that the stub server knows.
		assertEquals(32, token.length());
		assertTrue(stubserver.StubServer.users().stream().anyMatch(u -> token.equals(u.get("token"))));
	}
}
