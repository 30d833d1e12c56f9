/*
 * Opens the home activity against the stub server with a stubbed step sensor and checks what it
 * does on start and on input. The first test reaches the home screen through the test screen with
 * a new device id. It expects settings saved to preferences and a gift and advert dialog that do
 * not return on the next start. The other tests cover the version offer and its download service,
 * uploading the first location, the double back press, and an unknown token that leads to the
 * login dialog and gates the member icons. The ServiceHost shadow lets the tests look up a started
 * service while it runs.
 */
package com.ralterex.run.main;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.fetch;
import static com.ralterex.run.main.MainScreen.idle;
import static com.ralterex.run.main.MainScreen.inDialog;
import static com.ralterex.run.main.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.ralterex.run.R;
import com.ralterex.run.RunTestOkActivity;
import com.ralterex.run.Wait;
import com.ralterex.run.person.PersonCenterActivity;
import com.ralterex.run.person.PersonProfitActivity;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.user.UserBidingActivity;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubserver.ServiceHost;
import stubserver.StubServer;

/** The home screen: settings, gift, advert, version update, location upload, login dialog and the way out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DabuMainActivityTest {

	/**
	 * Read through Common as the app does, so the checks see what the activity wrote.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(app());

	/**
	 * Each call builds a new activity instance, which acts as a fresh start of the home screen.
	 */
	private DabuMainActivity open() {
		return Robolectric.buildActivity(DabuMainActivity.class).setup().get();
	}

	private static String text(TextView view) {
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void aNewDeviceGetsTheSettingsTheGiftAndTheAdvertOnce() throws Exception {
		Wait.server();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A nanoTime-based id makes each run's device count as new, so first-start content is
		// offered.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a-" + System.nanoTime());
		RunTestOkActivity test = Robolectric.buildActivity(RunTestOkActivity.class).setup().get();
		// Confirming the test screen finishes it and starts the home activity.
		test.findViewById(R.id.tv_test_ok).performClick();
		Wait.until(test::isFinishing);
		assertNotNull(started(DabuMainActivity.class));

		open();
		// The gift and advert dialogs appear only after the server replies, so the test waits for
		// the advert title.
		Wait.until(() -> inDialog(R.id.tv_advertisement_title) != null);
		assertEquals(20000, prefs.getInt("_MAX_STEP", 0));
		assertEquals("MESSAGE_KEY_PLACEHOLDER", prefs.getString("_MESSAGE_KEY", ""));
		assertEquals("8.88元", text(inDialog(R.id.tv_gift_price)));
		assertEquals("新用户体验金8.88元，7天内有效", text(inDialog(R.id.tv_gift_detail)));
		// Showing the gift does not yet record a gift status.
		assertFalse(prefs.contains("_GIFT_STATUS"));
		assertEquals("步数翻倍周", text(inDialog(R.id.tv_advertisement_title)));
		inDialog(R.id.btn_gift_ok).performClick();
		inDialog(R.id.tv_advertisement_bottom).performClick();
		String url = started(CommonWebActivity.class).getStringExtra("url");
		// fetch returns the status line before the body, hence the "200 " prefix check.
		assertTrue(fetch(url).startsWith("200 ") && fetch(url).contains("本周六步数按两倍计入收益"));
		// Both dialogs close once their buttons are clicked.
		assertNull(inDialog(R.id.tv_advertisement_title));

		open();
		// There is nothing to wait for here, so the loop gives the second start two seconds of
		// real time and looper turns, long enough for a dialog to show if it would.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			idle();
		}
		// The stored advert version is what keeps an advert already seen from showing again.
		assertEquals(1, prefs.getInt("_ADVERTISEMENT_VERSION", 0));
		assertNull(inDialog(R.id.tv_advertisement_title));
		assertNull(inDialog(R.id.tv_gift_price));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		MainScreen.signIn();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		Map<String, Object> version = (Map<String, Object>) ((Map<String, Object>) StubServer.seed("main")).get("version");
		// A copy of the seed's version entry; putAll in the finally block writes the old values
		// back once the dialog has been fetched.
		Map<String, Object> was = new HashMap<>(version);
		try {
			version.put("lastest", "3.6");
			version.put("version", 36L);
			version.put("updateurl", "http://api.steps.example/download/run-3.6.apk");
			version.put("desc", "1. 新版本");
			open();
			// Waited for inside the try, so the seed is restored only after the server has
			// answered with 3.6.
			Wait.until(() -> inDialog(R.id.tv_version_name) != null);
		} finally {
			version.putAll(was);
		}
		assertTrue(StubServer.overHttps("System/AppUp/getAppUpinfoNew"));
		assertEquals("最新版本:3.6", text(inDialog(R.id.tv_version_name)));
		assertEquals("1. 新版本", text(inDialog(R.id.tv_version_content)));
		inDialog(R.id.btn_version_ok).performClick();
		// Confirming the dialog starts the download service, which the ServiceHost shadow keeps
		// running.
		assertNotNull(ServiceHost.running(UpVersionService.class));
		Intent[] install = new Intent[1];
		// A finished download starts an ACTION_VIEW intent with the APK type. The array lets the
		// lambda pass back the intent it found.
		Wait.until(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("run[3.6].apk", apk.getName());
		// substring(4) strips the "200 " status prefix, so the body can be compared with the saved
		// file.
		String body = fetch("http://api.steps.example/download/run-3.6.apk").substring(4);
		assertEquals(body, new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		// a download the server answers with an error: the notification says so and the service stops
		ServiceHost.reap();
		// Started directly with a URL the server answers with an error.
		app().startService(new Intent(app(), UpVersionService.class).putExtra("appname", apk.getPath())
				.putExtra("url", "http://api.steps.example/missing/run-3.6.apk"));
		Wait.until(() -> shadowOf(ServiceHost.running(UpVersionService.class)).isStoppedBySelf());
		View note = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0).contentView.apply(app(), null);
		assertEquals("下载失败", text(note.findViewById(R.id.tv_notification_title)));
	}

	@Test
	public void theFirstLocationFixUploadsTheAreaOfTheUser() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		DabuMainActivity main = open();
		// A no-op listener is registered first through activate; the location is then delivered as
		// if it came from the location client.
		main.activate(location -> { });
		AMapLocation fix = new AMapLocation("lbs");
		// Error code 0 marks a successful location result.
		fix.setErrorCode(0);
		fix.setProvince("广东省");
		fix.setCity("深圳市");
		fix.setDistrict("南山区");
		main.onLocationChanged(fix);
		// The upload is asynchronous, and the server writes the area fields into the user's
		// record.
		Wait.until(() -> "南山区".equals(user.get("area")));
		assertEquals("广东省", user.get("province"));
		assertEquals("深圳市", user.get("city"));
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() throws Exception {
		MainScreen.signIn();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		DabuMainActivity main = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so the next press only shows the toast again.
		MainScreen.idleFor(2100);
		main.dispatchKeyEvent(back);
		idle();
		assertFalse(main.isFinishing());
		// This press follows within two seconds of the last one, so the activity quits.
		main.dispatchKeyEvent(back);
		Wait.until(main::isFinishing);
	}

	@Test
	public void anUnknownTokenGetsTheLoginDialogAndTheIconsOpenTheMemberScreens() throws Exception {
		MainScreen.signIn();
		// A token the server does not know makes the home screen treat the user as logged out.
		prefs.edit().putString("_USER_TOKEN", "no-such-token").commit();
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		DabuMainActivity main = open();
		Wait.until(() -> inDialog(R.id.tv_login_toast) != null);
		assertEquals("请先登录", text(inDialog(R.id.tv_login_toast)));
		// The rejected token is removed from preferences.
		assertFalse(prefs.contains("_USER_TOKEN"));
		inDialog(R.id.tv_login_ok).performClick();
		assertNotNull(started(UserLoginActivity.class));

		MainScreen.sport(main).getView().findViewById(R.id.img_person).performClick();
		idle();
		// Without _ACTIVATE_STATUS set to "Y", the person icon leads to UserBidingActivity; with
		// it, the icon leads to the person center.
		assertNotNull(started(UserBidingActivity.class));
		prefs.edit().putString("_ACTIVATE_STATUS", "Y").commit();
		MainScreen.sport(main).getView().findViewById(R.id.img_person).performClick();
		idle();
		assertNotNull(started(PersonCenterActivity.class));
		MainScreen.sport(main).getView().findViewById(R.id.lin_run_profit).performClick();
		idle();
		assertNotNull(started(PersonProfitActivity.class));
	}
}
