// Stand-in for the ShareSDK sharing service (not available here): the look of the share sheet.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
