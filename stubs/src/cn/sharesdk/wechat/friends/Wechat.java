// Stand-in for the ShareSDK sharing / sign-in service (not available here): the WeChat platform's name.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
