/*
 * Tests the trade records screen. Orders made on the stub server through Money load page by page
 * into a sticky-header list owned by a deals fragment. The tests drive paging by calling that
 * fragment's scroll callback at the list's end, and its refresh through onRefresh. A status filter
 * comes from a popup whose choices the server sends, and picking one reloads the list from its
 * first page. The second test covers a load whose TLS connection fails, and one whose reply comes
 * only after the screen is destroyed.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralterex.run.Money;
import com.ralterex.run.NormalWebActivity;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.adapter.DealContentAdapter;
import com.ralterex.run.main.fragment.DealContentFragment_financing;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.StickyListHeadersListView;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Trade records: the user's orders by day, two server-side filters, page by page. */
@RunWith(RobolectricTestRunner.class)
public class PersonDealActivityTest {

	private PersonDealActivity a;
	private DealContentFragment_financing deals;

	private StickyListHeadersListView sticky() {
		return (StickyListHeadersListView) a.findViewById(R.id.lv_content);
	}

	private ListView rowsList() {
		// The sticky list wraps a plain ListView as its first child; scrolling and clicks go to
		// that one.
		return (ListView) sticky().getChildAt(0);
	}

	private int rows() {
		// Returns 0 before the first reply sets an adapter.
		return sticky().getAdapter() == null ? 0 : sticky().getAdapter().getCount();
	}

	private String status(int i) {
		return ((PathMap) sticky().getAdapter().getItem(i)).getString("status_text");
	}

	/** The rows list laid out as a phone's screen shows it: a part of the rows. */
	private ListView screen() {
		// Laid out at 480 by 800 px, so the list has a real viewport to scroll in.
		ListView l = rowsList();
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		return l;
	}

	private void scrollToEnd() {
		// Calls the fragment's scroll callback as if scrolling had stopped at the list's end.
		deals.onScrollStateChanged(Money.atEnd(rowsList()), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void ordersAreGroupedByDayAndAStatusFilterShowsOnlyItsRowsPageByPage() throws Exception {
		Map<String, Object> u = Money.user(true);
		String first = Money.order(u);
		Money.order(u);
		// 17 orders in all: the first page holds 15 rows and the second the last 2.
		Money.copies(u, Money.order(u, first), 14);
		a = Robolectric.buildActivity(PersonDealActivity.class).setup().get();
		deals = (DealContentFragment_financing) a.getFragmentManager().findFragmentById(R.id.deal_content);
		Wait.until(() -> rows() == 15);
		assertTrue(StubServer.overHttps("Client/OrderList/clientOrderList"));
		DealContentAdapter grouped = (DealContentAdapter) sticky().getAdapter();
		// The first two rows share a day header, and the third starts a new one.
		assertEquals(grouped.getHeaderId(0), grouped.getHeaderId(1));
		assertNotEquals(grouped.getHeaderId(1), grouped.getHeaderId(2));
		// the second page fails once: the next scroll to the end asks for it again
		Money.pageFails("Client/OrderList/clientOrderList", "2", this::scrollToEnd);
		Wait.until(() -> {
			// Scrolling again inside the wait asks for the page again after its one failure.
			scrollToEnd();
			return rows() == 17;
		});
		assertEquals("已支付", status(16));

		a.findViewById(R.id.screeing1_r2).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView choices = (ListView) popup.getContentView().findViewById(R.id.lv_spiner);
		Wait.until(() -> choices.getAdapter() != null && choices.getAdapter().getCount() == 4);
		assertTrue(StubServer.overHttps("Client/OrderList/getsutatulist"));
		// Stays -1 if no choice reads the expected status text.
		int waitpay = -1;
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			if (choices.getAdapter().getItem(i).toString().equals("待支付")) {
				waitpay = i;
			}
		}
		ListView shown = screen();
		choices.performItemClick(null, waitpay, waitpay);
		assertEquals("待支付", ((TextView) a.findViewById(R.id.tv_pop2_title)).getText().toString());
		// the user scrolls before the filtered rows come: the list has none to show meanwhile
		shown.scrollListBy(600);
		// The old rows leave the list as soon as the filter is chosen, before the filtered reply
		// comes.
		assertEquals(0, shown.getCount());
		Wait.until(() -> rows() == 15);
		scrollToEnd();
		// Sixteen orders carry the filtered status: 15 on the first page and 1 on the second.
		Wait.until(() -> rows() == 16);
		for (int i = 0; i < rows(); i++) {
			assertEquals("待支付", status(i));
		}
		// Cleared so that the toast read below is the one this scroll raises.
		ShadowToast.reset();
		scrollToEnd();
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());

		rowsList().performItemClick(null, 0, 0);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(NormalWebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("open_url").contains("/orderhtml/identity/"));
		// The row's web page also gets the phone number as an extra, beside its URL.
		assertEquals("4000000000", page.getStringExtra("phone_num"));

		// a pull to refresh drops the filter and starts again from the first page
		shown = screen();
		// Called directly, as a pull to refresh would call it.
		deals.onRefresh();
		shown.scrollListBy(600);
		assertEquals(0, shown.getCount());
		Wait.until(() -> rows() == 15);
		// The filter title is back to its default text.
		assertEquals("请选择", ((TextView) a.findViewById(R.id.tv_pop2_title)).getText().toString());
	}

	@Test
	public void aLoadThatFailsClosesItsProgressAndOneThatComesAfterTheUserLeftIsDropped() throws Exception {
		Money.user(true);
		// no network: the secure connection can't be made
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext trustsNone = SSLContext.getInstance("TLS");
		trustsNone.init(null, new TrustManager[0], null);
		// The JVM-wide default socket factory is swapped for one with no trust managers, so every
		// HTTPS handshake fails. The finally block puts it back for the rest of the run.
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNone.getSocketFactory());
		try {
			a = Robolectric.buildActivity(PersonDealActivity.class).setup().get();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// The progress dialog must close when the load fails, not stay up.
			Wait.until(() -> !progress.isShowing());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}

		// the user leaves before the orders come (the server answers nothing while the test holds it)
		Map<String, Object> u = Money.user(true);
		// While this lock is held the request cannot be answered, so the screen is closed and
		// destroyed with its load still open.
		synchronized (StubServer.class) {
			ActivityController<PersonDealActivity> left = Robolectric.buildActivity(PersonDealActivity.class).setup();
			left.get().findViewById(R.id.img_back).performClick();
			left.pause().stop().destroy();
		}
		// The orders key appears once the server has handled the request after the lock is
		// released.
		Wait.until(() -> u.get("orders") != null);
		// Half a second of real time lets the reply come back, then the looper runs its callback
		// against the destroyed screen; the test passes if that throws nothing.
		Thread.sleep(500);
		Money.idle();
	}
}
