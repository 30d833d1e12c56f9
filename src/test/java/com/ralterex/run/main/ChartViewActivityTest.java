/*
 * Seeds a signed-in user's step and income history on the stub server, then opens the step chart
 * and checks its bars and the detail figures below them. The week view builds seven bar views,
 * oldest first and today last. Touching a bar recolours it and shows that day's figures. The month
 * tab rebuilds the row with thirty bars and returns the details to today.
 */
package com.ralterex.run.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Map;

import stubserver.StubServer;

/** The step chart: a week (or month) of the user's steps from the server, one bar a day, details of the touched day. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewActivityTest {

	private ChartViewActivity chart;

	private String text(int id) {
		return ((TextView) chart.findViewById(id)).getText().toString();
	}

	private static String bar(View bar, int id) {
		return ((TextView) bar.findViewById(id)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theWeekShowsTheServersStepsAndTheTouchedDaysDetailsAndTheMonthThirtyBars() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		// Days are keyed by ISO date strings, the form LocalDate.toString gives.
		LocalDate today = LocalDate.now();
		((Map<String, Object>) user.get("steps")).put(today.toString(), 12000);
		((Map<String, Object>) user.get("income")).put(today.toString(), 1.86);
		((Map<String, Object>) user.get("steps")).put(today.minusDays(2).toString(), 25000);
		((Map<String, Object>) user.get("income")).put(today.minusDays(2).toString(), 2.19);

		chart = Robolectric.buildActivity(ChartViewActivity.class).setup().get();
		LinearLayout bars = (LinearLayout) chart.findViewById(R.id.chart_hsv_ll);
		// The bars are added only after the server's history arrives, so the test waits for the
		// count instead of reading it at once.
		Wait.until(() -> bars.getChildCount() == 7);
		View todayBar = bars.getChildAt(6);
		assertEquals("今天", bar(todayBar, R.id.item_chart_tv_date));
		assertEquals("12000", bar(todayBar, R.id.item_chart_tv_value));
		assertEquals("昨天", bar(bars.getChildAt(5), R.id.item_chart_tv_date));
		// A day with no seeded entry shows 0 steps.
		assertEquals("0", bar(bars.getChildAt(5), R.id.item_chart_tv_value));
		// With no bar touched, the details show today.
		assertEquals("12000", text(R.id.chart_tv_runNum));
		assertEquals("1.86", text(R.id.chart_tv_g_num));
		assertEquals("10000.00", text(R.id.chart_tv_sport_g_num));
		assertEquals("480.0", text(R.id.chart_tv_comsumeNum));
		assertEquals("8.40", text(R.id.chart_tv_sppedNum));

		// Index 4 is two days before today, the day seeded with 25000 steps.
		View perfect = bars.getChildAt(4);
		assertEquals(ChartViewActivity.COLOR_SET_VALUE,
				((TextView) perfect.findViewById(R.id.item_chart_tv_value)).getCurrentTextColor());
		long now = SystemClock.uptimeMillis();
		// A single down event at (1, 1), inside the bar, is enough to select it.
		perfect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(ChartViewActivity.COLOR_SELECTED,
				((TextView) perfect.findViewById(R.id.item_chart_tv_value)).getCurrentTextColor());
		assertEquals("25000", text(R.id.chart_tv_runNum));
		assertEquals("2.19", text(R.id.chart_tv_g_num));

		chart.findViewById(R.id.chart_rg_rb_month).performClick();
		Wait.until(() -> bars.getChildCount() == 30);
		assertEquals("今天", bar(bars.getChildAt(29), R.id.item_chart_tv_date));
		assertEquals("12000", text(R.id.chart_tv_runNum));
		// The history must have been requested over HTTPS.
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getMoveHistorylist"));
	}
}
