// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): a plain stand-in with the members the
// app calls. init() only records the app's credentials; the offer list comes from the data file beside
// os/df/DiyOfferWallManager, and nothing is downloaded or installed.
package aga.fdf.grd;

import android.content.Context;

public class AdManager {

	private static AdManager instance;

	private String appId;
	private String appSecret;
	private boolean testModel;

	private AdManager() {
	}

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret, boolean isTestModel) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.testModel = isTestModel;
	}

	/** True once init() has been called with an app id (used by the offer-wall manager). */
	public boolean isInitialized() {
		return appId != null && appSecret != null;
	}
}
