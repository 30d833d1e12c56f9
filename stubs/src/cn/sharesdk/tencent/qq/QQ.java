// Stand-in for the ShareSDK sharing / sign-in service (not available here): the QQ platform's name.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
