/*
 * Opens the common web screen with a relative url and checks that it loads under Common.API_URL.
 * The title reported to the chrome client must become the screen title, and an ordinary link must
 * load in the same view. A type=pay link makes the screen look up the order named in its data
 * parameter and start the payment screen with that order's fields. The web view keeps its current
 * page during this hand-off.
 */
package com.ralterex.run.util;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.product.RunProductBuyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The common web screen: relative URLs on the API host, links kept in the view, the type=pay hand-off. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

	/**
	 * Builds a stub order in waitpay status whose identity and OrderId both equal the id, with a
	 * return url on the API host. The payment intent's title, value and Rurl are checked against
	 * its cpname, value and Rurl.
	 */
	private static Map<String, Object> order(String id) {
		return StubServer.map("identity", id, "OrderId", id, "status", "waitpay", "cpname", "安心意外险",
				"miaoshu", "安心意外险 1份", "value", "10.00", "Rurl", Common.API_URL + "/ShoppingMall/ClientOrder/payreturn/OrderId/" + id);
	}

	@Test
	public void aPayLinkHandsTheServersUnpaidOrderToThePaymentScreen() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		List<Map<String, Object>> orders = new ArrayList<>();
		orders.add(order("20261217100000001"));
		orders.add(order("2026121710000002"));
		user.put("orders", orders);
		CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class,
				new Intent(app(), CommonWebActivity.class).putExtra("url", "/Other/Other/othershow/identity/4")).setup().get();
		WebView view = (WebView) ((X5WebView) web.findViewById(R.id.webView)).getView();
		assertEquals(Common.API_URL + "/Other/Other/othershow/identity/4", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "用户协议");
		assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://api.steps.example/web/activity/double.html");
		assertEquals("http://api.steps.example/web/activity/double.html", shadowOf(view).getLastLoadedUrl());
		// The extra n=1 after data does not change which order is used: the OrderId extra equals
		// the data value exactly.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay?type=pay&data=20261217100000001&n=1");
		Intent[] pay = new Intent[1];
		Wait.until(() -> (pay[0] = started(RunProductBuyActivity.class)) != null);
		assertEquals("20261217100000001", pay[0].getStringExtra("OrderId"));
		assertTrue(StubServer.overHttps("ShoppingMall/ClientOrder/ordershow"));
		assertEquals("安心意外险", pay[0].getStringExtra("title"));
		assertEquals("10.00", pay[0].getStringExtra("value"));
		assertEquals(orders.get(0).get("Rurl"), pay[0].getStringExtra("Rurl"));
		// The hand-off to payment does not navigate the view; the last loaded url is still the
		// earlier ordinary link.
		assertEquals("http://api.steps.example/web/activity/double.html", shadowOf(view).getLastLoadedUrl());

		// The second order is in the user's list too, but its id is one digit shorter, and this
		// link ends in the error toast rather than a payment screen.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/pay?type=pay&data=2026121710000002");
		Wait.until(() -> "抱歉，您订单出现异常，请重新下单并支付!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
