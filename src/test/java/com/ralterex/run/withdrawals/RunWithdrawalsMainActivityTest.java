/*
 * Robolectric tests that drive the withdrawal-method screen against the test backend. The first
 * test taps WeChat twice. The first tap opens a web page whose URL the test fetches with a
 * nickname. The second tap opens RunWithdrawalsWeixinActivity, which shows that nickname, and the
 * amount submitted there is then read back from the member's record. A second test stores an
 * unusable token before the screen opens and checks the toast and the state of the rows.
 */
package com.ralterex.run.withdrawals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.Member;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/** Job 4: WeChat withdrawals go through the binding page first; a stale login gets the server's message. */
@RunWith(RobolectricTestRunner.class)
public class RunWithdrawalsMainActivityTest {

	/**
	 * setup() runs the whole start-up lifecycle, so any loading the screen begins on creation has
	 * already started when this returns.
	 */
	private static RunWithdrawalsMainActivity open() {
		return Robolectric.buildActivity(RunWithdrawalsMainActivity.class).setup().get();
	}

	@Test
	public void weChatOpensTheBindingPageUntilBoundThenTheBoundAccountWithdraws() throws Exception {
		// m keeps the signed-in member, whose user map is read at the end to find the withdrawal
		// the screen submitted.
		Member m = Member.signIn().income(1, 8);
		RunWithdrawalsMainActivity main = open();
		// A click does nothing until a listener is attached, so the test polls for the listener
		// before clicking.
		Wait.until(() -> main.findViewById(R.id.lin_withdrawals_weixin).hasOnClickListeners());
		main.findViewById(R.id.lin_withdrawals_weixin).performClick();
		// peek leaves the started intent in place; the get below removes it, so the intent read
		// after the second click is a new one.
		Wait.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent guide = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CommonWebActivity.class.getName(), guide.getComponent().getClassName());
		// Fetching the page with this nickname is the step after which the same WeChat tap leads
		// to the withdrawal screen, and the screen shows this nickname.
		try (InputStream page = new URL(guide.getStringExtra("url") + "?nickname=" + URLEncoder.encode("小跑", "UTF-8")).openStream()) {
			page.readAllBytes();
		}

		main.findViewById(R.id.lin_withdrawals_weixin).performClick();
		Wait.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RunWithdrawalsWeixinActivity.class.getName(), next.intent.getComponent().getClassName());
		// Built from the intent the main screen started, so the extras it put there reach the
		// WeChat screen.
		RunWithdrawalsWeixinActivity wx = Robolectric.buildActivity(RunWithdrawalsWeixinActivity.class, next.intent).setup().get();
		assertEquals("小跑", ((TextView) wx.findViewById(R.id.tv_weixin_username)).getText().toString());
		((EditText) wx.findViewById(R.id.tv_withdrawals_weixin_price)).setText("3");
		wx.findViewById(R.id.tv_withdrawals_weixin_ok).performClick();
		// The confirmation dialog's OK button appearing marks the request as answered, so the
		// withdrawal list can be read safely after this wait.
		Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_tixian_ok) != null);
		Map<?, ?> w = (Map<?, ?>) ((List<?>) m.user.get("withdrawals")).get(0);
		assertEquals("weixin", w.get("type"));
		assertEquals(3.0, ((Number) w.get("price")).doubleValue(), 0);

		// opened without the account (no openid): asked to come in again
		RunWithdrawalsWeixinActivity bare = Robolectric.buildActivity(RunWithdrawalsWeixinActivity.class).setup().get();
		((EditText) bare.findViewById(R.id.tv_withdrawals_weixin_price)).setText("3");
		// With no intent extras, the click ends in a toast instead of a request.
		bare.findViewById(R.id.tv_withdrawals_weixin_ok).performClick();
		assertEquals("请重新进入！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStaleLoginGetsTheServersMessageAndNoMethod() throws Exception {
		Member.signIn();
		// commit() writes synchronously, so the screen opened next reads the replaced token.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", "expired").commit();
		RunWithdrawalsMainActivity main = open();
		// Taken right after opening, this is the loading dialog of the first request; once it
		// hides, the reply has been handled.
		Dialog loading = ShadowDialog.getLatestDialog();
		Wait.until(() -> !loading.isShowing());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// With the reply rejected, no method was set up, so the Alipay row has no listener. The
		// WeChat row is still enabled.
		assertFalse(main.findViewById(R.id.lin_withdrawals_alipay).hasOnClickListeners());
		assertTrue(main.findViewById(R.id.lin_withdrawals_weixin).isEnabled());
	}
}
