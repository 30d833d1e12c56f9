/*
 * Sends feedback as a signed-in user. An empty message gets the server's toast and leaves the
 * screen open, and a filled one closes it with a thanks toast. The server's printed line then
 * shows the user id, the contact and the message.
 */
package com.ralterex.run.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Job 9: feedback reaches the server with the user and the contact; empty feedback is refused. */
@RunWith(RobolectricTestRunner.class)
public class UserOpinionActivityTest {

	@Test
	public void feedbackIsSentAndEmptyFeedbackGetsTheServersMessage() throws Exception {
		Accounts.start();
		Map<String, Object> user = StubServer.newUser();
		// The feedback request carries this token, so the server can name the user in its printed
		// line.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
		UserOpinionActivity a = Robolectric.buildActivity(UserOpinionActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edit_opinion_contact)).setText("13800000901");
		a.findViewById(R.id.tv_user_ok).performClick();
		Wait.until(() -> "请输入您的意见或建议".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.edit_opinion)).setText("计步很准，希望加夜间模式");
		a.findViewById(R.id.tv_user_ok).performClick();
		Wait.until(a::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The printed line names the user's id and the message, and the number in the parentheses
		// must be the contact that was entered.
		assertEquals("13800000901", Accounts.printed("Feedback from user " + user.get("id") + " \\((\\d+)\\): 计步很准，希望加夜间模式"));
	}
}
