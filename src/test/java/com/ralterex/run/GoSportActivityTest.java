/*
 * Drives the run screen through GpsDevice, a simulated phone with a step counter and GPS fixes,
 * and checks two things: what reaches the stub server, and whether the local "lbs" table still
 * holds an unsent run. The tests open the screen, feed step counts and places, tap its buttons,
 * answer its dialogs and then read the user's trails on the server. They cover a run that is
 * paused and resumed, a run refused for an expired token and offered again, a run finished from
 * Back, one too short to keep, and one ended without network. They also check that the start
 * button waits for GPS and a map draw. One test changes the default time zone, and it is restored
 * after every test.
 */
package com.ralterex.run;

import static com.ralterex.run.GpsDevice.answer;
import static com.ralterex.run.GpsDevice.pass;
import static com.ralterex.run.GpsDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.ralterex.run.callback.PedometerCallBack;
import com.ralterex.run.service.StepCounterService;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.DBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubserver.ServiceHost;

/** Issue 11, job 1: a GPS run on the run screen, uploaded; an unsent run offered again; the rules of a run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class GoSportActivityTest {

	/**
	 * Captured when JUnit creates the instance for each test, so restoreZone puts back the zone
	 * that was in force before that test changed it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The tests treat the presence of the "lbs" table as a kept run not yet uploaded: it exists
	 * after a run ends and is gone after a successful upload or after giving the run up.
	 */
	private static boolean unsent(Context c) {
		DBManager db = new DBManager(c);
		boolean table = db.checkDbIsExists("lbs");
		db.closeDB();
		return table;
	}

	/** Metres of the route: each section's points joined, without the gaps of the pauses. */
	@SuppressWarnings("unchecked")
	private static double length(Object router) {
		double m = 0;
		for (List<Map<String, Double>> section : (List<List<Map<String, Double>>>) router) {
			// Only neighbouring points within one section are joined, so the jump between sections
			// is never counted. For example, 30.004,120 to 30.004,120.002 across the pause adds
			// nothing. Four points 0.001° of latitude apart give three legs of about 111 m.
			for (int i = 1; i < section.size(); i++) {
				m += AMapUtils.calculateLineDistance(
						new LatLng(section.get(i - 1).get("latitude"), section.get(i - 1).get("longitude")),
						new LatLng(section.get(i).get("latitude"), section.get(i).get("longitude")));
			}
		}
		return m;
	}

	@Test
	public void aRunWithAPauseIsUploadedWithTheStepsAndDistanceOfItsRoute() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the run time reads right outside UTC+8 too
		GpsDevice d = new GpsDevice();
		// the home tab holds the step service's callback before the run
		List<Integer> home = new ArrayList<>();
		// The proxy stands in for the home tab's callback and records every count passed to
		// updatePedometer; any other call returns null.
		PedometerCallBack homeTab = (PedometerCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PedometerCallBack.class}, (p, m, args) -> {
					if (m.getName().equals("updatePedometer")) {
						home.add((Integer) args[0]);
					}
					return null;
				});
		// The service is started and bound, and gets the home callback, before the screen opens,
		// so the end of the test can check that the screen hands the callback back.
		Intent service = new Intent(d.app, StepCounterService.class);
		d.app.startService(service);
		d.app.bindService(service, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				((StepCounterService.RunBinder) binder).setPedometerCallBack(homeTab);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);

		GoSportActivity a = d.open();
		// Sends the counter's current total without moving it, giving the service a first reading
		// before the run starts.
		d.steps(0);
		d.at(30, 120);
		tap(a, R.id.tv_misport_main);
		d.at(30, 120);
		// Four places with 10 steps before each: 40 run steps in the first section.
		for (int i = 1; i <= 4; i++) {
			d.steps(10);
			d.at(30 + i * 0.001, 120);
		}
		tap(a, R.id.tv_misport_main);
		assertEquals("继续", text(a, R.id.tv_misport_continue));
		d.steps(25); // paused: not the run's
		d.at(30.004, 120.002);
		tap(a, R.id.tv_misport_continue);
		// Three more places make 30 more steps: 70 in all, the 25 taken while paused excluded.
		for (int i = 1; i <= 3; i++) {
			d.steps(10);
			d.at(30.004 + i * 0.001, 120.002);
		}
		assertTrue(unsent(a));
		GpsDevice.end(a);
		String shown = text(a, R.id.chronometer);
		// Hours and minutes must read 00 for a run of seconds, so a time that picked up the New
		// York offset would fail here.
		assertTrue(shown, shown.matches("00:00:[0-5]\\d"));
		answer("完成运动");
		Wait.until(() -> a.findViewById(R.id.iv_join_to).getVisibility() == View.VISIBLE);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertFalse(unsent(a));

		Map<String, Object> run = d.trails().get(0);
		assertEquals("70", run.get("steps"));
		// The expected value is computed from the 70 run steps with the same expression and
		// compared within 1e-4.
		assertEquals(70 / 92d / 60 * 87 * 2, Double.parseDouble((String) run.get("cal")), 1e-4);
		assertEquals(shown, run.get("utime"));
		// Matches the 2.5 m/s speed that GpsDevice.at sets on every fix.
		assertEquals("2.50", run.get("speed"));
		List<?> router = (List<?>) run.get("router");
		// One section before the pause and one after resuming, with 4 and 3 points.
		assertEquals(2, router.size());
		assertEquals(4, ((List<?>) router.get(0)).size());
		assertEquals(3, ((List<?>) router.get(1)).size());
		double metres = Double.parseDouble((String) run.get("distance"));
		// Within 0.5 m of the summed sections, so the uploaded distance leaves out the pause gap.
		// 3 + 2 legs of about 111 m come to about 555 m, hence the bounds.
		assertEquals(length(router), metres, 0.5);
		assertTrue(metres > 500 && metres < 600);
		assertEquals("70", text(a, R.id.use_step));
		// The screen shows kilometres with two decimals, so about 555 m reads "0.56".
		assertEquals(String.format("%.2f", metres / 1000), text(a, R.id.distance));

		// leaving the screen gives the home tab its callback back
		d.screen.pause().stop().destroy();
		// With the screen destroyed, the service's count must reach the home proxy again;
		// counted() is the counter total minus its starting 1000.
		d.steps(5);
		assertEquals(Integer.valueOf(d.counted()), home.get(home.size() - 1));
	}

	@Test
	public void aRunTheServerRefusesIsOfferedAgainAtTheNextStart() throws Exception {
		GpsDevice d = new GpsDevice();
		String token = (String) d.user.get("token");
		// An invalid token makes the server refuse the upload: no trail, the run stays local and
		// the join button stays GONE.
		Common.getSharedPreferences(d.app).edit().putString("_USER_TOKEN", "expired").commit();
		GoSportActivity a = d.open();
		d.run(a);
		assertTrue(d.trails().isEmpty());
		assertTrue(unsent(a));
		assertEquals(View.GONE, a.findViewById(R.id.iv_join_to).getVisibility());
		d.screen.pause().stop().destroy();

		// With the real token back, the next opening of the screen asks about the unsent run.
		Common.getSharedPreferences(d.app).edit().putString("_USER_TOKEN", token).commit();
		a = d.open();
		assertEquals("您有运动记录没有提交，是否提交?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_gps_dialog_message)).getText().toString());
		answer("提交记录");
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("上传成功,可在历史记录中查看", ShadowToast.getTextOfLatestToast());
		Map<String, Object> run = d.trails().get(0);
		// The run from record(): three places with 10 steps before each.
		assertEquals("30", run.get("steps"));
		assertEquals(length(run.get("router")), Double.parseDouble((String) run.get("distance")), 0.5);
		assertFalse(unsent(a));
		assertNull(Common.getSharedPreferences(d.app).getString("start_time", null));
		d.screen.pause().stop().destroy();

		// Clears the recorded dialogs so that a null latest dialog proves the third opening asked
		// nothing, the run having been sent.
		ShadowDialog.reset();
		d.open();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRunFinishedFromBackIsEndedBeforeItIsUploaded() throws Exception {
		GpsDevice d = new GpsDevice();
		GoSportActivity a = d.open();
		d.walk(a);
		// The first "完成运动" only ends the run: the main button reads "已结束" and the chronometer
		// stays still across 2 s. The second uploads it.
		a.onBackPressed();
		answer("完成运动");
		assertEquals("已结束", text(a, R.id.tv_misport_main));
		String shown = text(a, R.id.chronometer);
		pass(2000);
		assertEquals(shown, text(a, R.id.chronometer));
		answer("完成运动");
		Wait.until(() -> a.findViewById(R.id.iv_join_to).getVisibility() == View.VISIBLE);
		Map<String, Object> run = d.trails().get(0);
		assertTrue(run.get("end_time") != null && !run.get("end_time").equals(run.get("start_time")));
		// Four places visited in walk() yield a section of 3 points.
		assertEquals(3, ((List<?>) ((List<?>) run.get("router")).get(0)).size());
		assertEquals(length(run.get("router")), Double.parseDouble((String) run.get("distance")), 0.5);
	}

	@Test
	public void aRunOfUnder35SecondsAnd50MetresIsNotKept() throws Exception {
		GpsDevice d = new GpsDevice();
		GoSportActivity a = d.open();
		d.steps(0);
		d.at(30, 120);
		tap(a, R.id.tv_misport_main);
		d.at(30, 120);
		// 0.0003° of latitude is about 33 m, and the run lasts a few seconds, so it is below both
		// limits: a toast, and nothing stored or sent.
		d.at(30.0003, 120);
		GpsDevice.end(a);
		assertEquals("运动未到达最低标准，无法保存", ShadowToast.getTextOfLatestToast());
		assertFalse(unsent(a));
		assertTrue(d.trails().isEmpty());
	}

	@Test
	public void aRunEndedWithoutNetworkIsKeptUntilGivenUp() throws Exception {
		GpsDevice d = new GpsDevice();
		GoSportActivity a = d.open();
		// With no active network, ending the run brings the no-network dialog. "取消" keeps the run
		// locally, and Back with "放弃运动" discards it and closes the screen.
		shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		d.record(a);
		assertEquals("没有网络，请打开网络连接",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_gps_dialog_message)).getText().toString());
		answer("取消");
		assertTrue(unsent(a));
		a.onBackPressed();
		answer("放弃运动");
		assertTrue(a.isFinishing());
		assertFalse(unsent(a));
		assertTrue(d.trails().isEmpty());
	}

	@Test
	public void theStartButtonOpensOnceTheMapHasLoadedWithGpsOn() throws Exception {
		GpsDevice d = new GpsDevice();
		LocationManager gps = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, opening the screen asks "打开GPS", which starts location settings. The start
		// button stays unclickable, and tapping the main text leaves it at "开始".
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GoSportActivity a = d.open();
		answer("打开GPS");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertFalse(a.findViewById(R.id.mi_btn).isClickable());
		tap(a, R.id.tv_misport_main);
		pass(4000);
		assertEquals("开始", text(a, R.id.tv_misport_main));
		d.screen.pause().stop().destroy();

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Built without GpsDevice.open, so the map has not drawn: the button becomes clickable
		// only after draw and 100 ms.
		a = Robolectric.buildActivity(GoSportActivity.class).setup().get();
		assertFalse(a.findViewById(R.id.mi_btn).isClickable());
		GpsDevice.draw(a);
		pass(100);
		assertTrue(a.findViewById(R.id.mi_btn).isClickable());
	}
}
