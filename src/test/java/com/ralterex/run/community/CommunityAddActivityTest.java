/*
 * Tests of the community post screen against the stub server. Posting with whitespace only is
 * refused on the device, while a post without a token reaches the server, whose answer opens a
 * login dialog. Photos are picked through a GET_CONTENT intent and fill at most nine grid slots,
 * and closing one frees the last slot again. A successful post finishes the screen, and the test
 * reads the server's feed to see what was stored.
 */
package com.ralterex.run.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.web.HealthPages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** Writing a community post: what is refused on the device, by the server, and the photo slots. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAddActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both fields are set again before each test, after the stub server has started.
	 */
	private CommunityAddActivity add;
	private GridView grid;

	@Before
	public void open() throws Exception {
		Wait.server();
		add = Robolectric.buildActivity(CommunityAddActivity.class).setup().get();
		grid = (GridView) add.findViewById(R.id.gv_photo_add);
	}

	/**
	 * Types the text and taps post.
	 */
	private void post(String text) {
		((EditText) add.findViewById(R.id.edit_community_add)).setText(text);
		add.findViewById(R.id.tv_community_add_post).performClick();
	}

	/**
	 * Returns the first shown dialog that is still showing and holds the login message, or null
	 * when there is none.
	 */
	private static Dialog loginDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.tv_login_toast) != null) {
				return d;
			}
		}
		return null;
	}

	private Intent pick(int slot) {
		// A null view is enough, since only the slot position decides what the grid does.
		grid.performItemClick(null, slot, slot);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		return pick;
	}

	/**
	 * Writes a PNG 20 + i px wide, so every photo differs, and returns its file Uri.
	 */
	private Uri photo(int i) throws Exception {
		File f = new File(app.getCacheDir(), "photo" + i + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(20 + i, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	@Test
	public void anEmptyPostStaysOnTheDeviceAndWithoutLoginTheServersAnswerOffersTheLogin() throws Exception {
		// Whitespace alone counts as empty and never reaches the server.
		post(" ");
		assertEquals("请输入要发布的内容", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Without a token the server refuses the post, and its answer opens the login dialog.
		post("你好");
		Wait.until(() -> loginDialog() != null);
		Dialog login = loginDialog();
		assertEquals("请先登录", ((TextView) login.findViewById(R.id.tv_login_toast)).getText().toString());
		assertFalse(add.isFinishing());
		login.findViewById(R.id.tv_login_ok).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void nineOfTenPickedPhotosAreKeptAndClosingOneReopensItsSlotAndAllAreSent() throws Exception {
		// Logs in as a fresh stub user, so the post is accepted.
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) StubServer.newUser().get("token")).commit();
		Intent pick = pick(0);
		// The first pick allows many images at once.
		assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// Ten images are offered for nine slots.
		ClipData ten = ClipData.newRawUri("photos", photo(0));
		for (int i = 1; i < 10; i++) {
			ten.addItem(new ClipData.Item(photo(i)));
		}
		Intent picked = new Intent();
		picked.setClipData(ten);
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("最多只能选9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(9, grid.getAdapter().getCount());
		// The ninth slot holds a photo, not the empty string used for an open slot.
		assertFalse(grid.getAdapter().getItem(8).equals(""));

		// Closing photo 0 keeps nine slots, with an empty string at the end as the open one.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_photo_close).performClick();
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("", grid.getAdapter().getItem(8));
		// The explicit false shows that the new pick asks for a single image, since only one slot
		// is free.
		assertFalse(pick(8).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

		post("九宫格少一张");
		Wait.until(add::isFinishing);
		// The newest post comes first in the server's feed and must carry the eight remaining
		// images.
		PathMap feed = new PathMap(HealthPages.fetch("https://newapi.sample-runner.example/app.php/community/index/alt/json"));
		PathMap first = feed.getPathMap("show_data").getPathMap("data").getList("list", PathMap.class).get(0);
		assertEquals("九宫格少一张", first.getString("content"));
		assertEquals(8, first.getList("img", String.class).size());
	}
}
