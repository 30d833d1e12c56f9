/*
 * Signs a member in with step counts for today and the eleven days before, opens the step-money
 * screen and waits for its first page from the stub server over HTTPS. It checks the overall step
 * total, the header's conversion line and each day row's two badges, then drags the list to its
 * end and waits for the second page with the oldest day.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;

import stubserver.StubServer;

/** Job 2: "my big money" lists the days' steps with their badges and loads the next page at the list's end. */
@RunWith(RobolectricTestRunner.class)
public class PersonMoneyActivityTest {

	/**
	 * Reads a TextView found under any view, so it serves both the window's decor view and single
	 * list rows.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void theDaysAreListedWithTheirBadgesAndTheNextPageLoadsAtTheEnd() throws Exception {
		// Day 0 is today and day i is i days back, as the last assertion confirms: 21000 today,
		// then 2000 up to 12000 for days 1 to 11, so the total is 21000 + 77000 = 98000, the
		// figure checked below.
		Member m = Member.signIn().steps(0, 21000);
		for (int i = 1; i < 12; i++) {
			m.steps(i, 1000 * (i + 1));
		}
		Activity a = Robolectric.buildActivity(PersonMoneyActivity.class).setup().get();
		ListView list = a.findViewById(R.id.lv_money);
		// Eleven entries is the header plus the first ten days; more than two children means the
		// header, today and at least one past row are laid out for the lookups below.
		Wait.until(() -> list.getCount() == 11 && list.getChildCount() > 2);
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getMovelist"));
		assertEquals("98000", text(a.getWindow().getDecorView(), R.id.tv_step_allstep));
		assertEquals("1000步=1大钱", text(list.getChildAt(0), R.id.tv_step_proportion));

		// Position 1 is today because the header takes position 0.
		View today = list.getChildAt(1);
		assertEquals("21000", text(today, R.id.tv_step_num));
		assertEquals(View.VISIBLE, today.findViewById(R.id.img_step_pass).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.img_step_pass).getVisibility());
		// Starting at 1 skips the header; comparing against each row's own date keeps the check
		// valid on any weekday.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean saturday = LocalDate.parse(text(row, R.id.tv_step_time)).getDayOfWeek() == DayOfWeek.SATURDAY;
			assertEquals(saturday ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.img_step_saturday).getVisibility());
		}

		// The drag loads the remaining two days, giving 13 entries, and the last one at position
		// 12 is eleven days back.
		Drag.toEnd(list);
		Wait.until(() -> list.getCount() == 13);
		assertEquals(LocalDate.now().minusDays(11).toString(), ((java.util.Map<?, ?>) list.getItemAtPosition(12)).get("setup_date"));
	}
}
