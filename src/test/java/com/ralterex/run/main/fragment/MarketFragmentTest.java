/*
 * Drives the market tab of the main activity under Robolectric against the stub server. Setup adds
 * an accelerometer, starts the step service, stores a new stub user's token, builds the activity,
 * waits for the task-open flag, then opens the tab and drains the main looper. Tests tap tiles
 * through tap, which reads the started intent only after looper time has passed. fetch loads the
 * URLs those intents carry, so the pages the server serves are checked as well, and webView finds
 * the page view inside the mall screen.
 */
package com.ralterex.run.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.duiba.credits.CreditActivity;

import com.ralterex.run.GuaranteeFgActivity;
import com.ralterex.run.R;
import com.ralterex.run.TaskListActivity;
import com.ralterex.run.Wait;
import com.ralterex.run.fund.FundListActivity;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.service.StepAlgorithmService;
import com.ralterex.run.util.Common;
import com.ralterex.run.web.TaskWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import stubserver.ServiceHost;
import stubserver.StubServer;

/** The market tab of the main screen: its four tiles, and the pages the server answers behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class MarketFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written with commit, which stores synchronously, so each value is in place before the next
	 * step of the test reads it.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(app);
	/**
	 * The stub server's record of this test's user; tests read its token and add to its maps, as
	 * the points test does with its steps.
	 */
	private Map<String, Object> user;
	private DabuMainActivity main;

	@Before
	public void openTheMarketTab() throws Exception {
		Wait.server();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// started ahead: ServiceHost would create it inside the pager's fragment transaction
		app.startService(new Intent(app, StepAlgorithmService.class));
		user = StubServer.newUser();
		prefs.edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
		main = Robolectric.buildActivity(DabuMainActivity.class).setup().get();
		// The default "" keeps the wait going while the flag is missing. The task tile's target
		// depends on this flag, which the second test clears to take the other branch.
		Wait.until(() -> "can".equals(prefs.getString("_TASK_IS_CAN_OPEN", "")));
		main.findViewById(R.id.lin_main_happy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tile: its screen opens only once the ripple has spread. */
	private Intent tap(int tile) {
		main.findViewById(tile).performClick();
		// Proves the click alone starts nothing, so the intent returned below comes from the
		// delayed start and not from the click.
		assertNull(shadowOf(main).getNextStartedActivity());
		// Looper time is simulated, so no real 400 ms pass. If the screen has not started by then,
		// the result is null and the caller fails on getComponent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return shadowOf(main).getNextStartedActivity();
	}

	private static String fetch(String url) throws Exception {
		// A plain URL connection outside the app, so the check sees what the server serves for the
		// exact URL the app built; try-with-resources closes the stream even when reading throws.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		// Searches depth-first in child order, and the first WebView found wins. A view that is no
		// ViewGroup ends the loop at once, and the result is null when the tree holds none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	@Test
	public void theTilesSlideInAndEachOpensItsScreen() {
		for (int tile : new int[] {R.id.lin_market_1, R.id.lin_market_2, R.id.lin_market_3, R.id.lin_market_4}) {
			assertNotNull(main.findViewById(tile).getAnimation());
		}
		assertEquals(GuaranteeFgActivity.class.getName(), tap(R.id.lin_market_1).getComponent().getClassName());
		Intent tasks = tap(R.id.lin_market_2);
		assertEquals(TaskListActivity.class.getName(), tasks.getComponent().getClassName());
		// The default 0 makes a missing requestType extra fail the check.
		assertEquals(1, tasks.getIntExtra("requestType", 0));
		assertEquals(FundListActivity.class.getName(), tap(R.id.lin_market_4).getComponent().getClassName());
	}

	@Test
	public void whenTheServerClosesTheTaskListTheTaskTileOpensTheServersTaskPage() throws Exception {
		// An empty flag is not "can", so the task tile opens the server's web page instead of the
		// task list.
		prefs.edit().putString("_TASK_IS_CAN_OPEN", "").commit();
		Intent page = tap(R.id.lin_market_2);
		assertEquals(TaskWebActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertEquals(StubServer.settings().get("task_android_open_url") + "/token/" + user.get("token"), url);
		String html = fetch(url);
		// Passing html as the message prints the served page when the text is absent.
		assertTrue(html, html.contains("领取一个运动基金红包　奖励：红包金额存入运动基金　<b>未完成</b>"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thePointsTileOpensTheMallUnderTheAppsBarWithTheUsersPoints() throws Exception {
		((Map<String, Object>) user.get("steps")).put("2020-01-01", 35000L);
		// The 35000 steps put on the user's record just above are expected back as 350 points in
		// the served mall page.
		Intent mall = tap(R.id.lin_market_3);
		assertEquals(CreditActivity.class.getName(), mall.getComponent().getClassName());
		assertEquals("#0acbc1", mall.getStringExtra("navColor"));
		assertEquals("#ffffff", mall.getStringExtra("titleColor"));
		String url = mall.getStringExtra("url");
		// Only the path and token are pinned; the scheme and host come from the server address.
		assertTrue(url, url.endsWith("/Promotion/Activity/GetAutoLoginUrl/token/" + user.get("token")));
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class, mall).setup().get();
		// Building the mall screen from the very intent the tile sent checks that its WebView
		// loads that URL unchanged.
		assertEquals(url, shadowOf(webView(credit.getWindow().getDecorView())).getLastLoadedUrl());
		String html = fetch(url);
		assertTrue(StubServer.overHttps("Promotion/Activity/GetAutoLoginUrl"));
		assertTrue(html, html.contains("<title>积分商城</title>") && html.contains("<b id=\"points\">350</b>"));
	}
}
