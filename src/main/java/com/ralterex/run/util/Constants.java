/*
 * Defines the broadcast actions for the timing flow (start, no-count, pause, continue and end) and
 * the ad app and placement identifiers used with them.
 */
package com.ralterex.run.util;

public class Constants {

	/**
	 * 广播接收中不开启计时服务的广播
	 */
	public static final String BROAD_CAST_NOTCOUNTTIME_ACTION = "com.ralterex.run.action.nocounttime";
	/**
	 * 提示计步暂停的广播
	 */
	public static final String BROAD_CAST_PAUSETIME_ACTION = "com.ralterex.run.action.pausetime";
	/**
	 * 提示计步继续的广播
	 */
	public static final String BROAD_CAST_GOONTIME_ACTION = "com.ralterex.run.action.goontime";
	/**
	 * 提示计步结束的广播
	 */
	public static final String BROAD_CAST_ENDTIME_ACTION = "com.ralterex.run.action.endtime";

	/**
	 * The start action; the other timing actions share its prefix and differ only in the last
	 * segment.
	 */
	public static final String BROAD_CAST_ACTION = "com.ralterex.run.action.starttime";

	// 广告应用ID与开屏广告位ID
	public static final String APPID = "YOUR_AD_APP_ID";
	public static final String SplashPosID = "YOUR_SPLASH_POS_ID";

	// 以下为广告位ID
	public static final String NativePosID = "YOUR_NATIVE_POS_ID";
	public static final String InterteristalPosID = "YOUR_INTERSTITIAL_POS_ID";
	public static final String BannerPosID = "YOUR_BANNER_POS_ID";
	public static final String FundListPosID = "YOUR_FUND_LIST_POS_ID";
	public static final String ConsultationWebPosID = "YOUR_CONSULTATION_WEB_POS_ID";
	public static final String ConsultationListPosID = "YOUR_CONSULTATION_LIST_POS_ID";
	public static final String GridAppWallPosID = "YOUR_APP_WALL_POS_ID";

	/**
	 * Has the same value as GridAppWallPosID, so both names refer to one placement.
	 */
	public static final String APPWallPosID = "YOUR_APP_WALL_POS_ID";

}
