/*
 * Checks the guarantee product screens against the stub server, with a fresh server user signed in
 * before each test by storing its token. The first test loads GuaranteeFgActivity and waits for
 * the product groups and adverts. It follows a product row and an advert to their web screens,
 * checks the advert page's share, and runs a refresh that drops an advert. The second opens
 * BuyWebActivity on a shop path and feeds its share bridge and WebViewClient with links read from
 * the server's own pages. It then runs the order through RunProductBuyActivity, with Money
 * switching billing to paid, and checks the paid round trip.
 */
package com.ralterex.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ralterex.run.product.RunProductBuyActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebShareActivity;
import com.ralterex.run.util.X5WebView;
import com.ralterex.run.web.BuyWebActivity;
import com.ralterex.run.web.HealthPages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Guarantee products: the server's adverts and product groups, a product's page, and its pay link. */
@RunWith(RobolectricTestRunner.class)
public class GuaranteeFgActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set in logIn; the expected product and share URLs carry it.
	 */
	private String token;

	@Before
	public void logIn() throws Exception {
		Wait.server();
		token = (String) StubServer.newUser().get("token");
		// Stored under "_USER_TOKEN" so the app's requests act as this user.
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", token).commit();
	}

	private static String fetch(String url) throws Exception {
		// Reads the page as the server serves it, decoded as UTF-8, without going through the
		// WebView.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The link with this id on a page, as the WebView would follow it. */
	private static String href(String html, String id) {
		// The id attribute must be followed directly by href. Otherwise find fails and the
		// assertion reports the whole page.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		// Turns the HTML-escaped query separator back into the URL a WebView would request.
		return m.group(1).replace("&amp;", "&");
	}

	/**
	 * Depth-first: each visible TextView adds its text and "|", so a row holding "a" and "b" gives
	 * "a|b|". A view that is not VISIBLE adds nothing, children included.
	 */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void theServersAdvertsAndProductGroupsShowAndOpenTheirPages() throws Exception {
		GuaranteeFgActivity a = Robolectric.buildActivity(GuaranteeFgActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.elv_wealth);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// The groups arrive from the server after setup, so the count is awaited.
		Wait.until(() -> groups.getGroupCount() == 2);
		assertTrue(StubServer.overHttps("Product/Product/productNewlist"));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		assertEquals("热销保障|", texts(groups.getGroupView(0, true, null, list)));
		View hot = groups.getChildView(0, 0, false, null, list);
		assertEquals("10万|运动意外险|跑步、健身意外伤害保障|保障期 1 年|", texts(hot));
		assertEquals("精选保险|", texts(groups.getGroupView(1, true, null, list)));
		assertEquals("100 种重疾确诊即赔，一份保单保全家|重疾险|", texts(groups.getChildView(1, 0, false, null, list)));
		// a recycled row of a product that is not hot drops the hot badge
		NetworkImageView badge = (NetworkImageView) hot.findViewById(R.id.img_wealth_list_child_hot);
		// The badge's URL is read through its private field, since the test has no getter for it.
		Field url = NetworkImageView.class.getDeclaredField("mUrl");
		url.setAccessible(true);
		assertEquals("http://image.steps.example/market/hot.png", url.get(badge));
		// Rebinding the same row view for child (0,1), a product that is not hot, must clear the
		// badge URL.
		groups.getChildView(0, 1, false, hot, list);
		assertNull(url.get(badge));

		// performItemClick takes flat positions. With group 0 expanded, its first child comes
		// right after the group header.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(hot, flat, 0);
		Intent product = shadowOf(a).getNextStartedActivity();
		assertEquals(BuyWebActivity.class.getName(), product.getComponent().getClassName());
		// The product page gets from=app and the user's token appended to the shop path.
		assertEquals("http://api.shop.example/system/index.php/Product/Product/guaranteeshow/identity/P2001?from=app&token="
				+ token, product.getStringExtra("url"));

		ViewPager pager = (ViewPager) a.findViewById(R.id.adv_pager);
		// Two adverts give two pager pages and two dots.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildCount());
		pager.getChildAt(0).performClick();
		Intent advert = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebShareActivity.class.getName(), advert.getComponent().getClassName());
		assertEquals("http://api.shop.example/system/index.php/Product/Product/guaranteead/id/1", advert.getStringExtra("url"));
		// its page's share: the page's script hands the tags over on its own thread, the sheet opens on the main thread
		CommonWebShareActivity adPage = Robolectric.buildActivity(CommonWebShareActivity.class, advert).setup().get();
		adPage.findViewById(R.id.img_share).performClick();
		// The log must still be empty here, showing the share sheet waits for the main looper.
		HealthPages.callFromPage(adPage, "local_obj_common", "getShareContentCommon", "运动险", "保障说明", "");
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HealthPages.lastShare(), HealthPages.lastShare().contains("title=运动险, text=保障说明,"));

		// a pull to refresh that brings one advert fewer: the old pages go, one page and one dot stay
		@SuppressWarnings("unchecked")
		List<Object> ads = (List<Object>) ((Map<String, Object>) StubServer.seed("market")).get("adlist");
		// Removes the second advert from the seeded data in place; finally puts it back at index 1
		// even if the wait fails.
		Object second = ads.remove(1);
		try {
			((SwipeRefreshLayout.OnRefreshListener) a.getSupportFragmentManager().findFragmentById(R.id.fl_guarantee)).onRefresh();
			Wait.until(() -> pager.getAdapter().getCount() == 1);
		} finally {
			ads.add(1, second);
		}
		// Lets the main looper drop the old pages and dots before counting them.
		Money.idle();
		assertEquals(1, pager.getChildCount());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildCount());
	}

	@Test
	public void aPayLinkOnTheProductPageHandsTheOrderToThePaymentScreen() throws Exception {
		// a shop path is taken on the shop's host, for the page and for the link shared
		String path = "/Product/Product/guaranteeshow/identity/P2001?from=app&token=" + token;
		// A relative shop path is loaded on the shop's https base.
		String url = "https://api.shop.example/system/index.php" + path;
		BuyWebActivity page = Robolectric.buildActivity(BuyWebActivity.class, new Intent().putExtra("url", path)).setup().get();
		WebView web = (WebView) ((X5WebView) page.findViewById(R.id.webView)).getView();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// the share button: the page hands over its title and meta tags; the shared link loses the token
		page.findViewById(R.id.img_share).performClick();
		// No script runs in the test, so the test calls the interface that this javascript: URL
		// names itself.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.local_obj_pay.getShareContentPay("));
		Object js = shadowOf(web).getJavascriptInterface("local_obj_pay");
		Method share = js.getClass().getMethod("getShareContentPay", String.class, String.class, String.class);
		share.setAccessible(true);
		// the page's script calls on its own thread; the share sheet opens on the main thread
		Executors.newSingleThreadExecutor().submit(() -> share.invoke(js, "运动意外险", "跑步、健身意外伤害保障",
				"http://image.steps.example/market/p2001.png")).get();
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// The shared titleUrl stops after from=app, so the token is not shared.
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.contains("title=运动意外险, text=跑步、健身意外伤害保障, titleUrl="
				+ "https://api.shop.example/system/index.php/Product/Product/guaranteeshow/identity/P2001?from=app,"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String buy = href(fetch(url), "buy");
		// The client loads the buy link itself and returns true. The buy page then hides the share
		// button.
		assertTrue(client.shouldOverrideUrlLoading(web, buy));
		assertEquals(buy, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.img_share).getVisibility());
		String pay = href(fetch(buy), "pay");
		// The pay link is taken over too, but nothing loads: the last URL stays the buy page and
		// the payment screen is started for a result instead.
		assertTrue(client.shouldOverrideUrlLoading(web, pay));
		assertEquals(buy, shadowOf(web).getLastLoadedUrl());

		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		Intent order = started.intent;
		assertEquals(RunProductBuyActivity.class.getName(), order.getComponent().getClassName());
		String orderId = order.getStringExtra("OrderId");
		// The new order's id has 17 characters; value, title and return URL come from the server's
		// order.
		assertEquals(17, orderId.length());
		assertEquals("运动意外险", order.getStringExtra("title"));
		assertEquals("19.90", order.getStringExtra("value"));
		assertTrue(order.getStringExtra("Rurl").endsWith("/Product/Product/guaranteepaid/orderid/" + orderId));
		// The success URL shows the order's state, unpaid until billing goes through.
		String done = order.getStringExtra("success");
		assertTrue(fetch(done).contains("状态：待支付"));

		// Billing is reset in finally so later tests see it unpaid.
		Money.billingPaid(true);
		try {
			RunProductBuyActivity payment = Robolectric.buildActivity(RunProductBuyActivity.class, order).setup().get();
			payment.findViewById(R.id.tv_product_pay).performClick();
			Wait.until(payment::isFinishing);
			// The payment screen finishes with result 3 once paid.
			assertEquals(3, shadowOf(payment).getResultCode());
		} finally {
			Money.billingPaid(false);
		}
		assertTrue(fetch(done).contains("状态：已支付"));
		// paid (3): the page goes back; this WebView keeps no history, so the screen closes
		assertFalse(page.isFinishing());
		shadowOf(page).receiveResult(order, 3, null);
		assertTrue(page.isFinishing());
	}
}
