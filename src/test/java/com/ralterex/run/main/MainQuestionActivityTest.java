/*
 * Opens the help and introduction screens against the stub server. It checks that each pager
 * page's web view points at the expected server page by fetching that page and reading its title.
 * Tab clicks must move the pager to the matching index. The guarantee screen is only built, to
 * show that it starts.
 */
package com.ralterex.run.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The older help and introduction screens, pagers of server pages (issue 12, job 6). */
@RunWith(RobolectricTestRunner.class)
public class MainQuestionActivityTest {

	/** The title of the page each pager page loads, as the server answers its URL. */
	@SuppressWarnings("unchecked")
	private static String titles(Activity a) throws Exception {
		// "lists" is the activity's private list of pager page views, read by reflection.
		Field f = a.getClass().getDeclaredField("lists");
		f.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		for (View page : (List<View>) f.get(a)) {
			// The URL the page's WebView last loaded, as Robolectric records it.
			String url = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
			try (InputStream in = new URL(url).openStream()) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// 7 is the length of "<title>", so the appended range is the title text alone.
				sb.append(html, html.indexOf("<title>") + 7, html.indexOf("</title>")).append(' ');
			}
		}
		// trim drops the space after the last title.
		return sb.toString().trim();
	}

	@Test
	public void theHelpAndIntroductionPagersShowTheServersPages() throws Exception {
		Wait.server();
		MainQuestionActivity help = Robolectric.buildActivity(MainQuestionActivity.class).setup().get();
		assertEquals("玩法说明 收益说明 健康说明 财富说明", titles(help));
		help.findViewById(R.id.img_question_caifu).performClick();
		// The caifu icon selects page index 3, the fourth page.
		assertEquals(3, ((ViewPager) help.findViewById(R.id.viewPager)).getCurrentItem());

		MainIntroducesActivity intro = Robolectric.buildActivity(MainIntroducesActivity.class).setup().get();
		assertEquals("平台简介 提现流程", titles(intro));
		intro.findViewById(R.id.tv_introduces_2).performClick();
		assertEquals(1, ((ViewPager) intro.findViewById(R.id.viewPager)).getCurrentItem());

		// No assertions: setup only has to complete without throwing.
		Robolectric.buildActivity(MainGuaranteeActivity.class).setup();
	}
}
