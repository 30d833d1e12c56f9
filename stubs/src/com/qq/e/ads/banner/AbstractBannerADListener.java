// Stand-in for the GDT (Tencent) banner-ad SDK (not available here): the banner callbacks the app
// overrides. The stand-in BannerView only ever calls onNoAD.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {

	/** No advert could be loaded; errorCode says why. */
	public abstract void onNoAD(int errorCode);

	/** An advert was received and is shown. */
	public abstract void onADReceiv();
}
