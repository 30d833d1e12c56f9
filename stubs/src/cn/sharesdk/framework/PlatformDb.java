// Stand-in for the ShareSDK sharing / sign-in service (not available here): the signed-in
// account of a Platform. Nobody ever signs in here, so every field stays null.
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId;
	private String userName;
	private String userIcon;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	void clear() {
		userId = null;
		userName = null;
		userIcon = null;
	}
}
