/*
 * Hosts each fragment in a bare BaseFragmentActivity and commits it synchronously, so the
 * fragment's view exists as soon as host returns. The test signs in a user who has no steps or
 * income. It checks that the event list's rows show fields of the adapter's PathMap items, and
 * that tapping the first row opens CommonWebActivity with a URL ending in the user's token. It
 * also checks that both mall fragments load an https auto-login URL for that token and that their
 * back links leave the host open.
 */
package com.ralterex.run.main.fragment;

import static com.ralterex.run.main.OldUser.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralterex.run.BaseFragmentActivity;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.OldUser;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The older fragments no screen hosts (issue 12, job 7), each hosted here as a screen would. */
@RunWith(RobolectricTestRunner.class)
public class HappyFragmentsTest {

	private BaseFragmentActivity host(Fragment f) {
		BaseFragmentActivity a = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
		// commitNow adds the fragment to the content view at once rather than later on the looper,
		// so getView is non-null right after this returns.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return a;
	}

	@Test
	public void theEventListShowsTheServersEventsAndTheMallsLoadTheUsersMallPage() throws Exception {
		Map<String, Object> user = OldUser.signedIn(0, 0);
		HappyZhongleleFragment events = new HappyZhongleleFragment();
		BaseFragmentActivity a = host(events);
		ListView list = (ListView) events.getView().findViewById(R.id.elv_happy_zhonglele);
		// The list is filled from the server asynchronously, so the test waits until the adapter
		// has at least one item.
		Wait.until(() -> list.getAdapter().getCount() > 0);
		PathMap first = (PathMap) list.getAdapter().getItem(0);
		// The expected texts come from the adapter's own first item, so the check holds whichever
		// events the server seeds.
		assertEquals(first.getString("join_num") + "人参加", row(list, 0, R.id.tv_zhonglele_join));
		assertEquals(first.getString("end_time"), row(list, 0, R.id.tv_zhonglele_end));
		// The intent started by the click is read from the host activity, which starts it on the
		// fragment's behalf.
		list.performItemClick(null, 0, 0);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/token/" + user.get("token")));

		for (Fragment mall : new Fragment[] {new HappyMarketFragment(), new WelfareFragment()}) {
			BaseFragmentActivity tab = host(mall);
			WebView web = (WebView) mall.getView().findViewById(R.id.webView);
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.startsWith("https://") && url.endsWith("/Promotion/Activity/GetAutoLoginUrl/token/" + user.get("token")));
			// the back links of the tab's own page leave its host screen open
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mall.example/list?dbbackrefresh");
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mall.example/list?dbback");
			assertFalse(tab.isFinishing());
		}
	}
}
