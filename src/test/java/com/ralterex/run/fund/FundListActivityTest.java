/*
 * Tests of the sports-fund red packets against the stub server, whose user map is live, so fund
 * and share counts can be read straight from it. The list serves three packets: a normal one, one
 * with a password, and one with a single share. Claiming on a packet screen opens the detail
 * screen, sets result 1, and the list reloads when it gets that result. Refused claims show the
 * server's message as a toast, and a list opened without a token shows the login dialog.
 */
package com.ralterex.run.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Sports-fund red packets: the server's list, a claim and its detail, sharing, and the claims refused. */
@RunWith(RobolectricTestRunner.class)
public class FundListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each test needs the stub server, since the list, claims and shares all go through it.
	 */
	@Before
	public void startTheServer() throws Exception {
		Wait.server();
	}

	/**
	 * Creates a stub user and saves its token; the returned map is the server's own record, so
	 * later reads see its new fund and shares.
	 */
	private Map<String, Object> logIn() {
		Map<String, Object> user = StubServer.newUser();
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
		return user;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the solid colour of a view's GradientDrawable background.
	 */
	private static int colour(View v, int id) {
		return ((GradientDrawable) v.findViewById(id).getBackground()).getColor().getDefaultColor();
	}

	/**
	 * Opens the list and waits until all three served packets are in the adapter.
	 */
	private static FundListActivity openList() throws InterruptedException {
		FundListActivity list = Robolectric.buildActivity(FundListActivity.class).setup().get();
		ListView cards = (ListView) list.findViewById(R.id.lv_fund);
		Wait.until(() -> cards.getAdapter().getCount() == 3);
		return list;
	}

	/**
	 * Builds a fresh view for the card with a null convertView on every call.
	 */
	private static View card(Activity list, int position) {
		ListView cards = (ListView) list.findViewById(R.id.lv_fund);
		return cards.getAdapter().getView(position, null, cards);
	}

	/** Taps a card; answers the screen it opens. */
	private static ShadowActivity.IntentForResult open(Activity list, int position) {
		ListView cards = (ListView) list.findViewById(R.id.lv_fund);
		// The fresh card view stands in for the clicked row; only the position decides which
		// screen opens.
		cards.performItemClick(card(list, position), position, position);
		return shadowOf(list).getNextStartedActivityForResult();
	}

	/** Claims on a red packet screen; answers the screen it opened, or null when it stayed. */
	private static Intent claim(Activity packet) throws InterruptedException {
		packet.findViewById(R.id.img_fund_red_open).performClick();
		// Either finishing or any toast ends the wait; a null next screen then means the claim was
		// refused.
		Wait.until(() -> packet.isFinishing() || ShadowToast.getLatestToast() != null);
		ShadowActivity.IntentForResult next = shadowOf(packet).getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPacketIsClaimedItsDetailShowsAndItsShareIsCounted() throws Exception {
		Map<String, Object> user = logIn();
		// The balance before the claim, so the credit can be checked.
		double fund = (Double) user.get("fund");
		FundListActivity list = openList();
		View first = card(list, 0);
		assertEquals("城市跑团运动基金", text(first, R.id.tv_fund_title));
		// The text is expected with full-width spaces between its two parts.
		assertEquals("共20份　　剩余20份", text(first, R.id.tv_fund_content_3));
		assertEquals("领取", text(first, R.id.tv_fund_btn));
		// each card keeps its own colour once the next one is drawn in another
		card(list, 1);
		assertEquals(Color.parseColor("#E8453C"), colour(first, R.id.lin_fund_top));
		assertEquals(Color.parseColor("#E8453C"), colour(first, R.id.tv_fund_btn));

		ShadowActivity.IntentForResult opened = open(list, 0);
		assertEquals(FundRedNormalActivity.class.getName(), opened.intent.getComponent().getClassName());
		FundRedNormalActivity packet = Robolectric.buildActivity(FundRedNormalActivity.class, opened.intent).setup().get();
		assertEquals("城市跑团运动基金", text(packet.getWindow().getDecorView(), R.id.tv_fund_red_title));
		Intent detail = claim(packet);
		assertEquals(FundRedDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("F3001", detail.getStringExtra("identity"));
		// Result 1 is what tells the list to reload.
		assertEquals(1, shadowOf(packet).getResultCode());
		// The normal packet credits 5.0 to the user's fund.
		assertEquals(fund + 5.0, (Double) user.get("fund"), 0.001);

		FundRedDetailActivity shown = Robolectric.buildActivity(FundRedDetailActivity.class, detail).setup().get();
		View page = shown.getWindow().getDecorView();
		// The detail screen loads the amount itself and shows it with two decimals.
		Wait.until(() -> text(page, R.id.tv_fund_money).equals("5.00元"));
		assertEquals("城市跑团运动基金", text(page, R.id.tv_fund_title));
		page.findViewById(R.id.lin_fund_share).performClick();
		// The share is counted on the server once market_shares appears on the user.
		Wait.until(() -> user.get("market_shares") != null);
		assertTrue(StubServer.overHttps("Product/Capital/ShareStatistical"));
		assertEquals(1, ((List<Object>) user.get("market_shares")).size());
		// The share title states the packet's name and amount.
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.contains("title=我在城市跑团运动基金领到了 5.00 元运动基金"));

		// back on the list, which reloads: the packet is taken and now opens its detail
		shadowOf(list).receiveResult(opened.intent, 1, null);
		Wait.until(() -> text(card(list, 0), R.id.tv_fund_btn).equals("已领取"));
		assertEquals("已领：5.00元", text(card(list, 0), R.id.tv_fund_content_2));
		// A taken packet now opens its detail directly, without the claim screen.
		assertEquals(FundRedDetailActivity.class.getName(), open(list, 0).intent.getComponent().getClassName());
	}

	@Test
	public void thePasswordPacketIsClaimedOnceTheShownPasswordIsTyped() throws Exception {
		Map<String, Object> user = logIn();
		double fund = (Double) user.get("fund");
		// Card 1 is the password packet.
		Intent opened = open(openList(), 1).intent;
		assertEquals(FundRedPasswordActivity.class.getName(), opened.getComponent().getClassName());
		FundRedPasswordActivity packet = Robolectric.buildActivity(FundRedPasswordActivity.class, opened).setup().get();
		EditText password = (EditText) packet.findViewById(R.id.edit_fund_red);
		// The hint shows the password to be typed.
		assertEquals("输入：天天走一万步", password.getHint().toString());
		password.setText("天天走");
		// A prefix of the password must not claim, so after idling no screen has been started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(packet).getNextStartedActivityForResult());
		// Typing the full password claims without any tap.
		password.setText("天天走一万步");
		Wait.until(packet::isFinishing);
		assertEquals(FundRedDetailActivity.class.getName(),
				shadowOf(packet).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The password packet credits 6.0.
		assertEquals(fund + 6.0, (Double) user.get("fund"), 0.001);
	}

	@Test
	public void aSecondClaimAndAClaimOfATakenPacketGetTheServersMessageAndNoLoginAsksToLogIn() throws Exception {
		logIn();
		FundListActivity list = openList();
		// Card 2 is the packet with a single share; the first claim takes it.
		Intent single = open(list, 2).intent;
		assertEquals(FundRedDetailActivity.class.getName(),
				claim(Robolectric.buildActivity(FundRedNormalActivity.class, single).setup().get()).getComponent().getClassName());
		// Toasts are cleared so the claim below waits for a new one.
		ShadowToast.reset();
		FundRedNormalActivity again = Robolectric.buildActivity(FundRedNormalActivity.class, single).setup().get();
		// A second claim by the same user stays on the screen and shows the server's message.
		assertNull(claim(again));
		assertEquals("您已经领取过该运动基金了", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());

		// A different user then finds the packet sold out, both on the card and on a claim.
		logIn();
		list = openList();
		assertEquals("已抢光", text(card(list, 2), R.id.tv_fund_btn));
		ShadowToast.reset();
		assertNull(claim(Robolectric.buildActivity(FundRedNormalActivity.class, open(list, 2).intent).setup().get()));
		assertEquals("红包已经被领完了", ShadowToast.getTextOfLatestToast());

		// Without a token, opening the list makes the server's answer show the login dialog.
		Common.getSharedPreferences(app).edit().remove("_USER_TOKEN").commit();
		list = Robolectric.buildActivity(FundListActivity.class).setup().get();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_toast) != null);
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("请先登录", text(login.getWindow().getDecorView(), R.id.tv_login_toast));
		login.findViewById(R.id.tv_login_ok).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
