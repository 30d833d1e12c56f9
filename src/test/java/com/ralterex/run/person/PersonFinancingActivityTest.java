/*
 * Tests the my-financing screen: the totals at the top and the three tabs of paid orders, each a
 * fragment with its own list. The test fetches the in-hand totals from the server itself, and the
 * screen's labels must match them. tab finds a fragment by type in the support fragment manager,
 * and rows counts its list rows without headers. bothPages is the shared paging check: a first
 * page of 10, then a second page the stub fails once, asked for again at the end until every row
 * shows.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.CalculatorActivity;
import com.ralterex.run.main.fragment.FinancingDoneFragment;
import com.ralterex.run.main.fragment.FinancingHandleFragment;
import com.ralterex.run.main.fragment.FinancingHoldFragment;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** My financing: the totals and the three tabs of the user's paid orders. */
@RunWith(RobolectricTestRunner.class)
public class PersonFinancingActivityTest {

	private static <T extends Fragment> T tab(PersonFinancingActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		// Fails the test, naming the type, when no fragment of it is attached.
		throw new AssertionError(type.getSimpleName());
	}

	private static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.elv_happy_zhonglele);
	}

	/** Rows shown, or -1 before the first reply. */
	private static int rows(Fragment f) {
		ListView l = list(f);
		// Headers are left out of the count, so a tab showing only its no-data header counts as 0.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getHeaderViewsCount();
	}

	private static String text(PersonFinancingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pullDown(View v) {
		// An 1100 px pull in 60 ms: down at y 100, then 160, then 1200, and up there.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 160, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 1200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 1200, 0));
	}

	@Test
	public void theTotalsAndHeldPoliciesComeFromTheServerAndEveryPageLoads() throws Exception {
		Map<String, Object> u = Money.user(true);
		Map<String, Object> held = Money.orders(u).get(0);
		// The test asks the server for the in-hand totals itself, as the reference the screen's
		// labels must match.
		PathMap totals = Money.post("Client/OrderManage/getMyMoneyList/alt/json", "token", Money.token(u), "type", "in_hand")
				.getPathMap("show_data");
		// the totals' request goes out as the screen is created, before the tabs' requests
		ActivityController<PersonFinancingActivity> c = Robolectric.buildActivity(PersonFinancingActivity.class).create();
		PersonFinancingActivity a = c.get();
		Wait.until(() -> text(a, R.id.tv_person_financing).equals(totals.getString("all_money")));
		assertTrue(StubServer.overHttps("Client/OrderManage/getMyMoneyList"));
		// Only from here on do the tabs start loading.
		c.start().postCreate(null).resume().visible();
		FinancingHoldFragment hold = tab(a, FinancingHoldFragment.class);
		Wait.until(() -> rows(hold) == 1);
		assertEquals(totals.getString("today_interest_money"), text(a, R.id.tv_person__financing_today));
		assertEquals(totals.getString("all_interest_money"), text(a, R.id.tv_person__financing_all));
		assertTrue(Double.parseDouble(totals.getString("all_money")) > 2000);
		PathMap row = (PathMap) list(hold).getAdapter().getItem(0);
		assertEquals("步步盈万能型保险", row.getString("title"));
		// -1 means no reply yet, so both other tabs must have answered before their 0 rows are
		// counted.
		Wait.until(() -> rows(tab(a, FinancingHandleFragment.class)) >= 0 && rows(tab(a, FinancingDoneFragment.class)) >= 0);
		assertEquals(0, rows(tab(a, FinancingHandleFragment.class)));
		assertEquals(0, rows(tab(a, FinancingDoneFragment.class)));

		list(hold).performItemClick(null, 0, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
		// The row opens the order page named by its identity.
		assertTrue(web.getStringExtra("url").contains("/orderhtml/identity/" + held.get("identity")));
		a.findViewById(R.id.img_jisuanqi).performClick();
		assertEquals(CalculatorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Eleven copies make 12 held orders: a page of 10, then a page of 2.
		Money.copies(u, held, 11);
		pullDown(a.findViewById(R.id.ptr));
		bothPages(hold, 12);
		// One more scroll at the end, once all 12 show, must add nothing.
		hold.onScrollStateChanged(Money.atEnd(list(hold)), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Money.idle();
		assertEquals(12, rows(hold));

		// recreated (a rotation): the pull refreshes the tab the pager restored, back to its first page
		c.recreate();
		FinancingHoldFragment restored = tab(c.get(), FinancingHoldFragment.class);
		// The restored tab reloads from its first page of 10.
		Wait.until(() -> rows(restored) == 10);
		restored.onScrollStateChanged(Money.atEnd(list(restored)), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Wait.until(() -> rows(restored) == 12);
		// The pull goes to the restored tab and drops it back to its first page.
		pullDown(c.get().findViewById(R.id.ptr));
		Wait.until(() -> rows(restored) == 10);

		// eleven paid today (in hand) and eleven surrendered (ended): both tabs load their two pages
		List<Map<String, Object>> orders = Money.orders(u);
		Money.copies(u, held, 22);
		for (int i = 0; i < 22; i++) {
			// Counted from the end of the list: the 11 newest copies get today's paid date, and
			// the 11 before them get the goout status.
			orders.get(orders.size() - 1 - i).put(i < 11 ? "paid" : "status", i < 11 ? LocalDate.now().toString() : "goout");
		}
		FinancingHandleFragment handle = tab(c.get(), FinancingHandleFragment.class);
		handle.onRefresh();
		bothPages(handle, 11);
		FinancingDoneFragment done = tab(c.get(), FinancingDoneFragment.class);
		done.onRefresh();
		bothPages(done, 11);
	}

	/** After a refresh: the tab's first page, then at its end the second, which the server fails once first. */
	private static void bothPages(Fragment f, int all) throws Exception {
		Wait.until(() -> rows(f) == 10);
		// Each tab fragment is its list's scroll listener; any other fragment fails here with a
		// ClassCastException.
		AbsListView.OnScrollListener scrolls = (AbsListView.OnScrollListener) f;
		Money.pageFails("Client/OrderManage/getMyMoneyList", "2",
				() -> scrolls.onScrollStateChanged(Money.atEnd(list(f)), AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		Wait.until(() -> {
			scrolls.onScrollStateChanged(Money.atEnd(list(f)), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return rows(f) == all;
		});
		assertTrue(StubServer.overHttps("Client/OrderManage/getMyMoneyList"));
	}

	@Test
	public void everyEmptyTabShowsTheNoDataImage() throws Exception {
		Map<String, Object> u = Money.user(true);
		// An empty orders list on the server leaves every tab with no rows.
		u.put("orders", new ArrayList<Map<String, Object>>());
		PersonFinancingActivity a = Robolectric.buildActivity(PersonFinancingActivity.class).setup().get();
		for (Fragment f : new Fragment[] {tab(a, FinancingHoldFragment.class), tab(a, FinancingHandleFragment.class),
				tab(a, FinancingDoneFragment.class)}) {
			Wait.until(() -> rows(f) == 0);
			// The one header is the no-data image.
			assertEquals(1, list(f).getHeaderViewsCount());
		}
	}
}
