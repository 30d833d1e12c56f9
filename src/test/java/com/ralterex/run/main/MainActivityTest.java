/*
 * Checks the older home activity for a signed-in user and for a visitor. The first test waits for
 * the head image and the initial figures, then feeds steps through the RUNUP_ACTION broadcast. It
 * refreshes to sync them with the stub server, then opens the share screen and each button's
 * target in turn. The second test raises the server's latest version and expects the login toast
 * and an empty step count. It then checks that the version label starts the download service; the
 * seed is restored in a finally block.
 */
package com.ralterex.run.main;

import static com.ralterex.run.main.OldUser.next;
import static com.ralterex.run.main.OldUser.text;
import static com.ralterex.run.web.HealthPages.lastShare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.login.PersonActivity;
import com.ralterex.run.product.RunProductDetailActivity;
import com.ralterex.run.service.RunUpService;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.util.UtilWebActivity;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import stubserver.StubServer;

/** The old home (issue 12, job 1): today's figures, steps from RunUpService, the sync, share, update and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTodaysFiguresCountsTheServicesStepsAndSyncsThem() throws Exception {
		Map<String, Object> user = OldUser.signedIn(0, 0);
		OldUser.prefs().edit().putString("_USER_HEAD", "http://image.steps.example/head/old.png").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView head = (ImageView) a.findViewById(R.id.img_main_head);
		// The head image loads from the URL stored in preferences; the wait ends once it replaces
		// the default drawable.
		Wait.until(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.icon_head_default);
		// The zero step count and the stored commit value both come from start-up work, so one
		// wait covers both.
		Wait.until(() -> "0".equals(text(a, R.id.tv_main_today_steps)) && OldUser.prefs().getInt("_STEP_COMMIT", 0) == 50);
		assertEquals("2.00% 10000.00", text(a, R.id.tv_main_rate, R.id.tv_main_price_total));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_main_reward_virtual).getVisibility());
		// The activity starts RunUpService to count steps.
		Wait.until(() -> RunUpService.class.getName().equals(shadowOf(app).getNextStartedService().getComponent().getClassName()));

		// The activity takes step counts from this broadcast; here it carries 120.
		app.sendBroadcast(new Intent(MainActivity.RUNUP_ACTION).putExtra("step", 120));
		Wait.until(() -> "120".equals(text(a, R.id.tv_main_today_steps)));
		a.findViewById(R.id.img_main_refresh).performClick();
		// After the sync, the server's rate, totals and reward come back; text joins the several
		// views with spaces.
		Wait.until(() -> "2.05% 120 120 0.56".equals(text(a, R.id.tv_main_rate, R.id.tv_main_today_steps,
				R.id.tv_main_total_steps, R.id.tv_main_reward)));
		// The server recorded the 120 steps under a single day.
		assertEquals(120, ((Map<?, ?>) user.get("steps")).values().iterator().next());
		// The sync also broadcasts a clear action carrying the synced count.
		assertEquals(120, OldUser.lastBroadcast("org.corn.run.action.RUNCLEAR_ACTION").getIntExtra("step_today", 0));

		assertTrue(a.findViewById(R.id.img_share).isShown());
		a.findViewById(R.id.img_share).performClick();
		ShareActivity s = OldUser.open(a, ShareActivity.class);
		// The share screen shows the same steps, rate and reward.
		assertEquals("120 2.05% 0.56", text(s, R.id.tv_share_step, R.id.tv_share_rate, R.id.tv_share_money));
		// where the logo can't be copied (a file named Run is in the way), WeChat gets the share without it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File run = new File(Environment.getExternalStorageDirectory(), "Run");
		run.getParentFile().mkdirs();
		// This succeeds only if nothing named Run existed before, so the blocking file is really
		// in place.
		assertTrue(run.createNewFile());
		s.findViewById(R.id.lin_share_wechat).performClick();
		assertTrue(lastShare(), lastShare().startsWith("share to Wechat:") && lastShare().contains("imagePath=null"));

		int[] buttons = {R.id.img_main_calculator, R.id.img_main_list, R.id.tv_main_buy, R.id.tv_main_withdrawals,
				R.id.img_main_head, R.id.img_main_question};
		Class<?>[] screens = {CalculatorActivity.class, WealthDetailListActivity.class, RunProductDetailActivity.class,
				RunWithdrawalsMainActivity.class, PersonActivity.class, UtilWebActivity.class};
		// buttons[i] must open screens[i]; next reads the class of the next activity started.
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(a));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutTokenTheServersMessageShowsAndANewerVersionIsOffered() throws Exception {
		Wait.server();
		Map<String, Object> version = (Map<String, Object>) ((Map<String, Object>) StubServer.seed("main")).get("version");
		Object was = version.get("lastest");
		version.put("lastest", "3.6");
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The version label appears once the server offers 3.6.
			Wait.until(() -> a.findViewById(R.id.tv_main_version).getVisibility() == View.VISIBLE);
			Wait.until(() -> "请先登录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			// Without a token, no step count is shown.
			assertEquals("", text(a, R.id.tv_main_today_steps));
			a.findViewById(R.id.tv_main_version).performClick();
			Intent update = shadowOf(app).getNextStartedService();
			assertEquals(UpVersionService.class.getName(), update.getComponent().getClassName());
			assertEquals(version.get("updateurl"), update.getStringExtra("url"));
			// appname ends with the version number, giving run[3.6].apk.
			assertTrue(update.getStringExtra("appname").endsWith("run[3.6].apk"));
		} finally {
			version.put("lastest", was);
		}
	}
}
