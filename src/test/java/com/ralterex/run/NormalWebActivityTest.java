/*
 * Robolectric tests that start the plain web screen from an intent and drive its WebView through
 * the clients that the shadow WebView captured, checking the title, the progress bar, link
 * handling and the dial button. A relative open_url is expected to be joined to Common.API_URL,
 * while an absolute one loads as given. A given title_txt must win over the page's own title, and
 * an intent without open_url must close the screen.
 */
package com.ralterex.run;

import static com.ralterex.run.main.MainScreen.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plain web screen (open_url, optional title_txt and phone_num) and the X5 view's settings. */
@RunWith(RobolectricTestRunner.class)
public class NormalWebActivityTest {

	/**
	 * Sets the component on the caller's intent, so callers pass only extras; setup takes the
	 * activity through create, start and resume before it is returned.
	 */
	private static NormalWebActivity open(Intent intent) {
		return Robolectric.buildActivity(NormalWebActivity.class, intent.setClass(app(), NormalWebActivity.class)).setup().get();
	}

	private static String title(NormalWebActivity a) {
		return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void aGivenTitleAndPhoneWinOverThePageAndLinksStayInTheView() {
		NormalWebActivity web = open(new Intent().putExtra("open_url", "/Other/Other/othershow/identity/5")
				.putExtra("title_txt", "客服").putExtra("phone_num", "4008001234"));
		// The screen's settings must allow both JavaScript and DOM storage.
		X5WebView x5 = (X5WebView) web.findViewById(R.id.webView);
		assertTrue(x5.getSettings().getJavaScriptEnabled() && x5.getSettings().getDomStorageEnabled());
		// X5WebView wraps a platform WebView, and only that inner view's shadow records the loaded
		// URLs and the installed clients.
		WebView view = (WebView) x5.getView();
		assertEquals(Common.API_URL + "/Other/Other/othershow/identity/5", shadowOf(view).getLastLoadedUrl());
		// A page title that arrives after a title_txt extra must not replace the given title.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "客服描述");
		assertEquals("客服", title(web));
		// Progress 100 counts as loaded, and the bar is expected to be hidden.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, web.findViewById(R.id.progressBarWeb).getVisibility());
		// Returning true means the screen handles the link itself, by loading it into the same
		// view, as the next assertion checks.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://api.steps.example/web/activity/double.html"));
		assertEquals("http://api.steps.example/web/activity/double.html", shadowOf(view).getLastLoadedUrl());
		// The phone_num extra is expected to become a tel: URI on a dial intent, not a direct
		// call.
		web.findViewById(R.id.img_phone).performClick();
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
	}

	@Test
	public void withoutTitleThePagesTitleShowsAndWithoutUrlTheScreenCloses() {
		NormalWebActivity web = open(new Intent().putExtra("open_url", "http://api.steps.example/web/activity/double.html"));
		// Without phone_num the dial button stays hidden.
		assertEquals(View.GONE, web.findViewById(R.id.img_phone).getVisibility());
		WebView view = (WebView) ((X5WebView) web.findViewById(R.id.webView)).getView();
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "步数翻倍周");
		assertEquals("步数翻倍周", title(web));
		// An intent with no open_url at all must finish the screen during setup.
		assertTrue(open(new Intent()).isFinishing());
	}
}
