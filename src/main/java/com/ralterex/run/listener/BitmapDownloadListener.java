/*
 * Callback that hands over a loaded bitmap together with its URL.
 */
package com.ralterex.run.listener;

import android.graphics.Bitmap;

/**
 * 定义下载图片的监听接口
 */
public interface BitmapDownloadListener {
	public void onLoadBitmap(String url, Bitmap bitmap);
}
