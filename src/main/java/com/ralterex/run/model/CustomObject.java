/*
 * Plain holder for one row: an AppSummaryObject, a Bitmap icon, a boolean flag and an int index,
 * each with a getter and a setter and no other logic. The fields start as null, false and 0.
 */
package com.ralterex.run.model;

import android.graphics.Bitmap;

import aga.fdf.grd.os.df.AppSummaryObject;

/**
 * 积分墙任务列表的一行：广告应用、下载好的图标，
 * 以及“同一应用拆成多行显示附加任务”时这一行对应的附加任务下标。
 */
public class CustomObject {

	private AppSummaryObject appSummaryObject;
	private Bitmap appicon;
	private boolean showMultSameAd;
	private int showExtraTaskIndex;

	public AppSummaryObject getAppSummaryObject() {
		return appSummaryObject;
	}

	public void setAppSummaryObject(AppSummaryObject appSummaryObject) {
		this.appSummaryObject = appSummaryObject;
	}

	public Bitmap getAppicon() {
		return appicon;
	}

	public void setAppicon(Bitmap appicon) {
		this.appicon = appicon;
	}

	public boolean isShowMultSameAd() {
		return showMultSameAd;
	}

	public void setShowMultSameAd(boolean showMultSameAd) {
		this.showMultSameAd = showMultSameAd;
	}

	public int getShowExtraTaskIndex() {
		return showExtraTaskIndex;
	}

	public void setShowExtraTaskIndex(int showExtraTaskIndex) {
		this.showExtraTaskIndex = showExtraTaskIndex;
	}
}
