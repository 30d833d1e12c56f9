// Stand-in for the GDT (Tencent) banner-ad SDK (not available here): the banner sizes. An ad service:
// nothing is ever shown. Only the size the app asks for is declared.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
