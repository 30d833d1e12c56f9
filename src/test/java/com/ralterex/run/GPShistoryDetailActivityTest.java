/*
 * Robolectric tests for the run-history screen, driven through GpsDevice against a stub server.
 * The first test records one run, adds two older runs from one month to the stored trails and
 * opens the history list from the sport screen. It then checks the month headers, the time and
 * distance text, the detail screen with its route and shared picture, and deletion, including a
 * second delete requested while another is in progress. The second test stores an expired token
 * and expects the server's login message and an empty list.
 */
package com.ralterex.run;

import static com.ralterex.run.GpsDevice.answer;
import static com.ralterex.run.GpsDevice.pass;
import static com.ralterex.run.GpsDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.entity.History;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ServiceHost;
import stubserver.StubServer;

/** Issue 11, job 3: the run history (GPShistoryDetailActivity), one run on the map, deleting a run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class GPShistoryDetailActivityTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a stored run with a two-point route, an identity taken from its start time, and the
	 * month title the list is expected to show; the distance is in metres, as text.
	 */
	private static Map<String, Object> oldRun(String start, String distance) {
		List<Object> route = new ArrayList<>();
		route.add(List.of(StubServer.map("latitude", 31.0, "longitude", 121.0), StubServer.map("latitude", 31.002, "longitude", 121.0)));
		return StubServer.map("identity", "old-" + start, "title", "2024年05月", "start_time", start,
				"end_time", start, "utime", "00:20:00", "speed", "1.50", "cal", "90.5", "distance", distance,
				"steps", "3000", "router", route);
	}

	@Test
	public void theRunsAreListedByMonthShownOnTheMapAndDeleted() throws Exception {
		GpsDevice d = new GpsDevice();
		GoSportActivity a = d.open();
		d.run(a);
		// The run recorded above stays at index 0 and is expected at the top of the list.
		d.trails().add(oldRun("2024.05.03 07:10:00", "2500.0"));
		d.trails().add(oldRun("2024.05.20 18:30:00", "1200.0"));
		Map<String, Object> run = d.trails().get(0);
		d.screen.pause().stop().destroy();

		tap(a = d.open(), R.id.iv_history);
		// The history screen is built from the intent that the tap on iv_history started.
		GPShistoryDetailActivity h = Robolectric.buildActivity(GPShistoryDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = h.findViewById(R.id.lv_history);
		// Waits until all three runs exist both as rows and as laid-out child views, because the
		// checks below read the child views.
		Wait.until(() -> list.getCount() == 3 && list.getChildCount() == 3);
		View newest = list.getChildAt(0);
		assertEquals(View.VISIBLE, newest.findViewById(R.id.title).getVisibility());
		assertEquals(((String) run.get("start_time")).split(" ")[1], text(newest, R.id.tv_history_start_time));
		// Metres are shown as kilometres with two decimals, e.g. 2500.0 would show as 2.50.
		assertEquals(String.format("%.2f", Double.parseDouble((String) run.get("distance")) / 1000), text(newest, R.id.content));
		assertEquals("2024年05月", text(list.getChildAt(1), R.id.title));
		// A month's first row shows the month title and later rows in the same month hide it; the
		// 18:30 run is listed before the 07:10 run.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.title).getVisibility());
		assertEquals("18:30:00", text(list.getChildAt(1), R.id.tv_history_start_time));

		list.performItemClick(newest, 0, 0);
		Intent detail = shadowOf(h).getNextStartedActivity();
		History picked = (History) detail.getSerializableExtra("historyObj");
		// The tapped row's History reaches the detail screen with the same route the server
		// stored.
		assertEquals(run.get("router"), picked.getRouters());
		ShowHistoryDetailActivity s = Robolectric.buildActivity(ShowHistoryDetailActivity.class, detail).setup().get();
		assertEquals(run.get("start_time"), text(s.getWindow().getDecorView(), R.id.tv_start_time));
		assertEquals("30", text(s.getWindow().getDecorView(), R.id.use_step));
		ViewGroup footer = s.findViewById(R.id.rl_footer_view);
		assertEquals(footer.getWidth(), footer.getChildAt(0).getWidth());
		tap(s, R.id.iv_join_to);
		pass(3000); // a slow device: the map hands its picture over as it draws, later
		GpsDevice.draw(s);
		pass(100);
		String shot = shadowOf(s).getNextStartedActivity().getStringExtra("shoot_file_name");
		// The shot file name is a path under external storage, and the file there must hold data.
		assertTrue(shot, new File(Environment.getExternalStorageDirectory() + shot).length() > 0);

		// Deletes the 18:30 run and confirms the dialog by its button text; the run must then be
		// gone from the stored trails as well.
		list.getChildAt(1).findViewById(R.id.delete_sport_note_item).performClick();
		answer("确认删除");
		Wait.until(() -> list.getCount() == 2);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, d.trails().size());
		assertTrue(d.trails().stream().noneMatch(t -> "old-2024.05.20 18:30:00".equals(t.get("identity"))));

		// the second run's delete is asked while the first one's is on its way, and confirmed after it is done
		Wait.until(() -> {
			pass(100); // the list is laid out again on the next frame
			return list.getChildCount() == 2;
		});
		list.getChildAt(0).findViewById(R.id.delete_sport_note_item).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_gps_dialog_positive).performClick();
		list.getChildAt(1).findViewById(R.id.delete_sport_note_item).performClick();
		Wait.until(() -> list.getCount() == 1);
		answer("确认删除");
		// Both remaining runs are deleted, which leaves no rows and no stored trails.
		Wait.until(() -> list.getCount() == 0);
		assertEquals(0, d.trails().size());
	}

	@Test
	public void aRefusedTokenGetsTheServersMessage() throws Exception {
		Wait.server();
		Common.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("_USER_TOKEN", "expired").commit();
		GPShistoryDetailActivity h = Robolectric.buildActivity(GPShistoryDetailActivity.class).setup().get();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// The expired token yields the server's login message and no rows.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) h.findViewById(R.id.lv_history)).getCount());
	}
}
