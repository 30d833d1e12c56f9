/*
 * Robolectric tests of RunWithdrawalsTypeActivity using the OldUser helpers and the stub server.
 * One test sends an Alipay withdrawal, first with a mismatched confirmation and then a matching
 * one. It then reopens the screen, picks the saved account and sends a bank-card withdrawal, first
 * over the limit and then within it. Finally it checks both records on the user map. The other
 * test makes the history call answer an HTML page and checks the error toast. The field a holds
 * the screen currently under test, and every helper acts on it.
 */
package com.ralterex.run.withdrawals;

import static com.ralterex.run.main.OldUser.dialogText;
import static com.ralterex.run.main.OldUser.text;
import static com.ralterex.run.main.OldUser.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.OldUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The older withdrawal screen, Alipay and bank card in one pager (issue 12, job 6). */
@RunWith(RobolectricTestRunner.class)
public class RunWithdrawalsTypeActivityTest {

	/**
	 * Reassigned each time a new screen is built; type, pick and finishWith all read it, so it
	 * must be set first.
	 */
	private RunWithdrawalsTypeActivity a;

	private void type(int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Confirms the picker dialog (the middle entry when nothing was scrolled). */
	private void pick(int opener) throws Exception {
		// Clearing the latest dialog makes the wait below match only the picker opened by this
		// click, not an earlier dialog.
		ShadowDialog.reset();
		a.findViewById(opener).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null);
		// Confirming without scrolling takes the default entry; for the bank picker this gives
		// 中国银行, as asserted later.
		OldUser.clickInDialog(R.id.tv_ok);
	}

	private void finishWith(String message) throws Exception {
		assertEquals(message, dialogText(R.id.tv_tixian_toast));
		OldUser.clickInDialog(R.id.tv_tixian_ok);
		// OK on the result dialog finishes the screen with result code 1, which the caller side
		// checks.
		Wait.until(a::isFinishing);
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withdrawsToAlipayThenToABankCardWithTheSavedAccounts() throws Exception {
		// The 4.00 limit quoted later equals the 5.00 given here less the 1.00 withdrawn first.
		Map<String, Object> user = OldUser.signedIn(8000, 5.00);
		a = Robolectric.buildActivity(RunWithdrawalsTypeActivity.class).setup().get();
		type(R.id.tv_withdrawals_tab_2_zhifubaoid_1, "walker@pay.example");
		// The confirmation differs by its last character, so the first submit stops at the
		// mismatch toast.
		type(R.id.tv_withdrawals_tab_2_zhifubaoid_2, "walker@pay.exampl");
		type(R.id.tv_withdrawals_tab_2_price, "1");
		assertEquals("两次账号输入不一致", toastAfter(a, R.id.tv_withdrawals_tab_2_ok));
		type(R.id.tv_withdrawals_tab_2_zhifubaoid_2, "walker@pay.example");
		a.findViewById(R.id.tv_withdrawals_tab_2_ok).performClick();
		finishWith("提现申请已提交，1.00元将在1-3个工作日内到账");

		a = Robolectric.buildActivity(RunWithdrawalsTypeActivity.class).setup().get();
		// The picker icon is shown only once the saved accounts have loaded, so picking earlier
		// would find nothing.
		Wait.until(() -> a.findViewById(R.id.img_withdrawals_tab_2_zhifubaoid_1).getVisibility() == View.VISIBLE);
		pick(R.id.img_withdrawals_tab_2_zhifubaoid_1);
		// Picking the saved Alipay account fills the confirmation field too.
		assertEquals("walker@pay.example", text(a, R.id.tv_withdrawals_tab_2_zhifubaoid_2));
		a.findViewById(R.id.tv_withdrawals_type_2).performClick();
		assertEquals("请选择银行卡", toastAfter(a, R.id.tv_withdrawals_tab_1_ok));
		pick(R.id.lin_bank_type);
		assertEquals("中国银行", text(a, R.id.tv_withdrawals_tab_1_bank));
		type(R.id.tv_withdrawals_tab_1_bankusername, "王走走");
		type(R.id.tv_withdrawals_tab_1_bankid, "6222020200001234567");
		type(R.id.tv_withdrawals_tab_1_price, "4.01");
		// 4.01 exceeds the remaining 4.00 by one cent, so it is refused. 4 passes because the
		// comparison allows an amount equal to the limit.
		assertEquals("提现金额超过可提现金额（可提现4.00元）", toastAfter(a, R.id.tv_withdrawals_tab_1_ok));
		type(R.id.tv_withdrawals_tab_1_price, "4");
		a.findViewById(R.id.tv_withdrawals_tab_1_ok).performClick();
		finishWith("提现申请已提交，4.00元将在1-3个工作日内到账");
		// Prices are stored as doubles, so the amounts print as "1.0" and "4.0" in the expected
		// line.
		String out = "";
		for (Map<String, Object> w : (List<Map<String, Object>>) user.get("withdrawals")) {
			out += w.get("title") + " " + w.get("account") + " " + w.get("price") + "; ";
		}
		assertEquals("支付宝 walker@pay.example 1.0; 中国银行 王走走 6222020200001234567 4.0; ", out);
	}

	@Test
	public void aBrokenReplyOnlyGetsAMessage() throws Exception {
		Map<String, Object> user = OldUser.signedIn(0, 0);
		// Routing the history call to an HTML page makes its reply unparsable as JSON, which gives
		// the format-error toast.
		StubServer.route("ShoppingMall/BlankExpend/getAccountsHistory/alt/json/token/" + user.get("token"), q -> StubServer.page("维护", "<p>系统维护中</p>"));
		// Cleared so the wait below fires only on a toast from the screen built next.
		ShadowToast.reset();
		a = Robolectric.buildActivity(RunWithdrawalsTypeActivity.class).setup().get();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("数据格式错误，网络繁忙，稍后再试", ShadowToast.getTextOfLatestToast());
	}
}
