/*
 * Reads screen metrics from the context's resources on every call and caches nothing, so values
 * follow the current configuration, such as after a rotation.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸相关的工具
 */
public class DimenUtils {

	/** dp 转 px */
	public static int dipToPixels(int dip, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which gives 5.
		return (int) (dip * density + 0.5f);
	}

	/** 屏幕高度(px) */
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/** 屏幕宽度(px) */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/** 状态栏高度(px),取不到时按 25dp 算 */
	public static int getStatusHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimen.
		if (resId > 0) {
			return context.getResources().getDimensionPixelSize(resId);
		}
		return dipToPixels(25, context);
	}
}
