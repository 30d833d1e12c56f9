/*
 * Runs the policy list against the server's orders: paying from the detail screen, deleting,
 * surrendering with an SMS code, and loading pages. The row helpers build a fresh row view from
 * the adapter, so the checks reflect the item data as it stands, not a view that may be stale.
 * Rows are found by orderId because the list's order comes from the server. Each screen that is
 * started is checked and then built from its intent, and its result is fed back to the screen that
 * started it, as the system would do.
 */
package com.ralterex.run.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.Drag;
import com.ralterex.run.product.RunProductBuyActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.withdrawals.RunWithdrawalsOrderDetailActivity;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The policy list: pay, see, delete and surrender, each against the server's orders. */
@RunWith(RobolectricTestRunner.class)
public class UserPolicyActivityTest {

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.content_view);
	}

	/**
	 * Footer views are subtracted, so only order rows are counted.
	 */
	private static int rows(Activity a) {
		return list(a).getAdapter().getCount() - list(a).getFooterViewsCount();
	}

	private static View row(Activity a, int i) {
		return list(a).getAdapter().getView(i, null, list(a));
	}

	/**
	 * Returns -1 when no row holds the order, which is how a deleted order is recognised.
	 */
	private static int index(Activity a, String orderId) {
		for (int i = 0; i < rows(a); i++) {
			if (orderId.equals(((PathMap) list(a).getAdapter().getItem(i)).getString("orderId"))) {
				return i;
			}
		}
		return -1;
	}

	private static int shown(Activity a, int i, int id) {
		return row(a, i).findViewById(id).getVisibility();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for a dialog that holds the given view, because several dialogs with different layouts
	 * can appear one after another.
	 */
	private static Dialog dialogWith(int id) throws Exception {
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static Intent started(Activity a, Class<?> type) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * The toast is reset first so that an older toast cannot satisfy the wait.
	 */
	private static void clickAndToast(Activity a, int id, String toast) throws Exception {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnpaidPolicyIsPaidFromItsDetailOrDeletedAndTheListFollowsTheServer() throws Exception {
		// The user starts with one order, and two more are added, which makes three orders with
		// two of them unpaid.
		Map<String, Object> u = Money.user(true);
		String paid = Money.order(u);
		String deleted = Money.order(u);
		UserPolicyActivity policies = Robolectric.buildActivity(UserPolicyActivity.class).setup().get();
		Wait.until(() -> list(policies).getAdapter() != null && rows(policies) == 3);
		assertTrue(((TextView) policies.findViewById(R.id.tv_user_policy)).getText().toString().startsWith("共3份保单，其中2份待支付"));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/clientOrderList"));
		assertEquals(View.VISIBLE, shown(policies, index(policies, paid), R.id.tv_withdrawals_pay));
		// Row 2 is the paid one, so it shows neither pay nor delete.
		assertEquals(View.GONE, shown(policies, 2, R.id.tv_withdrawals_pay));
		assertEquals(View.GONE, shown(policies, 2, R.id.tv_withdrawals_delete));

		row(policies, index(policies, paid)).findViewById(R.id.tv_withdrawals_pay).performClick();
		assertEquals(paid, started(policies, RunProductBuyActivity.class).getStringExtra("OrderId"));
		row(policies, index(policies, paid)).findViewById(R.id.tv_withdrawals_see).performClick();
		Intent see = started(policies, RunWithdrawalsOrderDetailActivity.class);
		RunWithdrawalsOrderDetailActivity detail = Robolectric.buildActivity(RunWithdrawalsOrderDetailActivity.class, see).setup().get();
		assertEquals("王明", ((TextView) detail.findViewById(R.id.tv_order_name)).getText().toString());
		detail.findViewById(R.id.tv_product_buy).performClick();
		Intent pay = started(detail, RunProductBuyActivity.class);
		assertEquals(paid, pay.getStringExtra("OrderId"));
		// The Rurl the buy screen was given is posted, and the buy screen's result 3 then closes
		// the detail screen.
		Money.post(pay.getStringExtra("Rurl"));
		shadowOf(detail).receiveResult(pay, 3, null);
		assertTrue(detail.isFinishing());
		// The detail screen's own result code is fed to the list, which then reloads from the
		// server.
		shadowOf(policies).receiveResult(see, shadowOf(detail).getResultCode(), null);
		// Once paid, the order shows the surrender button and no delete button.
		Wait.until(() -> rows(policies) == 3 && shown(policies, index(policies, paid), R.id.tv_withdrawals_receive) == View.VISIBLE);
		assertEquals(View.GONE, shown(policies, index(policies, paid), R.id.tv_withdrawals_delete));

		row(policies, index(policies, paid)).findViewById(R.id.tv_withdrawals_receive).performClick();
		Dialog notYet = dialogWith(R.id.tv_withdrawals_toast);
		// A newly paid order cannot be surrendered yet, so the dialog offers no confirm button.
		assertEquals("该订单明日凌晨生效，生效后方可申请退保", text(notYet, R.id.tv_withdrawals_toast));
		assertEquals(View.GONE, notYet.findViewById(R.id.tv_withdrawals_ok).getVisibility());
		notYet.dismiss();

		row(policies, index(policies, deleted)).findViewById(R.id.tv_withdrawals_delete).performClick();
		Dialog ask = dialogWith(R.id.tv_withdrawals_toast);
		assertEquals("是否删除保单", text(ask, R.id.tv_withdrawals_toast));
		ShadowToast.reset();
		ask.findViewById(R.id.tv_withdrawals_ok).performClick();
		// After deletion the server marks the order deleted and the list drops it, going from
		// three rows to two.
		Wait.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows(policies) == 2);
		assertTrue(StubServer.overHttps("Client/MyCenterManage/clientOrderDelete"));
		assertEquals("Y", Money.order(u, deleted).get("deleted"));
		assertEquals(-1, index(policies, deleted));
	}

	@Test
	public void aPaidPolicyIsSurrenderedWithTheSmsCode() throws Exception {
		Map<String, Object> u = Money.user(true);
		// The one order the user starts with is paid, so its row offers surrender.
		String orderId = (String) Money.orders(u).get(0).get("OrderId");
		UserPolicyActivity policies = Robolectric.buildActivity(UserPolicyActivity.class).setup().get();
		Wait.until(() -> list(policies).getAdapter() != null && rows(policies) == 1);
		row(policies, 0).findViewById(R.id.tv_withdrawals_receive).performClick();
		Intent surrender = started(policies, UserPolicyConfirmActivity.class);
		assertEquals("S", surrender.getStringExtra("goto_ok"));
		UserPolicyConfirmActivity confirm = Robolectric.buildActivity(UserPolicyConfirmActivity.class, surrender).setup().get();
		// Confirming before any code was sent asks for a new code.
		clickAndToast(confirm, R.id.tv_user_ok, "请重新发送验证码");

		// Money.sms runs the click and returns the code the server sent.
		String code = Money.sms(() -> clickAndToast(confirm, R.id.tv_user_sendcode, "验证码已发送至13800000000"));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/gooutsend"));
		EditText edit = (EditText) confirm.findViewById(R.id.edit_checkcode);
		// The wrong code is chosen so it can never equal the real one: 000000, or 111111 when the
		// real code is 000000.
		edit.setText(code.equals("000000") ? "111111" : "000000");
		clickAndToast(confirm, R.id.tv_user_ok, "验证码错误");
		edit.setText(code);
		confirm.findViewById(R.id.tv_user_ok).performClick();
		Dialog fee = dialogWith(R.id.tv_withdrawals_toast);
		// A valid code first brings the fee notice. Confirming it submits the surrender, and the
		// server sets the order's status to goout.
		assertTrue(text(fee, R.id.tv_withdrawals_toast).contains("前退保需要扣除保单金额0.7%手续费"));
		fee.findViewById(R.id.tv_withdrawals_ok).performClick();
		Dialog done = dialogWith(R.id.tv_tixian_toast);
		assertTrue(text(done, R.id.tv_tixian_toast).startsWith("退保申请已提交，退还"));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/gooutMoeny"));
		done.findViewById(R.id.tv_tixian_ok).performClick();
		Wait.until(confirm::isFinishing);
		assertEquals(1, shadowOf(confirm).getResultCode());
		assertEquals("goout", Money.order(u, orderId).get("status"));

		// Result 1 makes the list reload, and the row then shows the surrendered status with no
		// surrender button.
		shadowOf(policies).receiveResult(surrender, 1, null);
		Wait.until(() -> rows(policies) == 1);
		assertEquals("已退保", ((TextView) row(policies, 0).findViewById(R.id.item_withdrawals_product_status)).getText().toString());
		assertEquals(View.GONE, shown(policies, 0, R.id.tv_withdrawals_receive));
	}

	/** A page that fails to load (no network) comes with the next load more; a login prompt stops the refresh. */
	@Test
	public void aFailedPageLoadsNextTimeAndALoginPromptStopsTheRefresh() throws Exception {
		Map<String, Object> u = Money.user(true);
		// Eleven copies bring the total to twelve orders, so the first load shows ten and two
		// remain for the next page.
		Money.copies(u, Money.orders(u).get(0), 11);
		UserPolicyActivity policies = Robolectric.buildActivity(UserPolicyActivity.class).setup().get();
		Wait.until(() -> list(policies).getAdapter() != null && rows(policies) == 10);
		ProxySelector network = ProxySelector.getDefault();
		// The default proxy is pointed at a local address so that requests fail. It is restored in
		// finally, or every later request would fail too.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
		try {
			ShadowToast.reset();
			Money.loadMore(list(policies));
			Wait.until(() -> "请检查网络是否连接".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ProxySelector.setDefault(network);
		}
		// The page that failed arrives with the next load more, which brings the rows to twelve.
		Money.loadMore(list(policies));
		Wait.until(() -> rows(policies) == 12);

		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", "").commit();
		PullToRefreshLayout pull = (PullToRefreshLayout) policies.findViewById(R.id.refresh_view);
		Drag.pull(pull);
		// The pull has to be refreshing when the prompt appears, which shows that the prompt is
		// what ends the refresh.
		assertTrue(pull.isRefreshing());
		assertEquals("请先登录", text(dialogWith(R.id.tv_login_toast), R.id.tv_login_toast));
		assertFalse(pull.isRefreshing());
	}
}
