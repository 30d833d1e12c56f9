/*
 * Opens a community post's page for a new stub user and exercises its comment box, the report and
 * share items of its menu, and the share bridge the page script calls. An empty comment gets a
 * prompt, while a real one is posted, the box is cleared and the server's page then contains it. A
 * second report by the same user is refused. Share first asks the page for its content through a
 * javascript url. The share is logged only after the bridge's posted work runs on the main looper,
 * using the page url without its token parameter.
 */
package com.ralterex.run.web;

import static com.ralterex.run.web.HealthPages.callFromPage;
import static com.ralterex.run.web.HealthPages.fetch;
import static com.ralterex.run.web.HealthPages.lastShare;
import static com.ralterex.run.web.HealthPages.shareTags;
import static com.ralterex.run.web.HealthPages.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

/** A community post's page: comments, a report, and the share of what the page answers. */
@RunWith(RobolectricTestRunner.class)
public class CommunityWebActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The menu items live in a popup window opened by the choice image, so each press reopens it
	 * and clicks inside the latest popup.
	 */
	private void press(CommunityWebActivity page, int menuItem) {
		page.findViewById(R.id.img_choice).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
	}

	/**
	 * Resetting the toasts after each match stops a later wait from passing on text left over from
	 * an earlier step.
	 */
	private static void toast(String text) throws Exception {
		Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void aPostPageTakesCommentsAndOneReportPerUserAndSharesWhatThePageAnswersWithoutTheToken() throws Exception {
		Wait.server();
		String token = (String) StubServer.newUser().get("token");
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", token).commit();
		String path = "/Happy/BBSList/show?identity=1&token=" + token;
		CommunityWebActivity page = Robolectric.buildActivity(CommunityWebActivity.class,
				new Intent().putExtra("url", path)).setup().get();
		String url = "https://api.run-community.example/system/index.php" + path;
		assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());

		page.findViewById(R.id.tv_community_comment_post).performClick();
		toast("请输入评论内容");
		EditText comment = (EditText) page.findViewById(R.id.edit_tiezi);
		comment.setText("一起去！");
		page.findViewById(R.id.tv_community_comment_post).performClick();
		toast("评论成功");
		assertTrue(StubServer.overHttps("Happy/BBSList/addComment"));
		assertEquals("", comment.getText().toString());
		assertTrue(fetch(url).contains("一起去！"));

		press(page, R.id.slin_community_report);
		toast("举报成功，我们会尽快处理");
		assertTrue(StubServer.overHttps("Happy/BBSList/addReport"));
		press(page, R.id.slin_community_report);
		toast("你已经举报过这个帖子");

		// Clearing the log means lastShare can only see entries written by this share.
		ShadowLog.clear();
		press(page, R.id.slin_community_share);
		// Pressing share alone logs nothing, because the content must first come back from the
		// page.
		assertNull(lastShare());
		assertTrue(shadowOf(web(page)).getLastLoadedUrl().startsWith("javascript:window.local_obj.getShareContent("));
		// The tags are read from the server's html in the same way the page script reads the
		// title, description and icon.
		String[] tags = shareTags(fetch(url));
		// the page's script calls on its own thread; the share sheet opens on the main thread
		callFromPage(page, "local_obj", "getShareContent", tags);
		// Right after the bridge call nothing is logged yet; only idling the main looper runs the
		// work that was posted there.
		assertNull(lastShare());
		shadowOf(Looper.getMainLooper()).idle();
		String share = "https://api.run-community.example/system/index.php/Happy/BBSList/show?identity=1";
		assertTrue(lastShare(), lastShare().contains("title=" + tags[0] + ", text=" + tags[1] + ", titleUrl=" + share
				+ ", url=" + share + ", imageUrl=" + tags[2] + ","));
		// The token was part of the loaded url but must not appear anywhere in the shared data.
		assertFalse(lastShare().contains(token));
	}
}
