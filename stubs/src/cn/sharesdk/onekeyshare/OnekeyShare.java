// Stand-in for the ShareSDK one-key sharing sheet (not available here): show() shares nothing,
// it logs (tag "ShareSDK") what would be shared and to which platform.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String url;
	private String imageUrl;
	private String imagePath;
	private String platform;
	private boolean silent;
	private OnekeyShareTheme theme = OnekeyShareTheme.CLASSIC;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	public void disableSSOWhenAuthorize() {
	}

	/**
	 * Only logs what would be shared; ShareSDK's OnekeyShare instead opens its sharing interface
	 * and posts the content to the chosen platform.
	 */
	public void show(Context context) {
		String what = "share to " + (platform == null ? "(choose platform)" : platform)
				+ ": title=" + title + ", text=" + text + ", titleUrl=" + titleUrl
				+ ", url=" + url + ", imageUrl=" + imageUrl + ", imagePath=" + imagePath
				+ ", silent=" + silent + ", theme=" + theme;
		Log.i(ShareSDK.TAG, what);
	}
}
