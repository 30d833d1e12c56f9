/*
 * Answers from a one-shot query of the system ConnectivityManager and keeps no state, so each call
 * reports the connection as it is at that moment.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Kind of the connection in use: 0 none, 1 Wi-Fi, 2 mobile data, 3 any other.
 */
public class CheckNetWorkUtil {

	public static int getNetWorkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return 0;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// An active network that exists but is not yet connected counts as 0, the same as having
		// no network.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		return 3;
	}
}
