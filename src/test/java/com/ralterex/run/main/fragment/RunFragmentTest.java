/*
 * Drives the sport tab of the main activity under Robolectric against the stub server, with the
 * sensor, walking, display and server helpers imported from MainScreen. Most tests sign a user in,
 * give the device one kind of step sensor and build the activity. They then check which step
 * service ServiceHost reports running, what the tab shows, and what the server holds after
 * refresh. refresh sleeps on the real clock before each upload, so those tests take seconds. The
 * last two tests cover a device with no step sensor coming from the failed sensor test screen, and
 * the offline banner with the guide overlay.
 */
package com.ralterex.run.main.fragment;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.counter;
import static com.ralterex.run.main.MainScreen.gauge;
import static com.ralterex.run.main.MainScreen.idleFor;
import static com.ralterex.run.main.MainScreen.sensor;
import static com.ralterex.run.main.MainScreen.serverSteps;
import static com.ralterex.run.main.MainScreen.shown;
import static com.ralterex.run.main.MainScreen.started;
import static com.ralterex.run.main.MainScreen.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralterex.run.NormalWebActivity;
import com.ralterex.run.R;
import com.ralterex.run.RunTestNoActivity;
import com.ralterex.run.Wait;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.main.ChartViewActivity;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.service.StepAlgorithmService;
import com.ralterex.run.service.StepCounterService;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.RunDiskView;
import com.ralterex.run.widget.VerticalAutoScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Map;

import stubserver.ServiceHost;
import stubserver.StubServer;

