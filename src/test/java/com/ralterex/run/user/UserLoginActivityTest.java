/*
 * Runs the password login, the gesture-lock login and the password reset by SMS code against the
 * server. Each test starts the server, creates its member through Accounts and fills the screens
 * through type and login. In the reset test each screen is opened from the intent the screen
 * before it started. The results are then fed back in reverse order, ending with result 1 on the
 * login screen. The last test starts at the code screen with a phone the server does not know yet.
 */
package com.ralterex.run.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Jobs 1 and 3: password login (result 1, or the main screen) and the password reset by SMS code, which logs in. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	/**
	 * Where the app stores the token, activation status, phone and gesture lock, read after each
	 * flow.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		Accounts.start();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Enters both fields and presses login. Checks on the entries give a toast at once, while a
	 * server reply has to be waited for.
	 */
	private static void login(Activity a, String phone, String password) {
		type(a, R.id.edit_user_phone, phone);
		type(a, R.id.edit_user_pwd, password);
		a.findViewById(R.id.tv_user_login).performClick();
	}

	/**
	 * Checks that the intent targets the expected screen before building that screen from it.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent in) {
		assertEquals(type.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(type, in).setup().get();
	}

	@Test
	public void aMemberLogsInAndTheCallerGetsResult1() throws Exception {
		Map<String, Object> user = Accounts.member("13800000101", "abc123");
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login(a, "13800000101", "abc123");
		Wait.until(a::isFinishing);
		assertEquals(1, shadowOf(a).getResultCode());
		// A successful login stores the member's token, the status Y and the phone in the
		// preferences.
		assertEquals(user.get("token"), prefs.getString("_USER_TOKEN", ""));
		assertEquals("Y", prefs.getString("_ACTIVATE_STATUS", ""));
		assertEquals("13800000101", prefs.getString("_USER_PHONE", ""));
	}

	@Test
	public void aShortPhoneABlankPasswordAndAWrongPasswordGetTheirMessages() throws Exception {
		Accounts.member("13800000102", "abc123");
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// A ten-digit phone is refused before any request is made.
		login(a, "1380000010", "abc123");
		assertEquals("请填写正确的11位手机号码!", ShadowToast.getTextOfLatestToast());
		// A password of spaces counts as empty.
		login(a, "13800000102", "  ");
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		// A wrong password gets the server's message, the screen stays open and no token is
		// stored.
		login(a, "13800000102", "abc124");
		Wait.until(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertEquals("", prefs.getString("_USER_TOKEN", ""));
	}

	@Test
	public void theForgotGestureLoginClearsTheLockAndLeavesOneMainScreen() throws Exception {
		Accounts.member("13800000103", "abc123");
		// A gesture lock is set beforehand so the test can prove that this login clears it.
		prefs.edit().putBoolean("SET_SIGN", true).putString("USER_SIGN_PWD", "1235").commit();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserLoginResultActivity.class).putExtra("isClearSignPwd", true);
		UserLoginResultActivity a = Robolectric.buildActivity(UserLoginResultActivity.class, in).setup().get();
		login(a, "13800000103", "abc123");
		Wait.until(a::isFinishing);
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(DabuMainActivity.class.getName(), main.getComponent().getClassName());
		// The main screen is started with CLEAR_TOP, which leaves a single main screen on the
		// stack.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Both the lock flag and the stored gesture are cleared.
		assertFalse(prefs.getBoolean("SET_SIGN", true));
		assertEquals("", prefs.getString("USER_SIGN_PWD", "x"));
	}

	@Test
	public void theCodeSetsANewPasswordLogsInAndTheLoginScreenReturns1() throws Exception {
		Map<String, Object> user = Accounts.member("13800000301", "old123");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.tv_user_checkcode_login).performClick();
		ShadowActivity.IntentForResult toPhone = shadowOf(login).getNextStartedActivityForResult();
		UserPhoneActivity phone = open(UserPhoneActivity.class, toPhone.intent);
		// A ten-digit number is refused on the phone screen, with its own toast text.
		type(phone, R.id.edit_user_phone, "1380000030");
		phone.findViewById(R.id.tv_user_next).performClick();
		assertEquals("请输入正确的11位手机号码！", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.edit_user_phone, "13800000301");
		phone.findViewById(R.id.tv_user_next).performClick();
		ShadowActivity.IntentForResult toCode = shadowOf(phone).getNextStartedActivityForResult();

		UserCheckCodeActivity check = open(UserCheckCodeActivity.class, toCode.intent);
		// The countdown text on the resend button shows that the code request has gone out.
		Wait.until(() -> ((TextView) check.findViewById(R.id.tv_checkcode_send)).getText().toString().matches("重新获取验证码 +\\(\\d+秒\\)"));
		assertTrue(StubServer.overHttps("Authentication/NewRegister/findPwdSend"));
		type(check, R.id.edit_checkcode, Accounts.sms("13800000301"));
		check.findViewById(R.id.tv_user_next).performClick();
		ShadowActivity.IntentForResult toPwd = shadowOf(check).getNextStartedActivityForResult();

		UserPwdActivity pwd = open(UserPwdActivity.class, toPwd.intent);
		type(pwd, R.id.edit_user_pwd_1, "new123");
		// Passwords that differ are refused before any request is made.
		type(pwd, R.id.edit_user_pwd_2, "new124");
		pwd.findViewById(R.id.tv_user_ok).performClick();
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.edit_user_pwd_2, "new123");
		pwd.findViewById(R.id.tv_user_ok).performClick();
		// The password screen finishes with result 1 and stores the member's token, so the reset
		// also logs the member in.
		Wait.until(pwd::isFinishing);
		assertEquals(1, shadowOf(pwd).getResultCode());
		assertTrue(StubServer.overHttps("Authentication/NewRegister/findPwdPost"));
		assertEquals(user.get("token"), prefs.getString("_USER_TOKEN", ""));

		// Results go back in the reverse order of the screens, and result 1 from the phone screen
		// makes the login screen finish with 1.
		shadowOf(check).receiveResult(toPwd.intent, 1, null);
		shadowOf(phone).receiveResult(toCode.intent, 1, null);
		shadowOf(login).receiveResult(toPhone.intent, 1, null);
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// The old password no longer works after the reset and the new one does.
		login(again, "13800000301", "old123");
		Wait.until(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login(again, "13800000301", "new123");
		Wait.until(again::isFinishing);
	}

	@Test
	public void anUnknownPhoneGetsNoCodeAndMaySendAgain() throws Exception {
		// The code screen requests a code as soon as it opens, so an unknown phone is refused
		// straight away.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UserCheckCodeActivity.class).putExtra("Phone", "13800000302");
		UserCheckCodeActivity check = Robolectric.buildActivity(UserCheckCodeActivity.class, in).setup().get();
		Wait.until(() -> "该手机号还没有注册".equals(ShadowToast.getTextOfLatestToast()));
		// Since no code was sent, pressing next asks for a new code instead of checking one.
		check.findViewById(R.id.tv_user_next).performClick();
		assertEquals("请重新发送验证码", ShadowToast.getTextOfLatestToast());
		Accounts.member("13800000302", "abc123");
		// Once the phone is registered, the resend button gets a code and the screen stays open.
		check.findViewById(R.id.tv_checkcode_send).performClick();
		Wait.until(() -> Accounts.sms("13800000302") != null);
		assertFalse(check.isFinishing());
	}
}
