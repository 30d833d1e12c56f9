/*
 * Walks from the main screen's share icon to the share card and out to two share targets. The main
 * screen's sport tab passes today's steps to the card in the Today_Step extra, and the card must
 * show the same fund, profit and data texts as the main screen. Each share is checked in two ways:
 * the picture written under Run on external storage, and the ShareSDK log line that names it. The
 * last part turns Run into a plain file so the icon cannot be written.
 */
package com.ralterex.run.share;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.counter;
import static com.ralterex.run.main.MainScreen.idleFor;
import static com.ralterex.run.main.MainScreen.shown;
import static com.ralterex.run.main.MainScreen.started;
import static com.ralterex.run.main.MainScreen.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.Environment;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.RunDiskView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubserver.ServiceHost;

/** The share card opened from the sport tab: today's figures and rate on the gauge, shared through ShareSDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class ShareActivityTest {

	/**
	 * Reads the current text of a TextView found by id in the given activity.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the ShareSDK stand-in logged a share starting with what and naming that picture. */
	private static boolean logged(String what, String picture) {
		// Matches on both the prefix and the picture, because several share lines may be in the
		// log at once.
		return ShadowLog.getLogsForTag("ShareSDK").stream().anyMatch(l -> l.msg.startsWith(what) && l.msg.contains(picture));
	}

	@Test
	public void theShareIconCarriesTodaysFiguresToTheCardWhichSharesItsPicture() throws Exception {
		MainScreen.signIn();
		// The card's user name comes from this preference, so it is set before any screen opens.
		Common.getSharedPreferences(app()).edit().putString("_FULL_NAME", "跑友甲").commit();
		// External storage must be mounted for the share pictures to be written under Run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainScreen.sensor(Sensor.TYPE_STEP_COUNTER);
		DabuMainActivity main = Robolectric.buildActivity(DabuMainActivity.class).setup().get();
		// Waits until the main screen has loaded the account, shown by a fund of 10000.00, before
		// any steps are fed.
		Wait.until(() -> text(main, R.id.tv_run_fund).equals("10000.00"));
		// The counter's first value of 2000 serves as the zero point, so the walk that follows
		// gives today's 7500 steps.
		counter(2000);
		walk(7500);
		MainScreen.sport(main).getView().findViewById(R.id.img_share).performClick();
		Intent intent = started(ShareActivity.class);
		assertEquals(String.valueOf(shown(7500)), intent.getStringExtra("Today_Step"));

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertEquals("跑友甲", text(share, R.id.tv_share_username));
		assertEquals(String.valueOf(shown(7500)), text(share, R.id.tv_run_step));
		assertEquals("10000.00", text(share, R.id.tv_run_fund));
		assertEquals(text(main, R.id.tv_run_profit), text(share, R.id.tv_run_profit));
		assertEquals(text(main, R.id.tv_run_data), text(share, R.id.tv_run_data));
		// Advances the clock 600 ms before the gauge's rate is read.
		idleFor(600);
		// The expected rate depends on what the screen shows for 7500 steps: 5.00% when it shows
		// exactly 7500, 7.00% otherwise.
		assertEquals(shown(7500) == 7500 ? "5.00%" : "7.00%",
				MainScreen.gauge((RunDiskView) share.findViewById(R.id.rdv_run)));

		// Sharing to Moments first writes the whole card as run_share.png and then passes that
		// file's path to the share.
		share.findViewById(R.id.lin_share_wechatmoments).performClick();
		File card = new File(Environment.getExternalStorageDirectory(), "Run/run_share.png");
		assertTrue(card.length() > 0);
		assertTrue(logged("share to WechatMoments: ", "imagePath=" + card.getAbsolutePath()));
		// Sharing to a chat writes only the icon and sends it with the fixed title.
		share.findViewById(R.id.lin_share_wechat).performClick();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Run/icon.png").length() > 0);
		assertTrue(logged("share to Wechat: title=国内首款运动金融软件", "/Run/icon.png"));

		// where the icon cannot be written (a file Run holds the folder's place) the share goes out without it
		File run = new File(Environment.getExternalStorageDirectory(), "Run");
		// The folder must be empty before it can be deleted, and deleting it frees the name for a
		// plain file of the same name.
		for (File f : run.listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(run.delete() && run.createNewFile());
		// The log is cleared so that the earlier Wechat share line cannot satisfy the next check.
		ShadowLog.clear();
		share.findViewById(R.id.lin_share_wechat).performClick();
		assertTrue(logged("share to Wechat: title=国内首款运动金融软件", "imagePath=null"));
	}
}
