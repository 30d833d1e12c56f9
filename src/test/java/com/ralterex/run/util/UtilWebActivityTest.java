/*
 * Opens the info screen for an identity number and checks its fixed title and the url it loads on
 * the stub server. With a token in shared preferences, the url for identity 6 is https and ends in
 * /token/ plus the token. The server's page then shows the user's fund, today's steps and the
 * day's rate. Once the token is removed, the url for identity 7 is plain http with no token
 * segment, and its page shows the rules table. The back image finishes the screen.
 */
package com.ralterex.run.util;

import static com.ralterex.run.main.MainScreen.app;
import static com.ralterex.run.main.MainScreen.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Map;

import stubserver.StubServer;

/** The info pages by identity: the title of the identity, the page of the server, the user's figures with a token. */
@RunWith(RobolectricTestRunner.class)
public class UtilWebActivityTest {

	private static UtilWebActivity open(int identity) {
		return Robolectric.buildActivity(UtilWebActivity.class,
				new Intent(app(), UtilWebActivity.class).putExtra("identity", identity)).setup().get();
	}

	private static String loaded(UtilWebActivity page) {
		return shadowOf((WebView) ((X5WebView) page.findViewById(R.id.webView)).getView()).getLastLoadedUrl();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPageShowsTheUsersFiguresWithATokenAndTheRulesWithout() throws Exception {
		Map<String, Object> user = MainScreen.signIn();
		((Map<String, Object>) user.get("steps")).put(LocalDate.now().toString(), 7500);
		UtilWebActivity page = open(6);
		assertEquals("年化收益说明", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		String url = loaded(page);
		assertEquals("https://api.service.example/system/index.php/Other/Other/othershow/identity/6/token/" + user.get("token"), url);
		// The page body is passed as the assertion message, so a failure prints what the server
		// actually returned.
		assertTrue(fetch(url), fetch(url).contains("您的运动基金 10000.00 元，今日步数 7500，当日年化 5.00%"));
		assertTrue(StubServer.overHttps("Other/Other/othershow"));
		page.findViewById(R.id.img_back).performClick();
		assertTrue(page.isFinishing());

		// commit writes synchronously, so the activity opened next already sees no token.
		Common.getSharedPreferences(app()).edit().remove("_USER_TOKEN").commit();
		page = open(7);
		assertEquals("收益规则说明", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		url = loaded(page);
		assertEquals("http://api.service.example/system/index.php/Other/Other/othershow/identity/7", url);
		assertTrue(fetch(url), fetch(url).contains("<td>5000</td><td>4.00%</td>"));
	}
}
