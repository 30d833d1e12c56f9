// Stand-in for the ShareSDK sharing / sign-in service (not available here): one social platform
// (Wechat, WechatMoments, QQ, SinaWeibo). Sign-in (showUser) signs nobody in: it reports an error
// for ACTION_USER_INFOR to the listener.
package cn.sharesdk.framework;

import android.util.Log;

public class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final int sortId;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name, int sortId) {
		this.name = name;
		this.sortId = sortId;
	}

	public String getName() {
		return name;
	}

	public int getSortId() {
		return sortId;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void removeAccount(boolean removeCookie) {
		db.clear();
	}

	public void SSOSetting(boolean disable) {
	}

	/** Sign-in is not available: the listener gets onError(ACTION_USER_INFOR). */
	public void showUser(String account) {
		Log.i(ShareSDK.TAG, "sign-in with " + name + " is not available here");
		if (listener != null) {
			listener.onError(this, ACTION_USER_INFOR,
					new IllegalStateException("ShareSDK sign-in (" + name + ") is not available"));
		}
	}
}
