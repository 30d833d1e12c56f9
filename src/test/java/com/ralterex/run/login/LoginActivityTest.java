/*
 * Exercises the SMS-code login screen against the stub server: a phone number is entered, a code
 * is requested, and toastAfter taps a view and returns the toast it shows. The first test fills
 * the code in by broadcasting built text messages and then logs in. The second walks through the
 * input checks in the order the screen applies them, and ends with a wrong code and a failed
 * social sign-in.
 */
package com.ralterex.run.login;

import static com.ralterex.run.main.OldUser.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.MainActivity;
import com.ralterex.run.main.OldUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.StubServer;

/** The old SMS-code login (issue 12, job 2), with SMSBroadCastReceiver reading the code from the text message. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the preferences the screen writes the sent code, the token and the gift fields
	 * into.
	 */
	private final SharedPreferences prefs = OldUser.prefs();
	private LoginActivity a;

	@Before
	public void setUp() throws Exception {
		// Waits for the stub server, so requests made while the screen starts find it ready.
		Wait.server();
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private TextView view(int id) {
		return (TextView) a.findViewById(id);
	}

	/** A received text message (GSM deliver PDU, UCS-2 body), as the system broadcasts it. */
	private static Intent sms(String body) {
		// The body is encoded as UTF-16BE, two bytes per character.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A fixed 17-byte header whose last byte is the body length in bytes.
		pdu.write(new byte[] {0x00, 0x04, 0x05, (byte) 0x81, 0x01, (byte) 0x96, (byte) 0xF0, 0x00, 0x08,
				0x62, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) text.length}, 0, 17);
		pdu.write(text, 0, text.length);
		// The broadcast carries the PDU array and the 3gpp format, as the system's SMS-received
		// intent does.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()})
				.putExtra("format", "3gpp");
	}

	@Test
	public void theCodeInTheTextMessageFillsItselfInAndLogsTheNewPhoneIn() throws Exception {
		Wait.until(() -> view(R.id.tv_login_toast).getVisibility() == View.VISIBLE);
		assertEquals("新用户登录即送体验金8.88元", view(R.id.tv_login_toast).getText().toString());
		view(R.id.edit_login_phone).setText("13712120012");
		assertEquals("验证码已发送", toastAfter(a, R.id.tv_login_sendcode));
		// The code the server sent is read back from preferences, and the checks below need
		// exactly 6 characters.
		String code = prefs.getString("_SMS_CODE", "");
		assertEquals(6, code.length());

		// A message without the code must leave the field empty.
		app.sendBroadcast(sms("欢迎使用，祝您步步高升"));
		// Runs pending main-looper work, so the receiver has handled the first message before the
		// field is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", view(R.id.edit_login_checkcode).getText().toString());
		app.sendBroadcast(sms("您的验证码是" + code + "，请勿泄露"));
		Wait.until(() -> code.equals(view(R.id.edit_login_checkcode).getText().toString()));

		// Login is refused until the agreement box is ticked, even with a valid code.
		assertEquals("请勾选用户协议!", toastAfter(a, R.id.btn_login));
		((CheckBox) a.findViewById(R.id.cbox_register)).setChecked(true);
		assertEquals("登录成功", toastAfter(a, R.id.btn_login));
		Wait.until(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The server has created a user for the new phone, and its token must be the one saved
		// locally.
		Map<String, Object> user = StubServer.users().stream().filter(u -> "13712120012".equals(u.get("phone"))).findFirst().get();
		assertEquals(user.get("token"), prefs.getString("_USER_TOKEN", ""));
		// A new user gets the gift, stored as status Y and amount 8.88.
		assertEquals("Y", prefs.getString("_GIFT_STATUS", ""));
		assertEquals("8.88", prefs.getString("_GIFT_MONEY", ""));
	}

	@Test
	public void aWrongCodeGetsTheServersMessageAndSocialSignInFails() throws Exception {
		// Seven digits are rejected before any code is sent.
		view(R.id.edit_login_phone).setText("1371212");
		assertEquals("请填写正确的11位手机号码!", toastAfter(a, R.id.tv_login_sendcode));
		view(R.id.edit_login_phone).setText("13712120013");
		assertEquals("请获取验证码!", toastAfter(a, R.id.btn_login));
		assertEquals("验证码已发送", toastAfter(a, R.id.tv_login_sendcode));
		((CheckBox) a.findViewById(R.id.cbox_register)).setChecked(true);
		assertEquals("请输入验证码!", toastAfter(a, R.id.btn_login));
		// Picks whichever of the two codes differs from the one sent, so the entered code is
		// always wrong.
		String wrong = prefs.getString("_SMS_CODE", "").equals("123456") ? "654321" : "123456";
		view(R.id.edit_login_checkcode).setText(wrong);
		assertEquals("验证码错误", toastAfter(a, R.id.btn_login));
		// A failed login stores no token.
		assertEquals("", prefs.getString("_USER_TOKEN", ""));
		assertEquals("授权失败", toastAfter(a, R.id.img_login_qq));
	}
}
