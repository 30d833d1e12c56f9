/*
 * Tests the notice list against the stub server, using a fresh user from setUp whose token login()
 * writes into the app preferences. The list pages ten notices at a time behind a load-more footer.
 * A tapped notice opens its web page for a result, and handing a result code of 1 back to the list
 * hides that row's unread dot; the read state also holds for the next list. The second test covers
 * a missing network and a missing login, after which the login result makes the list load.
 */
package com.ralterex.run.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.user.Accounts;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;
import com.ralterex.run.util.listview.PullableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import stubserver.StubServer;

/** Job 8: the notices, a page at a time, each opened on its page and then shown as read. */
@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Map<String, Object> user;

	@Before
	public void setUp() throws Exception {
		Accounts.start();
		user = StubServer.newUser();
	}

	private void login() {
		// commit writes synchronously, so the token is in place before the next screen or result
		// reads it.
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
	}

	private static PullableListView list(NoticeListActivity a) {
		return (PullableListView) a.findViewById(R.id.content_view);
	}

	/** The notices shown, without the load-more footer. */
	private static int shown(NoticeListActivity a) {
		// The footer is the adapter's last item, so 10 notices give a count of 11.
		return list(a).getAdapter().getCount() - 1;
	}

	private static View row(NoticeListActivity a, int position) {
		ListAdapter adapter = list(a).getAdapter();
		// Builds a new row view with no view to reuse, so it reflects the adapter's current data
		// even for rows that are not laid out.
		return adapter.getView(position, null, list(a));
	}

	@Test
	public void aNoticeOpensItsPageAndIsThenShownAsRead() throws Exception {
		login();
		NoticeListActivity a = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		// The first page holds ten notices.
		Wait.until(() -> shown(a) == 10);
		assertEquals("新版本发布", ((TextView) row(a, 0).findViewById(R.id.tv_notice_title)).getText().toString());
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.view_notice_dot).getVisibility());
		// Position 10, just after the ten notices, is the footer.
		FrameLayout footer = (FrameLayout) row(a, 10);
		footer.getChildAt(0).performClick();
		// The second page adds two, making twelve in all, and the footer's button is then hidden.
		Wait.until(() -> shown(a) == 12);
		assertEquals(View.GONE, footer.getChildAt(0).getVisibility());

		// Position 0 carries identity 12, the highest of the twelve.
		list(a).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(12, open.intent.getIntExtra("identity", 0));
		NoticelWebActivity web = Robolectric.buildActivity(NoticelWebActivity.class, open.intent).setup().get();
		String url = ((X5WebView) web.findViewById(R.id.webView)).getUrl();
		// The notice page URL carries the identity and the token.
		assertEquals("https://api.example/system/index.php/Client/Inform/Informshow/identity/12/token/" + user.get("token"), url);
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("新版本计步更准确"));
		}
		assertTrue(StubServer.overHttps("Client/Inform/Informshow"));
		// storage where the share icon can't be written: the notice is shared without it
		File blocked = new File(Environment.getExternalStorageDirectory(), "not-a-folder");
		// The file is created in the default storage directory before that path is set as the
		// storage directory, so the directory is a plain file and the icon cannot be written.
		assertTrue(blocked.createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(blocked.toPath());
		web.findViewById(R.id.img_share).performClick();
		String shared = ShadowLog.getLogsForTag("ShareSDK").get(ShadowLog.getLogsForTag("ShareSDK").size() - 1).msg;
		// The share names notice 12 and goes out with no image path.
		assertTrue(shared, shared.contains("identity/12,") && shared.contains("imagePath=null"));
		web.onBackPressed();
		// Leaving the page returns result code 1.
		assertEquals(1, shadowOf(web).getResultCode());
		// The list learns of the read only through this result, which is fed to it here.
		shadowOf(a).receiveResult(open.intent, 1, null);
		assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.view_notice_dot).getVisibility());

		NoticeListActivity again = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		Wait.until(() -> shown(again) == 10);
		// A fresh list shows notice 12 as read and the next one still unread, so the read state
		// outlives the screen.
		assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.view_notice_dot).getVisibility());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.view_notice_dot).getVisibility());
	}

	@Test
	public void noNetworkGetsAMessageAndNoLoginTheDialogAfterWhichTheListLoads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline case.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		NoticeListActivity off = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		Wait.until(() -> ShadowToast.shownToastCount() > 0);
		// The toast is the no-network message, and nothing is listed.
		assertEquals(0, shown(off));

		shadowOf(cm).setActiveNetworkInfo(network);
		NoticeListActivity a = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		// With the network back but no token saved, the screen shows the login dialog.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("请先登录", ((TextView) dialog.findViewById(R.id.tv_login_toast)).getText().toString());
		dialog.findViewById(R.id.tv_login_ok).performClick();
		ShadowActivity.IntentForResult toLogin = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UserLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		// The token is saved before the login result arrives, because the list reloads on that
		// result.
		login();
		shadowOf(a).receiveResult(toLogin.intent, 1, null);
		Wait.until(() -> shown(a) == 10);
	}
}
