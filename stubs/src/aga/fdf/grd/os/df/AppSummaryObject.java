// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): one offer ("install this app and try
// it to earn points"), read from the offers data file. Serializable, as the app passes it in an Intent.
// Task status: 1 = not done, 2 = done, 4 = done with extra tasks left.
package aga.fdf.grd.os.df;

import java.io.Serializable;

public class AppSummaryObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int adId;
	private final String appName;
	private final String packageName;
	private final String iconUrl;
	private final int points;
	private final int adTaskStatus;
	private final String adSlogan;
	private final String taskSteps;
	private final String appSize;
	private final String googleAdDownloadUrl;
	private final AppExtraTaskObjectList extraTaskList;

	AppSummaryObject(int adId, String appName, String packageName, String iconUrl, int points, int adTaskStatus,
			String adSlogan, String taskSteps, String appSize, String googleAdDownloadUrl,
			AppExtraTaskObjectList extraTaskList) {
		this.adId = adId;
		this.appName = appName;
		this.packageName = packageName;
		this.iconUrl = iconUrl;
		this.points = points;
		this.adTaskStatus = adTaskStatus;
		this.adSlogan = adSlogan;
		this.taskSteps = taskSteps;
		this.appSize = appSize;
		this.googleAdDownloadUrl = googleAdDownloadUrl;
		this.extraTaskList = extraTaskList;
	}

	public int getAdId() {
		return adId;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** Points for the main task. */
	public int getPoints() {
		return points;
	}

	public int getAdTaskStatus() {
		return adTaskStatus;
	}

	/** One line about the app. */
	public String getAdSlogan() {
		return adSlogan;
	}

	/** What the user has to do to earn the points. */
	public String getTaskSteps() {
		return taskSteps;
	}

	public String getAppSize() {
		return appSize;
	}

	/** Empty unless the offer is only available from Google Play. */
	public String getGoogleAdDownloadUrl() {
		return googleAdDownloadUrl;
	}

	public AppExtraTaskObjectList getExtraTaskList() {
		return extraTaskList;
	}
}
