/*
 * Tests the person centre activity against the stub server. A member is signed in through Member
 * and the activity is built. The test then waits for the server's figures to reach the text views
 * before it checks totals, the avatar, and the screens the rows start. The second test feeds a
 * settings result of 2 back through the shadow activity, then swaps in a token the server does not
 * know to bring up the login dialog.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.ralterex.run.PersonRankActivity;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.fund.ReceiveDaQianActivity;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.login.PersonListActivity;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Job 1: the person centre shows the totals the server holds, opens its links and passes a logout up. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String next(Activity a, int id) {
		a.findViewById(id).performClick();
		// Throws a NullPointerException if the click started nothing.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theCentreShowsTheServersTotalsAndTheAvatarAndOpensItsLinks() throws Exception {
		// Today's 1.50 plus yesterday's 2.25 gives the accumulated 3.75 checked below.
		Member m = Member.signIn().income(0, 1.5).income(1, 2.25);
		// Three claims dated today are expected to show as 3 in the daqian view.
		m.user.put("bigmoney_claims", new java.util.LinkedHashMap<String, Object>(Map.of(LocalDate.now().toString(), 3)));
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("_USER_HEAD", "http://image.steps.example/head/me.png").commit();
		double fund = ((Number) m.user.get("fund")).doubleValue();

		Activity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		// 0.00 is what the view reads before the server's figures arrive.
		Wait.until(() -> !"0.00".equals(text(a, R.id.tv_person_today)));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/MyCenterInfo"));
		assertEquals("1.50", text(a, R.id.tv_person_today));
		assertEquals("3.75", text(a, R.id.tv_person_accumulate));
		// The total is the user's fund plus the 3.75 accumulated.
		assertEquals(String.format("%.2f", fund + 3.75), text(a, R.id.tv_person_all));
		assertEquals("3", text(a, R.id.tv_person_daqian));
		android.widget.ImageView head = a.findViewById(R.id.img_person_head);
		// Volley's ImageLoader hands its replies over 100 ms late: let the main looper's clock run
		Wait.until(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The check sits inside the wait, so each poll also moves the looper on by 100 ms.
			return ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 64;
		});

		assertEquals(PersonRankActivity.class.getName(), next(a, R.id.person_rank));
		assertEquals(InvitationWebActivity.class.getName(), next(a, R.id.person_request_friends));
		assertEquals(ReceiveDaQianActivity.class.getName(), next(a, R.id.lin_person_money_rang));
		assertEquals(PersonMoneyActivity.class.getName(), next(a, R.id.lin_person_daqian));
	}

	@Test
	public void aLogoutInTheSettingsClosesTheCentreWithResult2AndAStaleTokenGetsTheLoginPrompt() throws Exception {
		Member.signIn();
		Activity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		Intent settings = new Intent(a, PersonListActivity.class);
		a.findViewById(R.id.lin_person_setting).performClick();
		// Settings is started for a result, so a code can come back from it.
		assertEquals(PersonListActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The intent passed must match that request. Result 2 makes the centre finish with the
		// same code.
		shadowOf(a).receiveResult(settings, 2, null);
		assertTrue(a.isFinishing());
		assertEquals(2, shadowOf(a).getResultCode());

		// The stub server never issued this token.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", "gone").commit();
		Activity b = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_toast) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("请先登录", ((TextView) d.findViewById(R.id.tv_login_toast)).getText().toString());
		// With the stale token no server figures arrive, so the count stays at 0.
		assertEquals("0", text(b, R.id.tv_person_daqian));
	}
}
