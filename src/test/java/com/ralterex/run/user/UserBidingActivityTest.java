/*
 * Covers member activation for a device that holds only an anonymous token with activation status
 * N. setUp starts the server, creates that user and opens the binding screen. A new phone takes
 * the SMS code the server printed, passes the agreement check and turns the same user into a
 * member. A phone that is already registered is instead offered the login screen, whose result 1
 * closes the binding screen with 1.
 */
package com.ralterex.run.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.UtilWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Job 4: member activation of the device's anonymous user, with an SMS code and the agreement. */
@RunWith(RobolectricTestRunner.class)
public class UserBidingActivityTest {

	/**
	 * The app's own preferences, read after each flow to check the token and activation status it
	 * stored.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * The server-side record of the anonymous user; the server changes this map in place, so the
	 * tests read the activation result from it.
	 */
	private Map<String, Object> user;
	/**
	 * The binding screen under test, built fresh for each test.
	 */
	private UserBidingActivity a;

	/**
	 * Seeds the token and status N before the activity is built, since the screen reads them when
	 * it starts.
	 */
	@Before
	public void setUp() throws Exception {
		Accounts.start();
		user = StubServer.newUser();
		prefs.edit().putString("_USER_TOKEN", (String) user.get("token")).putString("_ACTIVATE_STATUS", "N").commit();
		a = Robolectric.buildActivity(UserBidingActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Enters the phone and presses send; each test then waits for the outcome itself.
	 */
	private void sendCode(String phone) {
		type(R.id.edit_user_phone, phone);
		a.findViewById(R.id.tv_user_sendcode).performClick();
	}

	@Test
	public void theSmsCodeMakesTheAnonymousUserAMember() throws Exception {
		sendCode("13800000401");
		// A countdown such as 59S on the send button shows that the code request succeeded.
		Wait.until(() -> ((TextView) a.findViewById(R.id.tv_user_sendcode)).getText().toString().matches("\\d+S"));
		// Reads the code the same way a user would, from the text the server printed for that
		// phone.
		type(R.id.edit_user_checkcode, Accounts.sms("13800000401"));
		type(R.id.edit_user_pwd_1, "abc123");
		type(R.id.edit_user_pwd_2, "abc123");
		((CheckBox) a.findViewById(R.id.cbox_register)).setChecked(false);
		a.findViewById(R.id.tv_user_ok).performClick();
		assertEquals("请勾选用户协议!", ShadowToast.getTextOfLatestToast());
		((CheckBox) a.findViewById(R.id.cbox_register)).setChecked(true);
		a.findViewById(R.id.tv_user_ok).performClick();
		// On success the user keeps the same token, now with the phone and status Y, both on the
		// server and in the preferences.
		Wait.until(a::isFinishing);
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("13800000401", user.get("phone"));
		assertEquals("Y", user.get("activate_status"));
		assertEquals("Y", prefs.getString("_ACTIVATE_STATUS", ""));
		assertEquals(user.get("token"), prefs.getString("_USER_TOKEN", ""));
	}

	@Test
	public void aRegisteredPhoneIsOfferedTheLoginAndTheAgreementOpens() throws Exception {
		// The agreement link opens the web page for result, with identity 4 selecting the page.
		a.findViewById(R.id.tv_register_agree).performClick();
		ShadowActivity.IntentForResult agree = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UtilWebActivity.class.getName(), agree.intent.getComponent().getClassName());
		assertEquals(4, agree.intent.getIntExtra("identity", 0));

		// Registering the phone first makes the code request bring up the dialog that offers
		// login.
		Accounts.member("13800000402", "abc123");
		sendCode("13800000402");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getWindow().findViewById(R.id.tv_biding_ok).performClick();
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("13800000402", login.intent.getStringExtra("Phone"));
		// Feeding the login screen's result 1 back must close the binding screen with result 1 as
		// well.
		shadowOf(a).receiveResult(login.intent, 1, null);
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
	}
}
