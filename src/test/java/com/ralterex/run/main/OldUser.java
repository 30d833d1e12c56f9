package com.ralterex.run.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import stubserver.StubServer;

/** Set-up shared by the tests of the older screens (issue 12): a signed-in user and what the screens show. */
public final class OldUser {

	public static SharedPreferences prefs() {
		return Common.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A new server user, signed in on the device, who walked the given steps today and earned the given income. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> signedIn(int steps, double income) throws Exception {
		Wait.server();
		Map<String, Object> user = StubServer.newUser();
		((Map<String, Object>) user.get("steps")).put(LocalDate.now().toString(), steps);
		((Map<String, Object>) user.get("income")).put(LocalDate.now().toString(), income);
		user.put("money", income);
		prefs().edit().putString("_USER_TOKEN", (String) user.get("token")).commit();
		return user;
	}

	/** The texts of the views, joined by spaces. */
	public static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** The text of the view id in the row at position of the list, as its adapter draws it. */
	public static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** The class the activity started last (and clears it). */
	public static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Starts the screen the activity started last, with its intent. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (!screen.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("started " + i.getComponent().getClassName());
		}
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** The text of the view id in the dialog showing it (waiting for it). */
	public static String dialogText(int id) throws Exception {
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().getWindow().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(id)).getText().toString();
	}

	public static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().getWindow().findViewById(id).performClick();
	}

	/** The last broadcast of the action the app sent. */
	public static Intent lastBroadcast(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).reduce((x, y) -> y).get();
	}

	/** Clicks the view and answers the toast it leads to (after a server reply, if any). */
	public static String toastAfter(Activity a, int id) throws Exception {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}
}