/** The sport tab: steps from the step services, the upload to the server and what its reply shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class RunFragmentTest {

	private DabuMainActivity main;

	/**
	 * Throws a ClassCastException if id is not a TextView; main must be set before any call.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Pulls to refresh once the service's 5 s pause between uploads (on the real clock) has passed. */
	private void refresh() throws InterruptedException {
		// 5100 ms is the 5000 ms pause plus a 100 ms margin. onRefresh is then called on the sport
		// fragment directly, with no pull gesture.
		Thread.sleep(5100);
		MainScreen.sport(main).onRefresh();
	}

	private void openMain() throws InterruptedException {
		main = Robolectric.buildActivity(DabuMainActivity.class).setup().get();
		// openMain returns only once the fund view shows 10000.00, so a server reply has reached
		// the tab before the test goes on.
		Wait.until(() -> text(R.id.tv_run_fund).equals("10000.00"));
	}

	@Test
	public void counterStepsAreShownUploadedOnRefreshAndTheServersIncomeAndAdsShown() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		sensor(Sensor.TYPE_STEP_COUNTER);
		openMain();
		// the server's settings, each kept under its own key, asked for over HTTPS
		SharedPreferences prefs = Common.getSharedPreferences(app());
		Wait.until(() -> prefs.contains("_ADVERTISEMENT_VERSION") && prefs.contains("_AD_CHANNEL"));
		// Removing _AD_CHANNEL and then calling the private getRateRule by reflection shows that
		// this call alone writes the key back.
		prefs.edit().remove("_AD_CHANNEL").commit();
		ReflectionHelpers.callInstanceMethod(MainScreen.sport(main), "getRateRule");
		Wait.until(() -> prefs.contains("_AD_CHANNEL"));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getSetData"));
		assertEquals(StubServer.settings().get("task_android_num_date"), prefs.getString("_TASK_GET_NUM_DATE", null));
		assertEquals(StubServer.settings().get("task_android_channel"), prefs.getString("_TASK_CHANNEL", null));
		// With a step counter present, the counter service runs and the algorithm service is not
		// started.
		assertNotNull(ServiceHost.running(StepCounterService.class));
		assertNull(ServiceHost.running(StepAlgorithmService.class));

		counter(3000);
		walk(60);
		walk(60);
		// 120 is the sum of the two walks; shown turns a step count into the figure the tab should
		// display.
		assertEquals(String.valueOf(shown(120)), text(R.id.tv_run_step));

		refresh();
		// The upload carries the displayed figure, so the server's count for the user must equal
		// shown(120).
		Wait.until(() -> serverSteps(user) == shown(120));
		@SuppressWarnings("unchecked")
		double income = ((Number) ((Map<String, Object>) user.get("income")).get(LocalDate.now().toString())).doubleValue();
		Wait.until(() -> text(R.id.tv_run_profit).equals(String.format("%.2f", income)));
		// Distance is 0.0007 km and energy 0.04 kcal per step; for a figure of 120 that gives
		// 0.084, printed as 0.08, and 4.8.
		assertEquals(String.format("%.2f公里|%.1f千卡", shown(120) * 0.0007, shown(120) * 0.04), text(R.id.tv_run_data));
		idleFor(600);
		// Gauge rate is 2 plus 2 per 5000 steps. For 120 steps that is 2 + 240/5000 = 2.048,
		// printed as 2.05%.
		assertEquals(String.format("%.2f%%", 2 + shown(120) * 2 / 5000.0), gauge((RunDiskView) main.findViewById(R.id.rdv_run)));

		VerticalAutoScrollView ads = (VerticalAutoScrollView) main.findViewById(R.id.top_autoscrllo);
		assertEquals(2, ads.getChildCount());
		assertEquals("每天一万步，收益翻一番", ((TextView) ((ViewGroup) ads.getChildAt(0)).getChildAt(1)).getText().toString());
		ads.getChildAt(0).performClick();
		assertEquals("http://api.steps.example/web/activity/double.html",
				started(NormalWebActivity.class).getStringExtra("open_url"));
		ads.getChildAt(1).performClick();
		assertNotNull(started(InvitationWebActivity.class));
		main.findViewById(R.id.lin_run_step).performClick();
		assertNotNull(started(ChartViewActivity.class));
	}

	@Test
	public void theGaugeRateFollowsTheRulesAtASectionAndBeyondTheLast() throws Exception {
		MainScreen.signIn();
		sensor(Sensor.TYPE_STEP_COUNTER);
		openMain();
		RunDiskView gauge = (RunDiskView) main.findViewById(R.id.rdv_run);
		counter(1000);
		// Walks whichever amount makes the tab read 5000: 5000 when shown leaves a count
		// unchanged, otherwise 2500.
		walk(shown(5000) == 5000 ? 5000 : 2500);
		refresh();
		Wait.until(() -> text(R.id.tv_run_step).equals("5000"));
		Wait.until(() -> text(R.id.tv_run_profit).equals("1.10"));
		idleFor(600);
		// At 5000 steps the first test's formula also gives 2 + 10000/5000 = 4.00%.
		assertEquals("4.00%", gauge(gauge));

		walk(20000);
		refresh();
		Wait.until(() -> text(R.id.tv_run_profit).equals("2.19"));
		idleFor(600);
		// At 25000 steps that formula would give 2 + 50000/5000 = 12%; the expected 8.00% comes
		// from the rule past the last section.
		assertEquals("8.00%", gauge(gauge));
	}

	@Test
	public void anAccelerometerOnlyDeviceCountsAndUploadsStepsWithTheAlgorithmService() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER);
		ActivityController<DabuMainActivity> screen = Robolectric.buildActivity(DabuMainActivity.class).setup();
		main = screen.get();
		assertNotNull(ServiceHost.running(StepAlgorithmService.class));
		// Twelve samples alternate z between 6 and 14. Each sample moves both the looper clock and
		// the real clock on by 150 ms, so the two stay in step.
		for (int i = 0; i < 12; i++) {
			MainScreen.send(acc, 0, 0, i % 2 == 0 ? 6 : 14);
			idleFor(150);
			Thread.sleep(150);
		}
		String steps = text(R.id.tv_run_step);
		// From six high samples, the tab must show at least shown(4).
		assertTrue(steps, Integer.parseInt(steps) >= shown(4));
		refresh();
		// The server's count must match the figure the tab showed before the refresh.
		Wait.until(() -> serverSteps(user) == Integer.parseInt(steps));
		Wait.until(() -> text(R.id.tv_run_fund).equals("10000.00"));

		// logging out stops the service for good: no hourly restart, and none of its receivers stays
		app().sendBroadcast(new Intent("org.corn.run.action.STEP_STOP"));
		MainScreen.idle();
		screen.pause().stop().destroy();
		ServiceHost.reap();
		assertNull(ServiceHost.running(StepAlgorithmService.class));
		// No alarm may stay scheduled, so nothing starts the service again later.
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		// The prefix match also covers nested and anonymous receiver classes, whose names begin
		// with the service's name and a dollar sign.
		assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(StepAlgorithmService.class.getName())));
	}

	@Test
	public void aDeviceWithoutStepSensorsGoesOnFromTheFailedTestToTheMainScreen() throws Exception {
		Wait.server();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		RunTestNoActivity no = Robolectric.buildActivity(RunTestNoActivity.class).setup().get();
		no.findViewById(R.id.tv_test_no).performClick();
		Wait.until(no::isFinishing);
		assertTrue(StubServer.overHttps("Authentication/NewRegister/BeginInto"));
		// The main screen is built from the intent the failed sensor test screen started, so it
		// gets the extras that screen passes.
		main = Robolectric.buildActivity(DabuMainActivity.class, shadowOf(no).getNextStartedActivity()).setup().get();
		// With no step sensor, the count stays at 0.
		assertEquals("0", text(R.id.tv_run_step));
	}

	@Test
	public void theNetworkBannerShowsWhileOfflineAndTheGuideOpensAndCloses() throws Exception {
		MainScreen.signIn();
		sensor(Sensor.TYPE_STEP_COUNTER);
		openMain();
		View banner = main.findViewById(R.id.relin_net);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline once the connectivity broadcast below is handled.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		MainScreen.idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		MainScreen.idle();
		// The banner goes back to INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, banner.getVisibility());

		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		// The guide is added as a new child of the window's decor view, so the child count shows
		// whether it is up.
		int layers = decor.getChildCount();
		main.findViewById(R.id.img_run_lbs).performClick();
		assertEquals(layers + 1, decor.getChildCount());
		View layer = decor.getChildAt(layers);
		// Five taps page through the guide without closing it; only the close button removes the
		// layer.
		for (int page = 0; page < 5; page++) {
			layer.performClick();
		}
		assertEquals(layers + 1, decor.getChildCount());
		layer.findViewById(R.id.guide_close).performClick();
		assertEquals(layers, decor.getChildCount());
	}
}
