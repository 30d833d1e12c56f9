/*
 * Drives the registration screen under Robolectric against a stub server, reading results back
 * from its text views, its toasts and the stub's account store. The first test requests an SMS
 * code and waits for the countdown label. It then registers with the code the stub issued and
 * expects the screen to finish, start the main screen, and save the user's token and an activation
 * flag of Y in shared preferences. The second test checks the local validation messages, then a
 * wrong code, then a phone that is already registered. The registered phone must get no code, and
 * its screen stays open.
 */
package com.ralterex.run.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

/** Job 2: registration with an SMS code, then the main screen, logged in. */
@RunWith(RobolectricTestRunner.class)
public class UserRegistActivityTest {

	private final SharedPreferences prefs = Common.getSharedPreferences(RuntimeEnvironment.getApplication());
	private UserRegistActivity a;

	@Before
	public void setUp() throws Exception {
		// Accounts.start and the phone-state permission both come before the activity is built,
		// because setup() creates and starts the screen in the same call.
		Accounts.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		a = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * fill rewrites all four fields on every call, so no value carries over from an earlier call.
	 * This lets the second test change one input at a time and read tv_point after each click.
	 */
	private void fill(String phone, String code, String pwd, String rePwd) {
		type(R.id.et_user_phone_number, phone);
		type(R.id.et_user_checkcode, code);
		type(R.id.et_user_pwd, pwd);
		type(R.id.et_user_repwd, rePwd);
		a.findViewById(R.id.btn_regist).performClick();
	}

	@Test
	public void theSmsCodeRegistersThePhoneAndOpensTheMainScreenLoggedIn() throws Exception {
		type(R.id.et_user_phone_number, "17700000201");
		a.findViewById(R.id.tv_get_checkcode).performClick();
		// The label turning into digits followed by S is the sign that the code request returned
		// and the countdown began.
		Wait.until(() -> text(R.id.tv_get_checkcode).matches("\\d+S"));
		assertTrue(StubServer.overHttps("Authentication/NewRegister/RegisterSend"));
		String code = Accounts.sms("17700000201");
		fill("17700000201", code, "abc123", "abc123");
		Wait.until(a::isFinishing);
		assertTrue(StubServer.overHttps("Authentication/NewRegister/RegisterPost"));
		assertEquals(DabuMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Map<String, Object> user = Accounts.byPhone("17700000201");
		assertEquals(user.get("token"), prefs.getString("_USER_TOKEN", ""));
		assertEquals("Y", prefs.getString("_ACTIVATE_STATUS", ""));
		// Idling the main looper for 61 seconds of virtual time lets the countdown run out, after
		// which the label must show its initial text again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", text(R.id.tv_get_checkcode));
	}

	@Test
	public void badInputsAWrongCodeAndAUsedPhoneAreRefused() throws Exception {
		fill("12800000202", "", "abc123", "abc123");
		assertEquals("请填写正确的手机号码", text(R.id.tv_point));
		fill("13800000202", "", "abc", "abc");
		assertEquals("请输入正确密码格式:6-16位字母加数字组合", text(R.id.tv_point));
		fill("13800000202", "", "abc123", "abc124");
		assertEquals("密码输入不一致", text(R.id.tv_point));

		a.findViewById(R.id.tv_get_checkcode).performClick();
		Wait.until(() -> text(R.id.tv_get_checkcode).matches("\\d+S"));
		// The wrong code always differs from the issued one: if the stub sent 000000 the test
		// sends 000001, otherwise it sends 000000.
		String wrong = Accounts.sms("13800000202").equals("000000") ? "000001" : "000000";
		fill("13800000202", wrong, "abc123", "abc123");
		Wait.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code must not create an account for the phone.
		assertNull(Accounts.byPhone("13800000202"));

		Accounts.member("13800000203", "abc123");
		// A fresh activity is built so that the countdown and fields left by the earlier attempt
		// cannot affect the registered-phone case.
		a = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		type(R.id.et_user_phone_number, "13800000203");
		a.findViewById(R.id.tv_get_checkcode).performClick();
		Wait.until(() -> "该手机号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("获取验证码", text(R.id.tv_get_checkcode));
		// For a phone that already has an account, no SMS code is stored and no countdown starts,
		// so the label keeps its initial text.
		assertNull(Accounts.sms("13800000203"));
		assertFalse(a.isFinishing());
	}
}
