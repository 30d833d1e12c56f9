/*
 * Reads the installed version name, falling back to "0.0" when the lookup throws or yields null,
 * and defines the action strings for the step monitor, stop, network and upload broadcasts.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 计步相关配置
 */
public class CommonStep {

	/**
	 * 获取当前版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		String name = "0.0";
		try {
			// 获取PackageManager的实例
			PackageManager packageManager = context.getPackageManager();
			// 获取当前应用的包信息，不附加标志
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			name = packInfo.versionName;
			// The manifest may leave versionName unset, and this fallback keeps null away from
			// callers.
			if (name == null) {
				name = "0.0";
			}
		} catch (Exception e) {
		}

		return name;
	}

	/** 步数监听 */
	public static final String STEP_MONITOR = "org.corn.run.action.STEP_MONITOR";
	/** 服务关闭 */
	public static final String STEP_STOP = "org.corn.run.action.STEP_STOP";
	/** 网路变化 */
	public static final String STEP_NETWORK = "org.corn.run.action.STEP_NETWORK";
	/** 上传网路 */
	public static final String STEP_NET = "org.corn.run.action.STEP_NET";

}
