/*
 * Drives the big-money screen against the stub server under Robolectric. Each test signs a member
 * in with a step count, builds one or more ReceiveDaQianActivity screens and waits for their
 * labels to load. It then taps views and checks the labels, toasts, started intents and the
 * member's record on the server. The claim test swaps the server's claim route for one that fails
 * until a flag is cleared, then checks that a second screen, opened before the claim, is refused.
 * The ranking test reads rows by child index, where child 0 is the member's own header, and
 * reloads the list by a pull, also after the activity is recreated.
 */
package com.ralterex.run.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.Drag;
import com.ralterex.run.person.Member;
import com.ralterex.run.person.PersonMoneyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import cn.com.duiba.credits.CreditActivity;
import stubserver.StubServer;

/** Job 2: today's big money is claimed once (with its sound), the step ranking takes one like per row. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveDaQianActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its loads are
	 * already under way when it is returned; callers still wait for the labels.
	 */
	private static ReceiveDaQianActivity open() {
		return Robolectric.buildActivity(ReceiveDaQianActivity.class).setup().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void yesterdaysStepsGiveBigMoneyThatIsClaimedOnce() throws Exception {
		// 5600 steps is the amount that later shows as 5 on the claim label and is stored as a
		// claim of 5; the next test's 600 steps leave nothing to claim.
		Member m = Member.signIn().steps(1, 5600);
		ReceiveDaQianActivity a = open();
		// This second screen is opened before any claim, so it still holds the claimable state
		// after the first screen has claimed.
		ReceiveDaQianActivity second = open();
		// Waits for both screens, so neither click below happens before its data has loaded.
		Wait.until(() -> "领取大钱".contentEquals(((TextView) second.findViewById(R.id.tv_daqian_head)).getText())
				&& "领取大钱".equals(text(a, R.id.tv_daqian_head)));
		assertEquals("5", text(a, R.id.tv_daqian_head1));
		assertEquals("0", text(a, R.id.tv_receive_count));

		// the claim is lost on the way: the button comes back for another try
		Field routes = StubServer.class.getDeclaredField("ROUTES");
		// The original claim handler is read from the server's private route table, so the
		// replacement route can hand requests over to it once the flag is cleared.
		routes.setAccessible(true);
		StubServer.Handler claim = ((Map<String, StubServer.Handler>) routes.get(null)).get("promotion/toplist/postbigmoney");
		// A one-element array lets the lambda see the flag change, because a captured local must
		// be effectively final.
		boolean[] lost = {true};
		// While lost[0] is true, the replacement route returns null instead of the original
		// handler's reply.
		StubServer.route("Promotion/TopList/PostBigMoney/alt/json", q -> lost[0] ? null : claim.handle(q));
		a.findViewById(R.id.tv_daqian_head).performClick();
		Wait.until(() -> "领取失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.findViewById(R.id.tv_daqian_head).isEnabled());
		assertEquals("领取大钱", text(a, R.id.tv_daqian_head));
		lost[0] = false;
		// Clearing the toasts means the later wait for the same failure text passes only on a new
		// toast from the second screen.
		ShadowToast.reset();

		a.findViewById(R.id.tv_daqian_head).performClick();
		Field pool = ReceiveDaQianActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// The sound is checked right after the click and before any wait, so it must start on the
		// tap itself.
		assertTrue(shadowOf((SoundPool) pool.get(a)).wasResourcePlayed(R.raw.daqianlingqu));
		Wait.until(() -> text(a, R.id.tv_daqian_head).startsWith("领取成功"));
		assertEquals("1", text(a, R.id.tv_receive_count));
		assertEquals("5", text(a, R.id.tv_receive_total));
		// The server keeps claims per day under today's ISO date; this one holds the 5 shown on
		// the label.
		assertEquals(5, ((Number) ((Map<?, ?>) m.user.get("bigmoney_claims")).get(LocalDate.now().toString())).intValue());

		// the screen opened before the claim tries again: the server refuses
		second.findViewById(R.id.tv_daqian_head).performClick();
		Wait.until(() -> "领取失败，请检查网络后重试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// There is still only one day's entry, so the refused retry added nothing.
		assertEquals(1, ((Map<?, ?>) m.user.get("bigmoney_claims")).size());

		// A fresh screen reads the claimed state from the server: its label reads as already
		// claimed and the button is disabled.
		ReceiveDaQianActivity again = open();
		Wait.until(() -> "大钱已领取".equals(text(again, R.id.tv_daqian_head)));
		assertFalse(again.findViewById(R.id.tv_daqian_head).isEnabled());
		assertEquals("5", text(again, R.id.tv_receive_total));

		again.findViewById(R.id.middle_disc_ll).performClick();
		// getNextStartedActivity hands back started intents in order, so each check consumes the
		// intent of the tap just before it.
		assertEquals(PersonMoneyActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		again.findViewById(R.id.to_welfare_rl).performClick();
		Intent credit = shadowOf(again).getNextStartedActivity();
		assertEquals(CreditActivity.class.getName(), credit.getComponent().getClassName());
		assertTrue(credit.getStringExtra("url").endsWith("/Promotion/Activity/GetAutoLoginUrl/token/" + m.user.get("token")));
		// Opening the URL shows that the stub server answers it; overHttps then confirms the
		// request came over HTTPS.
		new URL(credit.getStringExtra("url")).openStream().close();
		assertTrue(StubServer.overHttps("Promotion/Activity/GetAutoLoginUrl"));
		// The welfare tap also finishes the screen.
		assertTrue(again.isFinishing());
	}

	@Test
	public void noStepsOrTooFewYesterdayLeaveNothingToClaim() throws Exception {
		Member.signIn();
		ReceiveDaQianActivity none = open();
		// With no steps recorded, the label reads as no steps yesterday and the button is
		// disabled.
		Wait.until(() -> "昨日无步数".equals(text(none, R.id.tv_daqian_head)));
		assertFalse(none.findViewById(R.id.tv_daqian_head).isEnabled());

		// A new sign-in with only 600 steps gives the no-money label instead, and that button is
		// disabled too.
		Member.signIn().steps(1, 600);
		ReceiveDaQianActivity few = open();
		Wait.until(() -> "没有大钱".equals(text(few, R.id.tv_daqian_head)));
		assertFalse(few.findViewById(R.id.tv_daqian_head).isEnabled());
	}

	@Test
	public void aRowOfTheStepRankingIsLikedOnceAndTheOwnHeaderStaysAsItIs() throws Exception {
		// The own header then shows these 40 steps and 0 likes.
		Member m = Member.signIn().steps(0, 40);
		ActivityController<ReceiveDaQianActivity> c = Robolectric.buildActivity(ReceiveDaQianActivity.class).setup();
		ReceiveDaQianActivity a = c.get();
		ListView list = a.findViewById(R.id.elv_happy_zhonglele);
		// More than two children means the own header and at least two ranking rows are laid out,
		// so child indexes 0 and 1 are valid.
		Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 2);
		TextView ownCount = list.getChildAt(0).findViewById(R.id.tv_header_join_count);
		assertEquals("0", ownCount.getText().toString());
		assertEquals("40", ((TextView) list.getChildAt(0).findViewById(R.id.header_tv_math)).getText().toString());

		// the first row below the own header is the day's best walker
		android.view.View row = list.getChildAt(1);
		// Position 1 counts the header at 0, so this item is the first ranking row's data map.
		Map<?, ?> top = (Map<?, ?>) list.getItemAtPosition(1);
		String likes = ((TextView) row.findViewById(R.id.tv_header_join_count)).getText().toString();
		row.findViewById(R.id.iv_header_heart).performClick();
		Wait.until(() -> ((TextView) list.getChildAt(1).findViewById(R.id.tv_header_join_count)).getText().toString()
				.equals(String.valueOf(Integer.parseInt(likes) + 1)));
		assertEquals("0", ((TextView) list.getChildAt(0).findViewById(R.id.tv_header_join_count)).getText().toString());
		// The server records today's likes as a list of liked identities, and it holds just this
		// row's.
		assertEquals(List.of(top.get("subscriber_identity")), ((Map<?, ?>) m.user.get("praised")).get(LocalDate.now().toString()));
		assertTrue(StubServer.overHttps("Promotion/TopList/index") && StubServer.overHttps("Promotion/TopList/addPraise"));

		// a pull reloads the ranking (the list dragged meanwhile): the server still counts the like once and the
		// heart refuses a second one
		Object before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The wrapped adapter kept above lets the wait tell when the reload has put in a new one;
		// the list is dragged to its end while the reload runs.
		Drag.pull(a.findViewById(R.id.ptr));
		Drag.toEnd(list);
		Wait.until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before && list.getChildCount() > 2);
		assertEquals(String.valueOf(Integer.parseInt(likes) + 1), ((TextView) list.getChildAt(1).findViewById(R.id.tv_header_join_count)).getText().toString());
		list.getChildAt(1).findViewById(R.id.iv_header_heart).performClick();
		// The refusal toast is checked without waiting, so the heart refuses on the tap without a
		// server reply.
		assertEquals("你已为他点过赞了", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((List<?>) ((Map<?, ?>) m.user.get("praised")).get(LocalDate.now().toString())).size());

		// recreated (a rotation): the pull reloads the ranking the pager restored
		c.recreate();
		// Recreation replaces the activity and its views, so the ListView has to be looked up
		// again through the controller.
		ListView again = c.get().findViewById(R.id.elv_happy_zhonglele);
		Wait.until(() -> again.getAdapter() != null && again.getChildCount() > 2);
		Object shown = ((HeaderViewListAdapter) again.getAdapter()).getWrappedAdapter();
		Drag.pull(c.get().findViewById(R.id.ptr));
		Wait.until(() -> ((HeaderViewListAdapter) again.getAdapter()).getWrappedAdapter() != shown && again.getChildCount() > 2);
	}
}
