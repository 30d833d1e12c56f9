/*
 * Drives the step counter service through a stop and a fresh start. start() starts and binds the
 * service, the connection gives the binder a callback that writes each reported count into today,
 * and counter() feeds raw sensor values. The minute tick is sent before the stop so that a saved
 * count exists for the restarted service. today is reset to -1 before the restart, so the wait
 * that follows passes only on a value the new service reports. The test ends by sending the stop
 * action and checking that the scheduled alarm is gone.
 */
package com.ralterex.run.service;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.counter;
import static com.ralterex.run.main.MainScreen.idle;
import static com.ralterex.run.main.MainScreen.serverSteps;
import static com.ralterex.run.main.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.os.IBinder;

import com.ralterex.run.Wait;
import com.ralterex.run.callback.PedometerCallBack;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.util.PathMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import stubserver.ServiceHost;

/**
 * The hardware step counter service: today's count, saved each minute, is kept across a restart of the service
 * without a reboot (the counter's raw value since boot is not added to it again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class StepCounterServiceTest {

	/**
	 * Last step count the service reported through either callback, or -1 when none has arrived
	 * since the last reset.
	 */
	private int today = -1;

	/**
	 * Installs the pedometer callback as soon as the binder arrives; the local and the networked
	 * update both write to today.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((StepCounterService.RunBinder) binder).setPedometerCallBack(new PedometerCallBack() {
				@Override
				public void updatePedometer(int step) {
					today = step;
				}

				@Override
				public void updatePedometerNet(int todayStep, String km, String kcal, String money, String profit,
						String weekStep, String weekTarget, String weekLast, int weekPercent, int status, String message,
						List<PathMap> ads) {
					today = todayStep;
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Both starts and binds the service, then runs the looper so the connection's callback is
	 * installed before any counter value is fed.
	 */
	private Intent start() {
		Intent intent = new Intent(app(), StepCounterService.class);
		app().startService(intent);
		app().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		idle();
		return intent;
	}

	@Test
	public void aRestartWithoutARebootKeepsTodaysCountAndUploadsIt() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		Intent intent = start();
		// The first raw value serves as the zero point, so 5000 then 5040 gives 40 steps for
		// today.
		counter(5000);
		counter(5040);
		assertEquals(40, today);
		// The minute tick is sent before the stop so today's 40 is saved and can be read back
		// after the restart.
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();

		// The service is unbound as well as stopped, because a bound service would otherwise stay
		// alive; reap then lets the test check that no instance remains.
		app().unbindService(connection);
		app().stopService(intent);
		ServiceHost.reap();
		assertNull(ServiceHost.running(StepCounterService.class));

		today = -1;
		start();
		Wait.until(() -> today == 40);
		// After the restart, 5050 is the new zero point and the saved 40 stays as it is. The next
		// value, 5060, adds 10, which gives 50.
		counter(5050);
		assertEquals(40, today);
		counter(5060);
		assertEquals(50, today);
		// Waits a little over five seconds before sending a fresh start command; after that
		// command the server's count for the user must match the shown figure for 50.
		Thread.sleep(5100);
		app().startService(intent);
		Wait.until(() -> serverSteps(user) == shown(50));

		// logging out stops the service, and its hourly restart too
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// An alarm must be scheduled while the service runs, so the check after the stop action
		// proves that the stop action removed it.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		app().sendBroadcast(new Intent("org.corn.run.action.STEP_STOP"));
		idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
