/*
 * Same dp-to-px math as DimenUtils.dipToPixels but rounded with Math.round; the two agree for
 * non-negative dp.
 */
package com.ralterex.run.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DisplayUtils {

	/** dp 转 px(四舍五入) */
	public static int dipToPix(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dip * density);
	}
}
