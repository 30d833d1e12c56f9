/*
 * Tests of the task centre, which lists offers from the offer wall SDK page by page in a
 * RefreshListView, loads their icons on a pool in BitmapLoaderManager, and opens an offer's detail
 * screen. Each test starts from a screen whose first page of ten offers has loaded. Further pages
 * are requested by scrolling to the end and dragging, and a refresh returns to the first page.
 * Because icon downloads post redraws to the main thread from another pool, tests wait for that
 * pool before scrolling and before ending.
 */
package com.ralterex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import aga.fdf.grd.AdManager;
import aga.fdf.grd.os.df.AppSummaryObject;

import com.ralterex.run.adapter.TaskAdapter;
import com.ralterex.run.util.BitmapLoaderManager;
import com.ralterex.run.util.Util;
import com.ralterex.run.widget.RefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The task centre: the offer wall's offers page by page, their icons, and an offer's detail. */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

	/**
	 * The screen, its list and the unwrapped adapter, set up again before every test.
	 */
	private TaskListActivity screen;
	private RefreshListView list;
	private TaskAdapter rows;

	@Before
	public void openTheTaskList() throws Exception {
		Wait.server();
		screen = Robolectric.buildActivity(TaskListActivity.class, new Intent().putExtra("requestType", 1)).setup().get();
		list = (RefreshListView) screen.findViewById(R.id.lv_task);
		// The list wraps its adapter in a HeaderViewListAdapter for its header and footer, so the
		// offers' own adapter is unwrapped here.
		rows = (TaskAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds ten offers.
		Wait.until(() -> rows.getCount() == 10);
	}

	/** A test ends when its icon downloads have: the pool outlives the test and posts to the main thread. */
	@After
	public void endAfterTheIconDownloads() throws Exception {
		waitForTheIconDownloads();
	}

	/**
	 * Each download that ends posts a redraw of the list, from a thread of a pool of three; the redraws it posted run
	 * here too.
	 */
	private static void waitForTheIconDownloads() throws Exception {
		// The static pool is read by reflection; it is null when no download has been started.
		Field pool = BitmapLoaderManager.class.getDeclaredField("executor");
		pool.setAccessible(true);
		ThreadPoolExecutor downloads = (ThreadPoolExecutor) pool.get(null);
		// No active thread and an empty queue means every download has finished; the idle then
		// runs the redraws they posted.
		Wait.until(() -> downloads == null || downloads.getActiveCount() == 0 && downloads.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row and joins its title, status and button text with bars.
	 */
	private String row(int position) {
		View v = rows.getView(position, null, list);
		return ((TextView) v.findViewById(R.id.tv_task_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_task_status)).getText()
				+ "|" + ((TextView) v.findViewById(R.id.tv_task_start)).getText();
	}

	/**
	 * Scrolls to the list's end, then drags it up a little more and lets go, as the user does there. The icons are in
	 * first: a redraw between the selection and the next layout keeps the list at the row it showed.
	 */
	private void scrollToTheEnd() throws Exception {
		waitForTheIconDownloads();
		// Selecting the last row and idling for 100 ms lets the list lay out at its end before the
		// drag starts.
		list.setSelection(rows.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The drag starts 20 px above the list's bottom edge.
		float y = list.getHeight() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of 40 px each, 200 ms apart, give a 200 px upward drag that ends where the up
		// event lands after 2000 ms.
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 200, 0));
		// Two seconds let the load-more request be sent and answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void theOffersComePageByPageWithTheirIconsAndARefreshStartsAgain() throws Exception {
		assertEquals("每日记账|未完成|+200", row(0));
		assertEquals("单词速记|追加奖励|+40", row(2));
		assertEquals("健康食谱|已完成|已完成", row(3));
		// a row whose offer is downloading is bound to another offer: its button takes taps again
		View downloading = rows.getView(0, null, list);
		rows.onDownloadProgressUpdate(rows.getItem(0).getAppSummaryObject().getAdId(), 1000, 500, 50, 100);
		assertFalse(downloading.findViewById(R.id.tv_task_start).isEnabled());
		// Passing the same view as convertView for row 1 rebinds it, and the button must be
		// enabled again.
		assertTrue(rows.getView(1, downloading, list).findViewById(R.id.tv_task_start).isEnabled());
		// Icons arrive asynchronously, so the last row of the first page is awaited.
		Wait.until(() -> rows.getItem(9).getAppicon() != null);
		assertEquals(View.VISIBLE, rows.getView(9, null, list).findViewById(R.id.img_task_logo).getVisibility());

		scrollToTheEnd();
		// The second page adds two offers, making twelve.
		Wait.until(() -> rows.getCount() == 12);
		assertEquals("海外精选|未完成|+200", row(11));
		scrollToTheEnd();
		// The third page is empty: a toast says so and the count stays at twelve.
		Wait.until(() -> "没有获取到更多的任务，晚点在来吧~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows.getCount());

		// A refresh replaces the list with the first page again.
		screen.onRefresh();
		Wait.until(() -> rows.getCount() == 10);
		assertEquals("每日记账|未完成|+200", row(0));
	}

	@Test
	public void anIconCutOffMidwayIsNotKeptAndAnIconThatCannotBeFetchedGetsTheDefault() throws Exception {
		// A free loopback port with a backlog of one serves a single crafted response.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = host.accept()) {
					s.getInputStream().read(new byte[4096]);
					// The chunk header announces more bytes than follow, and the socket then
					// closes, so the icon is cut off mid-download.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n\u0089PNG".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException ignored) {
				}
			}).start();
			// Port 1 on loopback is expected to refuse the connection.
			String cut = "http://127.0.0.1:" + host.getLocalPort() + "/icon.png", refused = "http://127.0.0.1:1/icon.png";
			Map<String, Bitmap> got = Collections.synchronizedMap(new HashMap<>());
			BitmapLoaderManager.loadBitmap(screen, got::put, new String[] {cut, refused});
			Wait.until(() -> got.size() == 2);
			// Both URLs still get a bitmap, so a failed download is answered with the default
			// icon.
			assertNotNull(got.get(cut));
			assertNotNull(got.get(refused));
			// Icons are cached in the files dir under the md5 of the URL; the cut-off one must not
			// be stored there.
			assertFalse(screen.getFileStreamPath(Util.md5(cut)).exists());
		}
	}

	@Test
	public void aPageThatFailsStopsLoadingAndIsAskedForAgainByTheNextLoad() throws Exception {
		AdManager ads = AdManager.getInstance(screen);
		try {
			ads.init(null, null, false); // the offer wall fails to answer
			scrollToTheEnd();
			Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请求错误"));
		} finally {
			// The finally block restores the credentials even when the wait fails, so the next
			// load can succeed.
			ads.init("YOUR_APP_ID", "YOUR_APP_SECRET", false);
		}
		// The loading dialog is closed after the failed page.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		scrollToTheEnd();
		// The next scroll asks for the failed page again and reaches twelve offers.
		Wait.until(() -> rows.getCount() == 12);
		assertEquals("海外精选|未完成|+200", row(11));
	}

	@Test
	public void anOfferOpensItsDetailWithItsExtraTasks() {
		// Row 2 is the offer with id 503, checked below.
		list.performItemClick(rows.getView(2, null, list), 2, 2);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OfferWallAdDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(503, ((AppSummaryObject) next.getSerializableExtra("ad")).getAdId());

		OfferWallAdDetailActivity detail = Robolectric.buildActivity(OfferWallAdDetailActivity.class, next).setup().get();
		assertEquals("单词速记", ((TextView) detail.findViewById(R.id.tv_ad_name)).getText().toString());
		assertEquals("+100", ((TextView) detail.findViewById(R.id.tv_ad_points)).getText().toString());
		assertEquals("追加奖励", ((TextView) detail.findViewById(R.id.tv_ad_status)).getText().toString());
		LinearLayout extras = (LinearLayout) detail.findViewById(R.id.lin_ad_extra);
		// The offer's extra tasks become three rows in the detail screen.
		assertEquals(3, extras.getChildCount());
		assertEquals("追加奖励 +40：连续打卡 2 天（进行中）", ((TextView) extras.getChildAt(0)).getText().toString());
		TextView start = (TextView) detail.findViewById(R.id.tv_ad_start);
		assertEquals("下载安装", start.getText().toString());
		// Tapping start is expected to show a toast naming the offer.
		start.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("单词速记"));
	}
}
