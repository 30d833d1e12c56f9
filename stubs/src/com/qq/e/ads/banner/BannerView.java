// Stand-in for the GDT (Tencent) banner-ad SDK (not available here): a plain, empty banner view that
// lets the app run without adverts. loadAD() never fetches anything; it reports "no ad" through the
// listener's onNoAD, on the main thread, as the real SDK does when it has nothing to fill.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

	/** Error code passed to onNoAD: no advert to fill the slot. */
	public static final int ERROR_NO_AD = 501;

	private static final String TAG = "BannerView";

	private final String appId;
	private final String posId;
	private AbstractBannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
		this.appId = appId;
		this.posId = posId;
	}

	/** Seconds between ad refreshes; there is nothing to refresh here. */
	public void setRefresh(int seconds) {
	}

	public void setADListener(AbstractBannerADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		Log.i(TAG, "no advert service: app " + appId + ", slot " + posId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onNoAD(ERROR_NO_AD);
				}
			}
		});
	}
}
