/*
 * Signs in an older user, opens the points mall screen and checks that it loads the server's
 * auto-login url ending in that user's token. The web view client then handles the mall's link
 * markers. A url carrying dbnewopen is taken over and opened in a new credit activity with the
 * marker replaced by none. A url carrying dbback finishes the screen.
 */
package com.ralterex.run.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralterex.run.R;
import com.ralterex.run.main.MainScreen;
import com.ralterex.run.main.OldUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.duiba.credits.CreditActivity;
import stubserver.StubServer;

/** The older points mall screen (issue 12, job 6): the mall page, Duiba's new-window and back links. */
@RunWith(RobolectricTestRunner.class)
public class WelfareActivityTest {

	@Test
	public void theMallOpensNewWindowsAndItsBackLinksCloseTheScreen() throws Exception {
		Object token = OldUser.signedIn(0, 0).get("token");
		WelfareActivity a = Robolectric.buildActivity(WelfareActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Promotion/Activity/GetAutoLoginUrl/token/" + token));
		assertTrue(MainScreen.fetch(shadowOf(web).getLastLoadedUrl()).contains("积分商城"));
		assertTrue(StubServer.overHttps("Promotion/Activity/GetAutoLoginUrl"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = "http://api.service.example/system/index.php/Promotion/Activity/MallExchange/";
		// A true result from shouldOverrideUrlLoading means the web view does not load the link
		// itself; the screen starts the next activity instead.
		assertTrue(client.shouldOverrideUrlLoading(web, page + "item/3?dbnewopen"));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(CreditActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(page + "item/3?none", open.getStringExtra("url"));
		// The return value is not checked here; what matters is that the screen is finishing
		// afterwards.
		client.shouldOverrideUrlLoading(web, page + "list?dbback");
		assertTrue(a.isFinishing());
	}
}
