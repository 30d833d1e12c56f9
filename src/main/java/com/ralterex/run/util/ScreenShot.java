package com.ralterex.run.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures what an activity shows, below the status bar, and saves a bitmap as PNG.
 */
public class ScreenShot {

	/**
	 * Draws the window of the activity into a bitmap and cuts off the status bar. Null while the
	 * window has no size yet.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap whole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(whole));
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		if (statusBarHeight <= 0 || statusBarHeight >= height) {
			return whole;
		}
		Bitmap shot = Bitmap.createBitmap(whole, 0, statusBarHeight, width, height
				- statusBarHeight);
		whole.recycle();
		return shot;
	}

	/**
	 * Writes the bitmap as PNG to the absolute path, making its folder if needed. True when the
	 * file was written.
	 */
	public static boolean savePic(Bitmap bitmap, String strFileName) {
		if (bitmap == null || strFileName == null) {
			return false;
		}
		File file = new File(strFileName);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			boolean done = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			return done;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
