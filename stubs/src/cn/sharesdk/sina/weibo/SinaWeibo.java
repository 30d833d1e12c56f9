// Stand-in for the ShareSDK sharing / sign-in service (not available here): the Sina Weibo platform's name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
