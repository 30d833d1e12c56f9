/*
 * Runs the older account hub and the screens it opens against the server. Each test signs an
 * old-style user in with a step count and an income, then waits for the server's figures to reach
 * the views before it clicks further. The text helper joins the texts of several views with single
 * spaces, so one comparison covers a row of figures. The other two tests check what happens when
 * the token is missing: the login prompt appears, the spinner stops and no page is lost.
 */
package com.ralterex.run.user;

import static com.ralterex.run.main.OldUser.dialogText;
import static com.ralterex.run.main.OldUser.next;
import static com.ralterex.run.main.OldUser.open;
import static com.ralterex.run.main.OldUser.row;
import static com.ralterex.run.main.OldUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.happy.CosmicListActivity;
import com.ralterex.run.main.OldUser;
import com.ralterex.run.person.Drag;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

/** The older "my account" hub with its step, income and ranking screens (issue 12, job 5). */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

	/**
	 * The hub fills in from the server and opens the step and income screens. The withdrawal entry
	 * leads to binding while the user is not activated.
	 */
	@Test
	public void theHubShowsTheAccountAndOpensTheStepAndIncomeScreens() throws Exception {
		Map<String, Object> user = OldUser.signedIn(6000, 1.25);
		UserCenterActivity hub = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// The total is the 10000.00 product plus the 1.25 income given to signedIn, which makes
		// 10001.25.
		Wait.until(() -> "10001.25".equals(text(hub, R.id.tv_user_total)));
		assertEquals("10000.00 " + user.get("name") + " ID:" + user.get("id"),
				text(hub, R.id.tv_user_product, R.id.tv_user_nickname, R.id.tv_user_id));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/MyCenterInfo"));

		hub.findViewById(R.id.lin_user_step).performClick();
		UserStepActivity steps = open(hub, UserStepActivity.class);
		Wait.until(() -> "6000".equals(text(steps, R.id.tv_step_allstep)));
		ListView days = (ListView) steps.findViewById(R.id.content_view);
		// The footer is subtracted so that only day rows are counted; 6000 steps today give one
		// row.
		assertEquals(1, days.getCount() - days.getFooterViewsCount());
		assertEquals(LocalDate.now() + " 6000", row(days, 0, R.id.tv_step_time) + " " + row(days, 0, R.id.tv_step_num));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getMovelist"));

		hub.findViewById(R.id.lin_user_withdrawals).performClick();
		// While activation is not Y, the withdrawal entry opens the binding screen instead of the
		// income screen.
		assertEquals(UserBidingActivity.class.getName(), next(hub));
		OldUser.prefs().edit().putString("_ACTIVATE_STATUS", "Y").commit();
		hub.findViewById(R.id.lin_user_withdrawals).performClick();
		UserWithdrawalsActivity income = open(hub, UserWithdrawalsActivity.class);
		// The total reward, the first policy's share and the second policy's share come to 1.25,
		// 1.25 and 0.00.
		Wait.until(() -> "1.25 1.25 0.00".equals(text(income, R.id.tv_withwardals_total_reward,
				R.id.tv_withwardals_policy_1, R.id.tv_withwardals_policy_2)));
		ListView records = (ListView) income.findViewById(R.id.content_view);
		assertEquals("+1.25", row(records, 0, R.id.item_profit_price));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getInterestList"));
		records.performItemClick(null, 0, 0);
		Intent page = shadowOf(income).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
		// The record's detail page is addressed by the user's token and an identity made of in-
		// and today's date.
		assertTrue(page.getStringExtra("url").endsWith("/token/" + user.get("token") + "/identity/in-" + LocalDate.now()));
		income.findViewById(R.id.tv_main_withdrawals).performClick();
		assertEquals(RunWithdrawalsMainActivity.class.getName(), next(income));
	}

	/** Signed out elsewhere while a list loads more or refreshes: the login prompt, the spinner stops, no page is lost. */
	@Test
	@SuppressWarnings("unchecked")
	public void aLoginPromptDuringLoadMoreOrRefreshStopsTheSpinnerAndLosesNoPage() throws Exception {
		// Ten earlier days of 5000 steps each, plus today, make 11 days. The first load shows 10,
		// so the eleventh can only arrive with load more.
		Map<String, Object> user = OldUser.signedIn(6000, 1.25);
		for (int d = 1; d <= 10; d++) {
			((Map<String, Object>) user.get("steps")).put(LocalDate.now().minusDays(d).toString(), 5000);
		}
		UserStepActivity steps = Robolectric.buildActivity(UserStepActivity.class).setup().get();
		ListView days = (ListView) steps.findViewById(R.id.content_view);
		Wait.until(() -> days.getCount() - days.getFooterViewsCount() == 10);
		// An empty token makes the next request end in the login prompt instead of a page.
		OldUser.prefs().edit().putString("_USER_TOKEN", "").commit();
		Money.loadMore(days);
		assertEquals("请先登录", dialogText(R.id.tv_login_toast));
		OldUser.clickInDialog(R.id.tv_login_cancel);
		// Once the token is restored, the next load more must fetch the same page, bringing the
		// rows to 11, so the refused attempt skipped nothing.
		OldUser.prefs().edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
		Money.loadMore(days);
		Wait.until(() -> days.getCount() - days.getFooterViewsCount() == 11);

		UserWithdrawalsActivity income = Robolectric.buildActivity(UserWithdrawalsActivity.class).setup().get();
		Wait.until(() -> "1.25".equals(text(income, R.id.tv_withwardals_total_reward)));
		OldUser.prefs().edit().putString("_USER_TOKEN", "").commit();
		PullToRefreshLayout pull = (PullToRefreshLayout) income.findViewById(R.id.refresh_view);
		Drag.pull(pull);
		// The refresh is checked before the prompt is read, which proves that the prompt is what
		// stops the spinner.
		assertTrue(pull.isRefreshing());
		assertEquals("请先登录", dialogText(R.id.tv_login_toast));
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void afterTheLoginPromptTheUniverseRankingShowsAndALikeReachesTheServer() throws Exception {
		Wait.server();
		// Opening the ranking with no signed-in user brings up the login prompt at once, and its
		// OK button starts the login screen for a result.
		CosmicListActivity a = Robolectric.buildActivity(CosmicListActivity.class).setup().get();
		assertEquals("请先登录", dialogText(R.id.tv_login_toast));
		OldUser.clickInDialog(R.id.tv_login_ok);
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());

		Map<String, Object> me = OldUser.signedIn(30000, 1.25);
		// The user is signed in before result 1 is delivered, so the reload that follows runs with
		// a valid token.
		shadowOf(a).receiveResult(login, 1, null);
		ListView list = (ListView) a.findViewById(R.id.lv_cosmiclist);
		// Waits for more than four rows and for the header name to match this user, which shows
		// the reload has finished.
		Wait.until(() -> list.getAdapter().getCount() > 4 && text(a, R.id.tv_cosmic_name).equals(me.get("name")));
		int mine = -1;
		int other = -1;
		// Item 0 is not examined. The loop finds this user's row and the first other row whose
		// is_praise is Y, meaning a like can still be given there.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			PathMap row = (PathMap) list.getAdapter().getItem(i);
			if (me.get("name").equals(row.getString("fullname"))) {
				mine = i;
			} else if (other < 0 && "Y".equals(row.getString("is_praise"))) {
				other = i;
			}
		}
		// The rank number is this user's index in the list, followed by the 30000 steps and the
		// 1.25 rate.
		assertEquals("第" + mine + "名 30000步≈1.25%", text(a, R.id.tv_cosmic_ranking, R.id.tv_cosmic_step));

		PathMap target = (PathMap) list.getAdapter().getItem(other);
		int likes = target.getInt("praiseNum");
		// A fresh row view is built for the chosen item, and its like button is clicked.
		list.getAdapter().getView(other, null, list).findViewById(R.id.img_cosmic_good).performClick();
		// A like sets is_praise to N and raises the count by one. The server records the liked
		// user's identity under today's date for this user.
		Wait.until(() -> "N".equals(target.getString("is_praise")));
		assertEquals(String.valueOf(likes + 1), row(list, other, R.id.tv_cosmic_good));
		assertEquals(Collections.singletonList(target.getString("subscriber_identity")),
				((Map<?, ?>) me.get("praised")).get(LocalDate.now().toString()));
	}
}
