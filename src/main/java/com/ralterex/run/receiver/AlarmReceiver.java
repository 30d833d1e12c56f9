/*
 * On any broadcast it receives, sends the RUNREFRESH action, but only when the shared preferences
 * hold a non-empty "_USER_TOKEN"; a missing token reads as empty and sends nothing.
 */
package com.ralterex.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralterex.run.util.Common;

public class AlarmReceiver extends BroadcastReceiver {

	private SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = Common.getSharedPreferences(context);
		if (!preferences.getString("_USER_TOKEN", "").equals("")) {
			Intent intent_clear = new Intent("org.corn.run.action.RUNREFRESH_ACTION");
			context.sendBroadcast(intent_clear);
		}
	}
}
