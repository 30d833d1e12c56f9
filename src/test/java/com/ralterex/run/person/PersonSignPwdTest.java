/*
 * Drives the gesture lock through its screens by sending touch events along the pattern pad,
 * checking the tip text after each drawing and the stored preferences afterwards. The first test
 * turns the lock on from the settings (too few points, a mismatch, then a matching second
 * drawing), sees the settings reflect it, and checks a wrong and a right pattern on the check
 * screen. The second test starts from a stored lock, changes it after the old pattern is checked,
 * then turns it off, which needs the current pattern and a result handed back to the settings.
 */
package com.ralterex.run.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 7: the gesture lock, turned on by drawing it twice, checked, changed and turned off from the settings. */
@RunWith(RobolectricTestRunner.class)
public class PersonSignPwdTest {

	/**
	 * The preferences where the lock flag and the pattern digits are read and written; the second
	 * test seeds them directly.
	 */
	private final SharedPreferences prefs = Common.getSharedPreferences(RuntimeEnvironment.getApplication());

	/** Draws through the numbered points (1-9, left to right, top to bottom) of the screen's pattern. */
	private static void draw(Activity a, int... points) {
		// Runs main-looper work posted up to two seconds ahead, so whatever the previous drawing
		// scheduled has happened before the next one starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View pad = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0)).getChildAt(0);
		// The nine points sit in a centred square as wide as the pad's shorter side, split into
		// three by three cells.
		float size = Math.min(pad.getWidth(), pad.getHeight());
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int p = points[i] - 1;
			// Each point is its cell's centre: on a 300 by 400 pad, size is 300 and the square
			// starts 50 down, so point 6 (p = 5, column 2, row 1) lands at x = 250, y = 50 + 100 *
			// 1.5 = 200.
			float x = (pad.getWidth() - size) / 2 + size / 3 * (p % 3 + 0.5f);
			float y = (pad.getHeight() - size) / 2 + size / 3 * (p / 3 + 0.5f);
			// The first point presses down and the rest move, 50 ms apart, so the pad sees one
			// continuous stroke.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
			if (i == points.length - 1) {
				// The stroke is lifted 10 ms after its last point, which is when the pad reads the
				// finished pattern.
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	private static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.text_tip)).getText().toString();
	}

	/**
	 * A freshly built settings screen reads the current preferences, which is how the test sees a
	 * change take effect.
	 */
	private PersonSignPwdSettingActivity settings() {
		return Robolectric.buildActivity(PersonSignPwdSettingActivity.class).setup().get();
	}

	@Test
	public void theLockIsDrawnTwiceToTurnItOnAndThenChecked() {
		PersonSignPwdSettingActivity s = settings();
		assertFalse(((CompoundButton) s.findViewById(R.id.switch_sign_pwd)).isChecked());
		assertEquals(View.GONE, s.findViewById(R.id.lin_sign_pwd_modify).getVisibility());
		s.findViewById(R.id.lin_sign_pwd_switch).performClick();
		Intent set = shadowOf(s).getNextStartedActivity();
		PersonSignPwd p = Robolectric.buildActivity(PersonSignPwd.class, set).setup().get();
		draw(p, 1, 2, 3);
		// Three points are refused, so the next four-point drawing is taken as the first entry.
		assertEquals("最少链接4个点, 请重新输入", tip(p));
		draw(p, 1, 2, 3, 6);
		assertEquals("请再次绘制解锁图案", tip(p));
		draw(p, 1, 2, 3, 5);
		// The mismatch keeps the first drawing, so drawing 1236 again completes the setup.
		assertEquals("与上一次绘制不一致，请重新绘制", tip(p));
		draw(p, 1, 2, 3, 6);
		assertTrue(p.isFinishing());
		assertTrue(prefs.getBoolean("SET_SIGN", false));
		// The stored pattern is the points' digits in drawing order.
		assertEquals("1236", prefs.getString("USER_SIGN_PWD", ""));
		s = settings();
		assertTrue(((CompoundButton) s.findViewById(R.id.switch_sign_pwd)).isChecked());
		assertEquals(View.VISIBLE, s.findViewById(R.id.lin_sign_pwd_modify).getVisibility());

		PersonCheckSignPwd check = Robolectric.buildActivity(PersonCheckSignPwd.class).setup().get();
		draw(check, 1, 2, 3, 5);
		assertEquals("手势密码错误", tip(check));
		assertEquals("忘记手势密码？重新登录", ((TextView) check.findViewById(R.id.text_reset)).getText().toString());
		draw(check, 1, 2, 3, 6);
		assertTrue(check.isFinishing());
		// A correct pattern finishes the check screen and moves on to the main screen.
		assertEquals(DabuMainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLockIsChangedAfterTheOldOneAndTurnedOffAfterTheCheck() {
		// Starts with the lock already on with pattern 1236, skipping the setup drawings.
		prefs.edit().putBoolean("SET_SIGN", true).putString("USER_SIGN_PWD", "1236").commit();
		PersonSignPwdSettingActivity s = settings();
		s.findViewById(R.id.lin_sign_pwd_modify).performClick();
		PersonCheckSignPwd old = Robolectric.buildActivity(PersonCheckSignPwd.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("输入原手势密码", ((TextView) old.findViewById(R.id.tv_title)).getText().toString());
		// The correct old pattern leads straight into the drawing screen for the new one.
		draw(old, 1, 2, 3, 6);
		PersonSignPwd p = Robolectric.buildActivity(PersonSignPwd.class, shadowOf(old).getNextStartedActivity()).setup().get();
		draw(p, 7, 8, 9, 6);
		draw(p, 7, 8, 9, 6);
		// Drawing the new pattern twice replaces the stored digits.
		assertEquals("7896", prefs.getString("USER_SIGN_PWD", ""));

		// With the lock on, the switch opens the check screen for a result rather than turning the
		// lock off at once.
		s.findViewById(R.id.lin_sign_pwd_switch).performClick();
		ShadowActivity.IntentForResult off = shadowOf(s).getNextStartedActivityForResult();
		PersonCheckSignPwd check = Robolectric.buildActivity(PersonCheckSignPwd.class, off.intent).setup().get();
		assertEquals("关闭手势密码", ((TextView) check.findViewById(R.id.tv_title)).getText().toString());
		// The old pattern 1236 is no longer valid, so the check screen stays open.
		draw(check, 1, 2, 3, 6);
		assertFalse(check.isFinishing());
		draw(check, 7, 8, 9, 6);
		assertTrue(check.isFinishing());
		// The check screen's own result code and intent are handed to the settings, which then
		// clear the lock.
		shadowOf(s).receiveResult(off.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		assertEquals("手势密码已关闭", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("SET_SIGN", true));
		// The default "x" is not returned, so the key is kept as an empty string rather than
		// removed.
		assertEquals("", prefs.getString("USER_SIGN_PWD", "x"));
		assertFalse(((CompoundButton) s.findViewById(R.id.switch_sign_pwd)).isChecked());
	}
}
