/*
 * Tests of the rank screen against the stub server: a signed-in member with known step and income
 * values opens the screen, and the tests read the rows that the step and income fragments show
 * inside the ViewPager. Lists are found through the attached fragments, so a page is only readable
 * once the pager has created it. Helpers from Wait keep running the main looper until the server's
 * answers have been handled. The second test makes the first load fail through a bad token, then
 * shows that a pull to refresh recovers.
 */
package com.ralterex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.main.fragment.IncomeRank;
import com.ralterex.run.main.fragment.StepCountRank;
import com.ralterex.run.person.Drag;
import com.ralterex.run.person.Member;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;


/** Job 3: the rank screen shows the step and the income ranking the server computes, in two tabs with pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class PersonRankActivityTest {

	/**
	 * Picks the fragment class for the page (0 for steps, any other value for income) among the
	 * attached fragments and returns its list. It throws when the pager has not created that page
	 * yet.
	 */
	private static ListView list(PersonRankActivity a, int page) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f.getClass() == (page == 0 ? StepCountRank.class : IncomeRank.class)) {
				return f.getView().findViewById(R.id.elv_happy_zhonglele);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/**
	 * Reads a text view in the child-th visible row, so the row must already be laid out on
	 * screen.
	 */
	private static String row(ListView l, int child, int id) {
		return ((TextView) l.getChildAt(child).findViewById(id)).getText().toString();
	}

	@Test
	public void bothTabsRankTheUsersByTodaysStepsAndIncome() throws Exception {
		// The member's own entry becomes row 0, with 50 steps and 0.01 income here, so every
		// ranked row beneath must exceed those values.
		Member.signIn().steps(0, 50).income(0, 0.01);
		PersonRankActivity a = Robolectric.buildActivity(PersonRankActivity.class).setup().get();
		// More than three children means the own row plus several ranked rows have been drawn.
		Wait.until(() -> list(a, 0).getChildCount() > 3);
		ListView steps = list(a, 0);
		assertEquals("50", row(steps, 0, R.id.header_tv_math));
		int first = Integer.parseInt(row(steps, 1, R.id.header_tv_math));
		int second = Integer.parseInt(row(steps, 2, R.id.header_tv_math));
		// Rows 1 and 2 must be in descending order and both above the member's own 50 steps.
		assertTrue(first >= second && second > 50);
		// the avatars come through HeaderImageLoader (Volley hands images over 100 ms late)
		int pictured = 1;
		while (((Map<?, ?>) steps.getItemAtPosition(pictured)).get("head_portrait").toString().isEmpty()) {
			pictured++;
		}
		// A view built with a null convertView is fresh and starts its own avatar load.
		ImageView avatar = steps.getAdapter().getView(pictured, null, steps).findViewById(R.id.circle_iv_header);
		Wait.until(() -> {
			// Each check moves the main looper 100 ms forward, so the late delivery of the image
			// can run; the loaded avatar is expected to be 64 px wide.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64;
		});

		// The tab strip's first child holds one view per tab, and index 1 is the income tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("收益排行榜", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		Wait.until(() -> ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem() == 1 && list(a, 1).getChildCount() > 3);
		ListView income = list(a, 1);
		assertEquals("0.01", row(income, 0, R.id.header_tv_math));
		assertEquals("今日收益", row(income, 1, R.id.header_tv_disc));
		double top = Double.parseDouble(row(income, 1, R.id.header_tv_math));
		assertTrue(top >= Double.parseDouble(row(income, 2, R.id.header_tv_math)) && top > 0.01);
		// The stub server records that the income list request arrived over HTTPS.
		assertTrue(StubServer.overHttps("Promotion/TopList/interestTopList"));

		// a like on the income ranking counts on the row, then a pull (the list dragged meanwhile) reloads it
		int likes = Integer.parseInt(row(income, 1, R.id.tv_header_join_count));
		income.getChildAt(1).findViewById(R.id.iv_header_heart).performClick();
		Wait.until(() -> row(income, 1, R.id.tv_header_join_count).equals(String.valueOf(likes + 1)));
		assertTrue(StubServer.overHttps("Promotion/TopList/addPraise"));
		// Kept so the wait below can tell a reload apart by a new wrapped adapter instance.
		Object before = ((HeaderViewListAdapter) income.getAdapter()).getWrappedAdapter();
		Drag.pull(a.findViewById(R.id.ptr));
		// Dragging the list while the refresh is still running must not break the reload.
		Drag.toEnd(income);
		Wait.until(() -> ((HeaderViewListAdapter) income.getAdapter()).getWrappedAdapter() != before && income.getChildCount() > 3);
		// The like is still shown after the reload, so the server kept it.
		assertEquals(String.valueOf(likes + 1), row(income, 1, R.id.tv_header_join_count));
	}

	@Test
	public void aPullReloadsTheIncomeRankingAfterAFailedFirstLoad() throws Exception {
		Member m = Member.signIn();
		// An invalid token makes the first load fail on the server.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", "expired").commit();
		PersonRankActivity a = Robolectric.buildActivity(PersonRankActivity.class).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// At least two dialogs shown and none still showing means the failed load has finished and
		// closed its dialogs.
		Wait.until(() -> ShadowDialog.getShownDialogs().size() >= 2
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertNull(list(a, 1).getAdapter());

		// The valid token goes back before the pull, so only the retry can fill the list.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", (String) m.user.get("token")).commit();
		Drag.pull(a.findViewById(R.id.ptr));
		Wait.until(() -> list(a, 1).getAdapter() != null && list(a, 1).getCount() > 3);
	}
}
