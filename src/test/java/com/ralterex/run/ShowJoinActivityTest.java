/*
 * Tests of the share card of a run, driven by a GpsDevice that records a run and lets the map
 * draw. The run screen saves a picture of the map to external storage and opens the card screen
 * with its file name. The card screen shows the run's values and, once drawn, saves its own
 * picture and opens the note screen, which shares that picture through the logged share call. A
 * second test replaces external storage with a plain file, so that saving fails.
 */
package com.ralterex.run;

import static com.ralterex.run.GpsDevice.pass;
import static com.ralterex.run.GpsDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.ServiceHost;

/** Issue 11, job 2: the share card of a run (ShowJoinActivity, then JoinSportNoteActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class ShowJoinActivityTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A kept run, then the share button of the run screen: the intent of the card screen. */
	private static Intent shareAfterARun(GpsDevice d) throws Exception {
		// Opens the run screen, records a run, then taps share.
		GoSportActivity a = d.open();
		d.run(a);
		tap(a, R.id.iv_join_to);
		pass(2000); // a slow device: the map hands its picture over as it draws, later
		GpsDevice.draw(a);
		pass(100);
		// The run screen closes itself after handing the map picture over.
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theCardShowsTheRunAndIsSharedWithItsPicture() throws Exception {
		GpsDevice d = new GpsDevice();
		Intent card = shareAfterARun(d);
		Map<String, Object> run = d.trails().get(0);
		String shot = card.getStringExtra("shoot_file_name");
		// The name is relative to external storage: a slash, test_, fourteen digits and .png.
		assertTrue(shot, shot.matches("/test_\\d{14}\\.png"));
		assertTrue(new File(Environment.getExternalStorageDirectory() + shot).length() > 0);
		// The card carries the identity of the first recorded trail.
		assertEquals(run.get("identity"), card.getStringExtra("identity"));

		ShowJoinActivity join = Robolectric.buildActivity(ShowJoinActivity.class, card).setup().get();
		// The trail keeps its distance as a string in metres; the card is expected to show
		// kilometres with two decimals, so 1234 becomes 1.23.
		String km = String.format("%.2f", Double.parseDouble((String) run.get("distance")) / 1000);
		assertEquals(km, text(join, R.id.join_distance));
		assertEquals(run.get("utime"), text(join, R.id.use_join_time_hour));
		assertEquals("30", text(join, R.id.use_step));
		assertNotNull(((ImageView) join.findViewById(R.id.iv_map_bg)).getDrawable());
		// Back must not close the card while its picture is still unsaved.
		join.onBackPressed();
		assertFalse(join.isFinishing());
		// Drawing the card lets it capture and save itself; three seconds later it has opened the
		// note screen and finished.
		GpsDevice.draw(join);
		pass(3000);
		Intent note = shadowOf(join).getNextStartedActivity();
		assertTrue(join.isFinishing());

		String picture = note.getStringExtra("shoot_file_name");
		// Unlike the map picture, this extra is an absolute path.
		assertTrue(new File(picture).length() > 0);
		JoinSportNoteActivity n = Robolectric.buildActivity(JoinSportNoteActivity.class, note).setup().get();
		assertEquals(run.get("utime"), text(n, R.id.tv_join_use_time));
		assertEquals(km, text(n, R.id.tv_join_distance));
		assertEquals("运动编号：" + run.get("identity"), text(n, R.id.tv_join_identity));
		assertNotNull(((BitmapDrawable) ((ImageView) n.findViewById(R.id.iv_join_card)).getDrawable()).getBitmap());
		n.findViewById(R.id.lin_share_wechat).performClick();
		// The latest ShareSDK log entry is the one written by the WeChat share tap.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareSDK");
		String shared = logs.get(logs.size() - 1).msg;
		assertTrue(shared, shared.startsWith("share to Wechat:") && shared.contains("imagePath=" + picture)
				&& shared.contains(km + "公里"));
	}

	@Test
	public void aCardThatCannotBeSavedSaysSoAndLetsTheUserOut() throws Exception {
		GpsDevice d = new GpsDevice();
		Intent card = shareAfterARun(d);
		// A plain file stands where the storage folder should be, so any file written below it
		// fails.
		File blocked = new File(Environment.getExternalStorageDirectory(), "not-a-folder");
		assertTrue(blocked.createNewFile());
		ShadowEnvironment.setExternalStorageDirectory(blocked.toPath());
		ShowJoinActivity join = Robolectric.buildActivity(ShowJoinActivity.class, card).setup().get();
		GpsDevice.draw(join);
		pass(3000);
		// The failure is reported by a toast, and the screen still finishes so the user is not
		// stuck.
		assertEquals("分享图片保存失败", ShadowToast.getTextOfLatestToast());
		assertTrue(join.isFinishing());
	}
}
