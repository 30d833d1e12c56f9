// Stand-in for the ShareSDK sharing / sign-in service (not available here): hands out the
// Platform objects by name (one instance per name, as the real SDK does).
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
	public static final String TAG = "ShareSDK";

	private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

	static {
		add("SinaWeibo", 1);
		add("Wechat", 3);
		add("WechatMoments", 4);
		add("QQ", 5);
	}

	private static void add(String name, int sortId) {
		PLATFORMS.put(name, new Platform(name, sortId));
	}

	public static void initSDK(Context context) {
		Log.i(TAG, "initSDK (stand-in: nothing is sent anywhere)");
	}

	/** The platform of that name, or null for an unknown name. */
	public static Platform getPlatform(String name) {
		return PLATFORMS.get(name);
	}
}
