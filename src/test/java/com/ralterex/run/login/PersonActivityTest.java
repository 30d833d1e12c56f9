/*
 * Tests the profile screen against the stub server, using a fresh user whose token and name setUp
 * writes into the preferences. open waits until the gender label turns the loaded colour. The
 * tests then edit fields and save, using wheel dialogs driven by drag, the interest picker, and a
 * gallery pick routed through the Gallery provider into the crop screen. Results are passed
 * between screens with receiveResult, and each test checks the fields the server stored in the
 * user map. The first test also checks the reward dialog on the first save, and that a second save
 * leaves the reward at 5.
 */
package com.ralterex.run.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.PersonInterestSelectActivity;
import com.ralterex.run.user.Accounts;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.head.CutHeadActivity;
import com.ralterex.run.widget.CustomSongDaqianDialog;
import com.ralterex.run.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

/** Job 5: the profile, shown from the server, edited with the wheels, the interest list and a cropped head, and saved. */
@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Map<String, Object> user;

	@Before
	public void setUp() throws Exception {
		Accounts.start();
		user = StubServer.newUser();
		// Gender F, which the screen shows as 女 and the wheel test changes.
		user.put("sex", "F");
		// These are the token and name the screen reads from preferences.
		Common.getSharedPreferences(app).edit().putString("_USER_TOKEN", (String) user.get("token"))
				.putString("_FULL_NAME", (String) user.get("name")).commit();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static PersonActivity open() throws InterruptedException {
		PersonActivity a = Robolectric.buildActivity(PersonActivity.class).setup().get();
		// The label's colour changes to this value once the server's profile is shown, so the
		// tests read fields only after that.
		Wait.until(() -> ((TextView) a.findViewById(R.id.tv_gender)).getCurrentTextColor() == 0xFFFF6633);
		return a;
	}

	/** Drags a wheel by whole rows (down is positive: the row above comes to the middle) and lets it settle. */
	private static void drag(WheelView w, float rows) {
		// Runs pending layout and posted work, so the wheel has its size before the gesture.
		shadowOf(Looper.getMainLooper()).idle();
		// A row is 18 sp times 2.4, cut to whole pixels: at a scale of 1 that is (int) 43.2 = 43
		// px, so rows 1 moves 43 px down and rows -1 moves 43 px up.
		float dy = rows * (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, w.getResources().getDisplayMetrics()) * 2.4f);
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Four moves spread the distance evenly, 20 ms apart.
		for (int i = 1; i <= 4; i++) {
			w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10, 100 + dy * i / 4, 0));
		}
		// The release lands on the full distance, well after the last move.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
		// A second of looper time lets the wheel finish settling onto a row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void theWheelsChangeTheProfileTheServerKeepsItAndTheRewardComesOnce() throws Exception {
		user.put("birthday", "1990年05月06日");
		user.put("height", "170");
		user.put("weight", "60");
		// Interest ids 2 and 5, which are shown below as 健走,瑜伽.
		user.put("interests", new java.util.ArrayList<Object>(Arrays.asList(2, 5)));
		PersonActivity a = open();
		assertEquals("女", text(a, R.id.tv_gender));
		assertEquals("170cm", text(a, R.id.tv_height));
		assertEquals("60kg", text(a, R.id.tv_weight));
		assertEquals("健走,瑜伽", text(a, R.id.tv_userSelected));
		// The profile was read over HTTPS.
		assertTrue(StubServer.overHttps("Authentication/Profile/userInfoShow"));

		a.findViewById(R.id.person_gender_ll).performClick();
		// One row down moves the gender wheel from 女 to 男.
		drag((WheelView) a.findViewById(R.id.select_item), 1);
		a.findViewById(R.id.footer_btn_confirm).performClick();
		assertEquals("男", text(a, R.id.tv_gender));
		a.findViewById(R.id.person_birth_ll).performClick();
		// One row up moves the day wheel to the next day, from 06 to 07.
		drag((WheelView) a.findViewById(R.id.day), -1);
		a.findViewById(R.id.footer_btn_confirm).performClick();
		assertEquals("1990年05月07日", text(a, R.id.tv_birthday));

		a.findViewById(R.id.tv_person_save).performClick();
		// The first save shows the reward dialog and keeps the screen open until it is confirmed.
		Wait.until(() -> ShadowDialog.getLatestDialog() instanceof CustomSongDaqianDialog);
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_daqian_ok).performClick();
		assertTrue(a.isFinishing());
		// Confirming finishes the screen with result code 1.
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(StubServer.overHttps("Authentication/Profile/launch"));
		assertEquals("M", user.get("sex"));
		assertEquals("1990年05月07日", user.get("birthday"));
		// Height was not touched and is sent back unchanged.
		assertEquals("170", user.get("height"));
		assertEquals(Arrays.asList(2, 5), user.get("interests"));

		// A new screen shows the values the server saved.
		PersonActivity b = open();
		assertEquals("170cm", text(b, R.id.tv_height));
		assertEquals("男", text(b, R.id.tv_gender));
		b.findViewById(R.id.tv_person_save).performClick();
		// A second save finishes with no dialog to confirm.
		Wait.until(b::isFinishing);
		// The profile reward stays at 5 after two saves, so it was granted once.
		assertEquals(5, ((Map<?, ?>) user.get("bigmoney_claims")).get("profile"));
	}

	@Test
	public void theCroppedHeadTheChosenInterestsAndAnUnsetWeightAreSaved() throws Exception {
		user.put("weight", "60");
		PersonActivity a = open();
		((EditText) a.findViewById(R.id.edit_username)).setText("");
		// An empty nickname stops the save with a toast, which is checked without waiting.
		a.findViewById(R.id.tv_person_save).performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edit_username)).setText("小明");

		a.findViewById(R.id.person_weight_ll).performClick();
		// Fifty rows down drives the weight wheel far enough to reach the unset entry, which is
		// saved as an empty string.
		drag((WheelView) a.findViewById(R.id.select_item), 50);
		a.findViewById(R.id.footer_btn_confirm).performClick();
		assertEquals("未设置", text(a, R.id.tv_weight));

		a.findViewById(R.id.person_interest_ll).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		PersonInterestSelectActivity select = Robolectric.buildActivity(PersonInterestSelectActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.gv_interest);
		// Waits for all twelve interests.
		Wait.until(() -> grid.getAdapter().getCount() == 12);
		grid.performItemClick(null, 0, 0);
		// Positions 0 and 2 become ids 1 and 3, named 跑步 and 骑行.
		grid.performItemClick(null, 2, 2);
		select.findViewById(R.id.tv_interest_ok).performClick();
		// The picker's result intent is passed back to the profile with RESULT_OK.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("跑步,骑行", text(a, R.id.tv_userSelected));

		a.findViewById(R.id.img_head).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.btn_photo_1).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The picture file is written where the provider will point, before the provider is
		// registered and the pick result arrives.
		Gallery.path = new File(app.getFilesDir(), "photo.png").getPath();
		try (FileOutputStream out = new FileOutputStream(Gallery.path)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers Gallery under the media store authority, so the screen's query for the picked
		// uri returns this file's path.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// Any id works here, since the provider answers every query with the same row.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// The pick result starts the crop screen for a result, which is confirmed as it is.
		ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
		CutHeadActivity cutter = Robolectric.buildActivity(CutHeadActivity.class, cut.intent).setup().get();
		cutter.findViewById(R.id.tv_cut_ok).performClick();
		shadowOf(a).receiveResult(cut.intent, Activity.RESULT_OK, shadowOf(cutter).getResultIntent());

		a.findViewById(R.id.tv_person_save).performClick();
		Wait.until(a::isFinishing);
		assertEquals("小明", user.get("name"));
		assertEquals("", user.get("weight"));
		assertEquals(Arrays.asList(1, 3), user.get("interests"));
		String head = Common.getSharedPreferences(app).getString("_USER_HEAD", "");
		// The head URL saved locally matches the server's.
		assertEquals(user.get("head"), head);
		Bitmap saved;
		try (InputStream in = new URL(head).openStream()) {
			saved = BitmapFactory.decodeStream(in);
		}
		// The 200 by 100 photo comes back from the saved head URL as 300 by 300.
		assertEquals(300, saved.getWidth());
		assertEquals(300, saved.getHeight());
	}

	@Test
	public void aSaveWithoutNetworkShowsAMessage() throws Exception {
		PersonActivity a = open();
		// The network goes off only after the profile has loaded.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.tv_person_save).performClick();
		Wait.until(() -> ShadowToast.shownToastCount() > 0);
		assertFalse(a.isFinishing());
		// The server's user still has F, so nothing was saved.
		assertEquals("F", user.get("sex"));
	}

	/** The gallery's media store: the one picture it holds. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is used; every query returns it.
		 */
		static String path;

		@Override
		public boolean onCreate() { return true; }

		/**
		 * Ignores the uri, projection, selection and order, and returns one row whose DATA column
		 * is path.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		/**
		 * Only query does any work; the remaining methods return fixed values.
		 */
		@Override
		public String getType(Uri uri) { return "image/png"; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
