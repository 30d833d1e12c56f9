/*
 * Signs a member in with two incomes, opens the profit screen and checks its totals and rows, then
 * that a row click opens a web detail page. It then walks a withdrawal through the method list
 * into the withdrawal form, where a click without an amount and an amount one cent over the limit
 * are refused and 20.50 is accepted with a confirmation dialog. Because started-for-result screens
 * are built by hand here, the result code 1 is handed back to each earlier screen manually, after
 * which the profit screen reloads and must show the lowered withdrawable amount and the new
 * withdrawal row.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.withdrawals.RunWithdrawalsAlipayActivity;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** Job 4: the profit screen, and a withdrawal to Alipay that lowers the withdrawable amount. */
@RunWith(RobolectricTestRunner.class)
public class PersonProfitActivityTest {

	/**
	 * Reads a TextView's text straight from the activity's content.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the activity that was started for a result, checks it is the expected class and builds
	 * it from that same intent, so its extras are what the real start passed.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	@Test
	public void aWithdrawalToAlipayLowersTheWithdrawableAmountAndARefusedOneShowsItsMessage() throws Exception {
		// Incomes of 30 one day back and 5.5 today give the 35.50 total and withdrawable amount
		// checked below.
		Member m = Member.signIn().income(1, 30).income(0, 5.5);
		Activity profit = Robolectric.buildActivity(PersonProfitActivity.class).setup().get();
		ListView list = profit.findViewById(R.id.lv_profit);
		// Waiting for both the entry count and the laid-out children makes the row lookups by
		// child index below meaningful.
		Wait.until(() -> list.getCount() == 3 && list.getChildCount() == 3);
		assertEquals("35.50", text(profit, R.id.tv_profit_total_reward));
		assertEquals("35.50", text(profit, R.id.tv_profit_policy_1));
		assertEquals("0.00", text(profit, R.id.tv_profit_policy_3));
		assertEquals("+5.50", ((TextView) list.getChildAt(1).findViewById(R.id.item_profit_price)).getText().toString());

		// Position 1 is today's income, so the detail URL carries the member's token and "in-"
		// with today's date.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(profit).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("/Client/MyCenterManage/GetInterestHtml/token/" + m.user.get("token") + "/identity/in-" + LocalDate.now(),
				detail.getStringExtra("url"));

		// The withdrawal screens are started for a result, which is why follow reads
		// getNextStartedActivityForResult.
		profit.findViewById(R.id.tv_profit_withdrawals).performClick();
		RunWithdrawalsMainActivity methods = follow(profit, RunWithdrawalsMainActivity.class);
		// The method row gets its click listener only after the screen has loaded, so clicking
		// earlier would do nothing.
		Wait.until(() -> methods.findViewById(R.id.lin_withdrawals_alipay).hasOnClickListeners());
		assertEquals("转出到支付宝", text(methods, R.id.tv_withdrawals_title_alipay));
		methods.findViewById(R.id.lin_withdrawals_alipay).performClick();
		RunWithdrawalsAlipayActivity alipay = follow(methods, RunWithdrawalsAlipayActivity.class);

		((EditText) alipay.findViewById(R.id.tv_withdrawals_zfb_id)).setText("runner@example.com");
		((EditText) alipay.findViewById(R.id.tv_withdrawals_zfb_id2)).setText("runner@example.com");
		// The account fields are filled but the amount is still empty, so this click is refused
		// with a toast.
		alipay.findViewById(R.id.tv_withdrawals_zfb_ok).performClick();
		assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
		((EditText) alipay.findViewById(R.id.tv_withdrawals_zfb_price)).setText("35.51");
		alipay.findViewById(R.id.tv_withdrawals_zfb_ok).performClick();
		Wait.until(() -> "提现金额超过可提现金额（可提现35.50元）".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((List<?>) m.user.get("withdrawals")).isEmpty());

		((EditText) alipay.findViewById(R.id.tv_withdrawals_zfb_price)).setText("20.5");
		alipay.findViewById(R.id.tv_withdrawals_zfb_ok).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_tixian_ok) != null);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("提现申请已提交，20.50元将在1-3个工作日内到账", ((TextView) done.findViewById(R.id.tv_tixian_toast)).getText().toString());
		done.findViewById(R.id.tv_tixian_ok).performClick();
		Wait.until(alipay::isFinishing);
		// Result code 1 is the code the earlier screens act on below.
		assertEquals(1, shadowOf(alipay).getResultCode());

		// Results are not delivered back automatically here, so code 1 is passed up by hand: the
		// method list finishes and the profit screen reloads.
		shadowOf(methods).receiveResult(new Intent(methods, RunWithdrawalsAlipayActivity.class), 1, null);
		assertTrue(methods.isFinishing());
		shadowOf(profit).receiveResult(new Intent(profit, RunWithdrawalsMainActivity.class), 1, null);
		// 35.50 minus 20.50 leaves 15.00 withdrawable, and the withdrawal adds a fourth entry.
		Wait.until(() -> "15.00".equals(text(profit, R.id.tv_profit_policy_1)) && list.getCount() == 4);
		assertEquals("20.50", text(profit, R.id.tv_profit_policy_3));
		// The new withdrawal now sits at position 1 above today's income.
		assertEquals("-20.50", ((TextView) list.getChildAt(1).findViewById(R.id.item_profit_price)).getText().toString());
	}
}
