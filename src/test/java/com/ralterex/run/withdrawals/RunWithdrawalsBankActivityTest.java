/*
 * Runs a bank-card withdrawal end to end against the stub server. A signed-in member opens the
 * screen, which loads the cards used before and keeps the card picker icon invisible while there
 * are none. The bank is picked from a wheel dialog, first at its starting row and then one row
 * further on. The holder, card number and amount are typed, and confirming the follow-up dialog
 * finishes the screen and records the withdrawal on the member. Reopening shows the icon, and its
 * picker fills in the card just used.
 */
package com.ralterex.run.withdrawals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Job 4: a withdrawal to a bank card, with the bank picker and the picker of the cards used before. */
@RunWith(RobolectricTestRunner.class)
public class RunWithdrawalsBankActivityTest {

	/**
	 * Setup shows a loading dialog while the card history is fetched. Waiting for it to hide means
	 * the icon's visibility and the pickers reflect the server's answer.
	 */
	private static RunWithdrawalsBankActivity open() throws Exception {
		RunWithdrawalsBankActivity b = Robolectric.buildActivity(RunWithdrawalsBankActivity.class).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		Wait.until(() -> !loading.isShowing());
		return b;
	}

	/** Opens a picker dialog with the given view, optionally drags its wheel up by one row, and confirms. */
	private static void pick(Activity a, int opener, boolean nextRow) {
		a.findViewById(opener).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View wheel = d.findViewById(R.id.pv_period);
		if (nextRow) {
			// The drag distance is 2.8 × 14 × scaledDensity, for example 39.2 px at a
			// scaledDensity of 1. The finger moves half a row and then a full row plus 3 px, so
			// the total travel is just past one row.
			float row = 2.8f * 14 * a.getResources().getDisplayMetrics().scaledDensity;
			long t = SystemClock.uptimeMillis();
			float y = wheel.getHeight() / 2f;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y - row / 2, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y - row - 3, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y - row - 3, 0));
			// Idling 400 ms of looper time lets any delayed work started by the drag run before
			// tv_ok reads the selection.
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		}
		d.findViewById(R.id.tv_ok).performClick();
		// Idling after the confirm click lets the chosen value reach the screen's text view before
		// the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theBankComesFromThePickerAndACardUsedBeforeFromTheCardPicker() throws Exception {
		Member m = Member.signIn().income(1, 50);
		RunWithdrawalsBankActivity b = open();
		assertTrue(StubServer.overHttps("ShoppingMall/BlankExpend/getAccountsHistory"));
		assertEquals(View.INVISIBLE, b.findViewById(R.id.img_withdrawals_bank_id).getVisibility());
		// Confirming without moving the wheel takes its starting row; moving one row then gives
		// the next bank.
		pick(b, R.id.lin_bank_type, false);
		assertEquals("中国银行", text(b, R.id.tv_withdrawals_bank_bankname));
		pick(b, R.id.lin_bank_type, true);
		assertEquals("中国建设银行", text(b, R.id.tv_withdrawals_bank_bankname));

		((EditText) b.findViewById(R.id.tv_withdrawals_bank_username)).setText("张三");
		((EditText) b.findViewById(R.id.tv_withdrawals_bank_id)).setText("6222020200112233445");
		((EditText) b.findViewById(R.id.tv_withdrawals_bank_price)).setText("10");
		b.findViewById(R.id.tv_withdrawals_bank_ok).performClick();
		// The wait ends only when the latest dialog contains tv_ok, which tells the confirm dialog
		// apart from the loading dialog.
		Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_tixian_ok) != null);
		assertTrue(StubServer.overHttps("ShoppingMall/BlankExpend/addBlankExpend"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_tixian_ok).performClick();
		Wait.until(b::isFinishing);
		// The withdrawal stored on the stub user keeps the bank name as its title and joins the
		// holder's name and card number with a space in account.
		Map<?, ?> w = (Map<?, ?>) ((List<?>) m.user.get("withdrawals")).get(0);
		assertEquals("中国建设银行", w.get("title"));
		assertEquals("张三 6222020200112233445", w.get("account"));
		assertEquals(10.0, ((Number) w.get("price")).doubleValue(), 0);

		RunWithdrawalsBankActivity again = open();
		assertEquals(View.VISIBLE, again.findViewById(R.id.img_withdrawals_bank_id).getVisibility());
		// Now that there is history, the picker opened from the icon and confirmed at its starting
		// row fills in the card just used.
		pick(again, R.id.img_withdrawals_bank_id, false);
		assertEquals("6222020200112233445", text(again, R.id.tv_withdrawals_bank_id));
	}
}
