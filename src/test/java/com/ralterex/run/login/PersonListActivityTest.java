/*
 * Drives the settings screen under Robolectric against the stub server. setUp registers a member
 * account, stores its token, phone number, a gesture-lock flag and its password in the app's
 * shared preferences, and refills the cache directory with one 2048-byte file. Only then does it
 * build the activity, so the activity reads that state on creation. Each test clicks rows and
 * checks preferences, the started activity or service, toasts and dialogs. The version test edits
 * the server's seed data and restores it in a finally block.
 */
package com.ralterex.run.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.person.PersonPwdModify;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.user.Accounts;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import stubserver.StubServer;

/** Job 6: the settings screen: profile, password change, cache, version, about and logout. */
@RunWith(RobolectricTestRunner.class)
public class PersonListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the same preferences the app code reads through Common, so values written here are
	 * what the activity sees.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(app);
	private Map<String, Object> user;
	private PersonListActivity a;

	@Before
	public void setUp() throws Exception {
		Accounts.start();
		// Kept as a field because the stub server updates this map in place: the password test
		// later reads the new hash straight from it.
		user = Accounts.member("13800000601", "abc123");
		prefs.edit().putString("_USER_TOKEN", (String) user.get("token")).putString("_USER_PHONE", "13800000601")
				.putBoolean("SET_SIGN", true).putString("USER_SIGN_PWD", "1236").commit();
		// Empties the cache directory first, so the measured size comes only from the file written
		// below.
		for (File f : app.getCacheDir().listFiles()) {
			f.delete();
		}
		try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "page.cache"))) {
			// 2048 zero bytes, which the screen must report as 2048 / 1024 = 2.00KB.
			out.write(new byte[2048]);
		}
		// Built last, so onCreate sees the preferences and the cache prepared above.
		a = Robolectric.buildActivity(PersonListActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void logoutForgetsTheUserAndTheGestureLockAndReturns2() {
		a.findViewById(R.id.tv_person_loginout).performClick();
		assertTrue(a.isFinishing());
		// On logout the activity finishes and hands result code 2 back to its caller.
		assertEquals(2, shadowOf(a).getResultCode());
		assertFalse(prefs.contains("_USER_TOKEN"));
		assertFalse(prefs.contains("SET_SIGN"));
		assertFalse(prefs.contains("USER_SIGN_PWD"));
		// Logout clears the login and gesture-lock keys but keeps the phone number.
		assertEquals("13800000601", prefs.getString("_USER_PHONE", ""));
	}

	@Test
	public void theCacheIsMeasuredAndClearedTheVersionCheckedAndTheOtherPagesOpen() throws Exception {
		assertEquals("2.00KB", text(R.id.tv_cacheSize));
		a.findViewById(R.id.lin_person_clear_cache).performClick();
		// After clearing, the size label switches to the "0K" form and the directory is left
		// empty.
		assertEquals("0K", text(R.id.tv_cacheSize));
		assertEquals(0, app.getCacheDir().listFiles().length);

		a.findViewById(R.id.lin_person_version).performClick();
		// On the first check the seed's latest version matches the app's, so only the up-to-date
		// toast appears.
		Wait.until(() -> "当前版本为最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		@SuppressWarnings("unchecked")
		Map<String, Object> version = (Map<String, Object>) ((Map<String, Object>) StubServer.seed("main")).get("version");
		Object latest = version.get("lastest");
		version.put("lastest", "3.6");
		try {
			a.findViewById(R.id.lin_person_version).performClick();
			Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			version.put("lastest", latest);
		}
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("最新版本:3.6", ((TextView) dialog.findViewById(R.id.tv_version_name)).getText().toString());
		dialog.findViewById(R.id.btn_version_ok).performClick();
		// Confirming the dialog starts UpVersionService with the server's update URL and a file
		// name built from the new version number.
		Intent download = shadowOf(a).getNextStartedService();
		assertEquals(UpVersionService.class.getName(), download.getComponent().getClassName());
		assertEquals(version.get("updateurl"), download.getStringExtra("url"));
		assertTrue(download.getStringExtra("appname").endsWith("run[3.6].apk"));

		a.findViewById(R.id.lin_person_aboutus).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), about.getComponent().getClassName());
		// The about page URL points at the stub server, so the test fetches it directly to check
		// its content.
		try (InputStream page = new URL(about.getStringExtra("url")).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("关于我们"));
		}
	}

	@Test
	public void thePasswordChangeNeedsTheOldPasswordAndThenAskForANewLogin() throws Exception {
		a.findViewById(R.id.lin_person_modi_pwd).performClick();
		PersonPwdModify m = Robolectric.buildActivity(PersonPwdModify.class, shadowOf(a).getNextStartedActivity()).setup().get();
		TextView point = (TextView) m.findViewById(R.id.tv_point);
		// Each row holds the old password, the new password, its repeat, and the prompt expected
		// under the form. The first three rows fail local checks (empty old password, too short a
		// new password, a mismatch); the last two pass them.
		String[][] tries = {{"", "new123", "new123", "请输入原密码"}, {"abc123", "new", "new", "请输入正确密码格式:6-16位字母加数字组合"},
				{"abc123", "new123", "new124", "密码输入不一致"}, {"abc124", "new123", "new123", ""}, {"abc123", "new123", "new123", ""}};
		// The toast each row must produce from the server, or null where a local check stops the
		// request.
		String[] replies = {null, null, null, "原密码错误", "密码修改成功，请重新登录"};
		for (int i = 0; i < tries.length; i++) {
			String[] t = tries[i];
			// Copied into a local so that the lambda below can capture it.
			String reply = replies[i];
			((EditText) m.findViewById(R.id.et_old_pwd)).setText(t[0]);
			((EditText) m.findViewById(R.id.et_new_pwd)).setText(t[1]);
			((EditText) m.findViewById(R.id.et_new_pwd_retry)).setText(t[2]);
			m.findViewById(R.id.btn_submit).performClick();
			// The prompt is empty whenever the local checks pass, so both rows that reach the
			// server expect an empty string.
			assertEquals(t[3], point.getText().toString());
			if (reply != null) {
				Wait.until(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
			}
		}
		// The successful change finishes the screen, drops the token and sends the user to login.
		assertTrue(m.isFinishing());
		assertFalse(prefs.contains("_USER_TOKEN"));
		assertEquals(UserLoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// The server keeps the new password as the stub server's md5 of "pwd:" plus the password.
		assertEquals(StubServer.md5("pwd:new123"), user.get("password"));
	}
}
