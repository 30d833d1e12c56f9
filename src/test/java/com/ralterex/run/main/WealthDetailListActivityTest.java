/*
 * Robolectric tests of the account statement screen, run against the stub server. The first test
 * seeds twelve past income days and one withdrawal, then checks that the all tab shows ten rows,
 * reaches thirteen after loading more, that the income tab shows ten income rows and that the
 * withdrawal tab shows the single withdrawal. The second test uses an unknown token to get the
 * login dialog. It then routes the income request to an HTML page and checks that a toast follows
 * while the screen stays open. Row counts leave out footers, and cells are read from rows the
 * adapter builds afresh.
 */
package com.ralterex.run.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The account statement: all, income and withdrawal records the server holds, page by page. */
@RunWith(RobolectricTestRunner.class)
public class WealthDetailListActivityTest {

	/**
	 * The adapter's count includes footer views such as a load-more indicator, so they are taken
	 * off: ten records and one footer give 11, and this returns 10.
	 */
	private static int rows(ListView l) {
		return l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	/**
	 * Builds the row through the adapter with no recycled view, so the text is what the adapter
	 * binds for that position and not what happens to be on screen.
	 */
	private static String cell(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachTabShowsItsRecordsPageByPage() throws Exception {
		Map<String, Object> u = Money.user(true);
		Map<String, Object> income = (Map<String, Object>) u.get("income");
		// Twelve past days plus the withdrawal below make thirteen records in the all tab: ten on
		// the first page and three on the second.
		for (int i = 1; i <= 12; i++) {
			income.put(LocalDate.now().minusDays(i).toString(), 2.5);
		}
		// The withdrawal goes through the server's own endpoint with this user's token, so it
		// becomes the one record the withdrawal tab expects.
		Money.post("ShoppingMall/BlankExpend/addBlankExpend/alt/json", "token", Money.token(u), "price", "10", "type", "zfb",
				"blank_title", "lifang@example.com");
		WealthDetailListActivity a = Robolectric.buildActivity(WealthDetailListActivity.class).setup().get();
		ListView all = (ListView) a.findViewById(R.id.content_view_all);
		// The first page holds ten rows; loadMore then requests the next page, which brings the
		// total to 13.
		Wait.until(() -> rows(all) == 10);
		Money.loadMore(all);
		Wait.until(() -> rows(all) == 13);

		a.findViewById(R.id.tv_wealth_income).performClick();
		ListView in = (ListView) a.findViewById(R.id.content_view_income);
		assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_view_income).getVisibility());
		Wait.until(() -> rows(in) == 10);
		// Each of the ten income rows shows the seeded 2.5 with a plus sign and two decimals.
		for (int i = 0; i < 10; i++) {
			assertEquals("+2.50", cell(in, i, R.id.tv_bill_price));
		}

		a.findViewById(R.id.tv_wealth_blank).performClick();
		ListView out = (ListView) a.findViewById(R.id.content_view_blank);
		Wait.until(() -> rows(out) == 1);
		assertEquals("提现到支付宝", cell(out, 0, R.id.tv_bill_title));
		assertEquals("-10.00", cell(out, 0, R.id.tv_bill_price));
		assertEquals("处理中", cell(out, 0, R.id.tv_bill_type));
	}

	@Test
	public void aSignedOutUserIsAskedToLogInAndABrokenReplyOnlyGetsAMessage() throws Exception {
		Map<String, Object> u = Money.user(true);
		// Prefixing the token with x gives the device a token the server does not hold for this
		// user, and the screen's first load then ends in the login dialog.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("_USER_TOKEN", "x" + Money.token(u)).commit();
		WealthDetailListActivity a = Robolectric.buildActivity(WealthDetailListActivity.class).setup().get();
		// Waits for the dialog that contains the login prompt view, not just for any dialog to
		// appear.
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_toast) != null);
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals("请先登录", ((TextView) login.findViewById(R.id.tv_login_toast)).getText().toString());
		login.dismiss();

		// The server answers this user's income page with an HTML page instead of JSON.
		Common.getSharedPreferences(a).edit().putString("_USER_TOKEN", Money.token(u)).commit();
		// Rebuilds the income request path as key and value segments in the map's iteration order.
		// The route below matches only if this path equals the one the screen requests for page 1.
		PathMap args = new PathMap();
		args.put("token", Money.token(u));
		args.put("page", 1);
		args.put("page_size", 10);
		args.put("pay_type", "income");
		StringBuilder path = new StringBuilder("Client/Account/getindex/alt/json");
		for (Map.Entry<String, Object> e : args.entrySet()) {
			path.append('/').append(e.getKey()).append('/').append(e.getValue());
		}
		// That exact path is answered with an HTML page, which the screen cannot read as JSON.
		StubServer.route(path.toString(), q -> StubServer.page("维护", "<p>系统维护中</p>"));
		// Clearing toasts first means the wait below sees only a toast caused by this click.
		ShadowToast.reset();
		a.findViewById(R.id.tv_wealth_income).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("数据格式错误，网络繁忙，稍后再试", ShadowToast.getTextOfLatestToast());
		// The unreadable reply only produces the toast and leaves the screen open.
		assertFalse(a.isFinishing());
	}
}
