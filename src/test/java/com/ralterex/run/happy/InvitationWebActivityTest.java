/*
 * Checks the invitation screens against the stub server. It covers the web page the screen loads
 * for the signed-in member, the share it sends out (read back from the share log) and the history
 * screen that lists friends who visited the invite link. It also covers how the screen handles a
 * stale token and a reply that is not JSON. The share check makes external storage unusable for
 * the icon by creating a plain file where the folder would go, and expects the share to carry no
 * image path.
 */
package com.ralterex.run.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.Member;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import stubserver.StubServer;

/** Job 5: the invitation page shows the user's share page and shares its link; the history lists the invited friends. */
@RunWith(RobolectricTestRunner.class)
public class InvitationWebActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the whole body so the request completes before the test goes on; try-with-resources
	 * closes the stream.
	 */
	private static void get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
	}

	@Test
	public void theLinkIsSharedAndTheFriendsItBringsAreListed() throws Exception {
		Member m = Member.signIn();
		InvitationWebActivity a = Robolectric.buildActivity(InvitationWebActivity.class).setup().get();
		X5WebView web = a.findViewById(R.id.webView);
		Wait.until(() -> web.getUrl() != null);
		// The page URL ends with the member's token.
		assertTrue(web.getUrl().endsWith("/Promotion/Share/showPage/token/" + m.user.get("token")));

		// the share goes out without the app icon where it cannot be copied to the storage (a file Run holds its place)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Run").createNewFile());
		a.findViewById(R.id.lin_invitation_wechat).performClick();
		List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareSDK");
		// The invite link ends with the member's id; each friend's visit below appends a phone
		// query to it.
		String link = "http://api.app-service.example/system/index.php/Promotion/Share/invite/code/" + m.id();
		// The assertion message is the logged line itself, so a failure shows what was shared.
		assertTrue(shared.get(shared.size() - 1).msg, shared.get(shared.size() - 1).msg
				.startsWith("share to Wechat: title=走路也能赚钱，一起来运动吧, text=每天走路就有收益，新用户还送体验金，快来和我一起走！, titleUrl=" + link));
		assertTrue(shared.get(shared.size() - 1).msg.contains("imagePath=null"));

		// two friends open the link and leave their phone numbers; the first one registers
		get(link + "?phone=13900001111");
		get(link + "?phone=13900002222");
		synchronized (StubServer.class) {
			StubServer.newUser().put("phone", "13900001111");
		}

		// The top-right button only starts the history screen; the test checks that intent and
		// then builds the history screen itself.
		a.findViewById(R.id.include_top_right).performClick();
		assertEquals(InvitationHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Activity h = Robolectric.buildActivity(InvitationHistoryActivity.class).setup().get();
		ListView list = h.findViewById(R.id.invitation_history_lv);
		// Waits until both entries are counted and laid out before reading rows by child index.
		Wait.until(() -> list.getCount() == 2 && list.getChildCount() == 2);
		assertEquals("1", text(h, R.id.invitation_history_tv_success));
		assertEquals("1", text(h, R.id.invitation_history_tv_download));
		// The later visitor is listed first, with the middle four digits masked: 13900002222
		// becomes 139****2222.
		assertEquals("139****2222", ((TextView) list.getChildAt(0).findViewById(R.id.item_invitation_history_tv_username)).getText().toString());
		assertEquals("待下载", ((TextView) list.getChildAt(0).findViewById(R.id.item_invitation_history_tv_status)).getText().toString());
		assertEquals("邀请成功", ((TextView) list.getChildAt(1).findViewById(R.id.item_invitation_history_tv_status)).getText().toString());
	}

	@Test
	public void aStaleLoginClosesTheInvitationPage() throws Exception {
		Member.signIn();
		// After signing in, the saved token is replaced with one the server does not know.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", "expired").commit();
		InvitationWebActivity a = Robolectric.buildActivity(InvitationWebActivity.class).setup().get();
		Wait.until(a::isFinishing);
	}

	@Test
	public void aBrokenReplyLeavesThePageOpen() throws Exception {
		Member m = Member.signIn();
		// The share-token request now gets an HTML maintenance page instead of JSON.
		StubServer.route("Promotion/Share/getShareToken/alt/json/token/" + m.user.get("token"), q -> StubServer.page("维护", "<p>系统维护中</p>"));
		InvitationWebActivity a = Robolectric.buildActivity(InvitationWebActivity.class).setup().get();
		// Waits until the latest dialog has closed, so the reply has been handled, before checking
		// that the screen is still open.
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}
}
