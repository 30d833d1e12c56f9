// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): a plain stand-in with the members the
// app calls. It keeps the user id and the server-callback flag the app sets; no points are ever reported.
package aga.fdf.grd.os;

import android.content.Context;

public class OffersManager {

	private static OffersManager instance;

	private String customUserId = "";
	private boolean usingServerCallBack;

	private OffersManager() {
	}

	public static synchronized OffersManager getInstance(Context context) {
		if (instance == null) {
			instance = new OffersManager();
		}
		return instance;
	}

	public void setCustomUserId(String userId) {
		customUserId = userId == null ? "" : userId;
	}

	public void setUsingServerCallBack(boolean using) {
		usingServerCallBack = using;
	}

	/** The app leaves the offer wall: forget the user. */
	public void onAppExit() {
		customUserId = "";
	}
}
